/*
 * Drives whole game flows and single rules against the running game. Flow tests press keys through
 * Phone, wait for screens or play states by id, and read the rows shown. Rule tests freeze the
 * loop, set fields and grids directly, call a rule by name and count cleared cells. totemLevels is
 * static and shared between tests, and some tests replace the random source with fixed numbers.
 * Each rule test therefore puts these back in a finally block.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

// The screens between levels, and the rules of bonuses, totems, the shop and frenzy.
public class LevelsTest {

    /**
     * Returns the class itself, so that Phone.get and Phone.set on it reach static fields such as
     * totemLevels, activeTotem and compassImages.
     */
    private static Object totemGame() throws Exception {
        return Phone.type("TotemGame");
    }

    private static byte[] totemLevels() throws Exception {
        return (byte[]) Phone.get(totemGame(), "totemLevels");
    }

    /**
     * A timer of 8 is what these tests count as a cleared cell; the laser check, for example,
     * reads 8 at 3,0.
     */
    private static int cleared() throws Exception {
        int count = 0;
        for (byte[] column : Phone.grid("matchTimers")) {
            for (byte timer : column) {
                count += timer == 8 ? 1 : 0;
            }
        }
        return count;
    }

    // Puts back what a rules test changed: no totems, no lightning, the game's random numbers, a plain board.
    private static void restore(Object gameRandom) throws Exception {
        java.util.Arrays.fill(totemLevels(), (byte) 0);
        Phone.set(Phone.game, "lightningEffect", null);
        Phone.call(Phone.game, "setState", 1);
        Phone.set(Phone.game, "random", gameRandom);
        Phone.plainBoard();
        // Comes last, so the loop resumes only on a restored game.
        Phone.thaw();
    }

    @Test
    public void levelEndShowsCompletedAndANewRecordKeptInOrder() throws Exception {
        int[] highScores = (int[]) Phone.get(Phone.controller, "highScores");
        // Clears the shared table so that the ranking below starts from ten zeros.
        for (int i = 0; i < 10; i++) {
            highScores[i] = 0;
        }
        Phone.newGame();
        // One star for the level plus one for each of the two frenzies gives the 3 shop stars
        // asserted below.
        Phone.set(Phone.game, "frenzyCount", 2);
        Phone.endLevel(0, 100);
        assertEquals("Level 1.1 completed", Phone.text(0));
        assertEquals("New record!", Phone.text(1));
        assertEquals("one star and one a frenzy", 3, Phone.getInt(Phone.game, "shopStars"));
        assertEquals(1, Phone.getInt(Phone.game, "level"));
        Phone.newGame();
        // 200 goes above 100, which moves down, and newRecordIndex 0 marks the top row; 50 then
        // lands third, at index 2.
        Phone.endLevel(0, 200);
        assertArrayEquals(new int[]{200, 100, 0, 0, 0, 0, 0, 0, 0, 0}, highScores);
        assertEquals(0, Phone.getInt(Phone.controller, "newRecordIndex"));
        Phone.newGame();
        Phone.endLevel(0, 50);
        assertArrayEquals(new int[]{200, 100, 50, 0, 0, 0, 0, 0, 0, 0}, highScores);
        assertEquals(2, Phone.getInt(Phone.controller, "newRecordIndex"));
    }

    @Test
    public void shopBuysSellsExplainsAndGoesOnToTheNextLevel() throws Exception {
        Phone.newGame();
        Phone.endLevel(0, 0);
        // LEFT_SOFT leaves the completion screen for play state 6, the shop.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForPlay(6);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.UP);
        assertEquals(1, Phone.getInt(Phone.game, "shopCursor"));
        // UP returns to row 0. Of the two RIGHTs, the first spends the only star, and the second
        // is refused because level 1.2 allows one.
        Phone.press(Phone.UP, Phone.RIGHT, Phone.RIGHT);
        assertEquals("one star, and level 1.2 allows one", 1, totemLevels()[0]);
        assertEquals(0, Phone.getInt(Phone.game, "shopStars"));
        // The first LEFT sells and refunds the star, and the second finds nothing to sell.
        Phone.press(Phone.LEFT, Phone.LEFT);
        assertEquals(0, totemLevels()[0]);
        assertEquals(1, Phone.getInt(Phone.game, "shopStars"));
        // Screen 18 explains totem 0, showing strings 33+0 and 68+0.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(18);
        assertEquals(Phone.string(33) + " " + Phone.string(68), Phone.text(0) + " " + Phone.text(1));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForPlay(6);
        // Screen 23's right key returns to the shop, and its left key goes on to play state 0.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(23);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForPlay(6);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(23);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(38);
        // Screen 38 shows string 11+param, so string 12 means param 1.
        assertEquals("how to play: bonuses, before level 1.2", Phone.string(12), Phone.text(0));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForPlay(1);
        assertEquals(1, Phone.getInt(Phone.game, "level"));
    }

    @Test
    public void howToPlayShowsBeforeChainsAndStonesComeIn() throws Exception {
        Phone.newGame();
        // Each pair is a level and the string expected when setState(0) starts it: string 14 is
        // param 3 and string 13 is param 2.
        int[][] levelsAndTexts = {{5, 14}, {13, 13}};
        for (int[] levelAndText : levelsAndTexts) {
            Phone.freeze();
            Phone.set(Phone.game, "level", levelAndText[0]);
            Phone.call(Phone.game, "setState", 0);
            Phone.thaw();
            Phone.waitForScreen(38);
            assertEquals(Phone.string(levelAndText[1]), Phone.text(0));
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitForPlay(1);
        }
    }

    // A level's end that the compass follows: its pieces, then the story's chapter, then OK.
    private static void completeWithTheCompass(int level, int pieces, int chapter) throws Exception {
        // Play state 9 follows level 4, 9, … or 40 in MenuScreen. pieces is the number of compass
        // images loaded, and screen 32 shows string 24+chapter.
        Phone.newGame();
        Phone.endLevel(level, 0);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForPlay(9);
        Phone.waitUntil("the compass loads", () -> Phone.get(totemGame(), "compassImages") != null);
        assertEquals("pieces", pieces, ((Object[]) Phone.get(totemGame(), "compassImages")).length);
        Thread.sleep(500);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(32);
        assertEquals(Phone.string(24 + chapter), Phone.text(0));
        Phone.press(Phone.LEFT_SOFT);
    }

    @Test
    public void everyFifthLevelShowsTheCompassThenAChapterThenTheShop() throws Exception {
        // Level index 4 is level 1.5: one compass piece and chapter 0, then the shop.
        completeWithTheCompass(4, 1, 0);
        Phone.waitForPlay(6);
    }

    @Test
    public void timeUpShowsTheMessageThenTheMainMenu() throws Exception {
        Phone.newGame();
        // 10 ms left runs out almost at once and ends on screen 17.
        Phone.set(Phone.game, "timeLeft", 10);
        Phone.waitForScreen(17);
        assertEquals("Time is up!", Phone.text(0));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(1);
        // newGame set progressSaved, so Continue joins the three fixed rows.
        assertEquals("Continue the level", 4, Phone.items());
    }

    @Test
    public void aBoardWithNoMoveLeftReshuffles() throws Exception {
        Phone.newGame();
        Phone.freeze();
        // Every cell set to 7 leaves no move; the game must pass through state 8 and back to 1
        // with gems below 5.
        for (byte[] column : Phone.grid("gemGrid")) {
            java.util.Arrays.fill(column, (byte) 7);
        }
        Phone.thaw();
        Phone.waitForPlay(8);
        Phone.waitForPlay(1);
        Phone.freeze();
        assertTrue((Boolean) Phone.call(Phone.game, "hasPossibleMove"));
        assertTrue("new gems", Phone.grid("gemGrid")[0][0] < 5);
        Phone.thaw();
    }

    @Test
    public void theLastLevelLeadsThroughTheWholeCompassAndLastChapterToAFreshStart() throws Exception {
        // Level 40 shows all nine pieces and chapter 8, then the main menu with level 0 and
        // progressSaved false.
        completeWithTheCompass(40, 9, 8);
        Phone.waitForScreen(1);
        assertEquals(0, Phone.getInt(Phone.game, "level"));
        assertFalse((Boolean) Phone.get(Phone.controller, "progressSaved"));
    }

    @Test
    public void eachBonusKind() throws Exception {
        Phone.newGame();
        Phone.freeze();
        // Fixed random numbers make bonus placement and lightning repeatable; gameRandom keeps the
        // real source for restore.
        Object gameRandom = Phone.fixRandom(1);
        try {
            Phone.set(Phone.game, "level", 1);
            Phone.plainBoard();
            // Four 5s along row 5 make a line of four, and at index 1, level 1.2, dynamite (2) is
            // left at 1,1.
            for (int col = 0; col < 4; col++) {
                Phone.grid("gemGrid")[col][5] = 5;
            }
            Phone.call(Phone.game, "countMatches", (byte) 8);
            assertEquals("a line of four leaves dynamite at level 1.2", 2, Phone.grid("bonusGrid")[1][1]);

            Phone.plainBoard();
            Phone.grid("bonusGrid")[3][3] = 2;
            Phone.call(Phone.game, "triggerBonus", 3, 3, 3);
            // Dynamite at 3,3 clears itself and its four neighbours; the diagonal 2,2 stays 0.
            assertEquals("dynamite: the cell and its four neighbours", 5, cleared());
            assertEquals(0, Phone.grid("matchTimers")[2][2]);

            Phone.plainBoard();
            Phone.grid("bonusGrid")[3][5] = 3;
            Phone.call(Phone.game, "triggerBonus", 3, 5, 3);
            // The laser at 3,5 clears column 3 from row 5 up to row 0: 6 cells.
            assertEquals("laser: the column up from the cell", 6, cleared());
            assertEquals(8, Phone.grid("matchTimers")[3][0]);

            Phone.plainBoard();
            Phone.grid("bonusGrid")[0][0] = -1;
            Phone.call(Phone.game, "triggerBonus", 0, 0, 3);
            assertEquals("a gem is collected", 1, Phone.getInt(Phone.game, "gemsCollected"));

            Phone.plainBoard();
            Phone.grid("bonusGrid")[0][0] = 4;
            Phone.fixRandom(0);
            Phone.call(Phone.game, "triggerBonus", 0, 0, 3);
            Vector targets = (Vector) Phone.get(Phone.get(Phone.game, "lightningEffect"), "targets");
            assertEquals("lightning: the gems of the cell's colour that come up at random", 2 * 16, targets.size());
            assertEquals(3, Phone.state());

            int timeLeft = Phone.getInt(Phone.game, "timeLeft");
            Phone.grid("bonusGrid")[0][0] = 5;
            Phone.call(Phone.game, "triggerBonus", 0, 0, 3);
            assertEquals("time: 10 seconds", timeLeft + 10000, Phone.getInt(Phone.game, "timeLeft"));

            int score = Phone.getInt(Phone.game, "score");
            Phone.grid("bonusGrid")[0][0] = 6;
            Phone.call(Phone.game, "triggerBonus", 0, 0, 4);
            // The score bonus on a line of 4 adds 3 a gem: 12.
            assertEquals("score: 3 a gem of the line", score + 12, Phone.getInt(Phone.game, "score"));

            Phone.plainBoard();
            Phone.set(Phone.game, "hintTimer", 0L);
            Phone.grid("bonusGrid")[0][0] = 7;
            Phone.call(Phone.game, "triggerBonus", 0, 0, 3);
            assertEquals("hint: 20 seconds", 20000L, Phone.get(Phone.game, "hintTimer"));
            // The hint marks a move on the bottom row, at 2,7.
            assertEquals("the move on the bottom row", 1, Phone.grid("highlightGrid")[2][7]);
        } finally {
            restore(gameRandom);
        }
    }

    @Test
    public void theNinePassiveTotemsStrengthenBonusesAndLevels() throws Exception {
        Phone.newGame();
        Phone.freeze();
        byte[] totems = totemLevels();
        java.util.Arrays.fill(totems, (byte) 1);
        Phone.set(Phone.game, "level", 1);
        Phone.call(Phone.game, "startNewLevel");
        Object gameRandom = Phone.fixRandom(1);
        try {
            // With every totem at 1, maxTime is 300000 ms (4:30 plus 30 s) and frenzy lasts 15000
            // ms.
            assertEquals("long day: 4 minutes and 30 seconds, and 30 more", 300000, Phone.getInt(Phone.game, "maxTime"));
            assertEquals("frenzy: 5 seconds more", 15000L, Phone.get(Phone.game, "frenzyMaxTime"));
            assertEquals("gem keeper: one gem more", 5, Phone.getInt(Phone.game, "maxGems"));

            // Dynamite now clears 9 cells, its 3 by 3 square, and the laser 8, its row.
            int[][] bonusAndCleared = {{2, 9}, {3, 8}};
            for (int[] kind : bonusAndCleared) {
                Phone.plainBoard();
                Phone.grid("bonusGrid")[3][3] = (byte) kind[0];
                Phone.call(Phone.game, "triggerBonus", 3, 3, 3);
                assertEquals("dynamite with the diagonals, laser on the row alone", kind[1], cleared());
            }

            Phone.plainBoard();
            Phone.grid("bonusGrid")[0][0] = 4;
            Phone.call(Phone.game, "triggerBonus", 0, 0, 3);
            Vector targets = (Vector) Phone.get(Phone.get(Phone.game, "lightningEffect"), "targets");
            assertEquals("lightning: every gem of the colour", 2 * 16, targets.size());

            int timeLeft = Phone.getInt(Phone.game, "timeLeft");
            Phone.grid("bonusGrid")[0][0] = 5;
            Phone.call(Phone.game, "triggerBonus", 0, 0, 3);
            // The time bonus grows from 10000 to 15000 ms, the score bonus from 3 to 5 a gem (4
            // gems, 20) and the hint from 20000 to 25000.
            assertEquals(timeLeft + 15000, Phone.getInt(Phone.game, "timeLeft"));

            int score = Phone.getInt(Phone.game, "score");
            Phone.grid("bonusGrid")[0][0] = 6;
            Phone.call(Phone.game, "triggerBonus", 0, 0, 4);
            assertEquals("5 a gem", score + 20, Phone.getInt(Phone.game, "score"));

            Phone.set(Phone.game, "hintTimer", 0L);
            Phone.grid("bonusGrid")[0][0] = 7;
            Phone.call(Phone.game, "triggerBonus", 0, 0, 3);
            assertEquals(25000L, Phone.get(Phone.game, "hintTimer"));
        } finally {
            restore(gameRandom);
        }
    }

    @Test
    public void theSevenColourTotemsWakeOnALineOfTheirColourAndAct() throws Exception {
        Phone.newGame();
        Phone.freeze();
        Object gameRandom = Phone.fixRandom(2);
        byte[] totems = totemLevels();
        byte[][] gems = Phone.grid("gemGrid");
        try {
            Phone.set(Phone.game, "level", 1);
            // The first red line wakes totem 0, setting activeTotem to 0, and the second sets it
            // off and returns it to -1.
            totems[9] = 1;
            Phone.plainBoard();
            gems[0][0] = gems[1][0] = gems[2][0] = 0;
            Phone.set(totemGame(), "activeTotem", -1);
            Phone.set(Phone.game, "totemPending", true);
            Phone.call(Phone.game, "countMatches", (byte) 8);
            assertEquals("a line of red wakes the red totem", 0, Phone.getInt(totemGame(), "activeTotem"));
            Phone.plainBoard();
            gems[0][2] = gems[1][2] = gems[2][2] = 0;
            Phone.set(Phone.game, "totemPending", true);
            Phone.call(Phone.game, "countMatches", (byte) 8);
            assertEquals("the next red line sets it off", -1, Phone.getInt(totemGame(), "activeTotem"));
            assertEquals("the line, and the quake at 2,2 with its square", 3 + 3, cleared());
            totems[9] = 0;

            Phone.plainBoard();
            gems[0][0] = 7;
            // Each totem from 10 to 15 is set to 1 just before activateTotem is called with its
            // index plus 2, and each stays set until restore.
            totems[10] = 1;
            Phone.call(Phone.game, "activateTotem", 12);
            assertEquals("stone breaker", 8, Phone.grid("matchTimers")[0][0]);

            Phone.plainBoard();
            // Two collectible gems give 2 more collected and 5 points each.
            Phone.grid("bonusGrid")[0][0] = Phone.grid("bonusGrid")[5][5] = -1;
            int score = Phone.getInt(Phone.game, "score");
            int gemsCollected = Phone.getInt(Phone.game, "gemsCollected");
            totems[11] = 1;
            Phone.call(Phone.game, "activateTotem", 13);
            assertEquals("gem gatherer", gemsCollected + 2, Phone.getInt(Phone.game, "gemsCollected"));
            assertEquals(score + 10, Phone.getInt(Phone.game, "score"));

            int timeLeft = Phone.getInt(Phone.game, "timeLeft");
            totems[12] = 1;
            Phone.call(Phone.game, "activateTotem", 14);
            assertEquals("sun clock", timeLeft + 30000, Phone.getInt(Phone.game, "timeLeft"));

            Phone.plainBoard();
            // With the fixed numbers 5, 0, 0 and the cursor at 1,1, the rainbow leaves a 5 at 0,0.
            Phone.fixRandom(5, 0, 0);
            Phone.set(totemGame(), "cursorCol", 1);
            Phone.set(totemGame(), "cursorRow", 1);
            totems[13] = 1;
            Phone.call(Phone.game, "activateTotem", 15);
            assertEquals("rainbow", 5, gems[0][0]);

            score = Phone.getInt(Phone.game, "score");
            totems[14] = 1;
            Phone.call(Phone.game, "activateTotem", 16);
            assertEquals("gold rush", score + 1000, Phone.getInt(Phone.game, "score"));

            Phone.plainBoard();
            Phone.fixRandom(3);
            totems[15] = 1;
            Phone.call(Phone.game, "activateTotem", 17);
            assertEquals("bonus maker", 2, Phone.grid("bonusGrid")[3][3]);
        } finally {
            restore(gameRandom);
        }
    }

    @Test
    public void starsBuyOnlyWhatTheLevelReachedAllows() throws Exception {
        Phone.newGame();
        Phone.freeze();
        byte[] totems = totemLevels();
        try {
            // Two stars at index 1: dynamite takes one, and its second is refused until 3.3, index
            // 12 = 2*5 + 2; stone breaker waits until 5.1.
            Phone.set(Phone.game, "level", 1);
            Phone.set(Phone.game, "shopStars", 2);
            assertTrue((Boolean) Phone.call(Phone.game, "buyTotem", 0));
            assertFalse("dynamite's second star comes at level 3.3", (Boolean) Phone.call(Phone.game, "buyTotem", 0));
            assertFalse("stone breaker's first at 5.1", (Boolean) Phone.call(Phone.game, "buyTotem", 10));
            Phone.set(Phone.game, "level", 12);
            assertTrue((Boolean) Phone.call(Phone.game, "buyTotem", 0));
            assertFalse("no star left", (Boolean) Phone.call(Phone.game, "buyTotem", 1));
            // Selling both dynamite levels returns both stars.
            assertTrue((Boolean) Phone.call(Phone.game, "sellTotem", 0));
            assertTrue((Boolean) Phone.call(Phone.game, "sellTotem", 0));
            assertFalse("nothing left to sell", (Boolean) Phone.call(Phone.game, "sellTotem", 0));
            assertEquals(2, Phone.getInt(Phone.game, "shopStars"));
        } finally {
            java.util.Arrays.fill(totems, (byte) 0);
            Phone.thaw();
        }
    }

    @Test
    public void aFullGaugeStartsAFrenzyThatFillsTheStarSand() throws Exception {
        Phone.newGame();
        Phone.freeze();
        // A gauge of 1000 starts the frenzy on a coming tick.
        Phone.set(Phone.game, "frenzyGauge", 1000);
        Phone.thaw();
        Phone.waitUntil("the frenzy starts", () -> Phone.getInt(Phone.game, "frenzyOn") == 1);
        Phone.freeze();
        Phone.plainBoard();
        Phone.grid("gemGrid")[0][0] = Phone.grid("gemGrid")[1][0] = Phone.grid("gemGrid")[2][0] = 0;
        int starSand = Phone.getInt(Phone.game, "starSand");
        Phone.call(Phone.game, "countMatches", (byte) 8);
        // During a frenzy a line of three adds 8 to starSand and nothing to the gauge.
        assertEquals("a line in frenzy fills the sand", starSand + 8, Phone.getInt(Phone.game, "starSand"));
        assertEquals("not the gauge", 0, Phone.getInt(Phone.game, "frenzyGauge"));
        // Full sand ends the frenzy, and frenzyCount counts it.
        Phone.set(Phone.game, "starSand", 1000);
        Phone.thaw();
        Phone.waitUntil("full sand ends the frenzy and counts it", () -> Phone.getInt(Phone.game, "frenzyOn") == 0);
        assertEquals(1, Phone.getInt(Phone.game, "frenzyCount"));
    }
}
