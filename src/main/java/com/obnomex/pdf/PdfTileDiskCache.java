/*
 * Keeps rendered page tiles as JPEG files named by index in a "cache" subfolder and decodes them
 * back into bitmaps. saveTile puts its index in pendingFiles while it writes, and hasTile and
 * loadTileBitmap treat a pending index as absent. A half-written file is therefore not reported or
 * read while saveTile runs.
 */
package com.obnomex.pdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class PdfTileDiskCache {
    public static final String TAG = "PdfTileDiskCache";
    protected File mDir;
    protected List<Integer> pendingFiles = new ArrayList<>();
    /**
     * Memoized File objects for indices 1 through 1023; other indices get a new File on every
     * call.
     */
    protected File[] mFiles = new File[1024];

    private static final String THUMB_FILE_SUFFIX = ".thumb";

    /**
     * Any failure in the constructor yields null rather than an exception, so callers must
     * null-check.
     */
    public static PdfTileDiskCache getInstance(File dir) {
        try {
            return new PdfTileDiskCache(dir);
        } catch (Throwable t) {
            return null;
        }
    }

    protected PdfTileDiskCache(File parentDir) {
        mDir = new File(parentDir, "cache/");
        if (!mDir.exists())
            mDir.mkdir();
    }

    /**
     * For example, index 5 resolves to "5.thumb" inside mDir and is stored in mFiles[5], while
     * index 1024 is rebuilt each time.
     */
    private File getTileFile(int index) {

        File cachedResult = null;
        if (index > 0 && index < mFiles.length)
            cachedResult = mFiles[index];

        if (cachedResult != null)
            return cachedResult;

        cachedResult = new File(mDir, getTileFileName(index));

        if (index > 0 && index < mFiles.length)
            mFiles[index] = cachedResult;

        return cachedResult;
    }

    private String getTileFileName(int index) {
        return Integer.toString(index) + THUMB_FILE_SUFFIX;
    }

    public boolean deleteTile(int index) {
        return getTileFile(index).delete();
    }

    public boolean hasTile(int index) {
        // A file that exists but is still being written counts as missing.
        return getTileFile(index).exists() && !(pendingFiles.contains(index));
    }

    public Bitmap loadTileBitmap(int index) {
        if (pendingFiles.contains(index))
            return null;

        String path = getTileFile(index).getAbsolutePath();
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();

            // From API 26 the bitmap is decoded into graphics memory, so the result is immutable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                options.outConfig = Bitmap.Config.HARDWARE;

            Bitmap file = BitmapFactory.decodeFile(path, options);

            if (file != null) {
                file.prepareToDraw();
            }
            return file;
        } catch (Throwable e) {
            return null;
        }
    }

    public void saveTile(int index, Bitmap bmp) {
        pendingFiles.add(index);
        FileOutputStream out = null;

        try {
            File file = getTileFile(index);
            out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (Throwable t) {
        } finally {
            try {
                out.close();
            } catch (Throwable t2) {

            }
        }

        // Integer.valueOf selects remove(Object), which removes the value; remove(int) would
        // remove by list position instead.
        pendingFiles.remove(Integer.valueOf(index));
    }


}
