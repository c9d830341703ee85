/*
 * Models a product that can be bought for a publication group: either a single-issue purchase or a
 * subscription lasting some number of days. Instances are built from JSON (group-wide products or
 * per-document single purchases), from the public constructor, or from the binary cache. The JSON
 * and constructor paths map the subscription period to a TYPE, a consumable flag and a description
 * built from C.ABO_PRODUCT_DESC_TEXTS. A single-purchase product derives per-issue entitled ids by
 * appending an underscore and the release date, and getReleaseDateForEntitledProduct parses that
 * date back. The price starts as NO_PRICE until setPrice supplies one.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.C;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess"})
public class AboProduct implements P4PCache.P4PCacheable {
    // Placeholder price shown until setPrice stores a real one; every factory and constructor
    // leaves the price at this value.
    public static final String NO_PRICE = "--";

    // Written first by p4pCacheSerialize and checked first on read; raise it whenever the field
    // order or the TYPE ordinals change.
    private static final int P4P_CACHE_VERSION = 1;

    // Date part of entitled ids, e.g. the suffix after the last underscore in an id produced by
    // getEntitledProductId. The single static formatter is shared by all instances.
    public static final SimpleDateFormat SINGLE_PURCHASE_SKU_DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy");

    // Regex made by turning each y, M and d letter of the C pattern into a digit class, so a
    // pattern such as ddMM becomes four [0-9] classes. Other characters stay as regex text. A
    // product id that fully matches this regex counts as a dated single purchase and is marked
    // non-consumable.
    private static final String SINGLE_PURCHASE_DATE_PATTERN = C.SINGLE_PURCHASE_DATE_FORMAT_PATTERN.replace("y", "[0-9]").replace("M", "[0-9]").replace("d", "[0-9]");

    // Static switch shared by all instances; when true, getDescription rebuilds the text on every
    // call, so changed description texts or probe-day counts show up on objects that already
    // exist.
    public static boolean ALWAYS_REFRESH_DESCRIPTION = false;

    // Count taken from JSON, or 1 for factory-made products; isAvailable only tests whether it is
    // above zero.
    protected int mAvailable;
    protected String mDescription;
    protected String mProductId;
    protected String mSapId = "";
    protected int mSubscribtionPeriod;
    protected TYPE mType;
    // Group whose properties supply the probe-day count; in fromJSON(JSONObject, PdfDocument) this
    // is the parent group, if there is one.
    protected PdfGroup mOwner;
    // Set only by createSinglePurchaseEntitledProduct, fromJSON(JSONObject, PdfDocument) and the
    // package constructor; it stays null otherwise.
    protected PdfDocument mOwnerDocument;
    protected String mPrice = NO_PRICE;
    protected boolean mIsConsumable = false;

    private AboProduct() {

    }

    // Builds the per-issue entitled product for a document: it takes the group's single-purchase
    // product and appends the document's full release date to its id. The document's group and
    // that group's single-purchase product must both be non-null.
    public static AboProduct createSinglePurchaseEntitledProduct(PdfDocument owner) {
        AboProduct ap = new AboProduct();
        ap.mAvailable = 1;
        ap.mDescription = C.ABO_PRODUCT_DESC_TEXTS.SINGLE_PURCHASE;
        ap.mOwner = owner.getGroup();
        ap.mOwnerDocument = owner;
        ap.mPrice = NO_PRICE;
        ap.mProductId = owner.getGroup().getSinglePurchaseProduct().getEntitledProductId(owner.getReleaseDateFull());
        ap.mSubscribtionPeriod = 1;
        ap.mType = TYPE.SINGLE_PURCHASE;
        ap.mIsConsumable = false;
        return ap;
    }

    // Reads available, subscriptionPeriod and productId, which are required (a missing key throws
    // JSONException), and sapId, which defaults to an empty string. The period then picks the
    // type: 1 is a single purchase, 30, 60, 90, 180 and 365 are the fixed subscriptions, and any
    // other value goes to the id checks in the default branch.
    public static AboProduct fromJSON(JSONObject json, PdfGroup group) throws JSONException {
        AboProduct ap = new AboProduct();
        ap.mOwner = group;
        ap.mAvailable = json.getInt("available");
        ap.mSubscribtionPeriod = json.getInt("subscriptionPeriod");
        ap.mProductId = json.getString("productId");
        ap.mSapId = json.optString("sapId", "");

        switch (ap.mSubscribtionPeriod) {
            case 1:
                ap.mType = TYPE.SINGLE_PURCHASE;
                // A plain single-purchase id is consumable; an id matching the date pattern is
                // tied to one issue and is not.
                ap.mIsConsumable = !ap.mProductId.matches(SINGLE_PURCHASE_DATE_PATTERN);
                ap.mDescription = C.ABO_PRODUCT_DESC_TEXTS.SINGLE_PURCHASE;
                break;

            case 30:
                ap.mType = TYPE.ABO_30;
                ap.mIsConsumable = true;
                ap.mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_MONTH, 1);
                break;

            case 60:
                ap.mType = TYPE.ABO_60;
                ap.mIsConsumable = true;
                ap.mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_MONTHS, 2);
                break;

            case 90:
                ap.mType = TYPE.ABO_90;
                ap.mIsConsumable = true;
                ap.mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_MONTHS, 3);
                break;

            case 180:
                ap.mType = TYPE.ABO_180;
                ap.mIsConsumable = true;
                ap.mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_MONTHS, 6);
                break;

            case 365:
                ap.mType = TYPE.ABO_365;
                ap.mIsConsumable = true;
                ap.mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_YEAR, 1);
                break;

            default:
                // A probe subscription takes its length from the group properties rather than from
                // the JSON period. For example, 7 days gives the plural text formatted with 7,
                // while 0 or fewer days gives INVALID and leaves the description null.
                if (productIdIsProbeAbo(ap.mProductId)) {
                    int days = ap.mOwner.getProperties().getProbeAboDays();
                    if (days == 1) {
                        ap.mType = TYPE.PROBE_ABO;
                        ap.mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.PROBE_ABO_DAY, 1);
                    } else if (days > 0) {
                        ap.mType = TYPE.PROBE_ABO;
                        ap.mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.PROBE_ABO_DAYS, days);
                    } else {
                        ap.mType = TYPE.INVALID;
                    }
                    ap.mIsConsumable = true;
                }
                else if (productIdIsFreeIssue(ap.mProductId)) {
                    ap.mType = TYPE.SINGLE_PURCHASE;
                    ap.mDescription = null;
                    ap.mIsConsumable = false;
                }
                else {

                    // Any other positive period becomes ABO_XDAYS; for example, a period of 14
                    // gives the X-days text formatted with 14. A zero or negative period gives
                    // INVALID.
                    if (ap.mSubscribtionPeriod > 0) {
                        ap.mType = TYPE.ABO_XDAYS;
                        ap.mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_XDAYS, ap.mSubscribtionPeriod);
                    } else {
                        ap.mType = TYPE.INVALID;
                        ap.mDescription = null;
                    }
                }
                ap.mIsConsumable = true;
        }

        return ap;
    }

    // Parses the text after the last underscore as dd-MM-yyyy. An id with no underscore is parsed
    // whole, because lastIndexOf returns -1 and the substring then starts at 0. Any failure,
    // including a null id, returns null instead of throwing.
    public static Date getReleaseDateForEntitledProduct(String productId) {
        try {
            String dateStr = productId.substring(productId.lastIndexOf('_') + 1);
            return AboProduct.SINGLE_PURCHASE_SKU_DATE_FORMAT.parse(dateStr);
        } catch (Throwable t) {
            return null;
        }
    }

    // Collects product ids in list order into a new Vector.
    public static List<String> getSkus(List<AboProduct> p) {
        List<String> skus = new Vector<>();
        for (int i = 0; i < p.size(); i++) {
            skus.add(p.get(i).getProductId());
        }
        return skus;
    }

    // True for the coupon prefix, or for an id of exactly eight ASCII letters or digits: the
    // nested character class is a union, so an id like AB12cd34 matches. A null id throws.
    public static boolean productIdIsCoupon(String productId) {
        return productId.startsWith(C.get.COUPON_PRODUCT_PREFFIX) || productId.matches("([[A-Z][a-z][0-9]]){8}");
    }

    // The only id check here that accepts null, returning false for it.
    public static boolean productIdIsFreeIssue(String productId) {
        if (productId == null) {
            return false;
        }
        return productId.startsWith(C.get.FREE_ISSUE_PRODUCT_PREFFIX);
    }

    public static boolean productIdIsPrintAbo(String productId) {
        return productId.startsWith("PrintAbo.");
    }

    public static boolean productIdIsProbeAbo(String productId) {
        return productId.startsWith("probeAbo.");
    }

    // Sorts the given list in place, shortest period first, and returns that same list.
    public static List<AboProduct> sortBySubscriptionPeriod(List<AboProduct> list) {
        Collections.sort(list, new Comparator<AboProduct>() {
            @Override
            public int compare(AboProduct o1, AboProduct o2) {
                return o1.getSubscribtionPeriod() - o2.getSubscribtionPeriod();
            }
        });
        return list;
    }

    public int getAvailable() {
        return mAvailable;
    }

    public String getDescription() {
        // The recomputation repeats the constructor's mapping but changes only the description,
        // never the type. When the probe-day count is zero or less, the current description is
        // kept.
        if(ALWAYS_REFRESH_DESCRIPTION){
            switch (mSubscribtionPeriod) {
                case 1:
                    mDescription = C.ABO_PRODUCT_DESC_TEXTS.SINGLE_PURCHASE;
                    break;

                case 30:
                    mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_MONTH, 1);
                    break;

                case 60:
                    mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_MONTHS, 2);
                    break;

                case 90:
                    mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_MONTHS, 3);
                    break;

                case 180:
                    mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_MONTHS, 6);
                    break;

                case 365:
                    mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_YEAR, 1);
                    break;

                default:
                    if (productIdIsProbeAbo(mProductId)) {
                        int days = mOwner.getProperties().getProbeAboDays();
                        if (days == 1) {
                            mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.PROBE_ABO_DAY, 1);
                        } else if (days > 0) {
                            mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.PROBE_ABO_DAYS, days);
                        }
                    } else {
                        if(mSubscribtionPeriod>0){
                            mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_XDAYS, mSubscribtionPeriod);
                        } else {
                            mDescription = null;
                        }
                    }
            }
        }

        return mDescription;
    }

    public PdfDocument getDocument(){
        return mOwnerDocument;
    }

    // Inverse of getReleaseDateForEntitledProduct: the id plus an underscore plus the date as
    // dd-MM-yyyy. Non-single-purchase types return null.
    public String getEntitledProductId(Date releaseDate){
        if(mType==TYPE.SINGLE_PURCHASE){
            return mProductId+"_"+SINGLE_PURCHASE_SKU_DATE_FORMAT.format(releaseDate);
        }
        return null;
    }

    public PdfGroup getGroup() {
        return mOwner;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getProductId() {
        return mProductId;
    }

    public String getSapId(){
        return mSapId;
    }

    public int getSubscribtionPeriod() {
        return mSubscribtionPeriod;
    }

    public TYPE getType() {
        return mType;
    }

    public boolean isAvailable() {
        return (mAvailable > 0) ;
    }

    public boolean isConsumable() {
        return mIsConsumable;
    }

    public boolean isFreeIssueProduct() {
        return productIdIsFreeIssue(mProductId);
    }

    // Reads fields in exactly the order p4pCacheSerialize writes them. Any other version throws
    // the shared old-structure exception so the caller can discard the entry. The owner group and
    // document are not part of the record.
    @Override
    public void p4pCacheDeserialize(DataInput input) throws Throwable {
        int version = input.readInt();

        if (version != P4P_CACHE_VERSION) {
            //unknown old version
            throw P4PCache.CACHED_OLD_STRUCTURE_EX;
        }

        // Type is stored as an ordinal, so reordering or inserting TYPE constants changes what
        // cached data decodes to; an ordinal past the end throws ArrayIndexOutOfBoundsException.
        mType = TYPE.values()[input.readInt()];
        mSubscribtionPeriod = input.readInt();
        mAvailable = input.readInt();
        mIsConsumable = input.readBoolean();
        mProductId = input.readUTF();
        mSapId = input.readUTF();
        mDescription = input.readUTF();
        // Marker written for a null description; a real description equal to it would also come
        // back as null.
        if(mDescription.equals("nUlL")){
            mDescription=null;
        }
        mPrice = input.readUTF();
    }

    @Override
    public void p4pCacheSerialize(DataOutput output) throws IOException {
        output.writeInt(P4P_CACHE_VERSION);
        output.writeInt(mType.ordinal());
        output.writeInt(mSubscribtionPeriod);
        output.writeInt(mAvailable);
        output.writeBoolean(mIsConsumable);
        // writeUTF throws on null, so productId, sapId and price must be non-null before caching.
        output.writeUTF(mProductId);
        output.writeUTF(mSapId);
        output.writeUTF(mDescription!=null?mDescription:"nUlL");
        output.writeUTF(mPrice);
    }

    public void setPrice(String price){
        mPrice = price;
    }

    @Override
    public String toString() {
        // Returns the default Object identity string, not the product data.
        return super.toString();
    }

    // Applies the same period-to-type mapping as fromJSON(JSONObject, PdfGroup), with available
    // fixed at 1, sapId empty and no owner document.
    public AboProduct(PdfGroup group, String productId, int subscriptionPeriod) {
        mOwner = group;
        mProductId = productId;
        mAvailable = 1;
        mSubscribtionPeriod = subscriptionPeriod;

        switch (mSubscribtionPeriod) {
            case 1:
                mType = TYPE.SINGLE_PURCHASE;
                mIsConsumable = !mProductId.matches(SINGLE_PURCHASE_DATE_PATTERN);
                mDescription = C.ABO_PRODUCT_DESC_TEXTS.SINGLE_PURCHASE;
                break;

            case 30:
                mType = TYPE.ABO_30;
                mIsConsumable = true;
                mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_MONTH, 1);
                break;

            case 60:
                mType = TYPE.ABO_60;
                mIsConsumable = true;
                mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_MONTHS, 2);
                break;

            case 90:
                mType = TYPE.ABO_90;
                mIsConsumable = true;
                mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_MONTHS, 3);
                break;

            case 180:
                mType = TYPE.ABO_180;
                mIsConsumable = true;
                mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_MONTHS, 6);
                break;

            case 365:
                mType = TYPE.ABO_365;
                mIsConsumable = true;
                mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_YEAR, 1);
                break;

            default:
                if (productIdIsProbeAbo(mProductId)) {
                    int days = mOwner.getProperties().getProbeAboDays();
                    if (days == 1) {
                        mType = TYPE.PROBE_ABO;
                        mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.PROBE_ABO_DAY, 1);
                    } else if (days > 0) {
                        mType = TYPE.PROBE_ABO;
                        mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.PROBE_ABO_DAYS, days);
                    } else {
                        mType = TYPE.INVALID;
                    }
                    mIsConsumable = true;
                }
                else if (productIdIsFreeIssue(mProductId)) {
                    mType = TYPE.SINGLE_PURCHASE;
                    mDescription = null;
                    mIsConsumable = false;
                }
                else {
                    if (mSubscribtionPeriod > 0) {
                        mType = TYPE.ABO_XDAYS;
                        mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_XDAYS, mSubscribtionPeriod);
                    } else {
                        mType = TYPE.INVALID;
                        mDescription = null;
                    }
                }
                mIsConsumable = true;
        }
    }

    // Wraps a single product's id in a one-element Vector.
    public static List<String> getSkus(AboProduct p) {
        List<String> skus = new Vector<>();
        skus.add(p.getProductId());
        return skus;
    }

    // Per-document purchase option: always a non-consumable single purchase with period 1,
    // whatever the JSON holds besides available, productId and sapId. The owner is the parent of
    // the document's group, or the group itself.
    public static AboProduct fromJSON(JSONObject json, PdfDocument doc) throws JSONException {
        AboProduct ap = new AboProduct();
        ap.mOwner = doc.getGroup().getParentGroupOrSelf();
        ap.mOwnerDocument = doc;
        ap.mAvailable = json.getInt("available");
        ap.mSubscribtionPeriod = 1;
        ap.mType = TYPE.SINGLE_PURCHASE;
        ap.mIsConsumable = false;
        ap.mDescription = C.ABO_PRODUCT_DESC_TEXTS.SINGLE_PURCHASE;
        ap.mProductId = json.getString("productId");
        ap.mSapId = json.optString("sapId", "");
        return ap;
    }

    // Leaves type, id and description null and counts at zero; p4pCacheDeserialize can fill them
    // in.
    AboProduct(PdfGroup group, PdfDocument doc){
        mOwner = group;
        mOwnerDocument = doc;
    }

    // Holds the description format strings. Every text except SINGLE_PURCHASE is passed to
    // String.format with a single integer argument, so each of those needs a matching placeholder.
    // The CharSequence arguments are converted to String once, when the object is built.
    public static class AboDescriptionTexts {
        public final String SINGLE_PURCHASE;
        public final String PROBE_ABO_DAY;
        public final String PROBE_ABO_DAYS;
        public final String ABO_XDAYS;
        public final String ABO_MONTH;
        public final String ABO_MONTHS;
        public final String ABO_YEAR;

        public AboDescriptionTexts(CharSequence single, CharSequence oneDay, CharSequence probeDays, CharSequence xDays, CharSequence oneMonth, CharSequence xMonths, CharSequence oneYear) {
            SINGLE_PURCHASE = single.toString();
            PROBE_ABO_DAY = oneDay.toString();
            PROBE_ABO_DAYS = probeDays.toString();
            ABO_XDAYS = xDays.toString();
            ABO_MONTH = oneMonth.toString();
            ABO_MONTHS = xMonths.toString();
            ABO_YEAR = oneYear.toString();
        }
    }

    // Ordinals are what the cache stores, so new constants belong at the end unless
    // P4P_CACHE_VERSION is raised.
    public static enum TYPE {
        PROBE_ABO,
        SINGLE_PURCHASE,
        COUPON_PURCHASE,
        ABO_30,
        ABO_60,
        ABO_90,
        ABO_180,
        ABO_365,
        ABO_XDAYS,
        INVALID
    }
}
