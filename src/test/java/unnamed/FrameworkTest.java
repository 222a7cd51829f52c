package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

// Issue 5: the framework's parts that no screen opens, called as their callers would, in the phone.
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

    private static byte[] palette() {
        return new byte[]{1, (byte) 255, (byte) 255, (byte) 255, (byte) 255, 0, 0};
    }

    private static Throwable cause(Exception e) {
        return e instanceof InvocationTargetException ? ((InvocationTargetException) e).getCause() : e;
    }

    @Test
    public void theFormHandsTheTypedTextToItsListener() throws Exception {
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
        byte[] palette = palette();
        byte[] image = binImage(6, 4, 1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(2);
        out.writeShort(2);
        out.writeInt(palette.length);
        out.writeInt(image.length);
        out.write(palette);
        out.write(image);
        write("images.bin", bytes.toByteArray());

        Object loader = Phone.type("TestImages").newInstance();
        Phone.set(loader.getClass(), "binPath", "/images.bin");
        Phone.call(loader, "addId", 1);
        Phone.call(loader, "addId", 2);
        Object[] frames = (Object[]) Phone.call(loader, "load");
        assertEquals("star.png", (short) 10, Phone.get(frames[0], "width"));
        assertEquals((short) 6, Phone.get(frames[1], "width"));
        assertEquals((short) 4, Phone.get(frames[1], "height"));
        Image drawn = Image.createImage(6, 4);
        Phone.call(frames[1], "draw", drawn.getGraphics(), 0, 0, Graphics.TOP | Graphics.LEFT);
        int[] pixel = new int[1];
        drawn.getRGB(pixel, 0, 1, 2, 2, 1, 1);
        assertEquals("the palette's red", 0xFF0000, pixel[0] & 0xFFFFFF);

        Phone.call(loader, "addId", 2);
        assertSame("from the cache", frames[1], ((Object[]) Phone.call(loader, "load"))[0]);
    }

    @Test
    public void loadFontMakesABitmapFontOfItsGlyphs() throws Exception {
        byte[] glyphA = binImage(3, 2, 1);
        byte[] glyphB = binImage(5, 2, 1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(2);
        out.writeShort(4);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(glyphA.length);
        out.writeInt(glyphB.length);
        out.writeUTF("AB");
        out.write(palette());
        out.write(glyphA);
        out.write(glyphB);
        write("font.bin", bytes.toByteArray());

        Object font = Phone.call(Phone.type("BinImageLoader"), "loadFont", "/font.bin");
        assertNotNull(font);
        assertEquals(2, Phone.getInt(font, "height"));
        assertEquals(3, Phone.call(font, "charWidth", 'A'));
        assertEquals(8, Phone.call(font, "stringWidth", "AB"));
        Image drawn = Image.createImage(10, 2);
        Graphics g = drawn.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 10, 2);
        Phone.call(font, "drawString", g, "AB", 0, 0, Graphics.TOP | Graphics.LEFT);
        int[] row = new int[10];
        drawn.getRGB(row, 0, 10, 0, 0, 10, 1);
        for (int x = 0; x < 10; x++) {
            assertEquals("x " + x, x < 8 ? 0xFF0000 : 0xFFFFFF, row[x] & 0xFFFFFF);
        }
    }

    @Test
    public void stringTableReportsAMissingFileAndAWrongCount() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("ab");
        out.writeUTF(new String(new char[99]));
        write("short.bin", bytes.toByteArray());
        String[] messages = {"/missing.bin: File not found", "Wrong string count: 99"};
        String[] paths = {"/missing.bin", "/short.bin"};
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
