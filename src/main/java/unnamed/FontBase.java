package unnamed;

import javax.microedition.lcdui.Font;

// A text item of a list: offsetX holds its width, extent its height.
public abstract class FontBase extends Sprite {

    public Font font;
    public ResourceInfo fontData;
    public int spacing;

    public FontBase(ResourceInfo fontData, int spacing) {
        this.fontData = fontData;
        this.spacing = spacing;
        this.extent = fontData.getHeight();
    }

    public FontBase(Font font, int spacing) {
        this.font = font;
        this.spacing = spacing;
        this.extent = font.getHeight();
    }
}
