/*
 * Draws and measures text with one image frame per character, looked up by a Character key built
 * from an alphabet string. Spaces and tabs take their width from spaceWidth, line breaks take
 * none, characters missing from the table also count as spaceWidth, and letterSpacing is added
 * after each character. drawString applies the anchor using the font height and stringWidth, then
 * advances x glyph by glyph.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {

	private Hashtable glyphs;

	public int height;

	public int spaceWidth = 0;

	public int letterSpacing = 0;

	public BitmapFont(String alphabet, ImageFrame[] glyphImages) {

		int glyphCount;
		Character glyphChar;

		glyphs = new Hashtable();

		// The font height comes from the first glyph, so glyphImages must be non-empty and hold at
		// least as many frames as the alphabet has characters.
		height = glyphImages[0].height;

		// images are listed in alphabet order
		// the i'th image corresponds to the i'th character of alphabet
		glyphCount = alphabet.length();
		for (int i = 0; i < glyphCount; i++) {
			glyphChar = new Character(alphabet.charAt(i));
			glyphs.put(glyphChar, glyphImages[i]);
		}
	}

	public final int charWidth(char character) {

		ImageFrame glyph;
		int ret = 0;

		switch (character) {
		case '\r':
		case '\n':
			ret = 0;
			break;

		case ' ':
			ret = spaceWidth;
			break;

		case '\t':
			// A tab is four spaces wide.
			ret = spaceWidth << 2;
			break;

		default:
			try {
				glyph = (ImageFrame) glyphs.get(new Character(character));
				// An unknown character gives a null frame, and the exception from reading its
				// width selects spaceWidth.
				ret = glyph.width;
			} catch (Exception e) {
				ret = spaceWidth;
			}
		}

		return ret;
	}

	public final int measureRange(String s, int beginIndex, int endIndex) {

		int x, i;

		x = 0;
		for (i = beginIndex; i < endIndex; i++) {
			x += charWidth(s.charAt(i)) + letterSpacing;
		}

		// The trailing spacing is removed: widths 5 and 6 with spacing 1 give 5 + 1 + 6 + 1 - 1 =
		// 12, while an empty range gives -letterSpacing.
		return x - letterSpacing;
	}

	public final int stringWidth(String string) {
		return measureRange(string, 0, string.length());
	}

	public final void drawString(Graphics g, String string, int x, int y, int anchor) {

		int i, length;
		int glyphWidth;
		Character glyphChar = null;

		ImageFrame glyph;

		glyph = null;
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= height;
		}

		if ((anchor & Graphics.VCENTER) != 0) {
			y -= height >> 1;
		}
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= stringWidth(string);
		}
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= stringWidth(string) >> 1;
		}

		length = string.length();
		// magenta, used to fill characters missing from the font
		g.setColor(0xFF00FF);
		for (i = 0; i < length; i++) {
			char ch;

			switch ((ch = string.charAt(i))) {
			case '\r':
			case '\n':
				glyphWidth = 0;
				break;

			case ' ':
				glyphWidth = spaceWidth;
				break;

			case '\t':
				glyphWidth = spaceWidth << 2;
				break;

			default:
				try {
					glyphChar = new Character(string.charAt(i));

					glyph = (ImageFrame) glyphs.get(glyphChar);
					glyph.draw(g, x, y, Graphics.TOP | Graphics.LEFT);
					glyphWidth = glyph.width;
				} catch (Exception e) {
					// A missing glyph is drawn as a magenta box spaceWidth wide and one font
					// height tall.
					g.fillRect(x, y, spaceWidth, height);
					glyphWidth = spaceWidth;
				}
			}

			x += glyphWidth + letterSpacing;
		}
	}
}
