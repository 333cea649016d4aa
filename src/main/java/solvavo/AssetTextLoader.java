/*
 * Loads text from the app's assets and builds a key-to-value string map from two of them. One
 * shared instance holds the map. loadMap reads the key asset as two-byte little-endian text
 * through readAssetBytes and parseLines, reads the value asset line by line through readLines, and
 * pairs the two lists by position. getValue looks keys up in that map, and reload clears it and
 * rebuilds it from fixed asset names.
 */
package solvavo;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssetTextLoader {

    /**
     * Context used for every asset read; it is set once, by whichever call to getInstance creates
     * the instance.
     */
    Context mContext;
    private static AssetTextLoader instance;
    /**
     * Filled by loadMap and read by getValue; a key that appears twice keeps the value paired with
     * its last occurrence.
     */
    Map<String, String> map = new HashMap<String, String>();

    private AssetTextLoader(Context context) {
        mContext = context;
    }

    /**
     * Creates the instance lazily on the first call; the context passed on later calls is ignored.
     */
    public static AssetTextLoader getInstance(Context context) {
        if (instance == null) {
            instance = new AssetTextLoader(context);
        }
        return instance;
    }

    /**
     * Decodes with the platform default charset and returns each line without its terminator; this
     * method does not close the stream.
     */
    public static List<String> readLines(InputStream input) throws IOException {
        List<String> lines = new ArrayList<String>();
        InputStreamReader in = new InputStreamReader(input);
        BufferedReader reader = new BufferedReader(in);
        String line;
        while ((line = reader.readLine()) != null) {
            lines.add(line);
        }
        return lines;
    }

    /**
     * Decodes byte pairs as little-endian 16-bit chars, starting after the first two bytes, and
     * turns a backslash followed by an 'n' byte into a newline. It then splits the decoded chars
     * at carriage returns, so for the bytes of "ab\r\n" after the two leading bytes, the result is
     * the single string "ab". Text after the last '\r' is not returned, and a zero char ends the
     * split early. Any exception yields null.
     */
    public static final String[] parseLines(byte[] buf) {
        try {
            int nSize = buf.length;
            // Half the byte count is enough room, because each decoded char consumes at least two
            // bytes.
            char characters[] = new char[nSize >> 1];

            int nLines = 0;
            int nSymbols = 0;
            // 按双字节小端解码，跳过开头两个字节
            for (int i = 2; i < nSize; i += 2) {
                char c = (char) ((buf[i + 1] & 0xff) << 8 | (buf[i] & 0xff));
                switch (c) {
                    case '\r':
                        nLines++;
                        characters[nSymbols] = c;
                        // Together with the loop step, this skips the char after '\r', which is
                        // normally the '\n' of a CRLF pair.
                        i += 2;
                        break;
                    case '\\':
                        // Only the low byte of the next unit is compared, and on a match that unit
                        // is consumed too.
                        if (buf[i + 2] == 'n') {
                            characters[nSymbols] = '\n';
                            i += 2;
                        } else {
                            characters[nSymbols] = c;
                        }
                        break;
                    default:
                        characters[nSymbols] = c;
                        break;
                }
                nSymbols++;
            }

            // One slot per '\r' counted above, so every line closed by a '\r' has a place.
            String[] strings = new String[nLines];
            int index = 0, start = 0, length = 0;
            for (int i = 0, size = characters.length; i < size; i++) {
                if (characters[i] == '\0') {
                    break;
                }
                switch (characters[i]) {
                    default:
                        length++;
                        break;
                    case '\r':
                        strings[index] = new String(characters, start, length);
                        index++;
                        start = i + 1;
                        length = 0;
                        break;
                }
            }
            return strings;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sizes the buffer from available() and fills it with one read call; returns null when the
     * asset cannot be opened or read.
     */
    public static final byte[] readAssetBytes(Context context, String strUrl) {
        try {
            InputStream is = context.getAssets().open(strUrl);
            if (is == null) {
                return null;
            }
            byte[] buf = new byte[is.available()];
            is.read(buf);
            is.close();
            return buf;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getValue(String key) {
        return map.get(key);
    }

    public boolean loadMap(String keyFile, String valueFile) {
        List<String> index = new ArrayList<String>();
        String[] arr;
        arr = parseLines(readAssetBytes(mContext, keyFile));
        for (int i = 300; i < 400; i++) {
            index.add(arr[i]);
        }
        List<String> values = null;

        try {
            values = readLines(mContext.getAssets().open(valueFile));
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (index != null) {
            if (values == null)
                return false;
            System.out.println(index.size() + " " + values.size());
            for (int i = 0; i < index.size(); i++) {
                map.put(index.get(i), values.get(i));
            }
            return true;
        }
        return false;
    }

    /**
     * Does nothing until an instance exists; otherwise it empties the map and reloads from key.txt
     * and value.txt, ignoring loadMap's result.
     */
    public void reload() {
        if (instance != null) {
            map.clear();
            loadMap("key.txt", "value.txt");
        }
    }

}
