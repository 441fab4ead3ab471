/*
 * Turns music and then sound on from options and checks each toggle's label, texts 49 and 67. It
 * then clears both in memory, so loadData must read them back from the save.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import TeddyFactory.Phone;

public class SettingsSaveTest {
	@Test
	public void musicAndSoundTogglesShowAndAreReadBackFromTheSave() {
		Phone.startToTitle(Phone.RIGHT_SOFT);
		Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitScreen(7);
		Phone.keys(Phone.FIRE);
		Phone.waitFor("music on", () -> Game.audioEnabled);
		assertEquals(ResourceLoader.getText(49), ScreenState.musicToggle.text);
		Phone.keys(Phone.RIGHT, Phone.FIRE);
		Phone.waitFor("sound on", () -> Game.soundEnabled);
		assertEquals(ResourceLoader.getText(67), ScreenState.sfxToggle.text);

		Game.audioEnabled = false;
		Game.soundEnabled = false;
		Game.loadData();
		assertTrue(Game.audioEnabled);
		assertTrue(Game.soundEnabled);
	}
}
