/*
 * Adds two mutable static settings, timeout 3000 and interval 100, to MusicTracks.
 */
package unnamed;

public final class GameConfig extends MusicTracks {

	public static int timeout = 3000;

	public static int interval = 100;
	
}
