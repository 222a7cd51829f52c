package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BlankSprite extends Sprite {

	public BlankSprite(int offsetX, int extent) {
		this.offsetX = offsetX;
		this.extent = extent;
	}

	public final void paint(Graphics g, int x1, int y1, int modulate) {
		// nothing
	}
}
