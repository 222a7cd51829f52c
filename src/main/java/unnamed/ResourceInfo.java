/*
 * Tells BinImageFont where each bitmap font lives and how wide its characters are: ids 1 and 2
 * have files, any other id gets null, and every id has width 5.
 */
package unnamed;

public final class ResourceInfo extends BinImageFont {

    public final String getFontPath(int fontId) {
        switch (fontId) {
            case 1:
                return "/montezuma.bin";
            case 2:
                return "/font_numbers.bin";
            default:
                return null;
        }
    }

    public final int getCharWidth(int fontId) {
        switch (fontId) {
            case 1:
                return 5;
            case 2:
                return 5;
            default:
                return 5;
        }
    }
}
