/*
 * Reports whether a class is registered as an activity of this app by asking the package manager
 * for its info; any thrown error counts as not declared.
 */
package com.obnomex.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public class ActivityUtils {
	
	public static boolean activityDeclaredInManifest(Context ctx, Class<?> cls) {
		Context appCtx = ctx.getApplicationContext();
		ComponentName cn = new ComponentName(appCtx, cls);
		try {
			
			appCtx.getPackageManager().getActivityInfo(cn, 
					PackageManager.GET_META_DATA);
			
		} catch (Throwable tr) {
			return false;
		}
		
		return true;
	}
}
