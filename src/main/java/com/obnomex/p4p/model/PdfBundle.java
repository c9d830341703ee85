/*
 * Builds a bundle from a JSON object, reading each field with a default, turning two date strings
 * into Date values and the "elements" array into PdfBundleItem objects. getItems filters those
 * items against a PdfPlaces and, as a side effect, records the document and group of the first
 * matching item that has both as the purchase target. getPurchaseDocument and getPurchaseGroup run
 * that filter on demand using the app state when nothing is recorded yet. The two comparators
 * order bundles by title or by release date.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;

import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PdfBundle {
	
	//reusables
	protected final SimpleDateFormat mSdfTimestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * The full release date is read as day/month/two-digit year, so "05/03/21" gives 5 March.
	 */
	protected final SimpleDateFormat mSdf = new SimpleDateFormat("dd/MM/yy");
	
	
	//fields
	protected int mAvailable;
	protected int mCategoryId;
	protected String mCategory;
	protected String mSlug;
	protected String mCoverUrlSuffix;
	protected String mCoverModified;
	protected Date mCoverModifiedDate;
	protected String mDescription;
	protected String mFormat;
	protected int mId;
	protected String mInfoText;
	protected String mLanguageCode;
	protected String mLanguage;
	protected int mLanguageId;	
	protected String mProductId;
	protected String mPublisher;
	protected String mRedAlertText;
	protected String mReleaseDateStr;
	protected String mReleaseDateFullStr;
	protected Date mReleaseDateFull;	
	protected String mTitle;
	protected double mWebPrice;
	/**
	 * Starts as an empty list so isEmpty and getItems still work when the JSON has no elements
	 * array.
	 */
	protected List<PdfBundleItem> mItems = new ArrayList<PdfBundleItem>();
	
	
	
	/**
	 * Both are set only by getItems, from the first valid item that carries both a document and a
	 * group.
	 */
	protected PdfGroup mPurchasePdfGroup;
	protected PdfDocument mPurchasePdfDocument;	
	
	//constructor
	public PdfBundle(JSONObject b) throws JSONException {
		mAvailable = b.optInt("available", 0);
		mCategoryId = b.optInt("categoryId", -1);
		mCategory = b.optString("category");
		mSlug = b.optString("slug", "");
		mCoverUrlSuffix = b.optString("cover");
		mCoverModified = b.optString("coverModified");
		try {
			// A missing key gives an empty string, which fails to parse and leaves the date null,
			// unlike the release date below.
			mCoverModifiedDate = mSdfTimestamp.parse(mCoverModified);
		} catch (Throwable t) {
		}
		mDescription = b.optString("description");
		mFormat = b.optString("format");
		mId = b.optInt("id", -1);		
		mInfoText = b.optString("infoText");		
		mLanguageCode = b.optString("languageCode");
		mLanguage = b.optString("language");
		mLanguageId = b.optInt("languageId", -1);
		mProductId = b.optString("productId");
		mPublisher = b.optString("publisher");
		mRedAlertText = b.optString("redAlertText");
		mReleaseDateStr = b.optString("release_date");
		mReleaseDateFullStr = b.optString("release_date_full");
		try {
			mReleaseDateFull = mSdf.parse(mReleaseDateFullStr);
		} catch (Throwable t) {
			// The epoch fallback keeps RELEASE_DATE_COMPARATOR free of null dates and puts such
			// bundles last.
			mReleaseDateFull = new Date(0);
		}
		mTitle = b.optString("title");
		mWebPrice = b.optDouble("webPrice", -1);
		
		JSONArray elements = b.optJSONArray("elements");
		if (elements != null) {
			// getJSONObject throws if an element is not an object, and that JSONException leaves
			// the constructor.
			mItems = new ArrayList<PdfBundleItem>();
			for (int i = 0; i<elements.length(); i++) {
				PdfBundleItem item = new PdfBundleItem(elements.getJSONObject(i));			
				mItems.add(item);
			}
		}
	}
	
	
	//getter setter	
	public int getAvailable() {
		return mAvailable;
	}
	
	public String getCategory() {
		return mCategory;
	}
	
	public int getCategoryId() {
		return mCategoryId;
	}
	
	public String getCoverModified() {
		return mCoverModified;
	}
	
	public Date getCoverModifiedDate() {
		return mCoverModifiedDate;
	}
	
	public String getCoverUrl(boolean thumb) {
		// Joins the base URL, "/pdf/" and the suffix, so a suffix "a.jpg" gives BASE_URL +
		// "/pdf/a.jpg".
		return C.get.BASE_URL + "/pdf/" + mCoverUrlSuffix;
	}
	
	public String getCoverUrlSuffix() {
		return mCoverUrlSuffix;
	}
	
	public String getDescription() {
		return mDescription;
	}
	
	public String getFormat() {
		return mFormat;
	}
	
	public int getId() {
		return mId;
	}
		
	public String getInfoText() {
		return mInfoText;
	}
	
	public List<PdfBundleItem> getItems(PdfPlaces pdfPlaces) {
		// With no places the internal list itself is returned unfiltered, so changes made by the
		// caller change this bundle.
		if (pdfPlaces == null) return mItems;
		
		// Only the document is cleared, which is enough for the check below to pick a new document
		// and group pair.
		mPurchasePdfDocument = null;
		List<PdfBundleItem> validItems = new ArrayList<PdfBundleItem>();
		
		for (int i = 0; i<mItems.size(); i++) {
			PdfBundleItem item = mItems.get(i);
			if (item.isValid(pdfPlaces)) {
				// Once both are set, later valid items are still returned but do not replace the
				// purchase target.
				if (mPurchasePdfDocument == null || mPurchasePdfGroup == null) {
					if (item.getPdfDocument() != null && item.getPdfGroup() != null) {
						mPurchasePdfDocument = item.getPdfDocument();
						mPurchasePdfGroup = item.getPdfGroup();
					}
				}
				validItems.add(item);

			}
		}
		
		return validItems;
	}
	
	public String getLanguage() {
		return mLanguage;
	}
	
	public String getLanguageCode() {
		return mLanguageCode;
	}
	
	public int getLanguageId() {
		return mLanguageId;
	}
	
	public String getProductId() {
		return mProductId;
	}
	
	public String getPublisher() {
		return mPublisher;
	}
	
	public PdfDocument getPurchaseDocument() {
		if (mPurchasePdfDocument == null) {
			try {
				// Errors, such as missing app state, are swallowed, so the result may still be
				// null.
				getItems(App.get().getState().getPdfPlaces());
			} catch (Throwable t) {}
		}
		
		return mPurchasePdfDocument;
	}
	
	public PdfGroup getPurchaseGroup() {
		if (mPurchasePdfGroup == null) {
			try {
				getItems(App.get().getState().getPdfPlaces());
			} catch (Throwable t) {}
		}
		
		return mPurchasePdfGroup;
	}
	
	public String getRedAlertText() {
		return mRedAlertText;
	}
	
	public Date getReleaseDateFull() {
		return mReleaseDateFull;
	}
	
	public String getReleaseDateFullStr() {
		return mReleaseDateFullStr;
	}
	
	public String getReleaseDateStr() {
		return mReleaseDateStr;
	}
	
	public String getSlug() {
		return mSlug;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public double getWebPrice() {
		return mWebPrice;
	}
	
	/**
	 * Counts every item, not just those valid for the current places.
	 */
	public boolean isEmpty() {
		return mItems.isEmpty();
	}
	
	//sorter
	public static Comparator<PdfBundle> NAME_AZ_COMPARATOR = new Comparator<PdfBundle>() {
		
		@Override
		public int compare(PdfBundle lhs, PdfBundle rhs) {
			// Uses a Collator for the default locale, so accents and case follow local ordering
			// rules.
			return Collator.getInstance().compare(lhs.getTitle(), rhs.getTitle());
		}
	};
	
	public static Comparator<PdfBundle> RELEASE_DATE_COMPARATOR = new Comparator<PdfBundle>() {
		
		@Override
		public int compare(PdfBundle lhs, PdfBundle rhs) {
			// Comparing rhs to lhs puts the newest release first, and equal dates fall back to
			// title order.
			int res = rhs.getReleaseDateFull().compareTo(lhs.getReleaseDateFull());
			if (res == 0) res = NAME_AZ_COMPARATOR.compare(lhs, rhs);
			return res;		
		}
	};
}
