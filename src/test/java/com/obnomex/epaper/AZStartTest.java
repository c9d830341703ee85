package com.obnomex.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.request.target.ViewTarget;
import com.obnomex.epaper.onboarding.OnboardingFragment;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import host.Host;

/** The AZ app's start: `mvn -B test -Dtest=AZStartTest` prints its screens. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AZApp.class, qualifiers = "de-rDE")
public class AZStartTest {

	@BeforeClass
	public static void standIn() throws Exception {
		Host.startStandIn();
		glideTagIdFree();
	}

	/**
	 * start() sets this for each test, and tearDown ends it.
	 */
	private static ActivityController<MainActivity> sStarted;

	/** ends the activity, so that its fragments leave the event bus, and frees Glide for the next App */
	@After
	public void tearDown() throws Exception {
		sStarted.pause().stop().destroy();
		glideTagIdFree();
	}

	@Test
	public void firstStartShowsTheOnboardingWhoseRegionDecidesTheKiosk() {
		MainActivity a = start();
		assertEquals(1, App.get().getState().getStatusCode());
		assertNotNull(onboarding(a));
		View next = a.findViewById(R.id.onboarding_nextBtn);
		click(next); // login: "Weiter ohne Anmeldung"
		// Next stays hidden until a region is chosen.
		assertEquals(View.INVISIBLE, next.getVisibility()); // no region chosen yet
		// The tap lands on the region's label, and click walks up to the row that takes it.
		click(find(a.getWindow().getDecorView(), "AZ Wiesbaden"));
		click(next); // push
		assertTrue(Host.screen(a).contains("Neue Ausgabe"));
		click(next); // tutorial
		click(next);
		String screen = Host.screen(a);
		System.out.println(screen);
		assertNull(onboarding(a));
		// Only the chosen region's kiosk shows.
		assertTrue(screen, screen.contains("AZ Wiesbaden") && !screen.contains("AZ Mainz") && screen.contains("Sport am Wochenende"));
		WebView brochures = a.findViewById(R.id.wvBrochureWidget);
		// The brochure widget gets the region through its URL.
		assertTrue(shadowOf(brochures).getLastLoadedUrl().contains("region=wiesbaden"));
	}

	@Test
	public void laterStartGoesStraightToTheKiosk() {
		MainActivity a = laterStart(203);
		String screen = Host.screen(a);
		System.out.println(screen);
		assertNull(onboarding(a));
		assertTrue(screen, screen.contains("AZ Bingen") && screen.contains("Sport am Wochenende"));
	}

	@Test
	public void calendarListsTheRegionsIssues() {
		MainActivity a = laterStart(201);
		click(a.findViewById(R.id.kiosk_mainCover_dateButton));
		// The calendar opens as a popup window whose list adapter holds Dates.
		ListView calendar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.kiosk_calendar_listView);
		List<Date> dates = new ArrayList<>();
		for (int i = 0; i < calendar.getAdapter().getCount(); i++) dates.add((Date) calendar.getAdapter().getItem(i));
		System.out.println(dates);
		PdfGroup mainz = BaseApp.get().regionModel().getSelectedRegionPdfGroup();
		assertEquals(201, mainz.getGroupId());
		List<Date> issues = new ArrayList<>();
		for (PdfDocument doc : mainz.getDocuments()) issues.add(doc.getReleaseDateFull());
		// The calendar lists the group's documents in their order, three for region 201.
		assertEquals(issues, dates);
		assertEquals(3, dates.size());

		// Position 2 is the third and last date.
		calendar.performItemClick(null, 2, 0);
		settle();
		String screen = Host.screen(a);
		System.out.println(screen);
		// The date shows in the format of the kiosk_date_format resource.
		assertTrue(screen, screen.contains(new SimpleDateFormat(a.getString(R.string.kiosk_date_format)).format(dates.get(2))));
	}

	@Test
	public void consentIsAskedOnceAndHandedToTheTrackers() {
		MainActivity a = laterStart(202);
		// Tracking stays off until the user consents.
		assertFalse(BaseApp.get().getGA().trackingEnabled());
		click(find(a.getWindow().getDecorView(), "Zustimmen"));
		assertNull(find(a.getWindow().getDecorView(), "Zustimmen"));
		assertTrue(BaseApp.get().getGA().trackingEnabled());
		// onResume runs again, and the consent must not be asked a second time.
		sStarted.pause().resume();
		settle();
		assertNull(find(a.getWindow().getDecorView(), "Zustimmen"));
	}

	/** Host.start, keeping the activity's controller */
	private static MainActivity start() {
		BooleanSupplier initEnd = Host.initEnd();
		sStarted = Robolectric.buildActivity(MainActivity.class).setup();
		Host.waitFor(initEnd);
		settle();
		return sStarted.get();
	}

	/** a start after an earlier one whose onboarding chose the region */
	static MainActivity laterStart(int aRegionGroupId) {
		App.editPreferences().putBoolean(OnboardingFragment.PREF_ONBOARDING_SHOWED, true)
				.putInt("prefSelectedRegionGroupId", aRegionGroupId).apply();
		return start();
	}

	private static OnboardingFragment onboarding(MainActivity a) {
		return (OnboardingFragment) a.getSupportFragmentManager().findFragmentByTag(MainActivity.ONBOARDING_FRAGMENT_TAG);
	}

	/** Host.settle with the clock going on: the delayed posts (the onboarding's splash, 1 s) run too */
	static void settle() {
		// The 2 s cover the 1 s splash.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Host.settle();
	}

	/**
	 * Unlike AZProgram.click, this walks up only to a view with a listener.
	 */
	static void click(View aView) {
		assertNotNull(aView);
		while (!aView.hasOnClickListeners()) aView = (View) aView.getParent();
		aView.performClick();
		settle();
	}

	private static View find(View aView, String aText) {
		// The whole text must match, and visibility is not checked. A null result therefore means
		// the view is gone, not just hidden.
		if (aView instanceof TextView && aText.contentEquals(((TextView) aView).getText())) return aView;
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
