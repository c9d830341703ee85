/*
 * Runs ExternalAbo.check() as a P4PAsyncTask and reports to an optional listener:
 * externalAboTaskStarts before the background work, then externalAboTaskDone with the resulting
 * status and the same abo.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.model.ExternalAbo;

public class ExternalAboTask extends P4PAsyncTask<Void, Void, ExternalAbo.EXT_ABO_STATUS> {

    private ExternalAbo mAbo;
    private ExternalAboTaskListener mListener;

    public static interface ExternalAboTaskListener {

        /**
         * called from onPreExecute
         */
        public void externalAboTaskStarts(ExternalAbo abo);

        public void externalAboTaskDone(ExternalAbo.EXT_ABO_STATUS status, ExternalAbo abo);

    }

    public ExternalAboTask(ExternalAbo abo, ExternalAboTaskListener listener) {
        super();
        mAbo = abo;
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (mListener != null) {
            mListener.externalAboTaskStarts(mAbo);
        }
    }

    @Override
    protected ExternalAbo.EXT_ABO_STATUS doInBackground(Void... params) {
        // With no abo the result stays INVALID and no check runs.
        ExternalAbo.EXT_ABO_STATUS result = ExternalAbo.EXT_ABO_STATUS.INVALID;
        if (mAbo != null) {
            result = mAbo.check();
        }
        return result;
    }

    @Override
    protected void onPostExecute(ExternalAbo.EXT_ABO_STATUS result) {
        if (mListener != null) {
            // The listener hears the result before the superclass's post-execute handling runs.
            mListener.externalAboTaskDone(result, mAbo);
        }
        super.onPostExecute(result);
    }


}
