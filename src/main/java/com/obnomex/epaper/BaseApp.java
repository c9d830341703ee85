/*
 * Serves as the shared application base: onCreate builds the region model, the optional all-in-one
 * subscription and the tracking helpers, and setupConfig prepares the ZIP media store, the PDF
 * reader activities, the cloud bookmarks and, when enabled, auto-download. Subclasses supply push
 * channels, subscription endpoints, ad and consent values through abstract methods, and switch
 * features by overriding the boolean has/supports methods. A small set of fields holds one pending
 * document, article or cloud bookmark to open automatically, and onZipDownloadCompleted opens it
 * once the matching ZIP directory finishes downloading. Subscription loading and restore attach
 * the region model and the all-in-one subscription as temporary document access, then broadcast a
 * login-state event.
 */
package com.obnomex.epaper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.webkit.WebView;

import androidx.core.app.NotificationCompat;

import com.obnomex.epaper.gui.PopupsHelper;
import com.obnomex.epaper.model.AllInOneExternalAbo;
import com.obnomex.epaper.model.AppCenterTracking;
import com.obnomex.epaper.model.BaseAutoDeleteTask;
import com.obnomex.epaper.model.BaseAutoDownloadAction;
import com.obnomex.epaper.model.BaseExternalAbo;
import com.obnomex.epaper.model.BaseRegionModel;
import com.obnomex.epaper.model.GA;
import com.obnomex.epaper.model.IVW;
import com.obnomex.epaper.model.P4PAnalyticsTrackingManager;
import com.obnomex.epaper.model.SollazoTokenContext;
import com.obnomex.epaper.reader.MOLArticleActivity;
import com.obnomex.epaper.reader.MOLPdfReaderActivity;
import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppIdOldIdVerifiedTask;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.C;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.P4PAsyncTask;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.autodownload.AutoDownloadService;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.cloud.CloudManagerFactory;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.ArchiveModel;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.p4p.tmgs.TMGSAppCallback;
import com.obnomex.p4p.tmgs.TMGSManager;
import com.obnomex.pdf.PdfHTML5Activity;
import com.obnomex.pdf.PdfReader;
import com.obnomex.pushlib.DirectPushManager;
import com.obnomex.util.download.zip.ZipDownload;
import com.obnomex.util.thumbs.ThumbsManager;

import de.sollazo.weekliwebwidgets.services.WISSollazoService;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also serves as the factory that AutoDownloadService asks for a download action when a push
 * arrives, but setupConfig registers it only when supportsAutoDownload returns true.
 */
public abstract class BaseApp extends App implements AutoDownloadService.ActionFactory {
	
	/**
	 * Stays null until popups() is first called, which creates it lazily.
	 */
	private PopupsHelper mPopupsHelper;
	
	private GA mGA;
	private IVW mIVW;
	private P4PAnalyticsTrackingManager mP4PTracking;
	private AppCenterTracking mAppCenter;
	
	/**
	 * Built once in onCreate from the subclass's createRegionModel. setupRegionals uses it
	 * directly, so onCreate must have run before regionals are set up.
	 */
	private BaseRegionModel mRegionModel;

	/**
	 * Stays null unless supportsAllInOneAbo returns true during onCreate. When set, it is added as
	 * temporary document access on every subscription load and restore.
	 */
	protected AllInOneExternalAbo mAllInOneAbo = null;
	
	/**
	 * Assigned in setupConfig only when hasXmlFeatures is true, and used by the session start and
	 * end hooks and by TMGSManager.init.
	 */
	private TMGSAppCallback mAppCallback;
	
	/**
	 * Pending auto-open document and its ZIP directory name, which is compared with each finished
	 * download. The plain-document and cloud-bookmark paths share both fields, and the article
	 * path also uses mAutoOpenDoc.
	 */
	private String mAutoOpenDocName = null;
	private PdfDocument mAutoOpenDoc = null;
	
	/**
	 * Set together by setupAutoOpenArticle, and a finished download opens the article only while
	 * both fields and mAutoOpenDoc are non-null.
	 */
	private String mAutoOpenArticleDocName = null;
	private String mAutoOpenArticleId = null;
	
	/**
	 * When it is non-null alongside the document and its name, a matching download opens this
	 * bookmark instead of the bare document.
	 */
	private CloudBookmark mAutoOpenCloudBookmark = null;

	/**
	 * Casts the process-wide App instance, so the cast holds only when the running application
	 * class extends BaseApp.
	 */
	public static BaseApp get() {
		return (BaseApp) App.get();
	}
	
	/**
	 * Restricts the settings to German as the only supported language, and does nothing when no
	 * settings object exists.
	 */
	@Override
	protected void afterInitSettings() {
		super.afterInitSettings();
		if ( Settings.get() != null ) {
			Settings.get().setSupportedLanguages( new String[] { "de" } );
		}
	}

	public abstract String getAppCenterId();

	/**
	 * Never asks the user for the old id: it ignores the message and starts the verification task
	 * on the current state right away.
	 */
	@Override
	public synchronized void appIdGetOldIdFromUserOrUnregister( final String aOldIdMsg ) {
		new AppIdOldIdVerifiedTask( getState() ).execute( (Void)null );
	}

	/**
	 * Acts only while a current activity exists that is not finishing. A status code of 3 is reset
	 * to 1 and app initialization is fired again, while any other code leaves the state unchanged.
	 */
	@Override
	public void appIdUnregisterCompleted( final boolean aSuccess ) {
		final P4PActivity curr = getCurrActivity();
		if ( curr == null || curr.isFinishing() ) return;
		curr.hideBlockingProgressDialog();
		if ( getState().getStatusCode() == 3 ) {
			getState().setStatusCode( 1 );
			fireAppInit();
		}
	}

	// #########################################################################
	// ### SUBSCRIBED PUSHES ###################################################
	// #########################################################################
	
	public abstract String getPushNewsChannel();

	public abstract String getPushPdfChannel();

	// #########################################################################
	// ### EXTERNAL ABO SYSTEM #################################################
	// #########################################################################
	
	public abstract BaseExternalAbo createExternalAboFromCache();

	public abstract BaseExternalAbo createExternalAbo( String aName,
			String aPassword );

	// #########################################################################
	// ### EXTERNAL ABO SETTINGS ###############################################
	// #########################################################################
	public abstract String getExtAboClientId();

	public abstract String getExtAboSecret();

	public abstract String getExtAboBaseUrl();

	public abstract String getExtAboPasswordRemindUrl();
	
	public String getLoginUrl() {
		return null;
	}
	
	public String getNewsUrl() {
		return null;
	}
	
	// #########################################################################
	// ### GOOGLE ADS ##########################################################
	// #########################################################################
	public abstract boolean usesGoogleAdsInPdfReader();

	public abstract String getGoogleAdServerId();
	/**
	 * Ignores both arguments and returns null unless a subclass overrides it.
	 */
	public String getGoogleAdUnitId(String service, String locale) {
		return null;
	}
	// #########################################################################
	// ### PRIVACY/AGB URL's ###################################################
	// #########################################################################
	public abstract String getPrivacyUrl();
	public abstract String getImpressumUrl();
	public abstract String getAGBUrl();
	
	// #########################################################################
	// ### OTHER ###############################################################
	// #########################################################################
	public abstract String cmpPMId();
	
	public abstract String cmpPropertyName();
	
	public abstract int cmpPropertyId();
	
	public abstract int cmpAccountId();
	
	public abstract String getAppPreffix();
	
	/**
	 * IVW Identifier
	 *
	 * @return
	 */
	public abstract String getIVWOfferIdentifier();
	
	/**
	 * Called once, from onCreate, and its result backs regionModel(), setupRegionals and the
	 * temporary document access.
	 */
	protected abstract BaseRegionModel createRegionModel();
	
	/**
	 * Empty by default, and subclasses may override it to react to a region model and a group.
	 */
	public void onRegionChanged( BaseRegionModel regionModel,
			final PdfGroup aGroup ) {}
	
	public P4PAnalyticsTrackingManager getP4PTracking() {
		return mP4PTracking;
	}
	
	public GA getGA() {
		return mGA;
	}
	
	public IVW getIVW() {
		return mIVW;
	}
	
	public AppCenterTracking getAppCenter() { return mAppCenter; }

	/**
	 * Runs the parent's creation first, then creates the region model and the optional all-in-one
	 * subscription before the tracking helpers, each of which receives this application as its
	 * context.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		mRegionModel = createRegionModel();
		if ( supportsAllInOneAbo() ) mAllInOneAbo = new AllInOneExternalAbo();
		
		mGA = new GA( this );
		mIVW = new IVW( this );
		mAppCenter = new AppCenterTracking( this );
		mP4PTracking = new P4PAnalyticsTrackingManager( this );
		// The widget service gets its token context only when the widget feature is enabled.
		if ( hasSollazoWidget() ) WISSollazoService.getInstance().setApplicationContext( new SollazoTokenContext() );
		
		// autoDelete settings:
		DEFAULT_AUTO_DELETE_OLD_PDFS_DAYS = 30;
		
		// Remote debugging of WebView content is turned on only for builds that are not live.
		if ( !C.IS_LIVE_BUILD ) {
			WebView.setWebContentsDebuggingEnabled( true );
		}
	}
	
	/**
	 * Ignored while any document is pending, including one set by an article or cloud bookmark
	 * request, so the first request wins. The ZIP directory name is kept for matching in
	 * onZipDownloadCompleted.
	 */
	public void setupAutoOpenDoc( PdfDocument doc ) {
		if ( mAutoOpenDoc != null || mAutoOpenArticleId != null ) return;
		mAutoOpenDoc = doc;
		mAutoOpenDocName = getZipDirForDoc( doc ).getName();
	}

	/**
	 * An article request replaces a pending document or bookmark but not another pending article.
	 * Both disable calls must run before the assignments, because each one nulls mAutoOpenDoc and
	 * would wipe the new document.
	 */
	public void setupAutoOpenArticle( PdfDocument doc, String art_id ) {
		if ( mAutoOpenArticleId != null ) return;
		disableAutoOpenDoc();
		disableAutoCloudBookmark();
		mAutoOpenArticleId = art_id;
		mAutoOpenDoc = doc;
		mAutoOpenArticleDocName = getZipDirForDoc( doc ).getName();
	}
	
	/**
	 * Clears document and article state first, because those calls reset mAutoOpenDoc and
	 * mAutoOpenDocName. The bookmark's own document then fills both fields.
	 */
	public void setupAutoOpenCloudBookmark(CloudBookmark bookmark) {
		if (mAutoOpenCloudBookmark != null) return;
		disableAutoOpenDoc();
		disableAutoOpenArticle();
		mAutoOpenCloudBookmark = bookmark;
		mAutoOpenDoc = bookmark.getPdfDocument();
		mAutoOpenDocName = getZipDirForDoc(bookmark.getPdfDocument()).getName();
	}
	
	/**
	 * Clears only the document and its name. A pending article id or bookmark stays set, so
	 * autoOpenActive can still return true.
	 */
	public void disableAutoOpenDoc() {
		mAutoOpenDoc = null;
		mAutoOpenDocName = null;
	}

	/**
	 * Also clears the shared document fields, which drops a pending plain document or the document
	 * of a pending bookmark.
	 */
	public void disableAutoOpenArticle() {
		mAutoOpenDocName = null;
		mAutoOpenDoc = null;
		mAutoOpenArticleDocName = null;
		mAutoOpenArticleId = null;
	}
	
	public void disableAutoCloudBookmark() {
		mAutoOpenDocName = null;
		mAutoOpenDoc = null;
		mAutoOpenCloudBookmark = null;
	}
	
	/**
	 * True when any single auto-open field is set, including partial state left after one of the
	 * disable calls.
	 */
	public boolean autoOpenActive() {
		return mAutoOpenDocName != null || mAutoOpenDoc != null ||
				mAutoOpenArticleDocName != null || mAutoOpenArticleId != null ||
				mAutoOpenCloudBookmark != null;
	}
	
	/**
	 * Off by default. While it is false, createAutoDownloadAction returns null and setupConfig
	 * neither registers the factory nor sets auto-download defaults.
	 */
	public boolean supportsAutoDownload() {
		return false;
	}
	
	/**
	 * Started from processPdfPlaces, and a subclass may return null to skip auto-deletion.
	 */
	protected BaseAutoDeleteTask createAutoDeleteTask() {
		return new BaseAutoDeleteTask();
	}
	
	protected BaseAutoDownloadAction createAutoDownloadAction(int[] docIds, int[] places) {
		if ( supportsAutoDownload() ) return new BaseAutoDownloadAction( docIds, places );
		else return null;
	}
	
	/**
	 * Returns null for pushes that do not trigger auto-download. Otherwise the "download" object
	 * of the app-space config supplies pdfDocumentIds and pdfPlaceIds as int arrays, each left
	 * null when absent. For example, {"download":{"pdfDocumentIds":[5,7]}} gives docIds {5,7} and
	 * placeIds null. Any parse error, such as a non-numeric entry, makes the method return null
	 * instead of throwing.
	 */
	@Override
	public AutoDownloadService.Action autoDownloadCreateAction(Map<String, String> pushData, JSONObject appSpaceConfig) {
		if ( !AutoDownloadService.isAutoDownloadTriggerPush( pushData ) ) return null;
		int[] docIds = null, placeIds = null;
		try {
			if ( appSpaceConfig != null ) {
				JSONObject download = appSpaceConfig.optJSONObject( "download" );
				if ( download != null ) {
					JSONArray docs = download.optJSONArray( "pdfDocumentIds" );
					if ( docs != null ) {
						docIds = new int[docs.length()];
						for ( int i = 0; i < docs.length(); i++ )
							docIds[i] = docs.getInt( i );
					}
					JSONArray places = download.optJSONArray( "pdfPlaceIds" );
					if ( places != null ) {
						placeIds = new int[places.length()];
						for ( int i = 0; i < places.length(); i++ )
							placeIds[i] = places.getInt( i );
					}
				}
			}
			return createAutoDownloadAction( docIds, placeIds );
		}
		catch ( Throwable t ) {}
		return null;
	}
	
	/**
	 * Builds the "initializing" notification on the auto-download channel, with one text used for
	 * the ticker, the content and the expanded style, and a tap intent that starts the app.
	 */
	@Override
	public NotificationCompat.Builder autoDownloadPrepareAutoDownloadInitNotification() {
		NotificationCompat.Builder notification = new NotificationCompat.Builder( App.get(), getAutoDownloadNotificationChannelId() );
		notification.setContentTitle( getString( R.string.app_name ) );
		notification.setSmallIcon( android.R.drawable.stat_sys_download );
		String txt = App.get().getString( R.string.autoDownloadNotifyInitializing );
		notification.setTicker( txt );
		notification.setContentText( txt );
		notification.setStyle( new NotificationCompat.BigTextStyle().bigText( txt ) );
		notification.setContentIntent( getSimpleAppStartPendingIntent( null ) );
		return notification;
	}
	
	@Override
	public int autoDownloadNotificationImportance() {
		return NotificationManager.IMPORTANCE_LOW;
	}
	
	/**
	 * The message depends on whether mobile data is allowed for auto-download: one text for that
	 * case and a Wi-Fi-only text otherwise.
	 */
	@Override
	public NotificationCompat.Builder autoDownloadPrepareAutoDownloadInitFailedNoProperNetworkNotification() {
		NotificationCompat.Builder notification = new NotificationCompat.Builder( App.get(), getAutoDownloadNotificationChannelId() );
		notification.setContentTitle( getString( R.string.app_name ) );
		notification.setSmallIcon( R.drawable.ic_stat_name );
		String txt = App.get().getString( AutoDownloadService.isMobileNetworkAllowed() ?
				R.string.autoDownloadNotifyInitFailedNoProperNetwork :
				R.string.autoDownloadNotifyInitFailedNoProperNetworkWiFiOnly );
		notification.setTicker( txt );
		notification.setContentText( txt );
		notification.setStyle( new NotificationCompat.BigTextStyle().bigText( txt ) );
		notification.setContentIntent( getSimpleAppStartPendingIntent( null ) );
		return notification;
	}
	
	/**
	 * Cached so the channel is created and registered with the system only on the first request in
	 * this process.
	 */
	protected NotificationChannel mAutoDownloadChannel;
	/**
	 * On Android O and later, the first call builds and registers the channel and later calls
	 * return its fixed id. Importance comes from autoDownloadNotificationImportance, and the
	 * system keeps the importance a channel was created with, so an override only takes effect
	 * before the first call. Older versions have no channels and get the "miscellaneous" id.
	 */
	public String getAutoDownloadNotificationChannelId(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if(mAutoDownloadChannel!=null) return mAutoDownloadChannel.getId();
			String channelName = getString( R.string.autodownload_button );
			String channelDescription = getString( R.string.autodownload_info );
			int importance = autoDownloadNotificationImportance();
			mAutoDownloadChannel = new NotificationChannel( "auto_download_channel_01", channelName, importance );
			mAutoDownloadChannel.setDescription( channelDescription );
			mAutoDownloadChannel.enableLights( true );
			mAutoDownloadChannel.enableVibration( true );
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel( mAutoDownloadChannel );
			return mAutoDownloadChannel.getId();
		}
		return "miscellaneous";
	}
	
	public PopupsHelper popups() {
		if ( mPopupsHelper == null ) mPopupsHelper = new PopupsHelper();
		return mPopupsHelper;
	}
	
	/**
	 * Queues the auto-delete task on the UI thread only for fresh, non-restored state while an
	 * activity is current, and returns the state unchanged in every case.
	 */
	@Override
	public AppState processPdfPlaces(AppState state) {
		if ( !state.isRestoredState() && getCurrActivity() != null )
			getCurrActivity().runOnUiThread( new Runnable() {
				
				@Override
				public void run() {
					BaseAutoDeleteTask task = createAutoDeleteTask();
					if ( task != null )
						task.executeOnP4PExecutor( (Void)null );
				}
			} );
		return state;
	}
	
	@Override
	protected String getAppMainProcessName() {
		return "com.newscope.epaper.az";
	}
	
	/**
	 * Feature toggles with defaults that subclasses override. hasSollazoWidget is read in
	 * onCreate, hasXmlFeatures in setupConfig and onArchivModelLoaded, and hasIVWTrackingLib is
	 * off by default.
	 */
	public boolean supportsMultipleRegions() {
		return true;
	}
	
	public boolean hasXmlFeatures() {
		return true;
	}

	public boolean hasSollazoWidget() {
		return true;
	}
	
	public boolean hasCoupons() {
		return true;
	}

	public boolean hasRestorePurchases() {
		return true;
	}
	
	public boolean hasIVWTrackingLib() {
		return false;
	}
	
	public boolean hasExternalSSO() {
		return true;
	}
	
	public BaseRegionModel regionModel() {
		return mRegionModel;
	}
	
	/**
	 * Forwards session start and end to the callback created in setupConfig.
	 */
	@Override
	protected void onAppActivated() {
		mAppCallback.appSessionStarted();
	}

	@Override
	protected void onAppDeactivated() {
		mAppCallback.appSessionEnded();
	}

	/**
	 * Called only from setupConfig when XML features are enabled.
	 */
	protected TMGSAppCallback createTMGSAppCallback() {
		return new BaseTMGSAppCallback();
	}

	public TMGSAppCallback getAppCallback() { return mAppCallback; }

	@Override
	protected void initOnMainActivityCreate() {
	}

	/**
	 * Sets the thumbnail download size and the per-bitmap memory limits to 1000 KB before the
	 * parent runs, so the parent's main-activity setup already uses these limits.
	 */
	@Override
	public void mainActivityOnCreate(P4PActivity activity) {
		ThumbsManager.DEFAULT_MAX_THUMB_FILE_SIZE_TO_DOWNLOAD_KB = 1000;
		ThumbsManager.DEFAULT_MAX_RAM_PER_BITMAP_KB = 1000;
		super.mainActivityOnCreate( activity );
	}

	/**
	 * Compares the smallest screen width in dp with the tablet threshold resource. If that
	 * resource held 600, a 411dp device would count as a smartphone and an 800dp one would not.
	 */
	public boolean isSmartphone() {
		int tab = getResources().getInteger( R.integer.min_tablet_swdp );
		return getResources()
				.getConfiguration().smallestScreenWidthDp < tab;
	}
	
	public boolean isPortrait() {
		return getResources()
				.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}
	
	public KioskFragment getKioskFragment(){ return new KioskFragment(); }

	/**
	 * Puts the media ZIP directory under the app's external files, initializes the PDF reader with
	 * its activity classes, sets the cloud flags and the cloud factory, then adds bookmarks,
	 * optional auto-download and the TMGS callback before returning null.
	 */
	@Override
	protected C setupConfig() {
		File zips = new File( getExternalFilesDir( null ), ".zips" );
		PdfMediaManager.init( zips );
		
		PdfReader.Initializer initializer = new PdfReader.Initializer( this, MOLPdfReaderActivity.class );
		initializer.setHtml5ActivityClass( PdfHTML5Activity.class );
		// The article view activity is registered only with XML features, the same condition that
		// creates the TMGS callback further down.
		if ( hasXmlFeatures() ) initializer.setPdfArticleViewActivityClass( MOLArticleActivity.class );
		initializer.init();
		
		C.USES_PAGE_BY_PAGE_PDF = true;
		
		// #####################################################################
		// ### CLOUD ###########################################################
		// #####################################################################
		C.USES_CLOUD = true;
		
		// #####################################################################
		// ### CLOUD_BOOKMARKS #################################################
		// #####################################################################
		C.USES_CLOUD_BOOKMARKS = true;
		
		// #####################################################################
		// ### CLOUD ###########################################################
		// #####################################################################
		CloudManager.setFactory( new CloudManagerFactory() );

		// #####################################################################
		// ### CLOUD_BOOKMARKS #################################################
		// #####################################################################
		if (C.USES_CLOUD_BOOKMARKS) {
			CloudBookmarksManager.init(getApplicationContext());
		}

		// #####################################################################
		// ### AUTO_DOWNLOAD  ##################################################
		// #####################################################################
		if( supportsAutoDownload() ) {
			AutoDownloadService.setActionFactory( this );
			// When auto-download is supported, its push channel starts unsubscribed by default.
			DirectPushManager.setDafaultSubscribeStatus( getPushAutoDownloadChannel(), false );
			AutoDownloadService.setDefaultSettings( true, false );
		}
		
		// #####################################################################
		// ### CONSTS ##########################################################
		// #####################################################################
		Consts.create();

		// #####################################################################
		// ### TMGS ############################################################
		// #####################################################################
		if (hasXmlFeatures()) {
			mAppCallback = createTMGSAppCallback();
		}
		
		return null;
	}
	
	/**
	 * Checks three pending cases in order and tries only the first whose fields are all set: cloud
	 * bookmark (document, name and bookmark), then plain document, then article. An item opens
	 * only when the finished ZIP directory name equals its stored name, so downloads of other
	 * issues leave it pending. A visible fullscreen fragment is hidden first so the opened reader
	 * is not covered.
	 */
	@Override
	public void onZipDownloadCompleted( ZipDownload dli ) {
		MainActivity curr = (MainActivity) getCurrActivity();
		if ( mAutoOpenDoc != null && mAutoOpenDocName != null && mAutoOpenCloudBookmark != null ) {
			try {
				if ( dli.getZipDir().getName().equals( mAutoOpenDocName ) ) {
					if ( curr.getCurrentFullscreenFragment() != null &&
							curr.getCurrentFullscreenFragment().isVisible() ) {
						curr.hideFullscreenFragment();
					}
					curr.openPdf( mAutoOpenCloudBookmark );
					// Cleared after opening so a later download of the same directory does not
					// open it again.
					mAutoOpenDoc = null;
					mAutoOpenDocName = null;
					mAutoOpenCloudBookmark = null;
				}
			}
			catch ( Throwable t ) {
				// When opening fails, the request is still dropped if this was its own download,
				// so it is not retried; a failure on some other download leaves it pending.
				if ( dli.getZipDir().getName().equals( mAutoOpenDocName ) ) {
					mAutoOpenDoc = null;
					mAutoOpenDocName = null;
					mAutoOpenCloudBookmark = null;
				}
			}
		} else if ( mAutoOpenDoc != null && mAutoOpenDocName != null ) {
			try {
				if ( dli.getZipDir().getName().equals( mAutoOpenDocName ) ) {
					if ( curr.getCurrentFullscreenFragment() != null &&
							curr.getCurrentFullscreenFragment().isVisible() ) {
						curr.hideFullscreenFragment();
					}
					curr.openPdf( mAutoOpenDoc, -1, false );
					mAutoOpenDoc = null;
					mAutoOpenDocName = null;
				}
			}
			catch ( Throwable t ) {
				if ( dli.getZipDir().getName().equals( mAutoOpenDocName ) ) {
					mAutoOpenDoc = null;
					mAutoOpenDocName = null;
				}
			}
		} else if( mAutoOpenArticleId!=null && mAutoOpenArticleDocName!=null && mAutoOpenDoc!=null){
			try {
				if ( dli.getZipDir().getName().equals( mAutoOpenArticleDocName )  ) {
					if ( curr.getCurrentFullscreenFragment() != null &&
							curr.getCurrentFullscreenFragment().isVisible() ) {
						curr.hideFullscreenFragment();
					}
					// Opens the article within the activity's current fragment, then clears the
					// article state.
					curr.openArticle( mAutoOpenDoc, mAutoOpenArticleId, curr.getCurrentFragment() );
					mAutoOpenDoc = null;
					mAutoOpenArticleId = null;
					mAutoOpenArticleDocName = null;
				}
			}
			catch ( Throwable t ) {
				if ( dli.getZipDir().getName().equals( mAutoOpenArticleDocName ) ) {
					mAutoOpenDoc = null;
					mAutoOpenArticleId = null;
					mAutoOpenArticleDocName = null;
				}
			}
		}
	}
	
	/**
	 * Lets the region model set up regionals and then its probe subscription from the current
	 * subscription model, returning the same state.
	 */
	@Override
	public AppState setupRegionals( AppState state ) {
		mRegionModel.setupRegionals( state );
		mRegionModel.setupProbeAbo( abo() );
		return state;
	}
	
	/**
	 * Builds the external subscription from the cache and discards the result, then grants
	 * temporary document access from the region model and the all-in-one subscription when each
	 * exists.
	 */
	@Override
	protected void onAboModelLoaded( AboModel aModel ) {
		createExternalAboFromCache();

		if ( mRegionModel != null ) aModel.addTmpDocAccess( mRegionModel );
		if ( mAllInOneAbo != null ) aModel.addTmpDocAccess( mAllInOneAbo );
	}
	
	/**
	 * TMGSManager is initialized only after the archive has loaded and only with XML features,
	 * using the callback from setupConfig.
	 */
	@Override
	protected void onArchivModelLoaded( ArchiveModel aModel ) {
		super.onArchivModelLoaded( aModel );
		if (hasXmlFeatures()) TMGSManager.init( mAppCallback );
	}
	
	/**
	 * After the parent restores, both temporary access sources are added again to the live
	 * subscription model, and the probe subscription is set up again only when the parent reports
	 * that a save is needed. Listeners are notified whatever the result, and that notification
	 * also posts the login-state event.
	 */
	@Override
	public synchronized boolean restoreAbosFromList( List<Platform.PaymentsResult> aResults,
			AppState aState, AboModel aAboModelToFill, ArchiveModel aArchiveModelToFill,
			boolean aIsInit, boolean aIsRestoring ) {
		boolean doSave = super.restoreAbosFromList( aResults, aState, aAboModelToFill, aArchiveModelToFill, aIsInit, aIsRestoring );
		
		if ( mRegionModel != null ) abo().addTmpDocAccess( mRegionModel );
		if ( mAllInOneAbo != null ) abo().addTmpDocAccess( mAllInOneAbo );
		
		if ( doSave && mRegionModel != null ) mRegionModel.setupProbeAbo( aAboModelToFill );

		fireDocAccessUpdated();
		
		return doSave;
	}
	
	/**
	 * Adds a login-state event broadcast after the parent's notification.
	 */
	@Override
	public void fireDocAccessUpdated() {
		super.fireDocAccessUpdated();
		
		EV.post( "evLoginStateChanged", null );
	}

	public String getAdTagsFilename() {
		return "ad_tags.json";
	}

	public abstract String getPushAutoDownloadChannel();


	// #########################################################################
	// ###### SOME CUSTOMS :) ##################################################
	// #########################################################################
	public boolean isMainGroupAlwaysFirstInArchive() { return false; }
	/**
	 * Read during onCreate, so returning true there creates the all-in-one subscription.
	 */
	public boolean supportsAllInOneAbo() { return false; }
}
