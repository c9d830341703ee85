/*
 * Counts how long the app stays in the foreground and, once stored thresholds are passed, walks
 * the user through a chain of rating popups. On each resume, onApplicationResume reloads the
 * thresholds and runs the version check, then starts a worker thread. Every five seconds the
 * worker adds to a running-time total kept in SharedPreferences, so the total carries over between
 * sessions and process restarts. The worker stops itself before showing the start popup. The three
 * button listeners then set or clear the persisted flags that decide whether counting resumes and
 * which threshold applies next. Subclasses provide the feedback action and can override the popups
 * and the trackEvent hook.
 */
package com.obnomex.uilib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4plib.R;

/**
 * P4PPopupRatingManager
 * <p>
 * Counts the app running time and shows the rating popups once the configured thresholds are reached.
 */
public abstract class P4PPopupRatingManager {
    protected static final boolean DEBUG = true;
    public static String P4P_PARAM_DISABLED = "P4PRatingDisable";
    public static String P4P_PARAM_SHOW_THRESHOLD = "P4PRatingShow";
    public static String P4P_PARAM_SHOW_REMIND_THRESHOLD = "P4PRatingRemind";
    public static String P4P_PARAM_SHOW_SKIP_THRESHOLD = "P4PRatingSkip";
    public static final String TAG = "P4PPopupRatingManager";
    /**
     * Tells trackEvent which of the three popups a button click came from.
     */
    protected enum RatingPopupType { Start, Rating, Cancel };
    //
    private static final String SP_NAME = "spPopRatingManager";
    /**
     * SP_RATING_ACTIVE is the switch written by setDisabled, and the worker loop also checks it on
     * each tick. SP_RATING_DISABLED is set only by the cancel popup's listener. When either one
     * blocks, checkIfShouldStartRatingThread does not start counting.
     */
    private static final String SP_RATING_DISABLED = "spRatingDisabled";
    private static final String SP_SHOW_TIME = "spSowTime";
    private static final String SP_REMIND_TIME = "spRemindTime";
    private static final String SP_SKIP_TIME = "spSkipTime";
    private static final String SP_RATING_ACTIVE = "spRatingActive";
    private static final String SP_RUNNING_TIME = "spTimeRunningStart";
    private static final String SP_NEED_TO_SHOW = "spNeedToShow";
    private static final String SP_NEED_TO_REMIND = "spNeedToRemind";
    private static final String SP_NEED_TO_REMIND_AFTER_SKIP = "spNeedToRemindAfterSkip";
    private static final String SP_APP_VERSION = "spAppVersion";
    private static final String GP_HTTP_LINK = "http://play.google.com/store/apps/details?id=";
    private static final String GP_LINK = "market://details?id=";
    private static final String KINDLE_HTTP_LINK = "http://www.amazon.com/gp/mas/dl/android?p=";
    private static final String KINDLE_LINK = "amzn://apps/android?p=";
    /**
     * 600000 ms; all three thresholds start from this value until a setter or restoreManagerState
     * replaces it.
     */
    private static final int SHOW_THRESHOLD_DEFAULT = 10 * 60 * 1000; // 10 [m]
    /**
     * Both the worker's sleep interval and the amount added to the stored running time on each
     * tick.
     */
    private static final int RATING_THREAD_SLEEP_TIME = 5 * 1000; // 5 [s]
    //
    private SharedPreferences mSp;
    protected Activity mCtx;
    private Thread mRatingThread;
    private long mStartTS;
    private long mCloseTS;
    /**
     * Set by init and returned by get; get returns null until init has run.
     */
    protected static P4PPopupRatingManager mInstance;
    //
    protected static boolean mAppIsRunning = false;
    /**
     * Static, so it is shared by every instance. It is set as soon as a popup is posted to the UI
     * thread and cleared by whichever listener handles the click, and while it is true
     * showRatingDialogIfNecessary shows nothing new.
     */
    protected static boolean mIsDialogActive = false;
    //
    private int SHOW_THRESHOLD = SHOW_THRESHOLD_DEFAULT;
    private int REMIND_THRESHOLD = SHOW_THRESHOLD_DEFAULT;
    private int SKIP_THRESHOLD = SHOW_THRESHOLD_DEFAULT;
    //
    public P4PPopupRatingManager(Activity activity){
        mCtx = activity;
        // Only opens the preferences; stored thresholds are loaded later, by restoreManagerState
        // during onApplicationResume.
        mSp = activity.getSharedPreferences(SP_NAME, Context.MODE_MULTI_PROCESS);
    }
    //
    public void setDisabled(String isDisabled) {
        Log.d(TAG, "setDisabled(), disabledStr = " + isDisabled);
        if (isDisabled == null || isDisabled.isEmpty())
            return;
        //
        boolean disable = Integer.parseInt(isDisabled) > 0;
        if (mSp != null)
            mSp.edit().putBoolean(SP_RATING_ACTIVE, !disable).commit();
        //
        if (disable)
            resetManagerState();
    }

    /**
     * showTime - app run time in minutes required before showing the rating popup
     */
    public void setShowThresholdTime(String showTime){
        Log.d(TAG, "setShowThresholdTime(), showTime = " + showTime + " [m]");
        if (showTime == null || showTime.isEmpty())
            return;
        //
        SHOW_THRESHOLD = 1000 * 60 * Integer.parseInt(showTime);
        if (mSp != null)
            mSp.edit().putInt(SP_SHOW_TIME, SHOW_THRESHOLD).commit();
    }
    public void setRemindThresholdTime(String showTime){
        Log.d(TAG, "setRemindThresholdTime(), showTime = " + showTime + " [m]");
        if (showTime == null || showTime.isEmpty())
            return;
        //
        REMIND_THRESHOLD = 1000 * 60 * Integer.parseInt(showTime);
        if (mSp != null)
            mSp.edit().putInt(SP_REMIND_TIME, REMIND_THRESHOLD).commit();
    }
    public void setSkipThresholdTime(String showTime){
        Log.d(TAG, "setSkipThresholdTime(), showTime = " + showTime + " [m]");
        if (showTime == null || showTime.isEmpty())
            return;
        //
        SKIP_THRESHOLD = 1000 * 60 * Integer.parseInt(showTime);
        if (mSp != null)
            mSp.edit().putInt(SP_SKIP_TIME, SKIP_THRESHOLD).commit();
    }
    //
    public void onApplicationResume(Activity activity){
        // The order matters. The running flag is set first so the worker's loop does not exit, and
        // the thresholds are reloaded next. The version check may then reset the flags before
        // checkIfShouldStartRatingThread reads them. A null activity returns early, so no worker
        // is started.
        Log.d(TAG, "onApplicationResume()");
        mAppIsRunning = true;
        //
        mStartTS = System.currentTimeMillis();
        //
        mCtx = activity;
        if (mCtx == null)
            return;
        //
        mSp = mCtx.getSharedPreferences(SP_NAME, Context.MODE_MULTI_PROCESS);
        //
        restoreManagerState();
        //
        checkAppUpdate();
        //
        if (checkIfShouldStartRatingThread())
            startRatingThread();
    }
    public void onApplicationPause(Activity  activity) {
        // Interrupting the worker drops any part of a five-second tick that has not yet been
        // added; for example, pausing four seconds into a tick adds nothing. Clearing the flag
        // also ends the loop on its next pass.
        Log.d(TAG, "onApplicationPause()");
        //
        stopRatingThread();
        //
        mAppIsRunning = false;
    }

    public static P4PPopupRatingManager get() {
        return mInstance;
    }

    public static void init(Activity activity, P4PPopupRatingManager instance) {
        // Also counts as the first resume, because the instance is registered and
        // onApplicationResume runs at once with the given activity.
        mInstance = instance;
        if (mInstance != null)
            mInstance.onApplicationResume(activity);
    }
    //
    private final Runnable mRatingRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Log.d(TAG, "mRatingRunnable, run() START");
                //
                while (true) {
                    // The sleep comes first, so a worker interrupted by stopRatingThread throws
                    // InterruptedException here and falls through to the catch block. This also
                    // happens when the worker interrupts itself from showRatingDialogIfNecessary.
                    Thread.sleep(RATING_THREAD_SLEEP_TIME);
                    //
                    if (mSp == null)
                        break;
                    // Lets a pause end the loop even if the interrupt was missed.
                    if (!mAppIsRunning)
                        break;
                    // The default of true means that counting runs until setDisabled turns it off.
                    if (!mSp.getBoolean(SP_RATING_ACTIVE, true))
                        break;
                    //
                    long checkpoint = RATING_THREAD_SLEEP_TIME;
                    // Adds a fixed five seconds rather than measuring elapsed time. With the
                    // default threshold, 120 ticks reach exactly 600000 ms, which does not pass
                    // the strict check, so the start popup comes on the 121st tick.
                    long total = mSp.getLong(SP_RUNNING_TIME, 0) + checkpoint;
                    //
                    SharedPreferences.Editor editor = mSp.edit();
                    editor.putLong(SP_RUNNING_TIME, total);
                    editor.commit();
                    //
                    Log.d(TAG, "mRatingRunnable, current app running time = " + total);
                    //
                    showRatingDialogIfNecessary();
                    //
                }
                // Reached only through one of the three break conditions. An interrupt leaves by
                // the catch block instead.
                Log.d(TAG, "mRatingRunnable, run() END");
            } catch (Exception e) {
                // InterruptedException from stopRatingThread is the normal way the loop ends, so
                // landing here is expected.
                Log.d(TAG, "mRatingRunnable, run() ex:\n" + e);
            }
        }
    };
    //
    private final DialogInterface.OnClickListener mStartDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Either button clears SP_NEED_TO_SHOW and the counter, so the first popup never shows
            // again unless resetManagerState runs. This listener does not restart the worker.
            if (mSp != null){
                SharedPreferences.Editor editor = mSp.edit();
                editor.putBoolean(SP_NEED_TO_SHOW, false);
                editor.putLong(SP_RUNNING_TIME, 0);
                editor.commit();
            }
            //
            mIsDialogActive = false;
            // Positive leads to the rating popup and negative to the cancel popup, each of which
            // sets mIsDialogActive again.
            switch (which) {
                // Positive button clicked
                case DialogInterface.BUTTON_POSITIVE:
                    closeDialog(dialog);
                    showRatingPopupImpl();
                    break;
                // Negative button clicked
                case DialogInterface.BUTTON_NEGATIVE:
                    closeDialog(dialog);
                    showCancelPopupImpl();
                    break;
            }
            //
            trackEvent(RatingPopupType.Start, which);
        }
    };
    private final DialogInterface.OnClickListener mRatingDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Both reminder flags and the counter are cleared first, and the button then decides
            // which flag, if any, is set again.
            if (mSp != null){
                SharedPreferences.Editor editor = mSp.edit();
                editor.putBoolean(SP_NEED_TO_REMIND, false);
                editor.putBoolean(SP_NEED_TO_REMIND_AFTER_SKIP, false);
                editor.putLong(SP_RUNNING_TIME, 0);
                editor.commit();
            }
            //
            mIsDialogActive = false;
            switch (which) {
                // Positive button clicked
                case DialogInterface.BUTTON_POSITIVE:
                    closeDialog(dialog);
                    // Stops the worker for this session. With no flag left set,
                    // checkIfShouldStartRatingThread returns false on later resumes unless a reset
                    // happens.
                    launchRateTheApp();
                    stopRatingThread();
                    break;
                // Negative button clicked
                case DialogInterface.BUTTON_NEGATIVE:
                    // The negative button arms the skip reminder and starts counting from zero.
                    // After SKIP_THRESHOLD the start popup is shown again.
                    if (mSp != null){
                        SharedPreferences.Editor editor = mSp.edit();
                        editor.putBoolean(SP_NEED_TO_REMIND_AFTER_SKIP, true);
                        editor.commit();
                    }
                    closeDialog(dialog);
                    startRatingThread();
                    break;
                // Neutral button clicked
                case DialogInterface.BUTTON_NEUTRAL:
                    // The neutral button arms the remind flag. For example, with REMIND_THRESHOLD
                    // at 600000 the start popup comes back after about ten more minutes in the
                    // foreground.
                    if (mSp != null){
                        SharedPreferences.Editor editor = mSp.edit();
                        editor.putBoolean(SP_NEED_TO_REMIND, true);
                        editor.commit();
                    }
                    closeDialog(dialog);
                    startRatingThread();
                    break;
            }
            //
            trackEvent(RatingPopupType.Rating, which);
        }
    };

    private final DialogInterface.OnClickListener mCancelDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            mIsDialogActive = false;
            //
            if (mSp != null) {
                // Set for either button. This makes checkIfShouldStartRatingThread return false on
                // every later resume until resetManagerState clears it.
                SharedPreferences.Editor editor = mSp.edit();
                editor.putBoolean(SP_RATING_DISABLED, true);
                editor.commit();
            }

            switch (which) {
                // Positive button clicked
                case DialogInterface.BUTTON_POSITIVE:
                    closeDialog(dialog);
                    launchMailFeedback();
                    break;
                // Negative button clicked
                case DialogInterface.BUTTON_NEGATIVE:
                    closeDialog(dialog);
                    break;
            }
            //
            trackEvent(RatingPopupType.Cancel, which);
        }
    };
    //
    private void closeDialog(DialogInterface dialog) {
        // Guarded so that a null dialog is skipped rather than dismissed.
        if (dialog == null)
            return;
        //
        dialog.dismiss();
    }
    //
    private void launchRateTheApp() {
        // When App.get().AMAZON_KINDLE() is true, the app-scheme URI is tried first, and any
        // exception falls back to the web URL. A failure of the web URL is only logged.
        Log.d(TAG, "launchRateTheApp()");
        //
        if (App.get().AMAZON_KINDLE()) {
            try {
                Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(KINDLE_LINK + mCtx.getPackageName()));
                rateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mCtx.startActivity(rateIntent);
            } catch (Exception e1) {
                try {
                    Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(KINDLE_HTTP_LINK + mCtx.getPackageName()));
                    rateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mCtx.startActivity(rateIntent);
                } catch (Exception e2) {
                    Log.d(TAG, "launchRateTheApp(), ex " + e2);
                }
            }
        } else {
            try {
                // The market-scheme URI is tried first. Only ActivityNotFoundException switches to
                // the web URL, which is opened without the extra flags. Any other failure,
                // including one from the fallback, is logged.
                Uri uri = Uri.parse(GP_LINK + mCtx.getPackageName());
                Intent rateIntent = new Intent(Intent.ACTION_VIEW, uri);
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    mCtx.startActivity(rateIntent);
                } catch (ActivityNotFoundException e) {
                    mCtx.startActivity(new Intent(Intent.ACTION_VIEW,  Uri.parse(GP_HTTP_LINK + mCtx.getPackageName())));
                }
            } catch (Exception e1) {
                Log.d(TAG, "launchRateTheApp(), ex " + e1);
            }
        }
    }
    private void launchMailFeedback() {
        Log.d(TAG, "launchMailFeedback()");
        if (mCtx == null)
            return;
        //
        try{
            // Exceptions from the subclass are caught and logged so that a failed feedback action
            // does not escape the click listener.
            launchMailFeedbackImpl();
        }
        catch (Exception e1){
            Log.d(TAG, "launchMailFeedback(), ex " + e1);
        }
    }

    /**
     * Called on the cancel popup's positive button, after the dialog is dismissed and only when
     * mCtx is non-null.
     */
    abstract protected void launchMailFeedbackImpl();

    private void startRatingThread() {
        Log.d(TAG, "startRatingThread()");
        //
        stopRatingThread();
        //
        try {
            // stopRatingThread runs first, so the previous worker is interrupted and its reference
            // dropped before a new one is created.
            mRatingThread = new Thread(mRatingRunnable);
            mRatingThread.start();
        } catch (Exception e1) {
            Log.d(TAG, "startRatingThread(), ex:\n" + e1);
        }
    }
    private void stopRatingThread() {
        Log.d(TAG, "stopRatingThread()");
        //
        if (mRatingThread == null)
            return;
        //
        try {
            // Only sets the interrupt flag. The worker ends when its sleep throws, so it can still
            // finish the current pass.
            mRatingThread.interrupt();
            mRatingThread = null;
        } catch (Exception e) {
            Log.d(TAG, "stopRatingThread(), ex:\n" + e);
        }
    }
    /**
     * Runs on the worker thread after each tick. The three checks are tried in order and the first
     * match wins: first show, then remind, then skip. All three show the start popup, and each
     * calls stopRatingThread first, which interrupts the worker itself so that its next sleep ends
     * the loop.
     */
    private void showRatingDialogIfNecessary() {
        //
        boolean showNeeded = mSp.getBoolean(SP_NEED_TO_SHOW, true);
        long appRunningTime = mSp.getLong(SP_RUNNING_TIME, 0);
        //
        if (SHOW_THRESHOLD <= 0)
            return;
        //
        boolean needToShow = !mIsDialogActive && showNeeded && (appRunningTime > SHOW_THRESHOLD);
        if (needToShow) {
            stopRatingThread();
            showStartPopupImpl();
            return;
        }
        //
        boolean needToShow1 = mSp.getBoolean(SP_NEED_TO_REMIND, false);
        // Compared against the same stored counter, which the rating listener reset to zero.
        needToShow = !mIsDialogActive && needToShow1 && (appRunningTime > REMIND_THRESHOLD);
        if (needToShow) {
            stopRatingThread();
            showStartPopupImpl();
            return;
        }
        //
        needToShow1 = mSp.getBoolean(SP_NEED_TO_REMIND_AFTER_SKIP, false);
        needToShow = !mIsDialogActive && needToShow1 && (appRunningTime > SKIP_THRESHOLD);
        if (needToShow) {
            stopRatingThread();
            showStartPopupImpl();
            return;
        }
    }


    //
    private boolean checkIfShouldStartRatingThread() {
        //
        boolean isActive = mSp.getBoolean(SP_RATING_ACTIVE, true);
        // Any one of the three pending flags is enough to start counting. The default of true for
        // SP_NEED_TO_SHOW starts it on a fresh install.
        if (!isActive)
            return false;
        // Disabled
        boolean isDisabled = mSp.getBoolean(SP_RATING_DISABLED, false);
        if (isDisabled)
            return false;
        //
        boolean isShow = mSp.getBoolean(SP_NEED_TO_SHOW, true);
        if (isShow)
            return true;
        //
        boolean needToShow = mSp.getBoolean(SP_NEED_TO_REMIND, false);
        if (needToShow)
            return true;
        //
        boolean needToShow2 = mSp.getBoolean(SP_NEED_TO_REMIND_AFTER_SKIP, false);
        if (needToShow2)
            return true;
        //
        return false;
    }
    private void checkAppUpdate() {
        Log.d(TAG, "checkAppUpdate()");
        //
        if (mSp == null)
            return;
        //
        int oldVersion = mSp.getInt(SP_APP_VERSION, -1);
        // The stored version defaults to -1, so on first run any non-negative version code counts
        // as an update. That writes the version and resets the state.
        int newVersion = C.get.getAppVersionCode(mCtx);
        Log.d(TAG, "previousAppVersion = " + oldVersion);
        Log.d(TAG, "currentAppVersion = " + newVersion);
        //
        if (oldVersion < newVersion){
            // A newer version code resets the counters and flags, including SP_RATING_DISABLED, so
            // users who declined earlier are asked again. SP_RATING_ACTIVE is left as it was.
            mSp.edit().putInt(SP_APP_VERSION, newVersion).commit();
            //
            resetManagerState();
        }
    }
    private void restoreManagerState() {
        Log.d(TAG, "restoreManagerState()");
        //
        if (mSp == null)
            return;
        //
        SHOW_THRESHOLD = mSp.getInt(SP_SHOW_TIME, SHOW_THRESHOLD_DEFAULT);
        // Setters store their values, so thresholds set in earlier sessions override the default
        // here.
        REMIND_THRESHOLD = mSp.getInt(SP_REMIND_TIME, SHOW_THRESHOLD_DEFAULT);
        SKIP_THRESHOLD = mSp.getInt(SP_SKIP_TIME, SHOW_THRESHOLD_DEFAULT);
        Log.d(TAG, "SHOW_THRESHOLD = " + SHOW_THRESHOLD + " [ms]");
        Log.d(TAG, "REMIND_THRESHOLD = " + REMIND_THRESHOLD + " [ms]");
        Log.d(TAG, "SKIP_THRESHOLD = " + SKIP_THRESHOLD + " [ms]");
    }
    private void resetManagerState() {
        Log.d(TAG, "resetManagerState()");
        //
        if (mSp == null)
            return;
        //
        SharedPreferences.Editor editor = mSp.edit();
        // This is the fresh-install state: the counter is zero, the first popup is pending, no
        // reminder is armed and SP_RATING_DISABLED is cleared.
        editor.putBoolean(SP_RATING_DISABLED, false);
        editor.putLong(SP_RUNNING_TIME, 0);
        editor.putBoolean(SP_NEED_TO_SHOW, true);
        editor.putBoolean(SP_NEED_TO_REMIND_AFTER_SKIP, false);
        editor.putBoolean(SP_NEED_TO_REMIND, false);
        editor.commit();
    }

    protected Activity getActivity(){
        return mCtx;
    }

    /**
     * Called from the worker thread, so the dialog is built on the UI thread. mIsDialogActive is
     * set before the dialog is actually shown, which stops the next tick from queuing another
     * popup.
     */
    protected void showStartPopupImpl(){
        Log.d(TAG, "showStartPopupImpl()");
        if (mCtx == null)
            return;
        //
        mCtx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mCtx);
                alertDialog.setMessage(R.string.ratingDialog1Title);
                // Setting Positive "Yes" Button
                alertDialog.setPositiveButton(R.string.ratingDialog1Yes, mStartDialogListener);
                // Setting Negative "NO" Button
                alertDialog.setNegativeButton(R.string.ratingDialog1No, mStartDialogListener);
                // Avoid back screen dismiss the dialog
                alertDialog.setCancelable(false);
                // The dialog is not cancelable, so the back button cannot close it. Only a button
                // click closes it, and that always reaches a listener that clears mIsDialogActive.
                alertDialog.create().show();
            }
        });
        mIsDialogActive = true;
    }
    /**
     * Shown after a negative answer to the start popup. Both of its buttons end rating until the
     * next reset.
     */
    protected void showCancelPopupImpl(){
        Log.d(TAG, "showCancelPopupImpl()");
        if (mCtx == null)
            return;

        mCtx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mCtx);
                //
                alertDialog.setTitle(R.string.ratingDialog3Title);
                alertDialog.setMessage(R.string.ratingDialog3Msg);
                // Setting Positive "Yes" Button
                alertDialog.setPositiveButton(R.string.ratingDialog3Yes, mCancelDialogListener);
                alertDialog.setNegativeButton(R.string.ratingDialog3No, mCancelDialogListener);
                // Avoid back screen dismiss the dialog
                alertDialog.setCancelable(false);
                alertDialog.create().show();
            }
        });
        mIsDialogActive = true;
    }
    /**
     * Shown after a positive answer to the start popup. Its three buttons decide whether counting
     * stops, waits for the skip threshold or waits for the remind threshold.
     */
    protected void showRatingPopupImpl(){
        Log.d(TAG, "showRatingPopupImpl()");
        if (mCtx == null)
            return;

        mCtx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mCtx);
                //
                alertDialog.setTitle(R.string.ratingDialog2Title);
                alertDialog.setMessage(R.string.ratingDialog2Msg);
                // Setting Positive "Rate" Button
                alertDialog.setPositiveButton(R.string.ratingDialogRateBtnLabel, mRatingDialogListener);
                alertDialog.setNegativeButton(R.string.ratingDialogNoBtnLabel, mRatingDialogListener);
                alertDialog.setNeutralButton(R.string.ratingDialogRemindBtnLabel, mRatingDialogListener);
                // Avoid back screen dismiss the dialog
                alertDialog.setCancelable(false);
                alertDialog.create().show();
            }
        });
        mIsDialogActive = true;
    }
    /**
     * Empty hook that subclasses can override. Every listener calls it last, passing the popup
     * type and the DialogInterface button constant that was clicked.
     */
    protected void trackEvent(RatingPopupType type, int which){

    }
}
