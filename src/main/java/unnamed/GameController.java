/*
 * Runs the game's single scene. The constructor loads strings, fonts, images and music, restores
 * saved progress and opens the main menu. menuShown sends each tick and paint either to MenuScreen
 * or to TotemGame; enterScreen and showGame switch between the two and start or stop the music.
 * Progress goes to record 1 of one record store on pause and on reset. It is read back once, in
 * the constructor, in the same field order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

// The game's scene: owns the menus and the play, and passes ticks and paints to whichever shows.
public final class GameController extends Scene {

    public ResourceInfo font;
    public int marginX;
    public int marginY;
    /**
     * The row of highScores just set, or -1; MenuScreen highlights that row and adds the
     * new-record line when it is above -1.
     */
    public int newRecordIndex = -1;
    public int[] highScores = new int[10];
    /**
     * Set when the phone's screen interrupts play, so that continueGame resumes the running level
     * instead of loading the saved one.
     */
    public boolean pendingResume;
    public boolean progressSaved;
    public boolean menuShown;
    public TotemGame game;
    public MenuScreen menu;
    private SoundPlayer music;

    public GameController(GameCanvas canvas) {
        super(canvas);
        try {
            StringTable.load("/lang.bin");
        } catch (IOException e) {
            Log.error(e.toString());
        }
        Crc32.init();
        font = new ResourceInfo();
        // Selecting 2 and then 1 caches both fonts and leaves font 1 selected for the menus.
        font.selectFont(2);
        font.selectFont(1);
        game = new TotemGame(this, canvas);
        game.loadFrameImages();
        ListScreen.background = TotemGame.loadImage("/img/background.png");
        BasicSprite.scrollArrowImage = TotemGame.scrollArrowImage;
        music = new SoundPlayer(MusicTracks.paths, MusicTracks.types, MusicTracks.enabled);
        music.load(0);
        // Must come after game is built, since it writes game's fields, and before the menu, whose
        // main screen shows Continue from progressSaved.
        loadProgress();
        menu = new MenuScreen(this);
        enterScreen(MenuScreen.MAIN_MENU, 0);
    }

    public final void enterScreen(int screen, int param) {
        Log.debug("enterScreen " + screen + ", " + param);
        menuShown = true;
        menu.showScreen(screen, param);
        music.play(0, -1);
    }

    public final void showGame(int state) {
        menuShown = false;
        music.stop(0);
        game.setState(state);
    }

    public final void newGame() {
        pendingResume = false;
        progressSaved = true;
        game.startNewGame();
    }

    public final void continueGame() {
        if (pendingResume) {
            pendingResume = false;
            game.resumeGame();
        } else {
            game.loadSavedGame();
            game.setState(0);
        }
        showGame(-1);
    }

    public final void resetGame() {
        Log.debug("resetGame");
        pendingResume = false;
        progressSaved = false;
        game.level = 0;
        game.bestScore = 0;
        game.savedStarSand = 0;
        game.shopStars = 0;
        for (int i = 0; i < TotemGame.totemLevels.length; i++) {
            TotemGame.totemLevels[i] = 0;
        }
        saveProgress();
        enterScreen(MenuScreen.MAIN_MENU, 0);
    }

    public final void update(long delta) {
        if (menuShown) {
            menu.update(delta);
        } else {
            game.updateGame(delta);
        }
    }

    public final void paint(Graphics g) {
        // Centres the 176 by 208 area, since the subtraction binds before the shift: a 240 by 320
        // screen gives marginX (240-176)>>1 = 32 and marginY 56.
        marginX = canvas.getWidth() - 176 >> 1;
        marginY = canvas.getHeight() - 208 >> 1;
        g.setColor(0);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        g.translate(marginX, marginY);
        if (menuShown) {
            menu.paint(g);
        } else {
            game.paintGame(g);
        }
        g.translate(-marginX, -marginY);
    }

    // The phone's own screen comes over the game: play pauses into the pause menu.
    public final void hide() {
        // Pauses only while play shows; screen 29 lists the main menu's rows, and Continue is
        // among them because pendingResume is now set.
        if (!menuShown && game.isInGame()) {
            pendingResume = true;
            enterScreen(29, 0);
        }
        music.stop(0);
    }

    public final void show() {
        if (menuShown) {
            music.replay();
        }
    }

    public final void pause() {
        saveProgress();
    }

    /**
     * The bytes are built before the store opens. Record 1 is added the first time and overwritten
     * afterwards. Any failure is logged and the save is dropped.
     */
    private void saveProgress() {
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(progressSaved);
            out.writeInt(game.level);
            out.writeInt(game.bestScore);
            out.writeInt(game.savedStarSand);
            out.writeInt(game.shopStars);
            // Written raw, with no length, so loadProgress reads back exactly as many bytes as the
            // array holds.
            out.write(TotemGame.totemLevels);
            for (int i = 0; i < highScores.length; i++) {
                out.writeInt(highScores[i]);
            }
            byte[] data = bytes.toByteArray();
            store = RecordStore.openRecordStore("progress", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            Log.debug("progress saved, level " + game.level);
        } catch (Exception e) {
            Log.debug("saveProgress: " + e);
            try {
                store.closeRecordStore();
            } catch (Exception notOpen) {
            }
        }
    }

    private void loadProgress() {
        try {
            RecordStore store = RecordStore.openRecordStore("progress", true);
            if (store.getNumRecords() > 0) {
                // A record that ends early throws partway, leaving the fields read so far changed
                // and the rest as they were.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                progressSaved = in.readBoolean();
                game.level = in.readInt();
                game.bestScore = in.readInt();
                game.savedStarSand = in.readInt();
                game.shopStars = in.readInt();
                in.readFully(TotemGame.totemLevels);
                for (int i = 0; i < highScores.length; i++) {
                    highScores[i] = in.readInt();
                }
                Log.debug("progress loaded, level " + game.level);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            Log.debug("loadProgress: " + e);
        }
    }
}
