/*
 * Holds a key code table, a shared small bold font, and the translation from device key codes to
 * the bit masks that input code tests.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public class KeyMapping {

    public static final int[] keyCodes = {112, 23, 114, 108, 25, 107, 31, 25, 125, 60, 7, 60, 66, 119, 67, 0, 60, 53};
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    // Maps a device key code to the internal key bit mask.
    public static final int toBitmask(int key) {
        // Digit keys 48 to 57 each get one bit, 128 << (key - 48); 35 and 42 are the MIDP pound
        // and star codes. Some codes set several bits, e.g. -6 gives 524289 = 1 | 524288. Unknown
        // codes give 0 and match no mask.
        switch (key) {
            case -10: return 1048577;
            case -7: return 4718594;
            case -6: return 524289;
            case -5: return 4;
            case -4: return 64;
            case -3: return 32;
            case -2: return 16;
            case -1: return 8;
            case 35: return 262144;
            case 42: return 131072;
            case 48: return 128;
            case 49: return 256;
            case 50: return 512;
            case 51: return 1024;
            case 52: return 2048;
            case 53: return 4096;
            case 54: return 8192;
            case 55: return 16384;
            case 56: return 32768;
            case 57: return 65536;
            case 65533: return 6291458;
            default: return 0;
        }
    }

}
