package com.obnomex.paylib.googleplaylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Base64;

import com.android.billingclient.api.Purchase;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.SkuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PayLibGooglePlayApiTest {

	/**
	 * Only this string's exact bytes are signed, so any change to it breaks the signature.
	 */
	private static final String JSON = "{\"orderId\":\"GPA.1\",\"packageName\":\"com.newscope.epaper.az\",\"productId\":\"abo30\","
			+ "\"purchaseTime\":1600000000000,\"purchaseState\":0,\"purchaseToken\":\"tok\"}";

	/** Robolectric has no Play Store: no item data, a purchase fails to its listener, a restore finds nothing */
	@Test
	public void withoutStoreNothingIsSoldOrRestored() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// With an empty key: verify is not called in this test.
		PayLibGooglePlayApi lib = new PayLibGooglePlayApi(activity, "");
		BlockingQueue<Object> results = new ArrayBlockingQueue<>(10);

		lib.loadItemData(results::add, List.of("abo30"), null);
		// Waits up to 5 s; a timeout gives null and fails the assert.
		assertEquals(List.of(), results.poll(5, TimeUnit.SECONDS));

		SkuItem item = new SkuItem("abo30", SkuItem.SkuItemType.ENTITLED, false);
		// Without a store, purchaseItem returns null and the failure reaches the listener.
		assertNull(lib.purchaseItem(activity, (s, i, success, o) -> results.add(success || i.isPurchased()), item, "tag"));
		assertEquals(false, results.poll(5, TimeUnit.SECONDS));

		lib.restoreManagedItems(new PayLib.PayLibRestoreListener() {
			public void payLibItemRestored(String skuId, String tr, Object o, String data, String token, String orig) { results.add(skuId); }
			public void payLibSubscriptionPeriodRestored(String skuId, String tr, Object o, String data, Date exp, Date paid, String token, String orig) { results.add(skuId); }
			public void payLibRestoreFinished(boolean success, int count) { results.add(count); }
			public void onRestoreError() { results.add("error"); }
		}, null);
		assertEquals(0, results.poll(5, TimeUnit.SECONDS));
		assertTrue(results.isEmpty());
	}

	/** a purchase counts only if its signature verifies against the app's public key */
	@Test
	public void purchaseMustBeSignedByTheAppsKey() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		// A new 2048-bit RSA key pair for each run.
		gen.initialize(2048);
		KeyPair key = gen.generateKeyPair();
		// The public key as X.509 bytes in Base64 without line breaks.
		PayLibGooglePlayApi lib = new PayLibGooglePlayApi(Robolectric.buildActivity(Activity.class).get(),
				Base64.encodeToString(key.getPublic().getEncoded(), Base64.NO_WRAP));

		// The JSON signed with the matching private key.
		assertTrue(lib.verify(new Purchase(JSON, sign(JSON, key.getPrivate()))));
		// The JSON changed after signing: the product id no longer matches the signature.
		assertFalse(lib.verify(new Purchase(JSON.replace("abo30", "abo365"), sign(JSON, key.getPrivate()))));
		// Signed by another key than the one the lib holds.
		assertFalse(lib.verify(new Purchase(JSON, sign(JSON, gen.generateKeyPair().getPrivate()))));
		// An empty signature is refused rather than thrown on.
		assertFalse(lib.verify(new Purchase(JSON, "")));
	}

	private static String sign(String aJson, PrivateKey aKey) throws Exception {
		// The check in purchaseMustBeSignedByTheAppsKey passes only if the lib verifies with this
		// same algorithm.
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(aKey);
		s.update(aJson.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
	}
}
