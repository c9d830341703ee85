package host;

import android.app.Activity;
import android.content.Context;

import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.SkuItem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the app store behind PayLib (Robolectric has none): it gives item data with the prices it knows,
 * opens its purchase dialog for an item and ends every purchase unpaid, as it can take no money.
 */
public final class Store extends PayLib {
	private final Map<String, String> mPrices;
	/** the skus the app asked about and the items whose purchase dialog was opened, with the app's tags */
	public final List<String> asked = new CopyOnWriteArrayList<>();
	public final List<String> opened = new CopyOnWriteArrayList<>();
	public final List<Object> tags = new CopyOnWriteArrayList<>();

	private Store(Context aCtx, Map<String, String> aPrices) {
		super(aCtx);
		mPrices = aPrices;
	}

	/** puts a store with these prices (sku -> price) in PayLib's place */
	public static Store install(Context aCtx, Map<String, String> aPrices) throws Exception {
		Store s = new Store(aCtx, aPrices);
		// Replaces PayLib's private static singleton field; it holds this store until set again.
		Field f = PayLib.class.getDeclaredField("singleton");
		f.setAccessible(true);
		f.set(null, s);
		return s;
	}

	@Override
	public void loadItemData(PayLibItemDataListener aListener, List<String> aSkus, String aCurrency) {
		List<SkuItem> items = new ArrayList<>();
		for (String sku : aSkus) {
			asked.add(sku);
			// Skus without a price are recorded in asked but left out of the answer.
			if (mPrices.containsKey(sku)) {
				SkuItem item = new SkuItem(sku, SkuItem.SkuItemType.ENTITLED, true);
				item.setPrice(mPrices.get(sku));
				items.add(item);
			}
		}
		// The listener is always called on a new thread, never on the caller's.
		new Thread(() -> aListener.payLibItemDataLoaded(items)).start();
	}

	@Override
	public String purchaseItem(Activity aActivity, PayLibPurchaseListener aListener, SkuItem aItem, Object aTag) {
		opened.add(aItem.getStoreSku());
		tags.add(aTag);
		// Every purchase ends as "unpaid" with false, on a new thread; the sku is returned at
		// once.
		new Thread(() -> aListener.payLibPurchaseResult("unpaid", aItem, false, aTag)).start();
		return aItem.getStoreSku();
	}

	@Override
	public String purchaseItem(PayLibPurchaseListener aListener, SkuItem aItem, Object aTag) {
		return purchaseItem(null, aListener, aItem, aTag);
	}

	@Override
	public boolean restoreManagedItems(PayLibRestoreListener aListener, Object aParam) {
		// Restoring never starts: false is returned and the listener is never called.
		return false;
	}

	@Override
	public boolean consumePurchases(List<PurchaseTag> aPurchases) {
		return false;
	}

	@Override
	public boolean consumePurchases(Set<String> aSkus) {
		return false;
	}

	@Override
	public void shutdown() {
	}
}
