/*
 * Static entry points that pass starting the push service and cancelling all its notifications to
 * PushService.
 */
package com.obnomex.pushlib;

import android.content.Context;

public class PushLib
{
    public static void startService(Context context)
    {
        PushService.startService(context);
    }

    public static void cancelAllNotifications(Context appContext)
    {
        PushService.cancelAllNotifications(appContext);
    }
}
