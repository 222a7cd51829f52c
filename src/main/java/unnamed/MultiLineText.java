/*
 * Text block of several lines drawn with either a device Font or a bitmap font from ResourceInfo;
 * a null fontData selects the device font path. Size is measured once, at construction: height is
 * the line height times the line count, and width is the widest line.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MultiLineText extends FontBase {

    public String[] lines;

    public MultiLineText(String[] lines, Font font, int color) {
        super(font, color);
        this.lines = lines;
        // With null lines nothing is measured and paint draws nothing.
        if (this.lines != null) {
            // Three lines in a font 12 px high give a height of 36.
            this.height = this.font.getHeight() * this.lines.length;
            for (int i = 0; i < this.lines.length; i++) {
                int lineWidth;
                if ((lineWidth = this.font.stringWidth(this.lines[i])) > this.width) {
                    this.width = lineWidth;
                }
            }
        }
    }

    public MultiLineText(String[] lines, ResourceInfo fontData, int color) {
        super(fontData, color);
        this.lines = lines;
        if (this.lines != null) {
            this.height = this.fontData.getHeight() * this.lines.length;
            for (int i = 0; i < this.lines.length; i++) {
                int lineWidth;
                if ((lineWidth = this.fontData.stringWidth(this.lines[i])) > this.width) {
                    this.width = lineWidth;
                }
            }
        }
    }

    public final void paint(Graphics g, int x, int y, int anchor) {
        if (this.lines != null) {
            if (this.fontData == null) {
                g.setFont(this.font);
                int lineY = y;
                int lineHeight = this.font.getHeight();
                for (int i = 0; i < this.lines.length; i++) {
                    // Each line is drawn twice, first in black one pixel down and right, then in
                    // color over it, giving a drop shadow.
                    g.setColor(0);
                    g.drawString(this.lines[i], x + 1, lineY + 1, anchor);
                    g.setColor(this.color);
                    g.drawString(this.lines[i], x, lineY, anchor);
                    lineY += lineHeight;
                }
            } else {
                int lineY = y;
                int lineHeight = this.fontData.getHeight();
                for (int i = 0; i < this.lines.length; i++) {
                    // The color field is not passed on this path.
                    this.fontData.drawString(g, this.lines[i], x, lineY, anchor);
                    lineY += lineHeight;
                }
            }
        }
    }
}
