/*
 * A canvas that switches to full-screen mode when it is built.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public abstract class FullScreenCanvas extends Canvas {

    public FullScreenCanvas() {
        setFullScreenMode(true);
    }
}
