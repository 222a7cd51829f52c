/*
 * Contract for the screen GameCanvas runs: update on each tick, paint on each repaint, and hide,
 * show and pause as GameCanvas forwards them; exit quits the app.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Scene {

    public GameCanvas canvas;

    public Scene(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public abstract void update(long delta);

    public abstract void paint(Graphics g);

    public abstract void hide();

    public abstract void show();

    public abstract void pause();

    public final void exit() {
        this.canvas.quit();
    }
}
