/*
 * Builds and runs the menu screens on top of ListScreen. For the negative targets, showScreen
 * leaves the menus through GameController. For any other id it clears the list, and fillScreen
 * adds that screen's rows and soft keys from its id and parameter. On menu screens, key 4 follows
 * the selected row's target in itemTargets; other screens act only through their soft keys.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// The menus: each screen's items and soft keys, by the ids that TotemGame enters.
public final class MenuScreen extends ListScreen {

    public static final int MAIN_MENU = 1;
    public static final int HIGH_SCORES = 2;
    // targets that lead out of the menus
    public static final int PLAY = -1;
    public static final int NEW_GAME = -2;
    public static final int CONTINUE = -3;
    public static final int EXIT = -4;

    private static final int textColor = 15381561;

    private GameController host;
    /**
     * Runs in step with items on menu screens: entry i is the {screen, param} pair that row i
     * leads to, and only addTarget adds to it.
     */
    private Vector itemTargets = new Vector();

    public MenuScreen(GameController host) {
        super(host.canvas, 40);
        this.host = host;
        setBounds(8, 12, 160, 172);
    }

    // Goes to a screen, or out of the menus.
    public final void showScreen(int screen, int param) {
        switch (screen) {
            case PLAY:
                host.showGame(param);
                return;
            case NEW_GAME:
                host.newGame();
                return;
            case CONTINUE:
                host.continueGame();
                return;
            case EXIT:
                host.exit();
                return;
            default:
                break;
        }
        reset();
        // Emptied here because fillScreen rebuilds the rows these targets belong to.
        itemTargets.setSize(0);
        selected = screen;
        selectedIndices[screen] = 0;
        scrollOffsets[screen] = 0;
        fillScreen(screen, param);
        layout();
    }

    // Fills a screen's items and soft keys.
    public final void fillScreen(int screen, int param) {
        String[] strings = StringTable.strings;
        host.font.selectFont(1);
        // 1 is the default for text screens; only the main menu and screen 29 switch to 0, the
        // only mode in which update follows a row's target.
        mode = 1;
        switch (screen) {
            case MAIN_MENU:
            case 29:
                mode = 0;
                // Continue is offered for a game interrupted in play as well as for saved
                // progress.
                if (host.pendingResume || host.progressSaved) {
                    addTarget(strings[0], CONTINUE, 0);
                }
                addTarget(strings[1], NEW_GAME, 0);
                addTarget(strings[2], HIGH_SCORES, 0);
                addTarget(strings[3], EXIT, 0);
                break;
            case HIGH_SCORES:
                for (int i = 0; i < host.highScores.length; i++) {
                    addItem(new TextItem((i + 1) + ". " + host.highScores[i], host.font, textColor));
                }
                if (host.newRecordIndex > -1) {
                    highlightItem(host.newRecordIndex);
                }
                setSoftKey(1, strings[5], MAIN_MENU, 0);
                break;
            case 32:
                // A negative param gives string 15 and play state 12; otherwise it gives string
                // 24+param and state 11, so param 2 shows string 26.
                addText(strings[param < 0 ? 15 : 24 + param]);
                setSoftKey(0, strings[4], PLAY, param < 0 ? 12 : 11);
                break;
            case 38:
                addText(strings[11 + param]);
                setSoftKey(0, strings[4], PLAY, -1);
                break;
            case 22:
                addText(host.game.message);
                if (host.newRecordIndex > -1) {
                    addText(strings[23]);
                }
                // Params 4, 9, …, 39 and 40 lead to state 9, and all others to 11; 40 needs its
                // own test because 40 % 5 is 0.
                setSoftKey(0, strings[4], PLAY, param % 5 == 4 || param == 40 ? 9 : 11);
                break;
            case 18:
                addText(strings[33 + param]);
                addText(strings[68 + param]);
                setSoftKey(1, strings[5], PLAY, 6);
                break;
            case 23:
                addText(strings[9]);
                setSoftKey(0, strings[6], PLAY, 0);
                setSoftKey(1, strings[7], PLAY, 6);
                break;
            case 17:
                addText(host.game.message);
                setSoftKey(0, strings[4], MAIN_MENU, 0);
                break;
            default:
                break;
        }
    }

    private void addTarget(String text, int screen, int param) {
        addItem(new TextItem(text, host.font, textColor));
        itemTargets.addElement(new int[]{screen, param});
    }

    // Adds a text broken into the lines that fit the list's width.
    private void addText(String text) {
        // Greedy word wrap: a word joins the current line unless the widened line would pass
        // areaWidth. In that case the line is stored and the word starts the next one. A word
        // wider than the list still gets a line of its own, and an empty text gives one empty row.
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            if (line.length() > 0 && host.font.stringWidth(line + " " + word) > areaWidth) {
                lines.addElement(line);
                line = word;
            } else {
                line = line.length() > 0 ? line + " " + word : word;
            }
            start = end + 1;
        }
        lines.addElement(line);
        String[] rows = new String[lines.size()];
        lines.copyInto(rows);
        addItem(new MultiLineText(rows, host.font, textColor));
    }

    public final void update(long dt) {
        super.update(dt);
        if (state != 0) {
            return;
        }
        // The size check keeps an empty list from reading itemTargets; the current screen's
        // selected index picks the target.
        if (mode == 0 && canvas.wasPressed(4) && items.size() > 0) {
            int[] target = (int[]) itemTargets.elementAt(selectedIndices[selected]);
            requestScreen(target[0], target[1]);
        }
        if (canvas.wasPressed(1)) {
            activateSoftKey(0);
        }
        if (canvas.wasPressed(2)) {
            activateSoftKey(1);
        }
    }

    public final void paint(Graphics g) {
        super.paint(g);
        // Rows scroll by the screen's offset, but a list shorter than the visible area is centred
        // instead: 100 pixels of rows in 160 start 30 below startY.
        int y = startY - scrollOffsets[selected];
        if (totalHeight < visibleHeight) {
            y = startY + (visibleHeight - totalHeight >> 1);
        }
        g.setClip(areaX, startY, areaWidth, visibleHeight);
        for (int i = 0; i < items.size(); i++) {
            Sprite item = (Sprite) items.elementAt(i);
            // the selected row, or the marked one, is highlighted
            if (item instanceof FontBase && ((FontBase) item).color == 16777215) {
                g.setColor(shadowColor);
                g.fillRect(areaX, y, areaWidth, item.height);
            }
            item.paint(g, itemX, y, Graphics.TOP | Graphics.HCENTER);
            y += item.height;
        }
        // Widens the clip back to the whole area, because the scroll bar and soft key labels lie
        // outside the list.
        g.setClip(0, 0, 176, 208);
        g.setColor(highlightColor);
        if (totalHeight > visibleHeight) {
            g.fillRect(areaX + areaWidth, startY + thumbOffset, 3, thumbLength);
        }
        host.font.selectFont(1);
        host.font.drawString(g, softKeyLabels[0], 2, 206, Graphics.LEFT | Graphics.BOTTOM);
        host.font.drawString(g, softKeyLabels[1], 174, 206, Graphics.RIGHT | Graphics.BOTTOM);
    }
}
