/*
 * Drives the running MIDlet through Phone to check the menus: pausing by soft key and resuming
 * unchanged, saving on exit and continuing after a restart, high scores that outlive a new game,
 * the high-score list, music that follows play and the phone's display, and moving the selection.
 * Each test begins with newGame or toMainMenu, since all share one MIDlet. State is written
 * between freeze and thaw so the game loop does not run over the writes, then keys are sent and
 * the test waits on a screen number or play state.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

// Pause, saved progress, high scores, music, exit, and the menu list's rules.
public class MenuTest {

    /**
     * The menu's selected field is the screen number, as Phone.screen reads it, so indexing
     * selectedIndices with it gives the row chosen on the screen now shown.
     */
    private static int selectedRow() throws Exception {
        Object menu = Phone.get(Phone.controller, "menu");
        return ((int[]) Phone.get(menu, "selectedIndices"))[Phone.getInt(menu, "selected")];
    }

    /**
     * The tests compare this with 400 while the menus play music and with 300 once it has stopped.
     */
    private static int music() throws Exception {
        Object[] players = (Object[]) Phone.get(Phone.get(Phone.controller, "music"), "players");
        return (Integer) Phone.call(players[0], "getState");
    }

    @Test
    public void aSoftKeyPausesAndContinueResumesTheSameBoard() throws Exception {
        Phone.newGame();
        // The board has no line, and the score and clock are known, so any change made while
        // paused shows up after resuming.
        Phone.freeze();
        Phone.plainBoard();
        Phone.set(Phone.game, "score", 77);
        Phone.set(Phone.game, "timeLeft", 100000);
        // Each column is cloned because gemGrid is the game's live array; keeping references would
        // compare the board with itself.
        byte[][] board = new byte[8][];
        for (int col = 0; col < 8; col++) {
            board[col] = Phone.grid("gemGrid")[col].clone();
        }
        Phone.thaw();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(29);
        assertEquals("Continue", Phone.get(Phone.call(Phone.get(Phone.get(Phone.controller, "menu"), "items"), "elementAt", 0), "text"));
        // A second spent paused makes the clock check meaningful: the assertion below allows
        // timeLeft to drop by less than 1000 from 100000.
        Thread.sleep(1000);
        // FIRE picks Continue, the first row, and play must come back in state 1.
        Phone.press(Phone.FIRE);
        Phone.waitForPlay(1);
        Phone.freeze();
        assertEquals(77, Phone.getInt(Phone.game, "score"));
        int timeLeft = Phone.getInt(Phone.game, "timeLeft");
        assertTrue("the clock stood still: " + timeLeft, timeLeft > 99000 && timeLeft <= 100000);
        for (int col = 0; col < 8; col++) {
            assertArrayEquals(board[col], Phone.grid("gemGrid")[col]);
        }
        Phone.thaw();
    }

    @Test
    public void exitSavesAndANewStartContinuesThatLevelAfresh() throws Exception {
        Phone.newGame();
        Phone.freeze();
        // Level 7, a best score below the current score, star sand, shop stars, one totem level
        // and a top high score are set so each can be checked after the restart.
        Phone.set(Phone.game, "level", 7);
        Phone.set(Phone.game, "bestScore", 1234);
        Phone.set(Phone.game, "score", 1500);
        Phone.set(Phone.game, "savedStarSand", 300);
        Phone.set(Phone.game, "shopStars", 2);
        ((byte[]) Phone.get(Phone.type("TotemGame"), "totemLevels"))[3] = 1;
        ((int[]) Phone.get(Phone.controller, "highScores"))[0] = 999;
        Phone.thaw();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(29);
        // UP from the first row wraps to the last, as the final test shows, where this test
        // expects Exit.
        Phone.press(Phone.UP);
        // keyPressed is called directly rather than through Phone.press, whose waits read the
        // canvas's key counts after each press and release; here the MIDlet ends instead.
        Phone.call(Phone.canvas, "keyPressed", Phone.FIRE);
        Phone.waitUntil("Exit ends the MIDlet", () -> Phone.midlet() == null);

        // The restarted MIDlet keeps only what its record stores hold, so its main menu gains
        // Continue as a fourth row.
        Phone.restart();
        Phone.waitForScreen(1);
        assertEquals("Continue, New game, High scores, Exit", 4, Phone.items());
        assertEquals(999, ((int[]) Phone.get(Phone.controller, "highScores"))[0]);
        Phone.press(Phone.FIRE);
        Phone.waitForPlay(1);
        assertEquals(7, Phone.getInt(Phone.game, "level"));
        // The score returns as 1234, not the 1500 reached mid-level: the level starts again from
        // the score it began with.
        assertEquals("the score at the level's start", 1234, Phone.getInt(Phone.game, "score"));
        assertEquals(300, Phone.getInt(Phone.game, "starSand"));
        assertEquals(2, Phone.getInt(Phone.game, "shopStars"));
        assertEquals(1, ((byte[]) Phone.get(Phone.type("TotemGame"), "totemLevels"))[3]);
        // timeLeft within 2000 of maxTime shows the clock started over rather than resuming.
        assertEquals("a fresh clock", Phone.getInt(Phone.game, "maxTime"), Phone.getInt(Phone.game, "timeLeft"), 2000);
    }

    @Test
    public void aNewGameAndAResetKeepTheHighScores() throws Exception {
        Phone.toMainMenu();
        ((int[]) Phone.get(Phone.controller, "highScores"))[0] = 555;
        Phone.newGame();
        assertEquals(0, Phone.getInt(Phone.game, "level"));
        Phone.toMainMenu();
        // progressSaved false shows the reset dropped the saved game, while the high score written
        // before the new game stays.
        assertFalse((Boolean) Phone.get(Phone.controller, "progressSaved"));
        assertEquals(555, ((int[]) Phone.get(Phone.controller, "highScores"))[0]);
    }

    @Test
    public void highScoresShowTheTenScoresWithTheNewestMarked() throws Exception {
        Phone.toMainMenu();
        int[] highScores = (int[]) Phone.get(Phone.controller, "highScores");
        for (int i = 0; i < 10; i++) {
            // Scores run 1000, 900, down to 100, so with index 3 marked the row reads "4. 700":
            // the number is one-based and the score is 1000 - 100 * 3.
            highScores[i] = 1000 - 100 * i;
        }
        Phone.set(Phone.controller, "newRecordIndex", 3);
        // DOWN moves from New game to High scores, and FIRE opens screen 2.
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitForScreen(2);
        assertEquals(10, Phone.items());
        Object menu = Phone.get(Phone.controller, "menu");
        assertEquals("4. 700", Phone.get(Phone.call(Phone.get(menu, "items"), "elementAt", 3), "text"));
        assertEquals("marked", 16777215, Phone.get(Phone.call(Phone.get(menu, "items"), "elementAt", 3), "color"));
        // Row 2, unmarked, must keep a color other than the marked row's.
        assertEquals(15381561, Phone.get(Phone.call(Phone.get(menu, "items"), "elementAt", 2), "color"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(1);
    }

    @Test
    public void musicPlaysInTheMenusStopsInPlayAndWhileThePhoneHidesTheGame() throws Exception {
        Phone.toMainMenu();
        assertEquals("started", 400, music());
        Phone.newGame();
        assertEquals("stopped", 300, music());
        Display display = Display.getDisplay(Phone.midlet());
        // Showing another Displayable hides the canvas as an incoming call would; play must pause
        // to screen 29 and the music stop, and showing the canvas again restarts the music while
        // the pause menu stays.
        display.setCurrent(new Form("An incoming call"));
        Phone.waitUntil("play pauses", () -> Phone.screen() == 29 && Phone.menuShown());
        Phone.waitUntil("the music stops", () -> music() == 300);
        display.setCurrent((javax.microedition.lcdui.Displayable) Phone.canvas);
        Phone.waitUntil("the music plays again", () -> music() == 400);
        Phone.press(Phone.FIRE);
        Phone.waitForPlay(1);
    }

    @Test
    public void theMenuWrapsSkipsBlankRowsAndScrollsLongLists() throws Exception {
        Phone.toMainMenu();
        Phone.press(Phone.UP);
        // In the three-row main menu, UP from row 0 wraps to row 2, and DOWN from there wraps back
        // to row 0.
        assertEquals("past the top to Exit", 2, selectedRow());
        Phone.press(Phone.DOWN);
        assertEquals("past the bottom to New game", 0, selectedRow());

        Object menu = Phone.get(Phone.controller, "menu");
        Phone.freeze();
        Object font = Phone.get(Phone.controller, "font");
        java.util.Vector items = (java.util.Vector) Phone.get(menu, "items");
        // A BlankSprite goes in at row 1 and twenty text rows after the others, then layout takes
        // in the new rows before the loop runs again.
        items.insertElementAt(Phone.type("BlankSprite").getConstructor(int.class, int.class).newInstance(0, 10), 1);
        for (int i = 0; i < 20; i++) {
            items.addElement(Phone.type("TextItem").getConstructors()[0].newInstance("row " + i, font, 0));
        }
        Phone.call(menu, "layout");
        Phone.thaw();
        Phone.press(Phone.DOWN);
        assertEquals("the blank row is skipped", 2, selectedRow());
        // scrollOffsets is indexed by screen like selectedIndices; DOWN skipped the blank row to
        // reach row 2, and screen 1 is still unscrolled.
        int[] scroll = (int[]) Phone.get(menu, "scrollOffsets");
        assertEquals(0, scroll[1]);
        for (int i = 0; i < 20; i++) {
            Phone.press(Phone.DOWN);
        }
        int row = selectedRow();
        // bottom sums the heights of rows 0 through the selected one, giving its lower edge in
        // list coordinates; that edge must lie within the visible height past the offset, and the
        // row's top at or below the offset.
        int bottom = 0;
        for (int i = 0; i <= row; i++) {
            bottom += Phone.getInt(items.elementAt(i), "height");
        }
        int visible = Phone.getInt(menu, "visibleHeight");
        assertTrue("row " + row + " in view", bottom <= scroll[1] + visible && bottom - Phone.getInt(items.elementAt(row), "height") >= scroll[1]);
        assertTrue("the list has scrolled", scroll[1] > 0);
        Phone.toMainMenu();
    }
}
