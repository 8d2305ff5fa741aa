package main;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class LanguageTest {
	@Test
	public void choosingEspanolShowsItsLabelsAndCommands() throws Exception {
		Object canvas = Emulator.start();
		Emulator.waitForState(7, 1, 20000);
		Emulator.key(Emulator.KEY_8);
		Emulator.key(Emulator.KEY_5);
		Emulator.waitForState(3, 1, 10000);
		Emulator.call(Emulator.get(canvas, "menu"), "buildOptionsMenu");
		Vector<?> items = (Vector<?>) Emulator.get(Emulator.get(Emulator.get(canvas, "menu"), "currentMenu"), "children");
		String[] names = new String[items.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = (String) Emulator.get(items.elementAt(i), "name");
		}
		assertEquals("[JUGAR, OPCIONES, AYUDA, ACERCA]", java.util.Arrays.toString(names));
		assertEquals("Salir", Emulator.commandLabel(4));
		assertEquals("Volumen Medio", Emulator.commandLabel(5));
	}
}
