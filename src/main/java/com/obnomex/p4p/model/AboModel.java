package com.obnomex.p4p.model;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.Settings;
import com.obnomex.util.CryptedStorage;
import com.obnomex.util.DateUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The user's access rights: abos (subscription periods of a group), bought issues, print abos,
 * issues downloaded under a temporary access and the temporary access filters (external abos, regions...).
 * Abos and issues bought on this device are kept as "tmp" items until the server's payments list contains them.
 */
public class AboModel extends CryptedStorage implements DocAccessFilter {

    /**
     * Keys of the stored blocks. Renumbering makes saved data load under the wrong block.
     */
    private static final int ABOS_SET_ID = 1;
    private static final int TMP_ABOS_SET_ID = 2;
    private static final int SINGLE_DOCS_SET_ID = 3;
    private static final int TMP_SINGLE_DOCS_SET_ID = 4;
    private static final int PRINT_ABOS_SET_ID = 5;
    private static final int LOCAL_DOC_ACCESS_SET_ID = 6;
    private static final int PENDING_TAGS_SET_ID = 7;

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private final List<AboItem> mAbos = new ArrayList<>();
    private final List<AboItem> mTmpAbos = new ArrayList<>();
    private final List<DocItem> mSingleDocs = new ArrayList<>();
    private final List<DocItem> mTmpSingleDocs = new ArrayList<>();
    private final List<PrintAboItem> mPrintAbos = new ArrayList<>();
    private final HashSet<Integer> mLocalDocAccessIds = new HashSet<>();
    private final List<PurchaseTag> mPendingPurchaseTags = new ArrayList<>();
    private final List<DocAccessFilter> mTmpAccessFilters = new CopyOnWriteArrayList<>();

    public AboModel(String iSecretInt, byte[] iSecretBytes) {
        super(iSecretInt, iSecretBytes);
    }

    //region - static

    /**
     * start and end of an abo bought for a product: it starts with the given doc (but not later than today)
     */
    public static BuyDates calcDateAndDays(AboProduct product, Date currentDate, PdfDocument doc) {
        // Starts at today's day start, or earlier at the doc's release if it predates today. A doc
        // released 7 days ago with 30 days gives an end 23 days from today.
        Date start = DateUtils.normalizeToDayStart(currentDate);
        if (doc != null && doc.getReleaseDateFull().before(start)) {
            start = doc.getReleaseDateFull();
        }
        // Probe abos use the group's probe days instead of the product period.
        int days = product.getType() == AboProduct.TYPE.PROBE_ABO
                ? product.getGroup().getProperties().getProbeAboDays() : product.getSubscribtionPeriod();
        Calendar cal = Calendar.getInstance();
        cal.setTime(start);
        // DAY_OF_YEAR addition rolls over into the next year.
        cal.add(Calendar.DAY_OF_YEAR, days);
        return new BuyDates(start, cal.getTime());
    }

    public static int calcDays(Date start, Date end) {
        // Rounding absorbs 23 or 25 hour days: 30 days across a clock change measure 29.96, which
        // rounds to 30.
        return (int) Math.round((end.getTime() - start.getTime()) / (double) DAY_MILLIS);
    }

    private static String readString(DataInput src) throws IOException {
        // A presence flag precedes each string, so null round-trips. writeUTF fails on strings
        // over 65535 encoded bytes.
        return src.readBoolean() ? src.readUTF() : null;
    }

    private static void writeString(DataOutput dst, String s) throws IOException {
        dst.writeBoolean(s != null);
        if (s != null) {
            dst.writeUTF(s);
        }
    }

    private static Item findPrintAbo(String productId, List<?> printAbos) {
        // The codes are the abo code at 0 and the password at 1. Null means the product is not a
        // print abo.
        String[] codes = Platform.getPrintAboCodesFromProduct(productId);
        if (codes == null) {
            return null;
        }
        for (Object o : printAbos) {
            // Every element must be a PrintAboItem, or the cast throws.
            PrintAboItem item = (PrintAboItem) o;
            if (item.mAboCode.equals(codes[0]) && item.mPassword.equals(codes[1])) {
                return item;
            }
        }
        return null;
    }
    //endregion

    //region - adding / restoring

    /**
     * a new abo bought on this device, kept until synced and listed by the server
     */
    public synchronized AboItem addAbo(PdfGroup group, AboProduct product, Date start, Date end, String transactionId,
                                       String gpToken, String originalStoreProduct, String priceAmount, String priceCurrency) {
        AboItem item = new AboItem(product.getProductId(), product.getSubscribtionPeriod(), group.getGroupId(), start, end,
                transactionId, gpToken, originalStoreProduct, priceAmount, priceCurrency, false);
        // Stays unsynced in the tmp list until synced and dropped by clearTmpAbos.
        mTmpAbos.add(item);
        save();
        return item;
    }

    public synchronized Item addSinglePurchase(PdfDocument doc, AboProduct product, String transactionId, String gpToken,
                                               String originalStoreProduct, String priceAmount, String priceCurrency) {
        DocItem item = new DocItem(product.getProductId(), doc.getGroupId(), doc.getId(), doc.getReleaseDateFull(),
                transactionId, gpToken, originalStoreProduct, priceAmount, priceCurrency, false);
        mTmpSingleDocs.add(item);
        save();
        return item;
    }

    /**
     * a bundle bought while the server was not reachable: grants its purchase document until synced
     */
    public synchronized void addUnsyncedBundlePurchase(PdfBundle bundle, String transactionId, String gpToken,
                                                       String originalStoreProduct, String priceAmount, String priceCurrency) {
        PdfDocument doc = bundle.getPurchaseDocument();
        // Access comes from a DocItem for the bundle's purchase document in the purchase group.
        mTmpSingleDocs.add(new DocItem(bundle.getProductId(), bundle.getPurchaseGroup().getGroupId(), doc.getId(),
                doc.getReleaseDateFull(), transactionId, gpToken, originalStoreProduct, priceAmount, priceCurrency, false));
        save();
    }

    public AboItem restoreAbo(PdfGroup group, AboProduct product, Date start, Date end, String transactionId,
                              String gpToken, String originalStoreProduct) {
        return restoreAbo(group.getGroupId(), product.getProductId(), product.getSubscribtionPeriod(), start, end,
                transactionId, gpToken, originalStoreProduct);
    }

    public void restoreAbo(PdfGroup group, String productId, int subscriptionPeriod, Date start, Date end,
                           String transactionId, String gpToken, String originalStoreProduct) {
        restoreAbo(group.getGroupId(), productId, subscriptionPeriod, start, end, transactionId, gpToken, originalStoreProduct);
    }

    private synchronized AboItem restoreAbo(int groupId, String productId, int subscriptionPeriod, Date start, Date end,
                                            String transactionId, String gpToken, String originalStoreProduct) {
        // A matching group, product, start and end returns the existing item, so repeated restores
        // add nothing. Restores do not save.
        for (AboItem item : mAbos) {
            if (item.mGroupId == groupId && item.mProductId.equals(productId) && item.mStartDate.equals(start)
                    && item.mEndDate.equals(end)) {
                return item;
            }
        }
        // Restored items come from the server: synced, with no price.
        AboItem item = new AboItem(productId, subscriptionPeriod, groupId, start, end, transactionId, gpToken,
                originalStoreProduct, null, null, true);
        mAbos.add(item);
        return item;
    }

    public synchronized void restorePrintAbo(PdfGroup group, String aboCode, String password, Date start) {
        PdfDocument latestDoc = group.getLatestDoc();
        // Issue id 0 when the group has no latest doc. There is no duplicate check here.
        mPrintAbos.add(new PrintAboItem(group.getGroupId(), latestDoc != null ? latestDoc.getId() : 0, aboCode, password, start));
    }

    public void restoreSinglePurchase(PdfDocument doc, AboProduct product, String transactionId, String gpToken,
                                      String originalStoreProduct) {
        restoreSinglePurchase(doc, product.getProductId(), transactionId, gpToken, originalStoreProduct);
    }

    public void restoreSinglePurchase(PdfDocument doc, String productId, String transactionId, String gpToken,
                                      String originalStoreProduct) {
        restoreDocItem(productId, doc.getGroupId(), doc.getId(), doc.getReleaseDateFull(), transactionId, gpToken,
                originalStoreProduct);
    }

    /**
     * a purchase of an issue that is not listed anymore
     */
    public void restoreSinglePurchase(PdfGroup group, int issueId, Date releaseDate, String productId, String transactionId,
                                      String gpToken, String originalStoreProduct) {
        restoreDocItem(productId, group.getGroupId(), issueId, releaseDate, transactionId, gpToken, originalStoreProduct);
    }

    private synchronized void restoreDocItem(String productId, int groupId, int issueId, Date releaseDate,
                                             String transactionId, String gpToken, String originalStoreProduct) {
        for (DocItem item : mSingleDocs) {
            // Duplicates are found by issue id and product only, ignoring dates and transaction.
            if (item.mIssueId == issueId && item.mProductId.equals(productId)) {
                return;
            }
        }
        mSingleDocs.add(new DocItem(productId, groupId, issueId, releaseDate, transactionId, gpToken,
                originalStoreProduct, null, null, true));
    }
    //endregion

    //region - clearing

    public synchronized void clearAbos() {
        // The clear methods do not save; the caller must call save().
        mAbos.clear();
    }

    public synchronized void clearPrintAbos() {
        mPrintAbos.clear();
    }

    public synchronized void clearSingleDocs() {
        mSingleDocs.clear();
    }

    /**
     * drops the synced abos bought on this device: the server lists them now
     */
    public synchronized void clearTmpAbos() {
        removeSynced(mTmpAbos);
    }

    public void clearTmpAccessFilters() {
        mTmpAccessFilters.clear();
    }

    public synchronized void clearTmpSingleDocs() {
        removeSynced(mTmpSingleDocs);
    }

    private static void removeSynced(List<? extends Item> items) {
        // Walking backwards keeps remove(i) from shifting unvisited items.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).isSynchronized()) {
                items.remove(i);
            }
        }
    }
    //endregion

    //region - doc access

    @Override
    public boolean hasDocAccess(PdfDocument doc) {
        // the filters are asked without holding the lock: they may call back into this model
        return itemsGrant(doc) || hasLocalDocAccess(doc) || hasTmpDocAccess(doc);
    }

    @Override
    public String[] getDocAccessProducts(PdfDocument doc) {
        List<String> products = new ArrayList<>();
        // getAllAbos takes the lock itself. The filters are asked outside it, like in
        // hasDocAccess.
        for (Item item : getAllAbos()) {
            if (item.grants(doc)) {
                products.add(item.getProductId());
            }
        }
        for (DocAccessFilter filter : mTmpAccessFilters) {
            if (filter.hasDocAccess(doc)) {
                // The result may contain a product more than once.
                Collections.addAll(products, filter.getDocAccessProducts(doc));
            }
        }
        return products.toArray(new String[0]);
    }

    private synchronized boolean itemsGrant(PdfDocument doc) {
        return anyGrants(getAllAbos(), doc);
    }

    private static boolean anyGrants(List<? extends Item> items, PdfDocument doc) {
        for (Item item : items) {
            if (item.grants(doc)) {
                return true;
            }
        }
        return false;
    }

    private static boolean anyValid(List<? extends Item> items, PdfGroup group, Date date) {
        for (Item item : items) {
            if (item.isValid(group, date)) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean hasPurchasedDoc(PdfDocument doc) {
        return anyGrants(mSingleDocs, doc) || anyGrants(mTmpSingleDocs, doc);
    }

    public synchronized boolean hasValidAbo(PdfGroup group, Date date) {
        return anyValid(mAbos, group, date);
    }

    public synchronized boolean hasValidTmpAbo(PdfGroup group, Date date) {
        return anyValid(mTmpAbos, group, date);
    }

    public synchronized boolean hasValidPrintAbo(PdfGroup group, Date date) {
        return anyValid(mPrintAbos, group, date);
    }

    /**
     * @return true if an abo of this product covers the whole period
     */
    public synchronized boolean hasValidAboForPeriod(PdfGroup group, AboProduct product, Date start, Date end) {
        // Only abos and tmp abos count. The item must start on or before start and end on or after
        // end.
        List<AboItem> abos = new ArrayList<>(mAbos);
        abos.addAll(mTmpAbos);
        for (AboItem item : abos) {
            if (item.mProductId.equals(product.getProductId()) && item.isForGroup(group)
                    && !item.mStartDate.after(start) && !item.mEndDate.before(end)) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean hasLocalDocAccess(PdfDocument doc) {
        return mLocalDocAccessIds.contains(doc.getId());
    }

    /**
     * keeps a doc downloaded under a temporary access or print abo readable
     */
    public synchronized void addLocalDocAccess(PdfDocument doc) {
        // HashSet.add returns false for a known id, so a duplicate triggers no save.
        if (mLocalDocAccessIds.add(doc.getId())) {
            save();
        }
    }

    public synchronized void revokeLocalDocAccess(List<PdfDocument> docs) {
        for (PdfDocument doc : docs) {
            mLocalDocAccessIds.remove(doc.getId());
        }
        // Saves even if no id was present.
        save();
    }

    public void addTmpDocAccess(DocAccessFilter filter) {
        // CopyOnWriteArrayList lets the unlocked readers iterate while filters change.
        if (!mTmpAccessFilters.contains(filter)) {
            mTmpAccessFilters.add(filter);
        }
    }

    public void removeTmpDocAccess(DocAccessFilter filter) {
        mTmpAccessFilters.remove(filter);
    }

    public boolean hasTmpDocAccess(PdfDocument doc) {
        for (DocAccessFilter filter : mTmpAccessFilters) {
            if (filter.hasDocAccess(doc)) {
                return true;
            }
        }
        return false;
    }
    //endregion

    //region - items

    /**
     * @return all items: abos, bought issues and print abos
     */
    public synchronized List<Item> getAllAbos() {
        // This order decides which item getItem and getItemByTransactionId return first.
        List<Item> items = new ArrayList<>();
        items.addAll(mAbos);
        items.addAll(mTmpAbos);
        items.addAll(mSingleDocs);
        items.addAll(mTmpSingleDocs);
        items.addAll(mPrintAbos);
        return items;
    }

    /**
     * @return the abos and print abos valid at the date
     */
    public synchronized List<Item> getAllValidAbos(Date date) {
        List<Item> items = new ArrayList<>();
        for (Item item : getAllAbos()) {
            if (item.isValidAt(date)) {
                items.add(item);
            }
        }
        return items;
    }

    public synchronized Item getItem(String productId, Date date) {
        for (Item item : getAllAbos()) {
            if (!item.mProductId.equalsIgnoreCase(productId)) {
                continue;
            }
            // DocItems are never valid by date (base isValidAt), so they match only on their
            // release day. Abos match by validity.
            if ((item instanceof DocItem && DateUtils.isSameDay(item.mStartDate, date)) || item.isValidAt(date)) {
                return item;
            }
        }
        return null;
    }

    public synchronized Item getItemByTransactionId(String transactionId) {
        for (Item item : getAllAbos()) {
            // Items with a null transaction id never match, even for a null argument.
            if (item.mTransactionId != null && item.mTransactionId.equals(transactionId)) {
                return item;
            }
        }
        return null;
    }

    public synchronized boolean hasProduct(String productId) {
        for (Item item : getAllAbos()) {
            if (item.mProductId.equalsIgnoreCase(productId)) {
                return true;
            }
        }
        return false;
    }

    public synchronized Vector<Item> getUnsyncedItems() {
        Vector<Item> items = new Vector<>();
        for (Item item : getAllAbos()) {
            if (!item.isSynchronized()) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * @return the live list of print abos
     */
    public List<PrintAboItem> getPrintAbos() {
        // The live list, not a copy. Iterating it concurrently with changes needs the model lock.
        return mPrintAbos;
    }

    public synchronized Item getPrintAboByProduct(String productId) {
        return findPrintAbo(productId, mPrintAbos);
    }

    public Item getPrintAboByProduct(String productId, ArrayList printAbos) {
        return findPrintAbo(productId, printAbos);
    }

    /**
     * checks the print abos with the print abo service and drops those the service rejects
     */
    public void checkPrintAbos(AppState state) {
        List<PrintAboItem> printAbos;
        // Copied under the lock so the network checks below run without blocking the model.
        synchronized (this) {
            printAbos = new ArrayList<>(mPrintAbos);
        }
        List<PrintAboItem> rejected = new ArrayList<>();
        for (PrintAboItem item : printAbos) {
            try {
                PdfGroup group = state.getPdfPlaces().findGroupById(item.mGroupId);
                // A group not found skips the check and keeps the item.
                if (group != null && !item.check(group)) {
                    rejected.add(item);
                }
            } catch (Throwable t) {
                // not checkable now: kept
            }
        }
        if (!rejected.isEmpty()) {
            synchronized (this) {
                mPrintAbos.removeAll(rejected);
            }
            // Runs after the lock is released; save() locks on its own.
            save();
            App.get().fireDocAccessUpdated();
        }
    }

    public synchronized List<PurchaseTag> getPendingPurchaseTags() {
        // The live list; callers see later changes.
        return mPendingPurchaseTags;
    }

    public synchronized void removePending(PurchaseTag tag) {
        mPendingPurchaseTags.remove(tag);
    }

    public synchronized void cleaPendingPurchaseTags() {
        mPendingPurchaseTags.clear();
    }
    //endregion

    //region - storage

    public synchronized void loadData() {
        load();
    }

    @Override
    public synchronized boolean load() {
        // Clearing first means a failed load leaves an empty model, not mixed data.
        mAbos.clear();
        mTmpAbos.clear();
        mSingleDocs.clear();
        mTmpSingleDocs.clear();
        mPrintAbos.clear();
        mLocalDocAccessIds.clear();
        mPendingPurchaseTags.clear();

        if (!super.load()) {
            return false;
        }
        // Each block loads separately. A missing or broken block keeps the items read before the
        // failure, and the next blocks still load.
        loadItems(ABOS_SET_ID, mAbos);
        loadItems(TMP_ABOS_SET_ID, mTmpAbos);
        loadItems(SINGLE_DOCS_SET_ID, mSingleDocs);
        loadItems(TMP_SINGLE_DOCS_SET_ID, mTmpSingleDocs);
        loadItems(PRINT_ABOS_SET_ID, mPrintAbos);
        try {
            DataInputStream src = new DataInputStream(new ByteArrayInputStream(getBin(LOCAL_DOC_ACCESS_SET_ID)));
            int size = src.readInt();
            for (int ii = 0; ii < size; ii++) {
                mLocalDocAccessIds.add(src.readInt());
            }
        } catch (Throwable t) {
        }
        try {
            DataInputStream src = new DataInputStream(new ByteArrayInputStream(getBin(PENDING_TAGS_SET_ID)));
            int size = src.readInt();
            for (int ii = 0; ii < size; ii++) {
                mPendingPurchaseTags.add(PurchaseTag.deserialize(src));
            }
        } catch (Throwable t) {
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private void loadItems(int setId, List items) {
        try {
            DataInputStream src = new DataInputStream(new ByteArrayInputStream(getBin(setId)));
            int size = src.readInt();
            for (int ii = 0; ii < size; ii++) {
                // The item class follows the set id and must match what saveItems wrote.
                if (setId == PRINT_ABOS_SET_ID) {
                    items.add(new PrintAboItem(src));
                } else if (setId == ABOS_SET_ID || setId == TMP_ABOS_SET_ID) {
                    items.add(new AboItem(src));
                } else {
                    items.add(new DocItem(src));
                }
            }
        } catch (Throwable t) {
        }
    }

    @Override
    public synchronized boolean save() {
        // Every block is encoded before super.save(). Any encoding failure returns false before
        // that write.
        try {
            saveItems(ABOS_SET_ID, mAbos);
            saveItems(TMP_ABOS_SET_ID, mTmpAbos);
            saveItems(SINGLE_DOCS_SET_ID, mSingleDocs);
            saveItems(TMP_SINGLE_DOCS_SET_ID, mTmpSingleDocs);
            saveItems(PRINT_ABOS_SET_ID, mPrintAbos);

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream dst = new DataOutputStream(bytes);
            dst.writeInt(mLocalDocAccessIds.size());
            for (Integer id : mLocalDocAccessIds) {
                dst.writeInt(id);
            }
            setBin(LOCAL_DOC_ACCESS_SET_ID, bytes.toByteArray());

            bytes = new ByteArrayOutputStream();
            dst = new DataOutputStream(bytes);
            dst.writeInt(mPendingPurchaseTags.size());
            for (PurchaseTag tag : mPendingPurchaseTags) {
                tag.serialize(dst);
            }
            setBin(PENDING_TAGS_SET_ID, bytes.toByteArray());
        } catch (Throwable t) {
            return false;
        }
        return super.save();
    }

    private void saveItems(int setId, List<? extends Item> items) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dst = new DataOutputStream(bytes);
        // Block format: item count, then the items in list order.
        dst.writeInt(items.size());
        for (Item item : items) {
            item.write(dst);
        }
        setBin(setId, bytes.toByteArray());
    }
    //endregion

    //region - items

    public static class BuyDates {
        public final Date START_DATE;
        public final Date END_DATE;

        BuyDates(Date start, Date end) {
            START_DATE = start;
            END_DATE = end;
        }
    }

    public static abstract class Item {
        protected String mProductId;
        protected int mGroupId;
        protected Date mStartDate;
        protected String mTransactionId;
        protected String mGooglePlayToken;
        protected String mOriginalStoreProduct;
        protected String mPriceAmount;
        protected String mPriceCurrency;
        protected boolean mSynchronized;

        Item(String productId, int groupId, Date start, String transactionId, String gpToken, String originalStoreProduct,
             String priceAmount, String priceCurrency, boolean isSynchronized) {
            mProductId = productId;
            mGroupId = groupId;
            mStartDate = start;
            mTransactionId = transactionId;
            mGooglePlayToken = gpToken;
            mOriginalStoreProduct = originalStoreProduct;
            mPriceAmount = priceAmount;
            mPriceCurrency = priceCurrency;
            mSynchronized = isSynchronized;
        }

        /**
         * The field order must match write() exactly. Subclasses read their own fields after
         * these.
         */
        Item(DataInput src) throws IOException {
            mProductId = src.readUTF();
            mGroupId = src.readInt();
            mStartDate = new Date(src.readLong());
            mTransactionId = readString(src);
            mGooglePlayToken = readString(src);
            mOriginalStoreProduct = readString(src);
            mPriceAmount = readString(src);
            mPriceCurrency = readString(src);
            mSynchronized = src.readBoolean();
        }

        void write(DataOutput dst) throws IOException {
            dst.writeUTF(mProductId);
            dst.writeInt(mGroupId);
            dst.writeLong(mStartDate.getTime());
            writeString(dst, mTransactionId);
            writeString(dst, mGooglePlayToken);
            writeString(dst, mOriginalStoreProduct);
            writeString(dst, mPriceAmount);
            writeString(dst, mPriceCurrency);
            dst.writeBoolean(mSynchronized);
        }

        boolean grants(PdfDocument doc) {
            return isValid(doc.getGroup(), doc.getReleaseDateFull());
        }

        boolean isValid(PdfGroup group, Date date) {
            return isForGroup(group) && isValidAt(date);
        }

        // valid for the issues released at this date
        boolean isValidAt(Date date) {
            // The base is never valid by date. DocItem grants by issue id instead.
            return false;
        }

        // the item's group or the parent group of a subgroup
        boolean isForGroup(PdfGroup group) {
            // An item also covers the subgroups whose parent is its group.
            return group != null && (group.getGroupId() == mGroupId || group.getParentGroupId() == mGroupId);
        }

        public String getGooglePlayToken() {
            return mGooglePlayToken;
        }

        public int getGroupId() {
            return mGroupId;
        }

        public String getOriginalStoreProduct() {
            return mOriginalStoreProduct;
        }

        public String getPriceAmount() {
            return mPriceAmount;
        }

        public String getPriceCurrency() {
            return mPriceCurrency;
        }

        public String getProductId() {
            return mProductId;
        }

        public Date getStartDate() {
            return mStartDate;
        }

        public String getTransactionId() {
            return mTransactionId;
        }

        public boolean isSynchronized() {
            return mSynchronized;
        }

        public void setUnsynced() {
            mSynchronized = false;
        }
    }

    /**
     * an abo: grants the issues of its group released from start (incl.) to end (excl.)
     */
    public static class AboItem extends Item {
        protected Date mEndDate;
        protected int mProdPeriod;

        AboItem(String productId, int prodPeriod, int groupId, Date start, Date end, String transactionId, String gpToken,
                String originalStoreProduct, String priceAmount, String priceCurrency, boolean isSynchronized) {
            super(productId, groupId, start, transactionId, gpToken, originalStoreProduct, priceAmount, priceCurrency, isSynchronized);
            mEndDate = end;
            mProdPeriod = prodPeriod;
        }

        AboItem(DataInput src) throws IOException {
            super(src);
            mEndDate = new Date(src.readLong());
            mProdPeriod = src.readInt();
        }

        @Override
        void write(DataOutput dst) throws IOException {
            super.write(dst);
            dst.writeLong(mEndDate.getTime());
            dst.writeInt(mProdPeriod);
        }

        @Override
        boolean isValidAt(Date date) {
            // The start is inclusive and the end exclusive.
            return !date.before(mStartDate) && date.before(mEndDate);
        }

        public void confirmSync(Platform.PaymentsBuyResult result) {
            mSynchronized = true;
        }

        public Date getEndDate() {
            return mEndDate;
        }

        public int getProdPeriod() {
            return mProdPeriod;
        }
    }

    /**
     * a bought issue
     */
    public static class DocItem extends Item {
        protected int mIssueId;

        DocItem(String productId, int groupId, int issueId, Date releaseDate, String transactionId, String gpToken,
                String originalStoreProduct, String priceAmount, String priceCurrency, boolean isSynchronized) {
            super(productId, groupId, releaseDate, transactionId, gpToken, originalStoreProduct, priceAmount, priceCurrency, isSynchronized);
            mIssueId = issueId;
        }

        DocItem(DataInput src) throws IOException {
            super(src);
            mIssueId = src.readInt();
        }

        @Override
        void write(DataOutput dst) throws IOException {
            super.write(dst);
            dst.writeInt(mIssueId);
        }

        @Override
        boolean grants(PdfDocument doc) {
            // Matches the issue id only, ignoring group and dates.
            return doc.getId() == mIssueId;
        }

        public void confirmSync(Platform.PaymentsBuyResult result) {
            mSynchronized = true;
        }

        public int getIssueId() {
            return mIssueId;
        }
    }

    /**
     * a print abo: grants the issues of its group released from its start day on while the print abo service accepts it
     */
    public static class PrintAboItem extends Item {
        protected int mIssueId;
        protected String mAboCode;
        protected String mPassword;

        PrintAboItem(int groupId, int issueId, String aboCode, String password, Date start) {
            // The product id is prefix + abo code + "." + password. It is always marked synced.
            super(Platform.PRINT_ABO_PRODUCT_PREFFIX + aboCode + "." + password, groupId, start, null, null, null, null, null, true);
            mIssueId = issueId;
            mAboCode = aboCode;
            mPassword = password;
        }

        PrintAboItem(DataInput src) throws IOException {
            super(src);
            mIssueId = src.readInt();
            mAboCode = src.readUTF();
            mPassword = src.readUTF();
        }

        @Override
        void write(DataOutput dst) throws IOException {
            super.write(dst);
            dst.writeInt(mIssueId);
            dst.writeUTF(mAboCode);
            dst.writeUTF(mPassword);
        }

        @Override
        boolean isValidAt(Date date) {
            // Valid from the start day's beginning on, with no end.
            return !date.before(DateUtils.normalizeToDayStart(mStartDate));
        }

        /**
         * @return false if the print abo service answered and accepted none of the group's print abo ids
         */
        boolean check(PdfGroup group) {
            // Returns false only if some service answered and none accepted. If no url answers at
            // all, the result is true and the item is kept.
            boolean answered = false;
            for (String url : Settings.get().getPrintAboServiceURLs(group)) {
                for (String printAboId : group.getProperties().getPrintAboIds()) {
                    Platform.PlatformResult<Platform.PrintAboResult> result = Platform.printAbo(mAboCode, mPassword, printAboId, group, url);
                    if (!result.comStatus) {
                        // A communication failure skips the remaining ids for this url.
                        break; // try the next service url
                    }
                    answered = true;
                    if (result.result.status) {
                        return true;
                    }
                }
            }
            return !answered;
        }

        public void confirmSync() {
            mSynchronized = true;
        }

        public int getIssueId() {
            return mIssueId;
        }
    }
    //endregion
}
