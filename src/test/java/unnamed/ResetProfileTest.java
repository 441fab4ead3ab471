/*
 * Resets the profile through options, screen 7, its third item and confirmation screen 10. The
 * test then checks memory and, after a reload, the save: no profile, an empty name and no unlocked
 * levels.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import TeddyFactory.Phone;

public class ResetProfileTest {
	@Test
	public void resetProfileInOptionsDeletesThePlayerAndProgress() {
		Phone.startToTitle(Phone.RIGHT_SOFT);
		Phone.keys(Phone.FIRE);
		Phone.waitScreen(9);
		assertTrue(Game.hasProfile);
		// Set in memory only, so the reset itself must clear it.
		Game.unlockedLevels = 5;
		Phone.keys(Phone.RIGHT_SOFT);
		Phone.waitScreen(2);
		Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitScreen(7);
		Phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
		Phone.waitScreen(10);
		Phone.keys(Phone.FIRE);
		Phone.waitScreen(7);
		assertFalse(Game.hasProfile);
		assertEquals(0, Game.unlockedLevels);

		// Restoring the values first shows that loadData reads the reset from the save.
		Game.hasProfile = true;
		Game.unlockedLevels = 5;
		Game.loadData();
		assertFalse(Game.hasProfile);
		assertEquals("", Game.playerName);
		assertEquals(0, Game.unlockedLevels);
	}
}
