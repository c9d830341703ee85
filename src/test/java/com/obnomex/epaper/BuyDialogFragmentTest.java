package com.obnomex.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.request.target.ViewTarget;
import com.obnomex.epaper.onboarding.OnboardingFragment;
import com.obnomex.p4p.App;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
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
import host.Store;

/** The buy dialog of the AZ app, region Mainz (201): issues 20101 today, 20102 (free), 20103; the start grants a probe abo. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AZApp.class, qualifiers = "de-rDE")
public class BuyDialogFragmentTest {
	/**
	 * buttons() lists them in this order.
	 */
	private static final int[] BUTTONS = {R.id.buy_singleIssueButton, R.id.buy_abo30Button, R.id.buy_abo90Button, R.id.buy_abo180Button, R.id.buy_abo365Button};
	private ActivityController<MainActivity> mStarted;
	private MainActivity mActivity;

	@BeforeClass
	public static void standIn() throws Exception {
		Host.startStandIn();
		glideTagIdFree();
	}

	@Before
	public void start() {
		// The region must be set before the activity is built.
		App.editPreferences().putBoolean(OnboardingFragment.PREF_ONBOARDING_SHOWED, true).putInt("prefSelectedRegionGroupId", 201).apply();
		mStarted = Robolectric.buildActivity(MainActivity.class).setup();
		// This waits only for a state, not for the whole init that Host.initEnd waits for.
		Host.waitFor(() -> App.get().getState() != null);
		settle();
		mActivity = mStarted.get();
	}

	/** ends the activity, so that its fragments leave the event bus, and frees Glide for the next App */
	@After
	public void tearDown() throws Exception {
		mStarted.pause().stop().destroy();
		glideTagIdFree();
	}

	@Test
	public void aLockedIssueOffersItsGroupsProductsAtTheStoresPrices() throws Exception {
		// The store knows prices for these two products only. Every other product shows "--" and
		// is disabled.
		Store store = Store.install(App.get(), Map.of("az.mainz.single", "1,49 €", "az.mainz.abo30", "24,90 €"));
		// an older issue: its single issue only
		tapToBuy(2);
		assertEquals(List.of("Einzelausgabe für 1,49 € +"), buttons());
		dialog().dismiss();
		// today's issue: the subscriptions too, enabled where the store has a price
		startsGrantsEnded();
		tapToBuy(0);
		assertEquals(List.of("Einzelausgabe für 1,49 € +", "1 Monat für 24,90 € +", "3 Monate für -- -", "6 Monate für -- -", "1 Jahr für -- -"), buttons());
		// The single issue is asked once for each dialog. The subscriptions follow in button
		// order, asked only for today's issue.
		assertEquals(List.of("az.mainz.single", "az.mainz.single", "az.mainz.abo30", "az.mainz.abo90", "az.mainz.abo180", "az.mainz.abo365"), store.asked);
	}

	@Test
	public void aStorePurchaseEndsUnpaidAndTheIssueStaysLocked() throws Exception {
		startsGrantsEnded();
		// the app's Google Play library finds no store here: nothing to buy
		tapToBuy(0);
		// With no store, every product shows "--" and is disabled.
		assertEquals(List.of("Einzelausgabe für -- -", "1 Monat für -- -", "3 Monate für -- -", "6 Monate für -- -", "1 Jahr für -- -"), buttons());
		dialog().dismiss();
		// a store that knows the price but takes no money
		Store store = Store.install(App.get(), Map.of("az.mainz.single", "1,49 €"));
		tapToBuy(0);
		click(dialog().getView().findViewById(R.id.buy_singleIssueButton));
		// The store records the purchase flow it opened.
		assertEquals(List.of("az.mainz.single"), store.opened);
		// The dialog stays open after the unpaid purchase.
		assertNotNull(dialog());
		assertEquals(List.of("Einzelausgabe für 1,49 € +", "1 Monat für -- -", "3 Monate für -- -", "6 Monate für -- -", "1 Jahr für -- -"), buttons());
		assertFalse(App.get().abo().hasDocAccess(App.get().getState().getPdfPlaces().findDocumentById(20101)));
		// No purchase is left waiting to sync.
		assertEquals(List.of(), App.get().abo().getUnsyncedItems());
	}

	/** as if the probe abo and the welcome coupon the start granted had ended: today's issue is locked */
	private static void startsGrantsEnded() {
		App.get().abo().clearAbos();
		App.get().abo().clearTmpAbos();
	}

	/** chooses an issue of the region in the kiosk's calendar and taps its buy button */
	private void tapToBuy(int aCalendarPosition) {
		click(mActivity.findViewById(R.id.kiosk_mainCover_dateButton));
		ListView calendar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.kiosk_calendar_listView);
		calendar.performItemClick(null, aCalendarPosition, 0);
		settle();
		click(mActivity.findViewById(R.id.issue_buyButton));
	}

	private BuyDialogFragment dialog() {
		// This returns null when no buy dialog shows, and the callers then throw on getView.
		for (Fragment f : mActivity.getSupportFragmentManager().getFragments()) if (f instanceof BuyDialogFragment) return (BuyDialogFragment) f;
		return null;
	}

	/** the dialog's visible product buttons: text, + if enabled */
	private List<String> buttons() {
		List<String> l = new ArrayList<>();
		for (int id : BUTTONS) {
			Button b = dialog().getView().findViewById(id);
			// Hidden buttons are left out. " +" marks an enabled button and " -" a disabled one.
			if (b.getVisibility() == View.VISIBLE) l.add(b.getText() + (b.isEnabled() ? " +" : " -"));
		}
		return l;
	}

	private static void settle() {
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Host.settle();
	}

	private static void click(View aView) {
		// There is no walk up to a parent here: the view itself must take the click.
		aView.performClick();
		settle();
	}

	/** App.onCreate sets Glide's view tag id, which Glide allows only before its first request in the JVM */
	private static void glideTagIdFree() throws Exception {
		Field used = ViewTarget.class.getDeclaredField("isTagUsedAtLeastOnce");
		used.setAccessible(true);
		used.setBoolean(null, false);
	}
}
