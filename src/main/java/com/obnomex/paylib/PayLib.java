/*
 * Holds one process-wide payment backend behind static init methods and declares the store
 * operations each backend implements. Every init method shuts down and drops the current backend
 * before building a new one, so if construction fails, get() returns null. All init methods except
 * initNoPayments first replace the shared SKU mapping on SkuItem. The Google Play subscription
 * helpers keep a dictionary from SKU to version suffix, plus a regex for stripping suffixes.
 * setGoogleSubsConfig fills both and needs an initialized backend.
 */
package com.obnomex.paylib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.paylib.amazon.PayLibAmazon;
import com.obnomex.paylib.googleplaylib.PayLibGooglePlayApi;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public abstract class PayLib {

	public interface PayLibPurchaseListener {

		public void payLibPurchaseResult(String resultString, SkuItem item, boolean success, Object object);

	}

	public interface PayLibRestoreListener {

		public void payLibItemRestored(String skuId, String transactionId, Object object, String purchaseData, String token, String originalStoreProductId);

        void payLibSubscriptionPeriodRestored(String skuId, String transactionId, Object object, String purchaseData, Date expiresAt, Date paidUntil, String token, String originalStoreProductId);

        public void payLibRestoreFinished(boolean success, int count);
		public void onRestoreError();
	}

	public interface PayLibItemDataListener {

		public void payLibItemDataLoaded(List<SkuItem> items);

	}


	public interface PayLibCancelListener {

		public void payLibCancelResult(String resultString, String transactionData, String transactionSignature);
		
	}

	
	public interface PayLibRefundListener {
		
		public void payLibRefundResult(String resultString, String transactionData, String transactionSignature);
	}


	private static final String SUBS_DICTIONARY_REGEX_ID = "suffixesRegEx";
    public static final String TAG = "PayLib";

    public static final boolean DBG = false;
    
	/**
	 * Null until an init method succeeds, and again after one fails.
	 */
	private static PayLib singleton = null;

	protected Context mCtx;

	protected PayLib(Context ctx) {
		mCtx = ctx;
	}

	/**
	 * Returns false when no backend exists, and the base feedPricesCsv also returns false, so only
	 * a backend that overrides it can accept prices.
	 */
	public static boolean feedGooglePrices(String iabWebCsv) {
		if (singleton != null) {
			return singleton.feedPricesCsv(iabWebCsv);
		}
		return false;
	}

	public static PayLib get() {
		return singleton;
	}

	/**
	 * Null until a mapping is set through an init method or setDictionarySkuMapping.
	 */
	public static SkuMapping getSkuMapping() {
		return SkuItem.skuMapping;
	}

    public static boolean initAmazon(Context ctx, boolean sandbox) {
		return initAmazon(ctx, sandbox, null);
    }

    public static boolean initGoogle(Context ctx, String base64EncodedPublicKey, boolean subscriptions) {
        return initGoogle(ctx, base64EncodedPublicKey, subscriptions, null);
    }

    public static boolean initGoogleApi3(Context ctx, String base64EncodedPublicKey, boolean subscriptions) {
		return initGoogleApi3(ctx, base64EncodedPublicKey, subscriptions, null);
    }

	public static boolean initAmazon(Context ctx, boolean sandbox, SkuMapping skuMapping) {
		// The mapping is set before the try, so it stays in effect even when the backend fails to
		// construct; passing null clears any earlier mapping.
		SkuItem.skuMapping = skuMapping;
		if (singleton != null) {
			singleton.shutdown();
			singleton = null;
		}
		// Any Throwable from the constructor, errors included, becomes false with singleton left
		// null.
		try {
			PayLib tmp = new PayLibAmazon(ctx, sandbox);
			singleton = tmp;
			return true;
		} catch (Throwable thr) {
			return false;
		}
	}

    public static boolean initGoogle(Context ctx, String base64EncodedPublicKey, boolean subscriptions, SkuMapping skuMapping) {
		SkuItem.skuMapping = skuMapping;
        if (singleton != null) {
            singleton.shutdown();
            singleton = null;
        }
        try {
            // The subscriptions argument does not reach the backend; initGoogle, initGoogleApi3
            // and initGoogleApi3Extended all build the same PayLibGooglePlayApi.
            PayLib tmp = new PayLibGooglePlayApi(ctx, base64EncodedPublicKey);

            singleton = tmp;
            return true;
        } catch (Throwable thr) {
            return false;
        }
    }

    public static boolean initGoogleApi3(Context ctx, String base64EncodedPublicKey, boolean subscriptions, SkuMapping skuMapping) {
		SkuItem.skuMapping = skuMapping;
		if (singleton != null) {
			singleton.shutdown();
			singleton = null;
		}
		try {
			PayLib tmp = new PayLibGooglePlayApi(ctx, base64EncodedPublicKey);

			singleton = tmp;
			return true;
		} catch (Throwable thr) {
			return false;
		}
    }

    public static boolean initGoogleApi3Extended(Context ctx, String base64EncodedPublicKey, SkuMapping skuMapping) {
        SkuItem.skuMapping = skuMapping;
        if (singleton != null) {
            singleton.shutdown();
            singleton = null;
        }
        try {
            PayLib tmp = new PayLibGooglePlayApi(ctx, base64EncodedPublicKey);

            singleton = tmp;
            return true;
        } catch (Throwable thr) {
            return false;
        }
    }

    /**
     * Unlike the other init methods, this one leaves SkuItem.skuMapping as it was.
     */
    public static boolean initNoPayments(Context ctx) {
        if (singleton != null) {
            singleton.shutdown();
            singleton = null;
        }
        try {
            PayLib tmp = new NoPaymentsPayLib(ctx);

            singleton = tmp;
            return true;
        } catch (Throwable thr) {
            return false;
        }
    }

    /**
     * @param skuMappingJsonStr Mapping between store sku and one used in client app. Must be in the form of Json dictionary string:<br/>
     *      { "clientAppSku#1": "storeSku#1ForAndroid", ... }
     */
    public static void setDictionarySkuMapping(String skuMappingJsonStr) {
        try {
            SkuItem.skuMapping = new DictionarySkuMapping(skuMappingJsonStr);
        } catch (Throwable thr) {
            // On a parse failure the input is logged and the mapping is cleared, not left at its
            // previous value.
            Log.e(TAG, "setDictionarySkuMapping failed on skuMappingJsonStr: " + skuMappingJsonStr, thr);
            SkuItem.skuMapping = null;
        }
    }

    /**
     * Feeds {#see {@link com.obnomex.paylib.PayLib}}'s subscription dictionary.<br/>
     * Example of String: <br/>
     * { "suffixesRegEx":"\\B.pr[0-9][0-9]\\b", "subs1.prCH": ".pr31", "subs1.prDE": ".pr51", "subs1.prUK": ".pr51", "subs2.prUSA": ".pr0", "subs2.prCHF": ".prCHF" }
     * @param stringJson Json dictionary string as in the example above.
     * @return false if error.
     */
    public static boolean setGoogleSubsConfig(String stringJson) {
        // Returns false and stores nothing when no backend exists or the string is null. The
        // dictionary lives on the backend instance, so a later init call starts with no dictionary
        // and the default regex.
        if (singleton != null && stringJson != null) {
            return singleton.setSubsConfigJson(stringJson);
        }
        return false;
    }

	public abstract boolean consumePurchases(List<PurchaseTag> purchases);
	public abstract boolean consumePurchases(Set<String> skus);
	

	public abstract void loadItemData(PayLibItemDataListener ul, List<String> skus,
			String forcedCurrency);

	public abstract boolean restoreManagedItems(PayLibRestoreListener l, Object param);
	
	public abstract String purchaseItem(Activity activity,
			PayLibPurchaseListener l, SkuItem item, Object param);

	public abstract String purchaseItem(PayLibPurchaseListener l, SkuItem item,
                                        Object param);

	public abstract void shutdown();

	/**
	 * The base implementation returns a fixed placeholder id for every caller.
	 */
	public synchronized String getCurrentUserId() {
		return "NULL_ACCOUNT_UID";
	}

	public boolean handleOnActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Reports every activity result as not handled.
		return false;
	}


	///////////////////////////////////////////////////////////////
	//////////// GOOGLE PLAY SUBSCRIPTION
	/////////////////////////////////////////////////////
    protected JSONObject mSubsPriceSuffixDictionary; // { "subs1.prCH": ".pr31", "subs1.prDE": ".pr51", "subs2.prUSA": ".pr0", "subs2.prCHF": ".prCHF" }	

    /**
     * The default removes ".v" followed by one to three digits at a word end, so "subs1.v12"
     * becomes "subs1". replaceFirst removes only the first match. setSubsConfigJson can replace
     * this regex from the "suffixesRegEx" key.
     */
    protected String mSubsVersionSuffixRegex = "\\.v[0-9]{1,3}\\b";

    protected String getGoogleSubscriptionBaseSku(String nameSku) {
		return mSubsVersionSuffixRegex != null ? nameSku.replaceFirst(mSubsVersionSuffixRegex, "") : nameSku;
    }

    protected boolean setSubsConfigJson(String stringJson) {
        try {
            // Invalid JSON throws before this assignment, which returns false and keeps the
            // previous dictionary. The regex key is removed after it is read, so lookups see only
            // SKU entries.
            mSubsPriceSuffixDictionary = new JSONObject(stringJson);

            if (mSubsPriceSuffixDictionary.has(SUBS_DICTIONARY_REGEX_ID)) {
                mSubsVersionSuffixRegex = mSubsPriceSuffixDictionary.getString(SUBS_DICTIONARY_REGEX_ID);
                mSubsPriceSuffixDictionary.remove(SUBS_DICTIONARY_REGEX_ID);
            }
        } catch (Throwable thr) {
            return false;
        }
        return true;
    }

    public boolean isGoogleSubscription(String nameSku) {
        if (mSubsPriceSuffixDictionary != null) {
            // Needs an exact key match, and is false before any config is set.
            return mSubsPriceSuffixDictionary.has(nameSku);
        } else return false;
    }

    protected boolean feedPricesCsv(String iabWebCsv) {
        return false;
    }

    protected String getGoogleSubscriptionVersionedSku(String nameSku) {
        if (mSubsPriceSuffixDictionary != null) {
            // With the documented example config, "subs1.prDE" gets ".pr51" and becomes
            // "subs1.prDE.pr51"; a SKU not in the dictionary comes back unchanged.
            String versionSuffix = mSubsPriceSuffixDictionary.optString(nameSku, null);
            if (versionSuffix != null) {
                nameSku += versionSuffix;
            }
        }
        return nameSku;
    }

    /**
     * Defaults to true, and nothing in this class reads it.
     */
    protected boolean mReplaceDotToCommaInPrice = true;

    public void setReplaceDotToCommaInPrice(boolean set) {
        mReplaceDotToCommaInPrice = set;
    }

}
