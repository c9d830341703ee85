package com.obnomex.p4p;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.ViewTarget;
import com.obnomex.BuildTypeSettings;
import com.obnomex.analytics.AppInstanceDataProvider;
import com.obnomex.analytics.P4PLifeTracker;
import com.obnomex.analytics.TrackingManager;
import com.obnomex.events.EV;
import com.obnomex.p4p.bookmarks.BookmarksManager;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMessageCouponTask;
import com.obnomex.p4p.inappmsg.InappMsgService;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.ArchiveModel;
import com.obnomex.p4p.model.AutoAboPeriod;
import com.obnomex.p4p.model.BundleProduct;
import com.obnomex.p4p.model.DocAccessFilter;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.MainJSON;
import com.obnomex.p4p.model.PdfBundle;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.p4p.sso.SSO;
import com.obnomex.p4p.sso.SSOWebViewActivity;
import com.obnomex.p4p.tracking.P4PTracking;
import com.obnomex.p4plib.R;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.SkuItem;
import com.obnomex.paylib.googleplaylib.PayLibGooglePlayApi;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.pushlib.PushManager;
import com.obnomex.util.AppsUtil;
import com.obnomex.util.DateUtils;
import com.obnomex.util.DeviceIdentificationHash;
import com.obnomex.util.FLog;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.UpdateableTextAssets;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDlManager;
import com.obnomex.util.download.zip.ZipDownload;
import com.obnomex.util.download.zip.ZipDownloadCompletedListener;
import com.obnomex.util.gui.UITask;
import com.obnomex.util.images.ImageManager;
import com.obnomex.util.thumbs.ThumbsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;

/**
 * Implements the listener interfaces so that this instance itself receives app-id unregister
 * results, zip download completions, PayLib restore callbacks and the tracker's requests for
 * instance data. Because the class is abstract, a subclass must provide getAppMainProcessName and
 * setupConfig.
 */
public abstract class App extends Application implements AppIdUnregisterTask.AppIdUnregisterTaskListener, ZipDownloadCompletedListener, PayLib.PayLibRestoreListener, AppInstanceDataProvider {


    //region - static

	public static boolean appIsReleaseBuild(){
		// True only when C.HOCKEY_APPID_SETTING is C.HOCKEY_APPID.LIVE; every other setting counts
		// as a non-release build.
		return C.HOCKEY_APPID_SETTING == C.HOCKEY_APPID.LIVE;
	}
	
	/**
	 * Key, in the backup preferences file, of the string set of device hashes on which the app has
	 * already run; checkIsFirstStartOfTheApp reads this set and extends it.
	 */
	private static final String BACKED_PREF_APP_RUNNED_ON_DEVICES = "prefAppRunnedOnDevicesSet";
	public static final String DBG_TAG_DLREPORTS = "DlReports";
	public static final String DBG_TAG_LIFECYCLE = "AppLifeCycle";
	public static final String TIMEZONE_DE = "Europe/Berlin";

	/**
	 * Name of the private preferences file behind getPreferences. The auto-delete settings, the
	 * probe-abo flag and the latest server time are stored there, while device hashes go to the
	 * separate backup_appPreferences file.
	 */
	private static final String PREF_STORE_NAME = "appPreferences";	
	private static final String PREF_AUTO_DELETE_OLD_PDFS_ENABLED = "autoDeleteOldIssuesEnabled";
	private static final String PREF_AUTO_DELETE_OLD_PDFS_DAYS = "autoDeleteOldIssuesDays";

	/**
	 * Preference key for the latest server time in milliseconds; latestServerTimeMillis returns -1
	 * while nothing has been written under it.
	 */
	public static final String K_SERVER_TIME = "currServerTime";

    /**
     * Both executors are single-threaded, so tasks submitted to one of them run strictly one after
     * another. The cyclic update check is scheduled on the task executor, so a slow HEAD request
     * delays every other task queued there.
     */
    private static ScheduledExecutorService P4P_TASK_EXECUTOR = Executors.newSingleThreadScheduledExecutor();
    private static ScheduledExecutorService P4P_REPORTING_TASK_EXECUTOR = Executors.newSingleThreadScheduledExecutor();


    /**
     * Each call returns a fresh editor; the callers in this class finish with commit(), which
     * writes synchronously.
     */
    public static SharedPreferences.Editor editPreferences(){
		return getPreferences().edit();
	}

	/**
	 * Returns the instance that onCreate stores. It is null before onCreate runs, so
	 * getPreferences and every other static helper that goes through get() throws a
	 * NullPointerException until then.
	 */
	public static App get(){
		return smSingleton;
	}

	/**
	 * Copies the current state's bundle products into a new Vector. The result is empty when the
	 * state has no bundle products, and null when any call throws, for example because no state is
	 * loaded yet; isBundleProduct treats null the same as empty.
	 */
	@Nullable
	public static Vector<BundleProduct> getAllBundleProducts(){
		Vector<BundleProduct> products = new Vector<>();
		try {
			if (get().getState().getBundleProducts() != null) {
				products.addAll(get().getState().getBundleProducts().getAllProducts());
			}
			return products;
		}
		catch(Throwable e){
			return null;
		}
	}


    public static ScheduledExecutorService getP4PReportingTaskExecutor() {
        return P4P_REPORTING_TASK_EXECUTOR;
    }


    public static ScheduledExecutorService getP4PTaskExecutor() {
        return P4P_TASK_EXECUTOR;
    }

    public static SharedPreferences getPreferences(){
		return get().getSharedPreferences(PREF_STORE_NAME, Context.MODE_PRIVATE);
	}
	//endregion
	
	//region - data
	
	private P4PAsyncTask<Boolean,Void,AppState> mInitTask = null;
	/**
	 * Set only at the very end of a successful mainActivityOnCreate; while it is false, every
	 * later main activity creation runs the core setup again.
	 */
	private boolean mAppCoreInitialized = false;
	/**
	 * Non-null while a background payment sync thread is running. syncPaymentsToP2P starts no
	 * second thread until runP2PSync(Vector) resets this field to null.
	 */
	private Thread mP2PSyncThread = null;

	private P4PAsyncTask<Void,Void,Boolean> mP4PDownloadReportsSyncTask = null;

	private static App smSingleton = null;
	/**
	 * Default value for the auto-delete interval in days; setOldIssuesAutoDeleteDays clamps stored
	 * values to the MIN..MAX range, 3..90.
	 */
	protected static int DEFAULT_AUTO_DELETE_OLD_PDFS_DAYS = 7;
	public static int PREF_AUTO_DELETE_OLD_PDFS_DAYS_MIN = 3;
	public static int PREF_AUTO_DELETE_OLD_PDFS_DAYS_MAX = 90;
	protected static boolean DEFAULT_AUTO_DELETE_OLD_PDFS_ENABLED = false;

	/**
	 * Handle of the periodic main-JSON check, kept so that stopCyclicP4PUpdateCheck can cancel the
	 * earlier schedule before a new one starts.
	 */
	ScheduledFuture<?> mCyclicUpdateCheckFuture;
	
	private AppState mState;
	private AboModel mAboModel;
	private ArchiveModel mArchiveModel;
	private UpdateableTextAssets mTextAssetManager;

	private P4PActivity mActivity;

	/**
	 * initApp sets this to null on every call; when it is non-null, fireAppInit reports to it
	 * instead of to the current activity.
	 */
	private AppInitListener mInitListener;

	private ActivityManager.RunningAppProcessInfo mProcessInfo;

	/**
	 * When set, getSimpleAppStartPendingIntent launches this activity instead of the app's default
	 * launch intent.
	 */
	private Class<?> mStartActivityClass = null;
    /**
     * Holds the pending timeout-dialog task between setupAppInitTimeout and cancelAppInitTimeout;
     * null means no timeout is pending.
     */
    private AppInitTimeout mAppInitTimeout = null;
	/**
	 * Lazy cache of product ids to skip on purchase, parsed from the main JSON by
	 * ignoreProductOnPurchase. fireAppInit resets it to null so that a new state is parsed again.
	 */
	private HashSet<String> mIgnoredProducts = null;

    private P4PTracking mP4PTracking = null;
    private P4PInstanceParams mP4PInstanceParams = null;
    private P4PHttp mP4PHttp = null;

    /**
     * Null means SSO is disabled: ssoInit sets it to null when constructing SSO throws, and every
     * sso* helper checks ssoEnabled first.
     */
    private SSO mSSO;
    /**
     * Set by checkIsFirstStartOfTheApp when this device's hash was not yet recorded; only
     * markAppFirstStartDone clears it.
     */
    protected boolean mIsAppFirstStart = false;

    //endregion
	

	//region - constructors / overrides
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

        try {
            // When the new locale string differs from the one the state was built with (for
            // example de_DE becoming en_US), the state is invalidated so that it is reloaded. The
            // product description texts are re-read from resources either way, and any exception
            // is swallowed.
            if(getState() != null && !newConfig.locale.toString().equals(getState().getLocaleCode())){
                getState().invalidate();
            }

            C.ABO_PRODUCT_DESC_TEXTS = getAboDescriptionTexts();
        }
        catch(Throwable e){

        }
	}
	
	@Override
	public void onCreate() {
        super.onCreate();

        BuildTypeSettings.appOnCreate(this);
        ActivityManager.RunningAppProcessInfo procInfo = AppsUtil.getRunningProcessInfo(getApplicationContext());
        Log.e(DBG_TAG_LIFECYCLE, "App.onCreate: " + procInfo.processName);
        // Android creates the Application once per process, so onCreate also runs in secondary
        // processes; the process name decides which of the two cases applies here.
        boolean isMainProcess = procInfo.processName.equals(getAppMainProcessName());
        // From API 28, each process that uses WebView needs its own data directory. The suffix is
        // the process name with the main process name removed, so a process named com.x:viewer
        // with main name com.x gets :viewer. This call must happen before any WebView is created
        // in that process.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !isMainProcess) {
            String suffix = procInfo.processName;
            String mainProcName = getAppMainProcessName();
            if (suffix.startsWith(mainProcName)) {
                suffix = suffix.substring(mainProcName.length());
            }
            Log.i(DBG_TAG_LIFECYCLE, "WebView.setDataDirectorySuffix(" + suffix + ")");
            WebView.setDataDirectorySuffix(suffix);
        }

        // P4PConsts is created only when it does not exist yet in this process.
        if (P4PConsts.get == null) {
            P4PConsts.create();
        }

		// set singleton
		smSingleton = this;

        // From here on smSingleton is set, so calls that go through App.get() can reach this
        // instance.
        NetworkMonitor.init(this);

		// C.get receives the subclass's configuration from setupConfig. The version check and the
		// tracker setup below read from it, so this assignment has to come first.
		C.get = setupConfig();
		C.ABO_PRODUCT_DESC_TEXTS = getAboDescriptionTexts();

		//CHECK VERSION FROM BUILD GRADLE WITH RES/VALUES/STRINGS
        FLog.setupExceptionHandler(false);
		// The two version strings are compared by prefix. A manifest value of the form
		// X.Y-qualifier passes against a build value X.Y, while a manifest value that does not
		// start with the build value throws and stops the app from starting.
		String strVerInManifest = C.get.getAppVersionInManifest(this);
		String strBuildGradle = C.get.getAppVersion(this);
		// the version name in the strings may be longer to include other qualifiers
        // hence the startsWith check
		if(!strVerInManifest.startsWith(strBuildGradle)) {
			throw new IllegalArgumentException("app version IS: " + strBuildGradle + " SHOULD BE: " + strVerInManifest);
		}

		InappBrowserActivity.checkManifest(this);

        // Glide keeps its request in the view tag with this id, which leaves the plain view tag
        // free for other uses.
        ViewTarget.setTagId(R.id.glide_tag);
        TrackingManager.init(this);
        // The tracker receives this App both as context and as AppInstanceDataProvider. The
        // application id falls back to the company app id when none is configured, and debug
        // output is enabled for builds that are not live.
        P4PLifeTracker.Initializer cloudTrackerInit = P4PLifeTracker.initializer(this, this, true)
                .setApplicationId(C.get.getApplicationId() != null ? C.get.getApplicationId() : C.get.getCompanyAppId())
                .setDbgEnabled(!C.IS_LIVE_BUILD);
        // This check compares against the package name, not getAppMainProcessName, and tells the
        // tracker when it runs outside the main process.
        if(!getPackageName().equals(procInfo.processName)) {
            Log.e(P4PLifeTracker.DBG_TAG, "setNotInMainProcess(), now is: " + procInfo.processName);
            cloudTrackerInit.setNotInMainProcess();
        }
        cloudTrackerInit.init();

        // Created last, after the configuration and the tracker exist; a subclass can return its
        // own P4PTracking from initP4PTracking.
        mP4PTracking = initP4PTracking();
	}
	
	public App() {

	}
	
	/**
	 * Uses an existing Application as the base context, so context calls on this instance are
	 * delegated to it.
	 */
	public App(Application application) {
		attachBaseContext(application);
	}
	
	//endregion
	

	//region - abstract
	protected abstract String getAppMainProcessName();

	public String getDefaultFeedbackEmail() {
		return "";
	}

	
	protected abstract C setupConfig();
	//endregion
	

	//region - layout features
    public boolean BLACKBERRY(){
        return false;
    }
	public boolean AMAZON_KINDLE(){
		return false;
	}


	public boolean ANDROID_TABLET(){
        // Decides the tablet layout from the device configuration. From API 13, a smallest screen
        // width of 530dp or more counts as a tablet (600 yes, 480 no), and 0, meaning undefined,
        // also counts. Before API 13 the screen layout size must be LARGE or bigger, and below API
        // 9 the result is always false.
        if(Build.VERSION.SDK_INT >= 9) {
            //check if Tablet
            boolean bIsTablet = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                int screenSwdp = getResources().getConfiguration().smallestScreenWidthDp;
                bIsTablet = screenSwdp == 0 || screenSwdp >= 530;
            } else {
                int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
                bIsTablet = screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
            }
            return bIsTablet;
        }
        return false;
    }

    public boolean USES_NONCONSUMABLE_IAP_ITEMS() {
        return true;
    }

	//endregion
	

	//region - loading / init

	public AboModel abo() {
		// Returns the model created by loadSS; it is null until loadSS has run.
		return mAboModel;
	}

	public synchronized ArchiveModel archive() {
		return mArchiveModel;
	}

	public Platform.AppIdGetResult appIdGet(boolean pShowAllDocs) {
		// Asks the server for the app id of this UDID. With a positive status, three cases follow:
		// a reset id, a new id, or an existing one. Each case passes the SSO id on when SSO is
		// enabled, rebuilds the purchases from the server's list and restores store-managed items.
		// The result is null when the call fails or the server returns no status.
		Platform.PlatformResult result = Platform.appIdGet(getState().getMainJSON().getGetAppIdUrl(), Settings.get().getUDID());
		if (result.comStatus) {
			Platform.AppIdGetResult appIdResult = (Platform.AppIdGetResult) result.result;
			if (appIdResult.status) {
				// For a reset, the server is told through the set-reset-flag URL, and only after
				// the purchases have been restored under the new id.
				if (appIdResult.isReset) {
					Settings.get().setAppId(appIdResult.appId);
					if (ssoEnabled()) {
						sso().ssoIdReceived(appIdResult.p4pSsoId, false);
					}
					restoreAbos(mState, mAboModel, mArchiveModel, pShowAllDocs, true);
					Platform.appIdSetResetFlag(getState().getMainJSON().getSetResetFlagUrl(), appIdResult.appId, Settings.get().getUDID());
					get().restoreManagedItemsFromStoreAndPurgeInaccesibleContent();
				}
				else if (appIdResult.isNew) {
					// Only a newly issued id triggers the first-start check, which records this
					// device's hash and may post the first-start event.
					Settings.get().setAppId(appIdResult.appId);
					if (ssoEnabled()) {
						sso().ssoIdReceived(appIdResult.p4pSsoId, false);
					}
					restoreAbos(mState, mAboModel, mArchiveModel, pShowAllDocs, true);
					get().restoreManagedItemsFromStoreAndPurgeInaccesibleContent();
					checkIsFirstStartOfTheApp();
				}
				else {
					// When the server asks for an older app id, nothing is restored and the result
					// goes straight back to the caller.
					if (appIdResult.isRequestOldAppId) {
						return appIdResult;
					}
					if (ssoEnabled()) {
						sso().ssoIdReceived(appIdResult.p4pSsoId, false);
					}
					restoreAbos(mState, mAboModel, mArchiveModel, pShowAllDocs, true);
					get().restoreManagedItemsFromStoreAndPurgeInaccesibleContent();
				}
				return appIdResult;
			}
		}
		return null;
	}

	public void appIdGetOldIdFromUserOrUnregister(String p_oldAppId) {
		// The base class throws here. fireAppInit rethrows exceptions whose cause is
		// NoSuchMethodException, so a subclass that uses app ids must override this method.
		throw new IllegalStateException("Implement this method in subclass if AppID is used - no resources in this P4Pengine version yet",
				new NoSuchMethodException());
	}

	public APPID_REGISTER appIdRegisterDevice(String p_appId) {
		// Maps the server's answer to a result. A failed call or an unknown error gives
		// ERR_UNKNOWN, and the exact error text "max devices!" gives ERR_MAX_DEVICES. On success,
		// the returned payments replace the model's purchases with print abos reset, and the
		// result is OK only when saving that model succeeded.
		Platform.PlatformResult result = Platform.appIdRegisterDevice(getState().getMainJSON().getRegisterDeviceUrl(), p_appId, Settings.get().getUDID());
		if (!result.comStatus) {
			return APPID_REGISTER.ERR_UNKNOWN;
		}
		Platform.AppIdRegisterDeviceResult registerResult = (Platform.AppIdRegisterDeviceResult) result.result;
		if (!registerResult.status) {
			if (registerResult.errorMsg.equals("max devices!")) {
				return APPID_REGISTER.ERR_MAX_DEVICES;
			}
			return APPID_REGISTER.ERR_UNKNOWN;
		}
		if (restoreAbosFromList(registerResult.appIdPayments, mState, mAboModel, mArchiveModel, false, true)) {
			get().abo().checkPrintAbos(mState);
			return APPID_REGISTER.OK;
		}
		return APPID_REGISTER.ERR_UNKNOWN;
	}

	@Override
	public void appIdUnregisterCompleted(boolean p_success) {
		throw new IllegalStateException("Implement this method in subclass if AppID is used - no resources in this P4Pengine version yet",
				new NoSuchMethodException());
	}

	/**
	 * getCurrActivity returns the activity set here; the UI dispatch in this class checks it for
	 * null before use.
	 */
	void setActivity(P4PActivity p_activity) {
		mActivity = p_activity;
	}

	/**
	 * When no timeout is pending, the NullPointerException is swallowed. The field is always
	 * cleared afterwards so that setupAppInitTimeout can post a new timeout.
	 */
	protected void cancelAppInitTimeout(){
		try {
			mAppInitTimeout.cancelTimeout();
		}
		catch(Throwable e){

		}
		mAppInitTimeout = null;
	}
	/**
	 * Cancels the running init task with interruption and forgets it, so the next initApp starts a
	 * new task.
	 */
	public synchronized void cancelInit(){
		if(mInitTask != null){
			mInitTask.cancel(true);
			mInitTask = null;
		}
	}


    /**
     * Only external abos that report needsCheck are checked.
     */
    public void checkExternalAbosOnInit() {
	    for(ExternalAbo aExternalAbo : ExternalAbo.getAllAbos()){
	        if(aExternalAbo.needsCheck()) {
                aExternalAbo.check();
            }
        }
    }

    protected void checkIsFirstStartOfTheApp() {
        // Writes to the backup preferences file and then calls BackupManager.dataChanged, which
        // tells Android's backup service that the hash set has changed.
        SharedPreferences prefs = getPreferencesBackup();
        // Copies the stored set before changing it, because the set instance returned by
        // getStringSet must not be modified.
        Set<String> preNumbers = new HashSet<String>(prefs.getStringSet(BACKED_PREF_APP_RUNNED_ON_DEVICES, new HashSet<String>()));
        DeviceIdentificationHash mmh = new DeviceIdentificationHash(this);
        for (String aPreNumber : preNumbers) {
            // Matching uses cmpEqualOrAssumedEqual rather than plain equality, so a stored hash
            // that is not identical to this one can still count as this device.
            if (DeviceIdentificationHash.cmpEqualOrAssumedEqual(aPreNumber, mmh.getHash())) {
                return;
            }
        }
        // Reached only when no stored hash matched: the new hash is stored with commit, the
        // first-start flag is set and evAppFirstStartOnThisDevice is posted.
        preNumbers.add(mmh.getHash());
        prefs.edit().putStringSet(BACKED_PREF_APP_RUNNED_ON_DEVICES, preNumbers).commit();
        BackupManager.dataChanged(getPackageName());
        mIsAppFirstStart = true;
        EV.post("evAppFirstStartOnThisDevice", null);
    }

    /**
     * Replacing the state also makes ssoInit rebuild the SSO object or keep the existing one.
     */
    synchronized void setState(AppState p_state) {
        mState = p_state;
        ssoInit(p_state);
    }

    public boolean downloadDoc(PdfDocument p_pdf){
        // The storage check runs first. When space is short, a dialog is shown and nothing is
        // queued; when the check itself throws, the exception is ignored and the download goes
        // ahead.
        try {
            if (P4PStorageManager.get().insufficientDiskSpace(p_pdf)) {
                getCurrActivity().showMsgInsufficientDiskSpaceDialog(null, getString(R.string.lowMemoryWarning), getString(R.string.ok), null);
                return false;
            }
        }
        catch(Throwable e){

        }

        // The document is added to the archive and saved, and local access is granted, before the
        // READY check. An issue that is already downloaded is therefore still recorded, and then
        // the method returns false for it.
        ArchiveModel archiveModel = App.get().archive();
        ZipDir aZipDir = getZipDirForDoc(p_pdf);
        ZipDownload aZipDownload = aZipDir.download(true);
        aZipDownload.addDownloadCompletedListener(this);
        archiveModel.addDocument(p_pdf, true);
        archiveModel.save();
        // Local access is recorded when the user has temporary access to the document, or a print
        // abo that is valid at the current settings time.
        if (abo().hasTmpDocAccess(p_pdf) || abo().hasValidPrintAbo(p_pdf.getGroup(), Settings.get().getTime())) {
            abo().addLocalDocAccess(p_pdf);
        }

        // status 3: already downloaded
        if (aZipDir.getStatus() == ZipDir.READY) {
            return false;
        }

        // For a first-page PPD URL, a PdfPPDService.PPDPartsDownload built from the document's PPD
        // URL templates is attached as a second completion listener.
        if (PdfDocument.isPPDUrlFirstPageUrl(aZipDir.getUrl())) {
            PdfPPDService.PPDPartsDownload partsPPD = new PdfPPDService.PPDPartsDownload(aZipDir.getDir(), p_pdf.getPdfAkamaiZipPPDUrlTemplate(), p_pdf.getPdfZipPPDUrlTemplate(), isSecureDownload(), false);
            aZipDownload.addDownloadCompletedListener(partsPPD);
        }

        boolean bDownloadStarted = aZipDownload.startDownload();
        if (bDownloadStarted) {
            // Tracking records whether the download began while the app was not active, together
            // with the start time in seconds.
            p4pTracking().setDownloadProperties(p_pdf.getId(), !GlobalAppMonitor.isAppActive(), get().getUnixTimestamp());
        }
        return bDownloadStarted;
    }

	/**
	 * Takes the transaction id, token, product id and price from a PayLib SkuItem; the next
	 * overload reads the same fields from the payload of a stored PurchaseTag.
	 */
	public boolean finalizeBundlePurchase(final PdfBundle p_bundle, SkuItem p_skuItem) {
        return finalizeBundlePurchase(p_bundle,
                p_skuItem.getTransactionId(),
                p_skuItem.getGooglePlayToken(),
                p_skuItem.getOriginalStoreProductId(),
                p_skuItem.getPriceVal(),
                p_skuItem.getCurrencyCode());
	}

	public boolean finalizeBundlePurchase(PdfBundle p_bundle, PurchaseTag p_tag) {
		return finalizeBundlePurchase(p_bundle,
				p_tag.getTransactionId(),
				p_tag.getGooglePlayToken(),
				p_tag.getOriginalStoreProductId(),
				p_tag.getPayloadPriceVal(),
				p_tag.getPayloadPriceCurrency());
	}

	public boolean finalizeBundlePurchase(PdfBundle p_bundle, String p_transactionId, String p_gpToken, String p_originalStoreProductId, double p_priceVal, String p_priceCurrency) {
		// Reports the bundle purchase to the server first. When places are loaded and the answer
		// is positive, each returned payment is tracked and written into the model: a subscription
		// period other than 1 becomes an abo in every group that carries the product, and period 1
		// becomes a single purchase. The method then returns true. A failed call queues the
		// purchase as unsynced, while a negative server answer returns false without queuing it.
		Platform.PlatformResult result = Platform.paymentsBuy(p_bundle, p_transactionId, mState.getMainJSON().getPaymentsBuy(), p_gpToken, p_originalStoreProductId,
				Double.toString(p_priceVal), p_priceCurrency);
		PdfPlaces aPlaces;
		if (getState() == null) {
			aPlaces = null;
		}
		else {
			aPlaces = getState().getPdfPlaces();
		}
		AboModel aboModel = abo();
		if (aPlaces != null && result.comStatus) {
			Platform.PaymentsBuyResult buyResult = (Platform.PaymentsBuyResult) result.result;
			if (buyResult.status && buyResult.payments != null) {
				for (int i = 0; i < buyResult.payments.size(); i++) {
					Platform.PaymentsResult aPayment = buyResult.payments.get(i);
					PdfGroup aGroup = aPlaces.findGroupById(aPayment.groupId);
					Calendar calTmp = Calendar.getInstance();
					for (Platform.PaymentResultPurchase aPurch : aPayment.purchases) {
						calTmp.setTime(aPurch.purchaseDateParsed);
						// The end date is the purchase date plus the granted days; for example, a
						// purchase with 30 days ends 30 calendar days later, and Calendar carries
						// over into the next month or year.
						calTmp.add(Calendar.DAY_OF_YEAR, aPurch.days);
						P4PTracking.PurchaseJson json = new P4PTracking.PurchaseJson(p_transactionId)
								.withPriceAmount(Double.toString(p_priceVal)).withPriceCurrency(p_priceCurrency)
								.withOriginalStoreProduct(p_originalStoreProductId).withGpToken(p_gpToken);
						p4pTracking().trackPurchase(aPayment.productId, P4PTracking.PURCHASE_TYPE.BUNDLE, aPayment.issueId,
								aPayment.groupId, aPurch.purchaseDateParsed, calTmp.getTime(), json);
						if (aPayment.productSubscriptionPeriod != 1) {
							for (PdfGroup group : aPlaces.getGroups()) {
								if (group.hasProduct(aPayment.productId)) {
									aboModel.restoreAbo(group, aPayment.productId, aPayment.productSubscriptionPeriod,
											aPurch.purchaseDateParsed, calTmp.getTime(), p_transactionId, p_gpToken, p_originalStoreProductId);
								}
							}
						}
						else {
							// A single purchase looks for its document in this order: the group's
							// current documents, then the archive, then the group's document
							// released on the purchase date. The last one is accepted only when
							// its single-purchase product id matches, ignoring case. With no
							// document found, the purchase is restored by issue id only when
							// C.P4P_RESTORE_HISTORICAL_SINGLE_PURCHASES is set.
							PdfDocument aDoc = aGroup.getDocumentById(aPayment.issueId);
							if (aDoc == null) {
								aDoc = mArchiveModel.getDocument(aPayment.issueId);
							}

							// if did not find doc by id, find it by searching release date
							if (aDoc == null) {
								PdfDocument aDocByDate = aGroup.getDocumentByDate(aPurch.purchaseDateParsed);
								AboProduct productForDate = aDocByDate != null ? aDocByDate.getSinglePurchaseProduct() : null;
								if (productForDate != null && productForDate.getProductId().equalsIgnoreCase(aPayment.productId)) {
									aDoc = aDocByDate;
								}
							}

							if (aDoc != null) {
								abo().restoreSinglePurchase(aDoc, aPayment.productId, p_transactionId, p_gpToken, p_originalStoreProductId);
							}
							else if (C.P4P_RESTORE_HISTORICAL_SINGLE_PURCHASES) {
								aboModel.restoreSinglePurchase(aGroup, aPayment.issueId, aPurch.purchaseDateParsed,
										aPayment.productId, p_transactionId, p_gpToken, p_originalStoreProductId);
							}
						}
					}
				}
				return true;
			}
		}
		if (!result.comStatus) {
			abo().addUnsyncedBundlePurchase(p_bundle, p_transactionId, p_gpToken, p_originalStoreProductId, Double.toString(p_priceVal), p_priceCurrency);
		}
		return false;
	}

    public void finalizeProbeAboSuccess(PdfDocument p_selectedDoc, Platform.ProbeAboResult p_result, boolean startDownload) {
        // Grants a probe abo locally. The product comes from the parent group or the group itself,
        // and the dates are computed from the server's current date and the chosen document. The
        // transaction id is synthetic: for group 12 it is "android.probeAbo.12." followed by the
        // release date formatted with SDF_yyyy_MM_dd. Unsynced payments are then sent in the
        // background, and the download starts when requested.
        AboProduct probeAboProd = p_selectedDoc.getGroup().getParentGroupOrSelf().getProductById(p_result.productId);
        String aFakeAboTransactionId = "android.probeAbo." + p_selectedDoc.getGroup().getParentGroupIdOrSelfId() + "."
                + C.SDF_yyyy_MM_dd.format(p_selectedDoc.getReleaseDateFull());
        AboModel.BuyDates probeAboDates = null;
        probeAboDates = AboModel.calcDateAndDays(probeAboProd, p_result.currentDate, p_selectedDoc);
        get().abo().addAbo(p_selectedDoc.getGroup().getParentGroupOrSelf(), probeAboProd, probeAboDates.START_DATE, probeAboDates.END_DATE, aFakeAboTransactionId,
                null, null, null, null);
        get().syncPaymentsToP2P(true);
        if (startDownload) {
            downloadDoc(p_selectedDoc);
        }
    }

	public boolean finalizePurchaseSuccess(PurchaseTag purchaseTag, String p_InAppBillingTransaction, boolean p_bAutomaticallyStartDownload) {
        return finalizePurchaseSuccess(purchaseTag, p_InAppBillingTransaction, p_bAutomaticallyStartDownload, false);
    }

	/**
	 * Records a store purchase in the AboModel and returns whether it counts as confirmed. Without
	 * payment validation, the purchase is confirmed at once; with validation, a new item must be
	 * confirmed by the server through runP2PSync. Restores go through the restore* methods and
	 * skip validation, so their confirmation keeps its initial value.
	 */
	public boolean finalizePurchaseSuccess(PurchaseTag purchaseTag, String p_InAppBillingTransaction, boolean p_bAutomaticallyStartDownload, boolean p_bRestore) {
		if (purchaseTag == null) {
			return false;
		}
		boolean bConfirmed = !C.usesPaymentValidation();
		switch (purchaseTag.getAboProduct().getType()) {
			case SINGLE_PURCHASE:
				if (p_bRestore) {
					// A restore keeps the tag's transaction id; when that is missing, one is built
					// from RESTORED_ABO_TRANSACTION_PREFFIX plus the store transaction.
					abo().restoreSinglePurchase(purchaseTag.getDoc(), purchaseTag.getAboProduct(),
							purchaseTag.getTransactionId() != null ? purchaseTag.getTransactionId()
									: C.get.RESTORED_ABO_TRANSACTION_PREFFIX + p_InAppBillingTransaction,
							purchaseTag.getGooglePlayToken(), purchaseTag.getOriginalStoreProductId());
				}
				else {
					AboModel.Item aItem = abo().addSinglePurchase(purchaseTag.getDoc(), purchaseTag.getAboProduct(), p_InAppBillingTransaction,
							purchaseTag.getGooglePlayToken(), purchaseTag.getOriginalStoreProductId(), purchaseTag.getPriceAmount(), purchaseTag.getPriceCurrency());
					if (C.usesPaymentValidation()) {
						// An item that is already synchronized counts as confirmed without another
						// server call. Otherwise, a successful sync removes the pending tag and
						// saves the model.
						if (aItem.isSynchronized()) {
							bConfirmed = true;
						}
						else {
							bConfirmed = runP2PSync(aItem);
							if (bConfirmed) {
								abo().removePending(purchaseTag);
								abo().save();
							}
						}
					}
				}
				// bundle products: add the same release of all other groups having this product
				if (C.USES_P4P_BUNDLE_PRODUCTS && isBundleProduct(purchaseTag.getAboProduct()) && purchaseTag.getDoc() != null) {
					// For bundle products, every other group that carries the product gets the
					// same purchase for its document with the same full release date; groups
					// without a document on that date are skipped. In the validated case, the last
					// item synced in this loop decides bConfirmed.
					if (mState != null && mState.getPdfPlaces() != null) {
						for (PdfGroup group : mState.getPdfPlaces().getGroups()) {
							if (group.hasProduct(purchaseTag.getAboProduct().getProductId())
									&& purchaseTag.getDoc().getGroupId() != group.getGroupId()) {
								PdfDocument aFoundDoc = group.getDocumentByDate(purchaseTag.getDoc().getReleaseDateFull());
								if (aFoundDoc != null) {
									if (p_bRestore) {
										abo().restoreSinglePurchase(aFoundDoc, purchaseTag.getAboProduct(),
												purchaseTag.getTransactionId() != null ? purchaseTag.getTransactionId()
														: C.get.RESTORED_ABO_TRANSACTION_PREFFIX + p_InAppBillingTransaction,
												purchaseTag.getGooglePlayToken(), purchaseTag.getOriginalStoreProductId());
										continue;
									}
									AboModel.Item aItem = abo().addSinglePurchase(aFoundDoc, purchaseTag.getAboProduct(), p_InAppBillingTransaction,
											purchaseTag.getGooglePlayToken(), purchaseTag.getOriginalStoreProductId(),
											purchaseTag.getPriceAmount(), purchaseTag.getPriceCurrency());
									if (C.usesPaymentValidation()) {
										if (aItem.isSynchronized()) {
											bConfirmed = true;
											continue;
										}
										bConfirmed = runP2PSync(aItem);
										if (bConfirmed) {
											abo().removePending(purchaseTag);
											abo().save();
										}
									}
								}
							}
						}
					}
				}
				break;
			case ABO_180:
			case ABO_30:
			case ABO_365:
			case ABO_60:
			case ABO_90:
			case ABO_XDAYS:
				{
					if (p_bRestore) {
						// Abo dates come from calcDateAndDays, using the current settings time and
						// the tag's document as reference; restores and new purchases compute them
						// the same way.
						AboModel.BuyDates aDates = AboModel.calcDateAndDays(purchaseTag.getAboProduct(), Settings.get().getTime(), purchaseTag.getDoc());
						abo().restoreAbo(purchaseTag.getPdfGroup(), purchaseTag.getAboProduct(), aDates.START_DATE, aDates.END_DATE,
								purchaseTag.getTransactionId() != null ? purchaseTag.getTransactionId()
										: C.get.RESTORED_ABO_TRANSACTION_PREFFIX + p_InAppBillingTransaction,
								purchaseTag.getGooglePlayToken(), purchaseTag.getOriginalStoreProductId());
						break;
					}
					AboModel.BuyDates aDates = AboModel.calcDateAndDays(purchaseTag.getAboProduct(), Settings.get().getTime(), purchaseTag.getDoc());
					AboModel.AboItem aItem = abo().addAbo(purchaseTag.getPdfGroup(), purchaseTag.getAboProduct(), aDates.START_DATE, aDates.END_DATE,
							p_InAppBillingTransaction, purchaseTag.getGooglePlayToken(), purchaseTag.getOriginalStoreProductId(),
							purchaseTag.getPriceAmount(), purchaseTag.getPriceCurrency());
					if (C.usesPaymentValidation()) {
						bConfirmed = runP2PSync(aItem);
						if (bConfirmed) {
							abo().removePending(purchaseTag);
							abo().save();
						}
					}
					break;
				}
			default:
				break;
		}
		get().syncPaymentsToP2P(true);
		// Unsynced items have just been pushed in the background whether or not this purchase was
		// confirmed. The download and the PayLib consumption happen only for a confirmed purchase,
		// and the pending tag is dropped afterwards.
		if (p_bAutomaticallyStartDownload && bConfirmed) {
			downloadDoc(purchaseTag.getDoc());
		}
		if (bConfirmed) {
			List<PurchaseTag> consumableTags = new ArrayList<>();
			consumableTags.add(purchaseTag);
			PayLib.get().consumePurchases(consumableTags);
			abo().removePending(purchaseTag);
		}
		return bConfirmed;
	}

    /**
     * Starts a cloud sync when cloud is used and already initialized, then calls the subclass
     * hook.
     */
    protected void fireAppActivated() {
        if (C.USES_CLOUD && CloudManager.isInitialized()) {
            CloudManager.get().syncSaveAndUpdate();
        }
        onAppActivated();
    }

    /**
     * Invalidates the state instead of clearing it, so on the next activation initApp finds an
     * invalid state and can start a new init task.
     */
    protected void fireAppDeactivated() {
        //invalidate state so it is reloaded on next activation
        get().getState().invalidate();
        Log.i(App.DBG_TAG_LIFECYCLE, "state invalidated");

        onAppDeactivated();
    }

	/**
	 * Delivers the init outcome. The method cancels the timeout dialog, drops the ignored-products
	 * cache and applies the SKU mapping, then branches on the status code. An old-app-id request,
	 * a forced update and the three error codes end here after handing control to the activity,
	 * while cached and fresh OK states also set up cloud sync. The error branches apply only when
	 * an activity is present; without one, the method falls through and reports the state as done.
	 */
	public synchronized void fireAppInit(){
        cancelAppInitTimeout();
		mIgnoredProducts = null;

		setupPayLibSkuMapping(mState);

		// When the state is not a restored one, the init task reference is dropped so the next
		// initApp can start a new task; for a restored state the reference stays set.
		if(mState != null && !mState.isRestoredState()){
			mInitTask = null;
		}

		// A missing state becomes INIT_ERROR, so the branches below always have a status code to
		// check.
		if(mState == null){
			// unknown error
			mState = new AppState(AppState.INIT_ERROR);
		} else if (mState.getStatusCode() == AppState.INIT_OK_OLD_APPID_REQUESTED) {
            try {
                appIdGetOldIdFromUserOrUnregister(mState.appIdResult.appId);
            }
            catch(IllegalStateException e) {
                // An IllegalStateException caused by NoSuchMethodException comes from the base
                // implementation and is rethrown; any other failure of the subclass handler is
                // swallowed. No init-done event follows this branch.
                if(e.getCause() instanceof NoSuchMethodException) {
                    // implementation does not use AppId, rethrow this Exception
                    throw e;
                }
            }
            catch(Throwable e){

            }
            return;
        }
        else if(mState.getStatusCode() == AppState.FORCED_UPDATE && getCurrActivity() != null){
			MainJSON mJson = mState.getMainJSON();

			// The store link follows the platform flags: the default link, or the variant for
			// subclasses where AMAZON_KINDLE or BLACKBERRY returns true.
			String marketLink = mJson.getAndroidStoreLink();
			if(AMAZON_KINDLE()){
				marketLink = mJson.getKindleStoreLink();
			} else if (BLACKBERRY()) {
                marketLink = mJson.getBlackBerryStoreLink();
            }

			getCurrActivity().launchForcedUpdateDialog(null, mJson.getUpdateText(), marketLink);
			return;
		} else if(mState.getStatusCode() == AppState.INIT_ERROR_NO_NETWORK && getCurrActivity() != null){
			getCurrActivity().handleINIT_ERROR_NO_NETWORK();			
			return;
		} else if(mState.getStatusCode() == AppState.INIT_ERROR && getCurrActivity() != null){
			getCurrActivity().handleINIT_ERROR();
			return;
		} else if(mState.getStatusCode() == AppState.INIT_ERROR_AMAZON_ENV_MISSING && getCurrActivity() != null){
			getCurrActivity().handleINIT_ERROR_AMAZON_ENV_MISSING();
			return;
		} else if(mState.getStatusCode() == AppState.INIT_OK_CACHED && getCurrActivity() != null){
			getCurrActivity().handleINIT_OK_CACHED();

            if(C.USES_CLOUD && !CloudManager.isInitialized()) {
                CloudManager.init();
            }
        }
		else if(mState.getStatusCode() == AppState.INIT_OK) {
            // A fresh load re-enables the loaded-from-cache message for the next cached start.
            P4PActivity.mShouldShowLoadedFromCacheMsg = true;
            if(C.USES_CLOUD && !CloudManager.isInitialized()) {
                CloudManager.init();
            }
        }
        // The event is posted before the callback. When mInitListener is set, it receives the
        // callback instead of the activity.
        EV.post("evAppInitDone", mState);
		if(mInitListener == null)
		{
			if(getCurrActivity() != null){
				getCurrActivity().fireOnApplicationInitDone(mState);
			}
		}
		else
		{
			mInitListener.onApplicationInitDone(mState);
		}

        // In-app messages are handled only when a dialog layout is configured, the activity is
        // resumed and the state asks for new messages. Each pending COUPON message starts an
        // InappMessageCouponTask before the dialog is queued on the UI thread.
        if (C.INAPP_MESSAGE_DIALOG_LAYOUT != 0 && getCurrActivity() != null && getCurrActivity().isResumedAux() && mState != null && mState.shouldShowNewInAppMessages()) {

	        // run in async tasks the  messages coupon
	        List<InappMessage> pendingInappMessagesList = InappMsgService.get().getPendingMessages();
                for (int i=0; i<pendingInappMessagesList.size(); i++) {
                    InappMessage currMsg = pendingInappMessagesList.get(i);
	                if (currMsg.getType().equals("COUPON")) {
                       processInappMessageCoupon(currMsg);
                    }
                }

            getCurrActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The activity may be gone by the time this runs, so it is looked up again.
                    if(getCurrActivity() != null) {
                        getCurrActivity().layoutShowNewInappMessages(null);
                    }
                }
            });
        }

        if (C.HELLO_MESSAGE_DIALOG_LAYOUT != 0 && getCurrActivity() != null && getCurrActivity().isResumedAux()) {
            getCurrActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if(getCurrActivity() != null) {
                        getCurrActivity().layoutShowNewHelloMessages(null);
                    }
                }
            });
        }
	}

    public void fireDocAccessUpdated() {
        EV.post("evDocAccessUpdated", null);
    }

    // called if the AppId is reset or not found to fire granular events
    protected void fireOnAppIdChanged(String oldId, String newId) {
        // Calls run in this order: the subclass hook, the cloud re-init, evAppIdChanged carrying
        // the old id, and then evDocAccessUpdated.
        onAppIdChanged(oldId, newId);

        if(C.USES_CLOUD) {
            CloudManager.init();
        }

        EV.post("evAppIdChanged", oldId);
        fireDocAccessUpdated();
    }
    protected void fireOnSsoIdChanged(String newSsoId) {
        onSsoIdChanged(newSsoId);
        if(C.USES_CLOUD) {
            CloudManager.init();
        }

        EV.post("evSsoIdChanged", newSsoId);
    }

    public AboProduct.AboDescriptionTexts getAboDescriptionTexts(){
		// Builds the description texts from string resources in the current locale;
		// onConfigurationChanged calls this again so the texts follow a language change.
		return new AboProduct.AboDescriptionTexts(this.getText(R.string.product_singlepurchase), this.getText(R.string.product_probeabo_day),
                                                  this.getText(R.string.product_probeabo_days), this.getText(R.string.product_abo_xdays), this.getText(R.string.product_abo_month),
                                                  this.getText(R.string.product_abo_xmonths), this.getText(R.string.product_abo_year));
	}


    public String getAppTargetPlatfrom() {
        String plat = "Android";
        if (AMAZON_KINDLE()) {
            plat = "Kindle";
        }
        else if (BLACKBERRY()) {
            plat = "BlackBerry";
        }
        return plat;
    }

    /**
     * Formats fullAppVersionFormat with the configured APP_VERSION, the app revision and the
     * library revision, in that argument order.
     */
    public String getAppVersionFull() {
        String aAppRev = getString(R.string.appRev);
        String aP4PLibRev = getString(R.string.p4pLibRev);
        String aVersionStr = getString(R.string.fullAppVersionFormat, C.get.APP_VERSION, aAppRev, aP4PLibRev);
        return aVersionStr;
    }


	public File getBaseStorageDir(){

		// Returns app-specific external storage, which is null when external storage is
		// unavailable; loadSS creates its model files under this directory.
		return getApplicationContext().getExternalFilesDir(null);
	}
	
	public P4PActivity getCurrActivity(){
		return mActivity;
	}

	public long getInitTimeStamp(){
		// 0 signals that no state exists yet.
		if(mState == null){
			return 0;
		}
		return mState.getTimestamp();

	}

	public int getOldIssuesAutoDeleteDays(){
		SharedPreferences prefs = getPreferences();
		
		return prefs.getInt(PREF_AUTO_DELETE_OLD_PDFS_DAYS, DEFAULT_AUTO_DELETE_OLD_PDFS_DAYS);		
	}

    public SharedPreferences getPreferencesBackup(){

        return getSharedPreferences("backup_appPreferences", Context.MODE_PRIVATE);
    }

	// get usable zipDir for the doc preview (akamai url first if there is one)
	public ZipDir getPreviewZipDirForDoc(PdfDocument doc) {
		// When getPdfPreviewZipAkamaiUrl returns a URL, the ZipDir gets two candidates, that URL
		// first and the plain preview URL second. The size is passed as 0.
		ZipDir info = null;
		String previewZipAkamaiUrl = doc.getPdfPreviewZipAkamaiUrl();
		if (previewZipAkamaiUrl == null) {
			info = ZipDlManager.get().getZipDir(doc.getPreviewDirName(), doc.getPdfPreviewZipUrl(), doc.getFileVersion(), 0L);
		}
		else {
			info = ZipDlManager.get().getZipDir(doc.getPreviewDirName(), new String[]{previewZipAkamaiUrl, doc.getPdfPreviewZipUrl()}, doc.getFileVersion(), 0L);
		}
		return info;
	}

	public String[] getProductsForTracking(PdfDocument p_doc){
		String[] accesspProds =  get().abo().getDocAccessProducts(p_doc);

		return accesspProds;
	}

    public PendingIntent getSimpleAppStartPendingIntent(String deepLinkUrl) {
        // The launch intent comes from setStartActivityClass when a class is set, otherwise from
        // the app's own launch intent if the app can be launched; with neither, the result is
        // null. A deep link turns the intent into ACTION_VIEW with the URL as its data.
        Intent launchIntent = null;
        if (get().getStartActivityClass() != null) {
            launchIntent = new Intent(get(), get().getStartActivityClass());
        }
        else {
            AppsUtil.AppProps thisAppProps = AppsUtil.getThisAppProps();
            if (thisAppProps.canLaunch()) {
                launchIntent = thisAppProps.getLaunchIntent();
            }
        }
        if (launchIntent != null) {
            if (deepLinkUrl != null) {
                launchIntent.setAction(Intent.ACTION_VIEW);
                launchIntent.setData(Uri.parse(deepLinkUrl));
            }

            // Apps targeting API 31 and later must give PendingIntents an explicit mutability
            // flag. The request code is always -1, so intents that compare equal under
            // filterEquals map to the same PendingIntent.
            PendingIntent pIntent = PendingIntent.getActivity(get(), -1, launchIntent, PendingIntent.FLAG_IMMUTABLE);
            return pIntent;
        }
        return null;
    }

    public Class<?> getStartActivityClass() {
        return mStartActivityClass;
    }

	public AppState getState(){
		return mState;
	}

    public String getStoreUrlForThisApp() {
        // Returns the store page address built from the package name, or null when BLACKBERRY is
        // true.
        if (AMAZON_KINDLE()) {
            return "http://www.amazon.com/gp/mas/dl/android?p=" + getPackageName();
        }
        else if (BLACKBERRY()) {
            return null;
        }
        return "https://play.google.com/store/apps/details?id=" + getPackageName();
    }

	public UpdateableTextAssets getTextAssetManager() {
		return mTextAssetManager;
	}

    public String getTextsLanguage() {
        return getString(R.string.texts_language);
    }

    public Locale getTextsLocale() {

        return Locale.getDefault();
    }

    public Date getTime() {
        return new Date();
    }

    public long getTimestampMillis(){
		return System.currentTimeMillis();
	}

	@Override
	public String getUDID() {
		// Throws IllegalStateException instead of returning null when Settings has not yet been
		// initialized for a user.
		if (Settings.get() == null) {
			throw new IllegalStateException();
		}
		return Settings.get().getUDID();
	}

    public long getUnixTimestamp(){
        // Whole seconds, truncated: 5999 ms gives 5.
        return System.currentTimeMillis() / 1000L;
    }

	public ZipDir getZipDirForDoc(PdfDocument doc) {
		// A page-by-page download needs the document flag, the group's page-by-page download
		// property and C.USES_PAGE_BY_PAGE_PDF; the ZipDir is then keyed on the first page's zip,
		// with size 0. Otherwise the whole-PDF zip is used together with its size. In both cases
		// the URL from the Akamai getter, when present, is listed before the plain one.
		ZipDir zipDir = null;
		boolean isSecDL = isSecureDownload();
		if (doc.getFlagPageByPage() && doc.getGroup().getProperties().getFlagPageByPageDownload() && C.USES_PAGE_BY_PAGE_PDF) {
			// ALSO CHECKS FIRST PAGE ZIP
			String pdfAkamaiFirstUrl = doc.getPdfAkamaiZipUrlForPage(1);
			if (pdfAkamaiFirstUrl != null) {
				zipDir = ZipDlManager.get().getZipDir(doc.getDirName(), new String[]{pdfAkamaiFirstUrl, doc.getPdfZipUrlForPage(1)}, doc.getFileVersion(), 0L);
			}
			else {
				zipDir = ZipDlManager.get().getZipDir(doc.getDirName(), doc.getPdfZipUrlForPage(1), doc.getFileVersion(), 0L);
			}
		}
		else { // NORMAL / LEGACY
			String pdfAkamaiUrl = doc.getPdfZipAkamiUrl();
			if (pdfAkamaiUrl == null) {
				zipDir = ZipDlManager.get().getZipDir(doc.getDirName(), doc.getPdfZipUrl(), doc.getFileVersion(), doc.getPdfSize());
			}
			else {
				zipDir = ZipDlManager.get().getZipDir(doc.getDirName(), new String[]{pdfAkamaiUrl, doc.getPdfZipUrl()}, doc.getFileVersion(), doc.getPdfSize());
			}
		}

		// The secure flag is only ever set to true here.
		if (zipDir != null && isSecDL) {
			zipDir.setSecureDownload(isSecDL);
		}
		return zipDir;
	}

	public boolean ignoreProductOnPurchase(String p_productId){
		// Parses the main JSON's ignored-products array once and caches it; for ["a","b"] the set
		// holds a and b. When the JSON value is missing, the empty set stays cached and every
		// later call returns false until fireAppInit clears it. A parse error or a missing state
		// also returns false.
		try {
			if (mIgnoredProducts == null) {
				mIgnoredProducts = new HashSet<>();
				String jsonStr = getState().getMainJSON().getGooglePlayIgnoredProducts();
				if(jsonStr == null) {
					return false;
				}
				JSONArray gpIgnoredArr = new JSONArray(jsonStr);
				for (int i=0; i< gpIgnoredArr.length(); i++) {
					mIgnoredProducts.add(gpIgnoredArr.getString(i));
				}
			}

			boolean isContained =  mIgnoredProducts.contains(p_productId);
			return isContained;
		}
		catch(Throwable e){

		}
		return false;
	}

	public synchronized boolean initApp(boolean forceInit){//if forceInit = false and init has already been done, returns immediately
		// Starts app initialization or reuses its result. With no task running: no PayLib returns
		// false; no store user starts a task without a user and returns true; when initForUser
		// returns true, a task with cache loading starts and the method returns true. Otherwise,
		// an already initialized state is delivered again unless forced, a task starts if the
		// state is missing, invalid or forced, and the method returns whether init had not been
		// done before. With a task already running, the result is true unless init was done before
		// and not forced.
		mInitListener = null;
		Boolean loadCache = Boolean.FALSE;

		if(mState != null && !Settings.get().getCountryCode().equals(mState.getInitCountryCode())){
			// region/language have changed -> force init and clear state
			mState = null;
		}

		// For example, a state of INIT_OK_CACHED with forceInit false makes bInitDoneBefore true,
		// so fireAppInit delivers the existing state again and the method returns false.
		final boolean bInitDoneBefore = mState != null && (mState.getStatusCode() == AppState.INIT_OK
				|| mState.getStatusCode() == AppState.INIT_OK_CACHED
				|| mState.getStatusCode() == AppState.INIT_OK_OLD_APPID_REQUESTED);

		if(mInitTask == null){
            if (PayLib.get() == null) {
                return false;
            }
            String userId = PayLib.get().getCurrentUserId();

            // Without a user id, Settings is not initialized for any user and the task receives a
            // null cache flag.
            if (userId == null) { // google payment not available
                (mInitTask = new AppInitAsyncTask(null, false)).executeOnP4PExecutor(new Boolean[]{null});
                return true;
            }

            // When initForUser returns true, cache loading is requested, the old state is
            // invalidated and the afterInitSettings hook runs before the task starts.
            if(Settings.initForUser(getApplicationContext(), userId)){

                loadCache = Boolean.TRUE;

                if(mState != null){
                    mState.invalidate();
                }

                afterInitSettings();

                (mInitTask = new AppInitAsyncTask(userId, false) ).executeOnP4PExecutor(loadCache);
                return true;
            }
            else{
                if(bInitDoneBefore && !forceInit) {
                    fireAppInit();
                }

                if(mState == null || !mState.isValid() || forceInit){
                    (mInitTask = new AppInitAsyncTask(userId, bInitDoneBefore)).executeOnP4PExecutor(loadCache);
                }
                return !bInitDoneBefore;
            }
        }
		else {
            if (bInitDoneBefore && !forceInit) {
                fireAppInit();
            }
            return !bInitDoneBefore || forceInit;
        }
	}

	protected P4PInstanceParams  initInstanceParams() {
		return new P4PInstanceParams();
	}

    protected void initOnMainActivityCreate() {
        // init paylib with no payment support
        PayLib.initNoPayments(this);
    }

    protected P4PHttp initP4PHttp() {
        return new P4PHttp();
    }

    protected P4PTracking initP4PTracking() {
        return new P4PTracking(this, false);
    }




    public boolean isAppFirstStart() {
        return mIsAppFirstStart;
    }

	public boolean isBundleProduct(AboProduct product) {

		// Compares the product id exactly, including case, with each bundle product's id.
		Vector<BundleProduct> allBundleProducts = getAllBundleProducts();
		if(allBundleProducts != null) {
			for (BundleProduct bp : allBundleProducts) {
				if (bp.getProductId().equals(product.getProductId()))
					return true;
			}
		}
		return false;
	}

    public boolean isSecureDownload() {
        // True only when the main JSON parameter secureDownload is the string "1"; a missing
        // state, JSON or parameter gives false.
        AppState appState = getState();
        return appState != null && appState.getMainJSON() != null && appState.getMainJSON().getParameter("secureDownload") != null && appState.getMainJSON().getParameter("secureDownload").equals("1");
    }

    public Date latestServerDate() {
        // -1 marks a time that was never stored and is returned as null; otherwise the stored
        // milliseconds become a Date.
        final long serverTimeMillis = latestServerTimeMillis();
        if (serverTimeMillis == -1) {
            return null;
        }
        return new Date(latestServerTimeMillis());
    }

    public long latestServerTimeMillis() {

        long currServerTimeMillis = getPreferences().getLong(K_SERVER_TIME, -1);
        return currServerTimeMillis;
    }

    public synchronized void loadSS(String p_baseFileName) {
        // Builds per-device file names from the base name with the suffixes am, arch and push
        // under the base storage directory. Each store's key comes from C.get's key methods
        // applied to the base name plus the device identifier, and the push store also uses the
        // archive key method. The AboModel and its hook run before the new archive model is
        // loaded.
        String aDeviceId = Settings.getDeviceIdentifier();
        String aboFileName = Settings.genDeviceSpecificFileName(p_baseFileName, "am");
        String archFileName = Settings.genDeviceSpecificFileName(p_baseFileName, "arch");
        File aboFile = new File(getBaseStorageDir(), aboFileName);
        File archFile = new File(getBaseStorageDir(), archFileName);

        mAboModel = new AboModel(aboFile.getAbsolutePath(), C.get.ABO_STORE_SK(p_baseFileName + aDeviceId));
        mAboModel.loadData();
        onAboModelLoaded(mAboModel);

        mArchiveModel = new ArchiveModel(archFile.getAbsolutePath(), C.get.ARCHIVE_STORE_SK(p_baseFileName + aDeviceId));
        mArchiveModel.loadData();
        String aPushFileName = Settings.genDeviceSpecificFileName(p_baseFileName, "push");
        File aPushFile = new File(getBaseStorageDir(), aPushFileName);
        PushManager.init(aPushFile.getAbsolutePath(), C.get.ARCHIVE_STORE_SK(p_baseFileName + aDeviceId));

        onArchivModelLoaded(mArchiveModel);
    }

	/**
	 * init app engine on the MAIN activity, done only once
	 */
	public void mainActivityOnCreate(P4PActivity p_activity){

		// An exception during core setup is swallowed and leaves mAppCoreInitialized false, so the
		// next main activity creation runs the whole setup again.
		try{

			if(mAppCoreInitialized){
				return;
			}
            GlobalAppMonitor.init(this);
			// Primary storage is resolved first because ZipDlManager is initialized with it;
			// thumbnails and images use the external cache directory.
			P4PStorageManager.Storage primaryStorage = P4PStorageManager.get().getPrimaryStorage(true);

			ThumbsManager.init(getApplicationContext(), getExternalCacheDir());
			ImageManager.init(getApplicationContext(), getExternalCacheDir());
			ZipDlManager.initWithPrimaryStorage(getApplicationContext(), primaryStorage);

            mTextAssetManager = new UpdateableTextAssets(getApplicationContext());

            initOnMainActivityCreate();

            // everything done
			mAppCoreInitialized = true;
		}
		catch(Throwable e){

        }
    }

    public void markAppFirstStartDone() {
        mIsAppFirstStart = false;
    }


	public boolean oldIssuesAutoDeleteEnabled(){
		SharedPreferences prefs = getPreferences();
		return prefs.getBoolean(PREF_AUTO_DELETE_OLD_PDFS_ENABLED, DEFAULT_AUTO_DELETE_OLD_PDFS_ENABLED);
	}

	public boolean overrideTimeZoneWith(String p_timeZoneId) {
		// Matches the id against the known time zone ids ignoring case and installs the canonical
		// id as the JVM default, so "europe/berlin" sets Europe/Berlin. An unknown id leaves the
		// default unchanged and returns false.
		String[] availableIds = TimeZone.getAvailableIDs();
		for (int i = 0; i < availableIds.length; i++) {
			if (availableIds[i].equalsIgnoreCase(p_timeZoneId)) {
				TimeZone.setDefault(TimeZone.getTimeZone(availableIds[i]));
				return true;
			}
		}
		return false;
	}

	public P4PHttp p4pHttp() {
		if (mP4PHttp == null) {
			mP4PHttp = initP4PHttp();
		}
		return mP4PHttp;
	}

	public P4PInstanceParams p4pInstanceParams() {
		if (mP4PInstanceParams == null) {
			mP4PInstanceParams = initInstanceParams();
		}
		return mP4PInstanceParams;
	}

	public P4PTracking p4pTracking() {
		return mP4PTracking;
	}


	@Override
    public void onRestoreError() {

    }

	@Override
	public void payLibItemRestored(String p_sku, String p_tag, Object p_context, String iapTransaction, String googlePlayToken, String p_originalStoreProductId) {
	    // Restored items are ignored until a state is loaded, because the product and bundle
	    // lookups need one.
	    if(getState() == null){
            return;
        }

        // Handles one restored store item. The tag string is first parsed into a PurchaseTag; when
        // that fails, the legacy path restoreProduct looks the product up by SKU. A bundle tag
        // finalizes its bundle unless the transaction already exists in the model. A document tag
        // is finalized into the model without download when neither the transaction id nor SKU
        // plus document date finds an item, and an existing unsynchronized item is synced again.
        // Any other tag goes to restoreProduct when the SKU is a known abo product.
        PurchaseTag purchaseTag = PurchaseTag.restore(iapTransaction, googlePlayToken, p_originalStoreProductId, p_tag);

        if (purchaseTag == null) {
            // could not restore purchase tag, try restore legacy (by p_sku)
            restoreProduct(p_sku, iapTransaction, googlePlayToken, p_originalStoreProductId);
            return;
        }

        if (purchaseTag.getPayloadPurchaseType() == PurchaseTag.PURCHASE_TYPE_BUNDLE) {
             if (abo().getItemByTransactionId(iapTransaction) != null) {
                    return; // transaction id, alreay restored
             }
              PdfBundle bundle = getState().getBundles().getBundleById(purchaseTag.getPayloadBundleId());
              if (bundle != null) {
                    finalizeBundlePurchase(bundle, purchaseTag);
              }
        }
        else {
            boolean bSingleDocAbo = (purchaseTag.getDoc() != null);
            if (bSingleDocAbo) { // doc purchase
                AboModel.Item aPurchase = abo().getItemByTransactionId(iapTransaction);
                if (aPurchase == null) {
                    aPurchase = abo().getItem(p_sku, purchaseTag.getDocDate());
                }
                if (aPurchase == null) {
                    // restore single doc purchase to abomodel only
                    finalizePurchaseSuccess(purchaseTag, iapTransaction, false);
                }
                else if (!aPurchase.isSynchronized()) {
                    // do P2P sync
                    runP2PSync(aPurchase);
                }
                return;
            }
            else {
                PdfPlaces aPlaces = getState().getPdfPlaces();
                String aId = p_sku;
                AboProduct aFoundProduct = aPlaces.findAboProduct(aId);
                if (aFoundProduct != null) {
                    restoreProduct(p_sku, iapTransaction, googlePlayToken, p_originalStoreProductId);
                    return;
                }
            }
        }
	}

	@Override
    public void payLibRestoreFinished(boolean syncSuccess, int payLibCode) {
        // Purging happens only after a successful sync, so a failed restore never deletes
        // downloaded files.
        if(syncSuccess){
            purgeInaccesiblePdfsFromDisc(abo());
        }
    }



	@Override
	public void payLibSubscriptionPeriodRestored(String productId, String payloadTag, Object additionalData, String googlePlayOrderId, Date productStart, Date productEnd,
	                                             String googlePlayToken, String iapOriginalStoreProductId) {
		restoreSubscriptionProduct(productId, googlePlayOrderId, productStart, productEnd, googlePlayToken, iapOriginalStoreProductId);
	}

	public void postOnUIThread(Runnable runnable) {
		// Creates a Handler on the main looper for each call; the runnable runs later on the UI
		// thread, even when this is called from that thread.
		Handler mainHandler = new Handler(Looper.getMainLooper());

		mainHandler.post(runnable);

	}

	public synchronized void processCouponResult(Vector<Platform.CouponRedeemResult> p_couponResult){
		// Reloads all purchases from the server list first; tracking runs only when that save
		// succeeded and at least one coupon result exists. The coupon product id is
		// COUPON_PRODUCT_PREFFIX plus the first result's abo code in upper case, so code "ab12"
		// becomes the prefix plus "AB12". Each model item with that id, ignoring case, is tracked:
		// a document item for one day from its start, and an abo item with the document that
		// getDocumentByDateOrClosestAfter finds for its start.
		boolean bValidCoupon = restoreAbos(getState(), abo(), archive(), true, true);
        if (p_couponResult != null) {
            try {
                if (p_couponResult.size() > 0 && bValidCoupon) {
                    PdfPlaces aPlaces = getState().getPdfPlaces();
                    String aCouponProductId = C.get.COUPON_PRODUCT_PREFFIX + p_couponResult.get(0).aboCode.toUpperCase();
                    Calendar cal = Calendar.getInstance();
                    for (AboModel.Item aItem : abo().getAllAbos()) {
                        if (aItem.getProductId().equalsIgnoreCase(aCouponProductId)) {
                            P4PTracking.PurchaseJson json = new P4PTracking.PurchaseJson(aItem.getTransactionId());
                            if (aItem instanceof AboModel.DocItem) {
                                AboModel.DocItem aDocItem = (AboModel.DocItem)aItem;
                                cal.setTime(aDocItem.getStartDate());
                                cal.add(Calendar.DAY_OF_YEAR, 1);
                                p4pTracking().trackPurchase(aCouponProductId, P4PTracking.PURCHASE_TYPE.COUPON, ((AboModel.DocItem) aItem).getIssueId(), ((AboModel.DocItem) aItem).getGroupId(),
                                        ((AboModel.DocItem) aItem).getStartDate(), cal.getTime(), json);
                            }
                            else if (aItem instanceof AboModel.AboItem) {
                                PdfDocument aDoc = aPlaces.findGroupById(aItem.getGroupId()).getDocumentByDateOrClosestAfter(aItem.getStartDate());
                                p4pTracking().trackPurchase(
                                        aCouponProductId, P4PTracking.PURCHASE_TYPE.COUPON,
                                        aDoc.getId(), aItem.getGroupId(),
                                        aItem.getStartDate(), ((AboModel.AboItem) aItem).getEndDate(), json
                                );
                            }
                        }
                    }
                }
            }
            catch (Throwable e) { }
        }
	}

    protected void processInappMessageCoupon(final InappMessage msg) {
                // Needs a current activity. The coupon task is created on the UI thread and
                // started through executeOnP4PExecutor.
                getCurrActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final InappMessageCouponTask newTask = new InappMessageCouponTask();
                        newTask.executeOnP4PExecutor(msg);
                    }
                });
    }

	public boolean purchaseFreeIssue(PdfDocument p_doc, Object p_context, boolean p_bAutomaticallyStartDownload, FreeIssuePurchaseListener p_listener) {
        // Returns false at once when the document has no free issue product. Otherwise the work
        // runs in PurchaseFreeIssueTask, and true only means that the task was started.
        if (!p_doc.hasFreeIssueProduct()) {
            return false;
        }
        PurchaseFreeIssueTask aPurchaseTask = new PurchaseFreeIssueTask(p_doc, p_context, p_bAutomaticallyStartDownload, p_listener);
        aPurchaseTask.executeOnP4PExecutor(new Void[]{null});
        return true;
    }

    public String purchaseWithPayLib(Activity activity, PayLib.PayLibPurchaseListener cb, AboProduct aboProd, SkuItem aSkuItem, final Object p_context) {
        // Purchases only when the SKU name equals the product id, ignoring case. The transaction
        // id is cleared and consumability is taken from the product before PayLib starts the flow;
        // a mismatch returns null and starts nothing.
        if (aSkuItem.getName().equalsIgnoreCase(aboProd.getProductId())) {
            aSkuItem.setConsumable(aboProd.isConsumable());
            aSkuItem.setTransactionId(null);
            return PayLib.get().purchaseItem(activity, cb, aSkuItem, p_context);
        }
        return null;
    }

    public String purchaseWithPayLib(Activity activity, PayLib.PayLibPurchaseListener cb, PdfBundle p_bundle, SkuItem aSkuItem, final Object p_context) {
        // Bundle SKUs are always marked consumable.
        if (aSkuItem.getName().equalsIgnoreCase(p_bundle.getProductId())) {
            aSkuItem.setConsumable(true);
            aSkuItem.setTransactionId(null);
            return PayLib.get().purchaseItem(activity, cb, aSkuItem, p_context);
        }
        return null;
    }
	/**
	 * purge downloaded PDFs not accesible by this user
	 * clean up everything downloaded that is not accessible by this user anymore
	 */
	public synchronized void purgeInaccesiblePdfsFromDisc(DocAccessFilter p_filter){
		// Download folders are named after document ids; a name that does not parse as an int
		// throws and is skipped by the catch. Ids found neither in the current places nor in the
		// archive are deleted outright. Known documents that the filter denies are removed from
		// the archive, deleted from disk and lose their bookmarks.
		for(ZipDir aDir: ZipDlManager.get().getAllZipDirs()){
			try {
				int id = Integer.parseInt(aDir.getName());

				PdfDocument aDoc = getState().getPdfPlaces().findDocumentById(id);
				if (aDoc == null) {
					aDoc = archive().getDocument(id);
				}

				if (aDoc == null) {
					aDir.delete(); // DELETE ON UNKNOWN
					continue;
				}

				if(!p_filter.hasDocAccess(aDoc)){
					get().archive().removeDocument(aDoc);
					aDir.delete();
                    if(BookmarksManager.get() != null) {
                        BookmarksManager.get().removeBookmarksForDoc(aDoc.getId());
                    }
				}
			}
			catch(Throwable e){

			}
		}
	}

    public void resetShowLoadedFromCacheMessage() {
        P4PActivity.mShouldShowLoadedFromCacheMsg = true;
    }

    public boolean restoreAbos(final AppState pState, final AboModel pAboModel, final ArchiveModel p_Arch, boolean pShowAllDocs, boolean pResetPrintAbos) {
		// Fetches the payments list and rebuilds the model from it; when the request fails, the
		// result is false and the model is left untouched.
		Platform.PlatformResult pReturn = Platform.paymentsList(pState.getMainJSON().getPaymentsList());
		if (pReturn.comStatus) {
			return restoreAbosFromList((List<Platform.PaymentsResult>) pReturn.result, pState, pAboModel, p_Arch, pShowAllDocs, pResetPrintAbos);
		}
		return false;
	}

	/**
	 * restores abos from a given payments list to the model
	 */
	public synchronized boolean restoreAbosFromList(List<Platform.PaymentsResult> p_list, final AppState p_appState, final AboModel p_model, final ArchiveModel p_Arch, boolean p_bAllActive, boolean pResetPrintAbos) {

		// Clears every purchase type before replaying the list, so afterwards the model holds only
		// what the server list and the external abos provide. Print abos are copied first and
		// cleared only when pResetPrintAbos is set, so that their old entries can be reused below.
		p_model.clearTmpAbos();
		p_model.clearTmpSingleDocs();
		p_model.clearAbos();
        p_model.clearSingleDocs();
        p_model.clearTmpAccessFilters();

		ArrayList origPrintAbos = new ArrayList<>(p_model.getPrintAbos());
		if (pResetPrintAbos) {
			p_model.clearPrintAbos();
		}

		if(p_bAllActive){
			// Showing all documents is switched on here but never switched off.
			p_Arch.setAllDocsVisible(true);
		}


		for(Platform.PaymentsResult aRes: p_list){

			// Payments for groups that are not in the current places are skipped.
			PdfGroup aFoundGroup = p_appState.getPdfPlaces().findGroupById(aRes.groupId);

			if(aFoundGroup == null){
				continue;
			}

			AboProduct aProd = aFoundGroup.getProductById(aRes.productId);

			if(aProd == null){
                // A product the group does not know is handled only as a coupon with at least one
                // purchase, or as a print abo. A coupon with an issue id of 0 or more becomes a
                // single purchase of that issue. A negative issue id becomes an abo from the first
                // purchase date for the granted days, for example 14 days from that date. Only the
                // coupon's first purchase is used.
                if(aRes.purchases != null && !aRes.purchases.isEmpty() && AboProduct.productIdIsCoupon(aRes.productId)) {
                    Platform.PaymentResultPurchase firstPurchase = aRes.purchases.firstElement();
                    Calendar calTmp = Calendar.getInstance();
                    calTmp.setTime(firstPurchase.purchaseDateParsed);
                    calTmp.add(Calendar.DAY_OF_YEAR, firstPurchase.days);
                    AboProduct couponProduct = new AboProduct(aFoundGroup, aRes.productId, aRes.productSubscriptionPeriod);

                    if(aRes.issueId >= 0) {
                        PdfDocument aDoc = aFoundGroup.getDocumentById(aRes.issueId);
                        if(aDoc == null) {
                            aDoc = mArchiveModel.getDocument(aRes.issueId);
                        }

                        if(aDoc != null) {
                            // A missing transaction id is replaced by
                            // RESTORED_ABO_TRANSACTION_PREFFIX plus the coupon product id.
                            String tmpTrFakeId = firstPurchase.transactionId != null ? firstPurchase.transactionId :
                                    C.get.RESTORED_ABO_TRANSACTION_PREFFIX + couponProduct.getProductId();
                            p_model.restoreSinglePurchase(aDoc, couponProduct, tmpTrFakeId, firstPurchase.gpToken, firstPurchase.orignalStoreProductId);
                        }
                    }
                    else{
                        Date start = firstPurchase.purchaseDateParsed;
                        Date end = calTmp.getTime();
                        String tmpTrFakeId = firstPurchase.transactionId != null ? firstPurchase.transactionId : C.get.RESTORED_ABO_TRANSACTION_PREFFIX + couponProduct.getProductId();
                        p_model.restoreAbo(aFoundGroup, couponProduct, start, end, tmpTrFakeId, firstPurchase.gpToken, firstPurchase.orignalStoreProductId);
                    }

                }
                else if (aRes.productId.startsWith("PrintAbo.") && pResetPrintAbos) {
					if (pResetPrintAbos) {
						// The print abo codes come from the product id, and a null result skips
						// the entry. An item already restored in this pass is left alone.
						// Otherwise, the earlier print abo with the same product and group is
						// added back with its existing state, and only when there is none is a new
						// print abo created from the first purchase date.
						String[] codes = Platform.getPrintAboCodesFromProduct(aRes.productId);
						if (codes != null) {
							// check if abo is already restored
							AboModel.Item origAbo = p_model.getPrintAboByProduct(aRes.productId);
							if (origAbo == null) {
								// set flag for old printAbo to avoid usage OF OLD TMP ITEMS!!!
								origAbo = p_model.getPrintAboByProduct(aRes.productId, origPrintAbos);
								if (origAbo != null && origAbo.getGroupId() == aRes.groupId) {
									// reuse flag from orig item
									((List) p_model.getPrintAbos()).add(origAbo);
								}
								else {
									p_model.restorePrintAbo(aFoundGroup, codes[0], codes[1], aRes.purchases.firstElement().purchaseDateParsed);
								}
							}
						}
					}
				}
                continue;
            }

			Calendar calTmp = Calendar.getInstance();
			// For a known product, each purchase in the payment is replayed, with the end date
			// equal to the purchase date plus the granted days.
			for(Platform.PaymentResultPurchase aPurch: aRes.purchases){
				calTmp.setTime(aPurch.purchaseDateParsed);
				calTmp.add(Calendar.DAY_OF_YEAR, aPurch.days);

				switch(aProd.getType()){
					case SINGLE_PURCHASE:
						PdfDocument aDoc = aFoundGroup.getDocumentById(aRes.issueId);
						if(aDoc == null) {
							aDoc = mArchiveModel.getDocument(aRes.issueId);
						}

						// if did not find doc by id, find it by searching release date
						if (aDoc == null) {
							PdfDocument aDocByDate = aFoundGroup.getDocumentByDate(aPurch.purchaseDateParsed);
							AboProduct productForDate = aDocByDate != null ? aDocByDate.getSinglePurchaseProduct() : null;
							if (productForDate != null && productForDate.getProductId().equalsIgnoreCase(aRes.productId)) {
								aDoc = aDocByDate;
							}
						}

						if(aDoc != null){
							String tmpTrFakeId = aPurch.transactionId != null ? aPurch.transactionId :
									C.get.RESTORED_ABO_TRANSACTION_PREFFIX + aRes.issueId;
							p_model.restoreSinglePurchase(aDoc, aProd, tmpTrFakeId, aPurch.gpToken, aPurch.orignalStoreProductId);
						}
						else{
							if (C.P4P_RESTORE_HISTORICAL_SINGLE_PURCHASES) { // if true, ALL SINGLE PURCHASES IN HISTORY ARE POSSIBLY RESTORED
								String tmpTrFakeId = aPurch.transactionId != null ? aPurch.transactionId :
										C.get.RESTORED_ABO_TRANSACTION_PREFFIX + aRes.issueId;

								p_model.restoreSinglePurchase(aFoundGroup, aRes.issueId, aPurch.purchaseDateParsed, aProd.getProductId(), tmpTrFakeId, aPurch.gpToken, aPurch.orignalStoreProductId);
							}
						}

						// A bundle single purchase is mirrored to the document with the same
						// release date in every other group that carries the product, using the
						// same transaction id.
						if (C.USES_P4P_BUNDLE_PRODUCTS && isBundleProduct(aProd)) { // check all other groups for bundle product too (if products are not global)
							if (aDoc != null && p_appState.getPdfPlaces() != null) {
								for (PdfGroup group : p_appState.getPdfPlaces().getGroups()) {
									if (group.hasProduct(aProd.getProductId())) {
										if (aDoc.getGroupId() != group.getGroupId()) {
											PdfDocument aFoundDoc = group.getDocumentByDate(aDoc.getReleaseDateFull());
											if (aFoundDoc != null) {
												String tmpTrFakeId = aPurch.transactionId != null ? aPurch.transactionId :
														C.get.RESTORED_ABO_TRANSACTION_PREFFIX + aRes.issueId;

												p_model.restoreSinglePurchase(aFoundDoc, aProd, tmpTrFakeId, aPurch.gpToken, aPurch.orignalStoreProductId);
											}
										}
									}
								}
							}
						}
						break;
					default:
                        // Subscriptions are restored into every group that carries the product,
                        // not only into the payment's own group.
                        for (PdfGroup group : p_appState.getPdfPlaces().getGroups()) {
                            if (group.hasProduct(aProd.getProductId())) {
                                Date start = aPurch.purchaseDateParsed;
                                Date end = calTmp.getTime();

                                String tmpTrFakeId = aPurch.transactionId != null ? aPurch.transactionId :
                                        C.get.RESTORED_ABO_TRANSACTION_PREFFIX + aProd.getProductId();
                                p_model.restoreAbo(group, aProd, start, end, tmpTrFakeId, aPurch.gpToken, aPurch.orignalStoreProductId);
                            }
                        }
						break;
				}
			}
		}
		// External abos are added after the replay, and print abos are checked against mState; the
		// result is whether saving the model succeeded.
		ExternalAbo.addValidAbos(p_model);
		if (pResetPrintAbos) {
			p_model.checkPrintAbos(mState);
		}
		return p_model.save();
	}

    public void restoreManagedItemsFromStoreAndPurgeInaccesibleContent() {
        // When USES_NONCONSUMABLE_IAP_ITEMS is false, downloads are purged against the model right
        // away; otherwise the purge waits until payLibRestoreFinished reports a successful sync.
        if(! USES_NONCONSUMABLE_IAP_ITEMS()) {
            get().purgeInaccesiblePdfsFromDisc(abo());
        }
        else {
            PayLib.get().restoreManagedItems(this, null);
        }
    }

	public synchronized boolean restoreProduct(String p_sku, String iapTransaction, String googlePlayToken, String p_originalStoreProductId) {
		// Legacy restore by SKU; the result is true at once when the model already has the
		// product. Only non-consumable single purchases are restored: the group's document for
		// that product is tracked as restored, with a one-day span from its release date, and
		// finalized without download. Consumables, other product types, unknown SKUs and
		// exceptions give false.
		try {
		    if (mAboModel.hasProduct(p_sku)) {
                return true;
            }

            AppState appState = getState();
            AboProduct product = appState.getPdfPlaces().findAboProduct(p_sku);
            if (product == null) {
                return false;
            }
            switch (product.getType()) {
                case SINGLE_PURCHASE:
                    if (product.isConsumable()) {
                        return false;
                    }
                    else {
                        // find latest docId to select latest doc
                        PdfDocument selectedDoc = product.getGroup().getDocumentWithSinglePurchaseProduct(product);
                        if (selectedDoc != null) {
                            P4PTracking.PurchaseJson json= new P4PTracking.PurchaseJson(iapTransaction).withIsRestoredFlag(true).withOriginalStoreProduct(p_originalStoreProductId).withGpToken(googlePlayToken);
                            p4pTracking().trackPurchase(product.getProductId(), null, selectedDoc.getId(), selectedDoc.getGroupId(),
                                    selectedDoc.getReleaseDateFull(), DateUtils.addDay(selectedDoc.getReleaseDateFull(), 1), json);
                            finalizePurchaseSuccess(new PurchaseTag(product, selectedDoc, googlePlayToken, p_originalStoreProductId), iapTransaction, false);
                            return true;
                        }
                    }
                    break;
            }
		} catch(Throwable e) { }
		return false;
	}

    public synchronized boolean restoreSubscriptionProduct(String p_sku, String iapTransaction, Date productStart, Date productEnd, String googlePlayToken, String p_originalStoreProductId) {
        // Restores a store subscription into the model. The start is clamped so that a start after
        // the latest issue's release date moves back to that date. With an end date, the whole
        // span is restored once unless it ended before the clamped start. Without one, calcPeriods
        // splits the time from start to now into subscription periods: the first period uses the
        // clamped start, and later periods are restored as renewals only where no valid abo covers
        // them. Each restored item is marked unsynced, and the result is whether the save
        // succeeded.
        if (productStart == null) { // without a start date the subscription cannot be restored
            return false;
        }
        try {

            AppState appState = getState();

            AboModel aboModel = abo();

            AboProduct product = appState.getPdfPlaces().findAboProduct(p_sku);
            if (product == null) {
                return false;
            }
            switch (product.getType()) {
                case SINGLE_PURCHASE:
                case PROBE_ABO:
                case COUPON_PURCHASE:
                case INVALID:
                    // These product types are not subscriptions and are rejected.
                    return false;
                default:
                    Date aActualStart = productStart;
                    // the restored abo starts no later than the release date of the latest issue
                    PdfDocument latestDoc = product.getGroup().getLatestDoc();
                    if(latestDoc != null && productStart.after(latestDoc.getReleaseDateFull())) {
                        aActualStart = latestDoc.getReleaseDateFull();
                    }

					if (productEnd != null) {  // do not restore subscriptions that are already expired
						if (productEnd.before(aActualStart)) {
							return false;
						}
						try {
							P4PTracking.PurchaseJson json= new P4PTracking.PurchaseJson(iapTransaction).withIsRestoredFlag(true).withOriginalStoreProduct(p_originalStoreProductId).withGpToken(googlePlayToken);
							// Tracking failures, for example when no document is found for the
							// date, are swallowed so that the abo is still restored.
							PdfDocument aDoc = product.getGroup().getDocumentByDateOrClosestAfter(productStart);
							p4pTracking().trackPurchase(product.getProductId(), null, aDoc.getId(), product.getGroup().getGroupId(),
									productStart, productEnd, json);
						}
						catch(Throwable e) {}

						aboModel.restoreAbo(product.getGroup(), product, aActualStart, productEnd, iapTransaction, googlePlayToken, p_originalStoreProductId).setUnsynced();
						return aboModel.save();
					}

					List<AutoAboPeriod> periods = AutoAboPeriod.calcPeriods(productStart, getTime(), product.getSubscribtionPeriod());

					if (!aboModel.hasValidAboForPeriod(product.getGroup(), product, aActualStart, periods.get(0).end)) {
						try {
							P4PTracking.PurchaseJson json= new P4PTracking.PurchaseJson(iapTransaction).withIsRestoredFlag(true).withOriginalStoreProduct(p_originalStoreProductId).withGpToken(googlePlayToken);
							PdfDocument aDoc = product.getGroup().getDocumentByDateOrClosestAfter(aActualStart);
							p4pTracking().trackPurchase(product.getProductId(), null, aDoc.getId(), product.getGroup().getGroupId(),
									aActualStart, periods.get(0).end, json);
						}
						catch(Throwable e) {}
						aboModel.restoreAbo(product.getGroup(), product, aActualStart, periods.get(0).end, iapTransaction, googlePlayToken, p_originalStoreProductId).setUnsynced();
					}

					for (int i=1; i<periods.size(); i++) {
						AutoAboPeriod period = periods.get(i);
						if (aboModel.hasValidAboForPeriod(product.getGroup(), product, period.start, period.end)) {
							continue;
						}
						try {
							P4PTracking.PurchaseJson json= new P4PTracking.PurchaseJson(iapTransaction).withIsRestoredFlag(true).withIsRenewalFlag(true)
									.withOriginalStoreProduct(p_originalStoreProductId).withGpToken(googlePlayToken);
							PdfDocument aDoc = product.getGroup().getDocumentByDateOrClosestAfter(period.start);
							p4pTracking().trackPurchase(product.getProductId(), P4PTracking.PURCHASE_TYPE.AUTORENEWAL, aDoc.getId(), product.getGroup().getGroupId(),
									period.start, period.end, json);
						}
						catch(Throwable e) {}
						aboModel.restoreAbo(product.getGroup(), product, period.start, period.end, iapTransaction, googlePlayToken, p_originalStoreProductId).setUnsynced();
					}
					return aboModel.save();
            }
        } catch(Throwable e) {}
        return false;
    }

    /**
	 * performs p2p purchase sync for the given unsynced items and consumes pending purchases if all succeeded
	 */
	public synchronized void runP2PSync(Vector<AboModel.Item> p_unsyncedItems){
		// bAllOk starts false for an empty list, so nothing is consumed in that case.
		try{
			boolean bAllOk = p_unsyncedItems.size() > 0;
			for(int i = 0; i < p_unsyncedItems.size(); i++){
				if (!runP2PSync(p_unsyncedItems.get(i))) {
					bAllOk = false;
				}
			}
			// consume all purchases
			if (bAllOk) {
                // Consumes only pending tags that have a non-empty store token and are consumable,
                // each tag once; when none qualify, the pending tags are cleared instead.
                if (abo().getPendingPurchaseTags() != null && abo().getPendingPurchaseTags().size() > 0) {
                    List<PurchaseTag> consumableTags = new ArrayList<>();
                    for (PurchaseTag aTag : abo().getPendingPurchaseTags()) {
                        String token = aTag.getGooglePlayToken();
                        if (token != null && token.length() > 0 && aTag.isConsumable() && !consumableTags.contains(aTag)) {
                            consumableTags.add(aTag);
                        }
                    }

                    if (consumableTags.size() > 0) {
                        PayLib.get().consumePurchases(consumableTags);
                    } else {
                        abo().cleaPendingPurchaseTags();
                    }
                }
			}
		}
		catch(Throwable e){

		}

		// The save and the reset run even after an exception. Clearing mP2PSyncThread allows the
		// next syncPaymentsToP2P call to start a new thread.
		mAboModel.save();
		mP2PSyncThread = null;}

	/**
	 * syncs a single purchase with the P2P server
	 * @return true if the purchase was confirmed
	 */
	public synchronized boolean runP2PSync(AboModel.Item p_item) {
		// Sends one item to the server through paymentsBuy, with a day count that depends on the
		// type: computed from start and end for abos, 1 for document purchases and 0 for print
		// abos. Each branch that calls the server passes the raw result to onPaymentSyncResult.
		boolean bSynced = false;
		if (p_item instanceof AboModel.AboItem) {
			AboModel.AboItem aboItem = (AboModel.AboItem) p_item;
			int days = AboModel.calcDays(aboItem.getStartDate(), aboItem.getEndDate());
			PdfGroup group = mState.getPdfPlaces().findGroupById(aboItem.getGroupId());
			// An abo whose group is not in the current places counts as confirmed without a server
			// call.
			if (group == null) {
				return true;
			}
			PdfDocument startDoc = group.getDocumentByDateOrClosestAfter(aboItem.getStartDate());
			// Issue id 0 is sent when getDocumentByDateOrClosestAfter finds no document for the
			// start date.
			int issueId = startDoc != null ? startDoc.getId() : 0;
			Platform.PlatformResult result = Platform.paymentsBuy(aboItem.getProductId(), days, aboItem.getGroupId(), issueId,
					aboItem.getStartDate(), aboItem.getTransactionId(), mState.getMainJSON().getPaymentsBuy(),
					aboItem.getGooglePlayToken(), aboItem.getOriginalStoreProduct(), aboItem.getPriceAmount(),
					aboItem.getPriceCurrency());
			boolean verified;
			if (result.comStatus && ((Platform.PaymentsBuyResult) result.result).status) {
				Platform.PaymentsBuyResult buyResult = (Platform.PaymentsBuyResult) result.result;
				P4PTracking.PurchaseJson json = new P4PTracking.PurchaseJson(p_item.getTransactionId())
						.withPriceAmount(p_item.getPriceAmount()).withPriceCurrency(p_item.getPriceCurrency())
						.withOriginalStoreProduct(p_item.getOriginalStoreProduct()).withGpToken(p_item.getGooglePlayToken());
				// A multi-day abo for which the server granted 0 days is tracked with the sandbox
				// flag and the local dates. For example, a 30-day abo answered with 0 days counts
				// as a sandbox purchase, while a 1-day abo does not.
				if (buyResult.days == 0 && days > 1) {
					// no days granted by the server for a multi-day abo: tracked as sandbox purchase
					P4PTracking.PurchaseJson sandboxJson = json.withIsSandboxFlag(true);
					p4pTracking().trackPurchase(aboItem.getProductId(), null, buyResult.issueId, buyResult.groupId,
							aboItem.getStartDate(), aboItem.getEndDate(), sandboxJson);
				}
				else {
					p4pTracking().trackPurchase(aboItem.getProductId(), null, buyResult.issueId, buyResult.groupId,
							buyResult.startDate, buyResult.endDate, json);
				}
				aboItem.confirmSync(buyResult);
				verified = buyResult.verified();
			}
			else {
				verified = false;
			}
			// The result is true only when the call succeeded, the server status is set and
			// verified() is true. A negative answer that is not verified is still recorded on the
			// item through confirmSync unless tryAgain is set, so retryable failures stay unsynced
			// for the next sync.
			if (result.comStatus) {
				Platform.PaymentsBuyResult buyResult = (Platform.PaymentsBuyResult) result.result;
				if (buyResult.status) {
					aboItem.confirmSync(buyResult);
					bSynced = buyResult.verified();
				}
				else if (!buyResult.verified()) {
					if (!buyResult.tryAgain) {
						aboItem.confirmSync(buyResult);
					}
				}
				else {
					bSynced = verified;
				}
			}
			else {
				bSynced = verified;
			}
			onPaymentSyncResult(result);
			return bSynced;
		}
		if (p_item instanceof AboModel.DocItem) {
			AboModel.DocItem docItem = (AboModel.DocItem) p_item;
			// Document purchases follow the same answer rules as abos, and are tracked only when
			// the status is positive.
			Platform.PlatformResult result = Platform.paymentsBuy(docItem.getProductId(), 1, docItem.getGroupId(),
					docItem.getIssueId(), docItem.getStartDate(), docItem.getTransactionId(),
					mState.getMainJSON().getPaymentsBuy(), docItem.getGooglePlayToken(), docItem.getOriginalStoreProduct(),
					docItem.getPriceAmount(), docItem.getPriceCurrency());
			if (result.comStatus) {
				Platform.PaymentsBuyResult buyResult = (Platform.PaymentsBuyResult) result.result;
				if (buyResult.status) {
					P4PTracking.PurchaseJson json = new P4PTracking.PurchaseJson(p_item.getTransactionId())
							.withPriceAmount(p_item.getPriceAmount()).withPriceCurrency(p_item.getPriceCurrency())
							.withOriginalStoreProduct(p_item.getOriginalStoreProduct())
							.withGpToken(p_item.getGooglePlayToken());
					p4pTracking().trackPurchase(docItem.getProductId(), null, buyResult.issueId, buyResult.groupId,
							buyResult.startDate, buyResult.endDate, json);
					docItem.confirmSync(buyResult);
					bSynced = buyResult.verified();
				}
				else if (!buyResult.verified()) {
					if (!buyResult.tryAgain) {
						docItem.confirmSync(buyResult);
					}
				}
			}
			onPaymentSyncResult(result);
			return bSynced;
		}
		if (p_item instanceof AboModel.PrintAboItem) {
			AboModel.PrintAboItem printAboItem = (AboModel.PrintAboItem) p_item;
			// Print abos are sent without token or price. confirmSync is called only on a positive
			// answer, while the method returns true in every case.
			Platform.PlatformResult result = Platform.paymentsBuy(printAboItem.getProductId(), 0, printAboItem.getGroupId(),
					printAboItem.getIssueId(), printAboItem.getStartDate(), printAboItem.getTransactionId(),
					mState.getMainJSON().getPaymentsBuy(), null, null, null, null);
			if (result.comStatus && ((Platform.PaymentsBuyResult) result.result).status) {
				Platform.PaymentsBuyResult buyResult = (Platform.PaymentsBuyResult) result.result;
				P4PTracking.PurchaseJson json = new P4PTracking.PurchaseJson(p_item.getTransactionId());
				p4pTracking().trackPurchase(printAboItem.getProductId(), P4PTracking.PURCHASE_TYPE.PRINTABO, buyResult.issueId,
						buyResult.groupId, buyResult.startDate, buyResult.endDate, json);
				printAboItem.confirmSync();
			}
			onPaymentSyncResult(result);
			return true;
		}
		// Any other item type is reported as not confirmed.
		return false;
	}

	/**
	 * set minimum number of days for deleting old Issues
	 * @param val number of days - clamped to PREF_AUTO_DELETE_OLD_PDFS_DAYS_MIN..PREF_AUTO_DELETE_OLD_PDFS_DAYS_MAX
	 * @return the passed/corrected value
	 */
	public int setOldIssuesAutoDeleteDays(int val){
		// Examples: 1 becomes 3, 120 becomes 90, and 14 stays 14.
		if (val< PREF_AUTO_DELETE_OLD_PDFS_DAYS_MIN) {
			val = PREF_AUTO_DELETE_OLD_PDFS_DAYS_MIN;
		}
        if (val> PREF_AUTO_DELETE_OLD_PDFS_DAYS_MAX) {
			val = PREF_AUTO_DELETE_OLD_PDFS_DAYS_MAX;
		}
		
		editPreferences().putInt(PREF_AUTO_DELETE_OLD_PDFS_DAYS, val).commit();
		return val;
	}
	
	public void setOldIssuesAutoDeleteEnabled(boolean enabled){
		editPreferences().putBoolean(PREF_AUTO_DELETE_OLD_PDFS_ENABLED, enabled).commit();
	}

    private static final String PREF_PROBE_ABO_USED = "probeAboUsed";
    /**
     * Writes the same key that shouldHideProbeAbo reads; once the key exists, the scan over
     * existing abos there no longer runs.
     */
    public void setShouldHideProbeAbo(boolean p_bHideProbeAbo) {
        editPreferences().putBoolean(PREF_PROBE_ABO_USED, p_bHideProbeAbo).commit();
    }

    public void setStartActivityClass(Class<?> p_class) {
        mStartActivityClass = p_class;
    }

    public void setUiNightMode(boolean activate) {
        // Replaces only the night bits of uiMode. With UI_MODE_NIGHT_MASK 0x30, a uiMode of 0x11
        // (normal type, night no) becomes 0x21 on activation. Resources are updated and
        // uiNightModeChange is posted only when the value actually changed.
        Configuration v_config = getResources().getConfiguration();
        int v_origUiMode = v_config.uiMode;
        if (activate) {
            v_config.uiMode = (v_origUiMode & ~Configuration.UI_MODE_NIGHT_MASK) | Configuration.UI_MODE_NIGHT_YES;
        } else {
            v_config.uiMode = (v_origUiMode & ~Configuration.UI_MODE_NIGHT_MASK) | Configuration.UI_MODE_NIGHT_NO;
        }

        if(v_origUiMode != v_config.uiMode) {
            getResources().updateConfiguration(v_config, null);
            EV.post("uiNightModeChange", activate);
        }
    }

    protected void setupAppInitTimeout(){
        // Posts at most one timeout at a time, and only when an activity exists to show its
        // dialog. It fires after C.APP_COLD_START_TIMEOUT_MILLIS unless cancelAppInitTimeout runs
        // first, which fireAppInit does.
        if(mAppInitTimeout == null && getCurrActivity() != null){
            mAppInitTimeout = new AppInitTimeout();
            getCurrActivity().runOnUIThreadDelayed(mAppInitTimeout, C.APP_COLD_START_TIMEOUT_MILLIS);
        }
    }

    @Override
    public void setupP4PLifeTrackingCustomParams(Map<String, Object> outCustomParams) {
        // Throws IllegalStateException when Settings, the app id or PushManager is missing; the
        // push and anonymous flags are sent as "1" or "0".
        if(Settings.get() == null) {
            throw new IllegalStateException();
        }
        String aAppId = Settings.get().getAppId();
        if(aAppId == null) {
            throw new IllegalStateException();
        }
        if (PushManager.get() == null) {
            throw new IllegalStateException();
        }
        String aP4PSsoId = Settings.get().getP4PSsoId();
        String aPushEnabled = PushManager.get().getCurrentPushState() ? "1" : "0";
        String aBuildType = Integer.toString(C.APP_BUILD_TYPE);
        String anonymousTracking = p4pTracking().isTrackingAnonymized() ? "1" : "0";

        outCustomParams.put("app_type", "p4p");
        outCustomParams.put("app_build_type", aBuildType);
        outCustomParams.put("push_enabled", aPushEnabled);
        outCustomParams.put("app_id", aAppId);
        outCustomParams.put("sso_id", aP4PSsoId);
        outCustomParams.put("anonymous", anonymousTracking);

    }

    protected void setupPayLibSkuMapping(AppState pState) {
        try {
            if(pState != null && PayLib.get() != null) {
                // The mapping is applied only for status codes 1 and 2, when a mapping string is
                // present and PayLib is a PayLibGooglePlayApi; errors are swallowed.
                if (pState.getStatusCode() == 1 || pState.getStatusCode() == 2) {
                    String gmsMapping = pState.getMainJSON().getGooglePlayProductMapping();
                    if(gmsMapping == null) {
                        return;
                    }
                    if (PayLib.get() instanceof PayLibGooglePlayApi) {
                        PayLib.setDictionarySkuMapping(gmsMapping);
                    }
                }
            }
        }
        catch(Throwable e) {

        }
    }

    public AppState setupRegionals(AppState state){
        // The base implementation clears the region model; subclasses can return a state with
        // their own region model.
        state.setRegionModel(null);
        return state;
    }

    public boolean shouldHideProbeAbo() {
        // Applies only when the main JSON limits the probe abo to once per app. If the flag was
        // never stored, an existing probe abo in the model sets it to true. The method returns the
        // stored flag, which is false by default and on any exception.
        try {
        if (getState().getMainJSON().getProbeAboOncePerApp()) {
            SharedPreferences aPrefs = getPreferences();
            if (!aPrefs.contains(PREF_PROBE_ABO_USED)) {
                try {
                    for (AboModel.Item aItem : abo().getAllAbos()) {
                        if (AboProduct.productIdIsProbeAbo(aItem.getProductId())) {
                            // old probe abo installed, dont show it again
                            aPrefs.edit().putBoolean(PREF_PROBE_ABO_USED, true).commit();
                            break;
                        }
                    }
                }
                catch(Throwable e) {

                }
            }
            return aPrefs.getBoolean(PREF_PROBE_ABO_USED, false);
        }
        }
        catch(Throwable e) {

        }
        return false;
    }

    // periodically sends a HEAD request for the main json and re-inits the app if it changed on the server
    public synchronized boolean startCyclicP4PUpdateCheck(int p_initialDelaySecs, int p_periodSecs) {
        // Cancels any earlier schedule first, so at most one check is scheduled. Each run sends a
        // HEAD request for the main JSON URL with the configured credentials and user agent; on a
        // 200 response, it forces initApp when the Last-Modified header is later than the loaded
        // JSON's server last-modified time. Exceptions are caught inside the run because a
        // scheduleAtFixedRate task that throws gets no further runs.
        stopCyclicP4PUpdateCheck();
        return (mCyclicUpdateCheckFuture = getP4PTaskExecutor().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    if (App.get().getState() == null || App.get().getState().getMainJSON() == null) {
                        return;
                    }
                    C config = C.get;
                    String mainJsonUrl = config.MAIN_JSON_URL;
                    Response response = HttpHelper.getAuthorizedHttpClient(config.HTTP_USERNAME, config.HTTP_PASSWORD)
                            .newCall(new Request.Builder().url(mainJsonUrl).header("User-Agent", C.get.getHttpUserAgent()).head()
                            .build()).execute();
                    if (response.code() == 200) {
                        Date serverLastModified = getState().getMainJSON().getServerLastModified();
                        Date lastModified = response.headers().getDate("Last-Modified");
                        if (lastModified != null && lastModified.after(serverLastModified)) {
                            App.get().initApp(true);
                        }
                    }
                }
                catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }, p_initialDelaySecs, p_periodSecs, TimeUnit.SECONDS)) != null;
    }

    public synchronized void stopCyclicP4PUpdateCheck() {
        ScheduledFuture<?> future = mCyclicUpdateCheckFuture;
        if (future != null) {
            try {
                // cancel(true) interrupts a check that is in progress; the field is cleared only
                // when cancel did not throw.
                future.cancel(true);
                mCyclicUpdateCheckFuture = null;
            }
            catch (Throwable e) {

            }
        }
    }

    public synchronized boolean syncPaymentsToP2P(boolean p_bAsync) {
        // Returns true when a sync was started in the background or run synchronously. Returns
        // false when nothing is unsynced or a background sync thread is already running. The item
        // list is captured before the thread starts.
        final Vector unsyncedItems = mAboModel.getUnsyncedItems();
        if (unsyncedItems.size() != 0 && mP2PSyncThread == null) {
            if (p_bAsync) {
                (mP2PSyncThread = new Thread() {
                    @Override
                    public void run() {
                        App.this.runP2PSync(unsyncedItems);
                    }
                }).start();
            }
            else {
                runP2PSync(unsyncedItems);
            }
            return true;
        }
        return false;
    }

    //endregion


    //region - S S O



    public SSO sso() {
        return mSSO;
    }

    public boolean ssoEnabled() {
        return mSSO != null;
    }

    public boolean ssoInit(AppState p_appState) {
        try {
            // A new SSO object replaces the old one only when it is not equal to it, so an equal
            // configuration keeps the existing object and its state; a constructor failure
            // disables SSO.
            if (mSSO == null) {
                mSSO = new SSO(p_appState);
            } else {
                SSO aSSO = new SSO(p_appState);
                if (!aSSO.equals(mSSO)) {
                    mSSO = aSSO;
                }
            }
            return true;
        }
        catch(Throwable e) {
            mSSO = null;
            return false;
        }
    }

    public boolean ssoLoggedIn() {
        if (!ssoEnabled()) {
            return false;
        }
        return sso().isLoggedIn();
    }

    public void ssoLoginForm(Activity p_act) {
        if (!ssoEnabled()) {
            return;
        }
        // The login page is shown only when SSO is enabled and the user is not yet logged in.
        if (!ssoLoggedIn()) {
            SSOWebViewActivity.showWebView_Login(p_act, false);
        }
    }

    public void ssoLogout() {
        if (!ssoEnabled()) {
           return;
        }
        sso().logout();
    }

    //endregion


    //region - LISTENER / INTERFACE

    protected void afterInitSettings() {
    }

    protected void onAboModelLoaded(AboModel p_model) {
    }

    protected void onAppActivated() {
    }

    protected void onAppDeactivated() {
    }

    protected void onAppIdChanged(String oldId, String newId) {
    }

    protected void onArchivModelLoaded(ArchiveModel p_model) {
    }

    protected void onPaymentSyncResult(Platform.PlatformResult<Platform.PaymentsBuyResult> p_result) {
    }

    public void onPushTokenReceived(String p_token) {
    }

    protected void onSsoIdChanged(String newSsoId) {
    }

    @Override
    public void onZipDownloadCompleted(ZipDownload p_zipDlInfo) {

    }

    public AppState processPdfPlaces(AppState aState) { // override for last minute adjustments of app state
        return aState;
    }

    public AppState setupProducts(AppState aState) {
        return aState;
    }

    protected boolean webViewShouldOverrideUrlLoading(WebView p_view, String p_url) {
        return false;
    }

    protected boolean webViewShouldOverrideUrlLoadingForNewWindow(WebView p_view, String p_url) {
        return false;
    }

    public interface AppInitListener{
		/**
		 * called when initApp(..) is finished
		 */
		void onApplicationInitDone(AppState p_state);
	}

    public enum APPID_GET {
        OK,
        PROVIDE_OLD,
        ERR
    }

    public enum APPID_REGISTER {
        OK,
        ERR_MAX_DEVICES,
        ERR_UNKNOWN
    }


    //endregion


    //region - private inner classes

    class AppInitTimeout extends UITask
    {
        /**
         * When cancelled is set, doTask dismisses the dialog instead of showing it.
         */
        boolean cancelled = false;
        AlertDialog dialog;
        /**
         * Marks the timeout as cancelled and runs the task once more on the UI thread, which
         * closes a dialog that is showing; when no dialog exists, the resulting exception is
         * caught.
         */
        public void cancelTimeout() {
            cancelled = true;
            mActivity.runOnUiThread(this);
        }

        @Override
        protected void doTask() {
            try {
                if (!cancelled) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setMessage(R.string.appInitTimeoutPopupMsg);
                    builder.setPositiveButton(R.string.appInitTimeoutPopupWaitOpt, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // The wait option posts the timeout held in mAppInitTimeout again,
                                // so the dialog can return after another
                                // C.APP_COLD_START_TIMEOUT_MILLIS.
                                getCurrActivity().runOnUIThreadDelayed(mAppInitTimeout, C.APP_COLD_START_TIMEOUT_MILLIS);
                            } catch (Throwable e) {

                            }
                        }
                    });
                    builder.setNegativeButton(R.string.appInitTimeoutPopupExitOpt, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // The exit option ends the process with System.exit while holding
                                // the monitor of the running init task. When no init task exists,
                                // the button only closes the dialog.
                                P4PAsyncTask initTask = mInitTask;
                                if (initTask != null) {
                                    synchronized (initTask) {
                                        System.exit(0);
                                    }
                                }
                            } catch (Throwable e) {

                            }
                        }
                    });

                    dialog = builder.create();
                    // Touches outside the dialog do not close it, but the back key does.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(true);
                    dialog.show();
                } else {
                    try {
                        dialog.cancel();
                        dialog = null;
                    } catch (Throwable e) {

                    }
                }
            }
            catch(Throwable e){

            }
        }
    }
    //endregion
}
