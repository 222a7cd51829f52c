/*
 * Exercises framework classes that no game screen reaches, calling them by name through Phone on
 * the running MIDlet's classes. The setup adds a temporary folder to the MIDlet's class loader.
 * The write helpers put hand-built BIN files there, so the loaders under test find them by
 * resource paths such as /images.bin. Drawn output is checked by painting into small mutable
 * images and reading their pixels back.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

// The framework's parts that no screen opens, called as their callers would, in the phone.
public class FrameworkTest {

    private static File data;

    // Test data goes to a folder of its own that the MIDlet's class loader reads, as it reads the game's resources.
    @BeforeClass
    public static void dataFolder() throws Exception {
        data = Files.createTempDirectory("totem-data").toFile();
        Object loader = Phone.canvas.getClass().getClassLoader();
        Phone.call(loader, "addURL", data.toURI().toURL());
        Phone.call(loader, "addURL", new File("target/test-classes").toURI().toURL());
    }

    private static void write(String name, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(data, name))) {
            out.write(bytes);
        }
    }

    // A BIN image block: rows of palette indices, index 0 the key (transparent) colour.
    private static byte[] binImage(int width, int height, int index) throws IOException {
        // The header is the width as a short followed by three bytes, then width*height index
        // bytes, so a 6 by 4 image is 5 + 24 bytes. The height is not written, yet the loader test
        // reads back a height of 4.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(width);
        out.writeByte(2);
        out.writeByte(0);
        out.writeByte(0);
        for (int i = 0; i < width * height; i++) {
            out.writeByte(index);
        }
        return bytes.toByteArray();
    }

    // Two colours: 0 the key, white, and 1 the given one.
    private static byte[] palette(int rgb) {
        // Seven bytes: a leading 1, then white, then rgb high byte first, so 0xFF0000 adds 255, 0,
        // 0.
        return new byte[]{1, (byte) 255, (byte) 255, (byte) 255, (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb};
    }

    // A BIN file of version 2: the block count, each block's size, then the blocks.
    private static void writeBin(String name, byte[]... blocks) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A version byte, the block count as a short, and one int size for each block, all before
        // any block's bytes.
        out.writeByte(2);
        out.writeShort(blocks.length);
        for (byte[] block : blocks) {
            out.writeInt(block.length);
        }
        for (byte[] block : blocks) {
            out.write(block);
        }
        write(name, bytes.toByteArray());
    }

    // The colour an image frame draws at its top-left corner.
    private static int colour(Object frame) throws Exception {
        Image drawn = Image.createImage(1, 1);
        Phone.call(frame, "draw", drawn.getGraphics(), 0, 0, Graphics.TOP | Graphics.LEFT);
        int[] pixel = new int[1];
        drawn.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // Masks off alpha so the pixel compares with plain 0xRRGGBB values.
        return pixel[0] & 0xFFFFFF;
    }

    private static Throwable cause(Exception e) {
        // Unwraps the code's own exception from an InvocationTargetException and returns any other
        // exception as it is.
        return e instanceof InvocationTargetException ? ((InvocationTargetException) e).getCause() : e;
    }

    @Test
    public void theFormHandsTheTypedTextToItsListener() throws Exception {
        // The proxy records each listener call as its method name plus its first argument, so the
        // expected string checks both the order and the text: OK hands over the field's text, and
        // Cancel has no argument.
        final Vector calls = new Vector();
        Object listener = Proxy.newProxyInstance(Phone.canvas.getClass().getClassLoader(), new Class[]{Phone.type("Backgrounds")},
                (proxy, method, args) -> calls.add(method.getName() + (args == null ? "" : " " + args[0])));
        Object form = Phone.type("InputForm").getConstructors()[0].newInstance(listener, "Name", "Your name", "", 10,
                TextField.ANY, "OK", "Cancel", true);
        ((TextField) Phone.get(form, "input")).setString("Totem");
        Phone.call(form, "commandAction", Phone.get(form, "okCommand"), form);
        Phone.call(form, "commandAction", Phone.get(form, "cancelCommand"), form);
        assertEquals("[accept Totem, cancel]", calls.toString());
    }

    @Test
    public void openUrlAnswersWhatThePhoneAnswers() throws Exception {
        assertEquals("the phone handles it without exiting", 0,
                Phone.call(Phone.type("PlatformUtil"), "openUrl", Phone.midlet(), "http://localhost/"));
    }

    @Test
    public void imageLoaderLoadsPngAndBinIdsAndCachesThem() throws Exception {
        // Block 0 is a red palette, block 1 a 6 by 4 image and block 2 a green palette; id 1 is
        // expected to be the 10-wide star.png.
        writeBin("images.bin", palette(0xFF0000), binImage(6, 4, 1), palette(0x00FF00));

        Object loader = Phone.type("TestImages").newInstance();
        Phone.set(loader.getClass(), "binPath", "/images.bin");
        Phone.call(loader, "addId", 1);
        Phone.call(loader, "addId", 2);
        Object[] frames = (Object[]) Phone.call(loader, "load");
        assertEquals("star.png", (short) 10, Phone.get(frames[0], "width"));
        assertEquals((short) 6, Phone.get(frames[1], "width"));
        assertEquals((short) 4, Phone.get(frames[1], "height"));
        assertEquals("the palette's red", 0xFF0000, colour(frames[1]));

        // The second load's first frame is id 2 alone, and it must be the very object loaded
        // before.
        Phone.call(loader, "addId", 2);
        assertSame("from the cache", frames[1], ((Object[]) Phone.call(loader, "load"))[0]);
    }

    // Ids of one image with two palettes, or of images in two BIN files, each get their own.
    @Test
    public void imageLoaderKeepsEachIdsPaletteAndFile() throws Exception {
        writeBin("images.bin", palette(0xFF0000), binImage(6, 4, 1), palette(0x00FF00));
        writeBin("other.bin", palette(0x0000FF), binImage(3, 2, 1));
        Object loader = Phone.type("TestImages").newInstance();
        Phone.set(loader.getClass(), "binPath", "/images.bin");
        // Ids 2 and 3 are the same image under the red and the green palette. With binPath null,
        // id 4 comes from other.bin in blue while id 2 still reads images.bin.
        Phone.call(loader, "addId", 2);
        Phone.call(loader, "addId", 3);
        Object[] frames = (Object[]) Phone.call(loader, "load");
        assertEquals(0xFF0000, colour(frames[0]));
        assertEquals("the palette in block 2", 0x00FF00, colour(frames[1]));

        loader = Phone.type("TestImages").newInstance();
        Phone.set(loader.getClass(), "binPath", null);
        Phone.call(loader, "addId", 2);
        Phone.call(loader, "addId", 4);
        frames = (Object[]) Phone.call(loader, "load");
        assertEquals((short) 6, Phone.get(frames[0], "width"));
        assertEquals(0xFF0000, colour(frames[0]));
        assertEquals("/other.bin", (short) 3, Phone.get(frames[1], "width"));
        assertEquals(0x0000FF, colour(frames[1]));
    }

    // A stream may hand over fewer bytes than asked for, as a JAR's stream does: the image is read whole all the same.
    @Test
    public void binImageReadsAStreamThatHandsOverOneByteAtATime() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Width 3 as a short, two bytes, the origin 7 and 9 as shorts, then six pixel bytes, which
        // make two rows of 3.
        out.writeShort(3);
        out.writeByte(5);
        out.writeByte(1);
        out.writeShort(7);
        out.writeShort(9);
        out.write(new byte[]{1, 2, 3, 4, 5, 6});
        // Every read returns at most one byte, so all six pixels arrive only if the reader keeps
        // reading until each row is full.
        InputStream trickle = new FilterInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        Object image = Phone.call(Phone.type("BinImage"), "read", new DataInputStream(trickle), bytes.size());
        assertEquals("the origin in the optional header", (short) 7, Phone.get(image, "originX"));
        assertEquals((short) 9, Phone.get(image, "originY"));
        assertArrayEquals(new byte[][]{{1, 2, 3}, {4, 5, 6}}, (byte[][]) Phone.get(image, "pixels"));
    }

    @Test
    public void loadFontMakesABitmapFontOfItsGlyphs() throws Exception {
        byte[] glyphA = binImage(3, 2, 1);
        byte[] glyphB = binImage(5, 2, 1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Four block sizes, the first two 0, then the glyphs of A, 3 wide, and B, 5 wide; the
        // characters as a UTF string and the palette come before the glyphs.
        out.writeByte(2);
        out.writeShort(4);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(glyphA.length);
        out.writeInt(glyphB.length);
        out.writeUTF("AB");
        out.write(palette(0xFF0000));
        out.write(glyphA);
        out.write(glyphB);
        write("font.bin", bytes.toByteArray());

        Object font = Phone.call(Phone.type("BinImageLoader"), "loadFont", "/font.bin");
        assertNotNull(font);
        assertEquals(2, Phone.getInt(font, "height"));
        assertEquals(3, Phone.call(font, "charWidth", 'A'));
        // 3 + 5 = 8, with nothing between the glyphs.
        assertEquals(8, Phone.call(font, "stringWidth", "AB"));
        Image drawn = Image.createImage(10, 2);
        Graphics g = drawn.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 10, 2);
        Phone.call(font, "drawString", g, "AB", 0, 0, Graphics.TOP | Graphics.LEFT);
        int[] row = new int[10];
        drawn.getRGB(row, 0, 10, 0, 0, 10, 1);
        // On the white 10-pixel row, only the first 8 pixels, the two glyphs side by side, turn
        // red.
        for (int x = 0; x < 10; x++) {
            assertEquals("x " + x, x < 8 ? 0xFF0000 : 0xFFFFFF, row[x] & 0xFFFFFF);
        }
    }

    @Test
    public void stringTableReportsAMissingFileAndAWrongCount() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("ab");
        // short.bin holds two UTF strings, the second 99 chars long; load must reject it, naming a
        // count of 99.
        out.writeUTF(new String(new char[99]));
        write("short.bin", bytes.toByteArray());
        String[] messages = {"/missing.bin: File not found", "Wrong string count: 99"};
        String[] paths = {"/missing.bin", "/short.bin"};
        // fail throws an AssertionError, which the Exception catch lets through, so a load that
        // returns fails the test.
        for (int i = 0; i < 2; i++) {
            try {
                Phone.call(Phone.type("StringTable"), "load", paths[i]);
                fail(paths[i]);
            } catch (Exception e) {
                assertTrue(cause(e) instanceof IOException);
                assertEquals(messages[i], cause(e).getMessage());
            }
        }
    }
}
