/*
 * Draws text with three bitmap fonts (game, help and menu), each made of one glyph image and a
 * table of glyph widths. The constructor loads every image and .bin table, then walks each table
 * to find where each glyph sits in its image. drawText and textWidth index those arrays by font
 * and by the character minus the font's first character. Spaces, and characters outside a font's
 * range, advance by the extra width stored after the glyph widths.
 */
package main;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	Image[] fontImages;
	private char[] firstChars;
	private int[] charCounts;
	private byte[][] charWidths;
	private int[] lineHeights;	
	/**
	 * Glyph origins inside the font image, stored minus 128; drawText adds the 128 back when it
	 * positions the image.
	 */
	private short[][] glyphX, glyphY;	
	public Font defaultFont;	
	private int gameLineHeight = 21;
	private int helpLineHeight = 13;
	private int menuLineHeight = 21;
	
	private byte spacing = 1;
	public static final byte GAME_FONT = 0;
	public static final byte MENU_FONT = 2;

	public BitmapFont(int height) {
		defaultFont = Font.getDefaultFont();
		
		this.fontImages = new Image[3];
		this.fontImages[MENU_FONT] = loadImage("/font_menu.png");
		this.fontImages[GAME_FONT] = loadImage("/font_game.png");
		this.fontImages[1] = loadImage("/font_help.png");
		
		firstChars = new char[3];
		firstChars[MENU_FONT] = '\u0041';
		
		
		firstChars[GAME_FONT] = '\u0021';
		firstChars[1] = '\u0021';
		
		lineHeights = new int[3];
		lineHeights[GAME_FONT] = gameLineHeight;
		lineHeights[MENU_FONT] = menuLineHeight;
		lineHeights[1] = helpLineHeight;
		
		charWidths = new byte[3][];
		// loadCharWidths writes lineHeights, so it must run after lineHeights is allocated; the
		// byte after the widths overwrites the default line height set above.
		charWidths[GAME_FONT] = loadCharWidths("/font_game.bin", 222, GAME_FONT);
		charWidths[1] = loadCharWidths("/font_help.bin", 222, 1);
		charWidths[MENU_FONT] = loadCharWidths("/font_menu.bin", 161, MENU_FONT);
		
		charCounts = new int[3];
		// The last width byte is the space width, so it is not counted as a glyph; a table of 221
		// bytes gives 220 glyphs.
		charCounts[GAME_FONT] = charWidths[GAME_FONT].length - 1;
		charCounts[1] = charWidths[1].length - 1;
		charCounts[MENU_FONT] = charWidths[MENU_FONT].length - 1;
		
		glyphX = new short[3][];
		glyphY = new short[3][];
		glyphX[GAME_FONT] = new short[charCounts[GAME_FONT]];
		glyphX[1] = new short[charCounts[1]];
		glyphY[GAME_FONT] = new short[charCounts[GAME_FONT]];
		glyphY[1] = new short[charCounts[1]];
		
		glyphX[MENU_FONT] = new short[charCounts[MENU_FONT]];
		glyphY[MENU_FONT] = new short[charCounts[MENU_FONT]];
		for (int i = 0; i < fontImages.length; i++) {
			int imageWidth = fontImages[i].getWidth();
			int x = 0;
			int y = 0;
			// Glyphs are packed left to right, and a new row starts lineHeights[i] lower when the
			// next glyph would pass the image's right edge. For example, an image 100 wide with
			// widths 40, 40 and 30 puts the third glyph at (0, lineHeight).
			for (int j = 0; j < charCounts[i]; j++) {
				if (x + charWidths[i][j] > imageWidth) {
					x = 0;
					y += lineHeights[i];
				}
				glyphX[i][j] = (short) (x - 128);
				glyphY[i][j] = (short) (y - 128);
				x += charWidths[i][j];
			}
		}		
	}

	public final int lineHeight(int fontIndex) {
		return lineHeights[fontIndex] + spacing;
	}

	public final void drawLines(Graphics g, int fontIndex, String[] lines,
			int start, int count, int x, int y, int anchor) {
		// Lines run from start to start + count, stopping early at the end of the array; each is
		// centred on x and placed one lineHeight below the one before.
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
		byte[] widths = charWidths[fontIndex];
		int spaceWidth = widths[charCount];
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
				// The clip limits drawing to this glyph's cell, so shifting the whole image by the
				// glyph's origin shows only that glyph at (x, y).
				g.setClip(x, y, widths[symbolIndex], lineHeight);
				g.drawImage(buffer, x - xOffsets[symbolIndex]
						- 128, y - yOffsets[symbolIndex]
						- 128, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, 400, 400);
				x += widths[symbolIndex];// nu trebuie adaugat 1 ;
			} else
				x += spaceWidth;
		}
		// Leaves the clip set to the full canvas for later drawing.
		g.setClip(0, 0, MainCanvas.instance.width, MainCanvas.instance.height);
	}

	/**
	 * Sums the same advances drawText uses, so alignment matches what is drawn; in the game font,
	 * whose first character is '!', the letter 'A' is index 32.
	 */
	public final int textWidth(int fontIndex, String txt) {
		char firstChar = firstChars[fontIndex];
		int charCount = charCounts[fontIndex];
		byte[] widths = charWidths[fontIndex];
		int width = 0;
		int spaceWidth = widths[charCount];
		for (int length = txt.length(), i = 0; i < length; ++i) {
			char letter = txt.charAt(i);
			int symbolIndex = letter - firstChar;
			if (symbolIndex >= 0 && symbolIndex < charCount && letter != ' ')
				width += widths[symbolIndex];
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
	 * Reads max - 1 width bytes, then one more byte as the font's line height. Any exception is
	 * swallowed, and the array is returned as far as it was filled, or null if it was never
	 * allocated.
	 */
	private byte[] loadCharWidths(String fileName, int max, int lineHeightIndex) {
		byte[] widths = null;
		try {
			InputStream input = "".getClass().getResourceAsStream(
					fileName);
			widths = new byte[max - 1];
			new DataInputStream(input).readFully(widths);
			lineHeights[lineHeightIndex] = input.read();		
			input.close();
		} catch (Exception ex) {
		}
		return widths;
	}
}
