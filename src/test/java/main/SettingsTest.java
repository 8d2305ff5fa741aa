/*
 * Starts with file-based record stores in a fresh temporary home, turns text and sound off and the
 * volume to HIGH in the options, then leaves with command 3 and exits with command 4. A second
 * start in the same process, on the same home, must show text off, music off and volume level 2,
 * both in the canvas fields and in the option descriptions.
 */
package main;

import static org.junit.Assert.*;

import java.nio.file.Files;

import org.junit.Test;

public class SettingsTest {
	@Test
	public void exitWritesTheSettingsAndTheNextStartShowsThemInTheOptions() throws Exception {
		// File records, in a home of the test's own, so that they outlast the first start.
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		Emulator.startInMainMenu("--rms", "file");
		Emulator.key(Emulator.KEY_8);
		Emulator.key(Emulator.KEY_5);
		Emulator.key(Emulator.KEY_5);
		Emulator.key(Emulator.KEY_8);
		Emulator.key(Emulator.KEY_5);
		Emulator.key(Emulator.KEY_8);
		Emulator.key(Emulator.KEY_5);
		Emulator.command(3);
		Emulator.command(4);
		Emulator.waitUntil("the MIDlet to end", 5000, () -> Emulator.canvasOrNull() == null);

		Object canvas = Emulator.startInMainMenu("--rms", "file");
		assertFalse(Emulator.getBoolean(canvas, "textEnabled"));
		assertFalse(Emulator.getBoolean(canvas, "musicEnabled"));
		assertEquals(2, Emulator.getInt(canvas, "volumeLevel"));
		Emulator.key(Emulator.KEY_8);
		Emulator.key(Emulator.KEY_5);
		Object menu = Emulator.get(canvas, "menu");
		assertEquals("OFF", Emulator.description(menu, "textOption"));
		assertEquals("OFF", Emulator.description(menu, "soundOption"));
		assertEquals("HIGH", Emulator.description(menu, "volumeOption"));
	}
}
