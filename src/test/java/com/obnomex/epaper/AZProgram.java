package com.obnomex.epaper;

import static org.junit.Assert.assertNotNull;

import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.request.target.ViewTarget;
import com.obnomex.epaper.onboarding.OnboardingFragment;
import com.obnomex.p4p.App;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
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
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the device's storage the issues go to
		App.editPreferences().putBoolean(OnboardingFragment.PREF_ONBOARDING_SHOWED, true)
				.putInt("prefSelectedRegionGroupId", aRegionGroupId).apply();
		sStarted = Robolectric.buildActivity(MainActivity.class).setup();
		Host.waitFor(() -> App.get().getState() != null);
		settle();
		return sStarted.get();
	}

	/** for @After: ends the activity, so that its fragments leave the event bus, and frees Glide for the next App */
	public static void end() throws Exception {
		sStarted.pause().stop().destroy();
		glideTagIdFree();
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

	/** App.onCreate sets Glide's view tag id, which Glide allows only before its first request in the JVM */
	private static void glideTagIdFree() throws Exception {
		Field used = ViewTarget.class.getDeclaredField("isTagUsedAtLeastOnce");
		used.setAccessible(true);
		used.setBoolean(null, false);
	}
}
