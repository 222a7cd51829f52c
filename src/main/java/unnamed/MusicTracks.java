/*
 * Parallel one-entry tables giving each track's resource path, its player type from the extension,
 * and its enabled flag.
 */
package unnamed;

public class MusicTracks extends BasicSprite {

    public static final String[] paths = {"/music/menu.mid"};
    public static final int[] types = new int[]{SoundPlayer.extensionToIndex("mid")};
    public static final boolean[] enabled = new boolean[]{true};
}
