/*
 * Holds one initialization result of the app in memory: a status code, the creation time, locale
 * and country, validity and restored flags, the loaded content models and the app id lookup
 * result. Models are plain fields set and read through getters and setters; nothing here loads
 * them. Status codes are negative for failed init, 1 to 3 for successful variants and 100 for a
 * forced update, and statusCodeToString turns them into their constant names.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.model.Advertisements;
import com.obnomex.p4p.model.AvCategories;
import com.obnomex.p4p.model.BundleProductsModel;
import com.obnomex.p4p.model.Categories;
import com.obnomex.p4p.model.MainJSON;
import com.obnomex.p4p.model.PdfBundles;
import com.obnomex.p4p.model.PdfCategories;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.p4p.model.RegionModel;

import java.util.Locale;
import java.util.Vector;

/**
 * Hält die App-Konfiguration ("appState") im Speicher.
 */
public class AppState {
	private long mTimestamp;
	private String mLocaleCode;
	private int mStatusCode;
	private String mInitCountryCode; // country code at the time of init
	/**
	 * Starts true; invalidate only flips it to false, and nothing here sets it back.
	 */
	private boolean mValid=true; // can be invalidated when appstate needs to be reloaded
	/**
	 * Only the two-argument constructor sets this, and shouldShowNewInAppMessages returns its
	 * negation.
	 */
	private boolean mIsRestoredState=false; // true if this state was restored rather than freshly initialized
		
	/** Init failed: no network */
	public static final int INIT_ERROR_NO_NETWORK=-1;

	/** Init failed for an unknown reason */
	public static final int INIT_ERROR=-1000;

	/** Init failed: the Amazon environment is missing */
	public static final int INIT_ERROR_AMAZON_ENV_MISSING=-1001;
	
	/** State after init was completed successfully */
	public static final int INIT_OK=1;

	/** Alternative state after init: used Cached Data */
	public static final int INIT_OK_CACHED=2;

	/** Alternative state after init: an old app id was requested */
	public static final int INIT_OK_OLD_APPID_REQUESTED=3;


	/** Forced Update required */
	public static final int FORCED_UPDATE=100;
	
	// ---------------
	//     FIELDS
	// ---------------
	private MainJSON mMainJSON;
	private BundleProductsModel mBundleProducts;
	private RegionModel mRegionModel=null;
	private Advertisements mAdverts=null;
    private Categories mCategories=null;
    private AvCategories mAvCategories=null;
    private PdfCategories mPdfCategories=null;
    private PdfBundles mPdfBundles;
    private PdfPlaces mPdfPlaces;
    /**
     * Stays null until setStartPageDocs is called.
     */
    private Vector<PdfDocument> mStartPageDocs;
    private PdfDocument mStartPageLatestDoc;

	// result of the app id lookup
	Platform.AppIdGetResult appIdResult;

	/**
	 * Captures the creation time from App and the default locale at this moment; later locale
	 * changes do not alter these fields.
	 */
	public AppState(int initStatusCode) {
		mStatusCode=initStatusCode;
		mTimestamp=App.get().getTimestampMillis();
		mLocaleCode=Locale.getDefault().toString();
		// Guarded because Settings.get() can return null; the init country code then stays null.
		if (Settings.get()!=null) this.setInitCountryCode(Settings.get().getCountryCode());
	}
	
	public boolean isRestoredState(){
		return mIsRestoredState;
	}
	
	/**
	 * Chains to the one-argument constructor first, so timestamp, locale and country are filled
	 * the same way before the restored flag is set.
	 */
	public AppState(int initStatusCode, boolean isRestoredState) {
		this(initStatusCode);
		this.mIsRestoredState=isRestoredState;
	}
	
	public long getTimestamp(){
		return mTimestamp;
	}

	public String getLocaleCode() {
		return mLocaleCode;
	}
	
	public void setStatusCode(int statusCode){
		mStatusCode=statusCode;
	}

	public int getStatusCode(){
		return mStatusCode;
	}

	/**
	 * returns a human readable status code (as String)
	 */
	public String statusCodeToString (){
		return statusCodeToString(mStatusCode);
	}

	/**
	 * Unlisted codes such as 0 or 101 give "UNDEFINED".
	 */
	public static String statusCodeToString (int statusCode){
		switch(statusCode){
		case INIT_ERROR_AMAZON_ENV_MISSING: return "INIT_ERROR_AMAZON_ENV_MISSING";
		case INIT_ERROR : return "INIT_ERROR";
		case INIT_ERROR_NO_NETWORK: return "INIT_ERROR_NO_NETWORK";
		case INIT_OK: return "INIT_OK";
		case INIT_OK_CACHED: return "INIT_OK_CACHED";
		case INIT_OK_OLD_APPID_REQUESTED: return "INIT_OK_OLD_APPID_REQUESTED";
		case FORCED_UPDATE: return "FORCED_UPDATE";
		default: return "UNDEFINED";
		}
	}
	
	public MainJSON getMainJSON() {
		return mMainJSON;
	}
	public void setMainJSON(MainJSON mainJSON) {
		mMainJSON = mainJSON;
	}

	public RegionModel getRegionModel() {
		return mRegionModel;
	}
	public void setRegionModel(RegionModel regionModel) {
		mRegionModel = regionModel;
	}
	
	public PdfBundles getBundles(){
		return mPdfBundles;
	}
	
	public PdfPlaces getPdfPlaces(){
		return mPdfPlaces;
	}
	
	public BundleProductsModel getBundleProducts() {
		return mBundleProducts;
	}

	public void setPdfBundles(PdfBundles bundles) {
		mPdfBundles=bundles;
	}
	public void setPdfPlaces(PdfPlaces pdfPlaces){
		mPdfPlaces=pdfPlaces;
	}
	public void setBundleProducts(BundleProductsModel bundleProducts) {
		mBundleProducts = bundleProducts;
	}

	/**
	 * Get Advertisements model.
	 */
	public Advertisements getAdverts() {
		return mAdverts;
	}
	public void setAdverts(Advertisements adverts) {
		this.mAdverts = adverts;
	}

    public Categories getCategories(){
        return mCategories;
    }
    public void setCategories(Categories categories){
        mCategories = categories;
    }

    public AvCategories getAvCategories(){
	    return mAvCategories;
    }
    public void setAvCategories(AvCategories categories){
	    mAvCategories = categories;
    }

    public PdfCategories getPdfCategories(){
	    return mPdfCategories;
    }
    public void setPdfCategories(PdfCategories categories){
	    mPdfCategories = categories;
    }

	/**
	 * Caches the pdf docs for the start pages
	 */
	public Vector<PdfDocument> getStartPageDocs() {
		return mStartPageDocs;
	}

	public void setStartPageDocs(Vector<PdfDocument> v) {
		mStartPageDocs = v;
	}

	public PdfDocument getStartPageLatestDoc() {
		return mStartPageLatestDoc;
	}

	public void setStartPageLatestDoc(PdfDocument doc) {
		mStartPageLatestDoc = doc;
	}
	
	/**
	 * returns TimeSinceInit in Milliseconds
	 */
	public long timeSinceInit() {
		// Subtracts the timestamp stored at construction from System.currentTimeMillis.
		return System.currentTimeMillis()-mTimestamp;
	}

	public String getInitCountryCode() {
		return mInitCountryCode;
	}

	public void setInitCountryCode(String initCountryCode) {
		mInitCountryCode = initCountryCode;
	}
	
	public void invalidate(){
		mValid=false;
	}
	
	public boolean isValid(){
		return mValid;
	}
	
	@Override
	public String toString() {
		// Lists only the scalar fields and leaves the models out.
		return "AppState{" +
				"mTimestamp=" + mTimestamp +
				", mLocaleCode='" + mLocaleCode + '\'' +
				", mStatusCode=" + mStatusCode +
				", mInitCountryCode='" + mInitCountryCode + '\'' +
				", mValid=" + mValid +
				", mIsRestoredState=" + mIsRestoredState +
				'}';
	}

	/**
	 * Restored states suppress new in-app messages, and freshly initialized ones allow them.
	 */
	public boolean shouldShowNewInAppMessages() {
		return !isRestoredState();
	}
}
