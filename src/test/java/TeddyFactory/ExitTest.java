/*
 * Plays exit from the title: once the music prompt is answered with the right soft key, up and
 * fire open screen 6, and fire there confirms.
 */
package TeddyFactory;

import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.ResourceLoader;

public class ExitTest {
	@Test
	public void exitConfirmedSavesAndClosesTheMidlet() throws Exception {
		Phone.startToTitle(Phone.RIGHT_SOFT);
		Phone.keys(Phone.UP, Phone.FIRE);
		Phone.waitScreen(6);
		Phone.keys(Phone.FIRE);
		Phone.waitFor("the MIDlet to close", () -> MIDletBridge.getCurrentMIDlet() != ResourceLoader.midlet);
		RecordStore save = RecordStore.openRecordStore("save", false);
		// Record 3 of the save store must hold data after the MIDlet closes.
		assertTrue(save.getRecordSize(3) > 0);
	}
}
