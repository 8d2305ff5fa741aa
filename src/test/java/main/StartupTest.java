/*
 * Checks that the canvas reaches state 1, then 0, then 2, then 7, each at stage 1, and that the
 * language menu it ends on lists five items.
 */
package main;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class StartupTest {
	@Test
	public void startGoesThroughLogosAndSplashToTheLanguageMenu() throws Exception {
		Object canvas = Emulator.start();
		Emulator.waitForState(1, 1, 5000);
		Emulator.waitForState(0, 1, 5000);
		Emulator.waitForState(2, 1, 5000);
		Emulator.waitForState(7, 1, 10000);
		Object languages = Emulator.get(Emulator.get(canvas, "menu"), "currentMenu");
		assertEquals(5, ((Vector<?>) Emulator.get(languages, "children")).size());
	}
}
