/*
 * A Sprite that only carries a size and paints nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BlankSprite extends Sprite {

	public BlankSprite(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public final void paint(Graphics g, int x, int y, int anchor) {
		// nothing
	}
}
