/*
 * Buys the single-purchase product of a document when that product is a free issue. doInBackground
 * makes the payments call, then on a successful status tracks the purchase, records and saves it
 * in the subscription store, and can start a download. onPostExecute reports success or failure to
 * the listener and passes back the caller's context object. purchaseFailed is shared between the
 * two steps.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.tracking.P4PTracking;

/**
 * PurchaseFreeIssueTask
 * This is an asynctask which handles the results of a gratuitous issue purchase call.
 */
public class PurchaseFreeIssueTask extends P4PAsyncTask<Void,Void,Platform.PlatformResult<Platform.PaymentsBuyResult>>
{
    PdfDocument document;
    boolean downloadAfterPurchase;
    Object context;
    FreeIssuePurchaseListener listener;
    /**
     * This stays false when no call was made, because the product is missing or not a free issue,
     * and when the call communicated but returned a non-success status. The listener can use it to
     * tell those cases apart from a communication failure or an exception.
     */
    boolean purchaseFailed = false;

    // document: the document to purchase
    // context:  anything; eg. the activity where this gets fired; it is handed back to the listener
    // downloadAfterPurchase: the issue will be automatically downloaded after successfully purchasing
    // listener: the result will be given back to the listener
    public PurchaseFreeIssueTask(PdfDocument document, Object context, boolean downloadAfterPurchase, FreeIssuePurchaseListener listener)
    {
        this.document   = document;
        this.context    = context;
        this.downloadAfterPurchase = downloadAfterPurchase;
        this.listener   = listener;
    }

    @Override
    protected Platform.PlatformResult<Platform.PaymentsBuyResult> doInBackground(Void... params)
    {
        Platform.PlatformResult<Platform.PaymentsBuyResult> result = null;
        try
        {
            AboProduct product = document.getSinglePurchaseProduct();
            // For any other product, result stays null, so onPostExecute reports failure with
            // purchaseFailed false.
            if (product != null && product.isFreeIssueProduct())
            {
                String clientId = App.get().getState().getMainJSON().getPaymentsBuy();
                // The quantity is fixed at 1, and the client id is read from the app's main JSON
                // state.
                result = Platform.paymentsBuy(product.getProductId(), 1, document.getGroupId(), document.getId(), document.getReleaseDateFull(), "", clientId,
                        null, null, null, null);

                if (result != null && result.comStatus)
                {
                    // for logging/tracking
                    if (result.result != null && result.result.status)
                    {
                        P4PTracking.PurchaseJson purchaseJson = new P4PTracking.PurchaseJson(result.result.orderId);
                        App.get().p4pTracking().trackPurchase(product.getProductId(), null, result.result.issueId, result.result.groupId,
                                result.result.startDate, result.result.endDate, purchaseJson);

                        // The purchase is recorded locally and then saved before the optional
                        // download, so that the download happens with the purchase already stored.
                        App.get().abo().restoreSinglePurchase(document, product, "", null, null);

                        App.get().abo().save();

                        if (downloadAfterPurchase)
                            App.get().downloadDoc(document);
                    }
                }
                else
                {
                    purchaseFailed = true;
                }
            }
        }
        catch (Throwable ex)
        {
            purchaseFailed = true;
        }

        return result;
    }

    @Override
    protected void onPostExecute(Platform.PlatformResult<Platform.PaymentsBuyResult> result)
    {
        // Success requires a non-null inner result with status true, which is the same condition
        // under which the purchase was recorded in doInBackground.
        if (result != null && result.result != null && result.result.status == true)
        {
            // success
            if (listener != null)
                listener.onFreeIssuePurchaseSuccess(document, context);

            // Listeners for document access are notified only after the purchase listener.
            App.get().fireDocAccessUpdated();
        }
        else
        {
            // fail
            if (listener != null)
                listener.onFreeIssuePurchaseFailed(document, context, purchaseFailed);
        }
    }
}
