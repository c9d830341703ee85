package com.obnomex.p4p;

import com.obnomex.p4p.model.PdfDocument;

/**
 * Outcome callbacks for a free-issue purchase; the purchase is passed untyped as Object.
 */
public interface FreeIssuePurchaseListener {
	/**
	 * the purchase was successful
	 * @param issue
	 * @param purchase
	 */
	void onFreeIssuePurchaseSuccess(PdfDocument issue, Object purchase);
	/**
	 * the purchase failed
	 * @param issue
	 * @param purchase
	 * @param shouldLogThePurchase whether the purchase should be logged
	 */
	void onFreeIssuePurchaseFailed(PdfDocument issue, Object purchase, boolean shouldLogThePurchase);

}
