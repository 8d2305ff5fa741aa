package main;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextWrapper {
	public static short screenWidth;
	public static short screenHeight;
	public static short logoX;
	public static short logoY;
	public static short logoHeight;

	public TextWrapper() {
	}

	// Splits text into lines that fit the width; '|' forces a line break.
	public static final String[] wrapText(String text, int width, boolean flag, Font font, BitmapFont bitmapFont, int fontIndex) {
		Vector lines = new Vector(3);
		int breakAt = 0;
		int lineWidth = 0;
		int lineStart = 0;
		int addRest = 0;

		for (int i = 0; i < text.length(); ++i) {
			char ch = text.charAt(i);
			if (ch == '|') {
				breakAt = i;
			} else {
				if (ch == ' ') {
					breakAt = i;
					lineWidth += bitmapFont.textWidth(fontIndex, " ");
				}
				if (ch != ' ') {
					lineWidth += bitmapFont.textWidth(fontIndex, String.valueOf(ch));
				}
			}
			if (lineWidth >= width - 16 || ch == '|' || i == text.length() - 1) {
				if (i == text.length() - 1 && lineWidth <= width) {
					breakAt = i + 1;
					addRest = 0;
				} else if (i == text.length() - 1) {
					addRest = 1;
				}
				int breakHere = 0;
				// With no space or '|' since lineStart, the line is cut at i, and a '|' at i is
				// dropped. Otherwise it is cut at the break and the separator char is dropped.
				if (breakAt <= lineStart) {
					breakAt = i;
					breakHere = 1;
				}
				lines.addElement(text.substring(lineStart, breakAt));
				if (breakHere != 0 && ch != '|') {
					lineStart = breakAt;
				} else {
					lineStart = breakAt + 1;
				}
				// Width of text already past the break carries into the next line.
				if (lineStart < i) {
					lineWidth = bitmapFont.textWidth(fontIndex, text.substring(lineStart, i));
					// When the last char overflowed, the remainder becomes a final line.
					if (addRest != 0) {
						lines.addElement(text.substring(lineStart));
					}
				} else {
					lineWidth = 0;
				}
			}
		}
		String[] result = new String[lines.size()];
		for (short j = 0; j < lines.size(); ++j) {
			result[j] = (String) lines.elementAt(j);
		}
		lines.removeAllElements();
		return result;
	}
}
