/*
 * Resets the subscription's sessions with the access token before the inherited background work
 * runs, so the base task only proceeds once the reset returns VALID.
 */
package com.obnomex.epaper.model;

import com.obnomex.p4p.ExternalAboTask;
import com.obnomex.p4p.model.ExternalAbo;

public class ResetExternalAboTask extends ExternalAboTask {

    private BaseExternalAbo erasmoExternalAbo;
    protected String mAccessToken;

    public ResetExternalAboTask(BaseExternalAbo erasmoExternalAbo, ExternalAboTaskListener aboTaskListener, String accessToken) {
        super(erasmoExternalAbo, aboTaskListener);
        this.erasmoExternalAbo = erasmoExternalAbo;
        this.mAccessToken = accessToken;
    }

    @Override
    protected ExternalAbo.EXT_ABO_STATUS doInBackground(Void... params) {

        // A null subscription skips the reset; any other status from the reset is returned at once
        // and the base work never runs.
        if (this.erasmoExternalAbo != null) {
            ExternalAbo.EXT_ABO_STATUS resetSessionstatus = this.erasmoExternalAbo.resetSessions(mAccessToken);
            if (resetSessionstatus != ExternalAbo.EXT_ABO_STATUS.VALID) {
                return resetSessionstatus;

            }
        }

        return super.doInBackground(params);
    }
}
