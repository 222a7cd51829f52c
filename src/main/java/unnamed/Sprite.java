package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite {

	public int offsetX = 0;
	public int extent = 0;

	public abstract void paint(Graphics target, int px, int py, int anchor);

	public final boolean overlaps(int keyFrom, int id, int frame) {
		if(keyFrom >= id + frame) return false;
		if(keyFrom + extent < id) return false;
		return true;
	}
}
