package unnamed;

import javax.microedition.midlet.MIDlet;

public final class PlatformUtil {

	// 1 if the MIDlet has to exit before the request is handled, 0 if not,
	// 3 if the request failed
	public static final int openUrl(MIDlet midlet, String url) {

		try {
			// platformRequest returns true when the MIDlet must exit before the request is
			// handled.
			if (midlet.platformRequest(url)) {
				return 1;
			}
		} catch (Exception e) {
			return 3;
		}

		return 0;
	}

	public static final boolean isAvailable() {
		return true;
	}
}
