/*
 * Restores the user's purchase state on a background thread while showing a blocking progress
 * dialog. It then reports success or failure to an optional listener. In the app-ID mode it may
 * ask the user for an earlier ID instead, and the listener is not called in that case.
 */
package com.obnomex.p4p;

import com.obnomex.util.gui.ProgressDialogProvider;

public class P4PRestoreTask extends P4PAsyncTask<Boolean, Void, Integer> {
    public interface P4PRestoreTaskListener {
        public void p4pRestoreDone(final boolean success);
    }

    private static final int RESULT_SUCCESS = 0;
    private static final int RESULT_FAILED = 1;
    private static final int RESULT_WAITING_FOR_APP_ID = 2;

    private P4PRestoreTaskListener mListener;
    private ProgressDialogProvider mProgress;

    public P4PRestoreTask(P4PRestoreTaskListener pListener,
                          ProgressDialogProvider pProgressProvider) {
        this.mListener = pListener;
        this.mProgress = pProgressProvider;
    }

    @Override
    protected void onPreExecute() {
        if (mProgress != null)
            mProgress.showBlockingProgressDialog();

    }

    @Override
    protected Integer doInBackground(final Boolean... iParam) {
        // Payments are synced first, before either restore path runs.
        App.get().syncPaymentsToP2P(false);

        if (C.USE_APPID) {
            final Platform.AppIdGetResult result = App.get().appIdGet(true);

            if (result == null) {
                return RESULT_FAILED;
            }

            if (result.isComplete)
                return RESULT_SUCCESS;

            // When the server asks for an earlier app ID, the prompt is started on the UI thread
            // if an activity is showing; otherwise it is called directly from this background
            // thread.
            if (result.isRequestOldAppId) {
                if (App.get().getCurrActivity() != null) {
                    App.get().getCurrActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            App.get().appIdGetOldIdFromUserOrUnregister(result.appId);
                        }
                    });
                } else {
                    App.get().appIdGetOldIdFromUserOrUnregister(result.appId);
                }

                return RESULT_WAITING_FOR_APP_ID;
            }

            return RESULT_FAILED;
        } else {
            if (App.get().restoreAbos(App.get().getState(), App.get().abo(), App.get().archive(),
                    true, true)) {
                return RESULT_SUCCESS;
            } else {
                return RESULT_FAILED;
            }
        }
    }

    @Override
    protected void onPostExecute(final Integer result) {
        if (mProgress != null)
            mProgress.hideBlockingProgressDialog();

        // The waiting case skips the listener because the outcome depends on the app-ID prompt;
        // the dialog is hidden in every case.
        if (result != RESULT_WAITING_FOR_APP_ID && mListener != null) {
            mListener.p4pRestoreDone(result == RESULT_SUCCESS);
        }
    }

}
