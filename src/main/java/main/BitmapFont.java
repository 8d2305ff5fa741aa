package main;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Three bitmap fonts. Each is one image holding glyphs packed left to right and wrapped into rows
 * of the font's line height, with per-glyph widths read from a file.
 */
public final class BitmapFont {
	Image[] fontImages;
	private char[] firstChars;
	private int[] charCounts;
	private byte[][] charWidths;
	private int[] lineHeights;	
	private short[][] glyphX, glyphY;	
	public Font defaultFont;	
	private int gameLineHeight = 21;
	private int helpLineHeight = 13;
	private int menuLineHeight = 21;
	
	private byte spacing = 1;
	public static final byte LIB_FONT = 0;
	public static final byte MENU_FONT = 2;

	public BitmapFont(int height) {
		defaultFont = Font.getDefaultFont();
		
		this.fontImages = new Image[3];
		this.fontImages[MENU_FONT] = loadImage("/font_menu.png");
		this.fontImages[LIB_FONT] = loadImage("/font_game.png");
		this.fontImages[1] = loadImage("/font_help.png");
		
		firstChars = new char[3];
		// The menu font starts at 'A' and the others at '!'. Characters below the first or past
		// the count are drawn as a space.
		firstChars[MENU_FONT] = '\u0041';
		
		
		firstChars[LIB_FONT] = '\u0021';
		firstChars[1] = '\u0021';
		
		// Defaults only. loadCharWidths overwrites each entry with the byte after the widths, so
		// this array must exist before those calls.
		lineHeights = new int[3];
		lineHeights[LIB_FONT] = gameLineHeight;
		lineHeights[MENU_FONT] = menuLineHeight;
		lineHeights[1] = helpLineHeight;
		
		charWidths = new byte[3][];
		// max is one more than the bytes read: 222 reads 221 widths.
		charWidths[LIB_FONT] = loadCharWidths("/font_game.bin", 222, LIB_FONT);
		charWidths[1] = loadCharWidths("/font_help.bin", 222, 1);
		charWidths[MENU_FONT] = loadCharWidths("/font_menu.bin", 161, MENU_FONT);
		
		charCounts = new int[3];
		// The last width byte is the space width and is not a glyph. For example, 221 bytes give
		// 220 glyphs, and index 220 is the space width.
		charCounts[LIB_FONT] = charWidths[LIB_FONT].length - 1;
		charCounts[1] = charWidths[1].length - 1;
		charCounts[MENU_FONT] = charWidths[MENU_FONT].length - 1;
		
		glyphX = new short[3][];
		glyphY = new short[3][];
		glyphX[LIB_FONT] = new short[charCounts[LIB_FONT]];
		glyphX[1] = new short[charCounts[1]];
		glyphY[LIB_FONT] = new short[charCounts[LIB_FONT]];
		glyphY[1] = new short[charCounts[1]];
		
		glyphX[MENU_FONT] = new short[charCounts[MENU_FONT]];
		glyphY[MENU_FONT] = new short[charCounts[MENU_FONT]];
		// Requires all three images to have loaded. A null image throws here.
		for (int i = 0; i < fontImages.length; i++) {
			int imageWidth = fontImages[i].getWidth();
			int x = 0;
			int y = 0;
			for (int j = 0; j < charCounts[i]; j++) {
				// Starts a new row when the glyph would overrun the image width.
				if (x + charWidths[i][j] > imageWidth) {
					x = 0;
					y += lineHeights[i];
				}
				// Stored 128 less. drawText adds the 128 back.
				glyphX[i][j] = (short) (x - 128);
				glyphY[i][j] = (short) (y - 128);
				x += charWidths[i][j];
			}
		}		
	}

	public final int lineHeight(int fontIndex) {
		// Includes the 1 px spacing, so callers advance by line height plus one.
		return lineHeights[fontIndex] + spacing;
	}

	public final void drawLines(Graphics g, int fontIndex, String[] lines,
			int start, int count, int x, int y, int lineSpacing) {
		for (int i = start, last = Math.min(start + count, lines.length); i < last; ++i) {
			drawText(g, fontIndex, lines[i], x, y, Graphics.HCENTER
					| Graphics.TOP);
			y += lineHeight(fontIndex);
		}
	}

	public final void drawText(Graphics g, int fontIndex, String txt, int x,
			int y, int alignment) {
		int charCount = charCounts[fontIndex];
		char firstChar = firstChars[fontIndex];
		int lineHeight = lineHeights[fontIndex];
		Image buffer = fontImages[fontIndex];
		short[] xOffsets = glyphX[fontIndex];
		short[] yOffsets = glyphY[fontIndex];
		byte[] widthtrebuie = charWidths[fontIndex];
		int spaceWidth = widthtrebuie[charCount];
		// shift the start for centered or right-aligned text
		if ((alignment & Graphics.LEFT) == 0) {
			int textW = textWidth(fontIndex, txt);
			if ((alignment & Graphics.HCENTER) != 0)
				textW >>= 1;
			x -= textW;
		}
		for (int length = txt.length(), i = 0; i < length; ++i) {
			char letter = txt.charAt(i);
			int symbolIndex = letter - firstChar;
			if (symbolIndex >= 0 && symbolIndex < charCount && letter != ' ') {
				// The clip limits drawing to one glyph cell, and the whole image is shifted so
				// that glyph lands at x, y.
				g.setClip(x, y, widthtrebuie[symbolIndex], lineHeight);
				g.drawImage(buffer, (int) x - xOffsets[symbolIndex]
						- ((short) 128), (int) y - yOffsets[symbolIndex]
						- ((short) 128), Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, 400, 400);
				x += widthtrebuie[symbolIndex];// nu trebuie adaugat 1 ;
			} else
				x += spaceWidth;
		}
		// Restores a full-screen clip for later drawing.
		g.setClip(0, 0, MainCanvas.instance.width, MainCanvas.instance.height);
	}

	public final int textWidth(int fontIndex, String txt) {
		char firstChar = firstChars[fontIndex];
		int charCount = charCounts[fontIndex];
		byte[] widthtrebuie = charWidths[fontIndex];
		int width = 0;
		int spaceWidth = widthtrebuie[charCount];
		for (int length = txt.length(), i = 0; i < length; ++i) {
			char letter = txt.charAt(i);
			int symbolIndex = letter - firstChar;
			if (symbolIndex >= 0 && symbolIndex < charCount && letter != ' ')
				width += widthtrebuie[symbolIndex];
			else
				width += spaceWidth;
		}
		return width;
	}

	private static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Reads max - 1 width bytes, then one more byte as this font's line height. Any exception is
	 * ignored and returns whatever array was created, or null.
	 */
	private byte[] loadCharWidths(String fileName, int max, int lineHeightIndex) {
		Object input = null;

		byte[] widthtrebuie = null;
		try {
			InputStream input1 = "".getClass().getResourceAsStream(
					fileName);
			widthtrebuie = new byte[max - 1];
			new DataInputStream(input1).readFully(widthtrebuie);
			lineHeights[lineHeightIndex] = input1.read();		
			input1.close();
		} catch (Exception ex) {
		}
		return widthtrebuie;
	}
}
