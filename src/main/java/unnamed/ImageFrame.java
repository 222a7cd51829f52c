/*
 * Pairs an image with an offset and a cell size; draw resolves the anchor against the cell size,
 * then adds the offset to place the image top-left.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageFrame {

	private Image image;

	private short offsetX;

	private short offsetY;

	public short width;

	public short height;

	public ImageFrame(Image image, short offsetX, short offsetY, short width, short height) {

		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.width = width;
		this.height = height;

		this.image = image;
	}

	public final void release() {
		image = null;
	}

	public final void draw(Graphics g, int x, int y, int anchor) {

		// Adjustments will be made to the image so that it is drawn with
		// top-left as anchor
		if ((anchor & Graphics.HCENTER) != 0) {
			// HCENTER takes precedence over RIGHT, and VCENTER over BOTTOM; a width of 11 with
			// HCENTER moves x left by 5.
			x -= (width >> 1);
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= width;
		}

		if ((anchor & Graphics.VCENTER) != 0) {
			y -= (height >> 1);
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= height;
		}

		g.drawImage(image, x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
	}
}
