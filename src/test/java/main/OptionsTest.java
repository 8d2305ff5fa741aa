/*
 * Opens the options, the second main-menu item, and uses KEY_5 to toggle text, then sound (which
 * also clears the player's soundEnabled), moving down with KEY_8. On volume, one press gives level
 * 2, HIGH, the label "Volume High" on command 5 and player volume 100; another press wraps to LOW
 * with volume 15. Command 3 returns currentMenu to the main menu item.
 */
package main;

import static org.junit.Assert.*;

import org.junit.Test;

public class OptionsTest {
	@Test
	public void optionsToggleTextAndSoundAndCycleTheVolume() throws Exception {
		Object canvas = Emulator.startInMainMenu();
		Object menu = Emulator.get(canvas, "menu");
		Emulator.key(Emulator.KEY_8);
		Emulator.key(Emulator.KEY_5);
		assertSame(Emulator.get(menu, "optionsMenu"), Emulator.get(menu, "currentMenu"));

		Emulator.key(Emulator.KEY_5);
		assertFalse(Emulator.getBoolean(canvas, "textEnabled"));
		assertEquals("OFF", Emulator.description(menu, "textOption"));

		Emulator.key(Emulator.KEY_8);
		Emulator.key(Emulator.KEY_5);
		assertFalse(Emulator.getBoolean(canvas, "musicEnabled"));
		assertFalse(Emulator.getBoolean(Emulator.get(canvas, "player"), "soundEnabled"));
		assertEquals("OFF", Emulator.description(menu, "soundOption"));

		Emulator.key(Emulator.KEY_8);
		Emulator.key(Emulator.KEY_5);
		assertEquals(2, Emulator.getInt(canvas, "volumeLevel"));
		assertEquals("HIGH", Emulator.description(menu, "volumeOption"));
		assertEquals("Volume High", Emulator.commandLabel(5));
		assertEquals(100, Emulator.getInt(Emulator.get(canvas, "player"), "volume"));
		Emulator.key(Emulator.KEY_5);
		assertEquals("LOW", Emulator.description(menu, "volumeOption"));
		assertEquals(15, Emulator.getInt(Emulator.get(canvas, "player"), "volume"));

		Emulator.command(3);
		assertSame(Emulator.get(menu, "mainMenuItem"), Emulator.get(menu, "currentMenu"));
	}
}
