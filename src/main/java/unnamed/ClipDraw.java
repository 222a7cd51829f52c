/*
 * Draws the frameW by frameH part of img at (frameX, frameY) onto (dx, dy) by clipping and
 * shifting the image, then restores the caller's clip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ClipDraw {

	public static final void drawClipped(Graphics g, Image img, int frameX, int frameY, int frameW, int frameH, int dx,
			int dy) {

		int clip_x, clip_y, clip_w, clip_h;

		clip_x = g.getClipX();
		clip_y = g.getClipY();
		clip_w = g.getClipWidth();
		clip_h = g.getClipHeight();

		// clipRect intersects with the current clip, so the draw is skipped when nothing would be
		// visible.
		g.clipRect(dx, dy, frameW, frameH);

		if ((g.getClipWidth() > 0) && (g.getClipHeight() > 0)) {
			g.drawImage(img, dx - frameX, dy - frameY, Graphics.TOP | Graphics.LEFT);
		}

		g.setClip(clip_x, clip_y, clip_w, clip_h);
	}
}
