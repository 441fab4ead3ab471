/*
 * Takes the grid route to level 1: a third fire on screen 5, seven hint pages on screen 22, then
 * the grid on screen 16. After the level's summary on screen 17, the grid must show the earned
 * rating on the first tile, with the cursor on the next level.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import TeddyFactory.Phone;
import TeddyFactory.TeddyFactoryCanvas;

public class GridLevelTest {
	@Test
	public void levelChosenOnTheGridShowsItsSummaryThenTheGridWithItsRatingAndTheNextUnlocked() {
		ScreenState menu = Phone.startToTitle(Phone.RIGHT_SOFT);
		Phone.keys(Phone.FIRE);
		Phone.waitScreen(9);
		Phone.keys(Phone.FIRE);
		Phone.waitScreen(5);
		Phone.keys(Phone.FIRE);
		// The first hints, seven pages, come before the grid.
		Phone.waitScreen(22);
		Phone.keys(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
		Phone.waitScreen(16);
		assertEquals(0, menu.cursorIndex);
		Phone.keys(Phone.FIRE);
		Phone.waitFor("the level", () -> TeddyFactoryCanvas.host instanceof HudState);
		for (int point = 0; point < 11; ++point) {
			Phone.keys(Phone.FIRE);
		}
		Phone.waitScreen(17);
		int rating = Game.levelRating(0);
		// Level 1's target is 11, so the rating is the tens over it, capped at 2.
		assertEquals(Math.min(2, (Game.currentScore - 11) / 10), rating);
		assertEquals(1, Game.statValues[1]);
		assertEquals(1, Game.trophyMask & 1);

		Phone.keys(Phone.FIRE);
		Phone.waitScreen(16);
		assertEquals(rating, menu.levelTiles[0].getFrame());
		assertEquals(1, menu.cursorIndex);
		Phone.keys(Phone.RIGHT_SOFT);
		Phone.waitScreen(2);
		// Down and fire from the title then open screen 8, which must have built icon1.
		Phone.keys(Phone.DOWN, Phone.FIRE);
		Phone.waitScreen(8);
		assertNotNull(ScreenState.icon1);
	}
}
