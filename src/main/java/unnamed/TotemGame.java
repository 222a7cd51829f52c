/*
 * Runs a match-three game on an 8x8 board, along with its level flow, an upgrade shop and all
 * in-game drawing. updateGame is a state machine keyed on the int field state. On each call it
 * advances timers by the elapsed milliseconds, reads keys from the GameCanvas, and moves between
 * play, the swap slide, the lightning effect, level end, the shop and the compass screen.
 * paintGame draws whichever of those screens state selects. The board is held in four static 8x8
 * byte arrays indexed [col][row], which countMatches, dropGems, refillTopRow, triggerBonus,
 * clearCell and activateTotem all read and change in place. Bought totem ranks in totemLevels
 * scale bonuses, time, gem limits and the colour totems, and every random pick goes through
 * nextRandom on a Mersenne Twister subclass of Random.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most board, image and cursor data is static, so every instance shares the same board and
 * sprites. Instance fields hold the counters, timers and the screen state.
 */
public final class TotemGame
{
	/**
	 * Set by markPair whenever updateHints marks a pair. With oneOnly, updateHints stops scanning
	 * after the first cell that sets it.
	 */
	private boolean matchFound;
	/**
	 * Gem colour per cell, indexed [col][row]. Values 0 to 6 are colours (fillBoard and
	 * refillTopRow use fewer at low levels). Value 7 is the stone that countMatches never starts a
	 * run on and refillTopRow spawns from level 13.
	 */
	public static byte gemGrid[][] = new byte[8][8];
	/**
	 * Per-cell countdown. 0 means idle. A positive value is an explosion in progress: clearCell
	 * and countMatches start it at 8, updateGame counts it down, and paintGame shows frame 8 minus
	 * it. -1 marks an empty cell that dropGems fills from above.
	 */
	public static byte matchTimers[][] = new byte[8][8];
	/**
	 * Per-cell marker. 0 is nothing. -1 is a collectible gem counted toward the level target. 2 to
	 * 7 is a bonus whose sprite is bonusSprites[value - 2] and whose effect triggerBonus runs. 100
	 * is a chain, which blocks swaps and is removed by clearCell in place of the cell.
	 */
	public static byte bonusGrid[][] = new byte[8][8];
	/**
	 * Nonzero cells form the current hint pairs. updateHints fills it, and updateGame wipes it
	 * once hintTimer has run down to zero.
	 */
	public static byte highlightGrid[][] = new byte[8][8];
	/**
	 * One row per shop totem, each entry a level number. maxTotemLevel counts how many entries the
	 * current level has reached, so a row with four entries allows four ranks. The 16 rows also
	 * size shopImages and match the shop cursor limit of 15.
	 */
	public static final byte totemThresholds[][] = {
		{
			1, 12, 27
		}, {
			4, 8, 20
		}, {
			2, 17, 28
		}, {
			6, 21, 33
		}, {
			7, 16, 29
		}, {
			11, 22, 32
		}, {
			2, 15, 25, 37
		}, {
			4, 14, 24, 36
		}, {
			1, 10, 19, 31
		}, {
			3, 14, 23, 31
		}, {
			20, 28, 36
		}, {
			11, 18, 29, 38
		}, {
			5, 13, 27, 34
		}, {
			10, 18, 25, 35
		}, {
			6, 17, 22, 30
		}, {
			8, 16, 26, 38
		}
	};
	/**
	 * Bought rank per totem, raised by buyTotem and lowered by sellTotem. By use in this class:
	 * indices 0 to 4 scale bonus types 2 to 6, 5 the hint duration, 6 the level time, 7 the frenzy
	 * length, 8 the gem limit, and 9 to 15 the totems tied to gem colours 0 to 6.
	 */
	public static byte totemLevels[] = {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
		0, 0, 0, 0, 0, 0
	};
	public static Image stonesImage;
	public static Image cursorImage;
	public static Image selectedImage;
	public static Image stonesEndImage;
	public static Image shopImages[];
	public static Image compassImages[];
	private static Image totemsImage;
	/**
	 * Height of one frame of a shop icon, taken as half the first icon's height. The shop picks
	 * the upper or lower frame depending on whether the row is unlocked at the current level.
	 */
	public static int shopIconHeight;
	/**
	 * Side of one square explosion frame in stones_end.png. The frames sit side by side, so frame
	 * n starts at n times this value.
	 */
	public static int stonesEndHeight;
	/**
	 * How far the explosion frame is shifted up and left of its cell: frame size minus cell size.
	 * For example, 30-pixel frames over 20-pixel cells give 10.
	 */
	public static int explosionOffset;
	public static Image clockBaseImage;
	public static Image clockAnimationImage;
	public static Image frameGameImage;
	public static Image frame2Image;
	public static Image frameImage;
	public static Image frameCornersImage;
	public static Image gridImage;
	public static Image backImage;
	public static Image progress0Image;
	public static Image progress1Image;
	public static Image progress2Image;
	public static Image frameHeadImage;
	public static Image frameTableImage;
	public static Image chainImage;
	public static Image cornerImage;
	public static Image menuCornerImage;
	public static Image starCornerImage;
	public static Image hintImage;
	public static Image circle0Image;
	public static Image circle1Image;
	public static Image circle2Image;
	public static Image gemsImage;
	public static Image moneyImage;
	public static Image selector2Image;
	public static Image plusImage;
	public static Image minusImage;
	public static Image lineBackImage;
	public static Image starImage;
	public static Image starAddImage;
	public static Image starPlaces3Image;
	public static Image starPlaces4Image;
	public static Image scrollImage;
	public static Image scrollArrowImage;
	public static Image buttonOkImage;
	public static Image buttonAboutImage;
	private Image compasImage;
	private Image compasBackImage;
	private Image compasFrameImage;
	/**
	 * One animated sprite for each bonus type 2 to 7, indexed by type minus 2. paintGame leaves
	 * out the gem under a bonus while its sprite reports flashing.
	 */
	public static BonusSprite bonusSprites[] = new BonusSprite[6];
	/**
	 * Board cursor cell. The keys wrap it around the edges while no gem is selected, and a
	 * successful swap moves it onto the target.
	 */
	public static int cursorCol;
	public static int cursorRow;
	/**
	 * Gem colour whose totem is armed, or -1 if none. countMatches arms it after a swap and fires
	 * it through activateTotem(activeTotem + 11). activateTotem clears it, except when a rank 3 or
	 * 4 totem stays charged.
	 */
	public static int activeTotem;
	/**
	 * Set to 1 by the stone-clearing totem (id 12) at its top step. While it is nonzero,
	 * refillTopRow spawns no stones. startNewLevel resets it.
	 */
	public static int hazardFlag;
	/**
	 * Cell the selected gem is swapping with. countMatches also tests it for a line in the armed
	 * totem's colour.
	 */
	public static int targetCol;
	public static int targetRow;
	/**
	 * Pixels the two swapping gems have slid so far. State 2 adds 3 per update until it reaches
	 * cellSize.
	 */
	public static int swapOffset;
	/**
	 * Toggles between 0 and 1 each step during frenzy and stays 0 otherwise. It picks the half of
	 * starCornerImage that is drawn.
	 */
	public static int frenzyFrame;
	public static boolean selecting;
	/**
	 * True while a rejected swap slides back. When that slide ends, state 2 swaps the two cells'
	 * data back without looking for lines.
	 */
	public static boolean swapPending;
	/**
	 * When true, the score bonus (type 6) counts the match length twice.
	 */
	public static boolean doubleScore;
	/**
	 * Top-left pixel of the board. loadGameImages sets it from frameWidth and the head frame
	 * height, and each cell then sits at boardX + col * (cellSize + 1).
	 */
	public static int boardX;
	public static int boardY;
	/**
	 * Shared animation frame, stepped every 175 ms. It cycles 0 to 3 on the board, where it picks
	 * the gem overlay row, and 0 to 1 in the shop, where it blinks the scroll arrows.
	 */
	public static int tickFrame;
	public GameController host;
	public boolean dirty;
	private GameCanvas input;
	/**
	 * Screen state read by both updateGame and paintGame. Each case of updateGame describes what
	 * its value does, and setState lets the host change it.
	 */
	private int state;
	public String message;
	/**
	 * Non-null only while a lightning bonus resolves. Its presence moves state 2 on to state 3,
	 * and state 3 releases it once its update returns false.
	 */
	private LightningBolt lightningEffect;
	private ShopRowPanel shopPanel;
	public int score;
	/**
	 * Score at the start of the current level. Timeouts, state 5 and loadSavedGame copy it back
	 * into score, so points earned in a lost level are dropped.
	 */
	public int bestScore;
	/**
	 * Gems collected this level. The level is won once it reaches (level + 1) * 5.
	 */
	public int gemsCollected;
	/**
	 * Collected gems plus those still on the board. refillTopRow stops placing new gems once this
	 * reaches the level target.
	 */
	public int gemsInPlay;
	/**
	 * Cells with a negative bonus marker as last counted by refillTopRow, or raised as spawnGems
	 * places gems.
	 */
	public int gemsOnBoard;
	public int level;
	public int shownLevel;
	public int cellSize;
	/**
	 * Stones and chains spawned so far this level. refillTopRow caps each, and only startNewLevel
	 * resets them.
	 */
	public int stoneCount;
	public int chainCount;
	/**
	 * When nonzero, halves the star sand gained from each run during frenzy.
	 */
	public int halfFrenzyFlag;
	/**
	 * Limit on collectible gems lying on the board at once: 4 plus the rank of totem 8.
	 */
	public int maxGems;
	/**
	 * 1 while frenzy runs. Matches then fill starSand instead of frenzyGauge, and the progress bar
	 * switches image.
	 */
	public int frenzyOn;
	/**
	 * Charge from 0 to 1000 built by matches and bonuses. Reaching 1000 starts frenzy, and the
	 * charge drains over time.
	 */
	public int frenzyGauge;
	/**
	 * Frenzy charge from 0 to 1000. Filling it ends the frenzy and adds to frenzyCount.
	 */
	public int starSand;
	/**
	 * starSand as it was at level start. loadSavedGame restores it.
	 */
	public int savedStarSand;
	/**
	 * Frenzies completed this level by filling starSand. At level end each one adds a shop star,
	 * and each one also cuts later star sand gains by a fifth.
	 */
	public int frenzyCount;
	/**
	 * Milliseconds the current frenzy has run. The frenzy stops once this passes frenzyMaxTime,
	 * which is 10 s plus 5 s per rank of totem 7.
	 */
	private long frenzyTimer;
	private long frenzyMaxTime;
	/**
	 * Milliseconds left for the shown hint. 0 means no hint, and idleTime only grows while it is
	 * 0.
	 */
	private long hintTimer;
	public long totalTime;
	/**
	 * Milliseconds since the current state last took a step. Each state compares it with its own
	 * period and resets it.
	 */
	private int stateTick;
	private int animTick;
	/**
	 * Collects elapsed time. The explosion countdown in state 1 runs only once it has reached 25.
	 */
	private int matchTimerTick;
	/**
	 * Shop row under the cursor (0 to 15), first row shown, and number of rows that fit between
	 * the head and table frames.
	 */
	private int shopCursor;
	private int shopScroll;
	private int shopVisibleRows;
	/**
	 * 0 or 1, toggled each step so the hint marker bobs by one pixel.
	 */
	private int hintOffset;
	/**
	 * 0 or 1. After the first activation of a rank 3 or 4 totem it is 1 and the totem stays armed,
	 * so the next activation runs the stronger second effect. Arming a new totem in countMatches
	 * resets it.
	 */
	private int totemCharge;
	private int lightFrame;
	/**
	 * Remaining and full level time in milliseconds. The clock face and the timeout check both use
	 * them.
	 */
	public int timeLeft;
	public int maxTime;
	/**
	 * Unspent upgrade stars. Each finished level adds one plus frenzyCount, buyTotem spends one
	 * and sellTotem refunds one.
	 */
	public int shopStars;
	/**
	 * Width of one side frame: half of frame_game.png, or 20 if that failed to load. boardX and
	 * the shop layout depend on it.
	 */
	public int frameWidth;
	public static int fontHeight;
	/**
	 * Collects the frame delta on each settled-board check after the gem target is met. The level
	 * ends when it reaches 500.
	 */
	public long gemsTimer;
	/**
	 * Time spent since the last swap with no hint showing. Past 20000 ms, updateGame computes a
	 * single hint.
	 */
	public long idleTime;
	/**
	 * True from a swap, or from level start, until the first matching run is handled. That run
	 * alone decides whether a totem fires or is armed.
	 */
	private boolean totemPending;
	// Mersenne Twister generator
	private Random random = new Random(0L) {

    	// Twist lookup table. Index 0 adds nothing, and index 1 XORs in the generator's fixed
    	// matrix constant when the low bit of the combined word is set.
    	private final int mag01[] = {
    	    0, -1727483681
    	};
    	// 624-word generator state. mtIndex points at the next word to temper, and a value of 624
    	// forces the whole state to be regenerated first.
    	private transient int mtState[];
    	private transient int mtIndex;
    	// Chooses how setSeed works. True would reseed from the low 32 bits alone, while false
    	// folds both halves of the seed in through initByArray.
    	private transient boolean seeded = false;
    	private transient int seedBuffer[];

    	{
    	    seeded = false;
    	    // seeded was just set to false, so the generator is seeded from the current time and
    	    // each run deals different boards.
    	    setSeed(seeded ? 5489L : System.currentTimeMillis());
    	}

    	// Fills the state from one int. Each word mixes the previous word with its top two bits
    	// and adds its own index. It leaves mtIndex at 624, so the next draw regenerates the
    	// state.
    	private final void initState(int s)
    	{
    	    if(mtState == null)
    	        mtState = new int[624];
    	    mtState[0] = s;
    	    for(mtIndex = 1; mtIndex < 624; mtIndex++)
    	        mtState[mtIndex] = 1812433253 * (mtState[mtIndex - 1] ^ mtState[mtIndex - 1] >>> 30) + mtIndex;
    	}

    	// Overrides Random.setSeed. With seeded false, it splits the 64-bit seed into a low and a
    	// high int and seeds by array. For example, 4294967298 becomes {2, 1}.
    	public final synchronized void setSeed(long seed)
    	{
    	    if(seeded)
    	    {
    	        initState((int)seed);
    	        return;
    	    }
    	    if(seedBuffer == null)
    	        seedBuffer = new int[2];
    	    seedBuffer[0] = (int)seed;
    	    seedBuffer[1] = (int)(seed >>> 32);
    	    initByArray(seedBuffer);
    	}

    	// Mixes a key of any length into the state. It starts from a fixed base state, runs
    	// max(624, key length) passes that fold in each key word plus its position, then runs 623
    	// more passes. Both loops wrap k from 623 back to 1 and copy the last word into word 0,
    	// and the key position wraps to 0 at the key's end. An empty key throws
    	// IllegalArgumentException.
    	public final synchronized void initByArray(int seedBuffer[])
    	{
    	    int seedLength;
    	    if((seedLength = seedBuffer.length) == 0)
    	        throw new IllegalArgumentException("Seed buffer may not be empty");
    	    int k = 1;
    	    int seedPos = 0;
    	    // At least 624 passes, so a two-word seed is folded in 312 times.
    	    int numPasses = 624 <= seedLength ? seedLength : 624;
    	    initState(19650218);
    	    for(; numPasses > 0; numPasses--)
    	    {
    	        mtState[k] = (mtState[k] ^ (mtState[k - 1] ^ mtState[k - 1] >>> 30) * 1664525) + seedBuffer[seedPos] + seedPos;
    	        k++;
    	        seedPos++;
    	        if(k >= 624)
    	        {
    	            mtState[0] = mtState[623];
    	            k = 1;
    	        }
    	        if(seedPos >= seedLength)
    	            seedPos = 0;
    	    }

    	    for(numPasses = 623; numPasses > 0; numPasses--)
    	    {
    	        mtState[k] = (mtState[k] ^ (mtState[k - 1] ^ mtState[k - 1] >>> 30) * 1566083941) - k;
    	        k++;
    	        if(k >= 624)
    	        {
    	            mtState[0] = mtState[623];
    	            k = 1;
    	        }
    	    }

    	    // Word 0 ends with only its top bit set, whatever the key was.
    	    mtState[0] = 0x80000000;
    	}

    	// Once all 624 words are used, regenerates the state in three runs: words 0 to 226 pair
    	// with word k + 397, words 227 to 622 wrap to word k - 227, and word 623 pairs with words
    	// 0 and 396. It then tempers the next word with four shift-and-mask steps and returns its
    	// top bits bits. Random.nextInt calls this with 32.
    	public final synchronized int next(int bits)
    	{
    	    if(mtIndex >= 624)
    	    {
    	        int k;
    	        for(k = 0; k < 227; k++)
    	        {
    	            int y = mtState[k] & 0x80000000 | mtState[k + 1] & 0x7fffffff;
    	            mtState[k] = mtState[k + 397] ^ y >>> 1 ^ mag01[y & 1];
    	        }

    	        for(; k < 623; k++)
    	        {
    	            int y = mtState[k] & 0x80000000 | mtState[k + 1] & 0x7fffffff;
    	            mtState[k] = mtState[k - 227] ^ y >>> 1 ^ mag01[y & 1];
    	        }

    	        int y = mtState[623] & 0x80000000 | mtState[0] & 0x7fffffff;
    	        mtState[623] = mtState[396] ^ y >>> 1 ^ mag01[y & 1];
    	        mtIndex = 0;
    	    }
    	    int y = mtState[mtIndex++];
    	    y ^= y >>> 11;
    	    y ^= y << 7 & 0x9d2c5680;
    	    y ^= y << 15 & 0xefc60000;
    	    y ^= y >>> 18;
    	    // The unsigned shift keeps the top bits. With bits = 32, the whole tempered word comes
    	    // back.
    	    return y >>> 32 - bits;
    	}

    }
;

    /**
     * host.font must already exist, because the shared fontHeight is read from it here.
     */
    public TotemGame(GameController host, GameCanvas input)
    {
        matchFound = false;
        frenzyTimer = 0L;
        frenzyMaxTime = 0L;
        hintTimer = 0L;
        this.host = host;
        this.input = input;
        fontHeight = this.host.font.getHeight();
        frenzyCount = 0;
    }

    /**
     * Loads the border images used around menus and the board, but only while stonesImage is null,
     * so it does nothing once the game images are in memory. It sets frameWidth, which
     * loadGameImages needs for boardX. Always returns true.
     */
    public final boolean loadFrameImages()
    {
        if(stonesImage == null)
        {
            frameGameImage = loadImage("/img/frame_game.png");
            frameImage = loadImage("/img/frame.png");
            // frame.png is optional. The game frame stands in for it if it fails to load.
            if(frameImage == null)
                frameImage = frameGameImage;
            if(frameGameImage != null)
                frameWidth = frameGameImage.getWidth() / 2;
            else
                frameWidth = 20;
            frame2Image = loadImage("/img/frame2.png");
            frameCornersImage = loadImage("/img/frame_corners.png");
            scrollImage = loadImage("/img/scroll.png");
            scrollArrowImage = loadImage("/img/scroll_arrow.png");
            compassImages = null;
        }
        return true;
    }

    /**
     * Loads the board sprites, HUD parts and six bonus sprites once. A non-null stonesImage marks
     * them as loaded, and unloadGameImages clears it. The layout values after the guard are
     * recomputed on every call. shop0, stones_end, stones and frame_head are dereferenced straight
     * away, so if one fails to load this throws NullPointerException.
     */
    public final boolean loadGameImages()
    {
        System.gc();
        if(stonesImage == null)
        {
            stonesImage = loadImage("/img/stones.png");
            cursorImage = loadImage("/img/cursor.png");
            // One icon for each totem row.
            shopImages = new Image[totemThresholds.length];
            shopIconHeight = 0;
            for(int i = 0; i < shopImages.length; i++)
                shopImages[i] = loadImage("/img/shop" + i + ".png");

            // Each icon holds two frames stacked vertically, so a frame is half the height.
            shopIconHeight = shopImages[0].getHeight() / 2;
            chainImage = loadImage("/img/chain.png");
            stonesEndImage = loadImage("/img/stones_end.png");
            stonesEndHeight = stonesEndImage.getHeight();
            // The stone sheet has 8 columns, so width / 8 is one cell. Subtracting it from the
            // explosion frame size gives the offset that puts the explosion over its cell.
            explosionOffset = stonesEndHeight - stonesImage.getWidth() / 8;
            Log.debug("ExplosionX = " + explosionOffset);
            gridImage = loadImage("/img/grid.png");
            backImage = loadImage("/img/back.png");
            progress0Image = loadImage("/img/progress0.png");
            progress1Image = loadImage("/img/progress1.png");
            progress2Image = loadImage("/img/progress2.png");
            frameHeadImage = loadImage("/img/frame_head.png");
            frameTableImage = loadImage("/img/frame_table.png");
            cornerImage = loadImage("/img/corner.png");
            circle0Image = loadImage("/img/circle0.png");
            circle1Image = loadImage("/img/circle1.png");
            circle2Image = loadImage("/img/circle2.png");
            selectedImage = loadImage("/img/stone_selected.png");
            clockBaseImage = loadImage("/img/clock_base.png");
            clockAnimationImage = loadImage("/img/clock_animation.png");
            gemsImage = loadImage("/img/gems.png");
            moneyImage = loadImage("/img/money.png");
            loadImage("/img/time.png");
            totemsImage = loadImage("/img/game_totems.png");
            loadImage("/img/circle_frame2.png");
            buttonOkImage = loadImage("/img/button_ok.png");
            buttonAboutImage = loadImage("/img/button_about.png");
            scrollImage = loadImage("/img/scroll.png");
            scrollArrowImage = loadImage("/img/scroll_arrow.png");
            menuCornerImage = loadImage("/img/menu_corner.png");
            starCornerImage = loadImage("/img/star_corner.png");
            hintImage = loadImage("/img/hint.png");
            // Files bonus2 to bonus7 fill slots 0 to 5, matching bonusGrid values 2 to 7.
            for(int i = 2; i <= 7; i++)
                bonusSprites[i - 2] = new BonusSprite(this, "/img/bonus" + i + ".png");

            compassImages = null;
        }
        // One stone column is one cell. For example, a 160-pixel-wide sheet gives 20-pixel cells.
        cellSize = stonesImage.getWidth() / 8;
        // Board origin sits one pixel inside the left frame, just below the head frame.
        boardX = frameWidth + 1;
        boardY = frameHeadImage.getHeight();
        return true;
    }

    /**
     * Drops the board sprites so their memory can be reclaimed. The grid, background, frames, shop
     * images and the buttons stay loaded. Clearing stonesImage makes the next loadGameImages call
     * reload the full set. Always returns true.
     */
    public final boolean unloadGameImages()
    {
        if(stonesImage != null) 
            try
            {
                stonesImage = null;
                cursorImage = null;
                chainImage = null;
                stonesEndImage = null;
                progress0Image = null;
                progress1Image = null;
                progress2Image = null;
                circle0Image = null;
                circle1Image = null;
                circle2Image = null;
                selectedImage = null;
                clockBaseImage = null;
                clockAnimationImage = null;
                gemsImage = null;
                moneyImage = null;
                hintImage = null;
                for(int i = 2; i <= 7; i++)
                    bonusSprites[i - 2] = null;

                compassImages = null;

            }
            catch(Exception e)
            {
                Log.debug("Error loading image");
                e.printStackTrace();
            }
        return true;
    }

    public final int totemLevel(int i)
    {
        return totemLevels[i];
    }

    /**
     * Counts how many thresholds of totem i the given level has reached, which is the highest rank
     * that can be bought. For example, totem 0 with {1, 12, 27} gives 2 at level 12 and 0 at level
     * 0.
     */
    public final int maxTotemLevel(int i, int level)
    {
        int maxLevel = 0;
        for(int k = 0; k < totemThresholds[i].length; k++)
            if(level >= totemThresholds[i][k])
                maxLevel++;

        return maxLevel;
    }

    /**
     * Spends one star to raise totem i by one rank. This only happens when a star is left and the
     * level allows a higher rank, and the return value says whether it did.
     */
    public final boolean buyTotem(int i)
    {
        Log.debug("shopStars = " + shopStars + ", maxTotemLevel = " + maxTotemLevel(i, level) + ", level = " + level);
        if(shopStars > 0 && maxTotemLevel(i, level) > totemLevel(i))
        {
            totemLevels[i]++;
            shopStars--;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Refunds one star for one rank of totem i. A totem at rank 0 is left unchanged and false is
     * returned.
     */
    public final boolean sellTotem(int i)
    {
        if(totemLevel(i) > 0)
        {
            shopStars++;
            totemLevels[i]--;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Only play (state 1) and the short delay before a new level (state 12) count as in game.
     */
    public final boolean isInGame()
    {
        return state == 12 || state == 1;
    }

    /**
     * Starts a fresh run: every totem rank, star and stat goes back to zero, and the first level's
     * board is built. startNewLevel runs before score is cleared, so its level-start snapshot is
     * overwritten with 0 afterward.
     */
    public final void startNewGame()
    {
        Log.debug("NEWGAME()");
        for(int i = 0; i < totemLevels.length; i++)
            totemLevels[i] = 0;

        shopStars = 0;
        level = 0;
        startNewLevel();
        score = 0;
        gemsCollected = 0;
        bestScore = 0;
        shownLevel = 0;
        starSand = savedStarSand = 0;
        host.newRecordIndex = -1;
        message = StringTable.strings[66];
        host.enterScreen(32, -1);
    }

    /**
     * Rolls back to the snapshot taken when the current level began. starSand and score return to
     * their saved values, the time limits are recomputed from the current totem ranks, and play
     * resumes. The board and timeLeft stay as they are.
     */
    public final void loadSavedGame()
    {
        Log.debug("LOAD()");
        if(stonesImage == null)
            loadGameImages();
        starSand = savedStarSand;
        score = bestScore;
        host.newRecordIndex = -1;
        // Four minutes plus 30 s per rank of totem 6, with an extra 30 s once any rank is bought.
        // For example, rank 2 gives 240000 + 60000 + 30000 = 330000 ms.
        maxTime = 240000 + totemLevel(6) * 30000;
        if(maxTime > 240000)
            maxTime += 30000;
        frenzyMaxTime = 10000 + totemLevel(7) * 5000;
        state = 1;
    }

    /**
     * Reloads the game images if they were unloaded and returns to play without touching the board
     * or timers.
     */
    public final void resumeGame()
    {
        if(stonesImage == null)
            loadGameImages();
        Log.debug("RESUME()");
        state = 1;
    }

    /**
     * Prepares a level: a fresh board, zeroed per-level counters, limits taken from the totem
     * ranks, and play state. bestScore keeps the larger of itself and score, and savedStarSand
     * takes starSand, so a timeout or loadSavedGame returns to these values.
     */
    public final void startNewLevel()
    {
        Log.debug("newLevel() - start");
        if(stonesImage == null)
            loadGameImages();
        stoneCount = chainCount = 0;
        fillBoard();
        shownLevel = level;
        if(score > bestScore)
            bestScore = score;
        savedStarSand = starSand;
        gemsTimer = 0L;
        dirty = true;
        selecting = false;
        // The first run after the level starts may arm a totem.
        totemPending = true;
        gemsCollected = gemsInPlay = 0;
        frenzyOn = frenzyGauge = halfFrenzyFlag = gemsOnBoard = 0;
        // For example, rank 2 of totem 8 allows 6 gems on the board at once.
        maxGems = 4 + totemLevel(8);
        Log.debug("maxGems = " + maxGems);
        hazardFlag = 0;
        activeTotem = -1;
        maxTime = 240000 + totemLevel(6) * 30000;
        if(maxTime > 240000)
            maxTime += 30000;
        timeLeft = maxTime;
        frenzyMaxTime = 10000 + totemLevel(7) * 5000;
        frenzyCount = 0;
        state = 1;
        dirty = true;
        totalTime = 0L;
        Log.debug("newLevel() - end");
    }

    /**
     * Levels come in groups of five, numbered from 1. For example, level 7 gives "2.3" and level 0
     * gives "1.1".
     */
    public final String levelLabel(int i)
    {
        String levelOutput = "" + (i / 5 + 1) + "." + (i % 5 + 1);
        Log.debug("Level = " + levelOutput);
        return levelOutput;
    }

    /**
     * Builds a board with no ready-made lines. It picks random colours (5 before level 3, 6 before
     * level 8, 7 after), clears all markers, then keeps clearing and refilling until countMatches
     * finds nothing. It is used at level start, on level end and when no move is left.
     */
    public final void fillBoard()
    {
        int backupScore = score;
        for(int row = 0; row < 8; row++)
        {
            for(int col = 0; col < 8; col++)
            {
                // nextRandom(1000) % 5 gives a colour from 0 to 4. The later branches allow up to
                // 5 or 6.
                if(level < 3)
                    gemGrid[row][col] = (byte)(nextRandom(1000) % 5);
                else
                if(level < 8)
                    gemGrid[row][col] = (byte)(nextRandom(1000) % 6);
                else
                    gemGrid[row][col] = (byte)(nextRandom(1000) % 7);
                matchTimers[row][col] = 0;
                bonusGrid[row][col] = 0;
                highlightGrid[row][col] = 0;
            }

        }

        cursorRow = 4;
        cursorCol = 4;
        // Keep collapsing and refilling until the fresh board has no ready-made matches
        int count = countMatches((byte)-1);
        while(count > 0)
        {
            // While any empty cell remains, dropGems shifts its column down one row and
            // refillTopRow fills the top. The count is only taken again once nothing moves.
            if(dropGems())
            {
                refillTopRow(false);
                continue;
            }
            count = countMatches((byte)-1);
        }

        // refillTopRow can place chains from level 5 on. This pass removes them and any timers, so
        // a new board starts bare.
        for(int row = 0; row < 8; row++)
        {
            for(int col = 0; col < 8; col++)
            {
                matchTimers[row][col] = 0;
                bonusGrid[row][col] = 0;
            }

        }

        gemsOnBoard = 0;
        // countMatches adds points for every line it removes while rebuilding, so the score from
        // before the call is put back.
        score = backupScore;
    }

    /**
     * Formats a second count as two-digit minutes and seconds. For example, 125 gives "02:05";
     * minutes are not capped, so 6000 gives "100:00".
     */
    public final String formatTime(long seconds)
    {
        String timeStr = "";
        long min;
        if((min = seconds / 60L) < 10L)
            timeStr = timeStr + "0" + min;
        else
            timeStr = timeStr + min;
        timeStr = timeStr + ":";
        long sec;
        if((sec = seconds % 60L) < 10L)
            timeStr = timeStr + "0" + sec;
        else
            timeStr = timeStr + sec;
        return timeStr;
    }

    /**
     * Advances the current state by delta milliseconds and handles that state's keys. Afterward,
     * frenzyGauge and starSand are clamped to 1000. Only state 6 can leave early, when the last
     * level is passed, which skips the clamps.
     */
    public final void updateGame(long delta)
    {
        switch(state)
        {
        // State 0: after 100 ms starts the next level. For levels 0, 1, 13 and 5 it first opens
        // screen 38 with index 0 to 3, then returns to play.
        case 0: 
            stateTick = (int)(stateTick + delta);
            if(stateTick >= 100)
            {
                stateTick = 0;
                animTick = 0;
                lightFrame = 0;
                startNewLevel();
                // Makes the snapshot equal to the current score even if the earlier snapshot was
                // higher.
                bestScore = score;
                if(level == 0)
                    host.enterScreen(38, 0);
                else
                if(level == 1)
                    host.enterScreen(38, 1);
                else
                if(level == 13)
                    host.enterScreen(38, 2);
                else
                if(level == 5)
                    host.enterScreen(38, 3);
                state = 1;
            }
            break;
        

        // State 1, play. It advances timers, ends frenzy and hints that have run out, counts
        // explosions down, and checks for timeout and frenzy changes. Every 50 ms it settles the
        // board and tests for level end or a stuck board, and it always handles the cursor keys
        // last.
        case 1: 
            stateTick = (int)(stateTick + delta);
            timeLeft = (int)(timeLeft - delta);
            matchTimerTick = (int)(matchTimerTick + delta);
            animTick = (int)(animTick + delta);
            totalTime += delta;
            // Frenzy ends when its time runs out, as well as when starSand fills.
            if(frenzyOn == 1)
            {
                frenzyTimer = frenzyTimer + delta;
                if(frenzyTimer > frenzyMaxTime)
                {
                    Log.debug("fTime = " + frenzyTimer + ", fMaxTime = " + frenzyMaxTime);
                    frenzyOn = 0;
                    frenzyGauge = 0;
                    frenzyTimer = 0L;
                }
            }
            // idleTime only grows while no hint is showing, so a visible hint pauses the 20 s idle
            // clock.
            if(hintTimer == 0L)
                idleTime += delta;
            // hintTimer counts down. Once it is at or below zero, every hint mark is wiped and the
            // timer is pinned at 0.
            if(hintTimer > 0L)
                hintTimer -= delta;
            else
            if(hintTimer <= 0L)
            {
                for(int j = 0; j < 8; j++)
                {
                    for(int i = 0; i < 8; i++)
                        highlightGrid[i][j] = 0;

                }

                hintTimer = 0L;
            }
            // Once matchTimerTick has reached 25, every positive timer steps down by one per call.
            // A timer that reaches 0 on a chained cell removes the chain and leaves the gem idle;
            // any other cell becomes empty (-1) for dropGems.
            if(matchTimerTick >= 25)
            {
                for(int i = 0; i < 8; i++)
                {
                    for(int j = 0; j < 8; j++)
                    {
                        if(matchTimers[j][i] <= 0)
                            continue;
                        if(--matchTimers[j][i] == 0)
                            if(bonusGrid[j][i] == 100)
                            {
                                bonusGrid[j][i] = 0;
                                matchTimers[j][i] = 0;
                            } else
                            {
                                matchTimers[j][i] = -1;
                            }
                    }

                }

            }
            // Timeout: set the message, open screen 17 and roll score back to the level-start
            // snapshot. The rest of the tick is skipped.
            if(timeLeft <= 0)
            {
                message = StringTable.strings[65];
                host.enterScreen(17, -1);
                score = bestScore;
                break;
            }
            // Filling starSand during frenzy ends it and adds a frenzyCount point, which becomes
            // an extra star at level end.
            if(frenzyOn == 1 && starSand >= 1000)
            {
                frenzyOn = 0;
                frenzyGauge = 0;
                frenzyTimer = 0L;
                starSand = 0;
                frenzyCount++;
                Log.debug("Frenzy mode (1) = " + frenzyOn);
            }
            // A full gauge starts frenzy. The gauge is emptied so that it can show starSand next.
            if(frenzyOn < 1 && frenzyGauge >= 1000)
            {
                frenzyOn = 1;
                frenzyGauge = 0;
                Log.debug("Frenzy mode (0) = " + frenzyOn + ", starSand = " + starSand);
            }
            // The drain rate falls as levels rise: 65, 50 or 40 points per second. For example, a
            // 40 ms frame at level 0 loses 65 * 40 / 1000 = 2 points.
            if(frenzyGauge > 0)
            {
                if(level < 3)
                    frenzyGauge -= 65L * delta / 1000L;
                else
                if(level < 8)
                    frenzyGauge -= 50L * delta / 1000L;
                else
                    frenzyGauge -= 40L * delta / 1000L;
                if(frenzyGauge < 0)
                    frenzyGauge = 0;
            }
            if(animTick > 175)
            {
                animTick = 0;
                if(++tickFrame > 3)
                    tickFrame = 0;
            }
            // After 20 s without a swap or a shown hint, one hint pair is marked and hintTimer
            // starts.
            if(idleTime > 20000L)
                updateHints(true);
            // Every 50 ms, the bonus sprites and cursor are animated. Then the board either pulls
            // gems down one row and refills the top, or, once nothing falls, explodes any new
            // lines.
            if(stateTick >= 50)
            {
                for(int i = 0; i < bonusSprites.length; i++)
                    bonusSprites[i].advance();

                if(++lightFrame > 1)
                    lightFrame = 0;
                // A board with empty cells is collapsed first. Lines are only searched once
                // nothing is falling, so cascades move one row per 50 ms step.
                if(dropGems())
                    refillTopRow(true);
                else
                {
                    // countMatches(8) both tests and acts: any lines found start 8-step explosions
                    // and add score and frenzy charge. The level-end and stuck-board tests run
                    // only when it finds nothing.
                    if(countMatches((byte)8) == 0)
                    {
                        // The level target is reached when, for example, level 2 has 15 gems.
                        // gemsTimer gathers this frame's delta on each check, and the level ends
                        // once it reaches 500.
                        if(gemsCollected >= (level + 1) * 5)
                        {
                            gemsTimer += delta;
                            if(gemsTimer >= 500L)
                            {
                                Log.debug("gems collected");
                                fillBoard();
                                state = 4;
                                stateTick = 0;
                                message = StringTable.strings[66] + " " + levelLabel(level) + " " + StringTable.strings[67];
                                // Inserts score into the 10-entry table at the first place it
                                // beats, shifting lower entries down and dropping the last. For
                                // example, beating entry 3 moves entries 3 to 8 into 4 to 9.
                                // newRecordIndex keeps the place for the result screen.
                                int i;
                                for(i = 0; i < 10; i++)
                                {
                                    if(score <= host.highScores[i])
                                        continue;
                                    for(int k = 9; k > i; k--)
                                        host.highScores[k] = host.highScores[k - 1];

                                    host.highScores[i] = score;
                                    host.newRecordIndex = i;
                                    break;
                                }

                                Log.debug("going to menu");
                                // Screen 22 receives the finished level number before it is
                                // advanced. Shop stars then gain one plus frenzyCount.
                                host.enterScreen(22, level);
                                level++;
                                shopCursor = 0;
                                shopScroll = 0;
                                shopStars++;
                                shopStars += frenzyCount;
                                shownLevel = level;
                                gemsCollected = 0;
                                Log.debug("gone to menu");
                            }
                        }
                        // A settled board with no swap that makes a line switches to the no-moves
                        // state, which rebuilds the board.
                        if(!hasPossibleMove())
                        {
                            Log.debug(" No Moves! ");
                            state = 8;
                        }
                    }
                    // While a hint shows, it is recomputed each step so it follows gems that have
                    // moved. After 20 s idle, only one cell's pairs are marked.
                    if(hintTimer > 0L)
                        if(idleTime >= 20000L)
                            updateHints(true);
                        else
                            updateHints(false);
                }
                if(frenzyOn == 1)
                {
                    if(++frenzyFrame > 1)
                        frenzyFrame = 0;
                } else
                {
                    frenzyFrame = 0;
                }
                if(++hintOffset > 1)
                    hintOffset = 0;
                stateTick = 0;
            }
            // Cursor keys. With no gem selected, the cursor moves and wraps at the edges, for
            // example row 7 goes to row 0. With a gem selected, the same key starts a swap toward
            // that neighbour instead, and nothing happens at the board edge.
            if(input.wasPressed(16) || input.wasPressed(32768))
                if(selecting)
                {
                    if(cursorRow < 7)
                        startSwap(cursorCol, cursorRow + 1);
                } else
                if(cursorRow < 7)
                    cursorRow++;
                else
                    cursorRow = 0;
            if(input.wasPressed(8) || input.wasPressed(512))
                if(selecting)
                {
                    if(cursorRow > 0)
                        startSwap(cursorCol, cursorRow - 1);
                } else
                if(cursorRow > 0)
                    cursorRow--;
                else
                    cursorRow = 7;
            if(input.wasPressed(64) || input.wasPressed(8192))
                if(selecting)
                {
                    if(cursorCol < 7)
                        startSwap(cursorCol + 1, cursorRow);
                } else
                if(cursorCol < 7)
                    cursorCol++;
                else
                    cursorCol = 0;
            if(input.wasPressed(32) || input.wasPressed(2048))
                if(selecting)
                {
                    if(cursorCol > 0)
                        startSwap(cursorCol - 1, cursorRow);
                } else
                if(cursorCol > 0)
                    cursorCol--;
                else
                    cursorCol = 7;
            // Selection toggles only on a cell that is not chained. startSwap also refuses a
            // chained target.
            if((input.wasPressed(4) || input.wasPressed(4096)) && Math.abs(bonusGrid[cursorCol][cursorRow]) < 100)
                selecting = !selecting;
            // Pause: the host is told to resume this game later and screen 29 opens.
            if(input.wasPressed(1) || input.wasPressed(2))
            {
                host.pendingResume = true;
                host.enterScreen(29, 0);
            }
            break;

        // State 2 slides the two gems 3 pixels per update. Any swap resets the idle clock, and a
        // hint that idle time had set off is hidden.
        case 2: 
            swapOffset += 3;
            totalTime += delta;
            animTick = (int)(animTick + delta);
            if(idleTime >= 20000L)
            {
                idleTime = 0L;
                hintTimer = 0L;
            } else
            {
                idleTime = 0L;
            }
            if(animTick > 175)
            {
                animTick = 0;
                if(++tickFrame > 3)
                    tickFrame = 0;
            }
            // Nothing else happens until the slide covers a full cell. For example, 20-pixel cells
            // take 7 updates (3, 6, ... 21).
            if(swapOffset < cellSize)
                break;
            // End of a rejected swap's return slide. Both cells' gem and bonus are restored and
            // play resumes without looking for lines.
            if(swapPending)
            {
                state = 1;
                totemPending = false;
                byte tempGem = gemGrid[cursorCol][cursorRow];
                gemGrid[cursorCol][cursorRow] = gemGrid[targetCol][targetRow];
                gemGrid[targetCol][targetRow] = tempGem;
                byte tempBonus = bonusGrid[cursorCol][cursorRow];
                bonusGrid[cursorCol][cursorRow] = bonusGrid[targetCol][targetRow];
                bonusGrid[targetCol][targetRow] = tempBonus;
                swapPending = false;
                break;
            }
            // swapGems commits the swap and looks for lines. If it fails, it has already restarted
            // this state for the return slide, so state stays 2.
            if(swapGems(cursorCol, cursorRow, targetCol, targetRow))
            {
                state = 1;
                totemPending = false;
            }
            // A lightning bonus set off by the swap runs in state 3 before play resumes.
            if(lightningEffect != null)
                state = 3;
            break;

        // State 3 steps the lightning effect every 20 ms. When its update returns false, the
        // targets are cleared, the effect is released and play resumes.
        case 3: 
            stateTick = (int)(stateTick + delta);
            totalTime += delta;
            animTick = (int)(animTick + delta);
            if(animTick > 175)
            {
                animTick = 0;
                if(++tickFrame > 3)
                    tickFrame = 0;
            }
            if(stateTick >= 20)
            {
                if(!lightningEffect.update())
                {
                    lightningEffect.clearTargets();
                    state = 1;
                    lightningEffect.release();
                    lightningEffect = null;
                }
                stateTick = 0;
            }
            break;

        // State 12 waits 100 ms, then hands over to state 0, which builds the level.
        case 12: 
            stateTick = (int)(stateTick + delta);
            if(stateTick >= 100)
                state = 0;
            break;

        // State 4 waits for either key. It then picks the compass screen after level 4, 9, 14 and
        // so on, or after level 40, and otherwise the shop load. It also advances to the next
        // level with its star reward.
        case 4: 
            if(input.wasPressed(1) || input.wasPressed(4))
            {
                Log.debug("LEVEL " + level + " COMPLETED");
                if(level % 5 == 4 || level == 40)
                    state = 9;
                else
                    state = 11;
                level++;
                shopCursor = 0;
                shopScroll = 0;
                shopStars++;
                shopStars += frenzyCount;
                shownLevel = level;
                bestScore = score;
                gemsCollected = 0;
            }
            break;

        // State 5 waits for a key, rolls score back to the snapshot, and goes to the shop load, or
        // straight to state 0 while still on level 0.
        case 5: 
            if(input.wasPressed(1) || input.wasPressed(4))
            {
                score = bestScore;
                if(level > 0)
                    state = 11;
                else
                    state = 0;
            }
            break;

        // State 9 loads the compass once. It has one piece per finished group of five levels, for
        // example 2 pieces after level 10 (11 / 5), and 9 at level 41.
        case 9: 
            stateTick = (int)(stateTick + delta);
            if(compassImages == null)
            {
                Log.debug("loading compas images, level = " + level);
                try
                {
                    if(compasImage == null)
                    {
                        compasImage = loadImage("/img/compas.png");
                        compasFrameImage = loadImage("/img/compas_frame.png");
                        if(level == 41)
                            compassImages = new Image[9];
                        else
                            compassImages = new Image[(level + 1) / 5];
                        for(int i = 0; i < compassImages.length; i++)
                            compassImages[i] = loadImage("/img/compas" + i + ".png");

                    }
                    Log.debug("compas images loaded");
                }
                catch(Exception e)
                {
                    Log.debug(" -- Error loading compas " + e.toString());
                }
            }
            // After 500 ms, a key, or a compass that failed to load, leaves for screen 32 with the
            // group index (level - 1) / 5 and drops the compass images.
            if(stateTick >= 500 && (input.wasPressed(1) || input.wasPressed(4) || compasImage == null))
            {
                host.enterScreen(32, (level - 1) / 5);
                if(compassImages != null)
                {
                    for(int i = 0; i < compassImages.length; i++)
                        compassImages[i] = null;

                }
                compassImages = null;
                compasImage = null;
                Log.debug("MENU_PROGRESS_TEXT");
            }
            break;

        // State 10 frees the board sprites and opens screen 32 for the current level group.
        case 10: 
            unloadGameImages();
            host.enterScreen(32, (level - 1) / 5);
            break;

        // State 11 waits 100 ms, loads the shop images if starImage shows they are missing, and
        // enters the shop.
        case 11: 
            stateTick = (int)(stateTick + delta);
            if(stateTick > 100)
            {
                if(starImage == null)
                {
                    Log.debug("Loading SHOP");
                    selector2Image = loadImage("/img/selector2.png");
                    starImage = loadImage("/img/star.png");
                    starAddImage = loadImage("/img/star_add.png");
                    starPlaces3Image = loadImage("/img/star_places_3.png");
                    starPlaces4Image = loadImage("/img/star_places_4.png");
                    lineBackImage = loadImage("/img/lineback.png");
                    minusImage = loadImage("/img/minus.png");
                    plusImage = loadImage("/img/plus.png");
                    Image frameleftImage = loadImage("/img/frameleft.png");
                    Image framerightImage = loadImage("/img/frameright.png");
                    Image framecontentImage = loadImage("/img/framecenter.png");
                    // The panel draws the background, plus and minus buttons and selector for each
                    // visible shop row.
                    shopPanel = new ShopRowPanel(this, frameleftImage, framerightImage, minusImage, plusImage, framecontentImage, lineBackImage, selector2Image);
                    // Rows that fit between the head and table frames. For example, 208 - (30 +
                    // 30) = 148 pixels over 36-pixel rows fits 4.
                    shopVisibleRows = (208 - (frameHeadImage.getHeight() + frameTableImage.getHeight())) / minusImage.getHeight();
                }
                state = 6;
            }
            break;

        // State 6 is the shop. Hints and idle time are held at zero while it shows.
        case 6: 
            idleTime = 0L;
            hintTimer = 0L;
            animTick = (int)(animTick + delta);
            if(animTick > 175)
            {
                animTick = 0;
                if(++tickFrame > 1)
                    tickFrame = 0;
            }
            // Past the last level, the whole game is reset instead of showing the shop.
            if(level >= 41)
            {
                host.resetGame();
                return;
            }
            // Down and up move the cursor over the 16 rows. The window scrolls by one row when the
            // cursor leaves it.
            if(input.wasPressed(16) || input.wasPressed(32768))
            {
                if(shopCursor < 15)
                {
                    shopCursor++;
                    if(shopCursor >= shopScroll + shopVisibleRows)
                        shopScroll++;
                }
            } else
            if((input.wasPressed(8) || input.wasPressed(512)) && shopCursor > 0)
            {
                shopCursor--;
                if(shopCursor < shopScroll)
                    shopScroll--;
            }
            // The same codes that move the board cursor right and left buy and sell the row under
            // the cursor.
            if(input.wasPressed(64))
                buyTotem(shopCursor);
            else
            if(input.wasPressed(32))
                sellTotem(shopCursor);
            // With no stars left, the next level starts through state 0. Otherwise screen 23 opens
            // first.
            if(input.wasPressed(1))
                if(shopStars == 0)
                    state = 0;
                else
                    host.enterScreen(23, -1);
            // Opens screen 18 for the row under the cursor.
            if(input.wasPressed(2))
                host.enterScreen(18, shopCursor);
            break;

        // State 8, no moves. It animates for 1500 ms or until a key, then rebuilds the board.
        // gemsInPlay drops to gemsCollected because the gems on the old board are gone.
        case 8: 
            stateTick = (int)(stateTick + delta);
            animTick = (int)(animTick + delta);
            if(animTick > 175)
            {
                animTick = 0;
                if(++tickFrame > 3)
                    tickFrame = 0;
            }
            if(frenzyOn == 1)
            {
                if(++frenzyFrame > 1)
                    frenzyFrame = 0;
            } else
            {
                frenzyFrame = 0;
            }
            if(++hintOffset > 1)
                hintOffset = 0;
            if(stateTick >= 1500 || input.wasPressed(1) || input.wasPressed(4))
            {
                fillBoard();
                gemsInPlay = gemsCollected;
                gemsOnBoard = 0;
                state = 1;
            }
            break;
        }
        // Clamp both charges to their 0 to 1000 range whatever the state did.
        if(frenzyGauge > 1000)
            frenzyGauge = 1000;
        if(starSand > 1000)
            starSand = 1000;
    }

    /**
     * Draws the 176 x 208 screen for the current state in layers: background, board grid and
     * frenzy bar, frame pieces, then gems, the swap slide, message or shop screens, the totem
     * circle, lightning, and the HUD last so it sits on top. Anchor values are MIDP Graphics
     * flags; for example, 20 places an image by its top-left corner.
     */
    public final void paintGame(Graphics graphics)
    {
        host.font.selectFont(2);
        graphics.setColor(0);
        // Blackens the whole canvas, including twice the host margins, then clips drawing to the
        // game area.
        graphics.fillRect(0, 0, 176 + (host.marginX << 1), 208 + (host.marginY << 1));
        graphics.setClip(0, 0, 176, 208);
        // The frame layer is drawn for every state except the two message screens and the compass
        // screen.
        if(state != 4 && state != 5 && state != 9)
        {
            if(state != 1 && state != 8 && MenuScreen.background != null)
                graphics.drawImage(MenuScreen.background, 0, 0, 20);
            if(state == 1 || state == 2 || state == 3 || state == 8)
            {
                graphics.setColor(0x2c5061);
                graphics.fillRect(0, 0, 176, 208);
            }
            if(state == 1 || state == 2 || state == 8 || state == 3)
            {
                for(int col = 0; col < 8; col++)
                {
                    for(int row = 0; row < 8; row++)
                        graphics.drawImage(gridImage, boardX + col * gridImage.getWidth(), boardY + row * gridImage.getHeight(), 20);

                }

            }
            // The bar shows frenzyGauge while frenzy is off and starSand while it is on, scaled
            // from 1000 down to barLength. For example, barLength 150 and a charge of 500 fill 75
            // pixels.
            if(state == 2 || state == 3 || state == 1 || state == 8)
            {
                int barY = 208 - frameTableImage.getHeight();
                int barLength = 176 - starCornerImage.getWidth();
                // Shift binds more loosely than minus, so this is (176 - width) >> 1, which
                // centres the bar.
                int barX = 176 - progress0Image.getWidth() >> 1;
                int fillWidth;
                if(frenzyOn == 0)
                    fillWidth = (barLength * frenzyGauge) / 1000;
                else
                    fillWidth = (barLength * starSand) / 1000;
                graphics.drawImage(progress0Image, barX, barY, 20);
                if(frenzyOn == 0)
                    ClipDraw.drawClipped(graphics, progress1Image, 0, 0, fillWidth + (menuCornerImage.getWidth() - barX), progress1Image.getHeight(), barX, barY);
                else
                    ClipDraw.drawClipped(graphics, progress2Image, 0, 0, fillWidth + (menuCornerImage.getWidth() - barX), progress2Image.getHeight(), barX, barY);
            }
            // Tables tile from the centre outward: one copy is anchored bottom-right ending at
            // tableX, and its mirror is anchored bottom-left starting at 176 - tableX.
            for(int tableX = 88; tableX > 0; tableX -= frameTableImage.getWidth()) {
                graphics.drawImage(frameTableImage, tableX, 208, 40);
                graphics.drawImage(frameTableImage, 176 - tableX, 208, 36);
            }

            int frameW = frameWidth;
			if(frameGameImage != null) {
			    int frameH = frameGameImage.getHeight();
			    // Side frames tile out from the vertical centre (104), upward and downward in the
			    // same pass.
			    for(int fH = 104; fH > 0; fH -= frameH) {
			        ClipDraw.drawClipped(graphics, frameGameImage, 0, 0, frameW, frameH, 0, fH - frameH);
			        // When the frame image is only one half wide, the right side reuses its left
			        // half.
			        ClipDraw.drawClipped(graphics, frameGameImage, frameGameImage.getWidth() <= frameW ? 0 : frameW, 0, frameW, frameH, 176 - frameW, fH - frameH);
			        ClipDraw.drawClipped(graphics, frameGameImage, 0, 0, frameW, frameH, 0, 208 - fH);
			        ClipDraw.drawClipped(graphics, frameGameImage, frameGameImage.getWidth() <= frameW ? 0 : frameW, 0, frameW, frameH, 176 - frameW, 208 - fH);
			    }
			}
			int backH = 23;
            if(backImage != null)
                backH = backImage.getHeight();
            // Centres the back image vertically in the corner piece, falling back to a height of
            // 23 when back.png is missing.
            int backOffsetY = cornerImage.getHeight() - backH >> 1;
            if(backImage != null)
                graphics.drawImage(backImage, 88, backOffsetY, 17);
            // Head frames tile out from the horizontal centre, mirrored like the table frames.
            for(int fH = 88; fH > 0; fH -= frameHeadImage.getWidth()) {
                graphics.drawImage(frameHeadImage, fH, 0, 24);
                graphics.drawImage(frameHeadImage, 176 - fH, 0, 20);
            }

            // The corner image holds the left and right corners side by side, and each half goes
            // to its own top corner.
            ClipDraw.drawClipped(graphics, cornerImage, 0, 0, cornerImage.getWidth() >> 1, cornerImage.getHeight(), 0, 0);
            ClipDraw.drawClipped(graphics, cornerImage, cornerImage.getWidth() >> 1, 0, cornerImage.getWidth() >> 1, cornerImage.getHeight(), 176 - (cornerImage.getWidth() >> 1), 0);
        }
		// Compass screen: background, frame, compass and its earned pieces.
		if(state == 9)
        {
            graphics.setClip(0, 0, 176, 208);
            if(MenuScreen.background != null)
                graphics.drawImage(MenuScreen.background, 88, 104, 3);
			if(compasBackImage != null) {
			    for(int fH = 0; fH < 208; fH += compasBackImage.getHeight() - 1)
			        graphics.drawImage(compasBackImage, 88, fH, 17);
			    if(compasFrameImage != null) {
			        for(int fH = 0; fH < 176; fH += compasFrameImage.getWidth()) {
			            graphics.drawImage(compasFrameImage, fH, 0, 20);
			            graphics.drawImage(compasFrameImage, fH, 208, 36);
			        }
			    }
				if(progress0Image != null) {
				    graphics.drawImage(progress0Image, 2, 104, 6);
				    graphics.drawImage(progress0Image, 174, 104, 10);
				}
			}
			if(compasImage != null) {
			    int compassX = 176 - compasImage.getWidth() >> 1;
			    int compassY = 208 - compasImage.getHeight() >> 1;
			    graphics.drawImage(compasImage, 88, 104, 3);
			    // Before 1500 ms the last piece, the one just earned, is held back, so it appears
			    // after a pause.
			    if(stateTick >= 1500) {
			        for(int k = 0; k < compassImages.length; k++)
			            graphics.drawImage(compassImages[k], compassX + BasicSprite.compassPieceOffsets[k << 1], compassY + BasicSprite.compassPieceOffsets[(k << 1) + 1], 20);

					} else {
			    	for (int k = 0; k < compassImages.length - 1; k++)
			    		graphics.drawImage(compassImages[k], compassX + BasicSprite.compassPieceOffsets[k << 1], compassY + BasicSprite.compassPieceOffsets[(k << 1) + 1], 20);

			    }
			}
			for(int fH = 0; fH < 208; fH += frameGameImage.getHeight()) {
			    ClipDraw.drawClipped(graphics, frameGameImage, 0, 0, frameWidth, frameGameImage.getHeight(), 0, fH);
			    ClipDraw.drawClipped(graphics, frameGameImage, frameWidth >= frameGameImage.getWidth() ? 0 : frameWidth, 0, frameWidth, frameGameImage.getHeight(), 176 - frameWidth, fH);
			}
			for(int fH = 0; fH < 176; fH += frame2Image.getWidth()) {
			    ClipDraw.drawClipped(graphics, frame2Image, 0, 0, frame2Image.getWidth(), frame2Image.getHeight() >> 1, fH, 0);
			    ClipDraw.drawClipped(graphics, frame2Image, 0, frame2Image.getHeight() >> 1, frame2Image.getWidth(), frame2Image.getHeight() >> 1, fH, 208 - (frame2Image.getHeight() >> 1));
			}

			ClipDraw.drawClipped(graphics, frameCornersImage, 0, 0, frameCornersImage.getWidth() >> 1, frameCornersImage.getHeight() >> 1, 0, 0);
			ClipDraw.drawClipped(graphics, frameCornersImage, frameCornersImage.getWidth() >> 1, 0, frameCornersImage.getWidth() >> 1, frameCornersImage.getHeight() >> 1, 176 - (frameCornersImage.getWidth() >> 1), 0);
			ClipDraw.drawClipped(graphics, frameCornersImage, 0, frameCornersImage.getHeight() >> 1, frameCornersImage.getWidth() >> 1, frameCornersImage.getHeight() >> 1, 0, 208 - (frame2Image.getHeight() >> 1));
			ClipDraw.drawClipped(graphics, frameCornersImage, frameCornersImage.getWidth() >> 1, frameCornersImage.getWidth() >> 1, frameCornersImage.getWidth() >> 1, frameCornersImage.getHeight() >> 1, 176 - (frameCornersImage.getWidth() >> 1), 208 - (frame2Image.getHeight() >> 1));
			ClipDraw.drawClipped(graphics, buttonOkImage, 0, 0, buttonOkImage.getWidth(), buttonOkImage.getHeight(), 0, 208 - buttonOkImage.getHeight());
		}
        // Board cells for play, lightning and no-moves states.
        if(state == 1 || state == 3 || state == 8)
        {
            for(int row = 0; row < 8; row++)
            {
				for(int col = 0; col < 8; col++) {
				    // The gem is skipped for empty cells (-1) and for the last three explosion
				    // frames (timer 1 to 3).
				    if(matchTimers[col][row] == 0 || matchTimers[col][row] > 3)
				        if(Math.abs(bonusGrid[col][row]) >= 2) {
				            if(bonusGrid[col][row] != 100) {
				                // A bonus cell's gem is not drawn while its sprite flashes, so the
				                // sprite alone blinks the cell.
				                if(!bonusSprites[Math.abs(bonusGrid[col][row]) - 2].isFlashing()) {
				                    // Cells carrying a gem to collect draw a base from row 1 of
				                    // the stone sheet, then an animated overlay from rows 2 to 5
				                    // chosen by tickFrame.
				                    if(bonusGrid[col][row] < 0) {
				                        ClipDraw.drawClipped(graphics, stonesImage, gemGrid[col][row] * cellSize, cellSize, cellSize, cellSize, boardX + col * (cellSize + 1), boardY + row * (cellSize + 1));
				                        ClipDraw.drawClipped(graphics, stonesImage, gemGrid[col][row] * cellSize, cellSize * (tickFrame + 2), cellSize, cellSize, boardX + col * (cellSize + 1), boardY + row * (cellSize + 1));
				                    } else {
				                        ClipDraw.drawClipped(graphics, stonesImage, gemGrid[col][row] * cellSize, 0, cellSize, cellSize, boardX + col * (cellSize + 1), boardY + row * (cellSize + 1));
				                    }
				                }
				            } else {
				                ClipDraw.drawClipped(graphics, stonesImage, gemGrid[col][row] * cellSize, 0, cellSize, cellSize, boardX + col * (cellSize + 1), boardY + row * (cellSize + 1));
				            }
				        } else if(bonusGrid[col][row] < 0) {
				            ClipDraw.drawClipped(graphics, stonesImage, gemGrid[col][row] * cellSize, cellSize, cellSize, cellSize, boardX + col * (cellSize + 1), boardY + row * (cellSize + 1));
				            ClipDraw.drawClipped(graphics, stonesImage, gemGrid[col][row] * cellSize, cellSize * (tickFrame + 2), cellSize, cellSize, boardX + col * (cellSize + 1), boardY + row * (cellSize + 1));
				        } else {
				            ClipDraw.drawClipped(graphics, stonesImage, gemGrid[col][row] * cellSize, 0, cellSize, cellSize, boardX + col * (cellSize + 1), boardY + row * (cellSize + 1));
				        }
					// The explosion frame runs forward as the timer falls: timer 8 shows frame 0
					// and timer 1 shows frame 7.
					if(matchTimers[col][row] > 0)
					    ClipDraw.drawClipped(graphics, stonesEndImage, (8 - matchTimers[col][row]) * stonesEndHeight, 0, stonesEndHeight, stonesEndHeight, (boardX + col * (cellSize + 1)) - explosionOffset, boardY + row * (cellSize + 1) - explosionOffset);
					int effBonus;
					if((effBonus = Math.abs(bonusGrid[col][row])) >= 2) {
					    if(effBonus < 100)
					        bonusSprites[effBonus - 2].paint(graphics, boardX + col * (cellSize + 1), boardY + row * (cellSize + 1));
					    else
					        graphics.drawImage(chainImage, boardX + col * (cellSize + 1), boardY + row * (cellSize + 1), 20);
					}
					if(hintTimer > 0L && highlightGrid[col][row] != 0)
					    graphics.drawImage(hintImage, boardX + col * (cellSize + 1), boardY + row * (cellSize + 1) + hintOffset, 20);
					// A selected cell gets the selection image, or the stone sheet's column 7, row
					// 1 when that image is missing. Otherwise the cursor is drawn with its
					// two-frame blink.
					if(selecting && cursorCol == col && cursorRow == row) {
					    if(selectedImage != null)
					        graphics.drawImage(selectedImage, (boardX + col * (cellSize + 1)) - 1, (boardY + row * (cellSize + 1)) - 1, 20);
					    else
					        ClipDraw.drawClipped(graphics, stonesImage, 7 * cellSize, cellSize, cellSize, cellSize, boardX + col * (cellSize + 1), boardY + row * (cellSize + 1));
					} else
					if(cursorCol == col && cursorRow == row)
					    ClipDraw.drawClipped(graphics, cursorImage, lightFrame * cursorImage.getHeight(), 0, cursorImage.getHeight(), cursorImage.getHeight(), boardX + col * (cellSize + 1), boardY + row * (cellSize + 1));
				}

			}

			// Board-wide messages: the no-moves text, and the frenzy text during the first second
			// of a frenzy.
			if(state == 8) {
			    host.font.selectFont(1);
			    host.font.drawString(graphics, StringTable.strings[61], 88, 104, 33);
			}
			if(frenzyOn == 1 && frenzyTimer < 1000L) {
				host.font.selectFont(1);
			    host.font.drawString(graphics, StringTable.strings[60], 88, 104, 33);
			}
        }
        // During a swap only the two cells move: the cursor cell is offset swapOffset pixels
        // toward the target and the target cell the same distance back. For example, a right swap
        // with swapOffset 9 draws the cursor gem 9 pixels right and the target gem 9 pixels left.
        if(state == 2 || state == 3)
        {
            for(int row = 0; row < 8; row++)
            {
				for(int col = 0; col < 8; col++)
					if(cursorCol == col && cursorRow == row) {
					    if(Math.abs(bonusGrid[col][row]) >= 2) {
					        if(Math.abs(bonusGrid[col][row]) < 100) {
					            if(!bonusSprites[Math.abs(bonusGrid[col][row]) - 2].isFlashing()) {
					                if(bonusGrid[col][row] < 0) {
					                    ClipDraw.drawClipped(graphics, stonesImage, gemGrid[col][row] * cellSize, cellSize, cellSize, cellSize, (boardX + col * (cellSize + 1) + swapOffset * (targetCol - cursorCol)), (boardY + row * (cellSize + 1) + swapOffset * (targetRow - cursorRow)));
					                    ClipDraw.drawClipped(graphics, stonesImage, gemGrid[col][row] * cellSize, cellSize * (tickFrame + 2), cellSize, cellSize, (boardX + col * (cellSize + 1) + swapOffset * (targetCol - cursorCol)), (boardY + row * (cellSize + 1) + swapOffset * (targetRow - cursorRow)));
					                } else {
					                    ClipDraw.drawClipped(graphics, stonesImage, gemGrid[col][row] * cellSize, 0, cellSize, cellSize, (boardX + col * (cellSize + 1) + swapOffset * (targetCol - cursorCol)), (boardY + row * (cellSize + 1) + swapOffset * (targetRow - cursorRow)));
					                }
					            }
					        } else {
					            ClipDraw.drawClipped(graphics, stonesImage, gemGrid[col][row] * cellSize, 0, cellSize, cellSize, (boardX + col * (cellSize + 1) + swapOffset * (targetCol - cursorCol)), (boardY + row * (cellSize + 1) + swapOffset * (targetRow - cursorRow)));
					        }
					    } else if(bonusGrid[col][row] < 0) {
					        ClipDraw.drawClipped(graphics, stonesImage, gemGrid[col][row] * cellSize, cellSize, cellSize, cellSize, (boardX + col * (cellSize + 1) + swapOffset * (targetCol - cursorCol)), (boardY + row * (cellSize + 1) + swapOffset * (targetRow - cursorRow)));
					        ClipDraw.drawClipped(graphics, stonesImage, gemGrid[col][row] * cellSize, cellSize * (tickFrame + 2), cellSize, cellSize, (boardX + col * (cellSize + 1) + swapOffset * (targetCol - cursorCol)), (boardY + row * (cellSize + 1) + swapOffset * (targetRow - cursorRow)));
					    } else {
					        ClipDraw.drawClipped(graphics, stonesImage, gemGrid[col][row] * cellSize, 0, cellSize, cellSize, (boardX + col * (cellSize + 1) + swapOffset * (targetCol - cursorCol)), (boardY + row * (cellSize + 1) + swapOffset * (targetRow - cursorRow)));
					    }
					    int effBonus;
					    if((effBonus = Math.abs(bonusGrid[col][row])) >= 2) {
					        if(effBonus < 100)
					            bonusSprites[effBonus - 2].paint(graphics, boardX + col * (cellSize + 1) + swapOffset * (targetCol - cursorCol), boardY + row * (cellSize + 1) + swapOffset * (targetRow - cursorRow));
					        else
					            graphics.drawImage(chainImage, boardX + col * (cellSize + 1), boardY + row * (cellSize + 1), 20);
					    }
					    if(hintTimer > 0L && highlightGrid[col][row] != 0)
					        graphics.drawImage(hintImage, boardX + col * (cellSize + 1), boardY + row * (cellSize + 1) + hintOffset, 20);
					    if(cursorCol == col && cursorRow == row)
					        if(selectedImage != null)
					            graphics.drawImage(selectedImage, (boardX + col * (cellSize + 1) + swapOffset * (targetCol - cursorCol)) - 1, (boardY + row * (cellSize + 1) + swapOffset * (targetRow - cursorRow)) - 1, 20);
					        else
					            ClipDraw.drawClipped(graphics, stonesImage, 7 * cellSize, cellSize, cellSize, cellSize, (boardX + col * (cellSize + 1) + swapOffset * (targetCol - cursorCol)), (boardY + row * (cellSize + 1) + swapOffset * (targetRow - cursorRow)));
					} else
					if(targetCol == col && targetRow == row) {
					    if(Math.abs(bonusGrid[col][row]) >= 2) {
					        if(bonusGrid[col][row] != 100) {
					            if(!bonusSprites[Math.abs(bonusGrid[col][row]) - 2].isFlashing()) {
					                if(bonusGrid[col][row] < 0) {
					                    ClipDraw.drawClipped(graphics, stonesImage, gemGrid[col][row] * cellSize, cellSize, cellSize, cellSize, (boardX + col * (cellSize + 1) + swapOffset * (cursorCol - targetCol)), (boardY + row * (cellSize + 1) + swapOffset * (cursorRow - targetRow)));
					                    ClipDraw.drawClipped(graphics, stonesImage, gemGrid[col][row] * cellSize, cellSize * (tickFrame + 2), cellSize, cellSize, (boardX + col * (cellSize + 1) + swapOffset * (cursorCol - targetCol)), (boardY + row * (cellSize + 1) + swapOffset * (cursorRow - targetRow)));
					                } else {
					                    ClipDraw.drawClipped(graphics, stonesImage, gemGrid[col][row] * cellSize, 0, cellSize, cellSize, (boardX + col * (cellSize + 1) + swapOffset * (cursorCol - targetCol)), (boardY + row * (cellSize + 1) + swapOffset * (cursorRow - targetRow)));
					                }
					            }
					        } else {
					            ClipDraw.drawClipped(graphics, stonesImage, gemGrid[col][row] * cellSize, 0, cellSize, cellSize, (boardX + col * (cellSize + 1) + swapOffset * (cursorCol - targetCol)), (boardY + row * (cellSize + 1) + swapOffset * (cursorRow - targetRow)));
					        }
					        if(Math.abs(bonusGrid[col][row]) >= 2) {
					            if(Math.abs(bonusGrid[col][row]) < 100)
					                bonusSprites[Math.abs(bonusGrid[col][row]) - 2].paint(graphics, boardX + col * (cellSize + 1) + swapOffset * (cursorCol - targetCol), boardY + row * (cellSize + 1) + swapOffset * (cursorRow - targetRow));
					            else
					                graphics.drawImage(chainImage, boardX + col * (cellSize + 1), boardY + row * (cellSize + 1), 20);
					        }
					    } else {
					        if(bonusGrid[col][row] < 0) {
					            ClipDraw.drawClipped(graphics, stonesImage, gemGrid[col][row] * cellSize, cellSize, cellSize, cellSize, (boardX + col * (cellSize + 1) + swapOffset * (cursorCol - targetCol)), (boardY + row * (cellSize + 1) + swapOffset * (cursorRow - targetRow)));
					            ClipDraw.drawClipped(graphics, stonesImage, gemGrid[col][row] * cellSize, cellSize * (tickFrame + 2), cellSize, cellSize, (boardX + col * (cellSize + 1) + swapOffset * (cursorCol - targetCol)), (boardY + row * (cellSize + 1) + swapOffset * (cursorRow - targetRow)));
					        } else {
					            ClipDraw.drawClipped(graphics, stonesImage, gemGrid[col][row] * cellSize, 0, cellSize, cellSize, (boardX + col * (cellSize + 1) + swapOffset * (cursorCol - targetCol)), (boardY + row * (cellSize + 1) + swapOffset * (cursorRow - targetRow)));
					        }
					        if(Math.abs(bonusGrid[col][row]) >= 2) {
					            if(Math.abs(bonusGrid[col][row]) < 100)
					                bonusSprites[Math.abs(bonusGrid[col][row]) - 2].paint(graphics, boardX + col * (cellSize + 1) + swapOffset * (cursorCol - targetCol), boardY + row * (cellSize + 1) + swapOffset * (cursorRow - targetRow));
					            else
					                graphics.drawImage(chainImage, boardX + col * (cellSize + 1), boardY + row * (cellSize + 1), 20);
					        }
					    }
					    if(hintTimer > 0L && highlightGrid[col][row] != 0)
					        graphics.drawImage(hintImage, boardX + col * (cellSize + 1), boardY + row * (cellSize + 1) + hintOffset, 20);
					    if(cursorCol == col && cursorRow == row)
					        ClipDraw.drawClipped(graphics, cursorImage, lightFrame * cursorImage.getHeight(), 0, cursorImage.getHeight(), cursorImage.getHeight(), (boardX + col * (cellSize + 1) + swapOffset * (cursorCol - targetCol)), (boardY + row * (cellSize + 1) + swapOffset * (cursorRow - targetRow)));
					} else
					if(matchTimers[col][row] != -1)
					{
					    if(Math.abs(bonusGrid[col][row]) >= 2)
					    {
					        if(bonusGrid[col][row] != 100)
					        {
					            if(!bonusSprites[Math.abs(bonusGrid[col][row]) - 2].isFlashing())
					            {
					                if(bonusGrid[col][row] < 0)
					                {
					                    ClipDraw.drawClipped(graphics, stonesImage, gemGrid[col][row] * cellSize, cellSize, cellSize, cellSize, boardX + col * (cellSize + 1), boardY + row * (cellSize + 1));
					                    ClipDraw.drawClipped(graphics, stonesImage, gemGrid[col][row] * cellSize, cellSize * (tickFrame + 2), cellSize, cellSize, boardX + col * (cellSize + 1), boardY + row * (cellSize + 1));
					                } else
					                {
					                    ClipDraw.drawClipped(graphics, stonesImage, gemGrid[col][row] * cellSize, 0, cellSize, cellSize, boardX + col * (cellSize + 1), boardY + row * (cellSize + 1));
					                }
					            }
					        } else
					        {
					            ClipDraw.drawClipped(graphics, stonesImage, gemGrid[col][row] * cellSize, 0, cellSize, cellSize, boardX + col * (cellSize + 1), boardY + row * (cellSize + 1));
					        }
					        if(Math.abs(bonusGrid[col][row]) >= 2)
					        {
					            if(Math.abs(bonusGrid[col][row]) < 100)
					                bonusSprites[Math.abs(bonusGrid[col][row]) - 2].paint(graphics, boardX + col * (cellSize + 1), boardY + row * (cellSize + 1));
					            else
					                graphics.drawImage(chainImage, boardX + col * (cellSize + 1), boardY + row * (cellSize + 1), 20);
					        }
					    } else
					    {
					        if(bonusGrid[col][row] < 0)
					        {
					            ClipDraw.drawClipped(graphics, stonesImage, gemGrid[col][row] * cellSize, cellSize, cellSize, cellSize, boardX + col * (cellSize + 1), boardY + row * (cellSize + 1));
					            ClipDraw.drawClipped(graphics, stonesImage, gemGrid[col][row] * cellSize, cellSize * (tickFrame + 2), cellSize, cellSize, boardX + col * (cellSize + 1), boardY + row * (cellSize + 1));
					        } else
					        {
					            ClipDraw.drawClipped(graphics, stonesImage, gemGrid[col][row] * cellSize, 0, cellSize, cellSize, boardX + col * (cellSize + 1), boardY + row * (cellSize + 1));
					        }
					        if(Math.abs(bonusGrid[col][row]) >= 2)
					        {
					            if(Math.abs(bonusGrid[col][row]) < 100)
					                bonusSprites[Math.abs(bonusGrid[col][row]) - 2].paint(graphics, boardX + col * (cellSize + 1), boardY + row * (cellSize + 1));
					            else
					                graphics.drawImage(chainImage, boardX + col * (cellSize + 1), boardY + row * (cellSize + 1), 20);
					        }
					    }
					}
			}

		}
        // Message screens: the message text, a record line when a high score was set, and the OK
        // button.
        if(state == 4 || state == 5)
        {
            if(MenuScreen.background != null)
                graphics.drawImage(MenuScreen.background, 0, 0, 20);
            host.font.selectFont(1);
            host.font.drawString(graphics, message, 88, 104, 33);
            int lineY = 104 + host.font.getHeight();
            if(host.newRecordIndex > -1)
            {
                host.font.drawString(graphics, StringTable.strings[23], 88, lineY, 33);
                lineY += host.font.getHeight();
            }
            graphics.drawImage(buttonOkImage, 0, 208, 36);
        }
        // Shop screen. The header shows unspent stars out of all stars, bought plus unspent; for
        // example, 3 unspent and 5 bought give "3 / 8".
        if(state == 6 && starImage != null)
        {
            String starsText = "" + shopStars + " / " + (totalStars() + shopStars);
            // Measuring a fixed "00 / 00" keeps the two star icons at the same place whatever the
            // count.
            int strWidth = host.font.stringWidth("00 / 00");
            graphics.drawImage(starImage, 88 - strWidth, frameHeadImage.getHeight() >> 1, 3);
            graphics.drawImage(starImage, 88 + strWidth, frameHeadImage.getHeight() >> 1, 3);
            host.font.drawString(graphics, starsText, 88, frameHeadImage.getHeight() >> 1, 3);
            int listHeight;
            // Row height and centring padding come from the list area. For example, 150 pixels
            // over 4 rows gives 37-pixel rows and (150 - 148) >> 1 = 1 pixel of padding.
            int rowHeight = (listHeight = 208 - frameTableImage.getHeight() - frameHeadImage.getHeight()) / shopVisibleRows;
            int listPadding = listHeight - shopVisibleRows * rowHeight >> 1;
            for(int j = 0; j < shopVisibleRows; j++)
            {
                if(shopPanel != null)
                    shopPanel.paint(graphics, 10, frameHeadImage.getHeight() + j * rowHeight + listPadding, j + shopScroll == shopCursor);
                // Icons use their upper frame when the row is unlocked at the current level and
                // their lower frame otherwise.
                int shopIconY = maxTotemLevel(j + shopScroll, level) > 0 ? 0 : 1;
                ClipDraw.drawClipped(graphics, shopImages[j + shopScroll], 0, shopIconHeight * shopIconY, shopImages[j + shopScroll].getWidth(), shopIconHeight, frameGameImage.getWidth() + 20, frameHeadImage.getHeight() + j * rowHeight + listPadding);
                // Row 4 shows the per-gem score for the highest rank the level unlocks: 3, 5, 7 or
                // 10, matching the score bonus.
                if(j + shopScroll == 4)
                {
                    int scorePerGem = 3;
                    if(maxTotemLevel(j + shopScroll, level) == 1)
                        scorePerGem = 3;
                    else
                    if(maxTotemLevel(j + shopScroll, level) == 2)
                        scorePerGem = 5;
                    else
                    if(maxTotemLevel(j + shopScroll, level) == 3)
                        scorePerGem = 7;
                    else
                    if(maxTotemLevel(j + shopScroll, level) == 4)
                        scorePerGem = 10;
                    host.font.drawString(graphics, StringTable.strings[89] + scorePerGem, frameGameImage.getWidth() + 20 + (shopImages[0].getWidth() >> 1), frameHeadImage.getHeight() + j * rowHeight + listPadding + (shopImages[0].getWidth() >> 1), 3);
                }
                // Row 7 shows the frenzy length in seconds for the bought rank, 10 plus 5 per
                // rank, matching frenzyMaxTime.
                if(j + shopScroll == 7)
                {
                    int frenzySeconds = 10 + totemLevel(j + shopScroll) * 5;
                    host.font.drawString(graphics, "" + frenzySeconds, frameGameImage.getWidth() + 20 + (shopImages[0].getWidth() >> 1), frameHeadImage.getHeight() + j * rowHeight + listPadding + (shopImages[0].getWidth() >> 1), 3);
                }
                int deltaH = shopPanel.getRowHeight() - starPlaces3Image.getHeight() >> 1;
                // The slot strip matches the row's rank count: three or four places.
                if(totemThresholds[j + shopScroll].length == 3)
                    graphics.drawImage(starPlaces3Image, frameGameImage.getWidth() + 20 + shopImages[j + shopScroll].getWidth(), frameHeadImage.getHeight() + j * rowHeight + deltaH + listPadding, 20);
                else
                    graphics.drawImage(starPlaces4Image, frameGameImage.getWidth() + 20 + shopImages[j + shopScroll].getWidth(), frameHeadImage.getHeight() + j * rowHeight + deltaH + listPadding, 20);
                // Each unlocked rank draws an empty slot, 12 pixels apart, and each bought rank
                // draws a star over its slot.
                for(int k = 0; k < maxTotemLevel(j + shopScroll, level); k++)
                    graphics.drawImage(starAddImage, 12 * k + frameGameImage.getWidth() + 20 + shopImages[j + shopScroll].getWidth(), frameHeadImage.getHeight() + j * rowHeight + deltaH + listPadding, 20);

                for(int k = 0; k < maxTotemLevel(j + shopScroll, level); k++)
                    if(totemLevel(j + shopScroll) > k)
                        graphics.drawImage(starImage, 12 * k + frameGameImage.getWidth() + 20 + shopImages[j + shopScroll].getWidth(), frameHeadImage.getHeight() + j * rowHeight + deltaH + listPadding, 20);

            }

            // The scroll track tiles down the right edge using the right half of scrollImage.
            int scrollY = frameHeadImage.getHeight();
            int scrollW = scrollImage.getWidth() >> 1;
            int scrollH = scrollImage.getHeight();
            int scrollTrackH = 208 - frameHeadImage.getHeight() - frameTableImage.getHeight();
            int scrollX = frameWidth;
            for(; scrollY < 208 - frameTableImage.getHeight(); scrollY += scrollH)
                ClipDraw.drawClipped(graphics, scrollImage, scrollW, 0, scrollW, scrollH, 176 - scrollX - scrollW + 1, scrollY);

            // The thumb moves one sixteenth of the track per row, using the left half of
            // scrollImage.
            int stepH = scrollTrackH / 16;
            ClipDraw.drawClipped(graphics, scrollImage, 0, 0, scrollW, scrollH, 176 - scrollX - scrollW + 1, shopCursor * stepH + frameHeadImage.getHeight());
            // The up and down arrows blink on tickFrame 1 while more rows lie above or below the
            // window.
            if(shopScroll > 0 && tickFrame == 1)
                ClipDraw.drawClipped(graphics, scrollArrowImage, 0, 0, scrollArrowImage.getWidth(), scrollArrowImage.getHeight() >> 1, (176 - scrollX - scrollW + 1) - scrollArrowImage.getWidth(), frameHeadImage.getHeight());
            if(shopScroll < 16 - shopVisibleRows && tickFrame == 1)
                ClipDraw.drawClipped(graphics, scrollArrowImage, 0, scrollArrowImage.getHeight() >> 1, scrollArrowImage.getWidth(), scrollArrowImage.getHeight() >> 1, (176 - scrollX - scrollW + 1) - scrollArrowImage.getWidth(), (208 - buttonAboutImage.getHeight()) - (scrollArrowImage.getHeight() >> 1));
            graphics.drawImage(buttonAboutImage, 176, 208, 40);
            graphics.drawImage(buttonOkImage, 0, 208, 36);
        }
				// The top-left circle shows the armed totem, if any.
				if(state == 1 || state == 2 || state == 3 || state == 8)
        {
            int circleWidth = 43;
            if(circle0Image != null)
            {
                graphics.drawImage(circle0Image, 0, 0, 20);
                circleWidth = circle0Image.getWidth();
            }
			if(activeTotem >= 0) {
			    if(circle2Image != null)
			        graphics.drawImage(circle2Image, 0, 0, 20);
			    if(totemsImage != null)
			        ClipDraw.drawClipped(graphics, totemsImage, 27 * activeTotem, 0, 27, 27, 0, 0);
			    else {
			        int width = shopImages[9 + activeTotem].getWidth();
			        // Without that sheet, the colour's shop icon (row 9 + colour) is centred in
			        // the circle instead. Its first frame is used normally, and the frame at twice
			        // its width while the totem is charged.
			        ClipDraw.drawClipped(graphics, shopImages[9 + activeTotem], 0, totemCharge == 0 ? 0 : width * 2, width, width, circleWidth - width >> 1, (circleWidth - width >> 1));
			    }
			}
        }
        // The lightning bolt is drawn over the board, under the HUD.
        if(state == 3)
            lightningEffect.paint(graphics);
        if(state == 1 || state == 2 || state == 3 || state == 8)
        {
            graphics.drawImage(menuCornerImage, 176, 208, 40);
            int cornerFrameWidth = starCornerImage.getWidth() >> 1;
            ClipDraw.drawClipped(graphics, starCornerImage, cornerFrameWidth * frenzyFrame, 0, cornerFrameWidth, starCornerImage.getHeight(), 0, 208 - starCornerImage.getHeight());
            if(clockBaseImage != null)
            {
                graphics.drawImage(circle1Image, 176, 0, 24);
                // Centres the clock base inside the top-right circle.
                int clockX = 176 - circle1Image.getWidth() + (circle1Image.getWidth() - clockBaseImage.getWidth() >> 1);
                int clockY = circle1Image.getHeight() - clockBaseImage.getHeight() >> 1;
                graphics.drawImage(clockBaseImage, clockX, clockY, 20);
                int timeFrame;
                // The clock frame runs from 0 at full time to 7 near zero. For example, half of
                // 240000 ms left gives 7 * 120000 / 240000 = 3, so frame 4.
                if(timeLeft <= maxTime)
                    timeFrame = 7 - (7 * timeLeft) / maxTime;
                else
                    timeFrame = 0;
                ClipDraw.drawClipped(graphics, clockAnimationImage, 27 * timeFrame, 0, 27, clockAnimationImage.getHeight(), clockX, clockY);
            }
            int hudX = 43;
            if(circle0Image != null)
                hudX = circle0Image.getWidth();
            int hudY = (frameHeadImage.getHeight() >> 2) - 2;
            // Gem counter text, for example "7/15" on level 2.
            String ratingString = "" + gemsCollected + "/" + (level + 1) * 5;
            host.font.selectFont(2);
            host.font.setSpacer(-1);
            hudY += 4;
            hudX += 7;
            graphics.drawImage(gemsImage, hudX, hudY, 20);
            hudX += gemsImage.getWidth() + 3;
            host.font.drawString(graphics, ratingString, hudX, hudY, 20);
            String scoreString;
            // Score is zero-padded to 8 digits, for example 1234 becomes "00001234". Longer scores
            // are shown unpadded.
            int scoreLength = (scoreString = "" + score).length();
            for(int k = 0; k < 8 - scoreLength; k++)
                scoreString = "0" + scoreString;

            graphics.drawImage(moneyImage, 88, hudY, 20);
            hudX = 88 + moneyImage.getWidth() + 3;
            host.font.drawString(graphics, scoreString, hudX, hudY, 20);
        }
        // Shop-loading screen: background, frame and a centred text while state 11 waits.
        if(state == 11)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            if(MenuScreen.background != null)
                graphics.drawImage(MenuScreen.background, 0, 0, 20);
            if(frame2Image != null && frameCornersImage != null && frameImage != null)
            {
                graphics.setClip(0, 0, 176, 208);
                for(int fW = 0; fW < 176; fW += frame2Image.getWidth())
                {
                    ClipDraw.drawClipped(graphics, frame2Image, 0, 0, frame2Image.getWidth(), frame2Image.getHeight() >> 1, fW, 0);
                    ClipDraw.drawClipped(graphics, frame2Image, 0, frame2Image.getHeight() >> 1, frame2Image.getWidth(), frame2Image.getHeight() >> 1, fW, 208 - (frame2Image.getHeight() >> 1));
                }

                for(int fW = 0; fW < 208; fW += frameImage.getHeight())
                {
                    ClipDraw.drawClipped(graphics, frameImage, 0, 0, frameImage.getWidth() >> 1, frameImage.getHeight(), 0, fW);
                    ClipDraw.drawClipped(graphics, frameImage, frameImage.getWidth() >> 1, 0, frameImage.getWidth() >> 1, frameImage.getHeight(), 176 - (frameImage.getWidth() >> 1), fW);
                }

                ClipDraw.drawClipped(graphics, frameCornersImage, 0, 0, frameCornersImage.getWidth() >> 1, frameCornersImage.getHeight() >> 1, 0, 0);
                ClipDraw.drawClipped(graphics, frameCornersImage, frameCornersImage.getWidth() >> 1, 0, frameCornersImage.getWidth() >> 1, frameCornersImage.getHeight() >> 1, 176 - (frameCornersImage.getWidth() >> 1), 0);
                ClipDraw.drawClipped(graphics, frameCornersImage, 0, frameCornersImage.getHeight() >> 1, frameCornersImage.getWidth() >> 1, frameCornersImage.getHeight() >> 1, 0, 208 - (frame2Image.getHeight() >> 1));
                ClipDraw.drawClipped(graphics, frameCornersImage, frameCornersImage.getWidth() >> 1, frameCornersImage.getWidth() >> 1, frameCornersImage.getWidth() >> 1, frameCornersImage.getHeight() >> 1, 176 - (frameCornersImage.getWidth() >> 1), 208 - (frame2Image.getHeight() >> 1));
            }
            host.font.selectFont(1);
            host.font.drawString(graphics, StringTable.strings[10], 88, 104, 33);
        }
    }

    /**
     * Returns 0 to |max| - 1 from the next 32-bit draw. A max of 0 throws ArithmeticException.
     */
    public final int nextRandom(int max)
    {
        return Math.abs(random.nextInt()) % Math.abs(max);
    }

    /**
     * Starts the slide toward (col, row) unless that cell is chained. Selection is cleared so the
     * keys go back to moving the cursor.
     */
    private void startSwap(int col, int row)
    {
        if(Math.abs(bonusGrid[col][row]) >= 100) return;
        targetCol = col;
        targetRow = row;
        swapOffset = 0;
        state = 2;
        selecting = false;
    }

    /**
     * Swaps the gem and bonus of two cells and looks for lines with an 8-step timer. If one forms,
     * the cursor follows the gem to the target and true is returned. Otherwise a return slide
     * starts and false is returned.
     */
    private boolean swapGems(int x1, int y1, int x2, int y2)
    {
        byte tempGem = gemGrid[x1][y1];
        gemGrid[x1][y1] = gemGrid[x2][y2];
        gemGrid[x2][y2] = tempGem;
        byte tempBonus = bonusGrid[x1][y1];
        bonusGrid[x1][y1] = bonusGrid[x2][y2];
        bonusGrid[x2][y2] = tempBonus;
        // The first run found after this swap may fire or arm a totem.
        totemPending = true;
        if(countMatches((byte)8) > 0)
        {
            cursorCol = targetCol;
            cursorRow = targetRow;
            selecting = false;
            swapPending = false;
            return true;
        } else
        {
            // No match: animate the stones back
            totemPending = false;
            // The target stays the same cell and swapOffset restarts, so the gems slide back along
            // the same path. swapPending tells state 2 to undo the data swap at the end.
            startSwap(x2, y2);
            swapPending = true;
            return false;
        }
    }

    /**
     * Finds every horizontal and vertical run of three or more and acts on it at once. It marks
     * the run's cells with timer, collects or sets off their markers, adds score and frenzy
     * charge, decides the totem for the move, and spawns a bonus for runs longer than three.
     * Returns the total length of all runs found, so 0 means the board is settled.
     */
    public final int countMatches(byte timer)
	{
	    int matches = 0;
	    byte totemGem = -1;
	    // Fires the armed totem when the cell just swapped into is idle, has the armed colour, and
	    // sits in one of six three-in-a-row shapes through it: two to the left, one on each side,
	    // two to the right, two above, two below, or one above and one below.
	    if(activeTotem == gemGrid[targetCol][targetRow] && matchTimers[targetCol][targetRow] == 0 && ((isGemAt(targetCol - 1, targetRow, gemGrid[targetCol][targetRow]) && isGemAt(targetCol - 2, targetRow, gemGrid[targetCol][targetRow])) || (isGemAt(targetCol - 1, targetRow, gemGrid[targetCol][targetRow]) && isGemAt(targetCol + 1, targetRow, gemGrid[targetCol][targetRow])) || (isGemAt(targetCol + 1, targetRow, gemGrid[targetCol][targetRow]) && isGemAt(targetCol + 2, targetRow, gemGrid[targetCol][targetRow])) || (isGemAt(targetCol, targetRow - 1, gemGrid[targetCol][targetRow]) && isGemAt(targetCol, targetRow - 2, gemGrid[targetCol][targetRow])) || (isGemAt(targetCol, targetRow + 1, gemGrid[targetCol][targetRow]) && isGemAt(targetCol, targetRow + 2, gemGrid[targetCol][targetRow])) || (isGemAt(targetCol, targetRow - 1, gemGrid[targetCol][targetRow]) && isGemAt(targetCol, targetRow + 1, gemGrid[targetCol][targetRow]))))
	        totemGem = gemGrid[targetCol][targetRow];
	    if(activeTotem > -1 && totemGem > -1) {
	        Log.debug("totem color = " + totemGem);
	        activateTotem(activeTotem + 11);
	        totemPending = false;
	    }
	    for(int row = 0; row < 8; row++)
	    {
	        for(int col = 0; col < 8; col++)
	        {
	            int runH = 0;
	            // A run starts only on an idle cell or on one already marked with this timer, and
	            // never on a stone. runH counts the start cell itself, so a lone gem gives 1.
	            if((matchTimers[col][row] == 0 || matchTimers[col][row] == timer) && gemGrid[col][row] != 7)
	                while(col + runH <= 7 && gemGrid[col][row] == gemGrid[col + runH][row]) 
	                    runH++;
	            if(runH >= 3)
	            {
	                for(int k = 0; k < runH; k++)
	                {
	                    // -1 is a collectible gem, worth 5 points and one toward the target. Any
	                    // other marker, chains included, goes to triggerBonus with the run length,
	                    // and triggerBonus returns early for chains.
	                    if(bonusGrid[col + k][row] != 0)
	                        if(bonusGrid[col + k][row] == -1)
	                        {
	                            score += 5;
	                            gemsCollected++;
	                            bonusGrid[col + k][row] = 0;
	                        } else
	                        {
	                            triggerBonus(col + k, row, runH);
	                        }
	                    matchTimers[col + k][row] = timer;
	                }

	                // Outside frenzy, a run of n adds 100 * (n - 2) to the gauge. In frenzy, a run
	                // of 3 adds 10 * 4 / 5 = 8 star sand, shrinking by a fifth per frenzyCount (8
	                // becomes 6), and it is halved when halfFrenzyFlag is set.
	                if(frenzyOn == 0)
	                {
	                    frenzyGauge += 100 * (runH - 2);
	                } else
	                {
	                    int gain = 10 * (runH - 2) * 4 / 5 / (halfFrenzyFlag != 0 ? 2 : 1);
	                    for(int k = 0; k < frenzyCount; k++)
	                        gain = gain * 4 / 5;

	                    starSand += gain;
	                }
	                // A run of n scores (n - 2) * 10, for example 20 points for a run of 4.
	                score += (runH - 2) * 10;
	                matches += runH;
	                // Only the first run of a move decides the totem. A run in the armed colour
	                // fires it; any other run arms the totem of its own colour if that totem is
	                // bought, or disarms if not.
	                if(totemPending)
	                    if((activeTotem != -1 && activeTotem == gemGrid[col][row]) || totemGem == gemGrid[col][row])
	                    {
	                        Log.debug("totem Action");
	                        activateTotem(activeTotem + 11);
	                        totemPending = false;
	                    } else
	                    {
	                        Log.debug("totem Generation");
	                        totemCharge = 0;
	                        totemPending = false;
	                        // Colour c uses totem c + 9, for example colour 2 uses totem 11. Rank
	                        // 0 leaves nothing armed.
	                        activeTotem = totemLevel((gemGrid[col][row] + 11) - 2) > 0 ? gemGrid[col][row] : -1;
	                        Log.debug("generated");
	                        if(activeTotem != -1)
	                            Log.debug("Totem " + activeTotem);
	                    }
	                // Runs of 4 or more place a bonus on a random free cell.
	                if(runH > 3)
	                    spawnBonus(runH);
	            }
	            // Vertical runs use the same rules, starting down from each cell.
	            int runV = 0;
	            if((matchTimers[col][row] == 0 || matchTimers[col][row] == timer) && gemGrid[col][row] != 7)
	                while(row + runV <= 7 && gemGrid[col][row] == gemGrid[col][row + runV]) 
	                    runV++;
	            if(runV >= 3)
	            {
	                for(int k = 0; k < runV; k++)
	                {
	                    if(bonusGrid[col][row + k] != 0)
	                        if(bonusGrid[col][row + k] == -1)
	                        {
	                            score += 5;
	                            gemsCollected++;
	                            bonusGrid[col][row + k] = 0;
	                        } else
	                        {
	                            triggerBonus(col, row + k, runV);
	                        }
	                    matchTimers[col][row + k] = timer;
	                }

	                if(frenzyOn == 0)
	                {
	                    frenzyGauge += 100 * (runV - 2);
	                } else
	                {
	                    int gain = 10 * (runV - 2) * 4 / 5 / (halfFrenzyFlag != 0 ? 2 : 1);
	                    for(int k = 0; k < frenzyCount; k++)
	                        gain = gain * 4 / 5;

	                    starSand += gain;
	                }
	                score += (runV - 2) * 10;
	                matches += runV;
	                if(totemPending)
	                    if((activeTotem != -1 && activeTotem == gemGrid[col][row]) || totemGem == gemGrid[col][row])
	                    {
	                        Log.debug("totem Action");
	                        activateTotem(activeTotem + 11);
	                        totemPending = false;
	                    } else
	                    {
	                        Log.debug("totem Generation");
	                        totemCharge = 0;
	                        totemPending = false;
	                        activeTotem = totemLevel((gemGrid[col][row] + 11) - 2) > 0 ? gemGrid[col][row] : -1;
	                        Log.debug("generated");
	                        if(activeTotem != -1)
	                            Log.debug("Totem " + activeTotem);
	                    }
	                if(runV > 3)
	                    spawnBonus(runV);
	            }
	        }

	    }

	    // Clamp both charges here too, since a single call can add several runs and bonuses.
	    if(frenzyGauge > 1000)
	        frenzyGauge = 1000;
	    if(starSand > 1000)
	        starSand = 1000;
	    return matches;
	}

    /**
     * Drops everything above each empty cell by one row. Scanning upward, each -1 takes the cell
     * above it, together with its timer and bonus, and passes the gap up, so one call moves a
     * column's gap to the top row. For example, a gap at row 5 moves rows 0 to 4 down to 1 to 5
     * and leaves row 0 empty. Returns true if any empty cell was seen, so the caller knows to
     * refill.
     */
    public final boolean dropGems()
	{
	    boolean moved = false;
	    for(int y = 7; y >= 0; y--)
	    {
	        for(int x = 0; x < 8; x++)
	        {
	            if(matchTimers[x][y] == -1)
	            {
	                if(y > 0)
	                {
	                    gemGrid[x][y] = gemGrid[x][y - 1];
	                    matchTimers[x][y] = matchTimers[x][y - 1];
	                    matchTimers[x][y - 1] = -1;
	                    bonusGrid[x][y] = bonusGrid[x][y - 1];
	                    bonusGrid[x][y - 1] = 0;
	                }
	                moved = true;
	            }
	        }

	    }

	    return moved;
	}

    /**
     * Gives every empty top-row cell a new colour and an idle timer. Depending on level, it may
     * turn the cell into a stone or chain it. With checkBlockers, it recounts the board's gems and
     * may place a gem to collect on the new cell.
     */
    public final void refillTopRow(boolean checkBlockers) {
        for (int col = 0; col < 8; col++)
        {
            if (matchTimers[col][0] != -1)
                continue;
            bonusGrid[col][0] = 0;
            if (level < 3)
            {
                gemGrid[col][0] = (byte) (nextRandom(1000) % 5);
            } else if (level < 8)
            {
                gemGrid[col][0] = (byte) (nextRandom(1000) % 6);
            } else
            {
                gemGrid[col][0] = (byte) (nextRandom(1000) % 7);
            }
            
            // Spawn an unmatchable stone (7)
            if (level >= 13 && hazardFlag == 0)
            {
                boolean spawn;
                // About 0.5% of new cells try to become stones, plus 1 in 1000 * (level - 13)
                // above level 13. Each level caps stones at (level - 13) / 10 + 1, so levels 13 to
                // 22 allow one.
                spawn = level > 13 && nextRandom(1000 * (level - 13)) == 0 || nextRandom(1000) < 5;
                if (spawn && stoneCount < ((level - 13) / 10) + 1)
                {
                    gemGrid[col][0] = 7;
                    stoneCount++;
                }
            }
            
            // Spawn a chain
            if (gemGrid[col][0] != 7 && level >= 5)
            {
                boolean spawn;
                // About 0.25% of non-stone cells try to get a chain, plus 1 in 1000 * (level - 5)
                // above level 5. The cap is (level - 5) / 10 + 1, so levels 5 to 14 allow one.
                spawn = level > 5 && nextRandom(1000 * (level - 5)) == 0 || nextRandom(10000) < 25;
                if (spawn && chainCount < ((level - 5) / 10) + 1)
                {
                    bonusGrid[col][0] = 100;
                    chainCount++;
                }
            }
            matchTimers[col][0] = 0;
            // Gems are placed only while fewer than maxGems lie on the board, the target can still
            // use more, and the cell is not a stone. Each eligible cell then gets 0 or -1 on a
            // coin flip, which replaces whatever marker was set above.
            if (checkBlockers)
            {
                gemsOnBoard = 0;
                for (int row = 0; row < 8; row++)
                {
                    for (int c = 0; c < 8; c++)
                    {
                        if (bonusGrid[c][row] < 0)
                        {
                            gemsOnBoard++;
                        }
                    }
                }

                gemsInPlay = gemsOnBoard + gemsCollected;
                maxGems = 4 + totemLevel(8);
                if (gemsOnBoard >= maxGems || gemsInPlay >= (level + 1) * 5 || gemGrid[col][0] == 7)
                {
                    continue;
                }
                bonusGrid[col][0] = (byte) (nextRandom(2) != 1 ? 0 : -1);
            }
        }
    }

    /**
     * Places one bonus on a random free cell, one with no marker, no stone and an idle timer. The
     * type depends on run length and level, and nothing is placed before level 1.
     */
    public final void spawnBonus(int matchLength)
    {
        Log.debug("generating bonus");
        if(level < 1)
            return;
        int bonusType = 0;
        int col;
        int row;
        // Keeps drawing random cells until a free one turns up.
        do
        {
            col = nextRandom(8);
            row = nextRandom(8);
        } while(bonusGrid[col][row] != 0 || gemGrid[col][row] == 7 || matchTimers[col][row] != 0);
        // For runs of four: type 2 before level 5; types 2 or 3 at levels 5 and 6; types 2, 3 or 5
        // at level 7. From level 8, types 2, 3 and 5 each have a 2 in 7 chance and type 6 has 1 in
        // 7.
        if(matchLength == 4)
            if(level < 5)
            {
                bonusType = 2;
            } else
	        if(level < 7)
	        {
	            if(nextRandom(2) == 1)
	                bonusType = 3;
	            else
	                bonusType = 2;
	        } else
	        if(level < 8)
	        {
	            switch(nextRandom(3))
	            {
	            case 0:
	                bonusType = 2;
	                break;
	
	            case 1:
	                bonusType = 3;
	                break;
	
	            case 2:
	                bonusType = 5;
	                break;
	            }
	        } else
	        {
	            switch(nextRandom(7))
	            {
	            case 0:
	            case 1:
	                bonusType = 2;
	                break;
	
	            case 2:
	            case 3:
	                bonusType = 3;
	                break;
	
	            case 4:
	            case 5:
	                bonusType = 5;
	                break;
	            case 6:
	                bonusType = 6;
	                break;
	            }
	        }
        else
        if(level < 2)
        {
            // At level 1, a longer run falls back to the four-run choice. The cell already picked
            // is dropped and a new one is drawn.
            spawnBonus(4);
            return;
        } else
        if(level < 11)
        {
            // Levels 2 to 10 give type 4. From level 11 a coin flip gives type 4 or 7.
            bonusType = 4;
        } else
        {
            bonusType = nextRandom(2) != 1 ? 7 : 4;
        }
        bonusGrid[col][row] = (byte)bonusType;
        Log.debug("bonus generated at " + col + "," + row + " - " + bonusType);
    }

    /**
     * Runs the effect of the marker on one cell. Off-board cells and chains are ignored. The
     * marker is cleared before the effect runs, so the clearCell calls inside cannot set the same
     * cell off again, and chain reactions end. A collected gem (-1) counts toward the target and,
     * like any other marker, adds 50 charge.
     */
    public final void triggerBonus(int col, int row, int matchLength)
    {
        if(col < 0 || col > 7 || row < 0 || row > 7)
            return;
        int bonusEffect;
        if((bonusEffect = Math.abs(bonusGrid[col][row])) == 100)
            return;
        if(bonusGrid[col][row] < 0)
            gemsCollected++;
        bonusGrid[col][row] = 0;
        if(bonusEffect > 0)
            if(frenzyOn == 0)
            {
                frenzyGauge += 50;
            } else
            {
                starSand += 50;
            }
        switch(bonusEffect)
        {
        // Type 2 clears an area that grows with totem 0's rank: rank 0 is a plus of 5 cells, rank
        // 1 is the full 3x3, rank 2 adds the 4 cells two steps out (13), and rank 3 is the 5x5
        // without its corners (21).
        case 2:
            clearCell(col - 1, row);
            clearCell(col, row - 1);
            clearCell(col + 1, row);
            clearCell(col, row + 1);
            clearCell(col, row);
            if(totemLevel(bonusEffect - 2) > 0)
            {
                clearCell(col - 1, row - 1);
                clearCell(col + 1, row - 1);
                clearCell(col + 1, row + 1);
                clearCell(col - 1, row + 1);
                if(totemLevel(bonusEffect - 2) > 1)
                {
                    clearCell(col + 2, row);
                    clearCell(col - 2, row);
                    clearCell(col, row + 2);
                    clearCell(col, row - 2);
                    if(totemLevel(bonusEffect - 2) > 2)
                    {
                        clearCell(col + 2, row - 1);
                        clearCell(col + 2, row + 1);
                        clearCell(col - 2, row - 1);
                        clearCell(col - 2, row + 1);
                        clearCell(col - 1, row - 2);
                        clearCell(col - 1, row + 2);
                        clearCell(col + 1, row + 2);
                        clearCell(col + 1, row - 2);
                    }
                }
            }
            Log.debug("bonus TNT");
            return;

        // Type 3 clears lines by totem 1's rank: rank 0 clears the column from this row up, rank 1
        // the whole row only, rank 2 the column upward plus the row, and rank 3 the whole column
        // plus the row.
        case 3:
            if(totemLevel(bonusEffect - 2) != 1)
            {
                for(int j = row; j >= 0; j--)
                    clearCell(col, j);

            }
            if(totemLevel(bonusEffect - 2) > 0)
            {
                for(int i = 0; i < 8; i++)
                    clearCell(i, row);

            }
            if(totemLevel(bonusEffect - 2) == 3)
                for(int j = row; j < 8; j++)
                    clearCell(col, j);

            Log.debug("bonus LASER");
            return;

        // Type 4 builds a lightning bolt from the type-4 sprite, aimed at cells of this cell's
        // colour. At rank 0 of totem 2 each such cell has a 1 in 3 chance; from rank 1 every one
        // is hit, from rank 2 stones too, and at rank 3 the 8 neighbours as well. It then switches
        // to state 3 so the bolt plays.
        case 4:
            byte gemID = gemGrid[col][row];
            lightningEffect = new LightningBolt(this, col, row, bonusSprites[2].image, 4);
            for(int j = 0; j < 8; j++)
            {
                for(int i = 0; i < 8; i++)
                    if(totemLevel(bonusEffect - 2) == 0)
                    {
                        if(gemGrid[i][j] == gemID && nextRandom(3) == 0)
                            lightningEffect.addTarget(i, j);
                    } else
                    {
                        if(gemGrid[i][j] == gemID)
                            lightningEffect.addTarget(i, j);
                        if(totemLevel(bonusEffect - 2) > 1 && gemGrid[i][j] == 7)
                            lightningEffect.addTarget(i, j);
                        if(totemLevel(bonusEffect - 2) == 3)
                        {
                            lightningEffect.addTarget(col - 1, row);
                            lightningEffect.addTarget(col, row - 1);
                            lightningEffect.addTarget(col + 1, row);
                            lightningEffect.addTarget(col, row + 1);
                            lightningEffect.addTarget(col - 1, row - 1);
                            lightningEffect.addTarget(col + 1, row - 1);
                            lightningEffect.addTarget(col + 1, row + 1);
                            lightningEffect.addTarget(col - 1, row + 1);
                        }
                    }

            }

            stateTick = 0;
            state = 3;
            Log.debug("bonus LIGHTNING");
            return;

        // Type 7 shows the swaps that make lines right away.
        case 7:
            updateHints(false);
            return;

        case 5:
            // Type 5 adds 10 s plus 5 s per rank of totem 3, for example 20000 ms at rank 2.
            timeLeft += 10000 + totemLevel(bonusEffect - 2) * 5000;
            Log.debug("bonus TIME");
            return;

        // Type 6 scores the match length times 3, 5, 7 or 10 points by totem 4's rank. For
        // example, a run of 5 at rank 2 gives 35, or 70 with doubleScore.
        case 6:
            if(doubleScore)
                matchLength *= 2;
            int scorePerGem = 0;
            switch(totemLevel(bonusEffect - 2))
            {
            case 0:
                scorePerGem = 3;
                break;

            case 1:
                scorePerGem = 5;
                break;

            case 2:
                scorePerGem = 7;
                break;

            case 3:
                scorePerGem = 10;
                break;
            }
            score += matchLength * scorePerGem;
            Log.debug("bonus SCORE");
            return;
        }
    }

    /**
     * Gems collected plus cells still holding one.
     */
    private int countGemsInPlay()
    {
        int gems = gemsCollected;
        for(int row = 0; row < 8; row++)
        {
            for(int col = 0; col < 8; col++)
                if(bonusGrid[col][row] < 0)
                    gems++;

        }

        return gems;
    }

    /**
     * Places up to count gems on random cells with no marker and no stone. The count is capped by
     * countGemsInPlay, so after the board's gems are collected, 3 collected gems limit
     * spawnGems(5) to 3.
     */
    private void spawnGems(int count)
    {
        int spawned = 0;
        count = Math.min(count, countGemsInPlay());
        while(spawned < count) 
        {
            int col = nextRandom(8);
            int row = nextRandom(8);
            if(bonusGrid[col][row] == 0 && gemGrid[col][row] != 7)
            {
                bonusGrid[col][row] = -1;
                gemsOnBoard++;
                spawned++;
            }
        }
    }

    /**
     * Runs the effect of totem id, where 11 + colour is the totem for gem colour 0 to 6, at the
     * strength of its bought rank (totemLevels[id - 2]). activeTotem is cleared first. Most rank 3
     * and 4 totems re-arm themselves on their first use, setting totemCharge to 1, and run a
     * stronger effect on the next use.
     */
    public final void activateTotem(int id)
    {
        Log.debug("totem start");
        Log.debug("totem number " + id);
        activeTotem = -1;
        switch(id)
        {
        case 11:
            // Totem 11 always sets off and clears 6 random cells first, then adds more by rank.
            // triggerBonus runs any bonus in a cell first, so clearCell then only starts its
            // explosion or removes its chain.
            for(int j = 0; j < 6; j++)
            {
                int col = nextRandom(8);
                int row = nextRandom(8);
                triggerBonus(col, row, 1);
                clearCell(col, row);
            }

            switch(totemLevel(id - 2))
            {
            case 1:
                for(int j = 0; j < 2; j++)
                {
                    // nextRandom(7) keeps col + 1 and row + 1 on the board, so every 2x2 block
                    // fits.
                    int col = nextRandom(7);
                    int row = nextRandom(7);
                    triggerBonus(col, row, 1);
                    clearCell(col, row);
                    triggerBonus(col + 1, row, 1);
                    clearCell(col + 1, row);
                    triggerBonus(col, row + 1, 1);
                    clearCell(col, row + 1);
                    triggerBonus(col + 1, row + 1, 1);
                    clearCell(col + 1, row + 1);
                }

                totemCharge = 0;
                break;

            case 2:
                for(int j = 0; j < 4; j++)
                {
                    int col = nextRandom(7);
                    int row = nextRandom(7);
                    triggerBonus(col, row, 1);
                    clearCell(col, row);
                    triggerBonus(col + 1, row, 1);
                    clearCell(col + 1, row);
                    triggerBonus(col, row + 1, 1);
                    clearCell(col, row + 1);
                    triggerBonus(col + 1, row + 1, 1);
                    clearCell(col + 1, row + 1);
                }

                totemCharge = 0;
                break;

            case 3:
                // Rank 3, first use: two 2x2 blocks, then the totem stays armed for a second use.
                if(totemCharge == 0)
                {
                    for(int j = 0; j < 2; j++)
                    {
                        int col = nextRandom(7);
                        int row = nextRandom(7);
                        triggerBonus(col, row, 1);
                        clearCell(col, row);
                        triggerBonus(col + 1, row, 1);
                        clearCell(col + 1, row);
                        triggerBonus(col, row + 1, 1);
                        clearCell(col, row + 1);
                        triggerBonus(col + 1, row + 1, 1);
                        clearCell(col + 1, row + 1);
                    }

                    activeTotem = id - 11;
                    totemCharge++;
                    break;
                }
                // Rank 3, second use: two 2x2 blocks plus two plus shapes. Plus shapes use the
                // full board range, and the bounds checks in triggerBonus and clearCell drop their
                // off-board arms.
                for(int j = 0; j < 2; j++)
                {
                    int col = nextRandom(7);
                    int row = nextRandom(7);
                    triggerBonus(col, row, 1);
                    clearCell(col, row);
                    triggerBonus(col + 1, row, 1);
                    clearCell(col + 1, row);
                    triggerBonus(col, row + 1, 1);
                    clearCell(col, row + 1);
                    triggerBonus(col + 1, row + 1, 1);
                    clearCell(col + 1, row + 1);
                }

                for(int j = 0; j < 2; j++)
                {
                    int col = nextRandom(8);
                    int row = nextRandom(8);
                    triggerBonus(col, row, 1);
                    clearCell(col, row);
                    triggerBonus(col, row - 1, 1);
                    clearCell(col, row - 1);
                    triggerBonus(col, row + 1, 1);
                    clearCell(col, row + 1);
                    triggerBonus(col + 1, row, 1);
                    clearCell(col + 1, row);
                    triggerBonus(col - 1, row, 1);
                    clearCell(col - 1, row);
                }

                totemCharge = 0;
                break;

            case 4:
                // Rank 4 clears four plus shapes and re-arms on every use.
                for(int j = 0; j < 4; j++)
                {
                    int col = nextRandom(8);
                    int row = nextRandom(8);
                    triggerBonus(col, row, 1);
                    clearCell(col, row);
                    triggerBonus(col, row - 1, 1);
                    clearCell(col, row - 1);
                    triggerBonus(col, row + 1, 1);
                    clearCell(col, row + 1);
                    triggerBonus(col + 1, row, 1);
                    clearCell(col + 1, row);
                    triggerBonus(col - 1, row, 1);
                    clearCell(col - 1, row);
                }

                activeTotem = id - 11;
                totemCharge++;
                break;
            }
            break;

        case 12:
            // Totem 12 clears every stone. Rank 3 first also clears each stone's four neighbours
            // and re-arms. On its second use it sets hazardFlag, so no new stones spawn for the
            // rest of the level.
            switch(totemLevel(id - 2))
            {
            case 1:
                for(int i = 0; i < 8; i++)
                {
                    for(int j = 0; j < 8; j++)
                        if(gemGrid[i][j] == 7)
                            clearCell(i, j);

                }

                totemCharge = 0;
                break;

            case 2:
                for(int i = 0; i < 8; i++)
                {
                    for(int j = 0; j < 8; j++)
                        if(gemGrid[i][j] == 7)
                            clearCell(i, j);

                }

                if(totemCharge == 1)
                {
                    hazardFlag = 1;
                    totemCharge = 0;
                }
                break;

            case 3:
                if(totemCharge == 0)
                {
                    for(int i = 0; i < 8; i++)
                        for(int j = 0; j < 8; j++)
                            if(gemGrid[i][j] == 7)
                            {
                                clearCell(i, j);
                                clearCell(i + 1, j);
                                clearCell(i, j + 1);
                                clearCell(i - 1, j);
                                clearCell(i, j - 1);
                            }

                    activeTotem = id - 11;
                    totemCharge++;
                    break;
                }
                for(int i = 0; i < 8; i++)
                {
                    for(int j = 0; j < 8; j++)
                        if(gemGrid[i][j] == 7)
                            clearCell(i, j);

                }

                hazardFlag = 1;
                totemCharge = 0;
                break;
            }
            break;
        case 13:
            // Totem 13 collects every gem on the board, worth 5 points each and counted toward the
            // target. Higher ranks then scatter new gems (5; 6 then 8; 10 then 12), and their
            // second use also removes every chain.
            switch(totemLevel(id - 2))
            {
            case 1:
                for(int i = 0; i < 8; i++)
                    for(int j = 0; j < 8; j++)
                    {
                        if(bonusGrid[j][i] < 0)
                        {
                            score += 5;
                            gemsCollected++;
                            bonusGrid[j][i] = 0;
                        }
                    }

                totemCharge = 0;
                break;

            case 2:
                for(int i = 0; i < 8; i++)
                {
                    for(int j = 0; j < 8; j++)
                    {
                        if(bonusGrid[j][i] < 0)
                        {
                            score += 5;
                            gemsCollected++;
                            bonusGrid[j][i] = 0;
                        }
                    }

                }

                totemCharge = 0;
                spawnGems(5);
                break;

            case 3:
                for(int i = 0; i < 8; i++)
                {
                    for(int j = 0; j < 8; j++)
                    {
                        if(bonusGrid[j][i] < 0)
                        {
                            score += 5;
                            gemsCollected++;
                            bonusGrid[j][i] = 0;
                        }
                    }

                }

                if(totemCharge == 0)
                {
                    spawnGems(6);
                    activeTotem = id - 11;
                    totemCharge++;
                } else
                {
                    spawnGems(8);
                    for(int i = 0; i < 8; i++)
                    {
                        for(int j = 0; j < 8; j++)
                            if(Math.abs(bonusGrid[i][j]) == 100)
                                clearCell(i, j);

                    }

                    totemCharge = 0;
                }
                break;

            case 4:
                for(int i = 0; i < 8; i++)
                {
                    for(int j = 0; j < 8; j++)
                    {
                        if(bonusGrid[j][i] < 0)
                        {
                            score += 5;
                            gemsCollected++;
                            bonusGrid[j][i] = 0;
                        }
                    }

                }

                if(totemCharge == 0)
                {
                    spawnGems(10);
                    activeTotem = id - 11;
                    totemCharge++;
                } else
                {
                    spawnGems(12);
                    for(int i = 0; i < 8; i++)
                    {
                        for(int j = 0; j < 8; j++)
                            if(Math.abs(bonusGrid[i][j]) == 100)
                                clearCell(i, j);

                    }

                    totemCharge = 0;
                }
                break;
            }
            break;
        case 14:
            // Totem 14 adds time: 30 s at rank 1, 45 s at rank 2, 45 then 60 s at rank 3, and 60
            // then 90 s at rank 4.
            switch(totemLevel(id - 2))
            {
            case 1:
                timeLeft += 30000;
                totemCharge = 0;
                break;

            case 2:
                timeLeft += 45000;
                totemCharge = 0;
                break;

            case 3:
                if(totemCharge == 0)
                {
                    timeLeft += 45000;
                    activeTotem = id - 11;
                    totemCharge++;
                } else
                {
                    timeLeft += 60000;
                    totemCharge = 0;
                }
                break;

            case 4:
                if(totemCharge == 0)
                {
                    timeLeft += 60000;
                    activeTotem = id - 11;
                    totemCharge++;
                } else
                {
                    timeLeft += 90000;
                    totemCharge = 0;
                }
                break;
            }
            break;
        case 15:
            // Totem 15 repaints random cells with one new colour from 0 to 6. Cells holding colour
            // 4 or the colour under the cursor are skipped.
            int newGem = nextRandom(7);
            byte cursorGem = gemGrid[cursorCol][cursorRow];
            int count = 0;
            // At most 64 random picks, so the loop ends even when too few cells qualify. Fewer
            // cells than the target may change.
            int runs = 64;
            switch(totemLevel(id - 2))
            {
            case 1:
                while(count < 6 && runs > 0) 
                {
                    runs--;
                    int col = nextRandom(8);
                    int row = nextRandom(8);
                    if(gemGrid[col][row] != 4 && gemGrid[col][row] != cursorGem)
                    {
                        gemGrid[col][row] = (byte)newGem;
                        count++;
                    }
                }
                totemCharge = 0;
                break;

            case 2:
                while(count < 9 && runs > 0) 
                {
                    runs--;
                    int col = nextRandom(8);
                    int row = nextRandom(8);
                    if(gemGrid[col][row] != 4 && gemGrid[col][row] != cursorGem)
                    {
                        gemGrid[col][row] = (byte)newGem;
                        count++;
                    }
                }
                totemCharge = 0;
                break;

            case 3:
                if(totemCharge == 0)
                {
                    while(count < 10 && runs > 0) 
                    {
                        runs--;
                        int col = nextRandom(8);
                        int row = nextRandom(8);
                        if(gemGrid[col][row] != 4 && gemGrid[col][row] != cursorGem)
                        {
                            gemGrid[col][row] = (byte)newGem;
                            count++;
                        }
                    }
                    activeTotem = id - 11;
                    totemCharge++;
                } else
                {
                    while(count < 12 && runs > 0) 
                    {
                        runs--;
                        int col = nextRandom(8);
                        int row = nextRandom(8);
                        if(gemGrid[col][row] != 4 && gemGrid[col][row] != cursorGem)
                        {
                            gemGrid[col][row] = (byte)newGem;
                            count++;
                        }
                    }
                    totemCharge = 0;
                }
                break;

            case 4:
                if(totemCharge == 0)
                {
                    while(count < 11 && runs > 0) 
                    {
                        runs--;
                        int col = nextRandom(8);
                        int row = nextRandom(8);
                        if(gemGrid[col][row] != 4 && gemGrid[col][row] != cursorGem)
                        {
                            gemGrid[col][row] = (byte)newGem;
                            count++;
                        }
                    }
                    activeTotem = id - 11;
                    totemCharge++;
                } else
                {
                    while(count < 15 && runs > 0) 
                    {
                        runs--;
                        int col = nextRandom(8);
                        int row = nextRandom(8);
                        if(gemGrid[col][row] != 4 && gemGrid[col][row] != cursorGem)
                        {
                            gemGrid[col][row] = (byte)newGem;
                            count++;
                        }
                    }
                    totemCharge = 0;
                }
                break;
            }
            break;
        case 16:
            // Totem 16 adds score: 1000 or 1500 at ranks 1 and 2. Ranks 3 and 4 also start frenzy,
            // with 2000 then 2500 points and 2500 then 3000 points.
            switch(totemLevel(id - 2))
            {
            case 1:
                score += 1000;
                totemCharge = 0;
                break;

            case 2:
                score += 1500;
                totemCharge = 0;
                break;

            case 3:
                if(totemCharge == 0)
                {
                    score += 2000;
                    frenzyOn = 1;
                    frenzyGauge = 0;
                    activeTotem = id - 11;
                    totemCharge++;
                } else
                {
                    score += 2500;
                    frenzyOn = 1;
                    frenzyGauge = 0;
                    totemCharge = 0;
                }
                break;

            case 4:
                if(totemCharge == 0)
                {
                    score += 2500;
                    frenzyOn = 1;
                    frenzyGauge = 0;
                    activeTotem = id - 11;
                    totemCharge++;
                } else
                {
                    score += 3000;
                    frenzyOn = 1;
                    frenzyGauge = 0;
                    totemCharge = 0;
                }
                break;
            }
            break;
        case 17:
            // Totem 17 places bonuses. A call with 5 uses the long-run table, which from level 11
            // can give type 7.
            switch(totemLevel(id - 2))
            {
            case 1:
                spawnBonus(4);
                totemCharge = 0;
                break;

            case 2:
                spawnBonus(4);
                spawnBonus(4);
                totemCharge = 0;
                break;

            case 3:
                if(totemCharge == 0)
                {
                    spawnBonus(4);
                    spawnBonus(4);
                    activeTotem = id - 11;
                    totemCharge++;
                } else
                {
                    spawnBonus(4);
                    spawnBonus(5);
                    totemCharge = 0;
                }
                break;

            case 4:
                spawnBonus(4);
                spawnBonus(5);
                totemCharge = 0;
                break;
            }
            break;
        }
        Log.debug("totem finish");
    }

    /**
     * True only for an on-board cell holding gemID. Off-board positions give false, so the pattern
     * tests need no range checks.
     */
    public final boolean isGemAt(int col, int row, byte gemID)
    {
        if(col < 0 || col > 7 || row < 0 || row > 7)
            return false;
        if(gemGrid[col][row] == gemID)
            return true;
        else
            return false;
    }

    /**
     * Stars already spent on totem ranks. The shop header adds the unspent ones to this.
     */
    public final int totalStars()
    {
        int total = 0;
        for(int i = 0; i < totemLevels.length; i++)
            total += totemLevels[i];

        return total;
    }

    /**
     * Reports whether play can go on. Any cell still exploding counts as a move, because the board
     * may yet change. Otherwise it looks for one of 16 three-cell shapes around each movable gem
     * that a single swap would turn into a line, skipping stones and chained cells as the anchor
     * gem.
     */
    public final boolean hasPossibleMove()
    {
        for(int col = 0; col < 8; col++)
        {
            for(int row = 0; row < 8; row++)
            {
                if(matchTimers[col][row] > 0)
                    return true;
                if(gemGrid[col][row] == 7 || bonusGrid[col][row] == 100)
                	continue;
                byte gem = gemGrid[col][row];
                // For example, the same colour at (c, r), (c, r + 2) and (c, r + 3): swapping (c,
                // r) down into row r + 1 makes a vertical line.
                if(isGemAt(col, row + 2, gem) && isGemAt(col, row + 3, gem))
                    return true;
                if(isGemAt(col, row + 1, gem) && isGemAt(col, row + 3, gem))
                    return true;
                if(isGemAt(col + 1, row, gem) && isGemAt(col + 3, row, gem))
                    return true;
                if(isGemAt(col + 2, row, gem) && isGemAt(col + 3, row, gem))
                    return true;
                if(isGemAt(col + 1, row, gem) && isGemAt(col + 2, row + 1, gem))
                    return true;
                if(isGemAt(col - 2, row + 1, gem) && isGemAt(col - 1, row + 1, gem))
                    return true;
                if(isGemAt(col - 1, row + 1, gem) && isGemAt(col + 1, row, gem))
                    return true;
                if(isGemAt(col + 1, row + 1, gem) && isGemAt(col + 2, row + 1, gem))
                    return true;
                if(isGemAt(col + 1, row + 1, gem) && isGemAt(col + 1, row + 2, gem))
                    return true;
                if(isGemAt(col - 1, row + 1, gem) && isGemAt(col - 1, row + 2, gem))
                    return true;
                if(isGemAt(col, row + 1, gem) && isGemAt(col + 1, row + 2, gem))
                    return true;
                if(isGemAt(col, row + 1, gem) && isGemAt(col - 1, row + 2, gem))
                    return true;
                if(isGemAt(col + 1, row + 1, gem) && isGemAt(col + 2, row, gem))
                    return true;
                if(isGemAt(col - 1, row + 1, gem) && isGemAt(col + 1, row + 1, gem))
                    return true;
                if(isGemAt(col - 1, row + 1, gem) && isGemAt(col, row + 2, gem))
                    return true;
                if(isGemAt(col + 1, row + 1, gem) && isGemAt(col, row + 2, gem))
                    return true;
            }

        }

        return false;
    }

    /**
     * Marks the two cells whose swap makes a line, and records that a hint was found.
     */
    private void markPair(int col1, int row1, int col2, int row2)
    {
        highlightGrid[col1][row1] = 1;
        highlightGrid[col2][row2] = 1;
        matchFound = true;
    }

    /**
     * Marks swap pairs using the same 16 shapes as hasPossibleMove. With oneOnly, the scan stops
     * after the first cell that yields any pair; otherwise every pair is marked. A new hint lasts
     * 20 s plus 5 s per rank of totem 5, but only when none is showing, so repeated calls do not
     * extend it.
     */
    public final void updateHints(boolean oneOnly)
    {
        matchFound = false;
        for(int row = 0; row < 8; row++)
        {
            for(int col = 0; col < 8; col++)
                highlightGrid[col][row] = 0;

        }

        for(int row = 0; row < 8; row++)
        {
            for(int col = 0; col < 8; col++)
            {
                if(gemGrid[col][row] != 7 && bonusGrid[col][row] != 100)
                {
                    byte gem = gemGrid[col][row];
                    // For example, this shape marks (c, r) and (c, r + 1), the two cells to swap.
                    if(isGemAt(col, row + 2, gem) && isGemAt(col, row + 3, gem))
                        markPair(col, row, col, row + 1);
                    if(isGemAt(col, row + 1, gem) && isGemAt(col, row + 3, gem))
                        markPair(col, row + 2, col, row + 3);
                    if(isGemAt(col + 1, row, gem) && isGemAt(col + 3, row, gem))
                        markPair(col + 2, row, col + 3, row);
                    if(isGemAt(col + 2, row, gem) && isGemAt(col + 3, row, gem))
                        markPair(col, row, col + 1, row);
                    if(isGemAt(col + 1, row, gem) && isGemAt(col + 2, row + 1, gem))
                        markPair(col + 2, row, col + 2, row + 1);
                    if(isGemAt(col - 2, row + 1, gem) && isGemAt(col - 1, row + 1, gem))
                        markPair(col, row, col, row + 1);
                    if(isGemAt(col - 1, row + 1, gem) && isGemAt(col + 1, row, gem))
                        markPair(col - 1, row, col - 1, row + 1);
                    if(isGemAt(col + 1, row + 1, gem) && isGemAt(col + 2, row + 1, gem))
                        markPair(col, row, col, row + 1);
                    if(isGemAt(col + 1, row + 1, gem) && isGemAt(col + 1, row + 2, gem))
                        markPair(col, row, col + 1, row);
                    if(isGemAt(col - 1, row + 1, gem) && isGemAt(col - 1, row + 2, gem))
                        markPair(col, row, col - 1, row);
                    if(isGemAt(col, row + 1, gem) && isGemAt(col + 1, row + 2, gem))
                        markPair(col, row + 2, col + 1, row + 2);
                    if(isGemAt(col, row + 1, gem) && isGemAt(col - 1, row + 2, gem))
                        markPair(col - 1, row + 2, col, row + 2);
                    if(isGemAt(col + 1, row + 1, gem) && isGemAt(col + 2, row, gem))
                        markPair(col + 1, row, col + 1, row + 1);
                    if(isGemAt(col - 1, row + 1, gem) && isGemAt(col + 1, row + 1, gem))
                        markPair(col, row, col, row + 1);
                    if(isGemAt(col - 1, row + 1, gem) && isGemAt(col, row + 2, gem))
                        markPair(col - 1, row + 1, col, row + 1);
                    if(isGemAt(col + 1, row + 1, gem) && isGemAt(col, row + 2, gem))
                        markPair(col, row + 1, col + 1, row + 1);
                }
                if(matchFound && oneOnly)
                    break;
            }

            if(matchFound && oneOnly)
                break;
        }

        // For example, rank 2 of totem 5 gives 30000 ms.
        if(hintTimer == 0L)
            hintTimer += 20000 + totemLevel(5) * 5000;
    }

    /**
     * Starts the explosion of one cell, first setting off any bonus or collecting any gem it
     * holds. Off-board cells are ignored, which lets callers pass neighbours at the edge.
     */
    public final void clearCell(int col, int row)
    {
        if(col < 0 || col >= 8 || row < 0 || row >= 8)
            return;
        if(Math.abs(bonusGrid[col][row]) < 100)
        {
            if(bonusGrid[col][row] != 0)
                triggerBonus(col, row, 4);
            // Timer 8 starts the explosion. updateGame counts it down and then empties the cell.
            matchTimers[col][row] = 8;
        } else
        {
            // A chained cell only loses its chain
            bonusGrid[col][row] = 0;
        }
    }

    /**
     * -1 leaves the state unchanged, so callers can pass it to mean no change.
     */
    public final void setState(int s)
    {
        if(s != -1)
            state = s;
    }

    /**
     * Loads a resource image after asking for garbage collection. On failure it logs and returns
     * null, so callers that dereference the result need that resource to exist.
     */
    public static final Image loadImage(String resource)
    {
        try
        {
            System.gc();
            return Image.createImage(resource);
        }
        catch(Exception e)
        {
            Log.debug("Error loading [" + resource + "] = " + e);
        }
        return null;
    }

}
