/*
 * Draws one shop row from image pieces: a shadow, end caps and eight middle tiles. Unselected rows
 * get the full caps; selected rows get an icon, and the left half of each half-cap image takes the
 * caps' places.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopRowPanel {

    public Image leftCap;
    public Image rightCap;
    public Image leftHalfCap;
    public Image rightHalfCap;
    public Image middleTile;
    public Image shadowImage;
    public Image iconImage;

    public ShopRowPanel(TotemGame game, Image leftCap, Image rightCap, Image leftHalfCap, Image rightHalfCap, Image middleTile, Image shadowImage, Image iconImage) {
        this.leftCap = leftCap;
        this.rightCap = rightCap;
        this.leftHalfCap = leftHalfCap;
        this.rightHalfCap = rightHalfCap;
        this.middleTile = middleTile;
        this.shadowImage = shadowImage;
        this.iconImage = iconImage;
    }

    public final void paint(Graphics g, int x, int y, boolean selected) {
        // Anchor 17 is TOP | HCENTER, so the shadow centers on x = 88 whatever x is.
        g.drawImage(this.shadowImage, 88, y + 9, 17);
        if (!selected) {
            g.drawImage(this.leftCap, x, y, 20);
        }
        int tileX = this.leftCap.getWidth() + x;
        for (int i = 0; i < 8; i++) {
            g.drawImage(this.middleTile, tileX + this.middleTile.getWidth() * i, y, 20);
        }
        if (!selected) {
            // With a 12 px left cap, 16 px tiles and x = 0, the tiles start at 12 and the right
            // cap lands at 12 + 144 - 12 = 144.
            g.drawImage(this.rightCap, tileX + this.middleTile.getWidth() * 9 - 12, y, 20);
        }
        if (selected) {
            g.drawImage(this.iconImage, 85, y - 5, 17);
            ClipDraw.drawClipped(g, this.leftHalfCap, 0, 0, this.leftHalfCap.getWidth() >> 1, this.leftHalfCap.getHeight(), tileX - this.leftCap.getWidth(), y);
            ClipDraw.drawClipped(g, this.rightHalfCap, 0, 0, this.rightHalfCap.getWidth() >> 1, this.rightHalfCap.getHeight(), tileX + this.middleTile.getWidth() * 9 - 12, y);
        }
    }

    public final int getRowHeight() {
        return this.leftCap.getHeight();
    }
}
