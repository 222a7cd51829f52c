/*
 * Base for menu screens. A subclass fills Sprite rows into a 176 by 208 area, and update either
 * moves a highlight or scrolls the rows, driven by the held and pressed keys of GameCanvas.
 * Per-page arrays, indexed by selected, keep each page's chosen row and scroll offset. A screen
 * change goes through a small state machine: requestScreen or a soft key sets state 1, the next
 * update calls the subclass's showScreen, and state 2 then waits until ready is true again.
 * Filling follows the order reset, then addItem calls, then layout.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ListScreen {

    public static int shadowColor = 13011720;
    public static int highlightColor = 16110466;
    public static Image background;
    public static Image overlayImage;
    public static ShopRowPanel sharedPanel;
    /**
     * Key-repeat clock in ms, shared by up and down: a move happens whenever it reaches 250 in
     * mode 0 or 50 in mode 1, and it then restarts at 0.
     */
    private int frameTimer;
    public boolean ready;
    public int itemX;
    public int startY;
    public int areaX;
    public int areaY;
    public int areaWidth;
    public int anchor;
    public int contentLimit;
    public int scrollEnd;
    public int margin;
    public int padding;
    public String[] softKeyLabels;
    private int[] softKeyScreens;
    private int[] softKeyParams;
    /**
     * 0 moves a highlight row by row, 1 scrolls freely, and any other value, such as the -1 that
     * reset sets, ignores keys.
     */
    public int mode;
    public int thumbOffset;
    public int thumbLength;
    public int thumbTrackLength;
    public int visibleHeight;
    public int totalHeight;
    private int maxItemWidth;
    /**
     * Per page, the index of the highlighted row. scrollOffsets holds each page's scroll in
     * pixels, and layout treats a negative offset as not yet placed.
     */
    public int[] selectedIndices;
    public int selected;
    public int[] scrollOffsets;
    public Vector items;
    public Vector itemPositions;
    private int[] itemFlags;
    private int itemCount;
    public GameCanvas canvas;
    /**
     * 0 shows the list and takes keys, 1 has a screen change pending, 2 waits for ready after
     * showScreen.
     */
    public int state = 0;
    public int pendingScreen;
    public int pendingParam;
    private int fadeStep;
    private int fadeTick;
    public int lastIndex;

    /**
     * count sets how many pages the per-page arrays hold. margin is set before setBounds because
     * setBounds reads it: scrollEnd becomes 0 + 176 - 3 = 173.
     */
    public ListScreen(GameCanvas canvas, int count) {
        this.itemCount = count;
        this.ready = true;
        this.fadeStep = 0;
        this.fadeTick = 0;
        this.canvas = canvas;
        this.items = null;
        this.itemPositions = null;
        this.itemFlags = new int[this.itemCount];
        this.selectedIndices = new int[this.itemCount];
        this.scrollOffsets = new int[this.itemCount];
        for (int i = 0; i < this.itemCount; i++) {
            this.itemFlags[i] = 0;
            this.selectedIndices[i] = 0;
            this.scrollOffsets[i] = 0;
        }
        this.softKeyLabels = new String[]{"", ""};
        this.softKeyScreens = new int[]{-1, -1};
        this.softKeyParams = new int[]{-1, -1};
        this.items = new Vector();
        this.itemPositions = new Vector();
        this.margin = 3;
        this.padding = 2;
        this.setBounds(0, 0, 176, 208);
        this.anchor = Graphics.TOP | Graphics.HCENTER;
    }

    public final void fillScreen(int screen) {
        this.fillScreen(screen, -1);
    }

    public abstract void fillScreen(final int screen, final int param);

    public abstract void showScreen(final int screen, final int param);

    public void update(long dt) {
        switch (this.state) {
            case 0:
                // Only the 16 and 8 bits preload the timer, so their first press moves at once.
                // Holding then repeats every 250 ms, e.g. on every seventh 40 ms tick.
                if (this.canvas.wasPressed(16) || this.canvas.wasPressed(8)) {
                    this.frameTimer = 250;
                }
                switch (this.mode) {
                    case 0:
                        if (this.items.size() > 0) {
                            if (this.canvas.isHeld(8) || this.canvas.wasPressed(8) || this.canvas.wasPressed(512) || this.canvas.isHeld(512)) {
                                this.frameTimer = (int) (this.frameTimer + dt);
                                if (this.frameTimer >= 250) {
                                    this.frameTimer = 0;
                                    this.unhighlightItem(this.selectedIndices[this.selected]);
                                    // When all rows fit, moving up just wraps from the first row
                                    // to the last with no scrolling.
                                    if (this.totalHeight <= this.visibleHeight) {
                                        if (this.selectedIndices[this.selected] > 0) {
                                            this.selectedIndices[this.selected]--;
                                        } else {
                                            this.selectedIndices[this.selected] = this.items.size() - 1;
                                        }
                                    } else if (this.selectedIndices[this.selected] > 0) {
                                        --this.selectedIndices[this.selected];
                                        int itemTop = 0;
                                        int k = 0;
                                        // itemTop is the y of the selected row within the list,
                                        // the sum of the heights of the rows above it.
                                        while (k < this.selectedIndices[this.selected]) {
                                            itemTop += ((Sprite) this.items.elementAt(k)).height;
                                            ++k;
                                        }
                                        // Scrolls up only when the row would sit under the top
                                        // scroll arrow: with rows of 20 and an 8 px arrow, row 3
                                        // starts at 60, so the offset is cut to 52, never below 0.
                                        if (this.scrollOffsets[this.selected] > itemTop - BasicSprite.scrollArrowImage.getHeight()) {
                                            this.scrollOffsets[this.selected] = itemTop - BasicSprite.scrollArrowImage.getHeight();
                                            if (this.scrollOffsets[this.selected] < 0) {
                                                this.scrollOffsets[this.selected] = 0;
                                            }
                                        }
                                    } else {
                                        this.selectedIndices[this.selected] = this.items.size() - 1;
                                        // Wrapping from the top to the last row: the arrow height
                                        // is never negative, so the clamp below leaves the offset
                                        // at totalHeight - visibleHeight, the bottom end.
                                        this.scrollOffsets[this.selected] = this.totalHeight + BasicSprite.scrollArrowImage.getHeight() - this.visibleHeight;
                                        if (this.scrollOffsets[this.selected] > this.totalHeight - this.visibleHeight) {
                                            this.scrollOffsets[this.selected] = this.totalHeight - this.visibleHeight;
                                        }
                                    }
                                    // skip non-selectable rows
                                    while (this.items.elementAt(this.selectedIndices[this.selected]) instanceof BlankSprite) {
                                        // Keeps stepping upward with wrap; at least one row must
                                        // not be a BlankSprite, or this walk never ends.
                                        if (this.selectedIndices[this.selected] > 0) {
                                            this.selectedIndices[this.selected]--;
                                        } else {
                                            this.selectedIndices[this.selected] = this.items.size() - 1;
                                        }
                                    }
                                    // highlightItem casts to FontBase, so every row that can be
                                    // selected must be one.
                                    this.highlightItem(this.selectedIndices[this.selected]);
                                    this.updateScrollThumb();
                                }
                            }
                            if (this.canvas.isHeld(16) || this.canvas.wasPressed(16) || this.canvas.wasPressed(32768) || this.canvas.isHeld(32768)) {
                                this.frameTimer = (int) (this.frameTimer + dt);
                                if (this.frameTimer >= 250) {
                                    this.frameTimer = 0;
                                    this.unhighlightItem(this.selectedIndices[this.selected]);
                                    if (this.totalHeight <= this.visibleHeight) {
                                        if (this.selectedIndices[this.selected] < this.items.size() - 1) {
                                            this.selectedIndices[this.selected]++;
                                        } else {
                                            this.selectedIndices[this.selected] = 0;
                                        }
                                    } else if (this.selectedIndices[this.selected] < this.items.size() - 1) {
                                        ++this.selectedIndices[this.selected];
                                        int itemBottom = 0;
                                        int k = 0;
                                        // itemBottom includes the selected row, giving its lower
                                        // edge.
                                        while (k < this.selectedIndices[this.selected] + 1) {
                                            itemBottom += ((Sprite) this.items.elementAt(k)).height;
                                            ++k;
                                        }
                                        // Scrolls down so the row's lower edge plus the arrow
                                        // meets the view bottom: rows of 20, a visible height of
                                        // 100 and an 8 px arrow make row 5 end at 120, which needs
                                        // an offset of 28, clamped to totalHeight - visibleHeight.
                                        if (this.scrollOffsets[this.selected] + this.visibleHeight < itemBottom + BasicSprite.scrollArrowImage.getHeight()) {
                                            this.scrollOffsets[this.selected] = itemBottom + BasicSprite.scrollArrowImage.getHeight() - this.visibleHeight;
                                            if (this.scrollOffsets[this.selected] > this.totalHeight - this.visibleHeight) {
                                                this.scrollOffsets[this.selected] = this.totalHeight - this.visibleHeight;
                                            }
                                        }
                                    } else {
                                        // Wrapping from the last row back to the first resets the
                                        // scroll to the top.
                                        this.selectedIndices[this.selected] = 0;
                                        this.scrollOffsets[this.selected] = 0;
                                    }
                                    // skip non-selectable rows
                                    while (this.items.elementAt(this.selectedIndices[this.selected]) instanceof BlankSprite) {
                                        // Same walk going downward; it also needs a row that is
                                        // not a BlankSprite.
                                        if (this.selectedIndices[this.selected] < this.items.size() - 1) {
                                            this.selectedIndices[this.selected]++;
                                        } else {
                                            this.selectedIndices[this.selected] = 0;
                                        }
                                    }
                                    this.highlightItem(this.selectedIndices[this.selected]);
                                    this.updateScrollThumb();
                                }
                            }
                        }
                        return;
                    case 1:
                        // Mode 1 has no highlight and reacts only when the content is taller than
                        // the view.
                        if (this.items.size() > 0 && this.totalHeight > this.visibleHeight) {
                            if (this.canvas.isHeld(8) || this.canvas.wasPressed(8) || this.canvas.wasPressed(512) || this.canvas.isHeld(512)) {
                                this.frameTimer = (int) (this.frameTimer + dt);
                                if (this.frameTimer >= 50) {
                                    this.frameTimer = 0;
                                    if (this.scrollOffsets[this.selected] > 0) {
                                        // Moves 6 px per step and never goes past 0.
                                        this.scrollOffsets[this.selected] -= 6;
                                        if (this.scrollOffsets[this.selected] < 0) {
                                            this.scrollOffsets[this.selected] = 0;
                                        }
                                    }
                                    this.updateScrollThumb();
                                }
                            }
                            if (this.canvas.isHeld(16) || this.canvas.wasPressed(16) || this.canvas.wasPressed(32768) || this.canvas.isHeld(32768)) {
                                this.frameTimer = (int) (this.frameTimer + dt);
                                if (this.frameTimer >= 50) {
                                    this.frameTimer = 0;
                                    // The lower limit is totalHeight - 1 - visibleHeight, one
                                    // pixel short of the mode 0 limit.
                                    if (this.scrollOffsets[this.selected] < this.totalHeight - 1 - this.visibleHeight) {
                                        this.scrollOffsets[this.selected] += 6;
                                        if (this.scrollOffsets[this.selected] > this.totalHeight - 1 - this.visibleHeight) {
                                            this.scrollOffsets[this.selected] = this.totalHeight - 1 - this.visibleHeight;
                                        }
                                    }
                                    this.updateScrollThumb();
                                    return;
                                }
                            }
                        }
                        return;
                    default:
                        return;
                }
            case 1:
                // showScreen runs here inside update, not when the request is made. A subclass
                // that sets ready to false in it keeps the list in state 2 until it sets ready
                // back.
                this.showScreen(this.pendingScreen, this.pendingParam);
                if (this.ready) {
                    this.state = 0;
                } else {
                    this.state = 2;
                }
                break;
            case 2:
                if (this.ready) {
                    this.state = 0;
                    break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * State 0 clears to a solid color, then covers it with the shared background if one is loaded.
     * State 1 draws only the background, or the fill if there is none. State 2 draws nothing.
     * Anchor 20 is TOP | LEFT.
     */
    public void paint(Graphics g) {
        switch (this.state) {
            case 0:
                g.setColor(1651244);
                g.fillRect(0, 0, 176, 208);
                if (ListScreen.background != null) {
                    g.drawImage(ListScreen.background, 0, 0, 20);
                } else {
                    g.fillRect(0, 0, 176, 208);
                }
                break;
            case 1:
                g.setColor(1651244);
                if (ListScreen.background != null) {
                    g.drawImage(ListScreen.background, 0, 0, 20);
                    break;
                }
                g.fillRect(0, 0, 176, 208);
                break;
            default:
                break;
        }
    }

    /**
     * Only records the target; the switch happens on the next update.
     */
    public void requestScreen(int screen, int param) {
        this.pendingScreen = screen;
        this.pendingParam = param;
        this.state = 1;
    }

    public final void setSoftKey(int index, String label, int screen, int param) {
        this.softKeyLabels[index] = label;
        this.softKeyScreens[index] = screen;
        this.softKeyParams[index] = param;
    }

    /**
     * Soft keys still carrying the label that reset gives them do nothing; any other soft key
     * requests its screen and param.
     */
    public final void activateSoftKey(int index) {
        if (this.softKeyLabels[index] != "") {
            this.requestScreen(this.softKeyScreens[index], this.softKeyParams[index]);
        }
    }

    /**
     * Maps the scroll position and view size onto the track minus 3 px: total 300, visible 100,
     * track 100 and offset 60 give a thumb at 19 with length 32. When everything fits, the thumb
     * fills the track.
     */
    public final void updateScrollThumb() {
        if (this.totalHeight > this.visibleHeight) {
            this.thumbOffset = this.scrollOffsets[this.selected] * (this.thumbTrackLength - 3) / this.totalHeight;
            this.thumbLength = this.visibleHeight * (this.thumbTrackLength - 3) / this.totalHeight;
        } else {
            this.thumbOffset = 0;
            this.thumbLength = this.thumbTrackLength - 3;
        }
    }

    /**
     * The row must be a FontBase; the color set here stays until unhighlightItem runs on it.
     */
    public final void highlightItem(int index) {
        ((FontBase) this.items.elementAt(index)).color = 16777215;
    }

    public final void unhighlightItem(int index) {
        ((FontBase) this.items.elementAt(index)).color = 15381561;
    }

    /**
     * Empties the rows and their positions, clears both soft keys, and sets mode to -1 so update
     * ignores keys until the subclass picks a mode. The contentLimit and scrollEnd set here
     * include the padding that setBounds leaves out.
     */
    public final void reset() {
        this.contentLimit = this.areaWidth - this.margin - this.padding;
        this.scrollEnd = this.areaX + this.areaWidth - this.margin + this.padding;
        if ((this.anchor & Graphics.HCENTER) != 0) {
            // With HCENTER, which the constructor sets, items are placed from the area's middle: 0
            // + (176 >> 1) = 88.
            this.itemX = this.areaX + (this.areaWidth >> 1);
        } else {
            this.itemX = this.areaX;
        }
        this.items.setSize(0);
        this.itemPositions.setSize(0);
        this.setSoftKey(0, "", -1, -1);
        this.setSoftKey(1, "", -1, -1);
        this.mode = -1;
    }

    /**
     * Call after the rows are added and the mode is set. It totals the heights, finds the widest
     * row, highlights the current row in mode 0, and sets the scroll.
     */
    public final void layout() {
        this.totalHeight = 0;
        this.maxItemWidth = 0;
        for (int i = 0; i < this.items.size(); i++) {
            Sprite item = (Sprite) this.items.elementAt(i);
            this.totalHeight += item.height;
            if (item.width > this.maxItemWidth) {
                this.maxItemWidth = item.width;
            }
        }
        // A list that fits gets the full width; a taller one keeps margin and padding free.
        if (this.totalHeight <= this.visibleHeight) {
            this.contentLimit = this.areaWidth;
        } else {
            this.contentLimit = this.areaWidth - this.margin - this.padding;
        }
        if (this.mode == 0) {
            if (this.items.size() > 0) {
                this.highlightItem(this.selectedIndices[this.selected]);
            }
            // A page with a negative offset is placed so the selected row sits below the top
            // arrow, kept within 0 and totalHeight - visibleHeight.
            if (this.scrollOffsets[this.selected] < 0) {
                if (this.totalHeight > this.visibleHeight) {
                    int itemTop = 0;
                    int k = 0;
                    while (k < this.selectedIndices[this.selected]) {
                        itemTop += ((Sprite) this.items.elementAt(k)).height;
                        ++k;
                    }
                    this.scrollOffsets[this.selected] = itemTop - BasicSprite.scrollArrowImage.getHeight();
                    if (this.scrollOffsets[this.selected] < 0) {
                        this.scrollOffsets[this.selected] = 0;
                    }
                    if (this.scrollOffsets[this.selected] > this.totalHeight - this.visibleHeight) {
                        this.scrollOffsets[this.selected] = this.totalHeight - this.visibleHeight;
                    }
                } else {
                    this.scrollOffsets[this.selected] = 0;
                }
            }
        }
        // Mode 1 always starts from the top.
        if (this.mode == 1) {
            this.scrollOffsets[this.selected] = 0;
        }
        this.updateScrollThumb();
    }

    public final void addItem(Sprite item) {
        this.addItem(item, -1, -1);
    }

    public final void addItem(Sprite item, int x) {
        this.addItem(item, x, -1);
    }

    /**
     * x and y of -1 mean no position was given. In mode 1 only the item is stored, so items and
     * itemPositions are parallel only if no item was added in mode 1.
     */
    public final void addItem(Sprite item, int x, int y) {
        if (this.mode != 1) {
            if (this.itemPositions == null) {
                this.itemPositions = new Vector();
            }
            int[] position;
            (position = new int[2])[0] = x;
            position[1] = y;
            this.itemPositions.addElement(position);
        }
        this.items.addElement(item);
    }

    /**
     * Also moves startY to the area's top and makes the thumb track as tall as the visible height.
     */
    public final void setBounds(int areaX, int areaY, int areaWidth, int visibleHeight) {
        this.areaX = areaX;
        this.areaY = areaY;
        this.areaWidth = areaWidth;
        this.visibleHeight = visibleHeight;
        this.scrollEnd = this.areaX + this.areaWidth - this.margin;
        this.startY = this.areaY;
        this.thumbTrackLength = this.visibleHeight;
    }
}
