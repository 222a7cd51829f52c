package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs the MIDlet once in MicroEmulator's headless phone, as the phone runs it, and reaches its
// objects by reflection: they come from MicroEmulator's class loader, not the test's.
public final class Phone {

    /**
     * Key codes as the canvas receives them.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public static Object canvas;
    public static Object controller;
    public static Object game;
    public static int startScreen;
    public static int startItems;

    public interface Check {
        boolean ok() throws Exception;
    }

    static {
        try {
            // Runs once, when a test first uses this class, so all test classes share one running
            // MIDlet; a failure here makes the class unusable.
            start();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void start() throws Exception {
        Headless.main(new String[]{"ru.lanvetia.general.MIDlet"});
        reach();
        Object menu = get(controller, "menu");
        // Taken right after start, before any test changes the screen.
        startScreen = (Integer) get(menu, "selected");
        startItems = items();
    }

    // The phone starts the MIDlet anew, in a new class loader, with the record stores it keeps.
    public static void restart() throws Exception {
        // After Exit the current MIDlet is the phone's launcher.
        MIDlet launcher = (MIDlet) MIDletBridge.getCurrentMIDlet();
        waitUntil("the phone shows its launcher", () -> Display.getDisplay(launcher).getCurrent() != null
                && Display.getDisplay(launcher).getCurrent().isShown());
        Object emulator = MIDletBridge.getMicroEmulator();
        emulator.getClass().getMethod("initMIDlet", boolean.class).invoke(emulator, true);
        // The static fields still hold objects of the ended MIDlet, so they are fetched again.
        reach();
        waitUntil("the phone shows the game", () -> ((Displayable) canvas).isShown());
    }

    private static void reach() throws Exception {
        // On restart the field still holds the old canvas, so waiting for a different one waits
        // for the new MIDlet's; on the first start it is null.
        waitUntil("the MIDlet shows its canvas", () -> midlet() != null
                && Display.getDisplay(midlet()).getCurrent() != null && Display.getDisplay(midlet()).getCurrent() != canvas);
        canvas = Display.getDisplay(midlet()).getCurrent();
        controller = get(canvas, "currentScene");
        game = get(controller, "game");
    }

    // Our MIDlet while it runs; null once it has ended and the phone shows its launcher.
    public static MIDlet midlet() {
        Object current = MIDletBridge.getCurrentMIDlet();
        // Compared by name: the class comes from MicroEmulator's loader, so the test cannot name
        // it in an instanceof.
        return current != null && current.getClass().getName().equals("ru.lanvetia.general.MIDlet") ? (MIDlet) current : null;
    }

    public static int items() throws Exception {
        return (Integer) call(get(get(controller, "menu"), "items"), "size");
    }

    public static Class type(String name) throws Exception {
        // Loaded from the canvas's loader, which after a restart is the new one.
        return Class.forName("unnamed." + name, true, canvas.getClass().getClassLoader());
    }

    private static Field field(Class type, String name) throws Exception {
        // getDeclaredFields covers one class only, so superclasses are walked; the first match
        // found in a subclass hides one of the same name above it.
        for (Class c = type; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    // A field of an object, or a static field when target is a Class.
    public static Object get(Object target, String name) throws Exception {
        Class type = target instanceof Class ? (Class) target : target.getClass();
        return field(type, name).get(target instanceof Class ? null : target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        Class type = target instanceof Class ? (Class) target : target.getClass();
        field(type, name).set(target instanceof Class ? null : target, value);
    }

    public static int getInt(Object target, String name) throws Exception {
        // Through Number, so byte, short and int fields all read.
        return ((Number) get(target, name)).intValue();
    }

    public static Object call(Object target, String name, Object... args) throws Exception {
        Class type = target instanceof Class ? (Class) target : target.getClass();
        for (Class c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Matches on name and argument count only; among overloads with equal counts the
                // first found is called. Boxed arguments are unboxed by invoke, e.g. FIRE for
                // keyPressed(int).
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    // A key as the phone's window hands it to the canvas: pressed, held for a few frames, released.
    public static void press(int... keys) throws Exception {
        for (int key : keys) {
            call(canvas, "keyPressed", key);
            // The counter back at zero means a frame has consumed the press.
            waitUntil("a frame takes the key", () -> getInt(canvas, "pressedKeys") == 0);
            // Held for 60 ms, across a few frames.
            Thread.sleep(60);
            call(canvas, "keyReleased", key);
            waitUntil("a frame takes its release", () -> getInt(canvas, "releasedKeys") == 0);
        }
    }

    public static void waitUntil(String what, Check check) throws Exception {
        // Gives up after 8 seconds, polling every 20 ms; exceptions from the check pass straight
        // through.
        long end = System.currentTimeMillis() + 8000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            Thread.sleep(20);
        }
    }

    // Stops the game loop at its next frame, as the phone's hideNotify does, so a test can set up state.
    public static void freeze() throws Exception {
        call(call(type("GameLoop"), "getPaintLock"), "reset");
        // Gives the frame in progress time to reach the lock.
        Thread.sleep(150);
    }

    public static void thaw() throws Exception {
        // Each freeze needs this, otherwise the loop stays stopped and every later wait times out.
        call(call(type("GameLoop"), "getPaintLock"), "signal");
    }

    public static boolean menuShown() throws Exception {
        return (Boolean) get(controller, "menuShown");
    }

    public static int screen() throws Exception {
        return getInt(get(controller, "menu"), "selected");
    }

    public static int state() throws Exception {
        return getInt(game, "state");
    }

    public static void waitForScreen(int screen) throws Exception {
        // A menu can be shown before its items are built, hence items() > 0; the short sleep lets
        // the screen settle.
        waitUntil("screen " + screen + " shows", () -> menuShown() && screen() == screen && items() > 0);
        Thread.sleep(50);
    }

    public static void waitForPlay(int state) throws Exception {
        waitUntil("play in state " + state, () -> !menuShown() && state() == state);
    }

    public static byte[][] grid(String name) throws Exception {
        return (byte[][]) get(type("TotemGame"), name);
    }

    // A board with no line: two gems a row, two a column, alternating, no bonuses; one move, on the bottom row.
    public static void plainBoard() throws Exception {
        byte[][] gems = grid("gemGrid");
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 8; row++) {
                // Values 0 to 3, e.g. (0,0)=0, (1,0)=1, (0,1)=2, (1,1)=3: equal values stand every
                // second cell, so three never line up.
                gems[col][row] = (byte) (col % 2 + 2 * (row % 2));
                grid("matchTimers")[col][row] = 0;
                grid("bonusGrid")[col][row] = 0;
                grid("highlightGrid")[col][row] = 0;
            }
        }
        // Bottom row reads 4 4 _ 4: swapping columns 2 and 3 there makes the one line.
        gems[0][7] = gems[1][7] = gems[3][7] = 4;
    }

    // Makes the game's random numbers the given ones, in turn; the returned generator puts the game's back.
    public static Object fixRandom(final int... values) throws Exception {
        Object gameRandom = get(game, "random");
        set(game, "random", new java.util.Random() {
            private int next;

            public int nextInt() {
                return values[next++ % values.length];
            }
        });
        return gameRandom;
    }

    public static String text(int item) throws Exception {
        Object sprite = call(get(get(controller, "menu"), "items"), "elementAt", item);
        String[] lines = (String[]) get(sprite, "lines");
        return String.join(" ", lines);
    }

    public static String string(int index) throws Exception {
        return ((String[]) get(type("StringTable"), "strings"))[index];
    }

    // Play reaches the end of the current level: all its gems are collected.
    public static void endLevel(int level, int score) throws Exception {
        freeze();
        set(game, "level", level);
        set(game, "score", score);
        set(game, "gemsCollected", (level + 1) * 5);
        thaw();
        waitForScreen(22);
    }

    // From anywhere to the main menu with no game going on, the way resetGame leads there.
    public static void toMainMenu() throws Exception {
        freeze();
        // play stopped mid-way by the test leaves no lightning bolt or half swap to the next game
        set(game, "lightningEffect", null);
        set(type("TotemGame"), "swapPending", false);
        // Run while the loop is held, so no frame runs on half-reset state.
        call(controller, "resetGame");
        thaw();
        waitForScreen(1);
    }

    // New game from the main menu through the intro and the how-to-play screen into level 1.1.
    public static void newGame() throws Exception {
        toMainMenu();
        press(FIRE);
        waitForScreen(32);
        press(LEFT_SOFT);
        waitForScreen(38);
        press(LEFT_SOFT);
        waitForPlay(1);
    }
}
