/*
 * Collects key events from the platform thread as bit masks and, once per tick, turns them into
 * pressed and held sets for the current Scene, which also receives paint and visibility calls.
 * paint signals the frame gate that GameLoop awaits after each repaint. hideNotify resets the
 * paint gate that GameLoop awaits before each tick, and showNotify signals it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import ru.lanvetia.general.MIDlet;

public final class GameCanvas extends FullScreenCanvas {

    private Gate updateLock;
    private Gate paintLock;
    private Scene currentScene;
    private int pressedKeys;
    private int releasedKeys;
    private int heldKeys;
    private int pressedNow;
    private int releasedNow;
    public MIDlet midlet;
    private boolean releasePending;
    private int pendingReleaseKey;

    public GameCanvas(MIDlet midlet) {
        this.midlet = midlet;
        currentScene = SceneFactory.create(this);
        updateLock = GameLoop.getFrameLock();
        paintLock = GameLoop.getPaintLock();
        releasePending = false;
    }

    @Override
    public final synchronized void keyPressed(int keyCode) {
        pressedKeys |= BasicSprite.toBitmask(keyCode);
    }

    @Override
    public final void keyRepeated(int keyCode) {
    }

    @Override
    public final synchronized void keyReleased(int keyCode) {
        releasedKeys |= BasicSprite.toBitmask(keyCode);
    }

    @Override
    public final void paint(Graphics g) {
        currentScene.paint(g);
        updateLock.signal();
    }

    public final void tick(long deltaMs) {
        synchronized (this) { // the phone's thread hands keys in meanwhile: take them and clear them as one
            pressedNow = pressedKeys;
            releasedNow = releasedKeys;
            // A key pressed since the last tick counts as held and a released one stops counting;
            // a key pressed and released within one tick shows in wasPressed but never in isHeld.
            heldKeys = (heldKeys | pressedNow) & ~releasedNow;
            pressedKeys = 0;
            releasedKeys = 0;
        }
        currentScene.update(deltaMs);
        if (releasePending) {
            keyReleased(pendingReleaseKey);
            releasePending = false;
        }
    }

    public final void hideNotify() {
        paintLock.reset();
        currentScene.hide();
    }

    public final void showNotify() {
        currentScene.show();
        paintLock.signal();
    }

    /**
     * True if any bit of the mask was newly pressed this tick, so 8 | 512 accepts either key.
     */
    public final boolean wasPressed(int keyMask) {
        if ((pressedNow & keyMask) != 0) {
            return true;
        }
        return false;
    }

    public final boolean isHeld(int keyMask) {
        if ((heldKeys & keyMask) != 0) {
            return true;
        }
        return false;
    }

    public final void pause() {
        if (currentScene != null) {
            currentScene.pause();
        }
    }

    public final void quit() {
        midlet.destroyApp(false);
    }
}
