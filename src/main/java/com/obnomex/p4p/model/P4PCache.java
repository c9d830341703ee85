/*
 * Keeps one in-memory copy per data kind in a SparseArray keyed by the int constants below, and
 * persists those copies through the inherited int-keyed string and binary store. Readers check
 * memory first, then parse the stored form and cache the result; on a parse failure they delete
 * the stored entry. The put methods only change memory, and nothing reaches the store until save()
 * writes every held object and then calls the superclass save. Each data kind also has a
 * last-update timestamp, kept both as a Date field and as a formatted string under its own key,
 * and load() must run before those fields are filled.
 */
package com.obnomex.p4p.model;

import android.util.SparseArray;

import com.obnomex.p4p.App;
import com.obnomex.p4p.DataMigration20160914;
import com.obnomex.p4p.Settings;
import com.obnomex.util.CryptedStorage;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class P4PCache extends CryptedStorage {

	public static final boolean DBG = false;
	
	/**
	 * Keys into the inherited store: the *_DATA keys hold serialized objects or raw JSON text, and
	 * the *_UPDATE keys hold timestamp strings in the timestampFormat pattern. These numbers are
	 * what gets persisted, so changing one leaves entries saved under the old number unread.
	 */
	public static final int PDF_PLACES_JSON_DATA	 = 2;
	public static final int ADVERTS_JSON_DATA	 = 3;
	public static final int CATEGORIES_JSON_DATA = 4;
	public static final int BUNDLE_PRODUCTS_JSON_DATA = 5;
	public static final int PDF_PLACES_JSON_UPDATE		= 6;
	public static final int ADVERTS_JSON_UPDATE		= 7;
	public static final int CATEGORIES_JSON_UPDATE		= 8;
	public static final int BUNDLE_PRODUCTS_JSON_UPDATE = 9;	
	public static final int AV_CATEGORIES_JSON_DATA = 10;
	public static final int AV_CATEGORIES_JSON_UPDATE = 11;
	public static final int PDF_CATEGORIES_JSON_DATA = 12;
	public static final int PDF_CATEGORIES_JSON_UPDATE = 13;

	
	
	public static final int MAIN_JSON_DATA = 14;
	public static final int BUNDLES_JSON_DATA = 15;
	public static final int BUNDLES_JSON_UPDATE =16;

	public static final Throwable CACHED_OLD_STRUCTURE_EX = new IllegalArgumentException("cached data in older version");

	public static final String TAG = P4PCache.class.getSimpleName();

	/**
	 * Last-update timestamps, one per data kind, set by load() and the put*Update methods. Each
	 * falls back to new Date(0), the epoch, when its stored string is missing or cannot be parsed.
	 */
	private Date mPdfPlacesUpdate;
	private Date mCategoriesUpdate;
	private Date mPdfCategoriesUpdate;
	private Date mAvCategoriesUpdate;
	private Date mAdvertsUpdate;
	private Date mBundleProductsUpdate;
	private Date mBundlesUpdate;

    private String mFileNameBase;

	private byte[] mPass;
	
	private static P4PCache mSingleton = null;
	
	/**
	 * Holds the memory copies under the same keys the store uses; save() uses each entry's key and
	 * runtime type to decide how to persist it.
	 */
	private SparseArray<P4PCacheable> mCachedObjects = new SparseArray<P4PCacheable>();
	
	SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private boolean mIsLoaded = false;	
	private String mCountryCode;
	
	//getter setter
	public Date getPdfPlacesUpdateDate() {
		return mPdfPlacesUpdate;
	}	
	
	public Date getCategoriesUpdateDate() {
		return mCategoriesUpdate;
	}
	
	public Date getPdfCategoriesUpdateDate() {
		return mPdfCategoriesUpdate;
	}
	
	public Date getAvCategoriesUpdateDate() {
		return mAvCategoriesUpdate;
	}
	
	public Date getAdvertisementsUpdate() {
		return mAdvertsUpdate;
	}	
	
	public Date getBundleProductsUpdate() {
		return mBundleProductsUpdate;
	}
	
	public Date getPdfBundlesUpdate() {
		return mBundlesUpdate;
	}
	
	
	//methods
	protected P4PCache(String fileNameBase, String countryCode, byte[] pass) {
		super(App.get().getApplicationContext(), Settings.calculateMD5(fileNameBase + "." + countryCode), pass);
        mFileNameBase = fileNameBase;
        mPass = pass;
        mCountryCode = countryCode;
	}
	
	/**
	 * Replaces the singleton unconditionally; get() returns null until this has been called.
	 */
	public static void init(String assetName, String countryCode, byte[] pass) {
		P4PCache.mSingleton = new P4PCache(assetName, countryCode,pass);
	}
	
	public static P4PCache get() {		
		return mSingleton;
	}
	
	@Override
	public void clear() {
		mCachedObjects.clear();
		
        putPdfPlacesUpdate(null);
        putCategoriesUpdate(null);
        putPdfCategoriesUpdate(null);
        putAdvertisementsUpdate(null);
        putBundleProductsUpdate(null);
        putAvCategoriesUpdate(null);
        putPdfBundlesUpdate(null);
            
		super.clear();
		
	}

	public Advertisements getAdvertisments() {
		Advertisements cached = (Advertisements) mCachedObjects.get(ADVERTS_JSON_DATA);
		if (cached != null) {
			return cached;
		}

    	// Any failure removes the stored text so the broken entry is not read again; the adverts
    	// update timestamp is left unchanged here.
    	try {
	    	String cachedString = getString(ADVERTS_JSON_DATA);
	    	if (cachedString == null) return null;
	    	Advertisements advertisements = Advertisements.fromJSON(cachedString);
	    	if (advertisements != null) mCachedObjects.put(ADVERTS_JSON_DATA, advertisements);

	    	return advertisements;
    	} catch (Throwable t) {
    		unsetString(ADVERTS_JSON_DATA);
    		return null;
    	}

	}

	public AvCategories getAvCategories()
	{
		AvCategories object = (AvCategories) mCachedObjects.get(AV_CATEGORIES_JSON_DATA);
		if (object != null) {
			return object;
		}

		try {

			DataInputStream categoryDis;
			// Binary entries are read back through p4pCacheDeserialize into a fresh object. A
			// failure deletes the entry and resets the matching update timestamp to the epoch.
			if ((categoryDis = getBinAsStream(AV_CATEGORIES_JSON_DATA)) != null) {
				object = new AvCategories();
				object.p4pCacheDeserialize(categoryDis);
				if (object != null) {
					mCachedObjects.put(AV_CATEGORIES_JSON_DATA, object);
				}
				return object;
			}

			return null;
		} catch (Throwable t) {
			unsetBin(AV_CATEGORIES_JSON_DATA);
			putAvCategoriesUpdate(null);
			return null;
		}

	}

	/**
	 * Unlike the other readers, this never returns the memory copy. It always reparses the stored
	 * text against the given places and replaces the memory entry with the result.
	 */
	public BundleProductsModel getBundleProducts(final PdfPlaces places) {
    	try {
	    	String cachedString = getString(BUNDLE_PRODUCTS_JSON_DATA);
	    	if (cachedString == null) return null;
	    	BundleProductsModel object = BundleProductsModel.fromJSON(cachedString, places);
	    	if (object != null) mCachedObjects.put(BUNDLE_PRODUCTS_JSON_DATA, object);

	    	return object;
    	} catch (Throwable t) {
    		unsetString(BUNDLE_PRODUCTS_JSON_DATA);
    		return null;
    	}

	}

	public PdfBundles getBundles() {
		PdfBundles cached = (PdfBundles) mCachedObjects.get(BUNDLES_JSON_DATA);
		if (cached != null) {
			return cached;
		}

		try {
			String cachedString = getString(BUNDLES_JSON_DATA);
			if (cachedString == null) return null;
			PdfBundles object = PdfBundles.fromJSON(cachedString);
			if (object != null) mCachedObjects.put(BUNDLES_JSON_DATA, object);

			return object;
		} catch (Throwable t) {
			unsetString(BUNDLES_JSON_DATA);
			putPdfBundlesUpdate(null);
			return null;
		}

	}

	public Categories getCategories() {
		Categories object = (Categories) mCachedObjects.get(CATEGORIES_JSON_DATA);
		if (object != null) {						
			return object;
		}		
    	
    	try {

	    	DataInputStream categoryDis;
	    	if ((categoryDis = getBinAsStream(CATEGORIES_JSON_DATA)) != null) {
	    		object = new Categories();
	    		object.p4pCacheDeserialize(categoryDis);
	    		if (object != null) {
	    			mCachedObjects.put(CATEGORIES_JSON_DATA, object);
	    		}
		    	return object;
	    	}
	    	
	    	return null;
    	} catch (Throwable t) {
    		unsetBin(CATEGORIES_JSON_DATA);
    		putCategoriesUpdate(null);
    		return null;
    	}

	}

	public MainJSON getMainJson() {
		MainJSON object = (MainJSON) mCachedObjects.get(MAIN_JSON_DATA);
		if (object != null) {
			return object;
		}

		try {
			String cachedString = getString(MAIN_JSON_DATA);
			if (cachedString == null) return null;
			MainJSON object_ = MainJSON.parse(cachedString);
			if (object_ != null) mCachedObjects.put(MAIN_JSON_DATA, object_);

			return object_;
		} catch (Throwable t) {
			unsetString(MAIN_JSON_DATA);
			return null;
		}


	}

	public PdfCategories getPdfCategories() {
		PdfCategories object = (PdfCategories) mCachedObjects.get(PDF_CATEGORIES_JSON_DATA);
		if (object != null) {
			return object;
		}

		try {

			DataInputStream categoryDis;
			if ((categoryDis = getBinAsStream(PDF_CATEGORIES_JSON_DATA)) != null) {
				object = new PdfCategories();
				object.p4pCacheDeserialize(categoryDis);
				if (object != null) {
					mCachedObjects.put(PDF_CATEGORIES_JSON_DATA, object);
				}
				return object;
			}

			return null;
		} catch (Throwable t) {
			unsetBin(PDF_CATEGORIES_JSON_DATA);
			putPdfCategoriesUpdate(null);
			return null;
		}

	}

	public PdfPlaces getPdfPlaces() {
		PdfPlaces object = (PdfPlaces) mCachedObjects.get(PDF_PLACES_JSON_DATA);
		if (object != null) {						
			return object;
		}		
    	
    	try {

	    	DataInputStream placesDis;
			if ((placesDis = getBinAsStream(PDF_PLACES_JSON_DATA)) != null) {
	    		object = new PdfPlaces();
	    		object.p4pCacheDeserialize(placesDis);
				if (object != null) {
					mCachedObjects.put(PDF_PLACES_JSON_DATA, object);
				}
		    	return object;
	    	}
	    	
	    	return null;	    	
    	} catch (Throwable t) {
    		unsetBin(PDF_PLACES_JSON_DATA);
    		putPdfPlacesUpdate(null);
    		return null;
    	}
	}    

	/**
	 * With a non-null code that differs from this instance's, installs a fresh, unloaded singleton
	 * for that country with the same base name and pass, and returns false. This instance stays
	 * unchanged, so callers must fetch the new one via get() and load it. A null code only reports
	 * whether load() has run.
	 */
	public boolean isLoaded(String countryCode) {		
		if (countryCode != null) {
			if (!countryCode.equals(mCountryCode)) {
				mSingleton = new P4PCache(mFileNameBase, countryCode, mPass);
								
				return false;
			}
		}
		return mIsLoaded;
	}
	
	@Override
	public synchronized boolean load() {		
		// super.load() reports whether the store file existed. If it did not, entries are taken
		// from the storage the migration helper returns for this country, and that result becomes
		// the return value.
		boolean fileExisted = super.load();
		
		if (!fileExisted) {
			fileExisted = loadFrom(DataMigration20160914.get().loadOldP4PCacheCryptedStorage(mCountryCode));
		}
		
		// Each missing or unparseable timestamp becomes the epoch; SimpleDateFormat.parse throws
		// on a null string, so a missing key also lands in the catch.
		try {mPdfPlacesUpdate = timestampFormat.parse(getString(PDF_PLACES_JSON_UPDATE));} catch (Throwable t) {mPdfPlacesUpdate = new Date(0);}
		try {mCategoriesUpdate = timestampFormat.parse(getString(CATEGORIES_JSON_UPDATE));} catch (Throwable t) {mCategoriesUpdate = new Date(0);}
		try {mPdfCategoriesUpdate = timestampFormat.parse(getString(PDF_CATEGORIES_JSON_UPDATE));} catch (Throwable t) {mPdfCategoriesUpdate = new Date(0);}
		try {mAvCategoriesUpdate = timestampFormat.parse(getString(AV_CATEGORIES_JSON_UPDATE));} catch (Throwable t) {mAvCategoriesUpdate = new Date(0);}
		try {mAdvertsUpdate = timestampFormat.parse(getString(ADVERTS_JSON_UPDATE));} catch (Throwable t) {mAdvertsUpdate = new Date(0);}
		try {mBundleProductsUpdate = timestampFormat.parse(getString(BUNDLE_PRODUCTS_JSON_UPDATE));} catch (Throwable t) {mBundleProductsUpdate = new Date(0);}
		try {mBundlesUpdate = timestampFormat.parse(getString(BUNDLES_JSON_UPDATE));} catch (Throwable t) {mBundlesUpdate = new Date(0);}

		// Set even when neither store existed, so isLoaded reports true after any load.
		mIsLoaded = true;		
		return fileExisted;
	}
	
	public void put(PdfPlaces pdfPlaces) {
		// Only updates memory; the object is written to the store by save().
		mCachedObjects.put(PDF_PLACES_JSON_DATA, pdfPlaces);
	}

	/**
	 * A null or unparseable string resets the field to the epoch and removes the stored key, and
	 * clear() relies on this by passing null. On success the string is stored exactly as given.
	 */
	public void putAdvertisementsUpdate(String advertisementsUpdateDate) {
		try {
			mAdvertsUpdate = timestampFormat.parse(advertisementsUpdateDate);
			setString(ADVERTS_JSON_UPDATE, advertisementsUpdateDate);
		} catch (Exception e) {
			mAdvertsUpdate = new Date(0);
			unsetString(ADVERTS_JSON_UPDATE);
		}
	}

	public void putAvCategoriesUpdate(String avCategoriesUpdateDate) {
		try {
			mAvCategoriesUpdate = timestampFormat.parse(avCategoriesUpdateDate);
			setString(AV_CATEGORIES_JSON_UPDATE, avCategoriesUpdateDate);
		} catch (Exception e) {
			mAvCategoriesUpdate = new Date(0);
			unsetString(AV_CATEGORIES_JSON_UPDATE);
		}
	}

	public void putBundleProductsUpdate(String bundleProductsUpdateDate) {
		try {
			mBundleProductsUpdate = timestampFormat.parse(bundleProductsUpdateDate);
			setString(BUNDLE_PRODUCTS_JSON_UPDATE, bundleProductsUpdateDate);
		} catch (Exception e) {
			mBundleProductsUpdate = new Date(0);
			unsetString(BUNDLE_PRODUCTS_JSON_UPDATE);
		}
	}

	public void putCategoriesUpdate(String categoriesUpdateDate) {
		try {
			mCategoriesUpdate = timestampFormat.parse(categoriesUpdateDate);
			setString(CATEGORIES_JSON_UPDATE, categoriesUpdateDate);
		} catch (Exception e) {
			mCategoriesUpdate = new Date(0);
			unsetString(CATEGORIES_JSON_UPDATE);
		}
	}

	public void putPdfBundlesUpdate(String bundlesUpdateDate) {
		try {
			mBundlesUpdate = timestampFormat.parse(bundlesUpdateDate);
			setString(BUNDLES_JSON_UPDATE, bundlesUpdateDate);
		} catch (Exception e) {
			mBundlesUpdate = new Date(0);
			unsetString(BUNDLES_JSON_UPDATE);
		}
	}

	public void putPdfCategoriesUpdate(String pdfCategoriesUpdateDate) {
		try {
			mPdfCategoriesUpdate = timestampFormat.parse(pdfCategoriesUpdateDate);
			setString(PDF_CATEGORIES_JSON_UPDATE, pdfCategoriesUpdateDate);
		} catch (Exception e) {
			mPdfCategoriesUpdate = new Date(0);
			unsetString(PDF_CATEGORIES_JSON_UPDATE);
		}
	}

	public void putPdfPlacesUpdate(String pdfPlacesUpdateDate) {
		try {
			mPdfPlacesUpdate = timestampFormat.parse(pdfPlacesUpdateDate);
			setString(PDF_PLACES_JSON_UPDATE, pdfPlacesUpdateDate);
		} catch (Exception e) {
			mPdfPlacesUpdate = new Date(0);
			unsetString(PDF_PLACES_JSON_UPDATE);
		}
	}

	@Override
	public synchronized boolean save() {
		boolean res = false;
		try {
			// The four JSON-backed types are written as their original text under fixed keys.
			// Every other object is serialized to bytes under the key it is held at; for example,
			// Categories held at 4 is written with setBin(4, ...).
			for (int i = 0; i < mCachedObjects.size(); i++) {
				P4PCacheable cachedObject = mCachedObjects.valueAt(i);

				if (cachedObject instanceof Advertisements) {
					Advertisements h = (Advertisements)cachedObject;
					setString(ADVERTS_JSON_DATA, h.getUnparsedJsonData());
					
				} else if (cachedObject instanceof BundleProductsModel) {
					BundleProductsModel p = (BundleProductsModel)cachedObject;
					setString(BUNDLE_PRODUCTS_JSON_DATA, p.getUnparsedJsonData());

				} else if (cachedObject instanceof MainJSON) {
					MainJSON m = (MainJSON)cachedObject;
					setString(MAIN_JSON_DATA, m.getUnparsedData());

				} else if (cachedObject instanceof PdfBundles) {
					PdfBundles p = (PdfBundles)cachedObject;
					setString(BUNDLES_JSON_DATA, p.getUnparsedJsonData());

				} else {
					// other objects are stored in binary form under their key
					int objectId = mCachedObjects.keyAt(i);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					cachedObject.p4pCacheSerialize(new DataOutputStream(baos));					
					setBin(objectId, baos.toByteArray());
				}
			}

			// Entries must be written into the superclass before this call persists them. Any
			// exception from a serializer or from the save leaves res false.
			res = super.save();
			
		}catch (Throwable e) {
		}
		return res;
	}

	public void put(MainJSON hc) {
		// When canBeSavedToCache() is false the call is ignored, leaving any previously held
		// MainJSON in place.
		if (hc.canBeSavedToCache()) {
			mCachedObjects.put(MAIN_JSON_DATA, hc);
		}
	}

	public void put(Categories categories) {
		mCachedObjects.put(CATEGORIES_JSON_DATA, categories);

	}

	public void put(PdfCategories categories) {
		mCachedObjects.put(PDF_CATEGORIES_JSON_DATA, categories);

	}

	public void put(AvCategories categories) {
		mCachedObjects.put(AV_CATEGORIES_JSON_DATA, categories);

	}

	public void put(Advertisements advertisements) {
		mCachedObjects.put(ADVERTS_JSON_DATA, advertisements);
		
	}

	public void put(BundleProductsModel bundles) {
		mCachedObjects.put(BUNDLE_PRODUCTS_JSON_DATA, bundles);
		
	}

	public void put(PdfBundles bundles) {
		mCachedObjects.put(BUNDLES_JSON_DATA, bundles);

	}

	/**
	 * p4pCacheSerialize must write exactly what p4pCacheDeserialize reads, since save() and the
	 * binary readers pass the bytes between them unchanged.
	 */
	public interface P4PCacheable {
		public abstract void p4pCacheDeserialize(DataInput di) throws Throwable;
		public abstract void p4pCacheSerialize(DataOutput be) throws IOException;
		
	}

}
