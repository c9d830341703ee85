/*
 * Asks the platform whether a subscription is available for a group, always probing the main
 * group. The first task parameter is passed along with that group's id. The result goes to the
 * listener while a blocking progress dialog is shown.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.util.gui.ProgressDialogProvider;

public class ProbeAboTask extends P4PAsyncTask<String,Void,Platform.PlatformResult<Platform.ProbeAboResult>>
{
    private ProgressDialogProvider mProgressProvider;
    private ProbeAboResultListener mListener;
    private PdfGroup mGroup;

    public ProbeAboTask(PdfGroup group, ProgressDialogProvider progress, ProbeAboResultListener listener)
    {
        mListener=listener;
        mProgressProvider=progress;

        // A negative parent id marks a main group. Otherwise the probe runs on the parent, so a
        // subgroup and its main group get the same answer.
        if (group.getParentGroupId() < 0)
            mGroup = group;
        else  // probe on the main group
            mGroup = group.getParentGroup();
    }

    @Override
    protected void onPreExecute()
    {
        if(mProgressProvider!=null) mProgressProvider.showBlockingProgressDialog();
    }

    protected Platform.PlatformResult<Platform.ProbeAboResult> doInBackground(String... params)
    {
        // Only params[0] is used, and it must be present.
        return Platform.probeAboAvailable(mGroup.getGroupId(), params[0]);
    }

    protected void onPostExecute(Platform.PlatformResult<Platform.ProbeAboResult> result)
    {
        if(mListener!=null) mListener.probeAboTaskDone(result);
        // The listener is called before the dialog is hidden.
        if(mProgressProvider!=null) mProgressProvider.hideBlockingProgressDialog();
    }

    public interface ProbeAboResultListener
    {
        public void probeAboTaskDone(Platform.PlatformResult<Platform.ProbeAboResult> probeResult);
    }
}
