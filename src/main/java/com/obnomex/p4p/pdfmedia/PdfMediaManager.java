/*
 * Process-wide holder, set up by init, that locates per-document media folders under a cache
 * directory and a shared icons folder beside that directory. getMedia reads a document's
 * media.json and passes it, together with its folder, to PdfMedia.fromJSON. getPdfMediaIconByType
 * loads icons.json once into two maps split by resolution and answers lookups from them. Lookups
 * return null instead of throwing on failure.
 */
package com.obnomex.p4p.pdfmedia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.TextUtils;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;

public class PdfMediaManager {

    private static PdfMediaManager singleton;
    /**
     * Returns null until init has been called.
     */
    public static PdfMediaManager get() {
        return singleton;
    }
    public static void init(File cacheBasePath) {
        singleton = new PdfMediaManager();
        singleton.mBaseDir = cacheBasePath;
        // The icons folder is a sibling of the cache folder: a cache base of /x/media gives
        // /x/icons.
        singleton.mIconsBaseDir = new File(cacheBasePath.getParentFile(),"icons");
    }


    private File mBaseDir;
    private Bitmap mDefaultRmIcon;
    private File mIconsBaseDir;
    private HashMap<String, PdfMediaIcon> mIcons = null;
    private HashMap<String, PdfMediaIcon> mRetinaIcons = null;

    public File getPdfMediaIconsDir() {
        return mIconsBaseDir;
    }
    /**
     * The resource id only matters on the first call; later calls return the cached bitmap
     * whatever id they pass.
     */
    public Bitmap getDefaultRmIcon(int res) {
        if (mDefaultRmIcon == null) {
            mDefaultRmIcon = BitmapFactory.decodeResource(App.get().getResources(), res);
        }
        return mDefaultRmIcon;
    }


    public PdfMedia getMedia(PdfDocument doc) {
        try {
            // A document without the media flag yields null without touching the disk.
            if(!doc.getFlagHasMedia()) return null;

            // Each document's media sit in a folder named after its numeric id, the same path that
            // getMediaDir builds.
            File dir = new File(mBaseDir, Integer.toString(doc.getId()));
            File md   = new File(dir, "media.json");

            String json = TextUtils.loadTextFile(md);
            return PdfMedia.fromJSON(json, dir);
        } catch(Throwable t) {
            return null;
        }

    }

    public static PdfMedia getMedia(File dir) {
        try {
            File md = new File(dir, "media.json");

            String json = TextUtils.loadTextFile(md);
            // Null text is replaced by an empty JSON object here, while the instance overload
            // passes it on unchanged.
            return PdfMedia.fromJSON(json==null?"{}":json, dir);
        } catch(Throwable t) {
            return null;
        }
    }


    public File getMediaDir(int pdfId) {
        return new File(mBaseDir, pdfId+"");
    }


    /**
     * Both maps are built together on first use and keyed by media type, so a later entry with the
     * same type and resolution replaces an earlier one.
     */
    public PdfMediaIcon getPdfMediaIconByType(String type, boolean retinaIcon) {
        try {
            if (mIcons == null || mRetinaIcons == null) {
                mIcons = new HashMap<>();
                mRetinaIcons = new HashMap<>();

                File json = new File(getPdfMediaIconsDir(), "icons.json");
                String jsonStr = TextUtils.loadTextFile(json);
                JSONArray array = new JSONArray(jsonStr);
                for (int i = 0; i < array.length(); i++) {
                    PdfMediaIcon icon = new PdfMediaIcon(array.getJSONObject(i), getPdfMediaIconsDir());
                    if (icon.getResolution() == PdfMediaIcon.RESOLUTION.RETINA) {
                        mRetinaIcons.put(icon.getMediaType(), icon);
                    } else {
                        mIcons.put(icon.getMediaType(), icon);
                    }
                }
            }
            // A type with no entry at the requested resolution gives null; there is no fallback to
            // the other map.
            return retinaIcon? mRetinaIcons.get(type) : mIcons.get(type);
        } catch(Throwable e) {
            // Resetting both maps makes the next call reload icons.json instead of serving a
            // partly filled cache.
            mIcons = null;
            mRetinaIcons = null;
            return null;
        }

    }


}
