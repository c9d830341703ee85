/*
 * Describes one purchasable item (a document's product or a bundle) as an ampersand-separated
 * payload string, together with store tokens, for Google Play billing. Two constructors build the
 * payload from a product or bundle, a document, a store item and app instance parameters. A third
 * constructor parses a payload back into the same fields, reached through deserialize or restore.
 * serialize writes the transaction id, token, original store product and payload in the order that
 * deserialize reads them. Missing document, group and product references are resolved later from
 * the app state by the ids stored in the payload.
 */
package com.obnomex.p4p.model;

import com.android.billingclient.api.Purchase;
import com.obnomex.p4p.App;
import com.obnomex.paylib.SkuItem;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PurchaseTag {

    // purchase types
    public static int PURCHASE_TYPE_NON_CONSUMABLE = 0;
    public static int PURCHASE_TYPE_CONSUMABLE = 1;

    public static int PURCHASE_TYPE_SUBSCRIPTION = 3;

    public static int PURCHASE_TYPE_BUNDLE = 2;

    /**
     * Shared by all instances; every format and parse call locks on it because SimpleDateFormat
     * keeps mutable state and is not thread-safe.
     */
    protected static SimpleDateFormat mDocSdf = new SimpleDateFormat("ddMMyyyy");

    // ------------------------------------------
    // PAYLOAD VARS
    // ------------------------------------------
    protected int mPayloadVersion;
    protected int mPayloadAppBuildType;
    protected int mPayloadAppVersionCode;
    /**
     * One of the PURCHASE_TYPE_* codes; equals, isSamePurchaseItem and isConsumable compare it.
     */
    protected int mPayloadPurchaseType;
    protected Date mDocDate;
    protected String mDocDateStr;
    protected int mPayloadGroupId;
    /**
     * A negative value makes isSamePurchaseItem compare group ids instead of parent group ids.
     */
    protected int mPayloadParentGroupId;
    protected int mPayloadDocId;
    protected int mPayloadParentDocId;
    protected int mPayloadAboDays;
    protected int mPayloadBundleId;
    protected String mPayloadP4PProductId;
    protected String mPayloadCurrency;
    /**
     * NaN marks "no price known", which getPriceAmount turns into null when there is no store
     * item.
     */
    protected double mPayloadPriceVal = Double.NaN;
    protected String mPayloadAppId;
    protected String mPayloadP4PSsoId;
    protected String mPayloadUdid;
    /**
     * The full payload; hashCode, equals, toString and serialize all rely on it.
     */
    protected String mPayloadStr;

    protected String mGooglePlaytoken;
    protected String mOriginalStoreProduct;
    protected String mTransactionId;

    public AboProduct mProduct;
    public PdfDocument mDoc;
    public SkuItem mSkuItem;
    protected PdfBundle mBundle;

    /**
     * constructor. an instance of the PurchaseTag class only represents a "description of ownership" -
     * this does not necessarily mean that this tag has been already purchased. The payload string is
     * built from the product, the document and the store item.
     *
     * @param product
     * @param doc
     * @param skuItem
     */
    public PurchaseTag(AboProduct product, PdfDocument doc, SkuItem skuItem) {
        super();

        mProduct = product;
        mDoc = doc;
        mSkuItem = skuItem;

        try {
            // Fields 1 to 3: payload version, build type and app version code. Each field
            // assignment is made inside the concatenation so the stored fields match exactly what
            // was written.
            String payload = "" + '1' + '&' + (mPayloadAppBuildType = 0) + '&'
                    + (mPayloadAppVersionCode = App.get().p4pInstanceParams().getAppVersionCode()) + '&';

            // A subscription store item overrides the product's consumable flag, so a consumable
            // product sold as a subscription gets type 3.
            if (skuItem.getItemType() == SkuItem.SkuItemType.SUBSCRIPTION) {
                mPayloadPurchaseType = PURCHASE_TYPE_SUBSCRIPTION;
            } else {
                mPayloadPurchaseType = product.isConsumable()
                        ? PURCHASE_TYPE_CONSUMABLE
                        : PURCHASE_TYPE_NON_CONSUMABLE;
            }

            payload += mPayloadPurchaseType + "&";
            mDocDate = mDoc.getReleaseDateFull();

            synchronized (mDocSdf) {
                mDocDateStr = mDocSdf.format(mDocDate);
            }

            // Fields 5 to 12 in a fixed order that the parsing constructor reads back index by
            // index. String values are URL-encoded, so an '&' inside a product id becomes %26 and
            // cannot split a field.
            payload += mDocDateStr + '&'
                    + (mPayloadGroupId = mDoc.getGroupId()) + '&'
                    + (mPayloadParentGroupId = mDoc.getGroup().getParentGroupId()) + '&'
                    + (mPayloadDocId = mDoc.getId()) + '&'
                    + (mPayloadParentDocId = mDoc.getParentId()) + '&'
                    + (mPayloadAboDays = mProduct.getSubscribtionPeriod()) + '&'
                    + URLEncoder.encode(mPayloadP4PProductId = mProduct.getProductId(), "utf-8") + '&'
                    + Double.toString(mPayloadPriceVal = mSkuItem.getPriceVal()) + '&';

            mPayloadCurrency = skuItem.getCurrencyCode();

            // A null currency, app id, SSO id or UDID is written as an empty field so the field
            // count stays the same.
            payload += (mPayloadCurrency == null ? "" : URLEncoder.encode(mPayloadCurrency, "utf-8")) + '&';

            payload += ((mPayloadAppId = App.get().p4pInstanceParams().getAPPID()) == null ? ""
                    : URLEncoder.encode(mPayloadAppId, "utf-8")) + '&';

            mPayloadP4PSsoId = App.get().p4pInstanceParams().getSSOID();
            payload += (mPayloadP4PSsoId == null ? ""
                    : URLEncoder.encode(mPayloadP4PSsoId, "utf-8")) + '&';

            mPayloadUdid = App.get().p4pInstanceParams().getUDID();
            payload += mPayloadUdid == null ? ""
                    : URLEncoder.encode(mPayloadUdid, "utf-8");
            // Any exception before this point skips the assignment, leaving mPayloadStr null and
            // only the fields assigned so far set.
            mPayloadStr = payload;

        } catch (Throwable t) {
        }
    }

    /**
     * restore a product tag from a binary context - not restricted but may throw Exceptions while reading - therefore, wrap this call always with a
     * try/catch
     *
     * @param input
     * @return the restored tag
     * @throws IOException
     * @throws ParseException
     */
    public static PurchaseTag deserialize(DataInput input) throws IOException, ParseException {
        String tokenId = input.readUTF();
        String tokenObj = input.readUTF();
        String tokenProd = input.readUTF();
        String payload = input.readUTF();

        return new PurchaseTag(tokenId, tokenObj, tokenProd, payload);
    }
    /**
     * Same as the parsing constructor, but any failure to parse the payload yields null instead of
     * an exception.
     */
    public static PurchaseTag restore(String tokenId, String tokenObj, String tokenProd, String payload) {
        try {
            return new PurchaseTag(tokenId, tokenObj, tokenProd, payload);
        } catch (Throwable t) {

        }

        return null;
    }
    @Override
    public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PurchaseTag that = (PurchaseTag) o;

            if (mPayloadStr.equalsIgnoreCase(that.mPayloadStr))
                return true;

            return isSamePurchaseItem(that);
    }

    /**
     * Resolves the product lazily by looking up the payload product id in the tag's group, then
     * caches it; returns null when no group is found.
     */
    public AboProduct getAboProduct() {
        if (mProduct != null)
            return mProduct;

        PdfGroup g = getPdfGroup();
        if (g != null)
            mProduct = g.getProductById(getPayloadP4PProductId());

        return mProduct;
    }

    public PdfBundle getBundle() {
        return mBundle;
    }

    /**
     * Lookup order: cached document, the places in the app state by doc id, the archive, and
     * finally the group's single-purchase document for a non-consumable product. The first hit is
     * cached in mDoc.
     */
    public PdfDocument getDoc() {
        if (mDoc != null)
            return mDoc;

        // try to find the document from the app state
        if (App.get().getState() == null || App.get().getState().getPdfPlaces() == null)
            return null;

        // so try to get a document by the doc id
        int docid = getPayloadDocId();
        mDoc = App.get().getState().getPdfPlaces().findDocumentById(docid);

        // try to find in archive store
        if (mDoc == null)
            mDoc = App.get().archive().getDocument(docid);

        // if it is still null, ask the group for the document of the single purchase product
        if (mDoc == null) {
            PdfGroup g = getPdfGroup();
            AboProduct p = getAboProduct();
            if (g != null && p != null && !p.isConsumable())
                mDoc = g.getDocumentWithSinglePurchaseProduct(p);
        }

        return mDoc;
    }

    public Date getDocDate() {
        return mDocDate;
    }

    /**
     * A store item, when present, takes precedence over the token stored on the tag, so tokens set
     * by updateFromPurchase are only visible for tags without one.
     */
    public String getGooglePlayToken() {
        String val = mGooglePlaytoken;
        if (mSkuItem != null)
            val = mSkuItem.getGooglePlayToken();
        return val;
    }

    public String getOriginalStoreProductId() {
        String val = mOriginalStoreProduct;
        if (mSkuItem != null)
            val = mSkuItem.getOriginalStoreProductId();
        return val;
    }

    public String getPayload() {
        return mPayloadStr;
    }
    public int getPayloadAboDays() {
        return mPayloadAboDays;
    }
    public int getPayloadAppBuildType() {
        return mPayloadAppBuildType;
    }

    public String getPayloadAppID() {
        return mPayloadAppId;
    }
    public int getPayloadAppVersionCode() {
        return mPayloadAppVersionCode;
    }

    public int getPayloadBundleId() {
        return mPayloadBundleId;
    }
    public Date getPayloadDocDate() {
        return mDocDate;
    }
    public int getPayloadDocId() {
        return mPayloadDocId;
    }
    public int getPayloadGroupId() {
        return mPayloadGroupId;
    }
    public String getPayloadP4PProductId() {
        return mPayloadP4PProductId;
    }
    public String getPayloadP4PSsoId () {
        return mPayloadP4PSsoId;
    }
    public String getPayloadPriceCurrency() {
        return mPayloadCurrency;
    }
    public double getPayloadPriceVal() {
        return mPayloadPriceVal;
    }

    public int getPayloadPurchaseType() {
        return mPayloadPurchaseType;
    }
    public String getPayloadUDID() {
        return mPayloadUdid;
    }
    public int getPayloadVersion() {
        return mPayloadVersion;
    }
    /**
     * Uses the document's group when a document is attached; otherwise looks the group up by the
     * payload group id, or returns null when the app state has no places.
     */
    public PdfGroup getPdfGroup() {
        if (mDoc != null)
            return mDoc.getGroup();

        if (App.get().getState() == null || App.get().getState().getPdfPlaces() == null)
            return null;

        return App.get().getState().getPdfPlaces().findGroupById(getPayloadGroupId());
    }

    /**
     * Returns the price as Double.toString text, e.g. 2.99 becomes "2.99"; the store item wins
     * over the payload price, and null is returned when neither is known.
     */
    public String getPriceAmount() {
        String val = null;

        if (mSkuItem != null)
            val = Double.toString(mSkuItem.getPriceVal());
        else if (!Double.isNaN(mPayloadPriceVal))
            val =  Double.toString(mPayloadPriceVal);

        return val;
    }
    public String getPriceCurrency() {
        // the store item's currency takes precedence over the payload currency
        String val = mPayloadCurrency;

        if (mSkuItem != null)
            val = mSkuItem.getCurrencyCode();

        return val;
    }
    public AboProduct getProduct() {
        return mProduct;
    }
    public SkuItem getSkuItem() {
        return mSkuItem;
    }
    public String getTransactionId() {
        return mTransactionId;
    }
    @Override
    public int hashCode() {
            return mPayloadStr.hashCode();
    }

    public boolean isConsumable() {
        return mPayloadPurchaseType == PURCHASE_TYPE_CONSUMABLE;
    }

    /**
     * verify if the other purchase tag represents the same item - this
     * does a "loose" comparison of the purchase type, the document date, the group
     * (or parent group) id and the p4p product id - so this can also still
     * return true even if the entire payload (by the underlying String) is not equal.
     *
     * @param tag
     * @return true if both tags describe the same purchase item
     */
    public boolean isSamePurchaseItem(PurchaseTag tag) {
        // Checks run cheapest first and stop at the first mismatch. Example: two tags with parent
        // group 5 and groups 8 and 9 match when type, date and product id agree, because only the
        // parent id is compared when it is not negative.
        if (tag == null)
            return false;

        if (mPayloadPurchaseType != tag.mPayloadPurchaseType)
            return false;

        if (!mDocDate.equals(tag.mDocDate))
            return false;

        // without a parent group, compare the group ids instead
        if (mPayloadParentGroupId < 0) {
            if (mPayloadGroupId != tag.mPayloadGroupId)
                return false;
        } else {
            if (mPayloadParentGroupId != tag.mPayloadParentGroupId)
                return false;
        }

        if (!this.mPayloadP4PProductId.equals(tag.mPayloadP4PProductId))
            return false;

        return true;
    }
    /**
     * serialize the tag
     * @param output
     * @throws IOException
     */
    public synchronized void serialize(DataOutput output) throws IOException {
        output.writeUTF(getTransactionId() != null ? getTransactionId() : "");
        output.writeUTF(getGooglePlayToken() != null ? getGooglePlayToken() : "");
        output.writeUTF(getOriginalStoreProductId() != null ? getOriginalStoreProductId() : "");
        output.writeUTF(mPayloadStr);
    }
    @Override
    public String toString() {
        return getPayload();
    }

    /**
     * Takes the purchase token and order id, and uses the first product id in the purchase's
     * product list as the original store product.
     */
    public void updateFromPurchase(Purchase purchase) {
        if (purchase == null)
            return;

        mGooglePlaytoken = purchase.getPurchaseToken();
        mTransactionId = purchase.getOrderId();

        mOriginalStoreProduct = purchase.getSkus().get(0);

    }
    /**
     * Copies only non-empty token, transaction id and original product id from the other tag,
     * keeping existing values otherwise; returns true when at least one value was copied.
     */
    public boolean updateFromPurchaseTag(PurchaseTag tag) {
        boolean set = false;
        if (tag == null)
            return false;

        if (tag.getGooglePlayToken() != null && tag.getGooglePlayToken().length() > 0) {
            mGooglePlaytoken = tag.getGooglePlayToken();
            set = true;
        }
        if (tag.getTransactionId() != null && tag.getTransactionId().length() > 0) {
            mTransactionId = tag.getTransactionId();
            set = true;
        }
        if (tag.getOriginalStoreProductId() != null && tag.getOriginalStoreProductId().length() > 0) {
            mOriginalStoreProduct = tag.getOriginalStoreProductId();
            set = true;
        }

        return set;
    }

    /**
     * Builds a tag from store tokens only; no payload is built, so the payload fields keep their
     * defaults.
     */
    public PurchaseTag(AboProduct product, PdfDocument doc, String tokenId, String tokenProd) {
        super();

        mProduct = product;
        mDoc = doc;
        mSkuItem = null;
        mGooglePlaytoken = tokenId;
        mOriginalStoreProduct = tokenProd;
    }
    /**
     * Bundle variant of the payload constructor: the bundle supplies the purchase document, group
     * and product id, and field 10 holds the bundle id instead of subscription days.
     */
    public PurchaseTag(SkuItem skuItem, PdfBundle b) {
        mProduct = null;
        mBundle = b;
        mDoc = b.getPurchaseDocument();
        mSkuItem = skuItem;

        try {
            String payload = "" + '1' + '&' + (mPayloadAppBuildType = 0) + '&'
                    + (mPayloadAppVersionCode = App.get().p4pInstanceParams().getAppVersionCode()) + '&';

            // Always the bundle type, which tells the parsing constructor to read a bundle id from
            // field 10.
            mPayloadPurchaseType = PURCHASE_TYPE_BUNDLE;
            payload += mPayloadPurchaseType + "&";

            mDocDate = mDoc.getReleaseDateFull();
            synchronized (mDocSdf) {
                mDocDateStr = mDocSdf.format(mDocDate);
            }

            payload += mDocDateStr + '&'
                    + (mPayloadGroupId = b.getPurchaseGroup().getGroupId()) + '&'
                    + (mPayloadParentGroupId = b.getPurchaseGroup().getParentGroupId()) + '&'
                    + (mPayloadDocId = mDoc.getId()) + '&'
                    + (mPayloadParentDocId = mDoc.getParentId()) + '&'
                    + (mPayloadBundleId = mBundle.getId()) + '&'
                    + URLEncoder.encode(mPayloadP4PProductId = mBundle.getProductId(), "utf-8") + '&'
                    + Double.toString(mPayloadPriceVal = mSkuItem.getPriceVal()) + '&';

            mPayloadCurrency = skuItem.getCurrencyCode();

            payload += (mPayloadCurrency == null ? "" : URLEncoder.encode(mPayloadCurrency, "utf-8")) + '&';

            payload += ((mPayloadAppId = App.get().p4pInstanceParams().getAPPID()) == null ? ""
                    : URLEncoder.encode(mPayloadAppId, "utf-8")) + '&';

            mPayloadP4PSsoId = App.get().p4pInstanceParams().getSSOID();
            payload += (mPayloadP4PSsoId == null ? ""
                    : URLEncoder.encode(mPayloadP4PSsoId, "utf-8")) + '&';

            mPayloadUdid = App.get().p4pInstanceParams().getUDID();
            payload += mPayloadUdid == null ? ""
                    : URLEncoder.encode(mPayloadUdid, "utf-8");
            mPayloadStr = payload;

        } catch (Throwable t) {
        }
    }
    /**
     * Parses the 16 payload fields in the order the building constructors write them, e.g.
     * "1&0&42&1&<ddMMyyyy>&7&-1&100&0&30&prod&2.99&EUR&app&sso&dev". A malformed number or date
     * throws, which restore turns into null.
     */
    protected PurchaseTag(String tokenId, String tokenObj, String tokenProduct, String payload)
            throws UnsupportedEncodingException, ParseException {
        super();

        // A payload prefixed with the store product id and one separator character has that prefix
        // removed before parsing.
        if (payload.startsWith(tokenProduct))
            payload = payload.substring(tokenProduct.length() + 1);
        mPayloadStr = payload;

        String[] args = payload.split("&");
        int count = 0;

        mPayloadVersion = Integer.parseInt(args[count++]);
        mPayloadAppBuildType = Integer.parseInt(args[count++]);
        mPayloadAppVersionCode = Integer.parseInt(args[count++]);
        mPayloadPurchaseType = Integer.parseInt(args[count++]);

        mDocDateStr = args[count++];

        synchronized (mDocSdf) {
            mDocDate = mDocSdf.parse(mDocDateStr);
        }

        mPayloadGroupId = Integer.parseInt(args[count++]);
        mPayloadParentGroupId = Integer.parseInt(args[count++]);
        mPayloadDocId = Integer.parseInt(args[count++]);
        mPayloadParentDocId = Integer.parseInt(args[count++]);

        if (mPayloadPurchaseType == PURCHASE_TYPE_BUNDLE)
            mPayloadBundleId = Integer.parseInt(args[count++]);
        else
            mPayloadAboDays = Integer.parseInt(args[count++]);

        mPayloadP4PProductId = URLDecoder.decode(args[count++], "utf-8");
        mPayloadPriceVal = Double.parseDouble(args[count++]);
        mPayloadCurrency = URLDecoder.decode(args[count++], "utf-8");
        mPayloadAppId = URLDecoder.decode(args[count++], "utf-8");
        mPayloadP4PSsoId = URLDecoder.decode(args[count++], "utf-8");
        mPayloadUdid = URLDecoder.decode(args[count++], "utf-8");

        // No store item after parsing, so the getters return the token values passed in here.
        mSkuItem = null;
        mGooglePlaytoken = tokenObj;
        mOriginalStoreProduct = tokenProduct;
        mTransactionId = tokenId;
    }
}
