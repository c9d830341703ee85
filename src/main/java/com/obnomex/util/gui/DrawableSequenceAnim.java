/*
 * Plays a frame animation by putting a sequence of drawable resource IDs into an ImageView at a
 * fixed interval. play stores weak references to the view and the listener, resets the frame index
 * and posts this object to the view. Each run shows one frame, moves the index forward and reposts
 * after mFrameTime milliseconds. When the frames run out or the view has been collected, endAnim
 * tells the listener, and the target it passes may then be null.
 */
package com.obnomex.util.gui;

import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DrawableSequenceAnim implements Runnable
{
    /**
     * Weak references let the view and listener be garbage collected while a frame is still
     * queued; a collected view ends the sequence on the next run.
     */
    private WeakReference<ImageView> mTarget = null;
    private ArrayList<Integer> mFrameDrawwableIds = null;
    private int mCurrFrameIdx = 0;
    /**
     * Delay between frames in milliseconds, passed to postDelayed.
     */
    private int mFrameTime;
    private WeakReference<DrawableSequenceAnimListener> mListener = null;

    public DrawableSequenceAnim(int frameTime)
    {
        mFrameDrawwableIds = new ArrayList<Integer>();
        mFrameTime = frameTime;
    }

    public DrawableSequenceAnim(int[] frameDrawableIds, int frameTime)
    {
        mFrameDrawwableIds = new ArrayList<Integer>();
        for (int i = 0; i < frameDrawableIds.length; i++) mFrameDrawwableIds.add(frameDrawableIds[i]);
        mFrameTime = frameTime;
    }

    public void addFrameDrawable(int frameDrawableId)
    {
        mFrameDrawwableIds.add(frameDrawableId);
    }

    public int getFrameCount()
    {
        return mFrameDrawwableIds.size();
    }

    public void play(ImageView target, DrawableSequenceAnimListener listener)
    {
        mTarget = new WeakReference<>(target);
        mListener = new WeakReference<>(listener);

        mCurrFrameIdx = 0;
        // The first frame is posted rather than shown directly, so every frame change runs from
        // the view's message queue.
        target.post(this);
    }

    @Override
    public void run()
    {
        try
        {
            ImageView iv = mTarget.get();
            // Example: with three frames, the runs show indices 0, 1 and 2, and the fourth run
            // sees index 3 and ends the animation.
            if (iv == null || mCurrFrameIdx >= mFrameDrawwableIds.size())
            {
                endAnim();
                return;
            }

            iv.setImageResource(mFrameDrawwableIds.get(mCurrFrameIdx));
            mCurrFrameIdx++;

            iv.postDelayed(this, mFrameTime);
        }
        catch (Throwable e)
        {
            // The exception is printed and not rethrown, so it cannot escape to the UI loop; no
            // repost happens, so the sequence stops without notifying the listener.
            e.printStackTrace();
        }
    }

    public void endAnim()
    {
        try
        {
            DrawableSequenceAnimListener listener = mListener.get();
            if (listener != null)
            {
                listener.onDrawableSequenceAnimEnded(this, mTarget.get());
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    public interface DrawableSequenceAnimListener
    {
        public void onDrawableSequenceAnimEnded(DrawableSequenceAnim anim, ImageView target);
    }
}
