/*
 * Base for sized drawable items; overlaps compares only the vertical span against an area, and
 * touching edges count.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite {

	public int width = 0;
	public int height = 0;

	public abstract void paint(Graphics target, int px, int py, int anchor);

	public final boolean overlaps(int y, int areaY, int areaHeight) {
		if(y >= areaY + areaHeight) return false;
		if(y + height < areaY) return false;
		return true;
	}
}
