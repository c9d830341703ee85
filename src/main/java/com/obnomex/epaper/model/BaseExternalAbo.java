/*
 * Abstract external subscription base: subclasses implement the per-package session reset, and the
 * two constructors pass different flags to the superclass.
 */
package com.obnomex.epaper.model;

import com.obnomex.p4p.model.ExternalAbo;

public abstract class BaseExternalAbo extends ExternalAbo {

    public static final String EV_LOGIN_STATE_CHANGED = "evLoginStateChanged";

    public abstract EXT_ABO_STATUS resetSessions(String packageName);

    public BaseExternalAbo(String iv, String key) {
        super(0,true);
    }

    public BaseExternalAbo() {
        super(0,false);
    }
}
