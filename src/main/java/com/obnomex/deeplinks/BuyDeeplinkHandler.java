/*
 * Handles a buy deeplink in three steps that share state through the fields. First, handleUrl
 * reads the group id and product id from the text after the prefix, looks up the group, product
 * and document, and asks PayLib for the product's SKU data. When that data arrives,
 * payLibItemDataLoaded starts a purchase with this handler as the listener. Finally,
 * payLibPurchaseResult completes a successful purchase and shows a confirmation dialog. handleUrl
 * must run before either callback, because both read the fields it sets.
 */
package com.obnomex.deeplinks;

import com.obnomex.p4p.App;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.p4plib.R;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.SkuItem;
import com.obnomex.util.Parse;

import java.util.List;

public class BuyDeeplinkHandler extends P4PDeeplinkHandler implements PayLib.PayLibItemDataListener, PayLib.PayLibPurchaseListener {

    protected int mGroupId;
    protected String mProductId;

    protected PdfGroup mPdfGroup;

    protected AboProduct mAboProduct;
    protected PdfDocument mPdfDocument;

    protected SkuItem mSkuItem;

    public BuyDeeplinkHandler() {
        super("obnomex://engine/buy/");
    }

    @Override
    public boolean handleUrl(String url) {

        try {

            String urlFollowUp = url.substring(mDeeplinkPreffix.length());

            String[] parts = urlFollowUp.split("/");
            mGroupId = Parse.integer(parts[0], 0);
            // If the url has no second segment, this throws ArrayIndexOutOfBoundsException, which
            // is caught below, and the method returns false.
            mProductId = parts[1];

            mPdfGroup = App.get().getState().getPdfPlaces().findGroupById(mGroupId);
            mAboProduct = mPdfGroup.getProductById(mProductId);

            mPdfDocument = mPdfGroup.getDocumentForProduct(mAboProduct);
            // If the product has no document of its own, the group's latest document is used
            // instead.
            if ( mPdfDocument == null ) {
                mPdfDocument = mPdfGroup.getLatestDoc();
            }

            PayLib.get().loadItemData(this, AboProduct.getSkus(mAboProduct), Settings.get().getLocaleForCountryCode());

            // This returns true once loading has been requested, before any purchase has happened.
            return true;

        } catch (Throwable t) {

            // Any failure, such as an unknown group or a malformed url, ends here, and handleUrl
            // returns false.
            t.printStackTrace();

        }

        return false;

    }

    @Override
    public void payLibItemDataLoaded(List<SkuItem> list) {

        try {

            // A null or empty list does nothing; only the first SKU is used.
            if (list != null && list.size() > 0) {

                mSkuItem = list.get(0);

                PurchaseTag tag = new PurchaseTag(mAboProduct, mPdfDocument, mSkuItem);

                // Passing this as the listener routes the result to payLibPurchaseResult, where
                // the tag comes back.
                App.get().purchaseWithPayLib(App.get().getCurrActivity(), this, mAboProduct, mSkuItem, tag);

            }

        } catch (Throwable t) {

            t.printStackTrace();

        }

    }

    @Override
    public void payLibPurchaseResult(String sku, SkuItem item, boolean success, Object tag) {

        // Failed purchases are ignored without any message.
        if ( success ) {

            try {

                PurchaseTag purchaseTag = (PurchaseTag)tag;

                App.get().finalizePurchaseSuccess(purchaseTag, item.getTransactionId(), false);

                App.get().getCurrActivity().showMsgOkDialog(R.string.buyProductDeeplinkPurchaseSuccessMsgTitle, R.string.buyProductDeeplinkPurchaseSuccessMsgText, 0, null);

            } catch (Throwable t) {

                t.printStackTrace();

            }

        }

    }

}
