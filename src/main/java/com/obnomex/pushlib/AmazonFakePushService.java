/*
 * Abstract hooks the push code calls back into the host application: whether it is active, whether
 * to reload content and how to report it, push message delivery, name, icon and main activity.
 * getDefaultPushMsg returns null unless a subclass overrides it.
 */
package com.obnomex.pushlib;

import android.content.Context;

import com.obnomex.p4p.AppState;

public abstract class AmazonFakePushService
{
    public abstract boolean isApplicationActive();
    public abstract boolean shouldReloadContent(boolean processDynamo);
    public abstract void notifyApplicationAboutReloadedContent(Context context, AppState state, boolean reloaded);
    public abstract void notifyApplicationAboutPush(String message);
    public abstract String getApplicationName(Context context);
    public abstract int getApplicationIcon();
    public abstract Class<?> getMainActivityClass();
    protected String getDefaultPushMsg()
    {
        return null;
    }
}
