/*
 * Describes one store product: its SKU, type, purchase state, display price and the parsed amount
 * and currency behind it. At construction an item holds either a client-app SKU or a store SKU. It
 * derives the other on demand through the static SkuMapping that PayLib sets, and caches the
 * result. Prices come from a display string parsed by CurrencyUtil or, when that fails, from a
 * separate currency code and an amount in millionths.
 */
package com.obnomex.paylib;

import com.obnomex.util.CurrencyUtil;

public class SkuItem {
	public enum SkuItemType {
		CONSUMABLE,
		ENTITLED,
		SUBSCRIPTION
	}

    public static final String UNKNOWN_TITLE = "--";
    public static final String UNKNOWN_DESC = "--";
    public static final String UNKNOWN_PRICE = "--";
	/**
	 * Shared by all items. PayLib's init methods and setDictionarySkuMapping overwrite it, so
	 * existing items use the new mapping on their next uncached lookup.
	 */
	static SkuMapping skuMapping; // client app can set this; default is null

	protected String mDescription;
    protected String mCurrencySign;
    protected String mCurrencyCode;
    protected SkuItemType mItemType;
    protected String mPrice = UNKNOWN_PRICE;
    protected double mPriceVal;
    protected boolean mPurchased = false;
	protected String mSKU;
    protected String mTitle;
    protected String mTransactionId;
    protected Object mObject;
    protected String mGooglePlayToken;
    protected String mOriginalStoreProductId;
	protected String mStoreSku;

    /**
     * storeProductId decides which SKU field the value fills; the other stays null until getName
     * or getStoreSku derives it.
     */
    public SkuItem(String sku, SkuItemType type, boolean storeProductId) {
		if (storeProductId) {
			mStoreSku = sku;
		} else {
			mSKU = sku;
		}
        mItemType = type;
    }

    // getters
    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    public String getCurrencySign() {
        return mCurrencySign;
    }

    public String getDescription() {
        return mDescription;
    }

	public String getGooglePlayToken() {
		return mGooglePlayToken;
	}

    public SkuItemType getItemType() {
        return mItemType;
    }

	/** @return first immediately usable sku returned from map. */
    public String getName() {
		// The mapped name is cached in mSKU, so later mapping changes do not affect it. With no
		// mapping the store SKU is returned and nothing is cached.
		if (mSKU == null && skuMapping != null) {
			mSKU = skuMapping.mapToPlatformSku(mStoreSku);
		}
        return mSKU == null ? mStoreSku : mSKU;
    }

    public Object getObject() {
        return mObject;
    }

	public String getOriginalStoreProductId() {
		return mOriginalStoreProductId;
	}

    public String getPrice() {
        return mPrice;
    }

    public double getPriceVal() {
        return mPriceVal;
    }

	public String getStoreSku() {
		if (mStoreSku == null) {
			// With DictionarySkuMapping, an unmapped "Gold" is cached as "gold"; if both SKU
			// fields are null, null is returned.
			if (skuMapping != null) {
				mStoreSku = skuMapping.mapToStoreSku(mSKU);
			} else {
				// without a mapping the platform sku is used as is and not cached
				return mSKU;
			}
		}
		return mStoreSku;
	}

    public String getTitle() {
        return mTitle;
    }

    public String getTransactionId() {
        return mTransactionId;
    }

    public boolean isPurchased() {
        return mPurchased;
    }

    // setters
    public void setConsumable(boolean consumable) {
        // Only swaps between CONSUMABLE and ENTITLED, so a SUBSCRIPTION keeps its type whatever
        // the flag.
        if (consumable) {
            if (mItemType == SkuItemType.ENTITLED) {
                mItemType = SkuItemType.CONSUMABLE;
            }
        } else {
            if (mItemType == SkuItemType.CONSUMABLE) {
                mItemType = SkuItemType.ENTITLED;
            }
        }
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setGooglePlayToken(String googlePlayToken) {
        mGooglePlayToken = googlePlayToken;
    }

    public void setItemType(SkuItemType type) {
        mItemType = type;
    }

	public void setName(String name) {
        mSKU = name;
    }

    public void setObject(Object obj) {
        mObject = obj;
    }

	public void setOriginalStoreProductId(String soi) {
		mOriginalStoreProductId = soi;
	}

    public void setPrice(String price) {
        mPrice = price;

        // If parsing yields null, the display string is still stored but the value and currency
        // fields keep their earlier contents.
        CurrencyUtil.Price prc = CurrencyUtil.parsePriceWithSymbol(price);
        if (prc != null) {
            mPriceVal = prc.value;
            mCurrencySign = prc.currencySign;
            mCurrencyCode = prc.currencyCode;
        }
    }

    public void setPriceParsed(String priceSign, String fmt, double price) {
        // Nothing is parsed: the first argument becomes the display price and fmt fills both the
        // currency code and the sign.
        mPrice = priceSign;

        mCurrencyCode = fmt;
        mCurrencySign = fmt;
        mPriceVal = price;
    }

    public void setPurchased(boolean purchased) {
        mPurchased = purchased;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setTransactionId(String transactionId) {
        this.mTransactionId = transactionId;
    }

    /**
     *
     * @param formattedPrice localized, ready to present to user
     * @param currencyCode ISO code
     * @param priceString in units of "millionths" of a currency unit - i.e. pass amount 5230000 for 5.23 !
     */
    public void setPrice(String formattedPrice, String currencyCode, String priceString) {

        mPrice = formattedPrice;
        CurrencyUtil.Price prc = CurrencyUtil.parsePriceWithSymbol(formattedPrice);
        if (prc != null) {
            mPriceVal = prc.value;
            mCurrencySign = prc.currencySign;
            mCurrencyCode = prc.currencyCode;
        }
        // Falls back when parsing fails or yields the code "---". For example, "EUR" with
        // priceString "5230000" gives a value of 5.23 and the sign "EUR". An amount that cannot be
        // parsed sets the value to 0.
        if (prc == null || mCurrencyCode.equals("---")) {
            mCurrencyCode = currencyCode;
            mCurrencySign=currencyCode;
            try {
                mPriceVal = Double.parseDouble(priceString) / 1000000;
            } catch (Throwable thr) {
                mPriceVal = 0;
            }
        }
    }

    /**
     * Copies every field; mObject is assigned by reference, so both items share the same object.
     */
    public SkuItem(SkuItem itm) {
        mCurrencyCode = itm.mCurrencyCode;
        mCurrencySign = itm.mCurrencySign;
        mDescription = itm.mDescription;
        mItemType = itm.mItemType;
        mPrice = itm.mPrice;
        mPriceVal=itm.mPriceVal;
        mPurchased=itm.mPurchased;
        mSKU = itm.mSKU;
        mTitle = itm.mTitle;
        mTransactionId = itm.mTransactionId;
        mObject=itm.mObject;
        mGooglePlayToken = itm.mGooglePlayToken;
        mOriginalStoreProductId = itm.mOriginalStoreProductId;
        mStoreSku = itm.mStoreSku;

    }
}
