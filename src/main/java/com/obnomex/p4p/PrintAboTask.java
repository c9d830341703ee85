/*
 * Prints a subscription for a main group by trying each configured print service URL and, within
 * each, each of the group's print abo ids until the server reports success. The abo code and
 * postal code come in as the first two task parameters. They are kept in fields so that
 * onPostExecute can hand them to the listener together with the group and the final result. A
 * blocking progress dialog, if a provider was given, stays up from onPreExecute until after the
 * listener has been called.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.util.gui.ProgressDialogProvider;

public class PrintAboTask extends P4PAsyncTask<String,Void,Platform.PlatformResult<Platform.PrintAboResult>>
{
    private ProgressDialogProvider mProgressProvider;
    private PrintAboResultListener mListener;
    private PdfGroup mTargetMainGroup;
    private String mAboCode, mPostalCode;

    public PrintAboTask(PdfGroup targetMainGroup, ProgressDialogProvider progress,
                        PrintAboResultListener listener)
    {
        mProgressProvider=progress;
        mListener=listener;
        mTargetMainGroup=targetMainGroup;
    }

    @Override
    protected void onPreExecute()
    {
        if(mProgressProvider!=null) mProgressProvider.showBlockingProgressDialog();
    }

    protected Platform.PlatformResult<Platform.PrintAboResult> doInBackground(String... params)
    {
        Settings sp=Settings.get();
        Platform.PlatformResult<Platform.PrintAboResult> result=null;

        String[] serviceUrls=sp.getPrintAboServiceURLs(mTargetMainGroup);

        // The params must hold at least two entries, in the order abo code, then postal code.
        mAboCode=params[0];
        mPostalCode=params[1];

        String[] printAboIds=mTargetMainGroup.getProperties().getPrintAboIds();

        // For example, with URLs u0 and u1 and ids a and b: if u0 with a fails to communicate, the
        // id loop breaks and u1 with a is tried next. If u1 with a communicates but its status is
        // false, u1 with b follows.
        for (int i=0;i<serviceUrls.length;i++)
        {
            try
            {
                for(int k=0;k<printAboIds.length;k++)
                {
                    String groupId=printAboIds[k];
                    String url=serviceUrls[i];
                    result=Platform.printAbo(mAboCode, mPostalCode, groupId, mTargetMainGroup, url);
                    // communication failed: try the next service url
                    if( result==null || result.comStatus==false ) break;

                    // result.result is only read here after comStatus was true, and a successful
                    // status ends both loops.
                    if(result.result.status) return result;
                }
            }
            catch(Throwable tt)
            {
            }
        }

        // When nothing succeeded, this is the last attempt's result, which is null if there are no
        // URLs or no ids.
        return result;
    }

    protected void onPostExecute(Platform.PlatformResult<Platform.PrintAboResult> result)
    {
        if(mListener!=null) mListener.printAboTaskDone(mTargetMainGroup,mAboCode,mPostalCode, result);
        if(mProgressProvider!=null) mProgressProvider.hideBlockingProgressDialog();
    }

    public interface PrintAboResultListener
    {
        public void printAboTaskDone(PdfGroup group, String aboCode, String postalCode, Platform.PlatformResult<Platform.PrintAboResult> result);
    }
}
