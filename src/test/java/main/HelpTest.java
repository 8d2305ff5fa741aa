/*
 * Opens the third main-menu item, the help, with two KEY_8 presses and KEY_5, and checks that its
 * panel scrolls from 0 up to maxScroll and no further, that a held KEY_2 keeps scrolling, and that
 * KEY_5 or command 3 closes it back to menuState 0. The fourth item, about, opens the same
 * menuState 2, and command 8 from there starts the story, state 4.
 */
package main;

import static org.junit.Assert.*;

import org.junit.Test;

public class HelpTest {
	@Test
	public void helpScrollsWithinItsBoundsClosesAndAboutStartsTheStory() throws Exception {
		Object canvas = Emulator.startInMainMenu();
		Object menu = Emulator.get(canvas, "menu");
		Emulator.key(Emulator.KEY_8);
		Emulator.key(Emulator.KEY_8);
		Emulator.key(Emulator.KEY_5);
		assertEquals(2, Emulator.getInt(menu, "menuState"));
		Object panel = Emulator.get(menu, "messagePanel");
		int maxScroll = Emulator.getInt(panel, "maxScroll");
		assertTrue("help is long enough to scroll", maxScroll > 0);

		// KEY_2 at the top must leave scroll at 0, which checks the lower bound.
		Emulator.key(Emulator.KEY_2);
		assertEquals(0, Emulator.getInt(panel, "scroll"));
		// One press more than needed, so maxScroll 3 takes four presses and the scroll must still
		// stop at 3.
		for (int i = 0; i <= maxScroll; i++) {
			Emulator.key(Emulator.KEY_8);
		}
		assertEquals(maxScroll, Emulator.getInt(panel, "scroll"));
		// A held scroll key goes on scrolling, one line a tick.
		Emulator.display().keyPressed(Emulator.KEY_2);
		Emulator.waitUntil("one line up", 1000, () -> Emulator.getInt(panel, "scroll") == maxScroll - 1);
		Emulator.display().keyReleased(Emulator.KEY_2);

		Emulator.key(Emulator.KEY_5);
		assertEquals(0, Emulator.getInt(menu, "menuState"));

		Emulator.key(Emulator.KEY_8);
		Emulator.key(Emulator.KEY_5);
		assertEquals(2, Emulator.getInt(menu, "menuState"));
		Emulator.command(3);
		assertEquals(0, Emulator.getInt(menu, "menuState"));

		// Reopens about, since command 3 closed it, so that command 8 is picked from that screen.
		Emulator.key(Emulator.KEY_5);
		Emulator.command(8);
		Emulator.waitForState(4, 1, 10000);
	}
}
