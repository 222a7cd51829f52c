/*
 * Draws a fixed string with its bitmap font data, or with the platform font and color when there
 * is none; width is measured once at construction.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextItem extends FontBase
{

	private String text;

	public TextItem(String text, ResourceInfo info, int color) {
		super(info, color);
		this.text = text;
		width = fontData.stringWidth(this.text);
	}

	public final void paint(Graphics target, int x, int y, int anchor)
	{
		if(fontData == null) {
			target.setFont(font);
			target.setColor(color);
			target.drawString(text, x, y, anchor);
		} else
			fontData.drawString(target, text, x, y, anchor);
	}

}
