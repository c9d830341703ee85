package com.obnomex.paylib.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.SkuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/** The SDK jar's classes lack the stack map frames the JVM's verifier needs: Robolectric's instrumentation adds them. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.amazon.")
public class PayLibAmazonTest {

	/** Robolectric has no Amazon Appstore: no item data, a purchase fails to its listener, a restore finds nothing
	 * (the SDK answers each request after some 6 s of retrying to bind the Appstore's service) */
	@Test
	public void withoutStoreNothingIsSoldOrRestored() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PayLibAmazon lib = new PayLibAmazon(activity, true);
		// Room for 10, more than the test ever expects; add would throw once the queue is full.
		BlockingQueue<Object> results = new ArrayBlockingQueue<>(10);

		lib.loadItemData(results::add, List.of("abo30"), null);
		assertEquals(List.of(), poll(results));

		SkuItem item = new SkuItem("abo30", SkuItem.SkuItemType.ENTITLED, false);
		// Records true if the purchase either succeeded or left the item purchased, so false means
		// neither.
		lib.purchaseItem(activity, (s, i, success, o) -> results.add(success || i.isPurchased()), item, "tag");
		assertEquals(false, poll(results));

		lib.restoreManagedItems(new PayLib.PayLibRestoreListener() {
			public void payLibItemRestored(String skuId, String tr, Object o, String data, String token, String orig) { results.add(skuId); }
			public void payLibSubscriptionPeriodRestored(String skuId, String tr, Object o, String data, Date exp, Date paid, String token, String orig) { results.add(skuId); }
			public void payLibRestoreFinished(boolean success, int count) { results.add(count); }
			public void onRestoreError() { results.add("error"); }
		}, null);
		assertEquals(0, poll(results));
		// No further callback came, such as a restored item or an error.
		assertTrue(results.isEmpty());
	}

	/** the next result, the SDK's answers come through the main looper */
	private static Object poll(BlockingQueue<Object> aQueue) throws InterruptedException {
		// 750 rounds of 20 ms wait up to some 15 s, well above the SDK's 6 s of retrying; each
		// round runs the main looper, where the answers arrive.
		for (int i = 0; i < 750 && aQueue.isEmpty(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		// Null if nothing came in that time, which fails the caller's assert.
		return aQueue.poll();
	}
}
