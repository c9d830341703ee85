/*
 * Describes one media-type icon read from a JSON entry: its media type, a resolution class, an
 * anchor position and an image file under the icons directory. The bitmap is decoded lazily on
 * first use and cached. draw scales it and places it inside a target rectangle according to the
 * anchor position, and returns false when no image could be obtained.
 */
package com.obnomex.p4p.pdfmedia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class PdfMediaIcon {

    /**
     * Resolution class of the icon image; getBitmap tags RETINA images with twice the density of
     * STANDARD ones.
     */
    public enum RESOLUTION {
        STANDARD,
        RETINA;
    }

    /**
     * Corner of the target area, or its center, that the icon is anchored to.
     */
    public enum POSITION {
        CENTER,
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT;
    }

    private String mMediaType;
    private RESOLUTION mResolution;
    private POSITION mPosition;
    private File mIconFile;

    /**
     * Set by the first getBitmap call that decodes successfully; while decoding yields null, each
     * later call tries again.
     */
    private Bitmap mBitmap;

    /**
     * Requires a "media_type" string, and getString throws JSONException when it is missing; every
     * other key is optional and has a default.
     */
    public PdfMediaIcon(JSONObject json, File iconsPath) throws JSONException {
        mMediaType = json.getString("media_type");

        String res = "Standard";
        if (json.has("resolution")) {
            res = json.getString("resolution");
        }
        // The comparison ignores case, so "retina" also selects RETINA; any other value, or an
        // absent key, falls back to STANDARD.
        if ("Retina".equalsIgnoreCase(res)) {
            mResolution = RESOLUTION.RETINA;
        } else {
            mResolution = RESOLUTION.STANDARD;
        }

        String pos = "center";
        if (json.has("position")) {
            pos = json.getString("position");
        }

        // Position strings are matched case-sensitively, so an unknown value such as "Top-Left"
        // falls back to CENTER.
        if (pos.equals("center")) {
            mPosition = POSITION.CENTER;
        } else if (pos.equals("top-left")) {
            mPosition = POSITION.TOP_LEFT;
        } else if (pos.equals("top-right")) {
            mPosition = POSITION.TOP_RIGHT;
        } else if (pos.equals("bottom-left")) {
            mPosition = POSITION.BOTTOM_LEFT;
        } else if (pos.equals("bottom-right")) {
            mPosition = POSITION.BOTTOM_RIGHT;
        } else {
            mPosition = POSITION.CENTER;
        }

        String icon = null;
        if (json.has("icon")) {
            icon = json.getString("icon");
        }
        // Without an "icon" key there is no file, so getBitmap returns null and draw returns
        // false.
        mIconFile = (icon != null) ? new File(iconsPath, icon): null;
    }

    public File getIconFile() {
        return mIconFile;
    }

    public POSITION getPosition() {
        return mPosition;
    }

    public RESOLUTION getResolution() {
        return mResolution;
    }

    public String getMediaType() {
        return mMediaType;
    }

    /**
     * The output size is the bitmap size times scale, truncated to int; the area's left and top
     * are truncated the same way before the offsets are added.
     */
    public boolean draw(Canvas canvas, RectF area, float scale) {
        Bitmap bmp = getBitmap();
        if (bmp == null) {
            return false;
        }

        Rect src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());

        int w = (int)(src.width() * scale);
        int h = (int)(src.height() * scale);
        int x = (int)area.left;
        int y = (int)area.top;

        // TOP_LEFT has no case here, so x and y stay at the area's left and top.
        switch (mPosition) {
            case CENTER:
                // Example: an area 100 wide at left 10 and a 40-wide bitmap at scale 1 give x = 10
                // + 50 - 20 = 40; for odd sizes, integer division can shift this by a pixel.
                x += (int)area.width()/2 - w/2;
                y += (int)area.height()/2 - h/2;
                break;
            case TOP_RIGHT:
                x += ((int)area.width()) - w;
                break;
            case BOTTOM_LEFT:
                y += ((int)area.height()) - h;
                break;
            case BOTTOM_RIGHT:
                y += ((int)area.height()) - h;
                x += ((int)area.width()) - w;
                break;
        }

        Rect dst = new Rect(x, y, x+w, y+h);
        canvas.drawBitmap(bmp, src, dst, null);

        return true;
    }

    public Bitmap getBitmap() {
        if (mBitmap == null && mIconFile != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Retina files are tagged with density 264, which is twice the 132 used for standard
            // files.
            options.inDensity = (mResolution == RESOLUTION.STANDARD) ? 132 : 264;

            // decodeFile returns null for a missing or unreadable file, which leaves the cache
            // empty.
            mBitmap = BitmapFactory.decodeFile(mIconFile.getAbsolutePath(), options);
        }
        return mBitmap;
    }
}
