package de.sollazo.weekliwebwidgets.services;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes the JSON index files of the stored products.
 */
public class WISJsonServices {
    private static final String LOG = "WISJsonServices";

    /**
     * @param path - File to read.
     * @return the file content, null if it can not be read
     */
    public static String getData(String path) {
        File file = new File(path);
        // A missing file returns null without logging.
        if (!file.exists()) return null;
        // The buffer is sized from the file length. A file that shrinks yields only the bytes
        // read; one that grows is cut at the old length.
        byte[] buffer = new byte[(int) file.length()];
        try (InputStream input = new FileInputStream(file)) {
            int offset = 0;
            int count;
            // read may return fewer bytes than requested, so this loops until the buffer is full
            // or the file ends.
            while (offset < buffer.length && (count = input.read(buffer, offset, buffer.length - offset)) != -1) {
                offset += count;
            }
            return new String(buffer, 0, offset, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(LOG, "Reading " + path + " failed", e);
        }
        return null;
    }

    /**
     * @param data - JSON string to store.
     * @param path - File to write, its directory is created if needed.
     */
    public static void saveData(String data, String path) {
        File file = new File(path);
        File dir = file.getParentFile();
        // If mkdirs fails, that surfaces as the IOException logged below.
        if (dir != null && !dir.exists()) dir.mkdirs();
        try (OutputStream output = new FileOutputStream(file)) {
            output.write(data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Errors are only logged; the caller cannot tell whether the file was written.
            Log.e(LOG, "Writing " + path + " failed", e);
        }
    }
}
