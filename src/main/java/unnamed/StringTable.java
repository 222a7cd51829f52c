/*
 * Loads the 100 game strings from one resource into the static strings array, replacing its
 * entries.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StringTable {

    public static String[] strings = new String[100];

    // The file holds all strings joined together, followed by one length char per string.
    public static final void load(String path) throws IOException {
        InputStream is;
        if ((is = strings.getClass().getResourceAsStream(path)) == null) {
            throw new IOException(new StringBuffer().append(path).append(": File not found").toString());
        }
        DataInputStream dis = new DataInputStream(is);
        String bigString;
        String lengths;
        try {
            bigString = dis.readUTF();
            lengths = dis.readUTF();
        } finally {
            // Closed in finally, so a failed read does not leave the stream open.
            dis.close();
        }
        final int length;
        if ((length = lengths.length()) != 100) {
            throw new IOException(new StringBuffer().append("Wrong string count: ").append(length).toString());
        }
        int index = 0;
        // Each char of lengths is the size of the next slice: lengths 3 and 5 give strings[0] from
        // chars 0 to 2 and strings[1] from chars 3 to 7.
        for (int i = 0; i < 100; ++i) {
            final int lengthValue = lengths.charAt(i) & 0xFFFF;
            StringTable.strings[i] = bigString.substring(index, index + lengthValue);
            index += lengthValue;
        }
    }

}
