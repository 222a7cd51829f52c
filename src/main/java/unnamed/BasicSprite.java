package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Holds only static data. Compass piece i sits at offsets 2i and 2i+1, on a 40-pixel grid read
 * left to right, top to bottom.
 */
public class BasicSprite extends KeyMapping {

    // the menu's scroll arrows: their height is the margin kept round the selected row
    public static Image scrollArrowImage;

    // x, y of each of the 9 compass pieces inside the compass picture
    public static final int[] compassPieceOffsets = {0, 0, 40, 0, 80, 0, 0, 40, 40, 40, 80, 40, 0, 80, 40, 80, 80, 80};
}
