/*
 * Plays the first level in continue mode, past the story that storySeen marks. Eleven fire presses
 * end it on screen 19, where its score becomes the total and counts one record. A further fire
 * starts level 2 with the score back at 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import TeddyFactory.Phone;
import TeddyFactory.TeddyFactoryCanvas;

public class ContinueLevelTest {
	@Test
	public void clearedLevelInContinueModeShowsTheResultThenRunsTheNextLevel() {
		ScreenState menu = Phone.startToTitle(Phone.RIGHT_SOFT);
		Phone.continueToLevel();
		assertTrue(menu.storySeen);
		assertEquals(1, Game.selectedLevel);
		for (int point = 0; point < 11; ++point) {
			Phone.keys(Phone.FIRE);
		}
		Phone.waitScreen(19);
		assertEquals(Integer.toString(Game.currentScore), HudState.scoreText);
		assertEquals(Game.currentScore, Game.totalScore);
		assertEquals(1, Game.statValues[5]);

		Phone.keys(Phone.FIRE);
		Phone.waitFor("the next level", () -> TeddyFactoryCanvas.host instanceof HudState && Game.selectedLevel == 2);
		assertEquals(0, Game.currentScore);
	}
}
