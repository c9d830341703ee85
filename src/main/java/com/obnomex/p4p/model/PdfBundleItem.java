/*
 * Parses one bundle element's ids and prices from JSON, defaulting missing numbers to -1. isValid
 * resolves those ids against a PdfPlaces and stores the group and document it finds; the cover
 * getters then use them, preferring the document over the group.
 */
package com.obnomex.p4p.model;

import org.json.JSONObject;

public class PdfBundleItem {
	
	//fields
	protected int mLatestSingleIssue;
	protected int mPdfDocumentId;
	protected int mPdfGroupId;
	protected int mSubscriptionPeriod;
	protected double mWebPrice;
	protected String mProductId;	
	protected PdfDocument mDoc;
	protected PdfGroup mPdfGroup;
		
	//constructor
	public PdfBundleItem(JSONObject item) {
		mLatestSingleIssue = item.optInt("latestSingleIssue", -1);
		mPdfDocumentId = item.optInt("pdfDocumentId", -1);
		mPdfGroupId = item.optInt("pdfPlaceId", -1);
		mSubscriptionPeriod = item.optInt("subscriptionPeriod", -1);
		mWebPrice = item.optDouble("webPrice", -1);
		mProductId = item.optString("productId", null);
	}
	
		
	//getter setter
	public String getCoverUrl(boolean thumb) {
		if(mDoc != null) {
			return mDoc.getCoverUrl(thumb);
		} else if (mPdfGroup != null) {
			return mPdfGroup.getCoverUrl(thumb);
		}
		return null;
	}
	
	public String getCoverVersion() {
		if(mDoc != null) {
			return mDoc.getCoverVersion();
		} else if (mPdfGroup != null) {
			return mPdfGroup.getCoverVersion();
		}
		return null;
	}
	
	public int getLatestSingleIssue() {
		return mLatestSingleIssue;
	}
	
	public PdfDocument getPdfDocument() {
		return mDoc;
	}
	
	public int getPdfDocumentId() {
		return mPdfDocumentId;
	}
	
	public PdfGroup getPdfGroup() {
		return mPdfGroup;
	}
	
	public int getPdfGroupId() {
		return mPdfGroupId;
	}
	
	public String getProductId() {
		return mProductId;
	}
	
	public int getSubscriptionPeriod() {
		return mSubscriptionPeriod;
	}
	
	public long getUniqueId() {
		// Packs the group id into the high 32 bits and the document id into the low 32; the mask
		// stops a negative document id from sign-extending over the group bits. For example, group
		// 5 and document 7 give 5 * 4294967296 + 7 = 21474836487.
		long uniqueId = mPdfGroupId;
		uniqueId <<= 32;
		uniqueId |= (mPdfDocumentId & 0xFFFFFFFFL);
		
		return uniqueId;
	}
	
	public double getWebPrice() {
		return mWebPrice;
	}
		
	public boolean isAbo() {
		// A period of -1 (missing) or 1 does not count as a subscription.
		return mSubscriptionPeriod > 1;
	}
		
	public boolean isValid(PdfPlaces pdfPlaces) {
		// A group id resolves the group and its latest document, and with mLatestSingleIssue above
		// 0 a missing latest document makes the item invalid. A document id then overrides mDoc
		// with that specific document. An item with both ids negative is valid, with neither
		// resolved.
		if (mPdfGroupId >= 0) {
			mPdfGroup = pdfPlaces.findGroupById(mPdfGroupId);
			if(mPdfGroup == null) {
				return false;
			}else{
				mDoc = mPdfGroup.getLatestDoc();
				if (mLatestSingleIssue > 0 && mDoc == null) {
					return false;
				}
				
			}
		}
		
		if (mPdfDocumentId >= 0) {
			mDoc = pdfPlaces.findDocumentById(mPdfDocumentId);
			if (mDoc == null) {
				return false;
			}
		}
		
		return true;
	}
}
