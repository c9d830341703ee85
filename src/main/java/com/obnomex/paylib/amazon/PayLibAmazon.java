package com.obnomex.paylib.amazon;

import android.app.Activity;
import android.content.Context;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.SkuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Amazon Appstore billing. Each call stores a Request under the RequestId returned by
 * PurchasingService, and the matching listener callback takes it back out.
 */
public class PayLibAmazon extends PayLib implements PurchasingListener {

	/**
	 * mSkus maps each store sku to the app sku it came from. mCount sums restored items over all
	 * result pages.
	 */
	private static class Request {
		final Object mListener;
		final Object mParam;
		final Map<String, String> mSkus = new HashMap<>(); // store sku -> sku
		SkuItem mItem;
		int mCount;

		Request(Object listener, Object param) {
			mListener = listener;
			mParam = param;
		}
	}

	/**
	 * Every SDK call that returns a RequestId runs inside this lock. A response handled on another
	 * thread therefore cannot look up its id before the Request is stored.
	 */
	private final Map<RequestId, Request> mRequests = new HashMap<>();
	private String mUserId;

	public PayLibAmazon(Context ctx, boolean sandbox) {
		super(ctx);
		// sandbox or production is decided by the Appstore SDK itself (App Tester)
		PurchasingService.registerListener(ctx.getApplicationContext(), this);
		// mUserId is filled in by onUserDataResponse.
		PurchasingService.getUserData();
	}

	private Request take(RequestId id) {
		synchronized (mRequests) {
			// Removing makes each response handled once. Unknown ids, and those dropped by
			// shutdown, give null.
			return mRequests.remove(id);
		}
	}

	private static Request withSkus(Request req, Iterable<String> skus) {
		for (String sku : skus) {
			// Appstore responses carry store skus, so that is the key. App skus mapping to the
			// same store sku keep the last one.
			req.mSkus.put(new SkuItem(sku, SkuItem.SkuItemType.ENTITLED, false).getStoreSku(), sku);
		}
		return req;
	}

	/** null as long as the Appstore has not told the user */
	@Override
	public synchronized String getCurrentUserId() {
		return mUserId;
	}

	@Override
	public void onUserDataResponse(UserDataResponse response) {
		// On failure, the previous user id, or null, stays.
		if (response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL) {
			synchronized (this) {
				mUserId = response.getUserData().getUserId();
			}
		}
	}

	@Override
	public boolean consumePurchases(List<PurchaseTag> purchases) {
		boolean fulfilled = false;
		for (PurchaseTag tag : purchases) {
			// The SkuItem's transaction id takes precedence over the tag's. Null or empty ids are
			// skipped. The result is true if at least one fulfillment was sent.
			String receiptId = tag.getSkuItem() != null ? tag.getSkuItem().getTransactionId() : tag.getTransactionId();
			if (receiptId != null && receiptId.length() > 0) {
				PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
				fulfilled = true;
			}
		}
		return fulfilled;
	}

	@Override
	public boolean consumePurchases(Set<String> skus) {
		// A null listener marks this as a consume request. Fulfillment happens in
		// onPurchaseUpdatesResponse, so true means only that the request was sent.
		Request req = withSkus(new Request(null, null), skus);
		synchronized (mRequests) {
			mRequests.put(PurchasingService.getPurchaseUpdates(true), req);
		}
		return true;
	}

	@Override
	public void loadItemData(PayLibItemDataListener ul, List<String> skus, String forcedCurrency) {
		Request req = withSkus(new Request(ul, null), skus);
		synchronized (mRequests) {
			mRequests.put(PurchasingService.getProductData(req.mSkus.keySet()), req);
		}
	}

	@Override
	public void onProductDataResponse(ProductDataResponse response) {
		Request req = take(response.getRequestId());
		if (req == null) {
			return;
		}
		List<SkuItem> items = new ArrayList<>();
		// On failure, the listener still gets an empty list.
		if (response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL) {
			for (Product p : response.getProductData().values()) {
				// The Appstore product type name must equal a SkuItemType constant, or valueOf
				// throws.
				SkuItem item = new SkuItem(p.getSku(), SkuItem.SkuItemType.valueOf(p.getProductType().name()), true);
				item.setName(req.mSkus.get(p.getSku()));
				item.setTitle(p.getTitle());
				item.setDescription(p.getDescription());
				// Example: "4.99" becomes "4,99".
				item.setPrice(mReplaceDotToCommaInPrice ? p.getPrice().replace('.', ',') : p.getPrice());
				items.add(item);
			}
		}
		((PayLibItemDataListener) req.mListener).payLibItemDataLoaded(items);
	}

	@Override
	public boolean restoreManagedItems(PayLibRestoreListener l, Object param) {
		synchronized (mRequests) {
			mRequests.put(PurchasingService.getPurchaseUpdates(true), new Request(l, param));
		}
		return true;
	}

	@Override
	public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
		final Request req = take(response.getRequestId());
		if (req == null) {
			return;
		}
		final boolean success = response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL;
		// Receipts and listener callbacks are handled on a separate thread.
		new Thread(() -> {
			if (success) {
				for (Receipt r : response.getReceipts()) {
					if (req.mListener == null) { // consumePurchases(skus)
						if (!r.isCanceled() && req.mSkus.containsKey(r.getSku())) {
							PurchasingService.notifyFulfillment(r.getReceiptId(), FulfillmentResult.FULFILLED);
						}
						continue;
					}
					PayLibRestoreListener l = (PayLibRestoreListener) req.mListener;
					// Converts the store sku back to the app sku name.
					String sku = new SkuItem(r.getSku(), SkuItem.SkuItemType.ENTITLED, true).getName();
					if (r.getProductType() == ProductType.SUBSCRIPTION) {
						// a canceled subscription receipt is a period that ended at its cancel date
						l.payLibSubscriptionPeriodRestored(sku, null, req.mParam, r.getReceiptId(), r.getPurchaseDate(), r.getCancelDate(), null, r.getSku());
						req.mCount++;
					} else if (!r.isCanceled()) {
						l.payLibItemRestored(sku, null, req.mParam, r.getReceiptId(), null, r.getSku());
						req.mCount++;
					}
				}
			}
			if (success && response.hasMore()) {
				synchronized (mRequests) {
					// The same Request is stored under the next page's id, with reset false, so
					// mCount keeps adding up. payLibRestoreFinished is called once, after the last
					// page or a failure.
					mRequests.put(PurchasingService.getPurchaseUpdates(false), req);
				}
			} else if (req.mListener != null) {
				((PayLibRestoreListener) req.mListener).payLibRestoreFinished(success, req.mCount);
			}
		}).start();
	}

	@Override
	public String purchaseItem(Activity activity, PayLibPurchaseListener l, SkuItem item, Object param) {
		return purchaseItem(l, item, param);
	}

	@Override
	public String purchaseItem(PayLibPurchaseListener l, SkuItem item, Object param) {
		Request req = new Request(l, param);
		req.mItem = item;
		RequestId id;
		synchronized (mRequests) {
			mRequests.put(id = PurchasingService.purchase(item.getStoreSku()), req);
		}
		return id.toString();
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		final Request req = take(response.getRequestId());
		if (req == null) {
			return;
		}
		final boolean success = response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL;
		if (success) {
			Receipt r = response.getReceipt();
			// The purchased item is updated before the listener sees it. On failure it is passed
			// unchanged.
			req.mItem.setTransactionId(r.getReceiptId());
			req.mItem.setOriginalStoreProductId(r.getSku());
			req.mItem.setPurchased(true);
		}
		// The listener gets the status name, for example "SUCCESSFUL".
		final String resultString = response.getRequestStatus().name();
		new Thread(() -> ((PayLibPurchaseListener) req.mListener).payLibPurchaseResult(resultString, req.mItem, success, req.mParam)).start();
	}

	@Override
	public void shutdown() {
		synchronized (mRequests) {
			// Responses to dropped requests are ignored, because take returns null.
			mRequests.clear();
		}
	}
}
