/*
 * Animates a bonus icon from a horizontal strip of square frames whose side is the image height. A
 * strip with only one frame becomes a blinker instead: advance cycles twenty steps, paint draws
 * the image for the first ten and skips the other ten, and isFlashing reports those same visible
 * steps.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BonusSprite {

    public int frame;
    public int frameCount;
    public int frameSize;
    public int imageHeight;
    public Image image;
    public boolean singleFrame;

    /**
     * Any exception while loading or sizing, a zero-height image included, is logged and
     * swallowed, leaving the fields as far as they were set.
     */
    public BonusSprite(TotemGame game, String imagePath) {
        try {
            this.singleFrame = false;
            this.image = TotemGame.loadImage(imagePath);
            this.imageHeight = this.image.getHeight();
            this.frameSize = this.imageHeight;
            // A 64 by 16 strip gives 4 frames.
            this.frameCount = this.image.getWidth() / this.frameSize;
            if (this.frameCount == 1) {
                this.frameCount = 20;
                this.singleFrame = true;
            }
            this.frame = 0;
        } catch (Exception e) {
            Log.debug(new StringBuffer().append("Error loading bonus image: ").append(imagePath).toString());
            e.printStackTrace();
        }
    }

    public final void advance() {
        // Wraps to 0 on reaching frameCount: with 4 frames, 3 goes to 0.
        this.frame = ++this.frame < this.frameCount ? this.frame : 0;
    }

    public final void paint(Graphics g, int x, int y) {
        if (!this.singleFrame || this.frame < 10) {
            if (this.singleFrame) {
                ClipDraw.drawClipped(g, this.image, 0, 0, this.frameSize, this.imageHeight, x, y);
            } else {
                ClipDraw.drawClipped(g, this.image, this.frame * this.frameSize, 0, this.frameSize, this.imageHeight, x, y);
            }
        }
    }

    public final boolean isFlashing() {
        if (this.singleFrame && this.frame < 10) {
            return true;
        }
        return false;
    }
}
