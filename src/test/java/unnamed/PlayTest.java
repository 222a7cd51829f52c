/*
 * Checks the start screen and the board rules behind play: a new game reaching level 0, a swap
 * that scores a line, a swap that makes none and returns, match counting along rows and columns,
 * gems falling into cleared cells with the top row refilled, and the search for possible moves
 * with its hints. The board tests build a known board with plainBoard while the game loop is
 * frozen. Then they either send keys and wait for the loop's result, or call the game's methods by
 * reflection before thawing.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The start, a new game into play, and the board's rules that play rests on.
public class PlayTest {

    @Test
    public void startShowsMainMenu() throws Exception {
        // startScreen and startItems are read once when Phone loads, so this sees the first screen
        // even if other tests ran earlier.
        assertEquals("the first screen", 1, Phone.startScreen);
        assertEquals("New game, High scores, Exit", 3, Phone.startItems);
    }

    @Test
    public void newGameReachesPlayWhereALineOfThreeClearsAndScores() throws Exception {
        Phone.newGame();
        assertEquals("level 1.1", 0, Phone.getInt(Phone.game, "level"));
        Phone.freeze();
        Phone.plainBoard();
        byte[][] gems = Phone.grid("gemGrid");
        // With gem 4 at columns 2 and 3 of row 0 and under the cursor at (1,1), swapping up makes
        // 4 4 4 across row 0, columns 1 to 3.
        gems[2][0] = 4;
        gems[3][0] = 4;
        gems[1][1] = 4;
        Phone.set(Phone.type("TotemGame"), "cursorCol", 1);
        Phone.set(Phone.type("TotemGame"), "cursorRow", 1);
        int score = Phone.getInt(Phone.game, "score");
        Phone.thaw();
        Phone.press(Phone.FIRE, Phone.UP);
        // At least 10 points, the amount countMatches gives each line of three.
        Phone.waitUntil("the line scores", () -> Phone.getInt(Phone.game, "score") >= score + 10);
        assertEquals("the cursor follows the swapped gem", 0, Phone.getInt(Phone.type("TotemGame"), "cursorRow"));
    }

    @Test
    public void aSwapThatMatchesNothingSwapsBack() throws Exception {
        Phone.newGame();
        Phone.freeze();
        Phone.plainBoard();
        // FIRE then RIGHT swaps gem 0 at (0,0) with gem 1 at (1,0); on the plain board this makes
        // no run of three, so the gems must go back.
        Phone.set(Phone.type("TotemGame"), "cursorCol", 0);
        Phone.set(Phone.type("TotemGame"), "cursorRow", 0);
        int score = Phone.getInt(Phone.game, "score");
        Phone.thaw();
        Phone.press(Phone.FIRE, Phone.RIGHT);
        Phone.waitUntil("the swap and its way back end", () -> Phone.state() == 1 && !(Boolean) Phone.get(Phone.type("TotemGame"), "swapPending"));
        // Extra frames pass after the flag clears, before the board is frozen and read.
        Thread.sleep(300);
        Phone.freeze();
        assertEquals(0, Phone.grid("gemGrid")[0][0]);
        assertEquals(1, Phone.grid("gemGrid")[1][0]);
        assertEquals(score, Phone.getInt(Phone.game, "score"));
        Phone.thaw();
    }

    @Test
    public void rowsAndColumnsOfThreeOrMoreMatch() throws Exception {
        Phone.newGame();
        Phone.freeze();
        Phone.plainBoard();
        byte[][] gems = Phone.grid("gemGrid");
        for (int col = 2; col < 5; col++) {
            // Gems 5 and 6 appear nowhere in plainBoard, so row 6 columns 2 to 4 and column 7 rows
            // 1 to 3 each form exactly one run of three.
            gems[col][6] = 5;
        }
        for (int row = 1; row < 4; row++) {
            gems[7][row] = 6;
        }
        int score = Phone.getInt(Phone.game, "score");
        // countMatches, called with 8, returns the six matched cells, adds 10 per line, and leaves
        // 8 in their timers; (7,4), just past the column run, stays 0.
        assertEquals("a row of 3 and a column of 3", 6, Phone.call(Phone.game, "countMatches", (byte) 8));
        assertEquals("10 a line of three", score + 20, Phone.getInt(Phone.game, "score"));
        assertEquals(8, Phone.grid("matchTimers")[3][6]);
        assertEquals(8, Phone.grid("matchTimers")[7][3]);
        assertEquals("no line past the run", 0, Phone.grid("matchTimers")[7][4]);
        Phone.thaw();
    }

    @Test
    public void clearedCellsFillFromAboveAndTheTopRowRefills() throws Exception {
        Phone.newGame();
        Phone.freeze();
        Phone.plainBoard();
        byte[][] gems = Phone.grid("gemGrid");
        byte[][] timers = Phone.grid("matchTimers");
        // A timer of -1 marks (3,7) as cleared, so dropGems moves every gem above it down one row
        // and the gap, with its -1, reaches row 0.
        timers[3][7] = -1;
        byte[] column = gems[3].clone();
        assertTrue((Boolean) Phone.call(Phone.game, "dropGems"));
        for (int row = 1; row < 8; row++) {
            assertEquals("row " + row + " holds the gem from above", column[row - 1], gems[3][row]);
        }
        assertEquals("the gap reaches the top", -1, timers[3][0]);
        // refillTopRow puts a gem in the top gap and clears its timer; level 0 draws only from
        // gems 0 to 4.
        Phone.call(Phone.game, "refillTopRow", false);
        assertEquals(0, timers[3][0]);
        assertTrue("a gem of level 1's five", gems[3][0] >= 0 && gems[3][0] < 5);
        Phone.thaw();
    }

    @Test
    public void possibleMovesAndHints() throws Exception {
        Phone.newGame();
        Phone.freeze();
        byte[][] gems = Phone.grid("gemGrid");
        Phone.plainBoard();
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 8; row++) {
                // Gem 7 in every cell is stone only, so no swap can make a line.
                gems[col][row] = 7;
            }
        }
        assertFalse("stones only", (Boolean) Phone.call(Phone.game, "hasPossibleMove"));
        gems[0][0] = 1;
        gems[1][0] = 1;
        gems[3][0] = 1;
        assertTrue("1 1 _ 1", (Boolean) Phone.call(Phone.game, "hasPossibleMove"));
        // Moving (3,0) left into (2,0) completes 1 1 1, and updateHints marks just the two cells
        // of that swap, columns 2 and 3.
        Phone.call(Phone.game, "updateHints", true);
        byte[][] hints = Phone.grid("highlightGrid");
        assertArrayEquals(new byte[]{0, 0, 1, 1, 0, 0, 0, 0}, new byte[]{hints[0][0], hints[1][0], hints[2][0], hints[3][0], hints[4][0], hints[5][0], hints[6][0], hints[7][0]});
        Phone.thaw();
    }
}
