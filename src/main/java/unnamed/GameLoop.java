/*
 * Runs the game at most once every 40 ms, about 25 ticks a second. After a tick it repaints and
 * waits until GameCanvas.paint signals the frame gate; otherwise it waits on that gate for the
 * rest of the 40 ms.
 */
package unnamed;

public final class GameLoop extends Thread {

    private long lastTime;
    private long elapsed;
    private GameCanvas game;
    private static final Gate frameLock = new Gate(false);
    private static final Gate paintLock = new Gate(false);

    public GameLoop(GameCanvas game) {
        this.game = game;
    }

    @Override
    public final void run() {
        while (true) {
            paintLock.await();
            long now = System.currentTimeMillis();
            this.elapsed = now - this.lastTime;
            if (this.elapsed >= 40) {
                this.lastTime = now;
                this.game.tick(this.elapsed);
                paintLock.await();
                // Reset right before repaint, so the await below waits for the signal from this
                // paint.
                frameLock.reset();
                this.game.repaint();
                frameLock.await();
                continue;
            }
            try {
                frameLock.awaitTimeout(40 - this.elapsed);
            } catch (Exception ex) {
                Log.error(new StringBuffer().append("Thread waitTimeForce : ").append(ex).toString());
            }
        }
    }

    public static final Gate getFrameLock() {
        return frameLock;
    }

    public static final Gate getPaintLock() {
        return paintLock;
    }
}
