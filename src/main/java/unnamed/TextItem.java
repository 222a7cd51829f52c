package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextItem extends FontBase
{

	private String text;

	public TextItem(String text, ResourceInfo info, int interLetterSpace) {
		super(info, interLetterSpace);
		this.text = text;
		offsetX = fontData.stringWidth(this.text);
	}

	public final void paint(Graphics target, int x, int y, int anchor)
	{
		if(fontData == null) {
			target.setFont(font);
			target.setColor(spacing);
			target.drawString(text, x, y, anchor);
		} else
			fontData.drawString(target, text, x, y, anchor);
	}

}
