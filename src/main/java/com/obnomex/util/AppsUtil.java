/*
 * Helpers that query the package manager and activity manager about installed apps and the current
 * process, and that build store links for a package name. getAppProps collects the install state,
 * launch intent and version into an AppProps, which can then start the app or open its store page.
 * getThisAppProps does the same for the app's own package through App.get(). Lookups catch
 * failures and report them as false, null or a not-installed AppProps.
 */
package com.obnomex.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Process;

import java.util.List;

import com.obnomex.p4p.App;

public class AppsUtil {
	public final static String AMAZON_APPSTORE_LINK_PREFFIX = "http://www.amazon.de/gp/mas/dl/android?p=";
	public final static String GOOGLE_PLAY_STORE_LINK_PREFFIX = "https://play.google.com/store/apps/details?id=";

	//http://www.amazon.de/gp/mas/dl/android?p={package_name}
	public static final String getAmazonStoreLink(String packageName) {
		return AMAZON_APPSTORE_LINK_PREFFIX + packageName;
	}

	public static final AppProps getAppProps(Context ctx, String packageName) {
		PackageManager pm = ctx.getPackageManager();
		try {
			// getPackageInfo throws for an unknown package, so reaching the next line means the
			// package is installed. The launch intent can still be null when the package has no
			// launcher activity.
			PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			Intent mLaunchIntent = pm.getLaunchIntentForPackage(packageName);
			AppProps ret = new AppProps(packageName, true, mLaunchIntent);
			if (pi != null) {
				ret.setVersion(pi.versionName, pi.versionCode);
			}
			return ret;
		} catch (Throwable tr) {
			// Any failure, including an unknown package name, yields installed false and no launch
			// intent. The version keeps the constructor defaults of -1 and null.
			return new AppProps(packageName, false, null);
		}
	}

	//https://play.google.com/store/apps/details?id={package_name}
	public static final String getGooglePlayStoreLink(String packageName) {
		return GOOGLE_PLAY_STORE_LINK_PREFFIX + packageName;
	}

	public static ActivityManager.RunningAppProcessInfo getRunningProcessInfo(Context ctx) {
		try {
			// Scans the running processes for the one whose pid equals this process's pid. It
			// returns null if none matches or if anything in the lookup throws.
			int ourPid = Process.myPid();
			ActivityManager mgr = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> procs = mgr.getRunningAppProcesses();

			for (ActivityManager.RunningAppProcessInfo p: procs) {
				if (p.pid == ourPid) {
					return p;
				}
			}

		} catch (Throwable tr) {}
		return null;
	}

	public static final String getStoreLink(boolean isAppStoreAmazon, String packageName) {
		// Picks the store prefix by the flag and appends the package name, so (false, "a.b") gives
		// the Play store prefix followed by a.b.
		return isAppStoreAmazon ? getAmazonStoreLink(packageName) : getGooglePlayStoreLink(packageName);
	}

	public static final AppProps getThisAppProps() {
		return getAppProps(App.get(), App.get().getPackageName());
	}

	public static final boolean isAppInstalled(Context ctx, String packageName) {
		PackageManager pm = ctx.getPackageManager();
		// Unlike getAppProps, this catches only NameNotFoundException, so any other exception
		// propagates to the caller.
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	
	public static boolean wasApplicationStartedByURLSchame(Intent launchIntent, String urlSchame) {
		// Does a prefix match on the intent's data URI string. An intent without data yields
		// false, while a null launchIntent throws.
		Uri data = launchIntent.getData();
		return (data != null) && data.toString().startsWith(urlSchame);
	}
	
	
	/**
	 * Holds a snapshot of one package's state and is created only through getAppProps. The version
	 * fields keep their defaults unless package info was found.
	 */
	public static class AppProps {
		private boolean mInstalled;
		private String mPackageName;
		private Intent mIntent;
		private String mVersionName;
		private long mVerionCode;

		void setVersion(String versionName, long versionCode) {
			mVersionName = versionName;
			mVerionCode = versionCode;
		}

		public boolean canLaunch() {
			return mIntent != null;
		}

		public Intent getLaunchIntent() {
			return mIntent;
		}

		public long getVerionCode() {
			return mVerionCode;
		}

		public String getVersionName() {
			return mVersionName;
		}

		public boolean gotoStore(Activity ctx, boolean amazonAppStore) {
			// Opens the store page for this package in a new task. It returns false instead of
			// throwing when the link cannot be opened.
			try {
				String storeLink = getStoreLink(amazonAppStore, mPackageName);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setData(Uri.parse(storeLink));
				ctx.startActivity(i);
				return true;
			} catch (Throwable tr) {
				return false;
			}
		}

		public boolean isInstalled() {
			return mInstalled;
		}

		public boolean startApp(Activity ctx) {
			// Starts the stored launch intent. Any exception from startActivity, including one
			// caused by a missing intent when canLaunch() is false, is reported as false.
			try {
				ctx.startActivity(mIntent);
				return true;
			} catch (Throwable tr) {
				return false;
			}
		}

		private AppProps(String packageName, boolean installed, Intent launchIntent) {
			mPackageName = packageName;
			mInstalled = installed;
			mIntent = launchIntent;
			mVerionCode = -1L;
			mVersionName = null;
		}
	}
}
