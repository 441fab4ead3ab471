/*
 * Visits each listed menu screen from the title with the keys that reach it and returns with the
 * right soft key. Each screen opened must show its title as text-coloured pixels in its top 30
 * rows and no such pixel in the two leftmost columns. Hiding the canvas must bring the suspended
 * screen 26, which fire leaves.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import TeddyFactory.Phone;
import TeddyFactory.TeddyFactoryMain;

public class ScreensTest {
	@Test
	public void everyMenuScreenOpensWithItsTitleAndShowsTheSelectedItem() {
		Phone.startToTitle(Phone.RIGHT_SOFT);
		open(8, Phone.DOWN, Phone.FIRE);
		back(2);
		open(7, Phone.DOWN, Phone.FIRE);
		// Options has three buttons, and only the selected one's sprite is visible.
		assertSelected(0, 3);
		Phone.keys(Phone.RIGHT);
		Phone.waitFor("the next item", () -> ScreenState.selection == 1);
		assertSelected(1, 3);
		open(10, Phone.RIGHT, Phone.FIRE);
		back(7);
		back(2);
		open(14, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		open(11, Phone.FIRE);
		back(14);
		open(12, Phone.RIGHT, Phone.FIRE);
		back(14);
		back(2);
		open(4, Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
		back(2);
		open(3, Phone.DOWN, Phone.FIRE);
		back(2);
		open(6, Phone.UP, Phone.FIRE);
		// Hidden, the game waits on the suspended screen; a confirm returns.
		Phone.hide();
		// No keys here: hideNotify alone opens screen 26.
		open(26);
		assertTrue(TeddyFactoryMain.suspended);
		Phone.keys(Phone.FIRE);
		Phone.waitScreen(6);
		assertFalse(TeddyFactoryMain.suspended);
	}

	private static void open(int state, int... keys) {
		Phone.keys(keys);
		Image screen = Phone.waitScreen(state);
		boolean titleShown = false;
		for (int y = 0; y < 30 && !titleShown; ++y) {
			for (int x = 0; x < 240 && !titleShown; ++x) {
				// 16508170 is the text colour that SceneNodeTest also compares against.
				titleShown = Phone.pixel(screen, x, y) == 16508170;
			}
		}
		assertTrue("title of screen " + state, titleShown);
		for (int y = 0; y < 320; ++y) {
			for (int x = 0; x < 2; ++x) {
				assertNotEquals("text in the first two pixel columns of screen " + state, 16508170, Phone.pixel(screen, x, y));
			}
		}
	}

	private static void back(int state) {
		Phone.keys(Phone.RIGHT_SOFT);
		Phone.waitScreen(state);
	}

	private static void assertSelected(int selected, int count) {
		for (int index = 0; index < count; ++index) {
			assertEquals(index == selected, ScreenState.buttons[index].getSprite().isVisible());
		}
	}
}
