/*
 * Animates a bolt sprite flying from one board cell to several target cells at once, then clears
 * those cells. The caller adds targets, calls update each step until it returns false while
 * painting, then calls clearTargets and release. Targets sit in one Vector as alternating x and y
 * Integers.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LightningBolt {

    private final TotemGame game;
    public int startX;
    public int startY;
    public int duration;
    public int frameSize;
    public int frame;
    public int frameIndex;
    public Image image;
    public Vector targets;

    public LightningBolt(TotemGame game, int startX, int startY, Image image, int duration) {
        this.game = game;
        this.startX = startX;
        this.startY = startY;
        this.duration = duration;
        this.frameIndex = 0;
        this.frame = 0;
        this.image = image;
        this.frameSize = image.getHeight();
        this.targets = new Vector();
    }

    public final void addTarget(int cellX, int cellY) {
        this.targets.addElement(new Integer(cellX));
        this.targets.addElement(new Integer(cellY));
        Log.debug(new StringBuffer().append("addTarget ").append(cellX).append(", ").append(cellY).toString());
    }

    /**
     * frameIndex loops through the strip frames while frame counts steps; returns true until
     * duration steps have passed.
     */
    public final boolean update() {
        this.frameIndex++;
        this.frame++;
        if (this.frameIndex >= this.image.getWidth() / this.frameSize) {
            this.frameIndex = 0;
        }
        if (this.frame < this.duration) {
            return true;
        }
        return false;
    }

    public final void paint(Graphics g) {
        for (int i = 0; i < this.targets.size(); i += 2) {
            int tx = (Integer) this.targets.elementAt(i);
            int ty = (Integer) this.targets.elementAt(i + 1);
            // Linear move, multiplied before dividing to keep precision: cellSize 16, start 1,
            // target 4 and frame 3 of 6 give 16 * 3 * 3 / 6 = 24 px. duration must be positive.
            int dx = game.cellSize * (tx - startX) * frame / duration;
            int dy = game.cellSize * (ty - startY) * frame / duration;
            ClipDraw.drawClipped(g, this.image, this.frameSize * this.frameIndex, 0, this.frameSize, this.frameSize, TotemGame.boardX + dx + startX * game.cellSize, TotemGame.boardY + dy + startY * game.cellSize);
        }
    }

    public final void clearTargets() {
        for (int i = 0; i < this.targets.size(); i += 2) {
            int tx = (Integer) this.targets.elementAt(i);
            int ty = (Integer) this.targets.elementAt(i + 1);
            game.clearCell(tx, ty);
        }
    }

    /**
     * Nothing may use the bolt after this.
     */
    public final void release() {
        this.targets.setSize(0);
        this.targets = null;
        this.image = null;
    }
}
