/*
 * Shows a dialog asking the user to turn on app notifications, either unconditionally or only when
 * stored state allows it. The static entry points create a new fragment, store it in sInstance and
 * delegate to showDialog or showDialogIfNecessary. Before showing, showDialogIfNecessary checks
 * four things in order: the stored "don't show" flag, the channel-created flag, whether
 * notifications are already enabled, and the reminder timer. The three buttons write back the
 * state those checks read.
 */
package com.obnomex.uilib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.obnomex.p4p.App;
import com.obnomex.p4plib.R;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class NotificationSettingsDialogFragment extends DialogFragment {

    public static final String TAG = NotificationSettingsDialogFragment.class.getSimpleName();

    private static final boolean DEBUG_MODE = false;
    private static final boolean TEST_MODE = false;

    /**
     * These keys all live in one private preferences file, which setNotificationChannelCreated
     * also writes to through App.get() without needing an instance.
     */
    private static final String SP_NAME = "sp_store_push_permission_dialog_store";
    private static final String SP_PARAM_REMIND_TS = "sp_param_remind_ts";
    private static final String SP_PARAM_WAS_SHOWN = "sp_param_was_shown";
    private static final String SP_PARAM_IS_DEFAULT_CHANNEL_CREATED = "sp_param_is_default_channel_created";
    private static final int DEFAULT_REMIND_TIME = 7; //[days]
    private static final long REMIND_NOT_SET = -1;

    /**
     * Static and measured in days, so a value passed to setRemindTime applies to every later
     * instance in the process.
     */
    private static int sRemindTime = DEFAULT_REMIND_TIME;

    private static NotificationSettingsDialogFragment sInstance = null;

    /**
     * Both fields are built when the object is constructed, so App.get() must already be usable
     * whenever this fragment is created, including when the system recreates it.
     */
    private final NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(App.get());
    private final SharedPreferences mSharedPreferences = App.get().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);

    private void saveRemindTS(long remindTS) {
        mSharedPreferences.edit().putLong(SP_PARAM_REMIND_TS, remindTS).apply();
    }

    /**
     * The value comes back boxed, but comparing it with the long sentinel unboxes it, so the check
     * is numeric.
     */
    private Long getRemindTS() {
        return mSharedPreferences.getLong(SP_PARAM_REMIND_TS, REMIND_NOT_SET);
    }

    public static void setNotificationChannelCreated() {
        App
                .get()
                .getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(SP_PARAM_IS_DEFAULT_CHANNEL_CREATED, true)
                .apply();
    }

    private boolean shouldRemind() {
        log("shouldRemind()");

        //No date set - first run of dialog
        if (getRemindTS() == REMIND_NOT_SET) {
            return true;
        }

        if (DEBUG_MODE) {
            log("remind period set to = " + sRemindTime + "[" + (TEST_MODE ? "s" : "days") + "]");
        }
        else {
            log("remind period set to = " + sRemindTime + "[days]");
        }

        final Date currentDate = new Date();
        log("current date = " + currentDate);

        final Date remindDate = new Date(getRemindTS());
        log("remind date = " + remindDate);

        // Taking the absolute value means a clock moved backwards also counts as elapsed time.
        final long difference = Math.abs(currentDate.getTime() - remindDate.getTime());

        // The conversion truncates toward zero. For example, 6 days 23 hours gives 6, which is
        // below the default of 7 and returns false, while exactly 7 days returns true.
        boolean result = TimeUnit.DAYS.convert(difference, TimeUnit.MILLISECONDS) >= sRemindTime;

        log("result = " + result);

        return result;
    }

    private boolean shouldShow() {
        if (mSharedPreferences.getBoolean(SP_PARAM_WAS_SHOWN, false)) {
            return false;
        }

        if (!mSharedPreferences.getBoolean(SP_PARAM_IS_DEFAULT_CHANNEL_CREATED, false)) {
            return false;
        }

        if (mNotificationManager.areNotificationsEnabled()) {
            return false;
        }

        return shouldRemind();
    }

    public static void setRemindTime(int remindTime) {
        sRemindTime = remindTime;
    }

    /**
     * Returns early only when a fragment with TAG is already attached; unlike the IfNecessary
     * variant, it never consults stored state.
     */
    public static void showNotificationSettingsDialog(@NonNull final FragmentManager fragmentManager) {
        if (fragmentManager.findFragmentByTag(TAG) != null) {
            return;
        }
        sInstance = new NotificationSettingsDialogFragment();

        sInstance.showDialog(fragmentManager);
    }

    public static void showNotificationSettingsDialogIfNecessary(@NonNull final FragmentManager fragmentManager) {
        if (fragmentManager.findFragmentByTag(TAG) != null) {
            return;
        }
        sInstance = new NotificationSettingsDialogFragment();

        sInstance.showDialogIfNecessary(fragmentManager);
    }

    //default constructor required for DialogFragment
    public NotificationSettingsDialogFragment() {}

    /**
     * The app notification settings action and its package extra need API 26 or later.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private void goToNotificationSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, requireActivity().getPackageName());

            startActivity(intent);
        }
        catch (Exception e) {
            // Any failure is only printed, for example when requireActivity throws on a detached
            // fragment or no activity handles the intent.
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.notificationPolicyDialogTitle)
                .setMessage(R.string.notificationPolicyDialogMessage)
                .setPositiveButton(R.string.notificationPolicyDialogBtnPositive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button stores nothing, so later showDialogIfNecessary calls
                        // can show the dialog again while notifications stay off and no reminder
                        // timestamp is stored.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            goToNotificationSettings();
                        }
                    }
                })
                .setNegativeButton(R.string.notificationPolicyDialogBtnNegative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This is a permanent opt-out: shouldShow returns false from now on.
                        mSharedPreferences
                                .edit()
                                .putBoolean(SP_PARAM_WAS_SHOWN, true)
                                .apply();
                    }
                })
                .setNeutralButton(R.string.notificationPolicyDialogBtnRemind, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Starts the reminder period from now; shouldShow then blocks the dialog
                        // until sRemindTime whole days have passed.
                        saveRemindTS(new Date().getTime());
                    }
                })
                .create();
    }

    public void showDialog(@NonNull FragmentManager fragmentManager) {
        // Below API 26 nothing is shown, which matches the API requirement of
        // goToNotificationSettings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        show(fragmentManager, TAG);
    }

    public void showDialogIfNecessary(@NonNull FragmentManager fragmentManager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        if (shouldShow()) {
            show(fragmentManager, TAG);
        }
    }

    /**
     * With DEBUG_MODE false, every call here produces no output.
     */
    private void log(@NonNull String msg) {
        if (DEBUG_MODE) {
            Log.d(TAG, msg);
        }
    }

}
