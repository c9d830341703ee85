package com.obnomex.epaper;

import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.request.target.ViewTarget;
import com.obnomex.epaper.onboarding.OnboardingFragment;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import host.Host;

/** The AZ program as a user works it, for the tests of its jobs: a later start to the kiosk of a region, taps. */
public final class AZProgram {

	private static ActivityController<MainActivity> sStarted;

	/** for @BeforeClass: the stand-in, and Glide free for the App the test runner creates next */
	public static void standIn() throws Exception {
		Host.startStandIn();
		glideTagIdFree();
	}

	/** a start after an earlier one whose onboarding chose the region */
	public static MainActivity start(int aRegionGroupId) {
		App.editPreferences().putBoolean(OnboardingFragment.PREF_ONBOARDING_SHOWED, true)
				.putInt("prefSelectedRegionGroupId", aRegionGroupId).apply();
		return firstStart();
	}

	/** the first start of the app: its onboarding shows */
	public static MainActivity firstStart() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the device's storage the issues go to
		BooleanSupplier initEnd = Host.initEnd();
		sStarted = Robolectric.buildActivity(MainActivity.class).setup();
		Host.waitFor(initEnd);
		settle();
		return sStarted.get();
	}

	/** for @After, or where the reader leaves the app: ends the activity, so that its fragments leave the event bus, and frees Glide for the next App */
	public static void end() throws Exception {
		if (sStarted.get().isDestroyed()) return;
		sStarted.pause().stop().destroy();
		glideTagIdFree();
	}

	/** the app's next init: it went to the background (GlobalAppMonitor.fireAppDeactivated) and is back (MainActivity.onResume) */
	public static void reinit() {
		App.get().getState().invalidate();
		App.get().initApp(false);
		settle();
	}

	/** Host.settle with the clock going on: the delayed posts run too */
	public static void settle() {
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Host.settle();
	}

	public static void click(View aView) {
		assertNotNull(aView);
		while (!aView.hasOnClickListeners() && !aView.isClickable()) aView = (View) aView.getParent();
		aView.performClick();
		settle();
	}

	/** the visible view showing the text */
	public static View find(View aView, String aText) {
		if (aView.getVisibility() != View.VISIBLE) return null;
		if (aView instanceof TextView && ((TextView) aView).getText().toString().contains(aText)) return aView;
		if (aView instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) aView).getChildCount(); i++) {
				View v = find(((ViewGroup) aView).getChildAt(i), aText);
				if (v != null) return v;
			}
		}
		return null;
	}

	/** opens the menu with its button */
	public static void openMenu(MainActivity a) {
		if (a.isMenuShowed()) return;
		click(a.findViewById(R.id.mainTopBar_menuBtn));
		// the drawer's slide ends on drawn frames, which are not drawn here
		((DrawerLayout) a.findViewById(R.id.main_drawerLayout)).openDrawer(Gravity.LEFT, false);
	}

	/** opens the menu and taps its button */
	public static void menu(MainActivity a, int aButtonId) {
		openMenu(a);
		click(a.getMenuFragment().getView().findViewById(aButtonId));
	}

	/** types a code into the menu's coupon field and sends it */
	public static void redeem(MainActivity a, String aCode) {
		openMenu(a);
		View coupon = a.getMenuFragment().getView().findViewById(R.id.menu_couponFragmentContainer);
		((TextView) coupon.findViewById(R.id.coupon_editText)).setText(aCode);
		click(coupon.findViewById(R.id.coupon_sendBtn));
	}

	/** the text of the popup showing, null if none shows */
	public static String popup() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing()) return null;
		TextView msg = d.findViewById(android.R.id.message);
		return msg == null ? "" : msg.getText().toString();
	}

	/** whether a popup with the text shows (others may show over it) */
	public static boolean showsPopup(String aText) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView msg = d.findViewById(android.R.id.message);
			if (d.isShowing() && msg != null && aText.contentEquals(msg.getText())) return true;
		}
		return false;
	}

	/** taps a button (DialogInterface.BUTTON_*) of the popup showing */
	public static void popupButton(int aWhich) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(aWhich).performClick();
		settle();
	}

	/** a GET to the stand-in below the AZ app's path (/p4p/az), for this device (its udid) unless the query names one */
	public static String standIn(String aPathAndQuery) throws IOException {
		String url = Host.sStandIn.getBaseUrl() + "/p4p/az" + aPathAndQuery;
		if (!aPathAndQuery.contains("udid=")) url += (aPathAndQuery.contains("?") ? "&" : "?") + "udid=" + Settings.get().getUDID();
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** the web view's part: sends a page's form with its fields (name, value, ...) to the page, returns the page's answer */
	public static String post(String aPageUrl, String... aFields) throws IOException {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < aFields.length; i += 2)
			form.append(i == 0 ? "" : "&").append(aFields[i]).append('=').append(URLEncoder.encode(aFields[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(aPageUrl).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** App.onCreate sets Glide's view tag id, which Glide allows only before its first request in the JVM */
	private static void glideTagIdFree() throws Exception {
		Field used = ViewTarget.class.getDeclaredField("isTagUsedAtLeastOnce");
		used.setAccessible(true);
		used.setBoolean(null, false);
	}
}
