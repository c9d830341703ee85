/*
 * Builds and shows transient UI: toasts, snackbars, alert dialogs, and popup windows sized around
 * a content view. Each builder collects settings through chained setters. Its show method then
 * moves to the UI thread with runOnUiThread, builds the platform object on first use and caches
 * it, and prints instead of throwing any exception. MsgPopup buttons either run a Runnable or call
 * EV.post with a stored name and data, and a timeout dismisses the dialog by posting the popup
 * itself as a Runnable. AnchoredPopup measures its view against the display size, and against an
 * anchor if one is given, before wrapping it in a focusable PopupWindow.
 */
package com.obnomex.epaper.gui;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;
import com.obnomex.epaper.R;
import com.obnomex.events.EV;
import com.obnomex.p4p.App;

public class PopupsHelper {
	public MsgPopup newMsg(CharSequence p_msg) {
		return new MsgPopup(p_msg);
	}
	
	public SnackbarPopup newSnackbar(CharSequence p_msg) {
		return new SnackbarPopup(p_msg);
	}
	
	/**
	 * Resolves the string resource through App.get() and hands the text to the CharSequence
	 * overload, so both overloads show the same toast.
	 */
	public void toastLong(final Activity a, int p_msg) {
		toastLong(a, App.get().getString(p_msg));
	}

	public void toastShort(final Activity a, int p_msg) {
		toastShort(a, App.get().getString(p_msg));
	}
	
	public AnchoredPopup windowPopup(View p_view, int p_maxWidth, int p_maxHeight, int p_verticalMargin, int p_horizontalMargin) {
		return new AnchoredPopup(p_view, p_maxWidth, p_maxHeight, p_verticalMargin, p_horizontalMargin);
	}

	public MsgPopup newMsg(int msgResId) {
		return new MsgPopup(App.get().getString(msgResId));
	}
	
	public void toastLong(final Activity a, final CharSequence text) {
		// Posting to the UI thread lets callers on any thread use this method; a failure in
		// makeText or show is only printed.
		a.runOnUiThread(new Runnable() { public void run() {
			try {
				Toast.makeText(a, text, Toast.LENGTH_LONG).show();
			} catch (Throwable t) { t.printStackTrace(); }
		}});
	}
	
	public void toastShort(final Activity a, final CharSequence text) {
		a.runOnUiThread(new Runnable() { public void run() {
			try {
				Toast.makeText(a, text, Toast.LENGTH_SHORT).show();
			} catch (Throwable t) { t.printStackTrace(); }
		}});
	}

	/**
	 * The Snackbar is built on the first show and reused afterwards, so a duration or rootView set
	 * after that first show has no effect.
	 */
	public class SnackbarPopup {
		protected CharSequence mText;
		protected int mDuration = Snackbar.LENGTH_SHORT;
		protected View mRootView;
		protected Snackbar mSnackbar;
		
		public SnackbarPopup(CharSequence p_msg) {
			mText = p_msg;
		}

		protected Snackbar build(final Activity a) {
			// If rootView was not given, the snackbar attaches to the activity's content view.
			if(mRootView == null) {
				mRootView = a.getWindow().getDecorView().findViewById(android.R.id.content);
			}
			final Snackbar sb = Snackbar.make(mRootView, mText, mDuration);
			return sb;
		}
		
		public SnackbarPopup duration(int m_duration) {
			mDuration = m_duration;
			return this;
		}

		public SnackbarPopup rootView(View m_rootView) {
			// Stores the top of the given view's hierarchy, not the view itself; null keeps the
			// earlier value.
			if(m_rootView != null) {
				mRootView = m_rootView.getRootView();
			}
			return this;
		}

		public void show(final Activity a) {
			a.runOnUiThread(new Runnable() { public void run() {
				try {
					if (mSnackbar == null) {
						mSnackbar = build(a);
					}
					if (mSnackbar != null) {
						mSnackbar.show();
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
			} });
		}
	}
	
	/**
	 * Implements Runnable so the popup can be posted to a view and dismiss its own dialog.
	 */
	public class MsgPopup implements Runnable {
		/**
		 * Each button takes either a Runnable or an event name with data; each setter clears the
		 * other kind, so at most one is set.
		 */
		protected String mNegativeBtnEventName,mNeutralBtnEventName,mPositiveBtnEventName;
		protected Object mNegativeBtnEventData,mNeutralBtnEventData,mPositiveBtnEventData;
		protected CharSequence mMsg,mTitle;
		protected CharSequence mNegativeBtn,mNeutralBtn,mPositiveBtn;
		protected Runnable mNegativeBtnAction,mNeutralBtnAction,mPositiveBtnAction;
		protected AlertDialog mAlertDialog;
		protected boolean mModal= false;
		protected int mTimeoutMs = 0;//ms, 0= unlimited
		
		
		public MsgPopup(CharSequence p_msg) {
			mMsg = p_msg;
		}
		
		protected AlertDialog build(final Activity activity) {
			AlertDialog.Builder alert = new AlertDialog.Builder(activity);
			if(mMsg != null) {
				alert.setMessage(mMsg);
			}
			if(mTitle != null) {
				alert.setTitle(mTitle);
			}

			// A Runnable takes precedence over an event name. With neither, the button gets a null
			// listener and only closes the dialog. The neutral and negative buttons below follow
			// the same rule.
			if(mPositiveBtn != null) {
				if(mPositiveBtnAction != null) {
					alert.setPositiveButton(mPositiveBtn, new DialogInterface.OnClickListener() {public void onClick(DialogInterface p_dialog,int p_which) {
						mPositiveBtnAction.run();
					}});
				} else if(mPositiveBtnEventName != null) {
					alert.setPositiveButton(mPositiveBtn, new DialogInterface.OnClickListener() {public void onClick(DialogInterface p_dialog,int p_which) {
						EV.post(mPositiveBtnEventName, mPositiveBtnEventData);
					}});
				} else {
					alert.setPositiveButton(mPositiveBtn, null);
				}
			}
			
			if(mNeutralBtn != null) {
				if(mNeutralBtnAction != null) {
					alert.setNeutralButton(mNeutralBtn, new DialogInterface.OnClickListener() {public void onClick(DialogInterface p_dialog,int p_which) {
						mNeutralBtnAction.run();
					}});
				} else if(mNeutralBtnEventName != null) {
					alert.setNeutralButton(mNeutralBtn, new DialogInterface.OnClickListener() {public void onClick(DialogInterface p_dialog,int p_which) {
						EV.post(mNeutralBtnEventName, mNeutralBtnEventData);
					}});
				} else {
					alert.setNeutralButton(mNeutralBtn, null);
				}
			}
			
			if(mNegativeBtn != null) {
				if(mNegativeBtnAction != null) {
					alert.setNegativeButton(mNegativeBtn, new DialogInterface.OnClickListener() {public void onClick(DialogInterface p_dialog,int p_which) {
						mNegativeBtnAction.run();
					}});
				} else if(mNegativeBtnEventName != null) {
					alert.setNegativeButton(mNegativeBtn, new DialogInterface.OnClickListener() {public void onClick(DialogInterface p_dialog,int p_which) {
						EV.post(mNegativeBtnEventName, mNegativeBtnEventData);
					}});
				} else {
					alert.setNegativeButton(mNegativeBtn, null);
				}
			}

			// Modal dialogs ignore both the back key and touches outside the window.
			if(mModal) {
				alert.setCancelable(false);
			}
			AlertDialog ad = alert.create();
			if(mModal) {
				ad.setCanceledOnTouchOutside(false);
			}
			return ad;
		}
		
		/**
		 * Called by the timeout; any error, such as a dialog that was never built, is swallowed.
		 */
		public void run() {
			try {
				mAlertDialog.dismiss();
			} catch(Throwable e) {}
		}

		public MsgPopup setModal(boolean m_modal) {
			mModal = m_modal;
			return this;
		}

		public MsgPopup setMsg(CharSequence m_msg) {
			mMsg = m_msg;
			return this;
		}

		public MsgPopup setNegativeBtn(CharSequence m_negativeBtn, Runnable m_negativeAction) {
			mNegativeBtn = m_negativeBtn;
			mNegativeBtnAction = m_negativeAction;
			mNegativeBtnEventName = null;
			mNegativeBtnEventData = null;
			return this;
		}

		public MsgPopup setNeutralBtn(CharSequence m_neutralBtn, Runnable m_neutralAction) {
			mNeutralBtn = m_neutralBtn;
			mNeutralBtnAction = m_neutralAction;
			mNeutralBtnEventName = null;
			mNeutralBtnEventData = null;
			return this;
		}

		public MsgPopup setPositiveBtn(CharSequence m_positiveBtn, Runnable m_positiveAction) {
			mPositiveBtn = m_positiveBtn;
			mPositiveBtnAction = m_positiveAction;
			mPositiveBtnEventName = null;
			mPositiveBtnEventData = null;
			return this;
		}
		
		public MsgPopup setTimeout(int p_timeoutMs) {
			// Clearing the cached dialog forces the next show to rebuild it with the current
			// settings; the other setters keep a dialog that was already built.
			mAlertDialog = null;
			mTimeoutMs = p_timeoutMs;
			return this;
		}

		public MsgPopup setTitle(int m_stringID) {
			return setTitle(App.get().getText(m_stringID));
		}

		public void show(final Activity activity) {
			activity.runOnUiThread(new Runnable() { public void run() {
				try {
					// The dialog is rebuilt when none exists or when its context is not this
					// activity.
					if (mAlertDialog == null || mAlertDialog.getContext() != activity) {
						mAlertDialog = build(activity);
					}
					mAlertDialog.show();
					// The popup posts itself to the decor view, so run dismisses it later. For
					// example, setTimeout(3000) closes it about 3 s after show, while 0 keeps it
					// open.
					if(mTimeoutMs > 0) {
						activity.getWindow().getDecorView().postDelayed(MsgPopup.this, mTimeoutMs);
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			} });
		}

		public MsgPopup setTitle(CharSequence m_title) {
			mTitle = m_title;
			return this;
		}

		public MsgPopup setNegativeBtn(CharSequence m_negativeBtn, String m_eventName,Object m_eventData) {
			mNegativeBtn = m_negativeBtn;
			mNegativeBtnEventName = m_eventName;
			mNegativeBtnEventData = m_eventData;
			mNegativeBtnAction = null;
			return this;
		}

		public MsgPopup setNeutralBtn(CharSequence m_neutralBtn, String m_eventName,Object m_eventData) {
			mNeutralBtn = m_neutralBtn;
			mNeutralBtnEventName = m_eventName;
			mNeutralBtnEventData = m_eventData;
			mNeutralBtnAction = null;
			return this;
		}

		public MsgPopup setPositiveBtn(CharSequence m_positiveBtn, String m_eventName,Object m_eventData) {
			mPositiveBtn = m_positiveBtn;
			mPositiveBtnEventName = m_eventName;
			mPositiveBtnEventData = m_eventData;
			mPositiveBtnAction = null;
			return this;
		}
	}

	/**
	 * Caches its PopupWindow after the first build, so the size computed for the first anchor is
	 * reused on later shows.
	 */
	public class AnchoredPopup {
		private PopupWindow mPopupWindow;
		private int mMaxWidth,mMaxHeight,mVerticalMargin,mHorizontalMargin;
		private View mView;
		
		public AnchoredPopup(View v, int maxWidth, int maxHeight, int verticalMargin, int horizontalMargin) {
			mView = v;
			mMaxWidth = maxWidth;
			mMaxHeight = maxHeight;
			mVerticalMargin = verticalMargin;
			mHorizontalMargin = horizontalMargin;
		}
		
		public PopupWindow build(Activity a, View anchor) {
			Display display = a.getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);

			// Width is maxWidth plus a margin on each side, capped at screen width. For example,
			// 300 + 2*16 = 332 on a 1080 screen. A value of 0 or less leaves width unconstrained.
			int w = mMaxWidth;
			if(w > 0)w = Math.min(w + mHorizontalMargin * 2, size.x);
			
			int h = mMaxHeight;
			// Height adds three vertical margins. For example, 400 + 3*10 = 430, capped at the
			// screen height.
			if(h > 0)h = Math.min(h + mVerticalMargin * 3, size.y);
			
			// With an anchor, the cap becomes the room below it. For example, screen height 2000,
			// anchor y 1500 and anchor height 100 leave 400, so 430 drops to 400.
			if(anchor != null && mMaxHeight > 0) {
				int[] location = new int[2];
				anchor.getLocationInWindow(location);
				int x = location[0];
				int y = location[1];
				// keep the popup above the bottom edge of the screen, below the anchor
				h = Math.min(mMaxHeight + mVerticalMargin * 3, size.y - y - anchor.getMeasuredHeight());
			}
			
			// A spec of 0 means UNSPECIFIED, letting the view choose its own size on that axis.
			int wSpec = 0,hSpec = 0;
			if(w > 0)wSpec = View.MeasureSpec.makeMeasureSpec(w,View.MeasureSpec.EXACTLY);
			if(h > 0)hSpec = View.MeasureSpec.makeMeasureSpec(h,View.MeasureSpec.EXACTLY);
			mView.measure(wSpec,hSpec);
			
			// The window takes the view's measured size and is focusable.
			mPopupWindow = new PopupWindow(mView,mView.getMeasuredWidth(),mView.getMeasuredHeight(),true);
			return mPopupWindow;
		}
				
		public void showAsDropdown(final Activity a, final View anchor, final int gravity) {
			// Without a content view nothing is shown.
			if(mView == null)return;
			a.runOnUiThread(new Runnable() { public void run() {
				try {
					if(mPopupWindow == null) {
						mPopupWindow = build(a,anchor);
					} 
						
					// Horizontal offset aligns the popup to the anchor. For CENTER_HORIZONTAL with
					// anchor 200 and view 300, dx = 100 - 150 = -50. For RIGHT, dx = 200 - 300 =
					// -100. LEFT keeps 0.
					int dx = 0,dy = 0;
					if(anchor != null) {
						if((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) {
							dx = (anchor.getMeasuredWidth() / 2) - (mView.getMeasuredWidth() / 2);
						} else if((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
							dx = (anchor.getMeasuredWidth()) - (mView.getMeasuredWidth());
						} else if((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT) {
							//nothing...
						}
					}
					
					// Dropdowns open below the anchor. BOTTOM only lifts the popup by the margin,
					// TOP also lifts it by the anchor's full height, and CENTER_VERTICAL by half
					// of it.
					if(anchor != null) {
						if((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
							dy= -mVerticalMargin;
						} else if((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP) {
							dy= -mVerticalMargin - anchor.getMeasuredHeight();
						} else if((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL) {
							dy= -mVerticalMargin - (anchor.getMeasuredHeight() / 2);
						}
					}
					
					// Gravity is fixed to LEFT|TOP so dx and dy count from the anchor's left edge.
					mPopupWindow.showAsDropDown(anchor,dx,dy,Gravity.LEFT|Gravity.TOP);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			} });
		}
		
		/**
		 * Built without an anchor, so height is capped only by the screen. The popup is placed by
		 * gravity within the parent's window with no offset.
		 */
		public void showIn(final Activity a, final View parent, final int gravity) {
			if(mView == null)return;
			a.runOnUiThread(new Runnable() { public void run() {
				try {
					if(mPopupWindow == null) {
						mPopupWindow = build(a,null);
					} 

					mPopupWindow.setAnimationStyle(R.style.AppTheme_ModalDialog_Window);
					mPopupWindow.showAtLocation(parent, gravity, 0, 0);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			} });
		}
	}

}
