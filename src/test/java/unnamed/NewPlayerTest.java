/*
 * Choosing a new player leads through a warning, screen 20, to name entry, screen 21. After ZOE is
 * typed, left and up turn the last letter into F and the left soft key accepts; a reload must
 * bring the name back from the save.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import TeddyFactory.Phone;

public class NewPlayerTest {
	@Test
	public void newPlayerChoiceWarnsThenKeepsTheNameEntered() {
		Phone.startToTitle(Phone.RIGHT_SOFT);
		Phone.keys(Phone.FIRE);
		Phone.waitScreen(9);
		Phone.keys(Phone.RIGHT, Phone.FIRE);
		Phone.waitScreen(20);
		Phone.keys(Phone.FIRE);
		Phone.waitScreen(21);
		Phone.keys('Z', 'O', 'E', Phone.LEFT, Phone.UP, Phone.LEFT_SOFT);
		Phone.waitScreen(5);
		assertEquals("ZOF", Game.playerName);

		Game.playerName = "";
		Game.loadData();
		assertEquals("ZOF", Game.playerName);
	}
}
