/*
 * Redeems a coupon given as the first task parameter through the platform. When communication
 * succeeds and at least one redeem result comes back, the app processes those results during the
 * background step. The full platform result is then handed to the listener, inside an optional
 * blocking progress dialog.
 */
package com.obnomex.p4p;

import com.obnomex.util.gui.ProgressDialogProvider;

import java.util.Vector;

public class RedeemCouponTask extends P4PAsyncTask<String,Void,Platform.PlatformResult<Vector<Platform.CouponRedeemResult>>>
{
    public static final String DBG_TAG="CouponRedeemTask";

    private ProgressDialogProvider mProgress;
    private CouponRedeemResultListener mListener;

    public RedeemCouponTask(ProgressDialogProvider progress, CouponRedeemResultListener listener)
    {
        mProgress=progress;
        mListener=listener;
    }

    @Override
    protected void onPreExecute()
    {
        if(mProgress!=null) mProgress.showBlockingProgressDialog();
    }

    @Override
    protected Platform.PlatformResult<Vector<Platform.CouponRedeemResult>> doInBackground(String... params)
    {
        Platform.PlatformResult<Vector<Platform.CouponRedeemResult>> result= Platform.couponRedeem(params[0]);
        // Here result is used without a null check, and result.result is read only after comStatus
        // is true.
        if(result.comStatus)
        {
            // An empty result vector skips the app-side processing, but it is still passed on to
            // the listener.
            if(result.result.size()>0)
            {
                App.get().processCouponResult(result.result);
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(Platform.PlatformResult<Vector<Platform.CouponRedeemResult>> result)
    {
        // Unlike the other tasks, this one hides the dialog before calling the listener.
        if(mProgress!=null) mProgress.hideBlockingProgressDialog();
        if(mListener!=null) mListener.couponRedeemTaskDone(result);
    }

    public interface CouponRedeemResultListener
    {
        public void couponRedeemTaskDone(Platform.PlatformResult<Vector<Platform.CouponRedeemResult>> result);
    }
}
