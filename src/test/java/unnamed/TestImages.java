package unnamed;

// The test's own ImageLoader: id 1 is a PNG file, id 2 the image in block 1 of a BIN file with its palette in block 0.
public final class TestImages extends ImageLoader {

    public static String binPath;

    public short getSlot(short id) {
        return (short) (id == 1 ? -1 : 1);
    }

    public short getFrame(short id) {
        return 0;
    }

    public short getGroup(short id) {
        return 0;
    }

    public String getBasePath() {
        return binPath;
    }

    public String getFileName(short id) {
        return "/img/star.png";
    }
}
