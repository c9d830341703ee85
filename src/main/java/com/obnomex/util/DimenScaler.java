package com.obnomex.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnomex.p4plib.R;

/**
 * Scales pixel sizes laid out for a source device to the current display, with separate source
 * sizes for portrait and landscape. Each dimension is scaled by height, by width, or left as is,
 * according to the two flag masks.
 */
public class DimenScaler {
	public static final String TAG = "testDS";
	public static final boolean DBG = false;
	
	protected int mSrcDevWidthPort;
	protected int mSrcDevHeightPort;
	protected int mSrcDevWidthLand;
	protected int mSrcDevHeightLand;

	protected DisplayMetrics mDisplayMetrics;
	protected Configuration mConfiguration;

	private static final int NONE = 0x00000000;
	/** Apply scaling to all dimensions. */
	private static final int ALL = 0x00ffffff;
	/** Apply scaling to the view's width. */
	private static final int WIDTH = 0x00000001;
	/** Apply scaling to the view's height. */
	private static final int HEIGHT = 0x00000002;
	/** Apply scaling to the view's left padding. */
	private static final int PAD_LEFT = 0x00000004;
	/** Apply scaling to the view's top padding. */
	private static final int PAD_TOP = 0x00000008;
	/** Apply scaling to the view's right padding. */
	private static final int PAD_RIGHT = 0x00000010;
	/** Apply scaling to the view's bottom padding. */
	private static final int PAD_BOTTOM = 0x00000020;
	/** Apply scaling to the view's left margin. */
	private static final int MARGIN_LEFT = 0x00000040;
	/** Apply scaling to the view's top margin. */
	private static final int MARGIN_TOP = 0x00000080;
	/** Apply scaling to the view's right margin. */
	private static final int MARGIN_RIGHT = 0x00000100;
	/** Apply scaling to the view's bottom margin. */
	private static final int MARGIN_BOTTOM = 0x00000200;
	/** Set scaling to text size of the view. */
	private static final int TEXT_SIZE = 0x00000400;

	protected int mScaleByWidthFlags;
	protected int mScaleByHeightFlags;

	int[] originalMargins;

	/**
	 * Update the display metrics and the screen configuration.
	 * 
	 * @param mDisplayMetrics
	 *            The display's display metrics.
	 * @param mConfiguration
	 *            The screen configuration.
	 */
	public void updateConfiguration(DisplayMetrics mDisplayMetrics, Configuration mConfiguration) {
		this.mDisplayMetrics = mDisplayMetrics;
		this.mConfiguration = mConfiguration;
	}

	/**
	 * Scale the given dimension by height or by width, depending on which flags cover the given dimension flags.
	 * 
	 * @param dim
	 *            The length in pixels to scale.
	 * @param dimFlags
	 *            The flags of the dimension.
	 * @return The scaled dimension or the original dimension if the dimension flags are not set to be scaled.
	 */
	public int scaleDimensionPx(int dim, int dimFlags) {
		// A dimension is scaled only when every bit of dimFlags is in a mask, and height wins when
		// both masks cover it. With the attribute defaults (width ALL, height NONE), every
		// dimension is scaled by width.
		if ((mScaleByHeightFlags & dimFlags) == dimFlags)
			return scaleByHeight(dim);
		else if ((mScaleByWidthFlags & dimFlags) == dimFlags) {
			return scaleByWidth(dim);
		} else {
			return dim;
		}
	}

	/**
	 * Scale the given dimension by height or by width, depending on which flags cover the given dimension flags.
	 * 
	 * @param dim
	 *            The length in pixel to scale.
	 * @param dimFlags
	 *            The flags of the dimension.
	 * @return The scaled dimension or the original dimension if the dimension flags are not set to be scaled.
	 */
	public float scaleDimensionPxF(float dim, int dimFlags) {
		if ((mScaleByHeightFlags & dimFlags) == dimFlags) {
			return scaleByHeightF(dim);
		} else if ((mScaleByWidthFlags & dimFlags) == dimFlags) {
			return scaleByWidthF(dim);
		} else {
			return dim;
		}
	}

	/**
	 * Setup text size scaling for the given text view.
	 * 
	 * @param view
	 *            The view to setup.
	 */
	public void setupTextSizeScaled(TextView view) {
		// getTextSize returns pixels, so the size goes back as COMPLEX_UNIT_PX; a unit such as SP
		// would apply the density a second time. Each call scales the current size again, so call
		// it once per view.
		float textSize = this.scaleDimensionPxF(view.getTextSize(), TEXT_SIZE);
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	}

	/**
	 * Set padding scaled.
	 * 
	 * @param view
	 *            The view wil set for the padding.
	 */
	public void setupPaddingScaled(View view) {
		int paddingLeft = scaleDimensionPx(view.getPaddingLeft(), PAD_LEFT);
		int paddingTop = scaleDimensionPx(view.getPaddingTop(), PAD_TOP);
		int paddingRight = scaleDimensionPx(view.getPaddingRight(), PAD_RIGHT);
		int paddingBottom = scaleDimensionPx(view.getPaddingBottom(), PAD_BOTTOM);
		// Relative padding exists only from API 17, so older devices get left and right only. Like
		// text size, each call scales the current padding again.
		if (Build.VERSION.SDK_INT < 17) {
			view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		} else {
			// Relative padding stays relative: start and end are scaled with the PAD_LEFT and
			// PAD_RIGHT flags and set back as start and end.
			if (view.isPaddingRelative()) {
				int paddingStart = scaleDimensionPx(view.getPaddingStart(), PAD_LEFT);
				paddingRight = scaleDimensionPx(view.getPaddingEnd(), PAD_RIGHT);
				view.setPaddingRelative(paddingStart, paddingTop, paddingRight, paddingBottom);
			} else {
				view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
			}
		}
	}

	/**
	 * Change layout params with scaled margins.
	 * 
	 * @param view
	 *            The view to setup layout params.
	 */
	public void setupLayoutParams(View view) {
		if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
			// Margins are captured on the first call only and every later call scales from them,
			// so repeated layouts do not compound. One instance holds one set, so every view
			// passed in later is scaled from these same margins.
			if (originalMargins == null) {
				originalMargins = new int[4];
				originalMargins[0] = params.leftMargin;
				originalMargins[1] = params.topMargin;
				originalMargins[2] = params.rightMargin;
				originalMargins[3] = params.bottomMargin;
			}

			int leftMarginScaled = scaleDimensionPx(originalMargins[0], MARGIN_LEFT);
			int topMarginScaled = scaleDimensionPx(originalMargins[1], MARGIN_TOP);
			int rightMarginScaled = scaleDimensionPx(originalMargins[2], MARGIN_RIGHT);
			int bottomMarginScaled = scaleDimensionPx(originalMargins[3], MARGIN_BOTTOM);
			params.setMargins(leftMarginScaled, topMarginScaled, rightMarginScaled, bottomMarginScaled);
		}
	}

	public int setupHeightMeasureSpec(View v, int heightMeasureSpec) {
		int mode = View.MeasureSpec.getMode(heightMeasureSpec);
		int size = View.MeasureSpec.getSize(heightMeasureSpec);
		// Only explicit sizes are scaled; MATCH_PARENT and WRAP_CONTENT pass through. The mode is
		// kept, and the original spec is returned when scaling changes nothing.
		if (v.getLayoutParams().height != ViewGroup.LayoutParams.MATCH_PARENT
				&& v.getLayoutParams().height != ViewGroup.LayoutParams.WRAP_CONTENT) {
			int scaledSize = scaleDimensionPx(size, HEIGHT);
			if (scaledSize != size) {
				return View.MeasureSpec.makeMeasureSpec(scaledSize, mode);
			}
		}

		return heightMeasureSpec;
	}
	
	public int setupWidthMeasureSpec(View v, int widthMeasureSpec) {
		int mode = View.MeasureSpec.getMode(widthMeasureSpec);
		int size = View.MeasureSpec.getSize(widthMeasureSpec);
		if (v.getLayoutParams().width != ViewGroup.LayoutParams.MATCH_PARENT
				&& v.getLayoutParams().width != ViewGroup.LayoutParams.WRAP_CONTENT) {
			int scaledSize = scaleDimensionPx(size, WIDTH);
			if (scaledSize != size) {
				return View.MeasureSpec.makeMeasureSpec(scaledSize, mode);
			}
		}
		
		return widthMeasureSpec;
	}

	@Override
	public String toString() {
		return "DimenScaler{" + "mSrcDevWidthPort=" + mSrcDevWidthPort + ", mSrcDevHeightPort=" + mSrcDevHeightPort
				+ ", mSrcDevWidthLand=" + mSrcDevWidthLand + ", mSrcDevHeightLand=" + mSrcDevHeightLand
				+ ", mDisplayMetrics=" + mDisplayMetrics + ", mConfiguration=" + mConfiguration
				+ ", mScaleByWidthFlags=" + mScaleByWidthFlags + ", mScaleByHeightFlags=" + mScaleByHeightFlags + '}';
	}

	/**
	 * Create and init the DimenScaler instance.
	 * 
	 * @param context
	 *            The activity's context.
	 * @return The instance of DimenScaler.
	 */
	public static DimenScaler create(Context context, View rootView) {
		return create(context, rootView, null);
	}

	/**
	 * Create and init the DimenScaler instance.
	 * 
	 * @param context
	 *            The activity's context.
	 * @return The instance of DimenScaler.
	 */
	public static DimenScaler create(Context context, View rootView, AttributeSet attrs) {
		DimenScaler ds = new DimenScaler();
		int[] sourceSize = null;
		int resId;
		Resources resources = context.getResources();
		// The array holds portrait width, portrait height, landscape width and landscape height,
		// in that order. An empty array means no source device.
		int[] defDimens = resources.getIntArray(R.array.dsSourceDeviceDef);
		if (defDimens.length == 0) {
			sourceSize = null;
		} else {
			sourceSize = defDimens;
		}
		// A dsSourceDeviceDef attribute overrides the default array, and an empty override turns
		// scaling off even when the default is set.
		if (attrs != null) {
			TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.View, 0, 0);
			resId = a.getResourceId(R.styleable.View_dsSourceDeviceDef, 0);
			if (resId != 0) {
				int[] overridedDimens = resources.getIntArray(resId);
				if (overridedDimens.length != 0) {
					sourceSize = overridedDimens;
				} else {
					sourceSize = null;
				}
			}
			// Without attrs both masks stay 0, so scaleDimensionPx returns every nonzero flag's
			// dimension unchanged.
			ds.mScaleByWidthFlags = a.getInteger(R.styleable.View_dsScaleByWidth, 0x00ffffff);
			ds.mScaleByHeightFlags = a.getInteger(R.styleable.View_dsScaleByHeight, NONE);
			a.recycle();
		}

		// With no source size, metrics and configuration stay null and the scaleBy methods return
		// amounts unchanged.
		if (sourceSize == null) {
			return ds;
		}

		// Read once here. After a rotation, updateConfiguration must be called so the landscape
		// source size is picked.
		ds.mDisplayMetrics = resources.getDisplayMetrics();
		ds.mConfiguration = resources.getConfiguration();

		ds.mSrcDevWidthPort = sourceSize[0];
		ds.mSrcDevHeightPort = sourceSize[1];
		ds.mSrcDevWidthLand = sourceSize[2];
		ds.mSrcDevHeightLand = sourceSize[3];
		return ds;
	}

	public int scaleByHeight(int amount) {
		int scaled = amount;
		if (mConfiguration != null && mDisplayMetrics != null) {
			if (mConfiguration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
				// Any orientation other than landscape uses the portrait size. Multiplying before
				// dividing keeps precision; the result truncates. For example, 100 * 1920 / 1280 =
				// 150.
				scaled = amount * mDisplayMetrics.heightPixels / mSrcDevHeightPort;
			} else {
				scaled = amount * mDisplayMetrics.heightPixels / mSrcDevHeightLand;
			}
		}

		return scaled;
	}

	public float scaleByHeightF(float amount) {
		float scaled = amount;
		if (mConfiguration != null && mDisplayMetrics != null) {
			if (mConfiguration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
				// No truncation here: 15 * 1920 / 1280 = 22.5.
				scaled = amount * mDisplayMetrics.heightPixels / mSrcDevHeightPort;
			} else {
				scaled = amount * mDisplayMetrics.heightPixels / mSrcDevHeightLand;
			}
		}

		return scaled;
	}

	public int scaleByWidth(int amount) {
		int scaled = amount;
		if (mConfiguration != null && mDisplayMetrics != null) {
			if (mConfiguration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
				// For example, 100 * 1080 / 720 = 150 px.
				scaled = amount * mDisplayMetrics.widthPixels / mSrcDevWidthPort;
			} else {
				scaled = amount * mDisplayMetrics.widthPixels / mSrcDevWidthLand;
			}
		}

		return scaled;
	}

	public float scaleByWidthF(float amount) {
		float scaled = amount;
		if (mConfiguration != null && mDisplayMetrics != null) {
			if (mConfiguration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
				scaled = amount * mDisplayMetrics.widthPixels / mSrcDevWidthPort;
			} else {
				scaled = amount * mDisplayMetrics.widthPixels / mSrcDevWidthLand;
			}
		}

		return scaled;
	}
}
