package com.obnomex.deeplinks;

import com.obnomex.p4p.App;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.RedeemCouponTask;
import com.obnomex.p4plib.R;

import java.util.Vector;

/**
 * Redeems the coupon code of obnomex://engine/coupon/&lt;code&gt;
 */
public class RedeemCouponDeeplinkHandler extends P4PDeeplinkHandler implements RedeemCouponTask.CouponRedeemResultListener {

    public RedeemCouponDeeplinkHandler() {
        super("obnomex://engine/coupon/");
    }

    @Override
    public boolean handleUrl(String url) {

        try {

            // Takes the first path segment after the prefix: prefix + "ABC/x" gives "ABC", and the
            // bare prefix gives "".
            String code = url.substring(mDeeplinkPreffix.length()).split("/")[0];
            if (code.length() == 0) {
                return false;
            }

            new RedeemCouponTask(App.get().getCurrActivity(), this).execute(code);

            return true;

        } catch (Throwable t) {

            t.printStackTrace();

        }

        return false;

    }

    @Override
    public void couponRedeemTaskDone(Platform.PlatformResult<Vector<Platform.CouponRedeemResult>> result) {

        try {

            int msg;
            // Success needs a server response with at least one redeemed result.
            if (result.comStatus && result.result.size() > 0) {
                msg = R.string.coupon_success;
                // Redeemed coupons may change which documents the user can open.
                App.get().fireDocAccessUpdated();
            } else {
                // A response without results shows coupon_failed, and no response shows the
                // network error.
                msg = result.comStatus ? R.string.coupon_failed : R.string.networkErrorTryAgain;
            }

            App.get().getCurrActivity().showMsgOkDialog(0, msg, R.string.ok, null);

        } catch (Throwable t) {

            t.printStackTrace();

        }

    }

}
