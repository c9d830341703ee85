/*
 * Applies a loaded image's bitmap to an ImageView when the image's completion event arrives,
 * holding the view only weakly. The constructor tags the view with this setter, and a later load
 * replaces the tag while a cache hit clears it. A stale setter then finds a different tag and does
 * nothing.
 */
package com.obnomex.util.images;

import android.util.Log;
import android.widget.ImageView;

import com.obnomex.events.EvReceiver;

import java.lang.ref.WeakReference;

public class ImageViewSetter implements Runnable, EvReceiver {
    protected WeakReference<ImageView> mTarget;
    protected Image mImg;

    public ImageViewSetter(Image img, ImageView target) {
        mImg = img;
        target.setTag(this);
        mTarget = new WeakReference<ImageView>(target);
    }

    public void run() {
        try {
            ImageView iv = mTarget.get();
            if (iv == null) return;
            // A failed decode leaves the view's current bitmap unchanged.
            if (mImg.getBitmap() == null) return;
            if (iv.getTag() != this) return; // image view reused for different image
            Log.i("ImageViewSetter", "setting bitmap: " + mImg + " bitmap: " + mImg.getBitmap());
            iv.setImageBitmap(mImg.getBitmap());
            iv.postInvalidateDelayed(200);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public boolean uiEvent(String evId, Object payload) {
        try {
            if (evId.equals(mImg.getEvQueueEvent())) {
                run();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }
}
