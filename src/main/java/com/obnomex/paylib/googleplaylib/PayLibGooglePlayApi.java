package com.obnomex.paylib.googleplaylib;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.SkuItem;
import com.obnomex.paylib.google.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PayLibGooglePlayApi extends PayLib implements PurchasesUpdatedListener, BillingClientStateListener {

	private static final int OK = BillingClient.BillingResponseCode.OK;

	private final String mPublicKey;
	private final BillingClient mBillingClient;
	/**
	 * Each entry holds the ready and failed callbacks of one caller, in call order.
	 */
	private final List<Runnable[]> mWaitingForConnection = new ArrayList<>();
	private final Map<String, SkuDetails> mSkuDetails = new ConcurrentHashMap<>();

	private PayLibPurchaseListener mPurchaseListener;
	private SkuItem mPurchaseItem;
	private Object mPurchaseParam;

	public PayLibGooglePlayApi(Context ctx, String base64EncodedPublicKey) {
		super(ctx);
		mPublicKey = base64EncodedPublicKey;
		mBillingClient = BillingClient.newBuilder(ctx).setListener(this).enablePendingPurchases().build();
	}

	/** runs ready once the billing service is connected, failed if it cannot be connected */
	private synchronized void whenConnected(Runnable ready, Runnable failed) {
		if (mBillingClient.isReady()) {
			ready.run();
			return;
		}
		mWaitingForConnection.add(new Runnable[] {ready, failed});
		// Only the first waiter starts a connection; later callers join that attempt instead of
		// starting another.
		if (mWaitingForConnection.size() == 1) {
			mBillingClient.startConnection(this);
		}
	}

	@Override
	public void onBillingSetupFinished(BillingResult result) {
		connectionFinished(result.getResponseCode() == OK);
	}

	@Override
	public void onBillingServiceDisconnected() {
		// A lost connection fails all waiters, and the emptied list lets the next whenConnected
		// start a new connection.
		connectionFinished(false);
	}

	private void connectionFinished(boolean connected) {
		List<Runnable[]> waiting;
		// The waiters are copied and cleared under the lock but run outside it, so a callback that
		// calls whenConnected again queues a new attempt rather than joining the drained list.
		synchronized (this) {
			waiting = new ArrayList<>(mWaitingForConnection);
			mWaitingForConnection.clear();
		}
		for (Runnable[] r : waiting) {
			r[connected ? 0 : 1].run();
		}
	}

	/**
	 * Checks the SHA1withRSA signature of the purchase JSON against the X.509 public key; any
	 * exception, such as a malformed key or signature, counts as not verified.
	 */
	boolean verify(Purchase purchase) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mPublicKey))));
			sig.update(purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8));
			return sig.verify(Base64.decode(purchase.getSignature()));
		} catch (Throwable thr) {
			return false;
		}
	}

	private static String storeSku(String sku) {
		// The store SKU comes from SkuItem's own mapping, built as a non-consumable item.
		return new SkuItem(sku, SkuItem.SkuItemType.ENTITLED, false).getStoreSku();
	}

	@Override
	public boolean consumePurchases(List<PurchaseTag> purchases) {
		// Keying by token drops duplicate tags; a known SkuItem decides consumability, otherwise
		// consumable and bundle payload types are consumed.
		final Map<String, Boolean> tokens = new HashMap<>(); // token -> consumable
		for (PurchaseTag tag : purchases) {
			String token = tag.getGooglePlayToken();
			if (token != null && token.length() > 0) {
				int type = tag.getPayloadPurchaseType();
				tokens.put(token, tag.getSkuItem() != null ? tag.getSkuItem().getItemType() == SkuItem.SkuItemType.CONSUMABLE
						: type == PurchaseTag.PURCHASE_TYPE_CONSUMABLE || type == PurchaseTag.PURCHASE_TYPE_BUNDLE);
			}
		}
		// False only when no tag carries a token; nothing is sent then.
		if (tokens.isEmpty()) {
			return false;
		}
		// True means the requests were queued: the results are ignored, and a failed connection
		// drops them.
		whenConnected(() -> {
			for (Map.Entry<String, Boolean> e : tokens.entrySet()) {
				if (e.getValue()) {
					mBillingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(e.getKey()).build(), (r, t) -> { });
				} else {
					// non-consumables and subscriptions are acknowledged
					mBillingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(e.getKey()).build(), r -> { });
				}
			}
		}, () -> { });
		return true;
	}

	@Override
	public boolean consumePurchases(Set<String> skus) {
		final Set<String> storeSkus = new HashSet<>();
		for (String sku : skus) {
			storeSkus.add(storeSku(sku));
		}
		// Only in-app purchases are queried, and every purchase sharing any SKU with the set is
		// consumed.
		whenConnected(() -> mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (result, purchases) -> {
			for (Purchase p : purchases) {
				if (!Collections.disjoint(p.getSkus(), storeSkus)) {
					mBillingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build(), (r, t) -> { });
				}
			}
		}), () -> { });
		return true;
	}

	@Override
	public void loadItemData(final PayLibItemDataListener ul, List<String> skus, String forcedCurrency) {
		// Lets each loaded item carry the caller's SKU name instead of the store SKU.
		final Map<String, String> names = new HashMap<>(); // store sku -> sku
		final List<String> inapp = new ArrayList<>();
		final List<String> subs = new ArrayList<>();
		for (String sku : skus) {
			boolean subscription = isGoogleSubscription(sku);
			String storeSku = subscription ? getGoogleSubscriptionVersionedSku(sku) : storeSku(sku);
			names.put(storeSku, sku);
			(subscription ? subs : inapp).add(storeSku);
		}
		final List<SkuItem> items = new ArrayList<>();
		final Runnable done = () -> ul.payLibItemDataLoaded(items);
		// In-app and subscription details are queried one after the other into the same list, so
		// done runs once with both; if there is no connection, done reports an empty list.
		whenConnected(() -> querySkuDetails(BillingClient.SkuType.INAPP, inapp, names, items,
				() -> querySkuDetails(BillingClient.SkuType.SUBS, subs, names, items, done)), done);
	}

	private void querySkuDetails(final String type, List<String> storeSkus, final Map<String, String> names, final List<SkuItem> items, final Runnable next) {
		// An empty group skips the query but still continues the chain.
		if (storeSkus.isEmpty()) {
			next.run();
			return;
		}
		mBillingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(storeSkus).setType(type).build(), (result, list) -> {
			// A failed query adds nothing but still continues, so done always runs.
			if (list != null) {
				for (SkuDetails d : list) {
					SkuItem item = new SkuItem(d.getSku(), type.equals(BillingClient.SkuType.SUBS) ? SkuItem.SkuItemType.SUBSCRIPTION : SkuItem.SkuItemType.ENTITLED, true);
					item.setName(names.get(d.getSku()));
					item.setTitle(d.getTitle());
					item.setDescription(d.getDescription());
					item.setPrice(mReplaceDotToCommaInPrice ? d.getPrice().replace('.', ',') : d.getPrice(), d.getPriceCurrencyCode(), Long.toString(d.getPriceAmountMicros()));
					// purchaseItem looks up this cache, so an item can only be bought after
					// loadItemData returned it.
					mSkuDetails.put(d.getSku(), d);
					items.add(item);
				}
			}
			next.run();
		});
	}

	@Override
	public boolean restoreManagedItems(final PayLibRestoreListener l, final Object param) {
		whenConnected(() -> mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (inappResult, inapp) -> {
			if (inappResult.getResponseCode() != OK) {
				// The listener is always called on a new thread, never on the billing callback.
				new Thread(() -> l.payLibRestoreFinished(false, 0)).start();
				return;
			}
			// A failed subscription query reports false but still counts the restored in-app
			// purchases.
			mBillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (subsResult, subs) -> new Thread(() -> {
				int count = 0;
				for (Purchase p : inapp) {
					count += restore(l, param, p, false);
				}
				for (Purchase p : subs) {
					count += restore(l, param, p, true);
				}
				l.payLibRestoreFinished(subsResult.getResponseCode() == OK, count);
			}).start());
		}), () -> new Thread(() -> l.payLibRestoreFinished(false, 0)).start());
		return true;
	}

	private int restore(PayLibRestoreListener l, Object param, Purchase p, boolean subscription) {
		// Pending or unknown purchases are skipped and not counted.
		if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
			return 0;
		}
		// A purchase with a bad signature is reported and skipped; the others are still restored.
		if (!verify(p)) {
			l.onRestoreError();
			return 0;
		}
		// Only the first SKU of a purchase is restored.
		String storeSku = p.getSkus().get(0);
		if (subscription) {
			// active subscription: started at purchase time, still running
			l.payLibSubscriptionPeriodRestored(getGoogleSubscriptionBaseSku(storeSku), p.getDeveloperPayload(), param, p.getOrderId(),
					new Date(p.getPurchaseTime()), null, p.getPurchaseToken(), storeSku);
		} else {
			l.payLibItemRestored(new SkuItem(storeSku, SkuItem.SkuItemType.ENTITLED, true).getName(), p.getDeveloperPayload(), param,
					p.getOrderId(), p.getPurchaseToken(), storeSku);
		}
		return 1;
	}

	@Override
	public String purchaseItem(Activity activity, PayLibPurchaseListener l, SkuItem item, Object param) {
		SkuDetails details = mSkuDetails.get(item.getStoreSku());
		// Only one purchase can be pending; a new call replaces the previous listener, which then
		// gets no result.
		synchronized (this) {
			mPurchaseListener = l;
			mPurchaseItem = item;
			mPurchaseParam = param;
		}
		BillingResult result = activity != null && details != null && mBillingClient.isReady()
				? mBillingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details).build())
				: BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE).build();
		if (result.getResponseCode() != OK) {
			// Sends the failure down the normal result path; since the listener is cleared after
			// the first report, a second report of the same failure is dropped.
			onPurchasesUpdated(result, null); // the failure, unless the billing library has reported it already
			return null;
		}
		// Reached only when the flow launched, which requires details.
		return details.getSku();
	}

	@Override
	public String purchaseItem(PayLibPurchaseListener l, SkuItem item, Object param) {
		return purchaseItem(null, l, item, param); // the billing flow needs an activity
	}

	@Override
	public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
		final PayLibPurchaseListener l;
		final SkuItem item;
		final Object param;
		Purchase purchase = null;
		synchronized (this) {
			// No pending purchase: the update is ignored.
			if (mPurchaseListener == null) {
				return;
			}
			if (purchases != null) {
				for (Purchase p : purchases) {
					// When several purchases match, the last one wins.
					if (p.getSkus().contains(mPurchaseItem.getStoreSku())) {
						purchase = p;
					}
				}
			}
			// An OK update without the pending SKU belongs to some other purchase, so the wait
			// continues.
			if (purchase == null && result.getResponseCode() == OK) {
				return; // not the pending purchase
			}
			l = mPurchaseListener;
			item = mPurchaseItem;
			param = mPurchaseParam;
			// Cleared so the listener gets at most one result per purchaseItem.
			mPurchaseListener = null;
		}
		// A pending purchase arrives with OK but is reported as not successful.
		final boolean success = purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && verify(purchase);
		if (success) {
			item.setTransactionId(purchase.getOrderId());
			item.setGooglePlayToken(purchase.getPurchaseToken());
			item.setOriginalStoreProductId(purchase.getSkus().get(0));
			item.setPurchased(true);
			if (param instanceof PurchaseTag) {
				((PurchaseTag) param).updateFromPurchase(purchase);
			}
		}
		final String resultString = Integer.toString(result.getResponseCode());
		// The response code goes out as a decimal string, on a new thread.
		new Thread(() -> l.payLibPurchaseResult(resultString, item, success, param)).start();
	}

	@Override
	public void shutdown() {
		mBillingClient.endConnection();
		synchronized (this) {
			mPurchaseListener = null;
		}
	}
}
