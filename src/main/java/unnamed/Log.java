/*
 * Routes messages. debug prints only when enabled. error prints when enabled; otherwise it shows
 * an alert for timeoutMs on the MIDlet given to init, and if there is no MIDlet it throws.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Log {

    private static boolean enabled = false;
    private static MIDlet midlet = null;
    private static int timeoutMs;

    private Log() {
    }

    public static final void init(MIDlet midlet, boolean enabled, int timeoutMs) {
        Log.midlet = midlet;
        Log.enabled = enabled;
        Log.timeoutMs = timeoutMs;
    }

    public static final void error(String message) {
        Alert alert;
        if (Log.enabled) {
            System.out.println(message);
        } else if (midlet != null) {
            (alert = new Alert("Error!", message, null, null)).setTimeout(Log.timeoutMs);
            Display.getDisplay(midlet).setCurrent(alert);
        } else {
            // Reached when output is off and init never supplied a MIDlet, so error stops the
            // caller.
            throw new RuntimeException(message);
        }
    }

    public static final void debug(String message) {
        if (Log.enabled) {
            System.out.println(message);
        }
    }
}
