package unnamed;

// The test's own ImageLoader: id 1 is a PNG file; any other id is the image in block 1 of a BIN file, binPath
// when it is set, else /other.bin for id 4 and /images.bin for the rest; its palette is in block 2 for id 3, else in block 0.
public final class TestImages extends ImageLoader {

    /**
     * Static, so every TestImages instance shares one value; a test that sets it affects later
     * loads until reset.
     */
    public static String binPath;

    public short getSlot(short id) {
        return (short) (id == 1 ? -1 : 1);
    }

    public short getFrame(short id) {
        return (short) (id == 3 ? 2 : 0);
    }

    public short getGroup(short id) {
        // Every id shares group 0.
        return 0;
    }

    public String getBasePath() {
        return binPath;
    }

    public String getFileName(short id) {
        return id == 1 ? "/img/star.png" : id == 4 ? "/other.bin" : "/images.bin";
    }
}
