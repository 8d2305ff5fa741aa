/*
 * Suspends and resumes the game, either through the MIDlet's pause and start or through the
 * canvas's hide and show notifications, on several screens. These are the language menu before it
 * is built and after, the Spanish main menu, options and about screens, and the story before its
 * scene exists and during the letter. Each time, state 6 must show lines starting with suspendText
 * until KEY_5, and the test then checks the state it returns to and, at points, the commands
 * shown, the player's first track and the scene.
 */
package main;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SuspendTest {
	/** Hides the canvas (or pauses the MIDlet), shows it again and checks the suspend screen. */
	private static void suspendAndResume(Object canvas, boolean pauseApp) throws Exception {
		// pauseApp then startApp goes through the MIDlet lifecycle; the other branch calls the
		// canvas's hide and show notifications directly.
		if (pauseApp) {
			MIDletBridge.getMIDletAccess().pauseApp();
			MIDletBridge.getMIDletAccess().startApp();
		} else {
			Emulator.call(canvas, "hideNotify");
			Emulator.call(canvas, "showNotify");
		}
		Emulator.waitForState(6, 1, 2000);
		String[] lines = (String[]) Emulator.get(canvas, "lines");
		assertTrue(String.join(" ", lines).startsWith((String) Emulator.staticField("main.TextResources", "suspendText")));
		Emulator.key(Emulator.KEY_5);
	}

	@Test
	public void suspendShowsTheBoxAndResumeReturnsToTheSameScreenWithItsCommands() throws Exception {
		Object canvas = Emulator.start();
		// State 7 at stage 0 with no menu yet catches the moment before the language menu is
		// built.
		Emulator.waitUntil("the language menu's first tick", 20000,
				() -> Emulator.getInt(canvas, "state") == 7 && Emulator.getInt(canvas, "stage") == 0
						&& Emulator.get(canvas, "menu") == null);
		suspendAndResume(canvas, false);
		Emulator.waitForState(7, 1, 2000);
		suspendAndResume(canvas, true);
		Emulator.waitForState(7, 1, 2000);
		assertEquals("Exit, Select", Emulator.commandsShown());

		Emulator.key(Emulator.KEY_8);
		Emulator.key(Emulator.KEY_5);
		Emulator.waitForState(3, 1, 10000);
		suspendAndResume(canvas, false);
		// After picking the second language, the canvas's lines still hold the Spanish prompt once
		// KEY_5 has resumed.
		assertEquals("PULSA 5 PARA SEGUIR.", String.join(" ", (String[]) Emulator.get(canvas, "lines")));
		Emulator.waitForState(3, 1, 2000);
		assertEquals("Elegir, Salir", Emulator.commandsShown());
		// The menu music stays loaded as the first track after resuming.
		assertEquals("menu.mid", ((String[]) Emulator.get(Emulator.get(canvas, "player"), "trackNames"))[0]);

		Emulator.key(Emulator.KEY_8);
		Emulator.key(Emulator.KEY_5);
		suspendAndResume(canvas, true);
		Emulator.waitForState(3, 1, 2000);
		assertEquals("Elegir, Menú", Emulator.commandsShown());

		Emulator.command(3);
		Emulator.key(Emulator.KEY_8);
		Emulator.key(Emulator.KEY_5);
		suspendAndResume(canvas, false);
		Emulator.waitForState(3, 1, 2000);
		assertEquals("Jugar, Menú", Emulator.commandsShown());

		// Invoked directly on the canvas with no sleep, so the test can catch the story at stage 0
		// while its scene is still null.
		Emulator.call(canvas, "commandAction", ((Object[]) Emulator.get(canvas, "commands"))[8], canvas);
		Emulator.waitUntil("the story's first tick", 2000,
				() -> Emulator.getInt(canvas, "state") == 4 && Emulator.getInt(canvas, "stage") == 0
						&& Emulator.scene() == null);
		suspendAndResume(canvas, false);
		Emulator.waitForState(4, 1, 10000);
		Object scene = Emulator.scene();
		Emulator.waitUntil("the letter", 20000, () -> Emulator.getBoolean(scene, "lineRevealed"));
		suspendAndResume(canvas, true);
		Emulator.waitForState(4, 1, 2000);
		assertSame(scene, Emulator.scene());
		// intro.wav is LevelData's first sound, played at level 0, step 0, so the story's tracks
		// stay loaded after the resume.
		assertEquals("intro.wav", ((String[]) Emulator.get(Emulator.get(canvas, "player"), "trackNames"))[0]);
	}
}
