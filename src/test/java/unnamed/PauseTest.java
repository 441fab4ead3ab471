/*
 * Opens the pause menu with the right soft key, which suspends the game and sets mode 3, and walks
 * its items. About is one step right, music two, and resume is the starting item. Quit is one step
 * left and asks on screen 24 before returning to the title.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import TeddyFactory.Phone;
import TeddyFactory.TeddyFactoryMain;
import TeddyFactory.TeddyFactoryCanvas;

public class PauseTest {
	@Test
	public void pauseMenuOpensAboutTogglesMusicResumesAndQuitsToTheTitle() {
		Phone.startToTitle(Phone.RIGHT_SOFT);
		HudState level = Phone.continueToLevel();
		Phone.keys(Phone.RIGHT_SOFT);
		Phone.waitScreen(23);
		assertTrue(TeddyFactoryMain.suspended);
		assertEquals(3, HudState.currentMode);
		Phone.keys(Phone.RIGHT, Phone.FIRE);
		Phone.waitScreen(4);
		Phone.keys(Phone.RIGHT_SOFT);
		// Back on About, the item it was entered from.
		Phone.waitScreen(23);
		Phone.keys(Phone.RIGHT, Phone.FIRE);
		Phone.waitFor("music on", () -> Game.audioEnabled);
		Phone.keys(Phone.LEFT, Phone.LEFT, Phone.FIRE);
		Phone.waitFor("the level again", () -> TeddyFactoryCanvas.host == level);
		assertFalse(TeddyFactoryMain.suspended);
		assertEquals(1, HudState.currentMode);

		Phone.keys(Phone.RIGHT_SOFT);
		Phone.waitScreen(23);
		Phone.keys(Phone.LEFT, Phone.FIRE);
		Phone.waitScreen(24);
		Phone.keys(Phone.FIRE);
		Phone.waitScreen(2);
		assertFalse(Game.inGame);
		assertFalse(TeddyFactoryMain.suspended);
		// statValues[3] is 1 after this one quit.
		assertEquals(1, Game.statValues[3]);
	}
}
