/*
 * Prompts the user to rate the app once enough foreground time has built up, keeping its progress
 * in a private SharedPreferences file so it survives restarts. The host calls onApplicationResume
 * and onApplicationPause; resume loads the stored thresholds and state and may start a background
 * thread that adds 5000 ms to the stored running time every 5 s. When a threshold is passed, the
 * thread stops itself and a start dialog appears. Its positive button leads to a three-button
 * rating dialog and its negative button leads to a feedback dialog. Each answer rewrites the
 * stored flags that decide whether, and after which threshold, the thread runs again. Dialogs are
 * GenericAlertDialog fragments posted on the UI thread, and mIsDialogActive keeps the thread from
 * stacking a second prompt over one already on screen.
 */
package com.obnomex.epaper.model;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.BuildConfig;
import com.obnomex.epaper.R;

public enum PopupRatingManager {
    /**
     * The single enum constant serves as the process-wide manager; callers reach every method
     * through INSTANCE, and the thread, listeners and static thresholds all work against this one
     * instance's fields.
     */
    INSTANCE;

    // Remote parameter keys for the thresholds
    public static final String P4P_PARAM_SHOW_THRESHOLD = "APPRatingP1";
    public static final String P4P_PARAM_SHOW_REMIND_THRESHOLD = "APPRatingP2";
    public static final String P4P_PARAM_SHOW_SKIP_THRESHOLD = "APPRatingP3";

    // Tag
    public static final String TAG = PopupRatingManager.class.getSimpleName();

    // Google Play Store application link
    private static final String GP_HTTP_LINK = "http://play.google.com/store/apps/details?id=";
    private static final String GP_LINK = "market://details?id=";

    // Amazon Store application link
    private static final String KINDLE_HTTP_LINK = "http://www.amazon.com/gp/mas/dl/android?p=";
    private static final String KINDLE_LINK = "amzn://apps/android?p=";

    // Rating thread sleep time
    private static final int RATING_THREAD_SLEEP_TIME = 5000;

    // Default Show/Reminder/Skip threshold value.
    private static final int SHOW_THRESHOLD_DEFAULT = 600000;

    // Dialog tags
    private static final String DIALOG_TAG_START = "startDialog";
    private static final String DIALOG_TAG_RATING = "ratingDialog";
    private static final String DIALOG_TAG_CANCEL = "cancelDialog";

    // Shared preference name
    private static final String SP_NAME = "spPopRatingManager";

    // Keys for values stored in shared preference
    private static final String SP_APP_VERSION = "spAppVersion";
    private static final String SP_FEEDBACK_MAIL_ADDRESS = "spFeedbackMailAddress";
    private static final String SP_NEED_TO_SHOW = "spNeedToShow";
    private static final String SP_NEED_TO_REMIND = "spNeedToRemind";
    private static final String SP_NEED_TO_REMIND_AFTER_SKIP = "spNeedToRemindAfterSkip";
    private static final String SP_RUNNING_TIME = "spTimeRunningStart";
    private static final String SP_RATING_DISABLED = "spRatingDisabled";
    /**
     * SP_SHOW_TIME, SP_REMIND_TIME and SP_SKIP_TIME store thresholds already converted to
     * milliseconds by the setters, not the minute strings those setters receive.
     */
    private static final String SP_SHOW_TIME = "spSowTime";
    private static final String SP_REMIND_TIME = "spRemindTime";
    private static final String SP_SKIP_TIME = "spSkipTime";
    private static final String SP_TIME_FROM_START = "spTimeFromStart";
    private static final String SP_TIME_TO_REMIND = "spTimeToRemind";
    private static final String SP_TIME_TO_REMIND_AFTER_SKIP = "spTimeToRemindAfterSkip";

    // Whether a rating dialog is shown and whether the app is in the foreground
    private static boolean mIsDialogActive = false;
    private static boolean mAppIsRunning = false;

    // Thresholds in ms
    private static int SHOW_THRESHOLD = SHOW_THRESHOLD_DEFAULT;
    private static int REMIND_THRESHOLD = SHOW_THRESHOLD_DEFAULT;
    private static int SKIP_THRESHOLD = SHOW_THRESHOLD_DEFAULT;

    // Shared preference object
    private SharedPreferences mSp;

    // Activation life cycle timestamps
    private long mStartTS;
    private long mCloseTS;

    // Context object
    private AppCompatActivity mCtx;

    // Fragment manager object
    private FragmentManager mFm;

    // Rating thread object
    private Thread mRatingThread;

    // Email address for feedback purpose.
    private String mFeedbackMail = "";

    // Some misc info for feedback purpose
    private String mFeedbackAppID = "";
    private String mFeedbackDeviceID = "";
    private String mFeedbackAppVersion = "";
    private String mFeedbackAndroidOSVersion = "";
    private String mFeedbackAndroidHardwareName = "";
    private String mFeedbackAppName = "";
    private String mFeedbackStorageRemaining = "";
    private String mFeedbackFeedbackUsedSize = "";

    // Rating thread
    private final Runnable mRatingRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Log.d(TAG, "mRatingRunnable, run() START");
                while(true) {
                    // Sleep few seconds
                    Thread.sleep(RATING_THREAD_SLEEP_TIME);
                    // The check comes after the sleep, so a pause that happened during the 5 s
                    // wait ends the loop without counting that interval.
                    if (mSp == null || !mAppIsRunning) {
                        break;
                    }
                    // Increment application's working time
                    long time = mSp.getLong(SP_RUNNING_TIME, 0);
                    time += RATING_THREAD_SLEEP_TIME;
                    SharedPreferences.Editor editor = mSp.edit();
                    editor.putLong(SP_RUNNING_TIME, time);
                    editor.commit();
                    Log.d(TAG, "mRatingRunnable, current app running time = " + time);
                    // Show start rating popup
                    showRatingDialogIfNecessary();
                }
                Log.d(TAG, "mRatingRunnable, run() END");
            } catch (Exception ex) {
                Log.d(TAG, "mRatingRunnable, run() ex:\n" + ex);
            }
        }
    };

    // Start rating dialog listener
    private final DialogInterface.OnClickListener mStartDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (mSp != null) {
                // Reset
                SharedPreferences.Editor editor = mSp.edit();
                editor.putBoolean(SP_NEED_TO_SHOW, false);
                editor.putLong(SP_RUNNING_TIME, 0);
                editor.commit();
            }
            // Update dialog state
            mIsDialogActive = false;
            // Take action
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    closeDialog(dialog);
                    showRatingPopupImpl();
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE: {
                    closeDialog(dialog);
                    showCancelPopupImpl();
                    break;
                }
            }
        }
    };

    // Rating dialog listener
    private final DialogInterface.OnClickListener mRatingDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (mSp != null) {
                // Reset
                SharedPreferences.Editor editor = mSp.edit();
                editor.putBoolean(SP_NEED_TO_REMIND, false);
                editor.putBoolean(SP_NEED_TO_REMIND_AFTER_SKIP, false);
                editor.putLong(SP_RUNNING_TIME, 0);
                editor.commit();
            }
            // Update dialog state
            mIsDialogActive = false;
            // Take action
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    // Close dialog
                    closeDialog(dialog);
                    // Launch rating activity
                    launchRateTheApp();
                    break;
                }
                // Remind later: the flag makes the thread prompt again after REMIND_THRESHOLD of
                // fresh running time. The thread is restarted because the earlier one ended itself
                // when the prompt appeared.
                case DialogInterface.BUTTON_NEUTRAL: {
                    if (mSp != null) {
                        // Enable need to remind later flag
                        SharedPreferences.Editor editor = mSp.edit();
                        editor.putBoolean(SP_NEED_TO_REMIND, true);
                        editor.commit();
                    }
                    // Close dialog
                    closeDialog(dialog);
                    // Start rating thread
                    startRatingThread();
                    break;
                }
                // Same as remind later, but the flag selects SKIP_THRESHOLD instead of
                // REMIND_THRESHOLD.
                case DialogInterface.BUTTON_NEGATIVE: {
                    if (mSp != null) {
                        // Enable need to remind after skip flag
                        SharedPreferences.Editor editor = mSp.edit();
                        editor.putBoolean(SP_NEED_TO_REMIND_AFTER_SKIP, true);
                        editor.commit();
                    }
                    // Close dialog
                    closeDialog(dialog);
                    // Start rating thread
                    startRatingThread();
                    break;
                }
            }
        }
    };

    // Cancel dialog listener
    private final DialogInterface.OnClickListener mCancelDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Update dialog state
            mIsDialogActive = false;
            // Mark rating as disabled state
            if (mSp != null) {
                SharedPreferences.Editor editor = mSp.edit();
                editor.putBoolean(SP_RATING_DISABLED, true);
                editor.commit();
            }
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    // Close dialog
                    closeDialog(dialog);
                    // Open the feedback mail composer
                    launchMailFeedback();
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE: {
                    closeDialog(dialog);
                    break;
                }
            }
        }
    };

    /**
     * A missing stored version reads as -1, so the first launch counts as an update. That stores
     * the current version code and starts a fresh prompt cycle; an equal or lower version leaves
     * the state alone.
     */
    private void checkAppUpdate() {
        Log.d(TAG, "checkAppUpdate()");
        if (mSp == null) {
            return;
        }
        int previousAppVersionNumber = mSp.getInt(SP_APP_VERSION, -1);
        Log.d(TAG, "previousAppVersion = " + previousAppVersionNumber);
        // Version code of this build
        int currentAppVersionNumber = BuildConfig.VERSION_CODE;
        Log.d(TAG, "currentAppVersion = " + currentAppVersionNumber);
        if (previousAppVersionNumber < currentAppVersionNumber) {
            SharedPreferences.Editor editor = mSp.edit();
            editor.putInt(SP_APP_VERSION, currentAppVersionNumber);
            editor.commit();
            resetManagerState();
        }
    }

    /**
     * Only dismisses the dialog; mIsDialogActive is reset by the listeners themselves, not here.
     */
    private void closeDialog(DialogInterface dialog) {
        if (dialog == null) {
            return;
        }
        dialog.dismiss();
    }

    /**
     * Any exception from building or sending the mail intent is logged and swallowed, so a
     * feedback failure never reaches the dialog listener that called it.
     */
    private void launchMailFeedback() {
        Log.d(TAG, "launchMailFeedback()");
        if (mCtx == null) {
            return;
        }
        try {
            launchMailFeedbackImpl();
        } catch (Exception ex) {
            Log.d(TAG, "launchMailFeedback(), ex " +ex);
        }
    }

    /**
     * The format string receives six values in a fixed order: app version, OS version, hardware
     * name, app ID, device ID and storage remaining. The resource placeholders must match that
     * order.
     */
    private void launchMailFeedbackImpl() {
        String content = String.format(mCtx.getString(R.string.feedback_email_content_start),
                mFeedbackAppVersion, mFeedbackAndroidOSVersion,
                mFeedbackAndroidHardwareName,
                mFeedbackAppID,
                mFeedbackDeviceID,
                mFeedbackStorageRemaining);

        // ACTION_SENDTO with a bare mailto: URI limits the chooser to mail apps. The HTML body is
        // turned into plain text by Html.fromHtml before it is attached.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setType("text/html");
        intent.setData(Uri.parse("mailto:"));
        if (mFeedbackMail != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mFeedbackMail});
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, mCtx.getString(R.string.feedback_email_subject, mCtx.getString(R.string.app_name)));
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(content).toString());
        try {
            mCtx.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // When no mail app is installed, an app-level message popup with a single OK button is
            // shown on the same activity instead.
            BaseApp.get().popups()
                    .newMsg(R.string.no_email)
                    .setNeutralBtn(mCtx.getString(R.string.ok), null)
                    .show(mCtx);
        }
    }

    /**
     * Tries the store app's market: scheme first and falls back to the web page for the same
     * package when no app handles it. The flags open the store in its own task and keep it out of
     * the back stack.
     */
    private void launchRateTheApp() {
        Log.d(TAG, "launchRateTheApp()");
        try {
            Uri uri = Uri.parse("market://details?id=" + mCtx.getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            try {
                mCtx.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                mCtx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + mCtx.getPackageName())));
            }
        } catch (Exception ex) {
            Log.d(TAG, "launchRateTheApp(), ex " + ex);
        }
    }

    /**
     * Starts a new cycle: enabled, zero running time and the first prompt pending, with both
     * reminders off. Stored thresholds and the feedback address are left as they are.
     */
    private void resetManagerState() {
        Log.d(TAG, "resetManagerState()");
        if (mSp == null) {
            return;
        }
        SharedPreferences.Editor editor = mSp.edit();
        editor.putBoolean(SP_RATING_DISABLED, false);
        editor.putLong(SP_RUNNING_TIME, 0);
        editor.putBoolean(SP_NEED_TO_SHOW, true);
        editor.putBoolean(SP_NEED_TO_REMIND_AFTER_SKIP, false);
        editor.putBoolean(SP_NEED_TO_REMIND, false);
        editor.commit();
    }

    /**
     * An absent key falls back to the ten-minute default, and the feedback address falls back to
     * an empty string. Thresholds passed to the setters before this call are replaced by the
     * stored values.
     */
    private void restoreManagerState() {
        Log.d(TAG, "restoreManagerState()");
        if (mSp == null) {
            return;
        }
        // Restore values from preference
        SHOW_THRESHOLD = mSp.getInt(SP_SHOW_TIME, SHOW_THRESHOLD_DEFAULT);
        REMIND_THRESHOLD = mSp.getInt(SP_REMIND_TIME, SHOW_THRESHOLD_DEFAULT);
        SKIP_THRESHOLD = mSp.getInt(SP_SKIP_TIME, SHOW_THRESHOLD_DEFAULT);
        mFeedbackMail = mSp.getString(SP_FEEDBACK_MAIL_ADDRESS, "");
        Log.d(TAG, "feedback email address = " + mFeedbackMail);
        Log.d(TAG, "SHOW_THRESHOLD = " + SHOW_THRESHOLD + " [ms]");
        Log.d(TAG, "REMIND_THRESHOLD = " + REMIND_THRESHOLD + " [ms]");
        Log.d(TAG, "SKIP_THRESHOLD = " + SKIP_THRESHOLD + " [ms]");
    }

    private void showCancelPopupImpl() {
        Log.d(TAG, "showCancelPopupImpl()");
        // Nothing is shown without an activity and its fragment manager; in that case the active
        // flag also stays false.
        if (mCtx != null && mFm != null) {
            // runOnUiThread is needed because the thread path reaches the show methods off the
            // main thread; when the caller is already on the UI thread it runs right away.
            mCtx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Resources resources = mCtx.getResources();
                    GenericAlertDialog genericAlertDialog = GenericAlertDialog.getInstance(mCancelDialogListener);
                    genericAlertDialog.setTitle(resources.getString(R.string.ratingDialog3Title));
                    genericAlertDialog.setMessage(resources.getString(R.string.ratingDialog3Msg));
                    genericAlertDialog.setPositiveBtnName(resources.getString(R.string.ratingDialog3ConfirmBtn));
                    genericAlertDialog.setNegativeBtnName(resources.getString(R.string.ratingDialog3CancelBtn));
                    genericAlertDialog.setIsCancelable(false);
                    genericAlertDialog.show(mFm, DIALOG_TAG_CANCEL);
                }
            });
            // The flag is set as soon as the dialog is posted, before it is actually shown, so a
            // tick racing the UI thread already sees a dialog as active.
            mIsDialogActive = true;
        }
    }

    /**
     * Reads mSp without a null check, so it relies on the loop having just checked mSp. The three
     * cases are tried in order: first show, remind later, then remind after skip. Each opens the
     * same start dialog, not the rating dialog. Example: need-to-show true, running 605000 and
     * SHOW_THRESHOLD 600000 take the first branch.
     */
    private void showRatingDialogIfNecessary() {
        boolean needToShow = mSp.getBoolean(SP_NEED_TO_SHOW, true);
        long running = mSp.getLong(SP_RUNNING_TIME, 0);
        if (!mIsDialogActive && needToShow && running > SHOW_THRESHOLD) {
            stopRatingThread();
            showStartPopupImpl();
            return;
        }
        boolean needToRemind = mSp.getBoolean(SP_NEED_TO_REMIND, false);
        if (!mIsDialogActive && needToRemind && running > REMIND_THRESHOLD) {
            stopRatingThread();
            showStartPopupImpl();
            return;
        }
        boolean needToRemindAfterSkip = mSp.getBoolean(SP_NEED_TO_REMIND_AFTER_SKIP, false);
        if (!mIsDialogActive && needToRemindAfterSkip && running > SKIP_THRESHOLD) {
            stopRatingThread();
            showStartPopupImpl();
        }
    }

    /**
     * Builds the three-button dialog whose button meanings are handled in mRatingDialogListener:
     * positive rates, neutral reminds later and negative skips.
     */
    private void showRatingPopupImpl() {
        Log.d(TAG, "showRatingPopupImpl()");
        if (mCtx != null && mFm != null) {
            mCtx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Resources resources = mCtx.getResources();
                    GenericAlertDialog genericAlertDialog = GenericAlertDialog.getInstance(mRatingDialogListener);
                    genericAlertDialog.setTitle(resources.getString(R.string.ratingDialog2Title));
                    genericAlertDialog.setMessage(resources.getString(R.string.ratingDialog2Msg));
                    genericAlertDialog.setPositiveBtnName(resources.getString(R.string.ratingDialogRateBtnLabel));
                    genericAlertDialog.setNeutralBtnName(resources.getString(R.string.ratingDialogRemindBtnLabel));
                    genericAlertDialog.setNegativeBtnName(resources.getString(R.string.ratingDialogNoBtnLabel));
                    genericAlertDialog.setIsCancelable(false);
                    genericAlertDialog.show(mFm, DIALOG_TAG_RATING);
                }
            });
            mIsDialogActive = true;
        }
    }

    /**
     * The start dialog has a message and two buttons but no title; the missing title is simply
     * left off by GenericAlertDialog.
     */
    private void showStartPopupImpl() {
        Log.d(TAG, "showStartPopupImpl()");
        if (mCtx != null && mFm != null) {
            mCtx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Resources resources = mCtx.getResources();
                    GenericAlertDialog genericAlertDialog = GenericAlertDialog.getInstance(mStartDialogListener);
                    genericAlertDialog.setMessage(resources.getString(R.string.ratingDialog1Title));
                    genericAlertDialog.setPositiveBtnName(resources.getString(R.string.ratingDialogYes));
                    genericAlertDialog.setNegativeBtnName(resources.getString(R.string.ratingDialogNO));
                    genericAlertDialog.setIsCancelable(false);
                    genericAlertDialog.show(mFm, DIALOG_TAG_START);
                }
            });
            mIsDialogActive = true;
        }
    }

    /**
     * Stopping first keeps this field pointing at a single live thread, so repeated resumes do not
     * leave two loops adding time twice per tick.
     */
    private void startRatingThread() {
        Log.d(TAG, "startRatingThread()");
        stopRatingThread();
        try {
            mRatingThread = new Thread(mRatingRunnable);
            mRatingThread.start();
        } catch (Exception ex) {
            Log.d(TAG, "startRatingThread(), ex:\n" + ex);
        }
    }

    /**
     * Interrupting ends the loop at its next sleep, and clearing the field lets startRatingThread
     * create a new thread.
     */
    private void stopRatingThread() {
        Log.d(TAG, "stopRatingThread()");
        if (mRatingThread == null) {
            return;
        }
        try {
            mRatingThread .interrupt();
            mRatingThread = null;
        } catch (Exception ex) {
            Log.d(TAG, "stopRatingThread(), ex:\n" + ex);
        }
    }

    /**
     * mSp must already be set by onApplicationResume. An absent need-to-show key counts as true,
     * so a fresh install wants the thread. Disabled wins over every other flag.
     */
    public boolean checkIfShouldStartRatingThread() {
        if (mSp.getBoolean(SP_RATING_DISABLED, false)) {
            return false;
        }
        boolean needToShow = mSp.getBoolean(SP_NEED_TO_SHOW, true);
        if (needToShow) {
            return true;
        }
        boolean needToRemind = mSp.getBoolean(SP_NEED_TO_REMIND, false);
        if (needToRemind) {
            return true;
        }
        boolean needToRemindAfterSkip = mSp.getBoolean(SP_NEED_TO_REMIND_AFTER_SKIP, false);
        if (needToRemindAfterSkip) {
            return true;
        }
        return false;
    }

    /**
     * Clearing mAppIsRunning also makes a loop that outlives the interrupt exit after its current
     * sleep.
     */
    public void onApplicationPause(AppCompatActivity ctx) {
        Log.d(TAG, "onApplicationPause()");
        stopRatingThread();
        mAppIsRunning = false;
    }

    public void onApplicationResume(AppCompatActivity ctx) {
        Log.d(TAG, "onApplicationResume()");
        // Update app state
        mAppIsRunning = true;
        // Record timestamp
        mStartTS = System.currentTimeMillis();
        // Save Context
        mCtx = ctx;
        // With a null activity the method stops here, leaving mAppIsRunning true and mCtx null,
        // and no thread is started.
        if (mCtx == null) {
            return;
        }
        // Get fragment manager
        mFm = mCtx.getSupportFragmentManager();
        // Get shared preference object
        mSp = mCtx.getSharedPreferences(SP_NAME, Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
        // Restore manager state
        restoreManagerState();
        // Check app update
        checkAppUpdate();
        /* Check if rating thread should be started */
        if (checkIfShouldStartRatingThread()) {
            startRatingThread();
        }
    }

    /**
     * Each feedback setter ignores null, keeping the previous value, which starts as an empty
     * string, so the mail body never receives null.
     */
    public void setFeedbackAndroidHardwareName(String feedbackAndroidHardwareName) {
        if (feedbackAndroidHardwareName == null) {
            return;
        }
        mFeedbackAndroidHardwareName = feedbackAndroidHardwareName;
    }

    public void setFeedbackAndroidOSVersion(String feedbackAndroidOSVersion) {
        if (feedbackAndroidOSVersion == null) {
            return;
        }
        mFeedbackAndroidOSVersion = feedbackAndroidOSVersion;
    }

    public void setFeedbackAppID(String feedbackAppID) {
        if (feedbackAppID == null) {
            return;
        }
        mFeedbackAppID = feedbackAppID;
    }

    public void setFeedbackAppName(String feedbackAppName) {
        if (feedbackAppName == null) {
            return;
        }
        mFeedbackAppName = feedbackAppName;
    }

    public void setFeedbackAppVersion(String feedbackAppVersion) {
        if (feedbackAppVersion == null) {
            return;
        }
        mFeedbackAppVersion = feedbackAppVersion;
    }

    public void setFeedbackDeviceID(String feedbackDeviceID) {
        if (feedbackDeviceID == null) {
            return;
        }
        mFeedbackDeviceID = feedbackDeviceID;
    }

    /**
     * Null or empty input keeps the current address. A valid one is also saved so
     * restoreManagerState reloads it after a restart, but only once a resume has set mSp.
     */
    public void setFeedbackMailAddress(String mailaddress) {
        Log.d(TAG, "setFeedbackMailAddress() = " + mailaddress);
        if (mailaddress == null || mailaddress.isEmpty()) {
            return;
        }
        mFeedbackMail = mailaddress;
        if (mSp == null) {
            return;
        }
        mSp.edit().putString(SP_FEEDBACK_MAIL_ADDRESS, mFeedbackMail).commit();
    }

    public void setFeedbackStorageRemaining(String feedbackStorageRemaining) {
        if (feedbackStorageRemaining == null) {
            return;
        }
        mFeedbackStorageRemaining = feedbackStorageRemaining;
    }

    /**
     * Converts minutes to milliseconds, for example "5" becomes 300000. Null or empty copies the
     * current SHOW_THRESHOLD without saving it. A non-numeric string throws NumberFormatException
     * to the caller.
     */
    public void setRemindThresholdTime(String remindTime) {
        Log.d(TAG, "setRemindThresholdTime(), showTime = " + remindTime + " [m]");
        if (remindTime == null || remindTime.isEmpty()) {
            REMIND_THRESHOLD = SHOW_THRESHOLD;
            return;
        }
        REMIND_THRESHOLD = Integer.parseInt(remindTime) * 60 * 1000;
        if (mSp != null) {
            mSp.edit().putInt(SP_REMIND_TIME, REMIND_THRESHOLD).commit();
        }
    }

    /**
     * Null or empty leaves the show threshold unchanged. Calling this before the remind and skip
     * setters lets their empty-input fallback copy the new value.
     */
    public void setShowThresholdTime(String showTime) {
        Log.d(TAG, "setShowThresholdTime(), showTime = " + showTime + " [m]");
        if (showTime == null || showTime.isEmpty()) {
            return;
        }
        SHOW_THRESHOLD = Integer.parseInt(showTime) * 60 * 1000;
        if (mSp != null) {
            mSp.edit().putInt(SP_SHOW_TIME, SHOW_THRESHOLD).commit();
        }
    }

    /**
     * Same conversion and fallback as the remind setter; for example "30" becomes 1800000 ms, and
     * null or empty copies SHOW_THRESHOLD unsaved.
     */
    public void setSkipThresholdTime(String skipTime) {
        Log.d(TAG, "setSkipThresholdTime(), showTime = " + skipTime + " [m]");
        if (skipTime == null || skipTime.isEmpty()) {
            SKIP_THRESHOLD = SHOW_THRESHOLD;
            return;
        }
        SKIP_THRESHOLD = Integer.parseInt(skipTime) * 60 * 1000;
        if (mSp != null) {
            mSp.edit().putInt(SP_SKIP_TIME, SKIP_THRESHOLD).commit();
        }
    }

    /**
     * The three public show methods open a dialog straight away, skipping every threshold and flag
     * check. They rebind mCtx and mFm to the given activity, which later callbacks also use.
     */
    public void showCancelPopup(AppCompatActivity ctx) {
        if (ctx == null) {
            return;
        }
        mCtx = ctx;
        mFm = mCtx.getSupportFragmentManager();
        showCancelPopupImpl();
    }

    public void showRatingPopup(AppCompatActivity ctx) {
        if (ctx == null) {
            return;
        }
        mCtx = ctx;
        mFm = mCtx.getSupportFragmentManager();
        showRatingPopupImpl();
    }

    public void showStartPopup(AppCompatActivity ctx) {
        if (ctx == null) {
            return;
        }
        mCtx = ctx;
        mFm = mCtx.getSupportFragmentManager();
        showStartPopupImpl();
    }

    /**
     * One DialogFragment serves all three prompts. A single listener receives every button, and
     * the which argument tells the buttons apart.
     */
    public static class GenericAlertDialog extends DialogFragment {

        public static final String TAG = GenericAlertDialog.class.getSimpleName();

        private DialogInterface.OnClickListener mClickListener;
        private boolean mIsCancelable = true;
        private String mTitle = null;
        private String mMessage = null;
        private String mPositiveBtnName = null;
        private String mNeutralBtnName = null;
        private String mNegativeBtnName = null;

        /**
         * Retaining the instance keeps the listener and strings, which are stored only in fields
         * and not in an arguments bundle, across a configuration change.
         */
        public static GenericAlertDialog getInstance(DialogInterface.OnClickListener clickListener) {
            GenericAlertDialog fragment = new GenericAlertDialog();
            fragment.setRetainInstance(true);
            fragment.setClickListener(clickListener);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            if (mPositiveBtnName != null) {
                builder.setPositiveButton(mPositiveBtnName, mClickListener);
            }
            if (mNegativeBtnName != null) {
                builder.setNegativeButton(mNegativeBtnName, mClickListener);
            }
            if (mNeutralBtnName != null) {
                builder.setNeutralButton(mNeutralBtnName, mClickListener);
            }
            if (mMessage != null) {
                builder.setMessage(mMessage);
            }
            if (mTitle != null) {
                builder.setTitle(mTitle);
            }
            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            // Applied in onStart, after the dialog exists; false blocks the back key and outside
            // touches, so only a button can close the dialog.
            getDialog().setCancelable(mIsCancelable);
        }

        public void setClickListener(DialogInterface.OnClickListener clickListener) {
            mClickListener = clickListener;
        }

        public void setIsCancelable(boolean isCancelable) {
            mIsCancelable = isCancelable;
        }

        public void setMessage(String message) {
            mMessage = message;
        }

        public void setNegativeBtnName(String negativeBtnName) {
            mNegativeBtnName = negativeBtnName;
        }

        public void setNeutralBtnName(String neutralBtnName) {
            mNeutralBtnName = neutralBtnName;
        }

        public void setPositiveBtnName(String positiveBtnName) {
            mPositiveBtnName = positiveBtnName;
        }

        public void setTitle(String title) {
            mTitle = title;
        }
    }
}
