/*
 * Acts as a PayLib when no store is used. Every purchase, consume and restore call reports failure
 * with false or null and never calls its listener, and loadItemData and shutdown do nothing, so
 * callers waiting on item data get no callback.
 */
package com.obnomex.paylib;

import android.app.Activity;
import android.content.Context;

import com.obnomex.p4p.model.PurchaseTag;

import java.util.List;
import java.util.Set;

class NoPaymentsPayLib extends PayLib {

    protected NoPaymentsPayLib(Context context) {
        super(context);
    }

    @Override
    public boolean consumePurchases(List<PurchaseTag> txSignatures) {
        return false;
    }

    @Override
    public boolean consumePurchases(Set<String> itemSkus) {
        return false;
    }

    @Override
    public void loadItemData(final PayLibItemDataListener ul, final List<String> skus, String forcedCurrency) {

    }

    @Override
    public boolean restoreManagedItems(PayLibRestoreListener l, Object param) {
        return false;
    }

    @Override
    public String purchaseItem(final Activity activity, final PayLibPurchaseListener l, SkuItem item, Object param) {
        return null;
    }

    @Override
    public String purchaseItem(PayLibPurchaseListener l, SkuItem item, Object param) {
        return null;
    }

    @Override
    public void shutdown() {

    }

}
