/*
 * The asserted grade, 3 * 9 / 31 = 0, needs a score of 3 from the three presses; the time then
 * runs out to screen 18, counting one in statValues[2].
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import TeddyFactory.Phone;

public class TimeoutTest {
	@Test
	public void levelWhoseTimeRunsOutShowsTheRetryScreen() {
		Phone.startToTitle(Phone.RIGHT_SOFT);
		Phone.continueToLevel();
		Phone.keys(Phone.FIRE, Phone.FIRE, Phone.FIRE);
		Phone.waitScreen(18);
		assertEquals(1, Game.statValues[2]);
		assertEquals(3 * 9 / 31, Game.grade);
		assertEquals(Game.grade, Game.topGrade);
	}
}
