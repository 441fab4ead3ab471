/*
 * Answering the music prompt with the left soft key must turn music on, and the title's label must
 * follow the selection: text 56 on the first item, text 58 after one step down.
 */
package TeddyFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Game;
import unnamed.ResourceLoader;
import unnamed.ScreenState;

public class StartTest {
	@Test
	public void startsThroughTheSplashesAndMusicPromptToTheTitle() {
		Phone.startToTitle(Phone.LEFT_SOFT);
		assertTrue(Game.audioEnabled);
		assertEquals(ResourceLoader.getText(56), ScreenState.sceneLabel.text);
		Phone.keys(Phone.DOWN);
		Phone.waitFor("the next label", () -> ScreenState.selection == 1);
		assertEquals(ResourceLoader.getText(58), ScreenState.sceneLabel.text);
	}
}
