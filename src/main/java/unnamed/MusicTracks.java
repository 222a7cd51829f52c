package unnamed;

public class MusicTracks extends BasicSprite {

    static {
        int[] leftRect = {7, 4, 16, 5};
        int[] rightRect = {153, 4, 16, 5};
        int[] centerRect = {39, 4, 97, 5};
    }

    public static final String[] paths = {"/music/menu.mid"};
    public static final int[] types = new int[]{SoundPlayer.extensionToIndex("mid")};
    public static final boolean[] loops = new boolean[]{true};
}
