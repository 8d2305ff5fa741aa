/*
 * Starts the story with text on and waits until the letter shows a revealed line of more than five
 * characters; KEY_5 then moves to the second page, with charsShown at least entry 2*pageLines+1 of
 * lineBreaks. A second KEY_5 sets letterDone, and the letter ends. The first bubble, at stepIndex
 * 1, shows texts[0][0] wrapped to more than one line and typed part-way, then typed until
 * charsShown equals the text's length.
 */
package main;

import static org.junit.Assert.*;

import org.junit.Test;

public class LetterTest {
	@Test
	public void withTextOnTheLetterTypesPageByPageAndABubbleTypesToItsEnd() throws Exception {
		Emulator.startInMainMenu();
		Emulator.key(Emulator.KEY_5);
		Emulator.waitForState(4, 1, 10000);
		Object scene = Emulator.scene();
		Emulator.waitUntil("the letter", 20000, () -> Emulator.getBoolean(scene, "lineRevealed")
				&& Emulator.getInt(scene, "charsShown") > 5);
		int pageLines = Emulator.getInt(scene, "letterLines");
		// The letter must span more lines than one page holds, or the page-turn checks below would
		// not apply.
		assertTrue("the letter has two pages", Emulator.getInt(scene, "lineCount") > pageLines);

		Emulator.key(Emulator.KEY_5);
		assertEquals(pageLines, Emulator.getInt(scene, "lineStart"));
		int[] breaks = (int[]) Emulator.get(scene, "lineBreaks");
		assertTrue(Emulator.getInt(scene, "charsShown") >= breaks[2 * pageLines + 1]);
		assertTrue(Emulator.getBoolean(scene, "hasLetter"));

		Emulator.key(Emulator.KEY_5);
		assertTrue(Emulator.getBoolean(scene, "letterDone"));
		Emulator.waitUntil("the letter to end", 10000, () -> !Emulator.getBoolean(scene, "hasLetter"));

		Emulator.waitUntil("the first bubble", 20000, () -> Emulator.getInt(scene, "stepIndex") == 1);
		String text = ((String[][]) Emulator.get(Emulator.get(scene, "levelData"), "texts"))[0][0];
		assertTrue(Emulator.getInt(scene, "lineCount") > 1);
		assertTrue(Emulator.getInt(scene, "charsShown") < text.length());
		Emulator.waitUntil("the bubble to type", 20000, () -> Emulator.getInt(scene, "charsShown") == text.length());
	}
}
