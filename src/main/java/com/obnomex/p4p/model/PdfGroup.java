/*
 * Models a tree of publication groups: a top-level group with its purchasable products, its
 * documents and optional subgroups, built either from a JSON feed or restored from a binary cache.
 * The top-level fromJSON reads products first and registers each with the PdfPlaces lookup. It
 * then reads documents, keeping the one with the latest release date, and recurses into subgroups,
 * which share the parent's properties and product vector by reference. p4pCacheSerialize writes a
 * version number and then the fields in a fixed order, and p4pCacheDeserialize must read them back
 * in exactly that order; only records with a negative parent id carry properties, products and
 * subgroups. Static helpers convert, filter and sort group lists, and lookup methods tie product
 * ids to documents through dates embedded in the ids.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.App;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the cache interface so a whole group tree can be written with p4pCacheSerialize and
 * restored into fresh instances with p4pCacheDeserialize.
 */
public class PdfGroup implements P4PCache.P4PCacheable
{

    /**
     * Written first in every cached group record; deserialization throws
     * P4PCache.CACHED_OLD_STRUCTURE_EX for any other value, so a change to the written field
     * layout needs a new number.
     */
    private static final int P4P_CACHE_VERSION = 4;

    /**
     * Locale-aware name order using the default-locale Collator, which is fetched again on every
     * comparison.
     */
    public static Comparator<PdfGroup> NAME_AZ_COMPARATOR = new Comparator<PdfGroup>()
    {
        @Override
        public int compare(PdfGroup lhs, PdfGroup rhs)
        {
            return Collator.getInstance().compare(lhs.getName(), rhs.getName());
        }
    };

    /**
     * Same collation as NAME_AZ_COMPARATOR but on the full name, which comes from the optional
     * "fullname" field.
     */
    public static Comparator<PdfGroup> FULLNAME_AZ_COMPARATOR = new Comparator<PdfGroup>()
    {
        @Override
        public int compare(PdfGroup lhs, PdfGroup rhs)
        {
            return Collator.getInstance().compare(lhs.getFullName(), rhs.getFullName());
        }
    };

    /**
     * Ascending by order value, so groups whose feed had no "order" keep Integer.MAX_VALUE and
     * sort after ordered ones; for example, orders 3 and 7 give -4 and the first group comes
     * first, while equal orders fall back to name order.
     */
    public static Comparator<PdfGroup> ORDER_COMPARATOR = new Comparator<PdfGroup>()
    {
        @Override
        public int compare(PdfGroup lhs, PdfGroup rhs)
        {
            int diff = lhs.getOrder() - rhs.getOrder();
            if (diff == 0)
                return PdfGroup.NAME_AZ_COMPARATOR.compare(lhs, rhs);
            return diff;
        }
    };

    // newest latest doc first, groups without a latest doc go last
    public static Comparator<PdfGroup> LATEST_DOC_DATE_COMPARATOR = new Comparator<PdfGroup>()
    {
        @Override
        public int compare(PdfGroup lhs, PdfGroup rhs)
        {
            // A null group, or one without a latest document, ranks after any group that has one;
            // two such groups compare equal.
            if (lhs != null && lhs.getLatestDoc() != null)
            {
                if (rhs != null && rhs.getLatestDoc() != null)
                {
                    // rhs is compared against lhs so that a later release date yields a negative
                    // result and sorts first; equal dates fall back to name order.
                    int res = rhs.getLatestDoc().getReleaseDateFull()
                            .compareTo(lhs.getLatestDoc().getReleaseDateFull());
                    if (res == 0)
                        return PdfGroup.NAME_AZ_COMPARATOR.compare(lhs, rhs);
                    return res;
                }
                return -1;
            }
            if (rhs != null && rhs.getLatestDoc() != null)
                return 1;
            return 0;
        }
    };

    /**
     * Display names; mShortName and mFullName stay null when the feed lacks "shortname" or
     * "fullname".
     */
    protected String mName;
    protected String mShortName;
    protected String mFullName;

    /**
     * Shared by reference with every subgroup built from JSON or from the cache.
     */
    protected PdfGroupProperties mProperties;
    /**
     * Subgroups hold this same vector object, so a change made through one group is visible to all
     * groups in the tree.
     */
    protected Vector<AboProduct> mProducts;
    /**
     * Keyed by lowercased product id and also holds per-document single-purchase products that are
     * not in mProducts; it is filled only when a top-level group is built or restored.
     */
    protected HashMap<String, AboProduct> mProductsById;
    /**
     * Kept in feed or cache order, not sorted by date.
     */
    protected Vector<PdfDocument> mDocuments;
    /**
     * Null when the feed had no "groups" array or the cache recorded a count of -1.
     */
    protected Vector<PdfGroup> mSubGroups;

    /**
     * Document with the latest release date; because only a strictly later date replaces it, the
     * first of several equally dated documents is kept.
     */
    protected PdfDocument mLatestDoc;
    /**
     * Set to the epoch when the feed value is missing or cannot be parsed; mAvTemplateUpdate is
     * only null after a cache read that found the Long.MIN_VALUE marker.
     */
    protected Date mGroupPicUpdate;
    protected Date mAvTemplateUpdate;
    protected String mAvTemplateUrl;

    protected int mGroupId;
    /**
     * -1 marks a top-level group; cache writing and reading branch on this value being negative.
     */
    protected int mParentGroupId = -1;

    /**
     * Groups without an explicit order keep the largest int so they sort last under
     * ORDER_COMPARATOR.
     */
    protected int mOrder = Integer.MAX_VALUE;
    /**
     * Only the value 1 makes isEOL true.
     */
    protected int mEol = 0;

    // ref
    protected PdfGroup mParentGroup = null;

    /**
     * JSON object keyed by language code; a top-level group gets an empty object if "languages" is
     * missing, while subgroups built from JSON leave it null.
     */
    protected JSONObject mLocalizedTexts;
    /**
     * SAP ids of this group's products with a non-empty id; duplicates collapse in the set.
     */
    protected Set<String> mSapIds = new HashSet<String>();

    /**
     * Taken from the "hide" property and changeable through hide(); it is not written to the cache
     * and is recomputed from the properties on every cache read.
     */
    protected boolean mHide = false;
    /**
     * Separate feed flag read by isGroupHidden; isHidden and the hidden-group filters do not
     * consult it.
     */
    protected int mGroupHidden = 0;

    /**
     * Resolves each id through the current app state's PdfPlaces and keeps input order; ids that
     * cannot be found, a missing state, or any exception for an id only skip that id. A null list
     * gives an empty result.
     */
    public static ArrayList<PdfGroup> convertFromIdsArrayList(List<Integer> _ids)
    {
        ArrayList<PdfGroup> res = new ArrayList<PdfGroup>();

        if(_ids != null)
        {
            for(Integer id : _ids)
            {
                try {
                    if (App.get().getState() != null &&
                            App.get().getState().getPdfPlaces().findGroupById(id) != null) {
                        res.add(App.get().getState().getPdfPlaces().findGroupById((int) id));
                    }
                }
                catch (Throwable ignore)
                {

                }
            }
        }

        return res;
    }

    /**
     * Keeps list order and duplicates; a null list gives an empty result.
     */
    public static ArrayList<Integer> convertToIdsArrayList(List<PdfGroup> _groups)
    {
        ArrayList<Integer> res = new ArrayList<Integer>();

        if(_groups != null)
        {
            for(PdfGroup group : _groups)
            {
                res.add(group.getGroupId());
            }
        }

        return res;
    }


    /**
     * Leaves the argument untouched and returns a new ArrayList without groups whose eol value is
     * 1; the argument must not be null.
     */
    public static List<PdfGroup> copyAndFilterOutEOLGroups(List<PdfGroup> groups) {
        List<PdfGroup> newList = new ArrayList<PdfGroup>(groups);
        Iterator<PdfGroup> iterator = newList.iterator();
        while (iterator.hasNext()) {
            PdfGroup group = iterator.next();
            if (group.isEOL()) {
                iterator.remove();
            }
        }
        return newList;
    }

    /**
     * Here "empty" means no latest document, which is the case exactly when no document was parsed
     * or restored for the group.
     */
    public static List<PdfGroup> copyAndFilterOutEmptyGroups(List<PdfGroup> groups) {
        List<PdfGroup> newList = new ArrayList<PdfGroup>(groups);
        Iterator<PdfGroup> iterator = newList.iterator();
        while (iterator.hasNext()) {
            PdfGroup group = iterator.next();
            if (group.getLatestDoc() == null) {
                iterator.remove();
            }
        }
        return newList;
    }

    /**
     * Hidden means the mHide flag, not the feed's separate "hidden" value.
     */
    public static List<PdfGroup> copyAndFilterOutHiddenGroups(List<PdfGroup> groups) {
        List<PdfGroup> newList = new ArrayList<PdfGroup>(groups);
        Iterator<PdfGroup> iterator = newList.iterator();
        while (iterator.hasNext()) {
            PdfGroup group = iterator.next();
            if (group.isHidden()) {
                iterator.remove();
            }
        }
        return newList;
    }

    /**
     * Only the id and name are set; every collection stays null and every other field keeps its
     * declared default.
     */
    public static PdfGroup createWithData(int groupId, String groupName)
    {
        PdfGroup temp = new PdfGroup();
        temp.mName = groupName;
        temp.mGroupId = groupId;
        return temp;
    }

    /**
     * Unlike the copyAndFilter variants, this removes entries from the passed list itself, so that
     * list must support iterator removal; the same list object is returned.
     */
    public static List<PdfGroup> filterOutEOLGroups(List<PdfGroup> groups) {
        Iterator<PdfGroup> iterator = groups.iterator();
        while (iterator.hasNext()) {
            PdfGroup group = iterator.next();
            if (group.isEOL()) {
                iterator.remove();
            }
        }
        return groups;
    }

    /**
     * In-place counterpart of copyAndFilterOutEmptyGroups; it mutates and returns the argument.
     */
    public static List<PdfGroup> filterOutEmptyGroups(List<PdfGroup> groups) {
        Iterator<PdfGroup> iterator = groups.iterator();
        while (iterator.hasNext()) {
            PdfGroup group = iterator.next();
            if (group.getLatestDoc() == null) {
                iterator.remove();
            }
        }
        return groups;
    }

    /**
     * In-place counterpart of copyAndFilterOutHiddenGroups; it mutates and returns the argument.
     */
    public static List<PdfGroup> filterOutHiddenGroups(List<PdfGroup> groups) {
        Iterator<PdfGroup> iterator = groups.iterator();
        while (iterator.hasNext()) {
            PdfGroup group = iterator.next();
            if (group.isHidden()) {
                iterator.remove();
            }
        }
        return groups;
    }

    /**
     * Builds a top-level group. groupName, groupId, groupProperties and products are required, and
     * a missing one throws JSONException; every other key is optional with the defaults below.
     */
    public static PdfGroup fromJSON(JSONObject jobj, PdfPlaces place) throws JSONException
    {
        // Parses in the default time zone, so stored dates depend on the device setting.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date tmpDate;
        PdfGroup group = new PdfGroup();

        group.mName = jobj.getString("groupName");
        group.mGroupId = jobj.getInt("groupId");

        group.mGroupHidden = jobj.optInt("hidden", 0);

        group.mProperties = PdfGroupProperties.fromJSON(jobj.getJSONObject("groupProperties"));
        group.mHide = group.mProperties.getBoolean("hide", false);

        JSONArray products = jobj.getJSONArray("products");
        group.mProducts = new Vector<AboProduct>();
        // Capacity of twice the product count keeps the map from resizing while it is filled.
        group.mProductsById = new HashMap<String, AboProduct>(products.length() * 2);

        // A product entry that fails to parse is skipped on its own, and the rest are still read.
        for (int i = 0; i < products.length(); i++)
        {
            try
            {
                AboProduct prod = AboProduct.fromJSON(products.getJSONObject(i), group);
                // Keys are lowercased so getProductById and hasProduct are case-insensitive; two
                // ids differing only in case keep the later product in the map, while both stay in
                // mProducts.
                group.mProductsById.put(prod.getProductId().toLowerCase(), prod);
                group.mProducts.add(prod);

                // Registers the product in the places-wide lookup, so this must run before any
                // caller looks products up through PdfPlaces.
                place.addAboProductForLookup(prod);

                if(prod.mSapId.length() > 0)
                    group.mSapIds.add(prod.mSapId);
            }
            catch (JSONException e)
            {
            }
        }

        JSONArray documents = jobj.optJSONArray("documents");
        group.mDocuments = new Vector<PdfDocument>();

        if (documents != null)
        {
            for (int i = 0; i < documents.length(); i++)
            {
                try
                {
                    PdfDocument doc = PdfDocument.fromJSON(documents.getJSONObject(i), group, place);
                    // Example: with two documents of equal release date, the second is not after
                    // the first, so the first stays the latest.
                    if (group.mLatestDoc == null)
                        group.mLatestDoc = doc;
                    else if (doc.getReleaseDateFull().after(group.mLatestDoc.getReleaseDateFull()))
                        group.mLatestDoc = doc;

                    group.mDocuments.add(doc);

                    // The per-document product goes only into the id map, so getProductById and
                    // hasProduct find it but getProducts and getProductsAvailable do not list it.
                    if (doc.getSinglePurchaseProductAvailablePerDoc() != null)
                    {
                        group.mProductsById.put(doc.getSinglePurchaseProductAvailablePerDoc().getProductId().toLowerCase(), doc.getSinglePurchaseProductAvailablePerDoc());
                    }
                }
                catch (JSONException e)
                {
                }
            }
        }

        group.mOrder = jobj.optInt("order", Integer.MAX_VALUE);
        // A missing or non-object "languages" value yields an empty object instead of failing the
        // whole group.
        try
        {
            group.mLocalizedTexts = jobj.getJSONObject("languages");
        }
        catch (Throwable t)
        {
            group.mLocalizedTexts = new JSONObject();
        }

        group.mShortName = jobj.optString("shortname", null);
        group.mFullName = jobj.optString("fullname", null);

        group.mEol = jobj.optInt("eol", 0);

        try
        {
            // A missing key becomes an empty string, which fails to parse and leads to the epoch
            // fallback.
            String dateVal = jobj.has("groupPicUpdate") ? jobj.getString("groupPicUpdate") : "";
            tmpDate = sdf.parse(dateVal);

            group.mGroupPicUpdate = tmpDate;
        }
        catch (Exception e)
        {
            // Cannot parse date string, fall back to the epoch
            group.mGroupPicUpdate = new Date(0);
        }

        try
        {
            // optString without a default returns an empty string for a missing key, so the epoch
            // fallback applies here too.
            String dateVal = jobj.optString("avTemplateZipModified");
            tmpDate = sdf.parse(dateVal);

            group.mAvTemplateUpdate = tmpDate;
        }
        catch (Exception e)
        {
            // Cannot parse date string, fall back to the epoch
            group.mAvTemplateUpdate = new Date(0);
        }

        // Android URL by default, Kindle URL on Kindle devices, generic avTemplateZipUrl as fallback
        group.mAvTemplateUrl = jobj.optString("avTemplateZipAndroidUrl", null);

        if (App.get().AMAZON_KINDLE())
        {
            // The Kindle key overrides the Android URL only if present, and otherwise keeps it.
            group.mAvTemplateUrl = jobj.optString("avTemplateZipKindleUrl", group.mAvTemplateUrl);
        }

        // The generic URL is used only when neither platform-specific key gave one.
        if (group.mAvTemplateUrl == null)
        {
            group.mAvTemplateUrl = jobj.optString("avTemplateZipUrl", null);
        }

        JSONArray groups;
        // Without a "groups" array mSubGroups stays null; if a subgroup fails to parse, the loop
        // stops and the subgroups added before it are kept.
        try
        {
            groups = jobj.getJSONArray("groups");
            group.mSubGroups = new Vector<PdfGroup>();
            for (int i = 0; i < groups.length(); i++)
            {
                PdfGroup subGroup = PdfGroup.fromJSON(groups.getJSONObject(i), group, place);
                group.mSubGroups.add(subGroup);
            }
        }
        catch (JSONException e)
        {

        }

        return group;
    }

    /**
     * Joins ids with commas and drops the trailing one; for example, ids 4 and 9 give "4,9", and
     * an empty list gives an empty string.
     */
    public static String genGroupsIdsCommaSeparatedString(List<PdfGroup> groups)
    {
        StringBuilder sb = new StringBuilder();

        for (PdfGroup pdfGroup : groups)
        {
            sb.append(pdfGroup.getGroupId()).append(',');
        }

        if (sb.length() > 0)
        {
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }

    /**
     * Shallow copy: the products, documents and subgroups vectors are new but hold the same
     * elements, and properties, latest document and parent are shared. The product id map, SAP
     * ids, localized texts, eol, both hidden flags and the template fields are left as they were.
     */
    public void copy(PdfGroup src)
    {
        mName = src.mName;
        mShortName = src.mShortName;
        mFullName = src.mFullName;
        mGroupId = src.mGroupId;
        mParentGroupId = src.mParentGroupId;
        mParentGroup = src.mParentGroup;
        mOrder = src.mOrder;
        mParentGroup = src.mParentGroup;
        mGroupPicUpdate = src.mGroupPicUpdate;
        mProperties = src.mProperties;
        mProducts = src.mProducts == null ? null : new Vector<AboProduct>(src.mProducts);
        mDocuments = src.mDocuments == null ? null : new Vector<PdfDocument>(src.mDocuments);
        mLatestDoc = src.mLatestDoc;
        mSubGroups = src.mSubGroups == null ? null : new Vector<PdfGroup>(src.mSubGroups);
    }

    /**
     * Matches release dates to the millisecond and returns null rather than an empty list when
     * nothing matches.
     */
    public List<PdfDocument> getAllDocumentsByDate(Date date)
    {
        List<PdfDocument> docs = null;
        for (int i = 0; i < mDocuments.size(); i++)
        {
            if (mDocuments.get(i).getReleaseDateFull().equals(date))
            {
                if (docs == null)
                    docs = new ArrayList<PdfDocument>();

                docs.add(mDocuments.get(i));
            }
        }
        return docs;
    }

    public Date getAvTemplateModified()
    {
        return mAvTemplateUpdate;
    }

    public String getAvTemplateUrl()
    {
        return mAvTemplateUrl;
    }

    public String getCoverUrl(boolean useIgnoreHeaderAppendUrl)
    {
        // An empty string stands in when the group has no documents.
        return mLatestDoc != null ? mLatestDoc.getCoverUrl(useIgnoreHeaderAppendUrl) : "";
    }

    public String getCoverVersion()
    {
        return mLatestDoc != null ? mLatestDoc.getCoverVersion() : "";
    }

    /**
     * First exact millisecond match in vector order, or null.
     */
    public PdfDocument getDocumentByDate(Date date)
    {
        for (int i = 0; i < mDocuments.size(); i++)
        {
            if (mDocuments.get(i).getReleaseDateFull().equals(date))
                return mDocuments.get(i);
        }
        return null;
    }

    /**
     * Returns an exact match at once; otherwise it returns the nearest document after the date,
     * or, when none lies after it, the nearest before. Example with day offsets -9, +2, +5: it
     * starts at -9, and +2 replaces it because the current best is negative; +5 does not, because
     * it is not below +2. With only -9 and -5, -5 wins as the greater value. An empty document
     * list gives null.
     */
    public PdfDocument getDocumentByDateOrClosestAfter(Date date)
    {
        if(mDocuments.isEmpty())
            return null;

        PdfDocument closest = mDocuments.firstElement();
        PdfDocument actual;
        long cur_diff = closest.getReleaseDateFull().getTime() - date.getTime();
        long tmp_diff;

        for (int i = 0; i < mDocuments.size(); i++)
        {
            actual = mDocuments.get(i);
            tmp_diff = actual.getReleaseDateFull().getTime() - date.getTime();

            if((cur_diff < 0 && tmp_diff > cur_diff) || (tmp_diff > 0 && tmp_diff < cur_diff))
            {
                closest = actual;
                cur_diff = tmp_diff;
            }

            if (actual.getReleaseDateFull().equals(date))
                return actual;
        }
        return closest;
    }

    public PdfDocument getDocumentById(int id)
    {
        for (int i = 0; i < mDocuments.size(); i++)
        {
            if (mDocuments.get(i).getId() == id)
                return mDocuments.get(i);
        }

        return null;
    }

    /**
     * An owner document set on the product wins. Otherwise the id must be known to this group, and
     * a date in yyyy_MM_dd form inside the id selects the document.
     */
    public PdfDocument getDocumentForProduct(AboProduct product)
    {
        if (product.mOwnerDocument != null)
            return product.mOwnerDocument;

        String prodId = product.getProductId();

        if (mProductsById.containsKey(prodId.toLowerCase()) == false)
            return null;

        String date_format = "yyyy_MM_dd";
        date_format = date_format.replace("y", "[0-9]");
        date_format = date_format.replace("M", "[0-9]");
        date_format = date_format.replace("d", "[0-9]");

        // The leading greedy group makes group 2 the last date-like run of digits in the id, and
        // the trailing group consumes the rest, so find succeeds at most once.
        String regexp = "(.*)" + "(" + date_format + ")" + "(.*)";

        Pattern pat = Pattern.compile(regexp);
        Matcher mat = pat.matcher(prodId);

        Date date;
        while (mat.find())
        {
            try
            {
                String date_string = mat.group(2);
                // Parses to the start of that day in the default time zone, so getDocumentByDate
                // only matches a document whose full release date equals that instant; parse
                // errors fall through to null.
                date = new SimpleDateFormat("yyyy_MM_dd").parse(date_string);

                PdfDocument doc = getDocumentByDate(date);
                if (doc != null)
                    return doc;
            }
            catch (Throwable e)
            {
            }
        }

        return null;
    }

    public PdfDocument getDocumentWithSinglePurchaseProduct(AboProduct product)
    {
        if (product.mOwnerDocument != null)
            return product.mOwnerDocument;

        // Delegates to the string overload, which matches the product id against each document's
        // formatted release date.
        return getDocumentWithSinglePurchaseProduct(product.getProductId());
    }

    public Vector<PdfDocument> getDocuments()
    {
        return mDocuments;
    }

    public String getFullName()
    {
        return mFullName;
    }

    public int getGroupId()
    {
        return mGroupId;
    }

    public Date getGroupPicUpdate()
    {
        return mGroupPicUpdate;
    }

    public PdfDocument getLatestDoc()
    {
        return mLatestDoc;
    }

    /**
     * Returns the language's non-empty "infoText". A missing language, an empty or absent text, or
     * any exception, such as a null text map on a JSON-built subgroup, yields default_val.
     */
    public String getLocalizedInfoText(String languageCode, String default_val)
    {
        try
        {
            if(mLocalizedTexts.has(languageCode))
            {
                String ret_val = mLocalizedTexts.getJSONObject(languageCode).optString("infoText");
                if(ret_val != null && ret_val.length() > 0)
                    return ret_val;
            }
        }
        catch (Throwable t)
        {

        }

        return default_val;
    }

    public String getName()
    {
        return mName;
    }

    public int getOrder()
    {
        return mOrder;
    }

    public PdfGroup getParentGroup()
    {
        return mParentGroup;
    }

    public int getParentGroupId()
    {
        return mParentGroupId;
    }

    public int getParentGroupIdOrSelfId()
    {
        // Example: a subgroup whose parent id is 12 returns 12, while a top-level group (parent id
        // -1) returns its own id.
        return mParentGroupId < 0 ? mGroupId : mParentGroupId;
    }

    /**
     * returns the group itself if this is already the parent, or the parent group in case of subgroup
     */
    public PdfGroup getParentGroupOrSelf()
    {
        return mParentGroup == null ? this : mParentGroup;
    }

    /**
     * Gets an AboProduct of Type TYPE.PROBE_ABO, only an available one if availablity is set
     */
    public AboProduct getProbeAboProduct(boolean availablity)
    {
        if (mProducts == null || mProducts.isEmpty())
            return null;

        for (AboProduct prod : mProducts)
        {
            // When availablity is false, the first probe product in list order is returned whether
            // or not it is available.
            if (prod.getType() == AboProduct.TYPE.PROBE_ABO && (prod.isAvailable() || !availablity))
                return prod;
        }
        return null;
    }

    public AboProduct getProductById(String id)
    {
        // Case-insensitive lookup that also finds per-document single-purchase products.
        return mProductsById.get(id.toLowerCase());
    }

    public Vector<AboProduct> getProducts()
    {
        return mProducts;
    }

    /**
     * Works on a copy of mProducts and drops unavailable products and those the app marks to
     * ignore on purchase; per-document products are not included.
     */
    public Vector<AboProduct> getProductsAvailable()
    {
        Vector<AboProduct> c = new Vector<AboProduct>(mProducts);
        for (Iterator<AboProduct> it = c.iterator(); it.hasNext(); )
        {
            AboProduct prod = it.next();
            if (!prod.isAvailable() || App.get().ignoreProductOnPurchase(prod.getProductId()))
                it.remove();
        }
        return c;
    }

    public Vector<AboProduct> getProductsForPdfDocument(PdfDocument doc)
    {
        // The dots and asterisks are not pattern letters, so they pass through the formatter
        // literally; the result is a regex matching any product id that contains the document's
        // date in yyyy_MM_dd form.
        String datePatternProduct = new SimpleDateFormat(".*yyyy_MM_dd.*").format(doc.getReleaseDateFull());

        Vector<AboProduct> c = new Vector<AboProduct>();

        // the single purchase product matching the doc's date is always offered,
        // the latest doc additionally offers all available non single purchase products
        if (doc.equals(getLatestDoc()))
        {
            AboProduct singlePurchaseProduct = getSinglePurchaseProduct(datePatternProduct);
            if (singlePurchaseProduct != null)
                c.add(singlePurchaseProduct);

            // The latest document's list therefore starts with its dated single-purchase product,
            // followed by every available non-single-purchase product in mProducts order.
            for (int i = 0; i < mProducts.size(); i++)
            {
                AboProduct prod = mProducts.elementAt(i);
                if (prod.getType() != AboProduct.TYPE.SINGLE_PURCHASE && prod.isAvailable())
                    c.add(prod);
            }
        }
        else
        {
            AboProduct singlePurchaseProduct = getSinglePurchaseProduct(datePatternProduct);
            if (singlePurchaseProduct != null)
                c.add(singlePurchaseProduct);
        }

        return c;
    }

    public Set<String> getProductsSapIds()
    {
        // Returns the live set, not a copy.
        return mSapIds;
    }

    public PdfGroupProperties getProperties()
    {
        return mProperties;
    }

    public String getShortName()
    {
        return mShortName;
    }


    /**
     * Gets an available AboProduct of Type TYPE.SINGLE_PURCHASE
     */
    public AboProduct getSinglePurchaseProduct()
    {
        // First available single-purchase product in mProducts order, regardless of date;
        // per-document products are not considered.
        for (int i = 0; i < mProducts.size(); i++)
        {
            AboProduct prod = mProducts.elementAt(i);
            if (prod.getType() == AboProduct.TYPE.SINGLE_PURCHASE && prod.isAvailable())
                return prod;
        }
        return null;
    }

    public Vector<PdfGroup> getSubGroups()
    {
        return mSubGroups;
    }

    /**
     * True if at least one subgroup has a latest document, that is, at least one parsed document.
     */
    public boolean hasNonEmptySubGroups()
    {
        if (mSubGroups == null || mSubGroups.isEmpty())
            return false;

        for (PdfGroup group : mSubGroups)
        {
            if (group.getLatestDoc() != null)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * True only when some subgroup's latest document has exactly the same full release date as
     * this group's latest document; a group without documents always gets false.
     */
    public boolean hasNonEmptySubGroupsWithLatestDocMatchingParent()
    {
        if (mSubGroups == null || mSubGroups.isEmpty())
            return false;

        if (getLatestDoc() == null)
        {
            return false;
        }

        Date parentDate = getLatestDoc().getReleaseDateFull();

        for (PdfGroup group : mSubGroups)
        {
            if (group.getLatestDoc() != null && group.getLatestDoc().getReleaseDateFull().equals(parentDate))
            {
                return true;
            }
        }

        return false;
    }

    public boolean hasProduct(String productId)
    {
        // Case-insensitive because the keys were stored lowercased.
        return mProductsById.containsKey(productId.toLowerCase());
    }

    public boolean hasProductWithSapId(String sapId)
    {
        // Exact, case-sensitive match against the collected SAP ids.
        return mSapIds.contains(sapId);
    }

    /**
     * sets the hidden flag of this group
     *
     * @param hide
     */
    public void hide(boolean hide)
    {
        // Only in memory: the cache does not store mHide, and a cache read resets it from the
        // "hide" property.
        mHide = hide;
    }

    public boolean isEOL()
    {
        return mEol == 1;
    }

    public boolean isGroupHidden()
    {
        // Only the value 1 counts as hidden.
        return mGroupHidden == 1;
    }

    public boolean isHidden()
    {
        return mHide;
    }

    @Override
    public void p4pCacheDeserialize(DataInput input) throws Throwable
    {
        int cache_version = input.readInt();
        if (cache_version != PdfGroup.P4P_CACHE_VERSION)
            throw P4PCache.CACHED_OLD_STRUCTURE_EX;

        mName = input.readUTF();
        mShortName = input.readUTF();
        // The sentinel string written for null is turned back into null.
        mShortName = mShortName.equals("nUlL") ? null : mShortName;
        mFullName = input.readUTF();
        mFullName = mFullName.equals("nUlL") ? null : mFullName;
        mLocalizedTexts = new JSONObject(input.readUTF());

        mGroupId = input.readInt();
        mParentGroupId = input.readInt();
        mOrder = input.readInt();
        mGroupPicUpdate = new Date(input.readLong());

        // The id is read before the documents and resolved while they are read; if no restored
        // document has that id, mLatestDoc stays null.
        int latestDocId = input.readInt();

        mEol = input.readInt();
        mGroupHidden = input.readInt();

        long l = input.readLong();

        // Long.MIN_VALUE is the marker written for a null template date.
        if (l == Long.MIN_VALUE)
            mAvTemplateUpdate = null;
        else
            mAvTemplateUpdate = new Date(l);

        mAvTemplateUrl = input.readUTF();
        mAvTemplateUrl = mAvTemplateUrl.equals("nUlL") ? null : mAvTemplateUrl;

        int n = input.readInt();

        mDocuments = new Vector<PdfDocument>();
        for (int i = 0; i < n; i++)
        {
            // Each document is created with this group as owner before reading its own record.
            PdfDocument doc = new PdfDocument(this);
            doc.p4pCacheDeserialize(input);
            mDocuments.add(doc);

            if (doc.getId() == latestDocId)
                mLatestDoc = doc;
        }

        // Only top-level records carry properties, products and subgroups; for a subgroup the
        // parent sets those fields before calling this method.
        if (mParentGroupId < 0)
        {
            String jString = input.readUTF();
            mProperties = PdfGroupProperties.fromJSON(new JSONObject(jString));

            n = input.readInt();
            mProducts = new Vector<AboProduct>();
            mProductsById = new HashMap<String, AboProduct>(n * 2);
            for (int i = 0; i < n; i++)
            {
                AboProduct prod = new AboProduct(this, null);
                prod.p4pCacheDeserialize(input);
                mProductsById.put(prod.getProductId().toLowerCase(), prod);
                mProducts.add(prod);

                if(prod.mSapId.length() > 0)
                    mSapIds.add(prod.mSapId);
            }
            // Re-adds the per-document single-purchase products to the map after the group
            // products, as fromJSON does.
            for (PdfDocument doc : mDocuments)
                if (doc.getSinglePurchaseProductAvailablePerDoc() != null)
                    mProductsById.put(doc.getSinglePurchaseProductAvailablePerDoc().getProductId().toLowerCase(), doc.getSinglePurchaseProductAvailablePerDoc());

            n = input.readInt();

            // A negative count restores null, matching the -1 written for missing subgroups.
            if (n < 0)
                mSubGroups = null;
            else
            {
                mSubGroups = new Vector<PdfGroup>();
                for (int i = 0; i < n; i++)
                {
                    PdfGroup group = new PdfGroup();
                    // The shared parent fields must be set before reading, because the subgroup
                    // record skips them and the final step of the read calls getProperties().
                    group.mParentGroup = this;
                    group.mProperties = mProperties;
                    group.mProducts = mProducts;
                    group.p4pCacheDeserialize(input);
                    mSubGroups.add(group);
                }
            }
        }

        // Recomputes the hide flag from the restored or shared properties, so a hide() call made
        // before caching is not kept.
        mHide = getProperties().getBoolean("hide", false);
    }

    @Override
    public void p4pCacheSerialize(DataOutput output) throws IOException
    {
        output.writeInt(P4P_CACHE_VERSION);

        output.writeUTF(mName);
        // Null strings are written as a sentinel that the reader turns back into null.
        output.writeUTF(mShortName != null ? mShortName : "nUlL");
        output.writeUTF(mFullName != null ? mFullName : "nUlL");
        // Missing localized texts are stored as an empty JSON object.
        output.writeUTF(mLocalizedTexts != null ? mLocalizedTexts.toString() : "{}");

        output.writeInt(mGroupId);
        output.writeInt(mParentGroupId);
        output.writeInt(mOrder);
        output.writeLong((mGroupPicUpdate.getTime()));
        // The latest document is stored by id, with -1 when there is none, and found again among
        // the documents on read.
        output.writeInt(mLatestDoc == null ? -1 : mLatestDoc.getId());

        output.writeInt(mEol);
        output.writeInt(mGroupHidden);

        // Long.MIN_VALUE encodes a null template date.
        output.writeLong(mAvTemplateUpdate == null ? Long.MIN_VALUE : mAvTemplateUpdate.getTime());
        output.writeUTF(mAvTemplateUrl != null ? mAvTemplateUrl : "nUlL");

        int n = mDocuments.size();
        output.writeInt(n);
        for (int i = 0; i < n; i++)
            mDocuments.get(i).p4pCacheSerialize(output);

        // Subgroup records end after their documents, because they reuse the parent's properties
        // and products.
        if (mParentGroupId < 0)
        {
            output.writeUTF(mProperties.asJson());

            n = mProducts.size();
            output.writeInt(n);
            for (int i = 0; i < n; i++)
            {
                AboProduct prod = mProducts.get(i);
                prod.p4pCacheSerialize(output);
            }

            // -1 distinguishes a null subgroup list from an empty one.
            n = mSubGroups != null ? mSubGroups.size() : -1;
            output.writeInt(n);
            for (int i = 0; i < n; i++)
            {
                PdfGroup group = mSubGroups.get(i);
                group.p4pCacheSerialize(output);
            }
        }
    }

    public void setSubGroups(Vector<PdfGroup> subGroups)
    {
        // Stored by reference; the given groups' parent links and parent ids are not changed.
        mSubGroups = subGroups;
    }

    /**
     * Null or unknown ids give null. Documents are scanned from last to first, and the first one
     * whose formatted release date, used as a regular expression, matches the entire product id is
     * returned.
     */
    public PdfDocument getDocumentWithSinglePurchaseProduct(String prodId)
    {
        if (prodId == null || !mProductsById.containsKey(prodId.toLowerCase()))
            return null;

        for (int i = mDocuments.size() - 1; i >= 0; i--)
        {
            PdfDocument doc = mDocuments.get(i);
            String date_string = PdfDocument.SINGLE_PURCHASE_DATE_FORMAT.format(doc.getReleaseDateFull());

            if (prodId.matches(date_string))
            {
                return doc;
            }
        }
        return null;
    }

    /**
     * The pattern must match the whole product id, as String.matches requires; the first available
     * single-purchase product in mProducts order wins.
     */
    public AboProduct getSinglePurchaseProduct(String datePatternProduct)
    {
        for (int i = 0; i < mProducts.size(); i++)
        {
            AboProduct prod = mProducts.elementAt(i);
            if (prod.getType() == AboProduct.TYPE.SINGLE_PURCHASE && prod.isAvailable() && prod.getProductId().matches(datePatternProduct))
                return prod;
        }
        return null;
    }

    /**
     * Builds a subgroup: only groupName and groupId are required. Properties and the product
     * vector are the parent's own objects, and the parent id comes from the parent. The product
     * map, SAP ids, localized texts, template fields and nested groups are not read, and mHide
     * stays false.
     */
    public static PdfGroup fromJSON(JSONObject jobj, PdfGroup parent, PdfPlaces place) throws JSONException
    {
        PdfGroup group = new PdfGroup();

        group.mParentGroup = parent;
        group.mName = jobj.getString("groupName");
        group.mGroupId = jobj.getInt("groupId");
        group.mGroupHidden = jobj.optInt("hidden", 0);
        group.mProperties = parent.mProperties;
        group.mParentGroupId = parent.mGroupId;
        group.mProducts = parent.mProducts;

        JSONArray documents = jobj.optJSONArray("documents");
        group.mDocuments = new Vector<PdfDocument>();

        if (documents != null)
        {
            for (int i = 0; i < documents.length(); i++)
            {
                try
                {
                    // Documents get this subgroup as owner and the same latest-document rule
                    // applies, but per-document single-purchase products are not registered in any
                    // map here.
                    PdfDocument doc = PdfDocument.fromJSON(documents.getJSONObject(i), group, place);
                    if (group.mLatestDoc == null)
                        group.mLatestDoc = doc;
                    else if (doc.getReleaseDateFull().after(group.mLatestDoc.getReleaseDateFull()))
                        group.mLatestDoc = doc;

                    group.mDocuments.add(doc);
                }
                catch (JSONException e)
                {
                }
            }
        }

        group.mOrder = jobj.optInt("order", Integer.MAX_VALUE);
        group.mShortName = jobj.optString("shortname", null);
        group.mFullName = jobj.optString("fullname", null);
        group.mEol = jobj.optInt("eol", 0);

        try
        {
            // Same handling as for top-level groups: a missing or unparseable value falls back to
            // the epoch.
            String dateVal = jobj.has("groupPicUpdate") ? jobj.getString("groupPicUpdate") : "";

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date parse = sdf.parse(dateVal);

            group.mGroupPicUpdate = parse;
        }
        catch (Exception e)
        {
            // Cannot parse date string, fall back to the epoch
            group.mGroupPicUpdate = new Date(0);
        }
        return group;
    }
}
