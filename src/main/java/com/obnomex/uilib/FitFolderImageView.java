/*
 * Scales an image uniformly so that its width fills the view's measured width, using a scale
 * matrix that keeps the top-left corner fixed. Height follows the same factor, so the bottom may
 * be cut off or left empty. The scale is recomputed whenever a bitmap or drawable is set and again
 * on each layout, because the measured width can still be 0 when an image is set before the first
 * measure.
 */
package com.obnomex.uilib;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FitFolderImageView extends ImageView{

	private Matrix mMatrix;
	
	public FitFolderImageView(Context context) {
		super(context);
	}

	public FitFolderImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public FitFolderImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public FitFolderImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (getDrawable() != null) {
			int imageWidth = getDrawable().getIntrinsicWidth();
			// For example, a 300-pixel-wide view and a 150-pixel-wide image give a scale of 2.0,
			// applied to both axes.
			float imageScale = (float) getMeasuredWidth() / (float) imageWidth;
			mMatrix = new Matrix();
			mMatrix.setScale(imageScale, imageScale);
			setImageMatrix(mMatrix);
			// The image matrix is only used in MATRIX scale type, so both must be set.
			setScaleType(ScaleType.MATRIX);
		}
		super.onLayout(changed, left, top, right, bottom);
	}
	
	@Override
	public void setImageBitmap(Bitmap bm) {
		// Clearing the image leaves the previous matrix and scale type as they are.
		if (bm == null) {
			super.setImageBitmap(bm);
			return;
		}
		int imageWidth = bm.getWidth();
		// Before the first measure this gives a scale of 0; onLayout recomputes it once the width
		// is known.
		float imageScale = (float) getMeasuredWidth() / (float) imageWidth;
		mMatrix = new Matrix();
		mMatrix.setScale(imageScale, imageScale);
		setImageMatrix(mMatrix);
		setScaleType(ScaleType.MATRIX);
		super.setImageBitmap(bm);
	}
	@Override
	public void setImageDrawable(Drawable drawable) {
		if (drawable == null) {
			super.setImageDrawable(drawable);
			return;
		}
		int imageWidth = drawable.getIntrinsicWidth();
		float imageScale = (float) getMeasuredWidth() / (float) imageWidth;
		mMatrix = new Matrix();
		mMatrix.setScale(imageScale, imageScale);
		setImageMatrix(mMatrix);
		setScaleType(ScaleType.MATRIX);
		super.setImageDrawable(drawable);
	}
	
}
