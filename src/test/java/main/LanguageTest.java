/*
 * Picks the second language with KEY_8 and KEY_5, rebuilds the main menu on the emulator's event
 * thread through callSerially, and checks the Spanish names of the four items and the labels of
 * commands 4 and 5.
 */
package main;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class LanguageTest {
	@Test
	public void choosingEspanolShowsItsLabelsAndCommands() throws Exception {
		Object canvas = Emulator.start();
		Emulator.waitForState(7, 1, 20000);
		Emulator.key(Emulator.KEY_8);
		Emulator.key(Emulator.KEY_5);
		Emulator.waitForState(3, 1, 10000);
		// Built again on the emulator's event thread, so its command repaints do not race the
		// dispatcher as repaints from the test thread can.
		Object menu = Emulator.get(canvas, "menu");
		// One-element arrays let the lambda hand its error and its completion back to the test
		// thread, which waits on done and then rethrows, so a failure inside buildOptionsMenu
		// fails the test instead of being lost.
		Exception[] error = new Exception[1];
		boolean[] done = new boolean[1];
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
			try {
				Emulator.call(menu, "buildOptionsMenu");
			} catch (Exception e) {
				error[0] = e;
			}
			done[0] = true;
		});
		Emulator.waitUntil("the main menu built again", 5000, () -> done[0]);
		if (error[0] != null) {
			throw error[0];
		}
		// The names are read from currentMenu's children after the rebuild, in their menu order.
		Vector<?> items = (Vector<?>) Emulator.get(Emulator.get(menu, "currentMenu"), "children");
		String[] names = new String[items.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = (String) Emulator.get(items.elementAt(i), "name");
		}
		assertEquals("[JUGAR, OPCIONES, AYUDA, ACERCA]", java.util.Arrays.toString(names));
		assertEquals("Salir", Emulator.commandLabel(4));
		assertEquals("Volumen Medio", Emulator.commandLabel(5));
	}
}
