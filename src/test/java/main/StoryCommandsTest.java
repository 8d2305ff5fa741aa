/*
 * Starts the story and, once the letter shows a line, checks the six commands shown. Command 0
 * turns sound off and on, command 1 turns text off so the letter ends, command 5 raises the volume
 * to level 2 with player volume 100, and command 7 pauses to state 6 until KEY_5 resumes the same
 * scene. Command 3 sets exiting and returns to the main menu, state 3.
 */
package main;

import static org.junit.Assert.*;

import org.junit.Test;

public class StoryCommandsTest {
	@Test
	public void storyCommandsToggleSoundAndTextCycleVolumePauseAndReturnToTheMenu() throws Exception {
		Object canvas = Emulator.startInMainMenu();
		Emulator.key(Emulator.KEY_5);
		Emulator.waitForState(4, 1, 10000);
		Object scene = Emulator.scene();
		Emulator.waitUntil("the letter", 20000, () -> Emulator.getBoolean(scene, "lineRevealed"));
		assertEquals("Back, Menu, Pause, Sound On/Off, Text, Volume Medium", Emulator.commandsShown());

		Emulator.command(0);
		assertFalse(Emulator.getBoolean(Emulator.get(canvas, "player"), "soundEnabled"));
		assertFalse(Emulator.getBoolean(canvas, "musicEnabled"));
		Emulator.command(0);
		assertTrue(Emulator.getBoolean(canvas, "musicEnabled"));

		Emulator.command(1);
		assertFalse(Emulator.getBoolean(canvas, "textEnabled"));
		Emulator.waitUntil("the letter to end", 10000, () -> !Emulator.getBoolean(scene, "hasLetter"));

		Emulator.command(5);
		assertEquals(2, Emulator.getInt(canvas, "volumeLevel"));
		assertEquals("Volume High", Emulator.commandLabel(5));
		assertEquals(100, Emulator.getInt(Emulator.get(canvas, "player"), "volume"));

		Emulator.command(7);
		Emulator.waitForState(6, 1, 2000);
		// The half second checks that the pause holds on its own and does not end without a key.
		Thread.sleep(500);
		assertEquals(6, Emulator.getInt(canvas, "state"));
		Emulator.key(Emulator.KEY_5);
		Emulator.waitForState(4, 1, 2000);
		assertSame(scene, Emulator.scene());

		Emulator.command(3);
		assertTrue(Emulator.getBoolean(scene, "exiting"));
		Emulator.waitForState(3, 1, 10000);
	}
}
