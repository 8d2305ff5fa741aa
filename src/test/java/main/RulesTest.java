/*
 * The game is started once for the class and brought to the language menu, so its classes are
 * loaded in the MIDlet's loader before any test calls them. TextResources, TextWrapper and
 * SoundPlayer are reached through that loader by reflection. MenuItem is used directly, as loaded
 * by the test's own class loader.
 */
package main;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, run in the game's own classes inside the emulator. */
public class RulesTest {
	/**
	 * Passing this Class to Emulator.call makes the calls static.
	 */
	private static Class<?> texts;

	@BeforeClass
	public static void startTheGame() throws Exception {
		Emulator.start();
		Emulator.waitForState(7, 1, 20000);
		texts = Emulator.gameClass("main.TextResources");
	}

	@Test
	public void loadStringsReadsKeysAndStoryBlocksAndAMissingFileKeepsThem() throws Exception {
		// The French file yields keys and a story block: one letter string and 13 groups, one for
		// each of LevelData's 13 levels, with null for level 10, whose textRefs show no bubble.
		Emulator.call(texts, "loadStrings", "/lang_fr.cfg");
		assertEquals("JOUER", Emulator.staticField("main.TextResources", "startGameLabel"));
		assertEquals("Quitter", Emulator.staticField("main.TextResources", "exitCommand"));
		String[] letter = (String[]) Emulator.staticField("main.TextResources", "stringList");
		assertEquals(1, letter.length);
		assertTrue(letter[0].startsWith("Mes chers enfants"));
		String[][] groups = (String[][]) Emulator.staticField("main.TextResources", "stringGroups");
		assertEquals(13, groups.length);
		assertEquals(2, groups[0].length);
		assertNull("a level with no bubble", groups[10]);

		// A file that is missing leaves every loaded value in place, down to the same groups
		// array.
		Emulator.call(texts, "loadStrings", "/no_such_file.cfg");
		assertEquals("JOUER", Emulator.staticField("main.TextResources", "startGameLabel"));
		assertSame(groups, Emulator.staticField("main.TextResources", "stringGroups"));
	}

	@Test
	public void wrapTextBreaksAtBarsAndSpacesAndCutsAWordLongerThanTheWidth() throws Exception {
		Object font = Emulator.get(Emulator.canvas(), "font");
		Class<?> wrapper = Emulator.gameClass("main.TextWrapper");
		assertArrayEquals(new String[] { "AB", "CD EF" },
				(String[]) Emulator.call(wrapper, "wrapText", "AB|CD EF", 200, false, null, font, 1));
		// Each bar breaks the line, so two bars in a row give an empty line between.
		assertArrayEquals(new String[] { "AB", "", "CD" },
				(String[]) Emulator.call(wrapper, "wrapText", "AB||CD", 200, false, null, font, 1));
		assertArrayEquals(new String[] { "ONE TWO", "THREE" },
				(String[]) Emulator.call(wrapper, "wrapText", "ONE TWO THREE", 16 + 40, false, null, font, 1));
		String[] cut = (String[]) Emulator.call(wrapper, "wrapText", "ABCDEFGHIJKL", 16 + 24, false, null, font, 1);
		assertTrue(cut.length > 1);
		// A word wider than the width is split across lines, and joining the pieces must give back
		// every character in order.
		assertEquals("ABCDEFGHIJKL", String.join("", cut));
	}

	@Test
	public void menuSelectionWrapsAroundBothEnds() {
		// Each child joins the parent given to its constructor, in order A, B, C.
		MenuItem root = new MenuItem(null, null, null, null);
		MenuItem first = new MenuItem(root, "A", null, null);
		new MenuItem(root, "B", null, null);
		MenuItem last = new MenuItem(root, "C", null, null);
		// Starting on the first item, selectPrevious wraps to the last and moves the selected
		// flag; selectNext from the last then wraps back to the first.
		root.selectFirst(0);
		root.selectPrevious();
		assertSame(last, root.getSelected());
		assertTrue(last.selected);
		assertFalse(first.selected);
		root.selectNext();
		assertSame(first, root.getSelected());
		assertFalse(last.selected);
	}

	@Test
	public void soundPlayerLoopsForeverOnZeroKeepsItsTrackWhenToggledAndKeepsAVolumeForTheNextPlay() throws Exception {
		Object player = Emulator.gameClass("main.SoundPlayer").newInstance();
		// The volume is set before init and play, and the check that follows shows it applied to
		// the created volume control.
		Emulator.call(player, "setVolume", 15);
		Emulator.call(player, "init", "/", new String[] { "menu.mid" });
		// A loop count of 0 is stored as -1, looping forever.
		Emulator.call(player, "play", 0, 0);
		assertEquals(-1, Emulator.getInt(player, "loopCount"));
		assertEquals(0, Emulator.getInt(player, "currentTrack"));
		assertNotNull(((Object[]) Emulator.get(player, "volumeControls"))[0]);
		assertEquals(15, Emulator.getInt(player, "volume"));

		Emulator.call(player, "toggleSound");
		assertFalse(Emulator.getBoolean(player, "soundEnabled"));
		assertEquals(0, Emulator.getInt(player, "currentTrack"));
		Emulator.call(player, "toggleSound");
		assertTrue(Emulator.getBoolean(player, "soundEnabled"));
		assertEquals(0, Emulator.getInt(player, "currentTrack"));
		assertEquals(-1, Emulator.getInt(player, "loopCount"));

		// With "menu.ogg" no player is created for track 0, and currentTrack stays -1.
		Emulator.call(player, "init", "/", new String[] { "menu.ogg" });
		Emulator.call(player, "play", 0, 1);
		assertNull(((Object[]) Emulator.get(player, "players"))[0]);
		assertEquals(-1, Emulator.getInt(player, "currentTrack"));
	}
}
