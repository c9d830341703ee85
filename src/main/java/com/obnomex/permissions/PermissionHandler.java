/*
 * Runs actions gated on runtime permissions, tracking one pending request at a time. A caller gets
 * a PermissionExec from execWithPermissions, which also becomes the current request, sets its
 * granted, denied and cancel Runnables, then calls execute. If every permission is already held,
 * the granted action runs at once; otherwise the system request is made with a fixed request code.
 * The activity must pass its permission result to processOnRequestPermissionsResult, which runs
 * granted or denied and clears the current request. Below API 23 every permission counts as held.
 */
package com.obnomex.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.HashSet;

public class PermissionHandler {

    public static final String[] STORAGE_PERMISSION = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    public static final int ANDROID6_API_SDK_INT = 23;
    /**
     * Results with any other request code make processOnRequestPermissionsResult return false so
     * that the caller handles them.
     */
    public static int ASK_FOR_PERMISSION_REQUEST_CODE = 10001;
    private static PermissionHandler mSingleton = null;
    /**
     * Only one request is tracked, and each execWithPermissions call replaces any earlier one.
     */
    private static PermissionExec mCurrExec = null;

    public static PermissionHandler get() {

        if (mSingleton == null) {
            mSingleton = new PermissionHandler();
        }

        return mSingleton;
    }

    public synchronized PermissionExec execWithPermissions(String[] permissions) {
		return mCurrExec = new PermissionExec(permissions);
    }

    public synchronized boolean processOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Returns true when the result was consumed for the current request.
        if (requestCode == ASK_FOR_PERMISSION_REQUEST_CODE && mCurrExec != null) {

            // ungültige daten führen zu NOK
            if (permissions == null || permissions.length == 0
                    || grantResults == null || grantResults.length == 0) {
                // Exceptions thrown by the callbacks are swallowed here and below.
                try {
                    mCurrExec.cancelAction.run();
                } catch (Throwable ignored) {

                }
            }

            // For example, requesting write and read storage with only read granted leaves write
            // pending, so the denied action runs.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    mCurrExec.pendingPermissions.remove(permissions[i]);
                }
            }

            // prüfe ob es nun erlaubt wurde
            boolean allOk = mCurrExec.pendingPermissions.isEmpty();
            try {
                if (allOk) {
                    mCurrExec.grantedAction.run();
                } else {
                    mCurrExec.deniedAction.run();
                }
            } catch (Throwable ignored) {

            }
            // reset current
            mCurrExec = null;

            return true;
        }
        return false;
    }

    public static class PermissionExec {

        /**
         * Starts with every requested permission and shrinks as results grant them; duplicates
         * collapse into one entry.
         */
        HashSet<String> pendingPermissions = new HashSet<String>();
        Runnable grantedAction;
        Runnable deniedAction;
        Runnable cancelAction;

        //zur sicherheit für später permission-request
        String[] permissions;

        protected PermissionExec(String[] permissions) {
            this.permissions = permissions;

            for (int i = 0; i < this.permissions.length; i++) {
                pendingPermissions.add(this.permissions[i]);
            }
        }

        // prüft permissions und führt entweder direkt onGranted oder
        // führt zur permission-anfrage
        // return true wenn permissions ok, sonst false
        public boolean execute(Activity activity) {

            // falls bereits alle erlaubt. onGranted sofort
            if (hasAllRequestedPermissions(activity)) {

                // es gibt bereits die requesed perms, sofort
                grantedAction.run();
                mCurrExec = null;
                return true;

            } else {
                // requeste permissions und warte dann auf request-result
                if (Build.VERSION.SDK_INT >= ANDROID6_API_SDK_INT) {
                    // The outcome arrives later through processOnRequestPermissionsResult, and
                    // execute returns false meanwhile.
                    activity.requestPermissions(permissions, ASK_FOR_PERMISSION_REQUEST_CODE);
                }
            }

            return false;
        }

        public boolean hasAllRequestedPermissions(Activity activity) {

            // A null permission list or an API level below 23 counts as fully granted.
            if (permissions == null || android.os.Build.VERSION.SDK_INT < ANDROID6_API_SDK_INT) {
                return true;
            }

            for (int i = 0; i < permissions.length; i++) {
                if (activity.checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Each setter returns this so that the callbacks can be chained before execute.
         */
        public PermissionExec onDenied(Runnable onDenied) {
            this.deniedAction = onDenied;
            return this;
        }

        public PermissionExec onGranted(Runnable onGranted) {
            this.grantedAction = onGranted;
            return this;
        }

        public PermissionExec onRequestCancelled(Runnable onCancelled) {
            this.cancelAction = onCancelled;
            return this;
        }
    }
}
