/*
 * Checks that command 4 from the main menu ends the game's MIDlet: the emulator's current MIDlet
 * changes class, and both MainCanvas.instance and GameApp.gameScreen end up null.
 */
package main;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void exitFromTheMainMenuEndsTheMidlet() throws Exception {
		Emulator.startInMainMenu();
		Object app = MIDletBridge.getCurrentMIDlet();
		assertEquals("main.GameApp", app.getClass().getName());
		Emulator.command(4);
		Emulator.waitUntil("the MIDlet to end", 5000, () -> MIDletBridge.getCurrentMIDlet() != null
				&& MIDletBridge.getCurrentMIDlet().getClass() != app.getClass());
		assertNull(Emulator.canvasOrNull());
		assertNull(Emulator.staticField("main.GameApp", "gameScreen"));
	}
}
