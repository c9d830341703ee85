/*
 * Holds the metadata of one downloadable issue, pdf or html, that belongs to a PdfGroup, and turns
 * it into cover, thumbnail and zip download URLs. Instances are built from the server JSON in
 * fromJSON, from explicit values in createWithData, or read back from one of two binary formats:
 * the P4PCache pair p4pCacheSerialize/p4pCacheDeserialize, or the versioned serialize/deserialize
 * pair. Each writer's field order must match its reader exactly. A static, process-wide zip
 * package policy can replace the zip file name and size used by every document. Single-purchase
 * product lookup first checks the document's own products and then falls back to the group's
 * products, matched by a release-date product id.
 */
package com.obnomex.p4p.model;

import androidx.annotation.Nullable;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.util.DateUtils;
import com.obnomex.util.TextUtils;
import com.obnomex.util.dateorder.DateOrdered;
import com.obnomex.util.download.zip.ZipDir;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.Collator;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PdfDocument implements DateOrdered, P4PCache.P4PCacheable {

	/**
	 * Key inside mProps under which fromJSON stores the raw "categories" JSON array text.
	 * getCategories parses it from there, so categories survive any path that copies or caches
	 * mProps.
	 */
	private final static String CATEGORIES_PROPS_KEY = "specProp_categories_jsonArray";

	/**
	 * Suffix of the page-1 URL produced by the per-page templates, where "%s" is replaced by "1".
	 */
	public static final String PPD_URL_SUFFIX = ".1.zip";

	public static final String TYPE_PDF = "pdf";
	public static final String TYPE_HTML = "html";

	/**
	 * Integer flags mPageByPage, mAkamai, mDocumentHidden and mLocalIssue below count as set only
	 * when equal to 1.
	 */
	protected int mId;
	protected int mGroupId;
	protected int mPdfSize;
	protected int mParentId;
	protected long mMediaSize;
	protected PdfGroup mGroup;
	/**
	 * Per-document products in JSON order. mSinglePurchaseProductAvailablePerDoc is the one chosen
	 * from them, or null if none is available.
	 */
	protected List<AboProduct> mSinglePurchaseProductsPerDoc;
	protected AboProduct mSinglePurchaseProductAvailablePerDoc;
	/**
	 * Free-form server properties, plus the categories entry, read through getProperty.
	 */
	protected HashMap<String, String> mProps;
	protected String mFiletype;
	protected String mReleaseDateFullStr;
	protected String mCompression;
	protected String mIssueZip;

	protected String mIssueZipPhone;
	/**
	 * A value of -1 means no phone-specific zip size was supplied. The tablet size below works the
	 * same way.
	 */
	protected int mPdfSizePhone = -1;

	protected String mIssueZipTablet;
	protected int mPdfSizeTablet = -1;

	protected String mName;
	protected Date mPdfUpdate;
	protected Date mMediaJsonUpdate;
	protected Date mMediaUpdate;
	protected Date mReleaseDateFull;
	/**
	 * The epoch, Date(0), is the "no end date" marker that getEndDate turns into null.
	 */
	protected Date mEndDateFull;
	protected int mYear;
	protected int mMonth;
	protected boolean mHasMedia;

	/**
	 * Lazily filled by getCategories from mProps and never serialized. A restored or copied
	 * document rebuilds it on first use.
	 */
	protected int mCategories[];
	protected int mPageByPage;
	protected int mPages;
	protected int mAkamai = 0;
	protected int mDocumentHidden = 0;
	protected String mCustomCover = "";
	protected int mLocalIssue = 0;

	protected String mTags;

	protected String mIssueId;

	protected JSONObject mIssueZips;

	/**
	 * A single static policy shared by all documents. When set, getPdfSize, getIssueZip and every
	 * URL built from getIssueZip go through it. The *Default getters bypass it.
	 */
	private static PdfDocumentZipPackagePolicy mZipPolicy;

	public static boolean hasZipPackagePolicy() {
		return mZipPolicy != null;
	}

	public static void setZipPackagePolicy(PdfDocumentZipPackagePolicy z) {
		mZipPolicy = z;
	}

	public interface PdfDocumentZipPackagePolicy {
		int getPdfSize(PdfDocument document);

		String getIssueZip(PdfDocument document);
	}

	/**
	 * Package-private constructor that binds the group up front. The public one leaves mGroup
	 * null, and getGroup then looks the group up lazily by mGroupId.
	 */
	PdfDocument(PdfGroup group) {
		initDefaults();
		mGroup = group;
	}

	public PdfDocument() {
		initDefaults();
	}

	/**
	 * Every constructor must run this, because the cache readers and fromJSON append to these
	 * collections without checking for null.
	 */
	private void initDefaults() {
		mSinglePurchaseProductsPerDoc = new ArrayList<AboProduct>(1);
		mSinglePurchaseProductAvailablePerDoc = null;
		mProps = new HashMap<String, String>(1);
	}

	/**
	 * sdf parses timestamp fields. rsdf parses the release date, which has only a two-digit year.
	 * Both are shared statics.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	protected static SimpleDateFormat rsdf = new SimpleDateFormat("dd/MM/yy");
	/**
	 * Shared calendar used to split the release date into year and month. Calendar.MONTH is
	 * zero-based, so January gives 0.
	 */
	private static Calendar mCalendar = Calendar.getInstance();

	/**
	 * Newest first, because the arguments are compared in reverse order. Both release dates must
	 * be non-null.
	 */
	public static Comparator<PdfDocument> RELEASE_DATE_COMPARATOR = new Comparator<PdfDocument>() {
		@Override
		public int compare(PdfDocument o1, PdfDocument o2) {
			return o2.getReleaseDateFull().compareTo(o1.getReleaseDateFull());
		}
	};

	public static Comparator<PdfDocument> DOCUMENT_ID_COMPARATOR = new Comparator<PdfDocument>() {
		@Override
		public int compare(PdfDocument o1, PdfDocument o2) {
			return o1.mId - o2.mId;
		}
	};

	public static Comparator<PdfDocument> DOCUMENT_NAME_COMPARATOR = new Comparator<PdfDocument>() {
		Collator collator = TextUtils.getDefaultCollator();

		@Override
		public int compare(PdfDocument o1, PdfDocument o2) {
			return collator.compare(o1.getName(), o2.getName());
		}
	};

	/**
	 * Calls getGroup, so it can trigger the lazy group lookup for each document compared.
	 */
	public static Comparator<PdfDocument> DOCUMENT_GROUPNAME_COMPARATOR = new Comparator<PdfDocument>() {
		Collator collator = TextUtils.getDefaultCollator();

		@Override
		public int compare(PdfDocument o1, PdfDocument o2) {
			return collator.compare(o1.getGroup().getName(), o2.getGroup().getName());
		}
	};

	public boolean isTypePdf() {
		return mFiletype.equals(TYPE_PDF);
	}

	public boolean isTypeHtml() {
		return mFiletype.equals(TYPE_HTML);
	}

	/**
	 * Returns a copy whose release date and string are replaced. If the string does not parse as
	 * dd/MM/yy, the copy keeps the source's release Date but still takes the new string.
	 */
	public PdfDocument cloneWithDate(String releaseDateFullStr) {
		PdfDocument d1 = new PdfDocument();
		d1.copyFrom(this);
		d1.mReleaseDateFullStr = releaseDateFullStr;
		try {
			d1.mReleaseDateFull = rsdf.parse(releaseDateFullStr);
		} catch (Throwable ignore) {

		}
		return d1;
	}

	public static PdfDocument createWithData(int docId, int parentId, int groupId, String filetype,
			long mediaSize, String pdfUpdate, String mediaJsonUpdate,
			String releaseDateFullStr,
			String compression,
			boolean hasMedia, String mediaUpdate,
			int pdfSize,
			String issueZip,
			String name) throws ParseException {

		// Delegates to the full overload with an empty issue id.
		return createWithData(docId, parentId, groupId, "", filetype,
				mediaSize, pdfUpdate, mediaJsonUpdate,
				releaseDateFullStr,
				compression,
				hasMedia, mediaUpdate,
				pdfSize,
				issueZip,
				name);
	}

	public static PdfDocument createWithData(int docId, int parentId, int groupId, String issueId,
																																	String filetype,
																																	long mediaSize, String pdfUpdate, String mediaJsonUpdate,
																																	String releaseDateFullStr,
																																	String compression,
																																	boolean hasMedia, String mediaUpdate,
																																	int pdfSize,
																																	String issueZip,
																																	String name) throws ParseException {
		// The release date must match dd/MM/yy. The three update strings must match yyyy-MM-dd
		// HH:mm:ss. Any mismatch throws ParseException and no document is returned.
		PdfDocument d = new PdfDocument();
		d.mId = docId;
		d.mParentId = parentId;
		d.mGroupId = groupId;
		d.mPdfSize = pdfSize;
		d.mReleaseDateFullStr = releaseDateFullStr;

		d.mReleaseDateFull = rsdf.parse(releaseDateFullStr);
		d.mPdfUpdate = sdf.parse(pdfUpdate);

		// Calendar is mutable and shared across instances, so setTime and the two reads are done
		// under one lock.
		synchronized (mCalendar) {
			mCalendar.setTime(d.mReleaseDateFull);
			d.mYear = mCalendar.get(Calendar.YEAR);
			d.mMonth = mCalendar.get(Calendar.MONTH);
		}

		d.mMediaSize = mediaSize;
		d.mFiletype = filetype;
		d.mCompression = compression;
		d.mIssueZip = issueZip;
		d.mMediaJsonUpdate = sdf.parse(mediaJsonUpdate);
		d.mMediaUpdate = sdf.parse(mediaUpdate);
		d.mHasMedia = hasMedia;
		d.mName = name;

		// Fields that are not parameters get the same neutral defaults fromJSON uses: no cover
		// override, epoch end date, and no per-build zips.
		d.mCustomCover = "";
		d.mEndDateFull = new Date(0);
		d.mIssueId = issueId;
		d.mIssueZips = null;

		return d;
	}

	/**
	 * Linear scan over the lazily parsed categories. An empty category list always yields false.
	 */
	public boolean hasCategory(int catId) {
		int[] cats = getCategories();
		for (int cI = 0; cI < cats.length; ++cI) {
			if (cats[cI] == catId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * required counts down once for every equal pair between the two arrays, and the method
	 * returns true as soon as it reaches zero. Example: cats [1,4,7] and catIds [4,7] go 2, then
	 * 1, then 0, so the result is true. An empty catIds never reaches the zero check and returns
	 * false.
	 */
	public boolean hasCategories(int[] catIds) {
		int[] cats = getCategories();
		int required = catIds.length;
		for (int cI = 0; cI < cats.length; ++cI) {
			for (int cI1 = 0; cI1 < catIds.length; ++cI1) {
				if (cats[cI] == catIds[cI1]) {
					--required;
					if (required == 0) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Compares product ids case-insensitively, and only against this document's own products that
	 * are currently available. The group's products are not consulted.
	 */
	public boolean isInSinglePurchaseProducts(AboProduct p) {
		if (p == null) {
			return false;
		}
		List<AboProduct> list = mSinglePurchaseProductsPerDoc;
		if (list != null) {
			for (AboProduct a : list) {
				if (a.isAvailable() && a.getProductId().equalsIgnoreCase(p.getProductId())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Parses once and caches the result. A missing key yields an empty array. Any parse error is
	 * swallowed and also cached as an empty array, so a bad value is not retried.
	 */
	public int[] getCategories() {
		try {
			if (mCategories == null) {
				String categoriesString = getProperty(CATEGORIES_PROPS_KEY);
				if (categoriesString == null) {
					mCategories = new int[0];
				} else {
					JSONArray j = new JSONArray(categoriesString);
					mCategories = new int[j.length()];
					for (int i = 0; i < j.length(); ++i) {
						mCategories[i] = j.getInt(i);
					}
				}
			}
		} catch (Throwable ignore) {
			mCategories = new int[0];
		}
		return mCategories;
	}

	public String getProperty(String key) {
		return mProps.get(key);
	}

	/**
	 * A non-empty custom cover URL wins over the templates. The templates receive group id, doc id
	 * and doc id again, in that order.
	 */
	public String getCoverUrl(boolean big) {
		if (mCustomCover != null && mCustomCover.length() > 0) {
			return mCustomCover;
		}
		if (big) {
			return String.format(C.get.COVER_BIG_URL_TEMPLATE, mGroupId, mId, mId);
		}
		return String.format(C.get.COVER_SMALL_URL_TEMPLATE, mGroupId, mId, mId);
	}

	//cache
	@Override
	public void p4pCacheSerialize(DataOutput dos) throws IOException {
		// Only version 10 is accepted back by p4pCacheDeserialize. Changing any write below
		// requires bumping this value and the reader together.
		final int CACHE_VERSION = 10;
		dos.writeInt(CACHE_VERSION);

		dos.writeInt(mId);
		dos.writeInt(mGroupId);
		dos.writeInt(mPdfSize);
		dos.writeInt(mParentId);
		dos.writeLong(mMediaSize);

		// Products are written with their own cache format. Their count comes first so the reader
		// knows how many to rebuild.
		int sCount = mSinglePurchaseProductsPerDoc.size();
		dos.writeInt(sCount);
		for (int i = 0; i < sCount; ++i) {
			mSinglePurchaseProductsPerDoc.get(i).p4pCacheSerialize(dos);
		}
		// writeUTF rejects null, so mFiletype, mCompression, mName and mCustomCover must be set.
		// The four Dates below must also be non-null.
		dos.writeUTF(mFiletype);
		// "nUlL" is the sentinel that lets a null release-date string round-trip, since an empty
		// string would be ambiguous.
		dos.writeUTF(mReleaseDateFullStr == null ? "nUlL" : mReleaseDateFullStr);
		dos.writeUTF(mCompression);

		dos.writeUTF(mIssueZip == null ? "" : mIssueZip);

		dos.writeUTF(mName);
		dos.writeLong(mPdfUpdate.getTime());
		dos.writeLong(mMediaJsonUpdate.getTime());
		dos.writeLong(mMediaUpdate.getTime());
		dos.writeLong(mReleaseDateFull.getTime());
		dos.writeInt(mYear);
		dos.writeInt(mMonth);

		dos.writeInt(mPages);//pagesCount
		dos.writeInt(mPageByPage);
		dos.writeBoolean(mHasMedia);

		dos.writeInt(mAkamai);
		dos.writeInt(mDocumentHidden);

		Set<Map.Entry<String, String>> entries = mProps.entrySet();
		dos.writeInt(entries.size());//mProps count
		for (Map.Entry<String, String> e : entries) {
			dos.writeUTF(e.getKey());
			dos.writeUTF(e.getValue());
		}

		dos.writeUTF(mCustomCover);

		dos.writeLong(mEndDateFull.getTime());

		// The optional strings from here on are written as "" when null, and the reader maps ""
		// back to null.
		if (mIssueZipPhone == null) {
			dos.writeUTF("");
		} else {
			dos.writeUTF(mIssueZipPhone);
		}
		dos.writeInt(mPdfSizePhone);
		if (mIssueZipTablet == null) {
			dos.writeUTF("");
		} else {
			dos.writeUTF(mIssueZipTablet);
		}
		dos.writeInt(mPdfSizeTablet);

		dos.writeInt(mLocalIssue);

		if (mTags == null) {
			dos.writeUTF("");
		} else {
			dos.writeUTF(mTags);
		}
		if (mIssueId == null) {
			dos.writeUTF("");
		} else {
			dos.writeUTF(mIssueId);
		}
		if (mIssueZips == null) {
			dos.writeUTF("");
		} else {
			dos.writeUTF(mIssueZips.toString());
		}
	}

	@Override
	public void p4pCacheDeserialize(DataInput dis) throws Throwable {

		int ver = dis.readInt();

		// Any version other than 10 falls through to the old-structure exception, so the caller
		// can discard the entry.
		if (ver == 10) {
			mId = dis.readInt();
			mGroupId = dis.readInt();
			mPdfSize = dis.readInt();
			mParentId = dis.readInt();
			mMediaSize = dis.readLong();

			int sCount = dis.readInt();
			for (int i = 0; i < sCount; ++i) {
				// Products are rebuilt with the current mGroup, which may still be null at this
				// point. They are appended to the list created by initDefaults.
				AboProduct product = new AboProduct(mGroup, this);
				product.p4pCacheDeserialize(dis);
				mSinglePurchaseProductsPerDoc.add(product);
				// Picks the first available product. Unlike fromJSON, this does not re-apply the
				// free-issue preference, so it relies on the order in which the products were
				// cached.
				if (mSinglePurchaseProductAvailablePerDoc == null && product.isAvailable()) {
					mSinglePurchaseProductAvailablePerDoc = product;
				}
			}
			mFiletype = dis.readUTF();
			mReleaseDateFullStr = dis.readUTF();
			if (mReleaseDateFullStr.equals("nUlL")) {
				mReleaseDateFullStr = null;
			}
			mCompression = dis.readUTF();

			// An empty zip name stays "" here. It is not converted to null like the phone, tablet,
			// tags and issue fields.
			mIssueZip = dis.readUTF();

			mName = dis.readUTF();
			mPdfUpdate = new Date(dis.readLong());
			mMediaJsonUpdate = new Date(dis.readLong());
			mMediaUpdate = new Date(dis.readLong());
			mReleaseDateFull = new Date(dis.readLong());
			mYear = dis.readInt();
			mMonth = dis.readInt();

			mPages = dis.readInt();
			mPageByPage = dis.readInt();
			mHasMedia = dis.readBoolean();
			mAkamai = dis.readInt();

			mDocumentHidden = dis.readInt();

			int propsCount = dis.readInt();
			String k;
			String v;
			for (int pI = 0; pI < propsCount; ++pI) {
				k = dis.readUTF();
				v = dis.readUTF();
				// Restores the categories entry as well, because it lives in mProps.
				mProps.put(k, v);
			}
			mCustomCover = dis.readUTF();
			mEndDateFull = new Date(dis.readLong());

			mIssueZipPhone = dis.readUTF();
			if (mIssueZipPhone.equals("")) {
				mIssueZipPhone = null;
			}

			mPdfSizePhone = dis.readInt();

			mIssueZipTablet = dis.readUTF();
			if (mIssueZipTablet.equals("")) {
				mIssueZipTablet = null;
			}

			mPdfSizeTablet = dis.readInt();

			mLocalIssue = dis.readInt();

			mTags = dis.readUTF();
			if (mTags.equals("")) {
				mTags = null;
			}
			mIssueId = dis.readUTF();
			if (mIssueId.equals("")) {
				mIssueId = null;
			}
			String issueZipAsString = dis.readUTF();
			// A stored string that no longer parses as JSON leaves mIssueZips null instead of
			// failing the whole read.
			if (issueZipAsString == null || issueZipAsString.equals("")) {
				mIssueZips = null;
			} else {
				try {
					mIssueZips = new JSONObject(issueZipAsString);
				} catch (Throwable ignore) {
					mIssueZips = null;
				}
			}
			return;
		}

		throw P4PCache.CACHED_OLD_STRUCTURE_EX;
	}

	private static final int P4P_CACHE_VERSION = 10;

	/**
	 * Uses a different field order from p4pCacheSerialize and omits products, properties, pages,
	 * page-by-page and the Akamai flag. The two formats cannot be read with each other's reader.
	 */
	public void serialize(DataOutput dos) throws IOException {

		dos.writeInt(P4P_CACHE_VERSION);

		dos.writeInt(mId);
		dos.writeInt(mGroupId);
		dos.writeInt(mParentId);
		dos.writeInt(mPdfSize);
		dos.writeLong(mReleaseDateFull.getTime());

		dos.writeLong(mPdfUpdate.getTime());
		dos.writeLong(mMediaSize);
		dos.writeUTF(mFiletype);
		dos.writeUTF(mCompression);

		// A null zip name is written as "", and deserialize reads it back as "", not null.
		dos.writeUTF(mIssueZip == null ? "" : mIssueZip);

		dos.writeLong(mMediaJsonUpdate.getTime());
		dos.writeLong(mMediaUpdate.getTime());
		dos.writeBoolean(mHasMedia);
		dos.writeUTF(mName);

		dos.writeInt(mDocumentHidden);
		dos.writeUTF(mCustomCover);
		dos.writeLong(mEndDateFull.getTime());

		if (mIssueZipPhone == null) {
			dos.writeUTF("");
		} else {
			dos.writeUTF(mIssueZipPhone);
		}
		dos.writeInt(mPdfSizePhone);
		if (mIssueZipTablet == null) {
			dos.writeUTF("");
		} else {
			dos.writeUTF(mIssueZipTablet);
		}
		dos.writeInt(mPdfSizeTablet);

		dos.writeInt(mLocalIssue);

		if (mTags == null) {
			dos.writeUTF("");
		} else {
			dos.writeUTF(mTags);
		}
		if (mIssueId == null) {
			dos.writeUTF("");
		} else {
			dos.writeUTF(mIssueId);
		}

		if (mIssueZips == null) {
			dos.writeUTF("");
		} else {
			dos.writeUTF(mIssueZips.toString());
		}
	}

	/**
	 * Reads any version and fills fields added in later versions only when ver is high enough.
	 * Older data gets defaults: epoch end date, -1 sizes, null zips. The version is not checked
	 * against an upper bound.
	 */
	public static PdfDocument deserialize(DataInput dis) throws IOException {
		PdfDocument p = new PdfDocument();

		int ver = dis.readInt();

		p.mId = dis.readInt();
		p.mGroupId = dis.readInt();
		p.mParentId = dis.readInt();
		p.mPdfSize = dis.readInt();
		p.mReleaseDateFull = new Date(dis.readLong());
		p.mPdfUpdate = new Date(dis.readLong());
		// Year and month are not stored in this format. They are recomputed from the release date
		// under the shared calendar lock.
		synchronized (mCalendar) {
			mCalendar.setTime(p.mReleaseDateFull);
			p.mYear = mCalendar.get(Calendar.YEAR);
			p.mMonth = mCalendar.get(Calendar.MONTH);
		}//eof sync

		p.mMediaSize = dis.readLong();
		p.mFiletype = dis.readUTF();
		p.mCompression = dis.readUTF();
		p.mIssueZip = dis.readUTF();
		p.mMediaJsonUpdate = new Date(dis.readLong());
		p.mMediaUpdate = new Date(dis.readLong());
		p.mHasMedia = dis.readBoolean();
		p.mName = dis.readUTF();

		// A version below 4 leaves mCustomCover at its field default "". A version below 3 leaves
		// mDocumentHidden at 0.
		if (ver >= 3) {
			p.mDocumentHidden = dis.readInt();
		}
		if (ver >= 4) {
			p.mCustomCover = dis.readUTF();
		}
		if (ver >= 5) {
			p.mEndDateFull = new Date(dis.readLong());
		} else {
			p.mEndDateFull = new Date(0);
		}

		if (ver >= 6) {

			p.mIssueZipPhone = dis.readUTF();
			if (p.mIssueZipPhone.equals("")) {
				p.mIssueZipPhone = null;
			}

			p.mPdfSizePhone = dis.readInt();

			p.mIssueZipTablet = dis.readUTF();
			if (p.mIssueZipTablet.equals("")) {
				p.mIssueZipTablet = null;
			}

			p.mPdfSizeTablet = dis.readInt();
		} else {
			p.mIssueZipPhone = null;
			p.mPdfSizePhone = -1;

			p.mIssueZipTablet = null;
			p.mPdfSizeTablet = -1;
		}

		if (ver >= 7) {
			p.mLocalIssue = dis.readInt();
		}

		if (ver >= 8) {
			p.mTags = dis.readUTF();
			if (p.mTags.equals("")) {
				p.mTags = null;
			}
		}

		if (ver >= 9) {
			p.mIssueId = dis.readUTF();
			if (p.mIssueId.equals("")) {
				p.mIssueId = null;
			}
		}

		if (ver >= 10) {
			String issueZipAsString = dis.readUTF();
			if (issueZipAsString == null || issueZipAsString.equals("")) {
				p.mIssueZips = null;
			} else {
				try {
					p.mIssueZips = new JSONObject(issueZipAsString);
				} catch (Throwable ignore) {
					p.mIssueZips = null;
				}
			}
		}

		return p;
	}

	/**
	 * Required keys (id, groupId, filetype, media_size, compression, hasMedia, pdf_size) throw
	 * JSONException when missing. Optional dates fall back to the epoch, parentId falls back to
	 * -1, and other keys fall back to opt* defaults.
	 */
	public static PdfDocument fromJSON(JSONObject json, PdfGroup parentGroup, PdfPlaces s) throws JSONException {
		PdfDocument doc = new PdfDocument();
		doc.mGroup = parentGroup;
		doc.mId = json.getInt("id");
		doc.mGroupId = json.getInt("groupId");

		doc.mFiletype = json.getString("filetype");
		doc.mMediaSize = json.getInt("media_size");

		try {
			doc.mPdfUpdate = sdf.parse(json.getString("pdf_update"));
		} catch (Exception e) {
			doc.mPdfUpdate = new Date(0);
		}

		try {
			doc.mMediaJsonUpdate = sdf.parse(json.getString("media_json_update"));
		} catch (Exception e) {
			doc.mMediaJsonUpdate = new Date(0);
		}

		try {
			doc.mParentId = json.getInt("parentId");
		} catch (Exception e) {
			doc.mParentId = -1;
		}

		// If release_date_full is missing or unparsable, the date is borrowed from the parent
		// document found in the parent group's parent group. If that lookup fails too, the epoch
		// is used, formatted back into dd/MM/yy.
		try {
			doc.mReleaseDateFullStr = json.getString("release_date_full");
			doc.mReleaseDateFull = rsdf.parse(doc.mReleaseDateFullStr);
		} catch (Exception e) {
			try {
				PdfGroup group = parentGroup.getParentGroup();
				PdfDocument parentDoc = group.getDocumentById(doc.getParentId());
				doc.mReleaseDateFullStr = parentDoc.getReleaseDateFullStr();
				doc.mReleaseDateFull = parentDoc.getReleaseDateFull();
			} catch (Exception e1) {
				doc.mReleaseDateFull = new Date(0);
				doc.mReleaseDateFullStr = rsdf.format(doc.mReleaseDateFull);
			}
		}

		mCalendar.setTime(doc.mReleaseDateFull);
		doc.mYear = mCalendar.get(Calendar.YEAR);
		doc.mMonth = mCalendar.get(Calendar.MONTH);

		doc.mCompression = json.getString("compression");
		doc.mHasMedia = json.getBoolean("hasMedia");

		try {
			doc.mMediaUpdate = sdf.parse(json.getString("media_update"));
		} catch (Exception e) {
			doc.mMediaUpdate = new Date(0);
		}

		doc.mPdfSize = json.getInt("pdf_size");

		// optString without a default yields "" when the key is absent. The phone and tablet names
		// pass null explicitly, so they stay null.
		doc.mIssueZip = json.optString("issue_zip");

		doc.mPdfSizePhone = json.optInt("issue_zip_phone_size", -1);
		doc.mIssueZipPhone = json.optString("issue_zip_phone", null);

		doc.mPdfSizeTablet = json.optInt("issue_zip_tablet_size", -1);
		doc.mIssueZipTablet = json.optString("issue_zip_tablet", null);

		if (json.has("name")) {
			doc.mName = json.getString("name");
		}
		// A missing or empty name falls back to the group's name. parentGroup must therefore be
		// non-null here.
		if (doc.mName == null || doc.mName.length() == 0) {
			doc.mName = parentGroup.getName();
		}

		doc.mPages = json.optInt("pages", 0);

		try {
			doc.mPageByPage = json.getInt("pageByPage");
		} catch (Exception e) {
			doc.mPageByPage = 0;
		}

		doc.mAkamai = json.optInt("akamai", 0);
		doc.mDocumentHidden = json.optInt("hidden", 0);
		doc.mCustomCover = json.optString("cover", "");
		doc.mLocalIssue = json.optInt("is_local_issue", 0);

		JSONArray jsonProducts = json.optJSONArray("products");
		if (jsonProducts != null) {
			int iL = jsonProducts.length();
			for (int iI = 0; iI < iL; ++iI) {
				AboProduct p = AboProduct.fromJSON(jsonProducts.getJSONObject(iI), doc);

				doc.mSinglePurchaseProductsPerDoc.add(p);

				// The first available product is chosen, but any later product that is an
				// available free-issue product replaces it. Example: products A (available), B
				// (available), C (free, available) give C. Products A (unavailable) and B
				// (available) give B.
				if (doc.mSinglePurchaseProductAvailablePerDoc == null && p.isAvailable()) {
					doc.mSinglePurchaseProductAvailablePerDoc = p;
				} else {
					if (p.isFreeIssueProduct()) {//free issue -> is prioritized
						if (p.isAvailable()) {
							doc.mSinglePurchaseProductAvailablePerDoc = p;
						}
					}
				}
			}
		}

		JSONObject jsonProperties = json.optJSONObject("properties");
		if (jsonProperties != null) {
			final Iterator<?> keys = jsonProperties.keys();
			while (keys.hasNext()) {
				String key = keys.next().toString();
				doc.mProps.put(key, jsonProperties.getString(key));
			}
		}
		// Categories are stored as JSON text in mProps, not parsed here. getCategories parses them
		// later.
		JSONArray jsonCategories = json.optJSONArray("categories");
		if (jsonCategories != null) {
			doc.mProps.put(CATEGORIES_PROPS_KEY, jsonCategories.toString());
		}


		// Registers the document before the end date, tags, issue id and issue_zips fields below
		// are filled.
		s.addDocumentForLookup(doc);

		try {
			// The server sends seconds, so the value is multiplied by 1000. Example: 60 becomes
			// Date(60000).
			doc.mEndDateFull = new Date(json.getLong("end_date_full_ts") * 1000);
		} catch (Exception e) {
			doc.mEndDateFull = new Date(0);
		}

		// Tags and issue id become "" rather than null when the keys are absent.
		doc.mTags = json.optString("tags");
		doc.mIssueId = json.optString("issue");
		doc.mIssueZips = json.optJSONObject("issue_zips");

		return doc;
	}

	/**
	 * The products list and properties map go into new containers, so adding to the copy leaves
	 * the source's containers untouched. Dates, the group, products and mIssueZips are shared
	 * references. mCategories is not copied and is rebuilt from the copied properties.
	 */
	protected void copyFrom(PdfDocument d) {
		mId = d.mId;
		mGroupId = d.mGroupId;
		mMediaSize = d.mMediaSize;

		mPdfSize = d.mPdfSize;
		mPdfSizePhone = d.mPdfSizePhone;
		mPdfSizeTablet = d.mPdfSizeTablet;
		mParentId = d.mParentId;

		mGroup = d.mGroup;

		mFiletype = d.mFiletype;
		mReleaseDateFullStr = d.mReleaseDateFullStr;
		mCompression = d.mCompression;

		mIssueZip = d.mIssueZip;

		mIssueZipPhone = d.mIssueZipPhone;
		mIssueZipTablet = d.mIssueZipTablet;

		mPdfUpdate = d.mPdfUpdate;
		mMediaJsonUpdate = d.mMediaJsonUpdate;
		mMediaUpdate = d.mMediaUpdate;
		mReleaseDateFull = d.mReleaseDateFull;
		mYear = d.mYear;
		mMonth = d.mMonth;
		mHasMedia = d.mHasMedia;
		mName = d.mName;
		mPageByPage = d.mPageByPage;
		mPages = d.mPages;

		mSinglePurchaseProductAvailablePerDoc = d.mSinglePurchaseProductAvailablePerDoc;
		mSinglePurchaseProductsPerDoc = new ArrayList<AboProduct>(d.mSinglePurchaseProductsPerDoc);

		mProps = new HashMap<String, String>(d.mProps);
		mAkamai = d.mAkamai;

		mCustomCover = d.mCustomCover;
		mEndDateFull = d.mEndDateFull;
		mDocumentHidden = d.mDocumentHidden;

		mLocalIssue = d.mLocalIssue;
		mTags = d.mTags;

		mIssueId = d.mIssueId;
		mIssueZips = d.mIssueZips;
	}

	/**
	 * A version key that changes whenever any of the three update times changes. Example:
	 * millisecond times 100, 20 and 3 give "123".
	 */
	public String getFileVersion() {
		long v = mPdfUpdate.getTime();
		v = mMediaJsonUpdate.getTime() + v;
		v = mMediaUpdate.getTime() + v;
		return Long.toString(v);
	}

	/**
	 * Returns null when the document is not flagged for Akamai or the main JSON is not loaded yet.
	 * Otherwise it appends company, group, document and zip name to the Akamai base URL, so the
	 * base is expected to end with a slash.
	 */
	public String getPdfZipAkamiUrl() {
		if (!isOnAkamai()) {
			return null;
		}
		MainJSON m = App.get().getState().getMainJSON();
		if (m == null) {
			return null;
		}

		String baseUrl = m.getAkamaiUrl();

		baseUrl += String.format("published/company/%d/pdfplace/%d/files/%d/%s",
				m.getCompanyId(),
				mGroupId,
				mId,
				getIssueZip()
		);

		return baseUrl;
	}

	public String getPdfAkamaiZipPPDUrlTemplate() {
		if (!isOnAkamai()) {
			return null;
		}

		MainJSON m = App.get().getState().getMainJSON();
		if (m == null) {
			return null;
		}

		String fileName = getIssueZip();

		// Drops the last four characters, expected to be ".zip", and inserts a "%s" page slot.
		// Example: "issue.zip" becomes "issue.%s.zip", and page 1 then gives "issue.1.zip". A name
		// shorter than four characters throws.
		fileName = fileName.substring(0, fileName.length() - 4) + ".%s.zip";

		String baseUrl = m.getAkamaiUrl();
		if (baseUrl == null) {
			return null;
		}

		baseUrl += String.format("published/company/%d/pdfplace/%d/files/%d/%s",
				m.getCompanyId(),
				mGroupId,
				mId,
				fileName
		);

		return baseUrl;
	}

	/**
	 * Fills the "%s" left by the template with the page number. Returns null whenever the template
	 * is null.
	 */
	public String getPdfAkamaiZipUrlForPage(int pageNo) {
		String baseUrl = getPdfAkamaiZipPPDUrlTemplate();
		if (baseUrl == null) {
			return null;
		}

		baseUrl = String.format(baseUrl, Integer.toString(pageNo));

		return baseUrl;
	}

	public String getPreviewDirName() {
		return Integer.toString(mId) + ".preview.zip";
	}

	public String getDirName() {
		return Integer.toString(mId);
	}

	public String getEvQueueZipDirEvent() {
		return ZipDir.getEvQueueZipDirEvent(getId());
	}

	public String getPdfZipUrl() {
		String uUrl;

		String fileName = getIssueZip();

		uUrl = String.format(C.get.DOC_ZIP_URL_TEMPLATE,//format string
				mGroupId,
				mId,
				fileName
		);
		return uUrl;
	}

	/**
	 * Same ".zip" to ".%s.zip" rewrite as the Akamai variant, applied to the name produced by
	 * DOC_ZIP_URL_TEMPLATE. getPdfZipUrlForPage fills in the page.
	 */
	public String getPdfZipPPDUrlTemplate() {
		String uUrl;

		String fileName = getIssueZip();
		fileName = fileName.substring(0, fileName.length() - 4) + ".%s.zip";

		uUrl = String.format(C.get.DOC_ZIP_URL_TEMPLATE,//format string
				mGroupId,
				mId,
				fileName
		);

		return uUrl;
	}

	public String getPdfZipUrlForPage(int pageNo) {
		String uUrl = getPdfZipPPDUrlTemplate();
		uUrl = String.format(uUrl, Integer.toString(pageNo));
		return uUrl;
	}

	/**
	 * Uses mIssueZip directly, so the zip package policy does not affect preview URLs.
	 */
	public String getPdfPreviewZipUrl() {
		String uUrl;
		uUrl = String.format(C.get.DOC_ZIP_URL_TEMPLATE,//format string
				mGroupId,
				mId,
				mIssueZip + ".preview.zip"
		);
		return uUrl;
	}

	/**
	 * Appends to the full Akamai zip URL. Example: ".../issue.zip" becomes
	 * ".../issue.zip.preview.zip".
	 */
	public String getPdfPreviewZipAkamaiUrl() {

		String baseUrl = getPdfZipAkamiUrl();
		if (baseUrl == null) {
			return null;
		}

		return baseUrl + ".preview.zip";
	}

	/**
	 * Matches the page-1 URL with or without a query string. Example: ".../issue.1.zip?x=1"
	 * matches, ".../issue.11.zip" does not.
	 */
	public static boolean isPPDUrlFirstPageUrl(String url) {
		return url != null && (url.endsWith(PPD_URL_SUFFIX) || url.contains(PPD_URL_SUFFIX + "?"));
	}

	public String getName() {
		return mName;
	}

	public int getId() {
		return mId;
	}

	public int getPdfSize() {
		if (mZipPolicy == null) {
			return mPdfSize;
		} else {
			return mZipPolicy.getPdfSize(this);
		}
	}

	public int getPdfSizeDefault() {
		return mPdfSize;
	}

	public int getPdfSizePhone() {
		return mPdfSizePhone;
	}

	public int getPdfSizeTablet() {
		return mPdfSizeTablet;
	}

	public int getPagesCount() {
		return mPages;
	}

	public Date getPdfUpdate() {
		return mPdfUpdate;
	}

	public Date getMediaJsonUpdate() {
		return mMediaJsonUpdate;
	}

	public Date getMediaUpdate() {
		return mMediaUpdate;
	}

	public boolean isLocalIssue() {
		return mLocalIssue == 1;
	}

	public Date getReleaseDateFull() {
		return mReleaseDateFull;
	}

	public String getReleaseDateFullStr() {
		return mReleaseDateFullStr;
	}

	@Override
	public int getYear() {
		return mYear;
	}

	@Override
	public int getMonth() {
		return mMonth;
	}

	public String getFiletype() {
		return mFiletype;
	}

	public boolean getFlagPageByPage() {
		return mPageByPage == 1;
	}

	public boolean getFlagHasMedia() {
		return mHasMedia;
	}

	public String getPageThumbUrl(int pageIndex) {
		return String.format(C.get.PAGE_THUMB_URL_TEMPLATE, mGroupId, mId, mId, pageIndex);
	}

	public String getCompression() {
		return mCompression;
	}

	public String getCoverVersion() {
		if (mPdfUpdate == null) {
			return "";
		}
		return Long.toString(mPdfUpdate.getTime());
	}

	/**
	 * Resolves the group from the global PdfPlaces on first use and caches it. It can remain null
	 * if no group has that id.
	 */
	public PdfGroup getGroup() {
		if (mGroup == null) {
			mGroup = App.get().getState().getPdfPlaces().findGroupById(mGroupId);
		}
		return mGroup;
	}

	public String getIssueZip() {
		if (mZipPolicy == null) {
			return mIssueZip;
		} else {
			return mZipPolicy.getIssueZip(this);
		}
	}

	public String getIssueZipDefault() {
		return mIssueZip;
	}

	public String getIssueZipPhone() {
		return mIssueZipPhone;
	}

	public String getIssueZipTablet() {
		return mIssueZipTablet;
	}

	public long getMediaSize() {
		return mMediaSize;
	}

	public List<PdfDocument> asList() {
		List<PdfDocument> l = new ArrayList<>();
		l.add(this);
		return l;
	}

	public int getGroupId() {
		return mGroupId;
	}

	/**
	 * A negative parent id, -1 when fromJSON found none, marks a top-level document, which then
	 * acts as its own parent.
	 */
	public int getParentIdOrSelfId() {
		if (mParentId < 0) {
			return mId;
		}
		return mParentId;
	}

	public int getParentId() {
		return mParentId;
	}

	public boolean isOnAkamai() {
		return mAkamai == 1;
	}

	public List<AboProduct> getSinglePurchaseProducts() {
		List<AboProduct> ret = new ArrayList<>();
		List<AboProduct> singlePurchaseProducts = mSinglePurchaseProductsPerDoc;
		if (singlePurchaseProducts != null) {
			for (AboProduct singlePurchaseProduct : singlePurchaseProducts) {
				ret.add(singlePurchaseProduct);
			}
		}
		return ret;
	}

	/**
	 * Reads mGroup directly rather than through getGroup, so mGroup must already be set.
	 */
	public boolean isLatestDocFromGroup() {
		PdfDocument latest = mGroup.getLatestDoc();
		if (latest == null) {
			return false;
		}
		return mGroup.getLatestDoc().getId() == getId();
	}

	/**
	 * Only an available SINGLE_PURCHASE group product whose id equals p's id, ignoring case, and
	 * whose whole id also matches the formatted release date as a regex counts.
	 */
	public boolean isInSinglePurchaseProductsFromGroup(AboProduct p) {
		if (p == null) {
			return false;
		}
		List<AboProduct> list = mGroup.getProducts();
		String id = SINGLE_PURCHASE_DATE_FORMAT.format(getReleaseDateFull());
		for (AboProduct a : list) {
			if (a.isAvailable() && a.getType() == AboProduct.TYPE.SINGLE_PURCHASE && a.getProductId().equalsIgnoreCase(p.getProductId())
					&& a.getProductId().matches(id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Lookup order: the per-document available product. Otherwise the first available group
	 * single-purchase product whose whole id matches this release date. Otherwise the first
	 * available one whose id does not have the shape of any date-stamped id. Otherwise null.
	 */
	public AboProduct getSinglePurchaseProduct() {
		if (mSinglePurchaseProductAvailablePerDoc != null) {
			return mSinglePurchaseProductAvailablePerDoc;
		}

		List<AboProduct> list = mGroup.getProducts();
		AboProduct latest_available = null;
		String id = SINGLE_PURCHASE_DATE_FORMAT.format(getReleaseDateFull());
		for (AboProduct a : list) {
			if (a.isAvailable() && a.getType() == AboProduct.TYPE.SINGLE_PURCHASE) {
				if (a.getProductId().matches(id)) {
					return a;
				} else if (latest_available == null) {
					if (!a.getProductId().matches(SINGLE_PURCHASE_DATE_PATTERN)) {
						latest_available = a;
					}
				}
			}
		}
		return latest_available;
	}

	public AboProduct getSinglePurchaseProductAvailablePerDoc() {
		return mSinglePurchaseProductAvailablePerDoc;
	}

	/**
	 * Formats the release date into the string that single-purchase product ids are matched
	 * against with String.matches.
	 */
	public static final SimpleDateFormat SINGLE_PURCHASE_DATE_FORMAT =
			new SimpleDateFormat(C.SINGLE_PURCHASE_DATE_FORMAT_PATTERN);

	// the date format pattern with each date letter turned into a digit wildcard
	public static final String SINGLE_PURCHASE_DATE_PATTERN =
			C.SINGLE_PURCHASE_DATE_FORMAT_PATTERN
					.replace("y", "[0-9]")
					.replace("M", "[0-9]")
					.replace("d", "[0-9]");

	public static List<PdfDocument> pdfDocsOnly(List<PdfDocument> list) {
		return filterByFileType(TYPE_PDF, list);
	}

	public static List<PdfDocument> htmlDocsOnly(List<PdfDocument> list) {
		return filterByFileType(TYPE_HTML, list);
	}

	/**
	 * Comparison ignores case, and the original order is kept. Every document must have a non-null
	 * filetype.
	 */
	public static List<PdfDocument> filterByFileType(String filetype, List<PdfDocument> list) {
		List<PdfDocument> filteredList = new ArrayList<>();
		for (int i = 0; i < list.size(); i++) {
			PdfDocument doc = list.get(i);
			if (doc.getFiletype().equalsIgnoreCase(filetype)) {
				filteredList.add(doc);
			}
		}
		return filteredList;
	}

	/**
	 * Example: ids 3 and 5 build "3,5," and the trailing comma is cut to give "3,5". An empty list
	 * gives "".
	 */
	public static String genIssuesIdsCommaSeparatedString(List<PdfDocument> documents) {
		StringBuilder sb = new StringBuilder();
		for (PdfDocument d : documents) {
			sb.append(d.getId());
			sb.append(',');
		}
		if (sb.length() > 0) {
			return sb.substring(0, sb.length() - 1);
		}
		return "";
	}

	/**
	 * Moves mPdfUpdate, which changes getFileVersion and getCoverVersion and so makes the document
	 * appear updated.
	 */
	public void simulatePdfUpdate() {
		mPdfUpdate = DateUtils.getLastRound10minutesDate(new Date());
	}

	@Override
	public String toString() {
		// Live builds fall back to Object's identity string instead of dumping fields.
		if (C.IS_LIVE_BUILD) {
			return super.toString();
		}
		final String name = "PdfDocument [mId=" + mId + ", mGroupId=" + mGroupId + ", mPdfSize=" + mPdfSize + ", " +
				"mParentId=" + mParentId + ", mMediaSize=" + mMediaSize + ", mGroup=" + mGroup + ", " +
				"mSinglePurchaseProductsPerDoc=" + mSinglePurchaseProductsPerDoc + ", mProps=" + mProps + ", mFiletype" +
				"=" + mFiletype + ", mReleaseDateFullStr=" + mReleaseDateFullStr + ", mCompression=" + mCompression + ", " +
				"mIssueZip=" + mIssueZip + ", mName=" + mName + ", mPdfUpdate=" + mPdfUpdate + ", mMediaJsonUpdate=" + mMediaJsonUpdate + ", mMediaUpdate=" + mMediaUpdate + ", mReleaseDateFull=" + mReleaseDateFull + ", mYear=" +
				"" + mYear + ", mMonth=" + mMonth + ", mHasMedia=" + mHasMedia + "]";
		return name;
	}

	@Nullable
	public Date getEndDate() {
		if (mEndDateFull == null || mEndDateFull.getTime() == 0) {
			return null;
		}
		return mEndDateFull;
	}

	/**
	 * The "expire_date" property holds seconds. A missing or non-numeric value yields null.
	 * Example: "60" gives Date(60000).
	 */
	public Date getExpireDate() {
		Date ret;
		try {
			String sExpireDate = getProperty("expire_date");
			if (sExpireDate == null) {
				return null;
			}
			long timestamp = Long.parseLong(sExpireDate);
			timestamp *= 1000;
			ret = new Date(timestamp);
		} catch (Throwable ignore) {
			ret = null;
		}
		return ret;
	}

	public boolean isDocumentHidden() {
		return mDocumentHidden == 1;
	}

	@Override
	public long getTime() {
		return mReleaseDateFull.getTime();
	}

	@Override
	public int getOrderIdx() {
		// Example: mId 5 with mParentId 2 gives -5 + 2000 = 1995. A top-level document with parent
		// -1 gives -mId - 1000.
		return (-mId) + (mParentId * 1000);
	}

	public Date getExpireDate(Date elseDate) {
		Date ret = getExpireDate();
		if (ret == null) {
			return elseDate;
		}
		return ret;
	}

	public String getTags() {
		return mTags;
	}

	/**
	 * Looks only at the product chosen per document, never at group products.
	 */
	public boolean hasFreeIssueProduct() {
		AboProduct p = getSinglePurchaseProductAvailablePerDoc();
		if (p == null) {
			return false;
		}
		return p.isFreeIssueProduct();
	}

	public String getIssueId() {
		return mIssueId;
	}

	public JSONObject getIssueZips() {
		return mIssueZips;
	}
}
