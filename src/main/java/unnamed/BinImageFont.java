/*
 * Draws and measures text in one font at a time. selectFont looks the id up in a cache and loads
 * the bitmap font from the subclass's path the first time. Every later call then uses whichever
 * font was selected last. An id whose path is null, or whose file does not load, is cached as the
 * phone's font, so it is never loaded again.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Draws text with the selected bitmap font, or with the phone's font in white where a font has no file.
public abstract class BinImageFont {

    private Hashtable loadedFonts = new Hashtable();
    private BitmapFont bitmapFont;
    private Font phoneFont = KeyMapping.smallFont;

    public abstract String getFontPath(int fontId);

    public abstract int getCharWidth(int fontId);

    public final void selectFont(int fontId) {
        Integer key = new Integer(fontId);
        Object loaded = loadedFonts.get(key);
        if (loaded == null) {
            String path = getFontPath(fontId);
            BitmapFont font = path == null ? null : BinImageLoader.loadFont(path);
            if (font == null) {
                loaded = phoneFont;
            } else {
                font.spaceWidth = getCharWidth(fontId);
                loaded = font;
            }
            loadedFonts.put(key, loaded);
        }
        // A cached phone font leaves bitmapFont null, and that null sends the other methods to
        // phoneFont.
        bitmapFont = loaded instanceof BitmapFont ? (BitmapFont) loaded : null;
    }

    public final void setSpacer(int spacer) {
        if (bitmapFont != null) {
            bitmapFont.letterSpacing = spacer;
        }
    }

    public final int getHeight() {
        return bitmapFont != null ? bitmapFont.height : phoneFont.getHeight();
    }

    public final int stringWidth(String s) {
        return bitmapFont != null ? bitmapFont.stringWidth(s) : phoneFont.stringWidth(s);
    }

    public final void drawString(Graphics g, String s, int x, int y, int anchor) {
        if (bitmapFont != null) {
            bitmapFont.drawString(g, s, x, y, anchor);
            return;
        }
        // the phone's font takes no VCENTER anchor
        if ((anchor & Graphics.VCENTER) != 0) {
            // Raises y by half the font height so that a TOP anchor puts the text's middle at the
            // given y; a height of 14 moves it up 7.
            y -= phoneFont.getHeight() >> 1;
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
        }
        g.setColor(0xFFFFFF);
        g.setFont(phoneFont);
        g.drawString(s, x, y, anchor);
    }
}
