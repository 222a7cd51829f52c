package unnamed;

import javax.microedition.lcdui.Font;

// A text item of a list, in the phone's font or a bitmap font, and its colour.
public abstract class FontBase extends Sprite {

    public Font font;
    public ResourceInfo fontData;
    public int color;

    /**
     * height is taken once here, so setting font or fontData later leaves it as it was.
     */
    public FontBase(ResourceInfo fontData, int color) {
        this.fontData = fontData;
        this.color = color;
        this.height = fontData.getHeight();
    }

    public FontBase(Font font, int color) {
        this.font = font;
        this.color = color;
        this.height = font.getHeight();
    }
}
