/*
 * Builds the application's startup state. It resolves the current payment user, checks the main
 * JSON URL, and downloads the main JSON and each dependent JSON section only when the server's
 * update date is newer than the date recorded in P4PCache. doInBackground runs a fixed sequence:
 * user lookup, an optional early start from cached data, waiting for network, then main JSON,
 * version checks, categories, places, bundles, adverts, products and HTML assets. Any section that
 * fails over HTTP falls back to initWithNoNetwork, which rebuilds the state from P4PCache or from
 * JSON strings kept in Settings. Every successful path ends in finalizeState, which publishes the
 * state and starts payment and abo syncing.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.inappmsg.InappMsgService;
import com.obnomex.p4p.life.P4PLife;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.Advertisements;
import com.obnomex.p4p.model.AvCategories;
import com.obnomex.p4p.model.BundleProductsModel;
import com.obnomex.p4p.model.Categories;
import com.obnomex.p4p.model.ForcedUpdateCheck;
import com.obnomex.p4p.model.MainJSON;
import com.obnomex.p4p.model.P4PCache;
import com.obnomex.p4p.model.PdfBundles;
import com.obnomex.p4p.model.PdfCategories;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.paylib.PayLib;
import com.obnomex.util.FilesUtil;
import com.obnomex.util.HttpHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class AppInitAsyncTask extends P4PAsyncTask<Boolean, Void, AppState> {

	/**
	 * Id of the payment user. A null value, or a missing argument to doInBackground, makes the
	 * task look it up again from PayLib.
	 */
	protected String mUserId;
	/**
	 * Set when Settings.initForUser reports a different user, or taken from the task argument. It
	 * is later passed to restoreAbos.
	 */
	protected boolean mUserChanged;
	/**
	 * True when the stored main JSON URL differs from the current one. This forces every section
	 * to be downloaded again, whatever the cached update dates say.
	 */
	protected boolean serverChanged;
	/**
	 * Once true, the cached state has already been published, so the synchronous init timeout is
	 * not set up.
	 */
	protected boolean mIsHotStart = false;

	public AppInitAsyncTask(String userId, boolean isHotStart) {
		super();
		mUserId = userId;
		mIsHotStart = isHotStart;
	}

	/**
	 * Publishes the state to App and configures Google pricing when not on Kindle. If the state is
	 * not restored, it starts template and HTML update tasks, and with network also syncs
	 * payments, app id or abos. It may return early with INIT_OK_OLD_APPID_REQUESTED, which skips
	 * the background abo checks.
	 */
	private void finalizeState(AppState state) {
		// check for swiss user
		try {
			// Any null along this getter chain throws, and the empty catch absorbs it, so the
			// print abo URL is left unchanged.
			if(state.getStartPageLatestDoc().getGroup().getProperties().getPrintAboCountry().equalsIgnoreCase("ch")) {
				Settings.get().setPrintAboServiceURL(C.get.PRINT_ABO_CH_URL);
			}
		} catch(Throwable t) {

		}
		// set state
		App.get().setState(state);
		
		// google payment stuff
		if (!App.get().AMAZON_KINDLE()) {
			PayLib.setGoogleSubsConfig(state.getMainJSON()
					.getGoogleSubsConfig());
			String pricesCSV = App.get().getTextAssetManager().getText("prices.csv");
			// A missing prices.csv asset is fed to PayLib as an empty string, never as null.
			PayLib.feedGooglePrices(pricesCSV != null ? pricesCSV : "");
		}

		// load sessions asset
		App.get().loadSS(mUserId);

		if(!state.isRestoredState()) {
			// init av html template update task
			new AvHtmlTemplateUpdateTask(state.getPdfPlaces().getGroups()).start();

			// init ht updating
			new HtmlFilesUpdateTask().start();
		}

		//restore p2p abos
		if (!state.isRestoredState() && Settings.hasNetwork()) {
			// Background work only runs for a freshly built state, not a restored one, and only
			// with network.
			App.get().syncPaymentsToP2P(false);

			if (C.USE_APPID) {
				// app ID
				state.appIdResult = App.get().appIdGet(false);
				// A null or unsuccessful app id result downgrades INIT_OK to INIT_OK_CACHED.
				// Because the next check requires INIT_OK, that downgrade also rules out the
				// old-app-id status.
				if (state.appIdResult == null || !state.appIdResult.status)
					state.setStatusCode(AppState.INIT_OK_CACHED);
				if (state.appIdResult != null
						&& state.getStatusCode() == AppState.INIT_OK && state.appIdResult.isRequestOldAppId) {
					// The early return skips the print and external abo thread below.
					state.setStatusCode(AppState.INIT_OK_OLD_APPID_REQUESTED);
					return;
				}
			}
			else {
				Vector<AboModel.Item> items_to_add = App.get().abo().getUnsyncedItems();
				// restoreAbos runs only when the unsynced list is non-null and empty. A null or
				// non-empty list leaves only the payment sync done above.
				if (items_to_add == null || !items_to_add.isEmpty()) {
					// just sync payments, but nothing more...
				}
				else {
					App.get().restoreAbos(state, App.get().abo(), App.get().archive(), false, serverChanged || mUserChanged);
				}
			}
			// Print abo and external abo checks run on a separate thread, so finalizeState returns
			// without waiting for them. The thread reads whatever state App holds when it runs.
			new Thread() {
				@Override
				public void run() {
					App.get().abo().checkPrintAbos(App.get().getState());

					App.get().checkExternalAbosOnInit();

				}
			}.start();
		}
	}

	/**
	 * Builds a state without network, in two stages. First it tries P4PCache; any missing section
	 * throws IllegalStateException, which drops to the second stage. The second stage parses JSON
	 * strings from Settings slots 100–104, stores them into the cache and saves it. If both stages
	 * fail, it returns INIT_ERROR_NO_NETWORK. A hotstart call yields an INIT_OK state; otherwise
	 * the state is INIT_OK_CACHED.
	 */
	private AppState initWithNoNetwork(boolean hotstart) {
		String curCountrycode = Settings.get().getCountryCode();
		AppState state = hotstart ? new AppState(AppState.INIT_OK, true) : new AppState(
				AppState.INIT_OK_CACHED);
		// Loads the cache from storage only when it is not already loaded for the current country
		// code.
		if(!P4PCache.get().isLoaded(curCountrycode)) P4PCache.get().load();
		if (P4PCache.get().isLoaded(curCountrycode)) {
			try {
				MainJSON mainJSON = P4PCache.get().getMainJson();
				if (mainJSON == null)
					throw new IllegalStateException();
				PdfPlaces pdfPlaces = P4PCache.get().getPdfPlaces();
				if (pdfPlaces == null)
					throw new IllegalStateException();

				state.setMainJSON(mainJSON);
				state.setPdfPlaces(pdfPlaces);

				// The sequence setPdfPlaces, setupRegionals, processPdfPlaces, setupProducts is
				// the same on every path in this class. Keep that order when editing any of them.
				App.get().setupRegionals(state);

				if (C.USES_P4P_CATEGORIES) {
					Categories categories = P4PCache.get().getCategories();
					if (categories == null)
						throw new IllegalStateException();
					state.setCategories(categories);
				}

				if (C.USES_P4P_PDF_CATEGORIES || C.USES_P4P_PDF_CATEGORIES_BY_COUNTRY) {
					PdfCategories categories = P4PCache.get().getPdfCategories();
					if (categories == null)
						throw new IllegalStateException();
					state.setPdfCategories(categories);
				}

				if(C.USES_P4P_AV_CATEGORIES) {
					AvCategories categories = P4PCache.get().getAvCategories();
					if(categories==null) throw new IllegalStateException();
					state.setAvCategories(categories);
				}

				App.get().processPdfPlaces(state);

				App.get().setupProducts(state);

				if (C.USES_P4P_ADVERTS) {
					Advertisements ads = P4PCache.get().getAdvertisments();
					if (ads == null)
						throw new IllegalStateException();
					state.setAdverts(ads);
				}

				if(C.USES_P4P_BUNDLE_PRODUCTS) {
					BundleProductsModel bundleProductsModel = P4PCache.get().getBundleProducts(pdfPlaces);
					if(bundleProductsModel == null) throw new IllegalStateException();
					state.setBundleProducts(bundleProductsModel);
				}

				// Bundles are not checked for null here, unlike the other sections, so a state may
				// carry no bundles.
				state.setPdfBundles(P4PCache.get().getBundles());

				finalizeState(state);

				// The cache already holds the data, so any leftover JSON in Settings slot 100 and
				// its companions is removed.
				if (Settings.get().isSetString(100))
					clearCacheDataFromSettings();

				return state;
			} catch (Throwable t) {
			}
		}

		// The Settings fallback needs both the main JSON (slot 100) and the pdf places (slot 101).
		// Categories, ads and bundle products are read from slots 103, 102 and 104 only when their
		// feature flags are set.
		if (Settings.get().isSetString(100)
				&& Settings.get().isSetString(101)) {
			String mainJSONStr = Settings.get().getString(100);
			String pdfPlacesJSONStr = Settings.get()
					.getString(101);
			String categoriesJSONStr = Settings.get().getString(
					103);
			String adsJSONStr = Settings.get().getString(
					102);

			String bundleProductsJSONStr = Settings.get().getString(
							104);


			try {
				MainJSON mainJSON = MainJSON.parse(mainJSONStr);
				P4PCache.get().put(mainJSON);
				PdfPlaces pdfPlaces = PdfPlaces.fromJSON(pdfPlacesJSONStr,
						Settings.get().getCountryCode());
				P4PCache.get().put(pdfPlaces);

				state.setMainJSON(mainJSON);
				state.setPdfPlaces(pdfPlaces);

				App.get().setupRegionals(state);

				if (C.USES_P4P_CATEGORIES) {

					Categories categories = Categories
							.fromJSON(categoriesJSONStr);
					P4PCache.get().put(categories);
					state.setCategories(categories);
				}

				App.get().processPdfPlaces(state);

				App.get().setupProducts(state);

				if (C.USES_P4P_ADVERTS) {
				

					Advertisements ads = Advertisements.fromJSON(adsJSONStr);
					P4PCache.get().put(ads);
					state.setAdverts(ads);
				}

				if(C.USES_P4P_BUNDLE_PRODUCTS) {
					
					BundleProductsModel bundleProdcts = BundleProductsModel.fromJSON(bundleProductsJSONStr, pdfPlaces);
					P4PCache.get().put(bundleProdcts);
					state.setBundleProducts(bundleProdcts);
				}

				// Settings copies are cleared only if saving the cache succeeds, so the data
				// always survives in one of the two stores.
				synchronized (this){
					if(P4PCache.get().save())
						clearCacheDataFromSettings();
				}

				finalizeState(state);

				return state;
			} catch (Throwable t) {
				// Data that cannot be parsed is removed from Settings, so the next offline start
				// does not retry it.
				clearCacheDataFromSettings();
			}
		}

		return new AppState(AppState.INIT_ERROR_NO_NETWORK);
	}

	/**
	 * Removes every Settings slot that duplicates cache data and then persists Settings. Slots
	 * 100–104 hold the JSON strings read by the offline fallback.
	 */
	private void clearCacheDataFromSettings() {
		Settings.get().unsetString(100);
		Settings.get().unsetString(101);
		Settings.get().unsetString(2);
		Settings.get().unsetString(103);
		Settings.get().unsetString(7);
		Settings.get().unsetString(102);
		Settings.get().unsetString(6);
		Settings.get().unsetString(104);
		Settings.get().unsetString(10);
		Settings.get().save();
	}

	/**
	 * Wipes all Settings, not just the cache slots, before reporting INIT_ERROR. A failure while
	 * clearing is ignored, so the error state is always returned.
	 */
	protected synchronized AppState initFailed() {
		try {
			Settings.get().clear();
			Settings.get().save();
		} catch (Throwable t) {
		}
		return new AppState(AppState.INIT_ERROR);
	}

	protected AppState initFailedAmazonEnvMissing() {
		return new AppState(AppState.INIT_ERROR_AMAZON_ENV_MISSING);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	/**
	 * The optional Boolean argument is the user-changed flag. When it is absent or null, or the
	 * user id is unknown, the user is resolved from PayLib, and a current state may be reused
	 * instead of initializing again.
	 */
	@Override
	protected AppState doInBackground(Boolean... bIsInit) {
		
		if (bIsInit.length <= 0 || bIsInit[0] == null || mUserId == null) {

			// first init now or user changed?
			mUserId = PayLib.get().getCurrentUserId();
			// Polls PayLib up to 200 times with a 75 ms sleep, about 15 seconds in all, before
			// giving up on the user id.
			int wait = 200;
			while (mUserId == null && wait > 0) {
				try {
					Thread.sleep(75);
				} catch (Exception e) {
				}
				wait--;
				mUserId = PayLib.get().getCurrentUserId();
			}

			if (mUserId == null){ // User could not be determined
				if(App.get().AMAZON_KINDLE()){
					return initFailedAmazonEnvMissing();
				}
				else {
					return initFailed();
				}
			}

			// A true result is treated as a user switch: the old state is invalidated and App is
			// re-initialized for the new Settings.
			if (Settings.initForUser(App.get().getApplicationContext(), mUserId)) {

				// user changed!
				mUserChanged = true;

				// invlalidate state!
				if (App.get().getState() != null) {
					App.get().getState().invalidate();
				}

				// reinit as necessary
				App.get().afterInitSettings();
			} else {
				AppState curState = App.get().getState();
				// A state is reused if it is INIT_OK, valid and younger than REINIT_INTERVAL_MS,
				// or if it is INIT_OK_CACHED while still offline. Either way no network work is
				// done.
				if (curState != null
						&& curState.getStatusCode() == AppState.INIT_OK
						&& curState.isValid()
						&& curState.timeSinceInit() < C.get.REINIT_INTERVAL_MS)
					return curState;
				else if (curState != null
						&& curState.getStatusCode() == AppState.INIT_OK_CACHED
						&& !Settings.hasNetwork()) {
					return curState;
				}
			}
		}
		else {
			mUserChanged = (Boolean)bIsInit[0];
		}

		serverChanged = false;

		// Settings slot 3 keeps the main JSON URL used last time. On a change the new URL is
		// stored and serverChanged forces full downloads.
		if (!C.get.MAIN_JSON_URL.equalsIgnoreCase(Settings.get().getString(3))) {
			serverChanged = true;
			Settings.get().setString(3, C.get.MAIN_JSON_URL);
		}

		// On a cold start, cached data is published immediately through initWithNoNetwork(true)
		// and fireAppInit. The network refresh below then replaces it. mIsHotStart is set only
		// when that cached state reached INIT_OK.
		if(!mIsHotStart) {
			AppState state = initWithNoNetwork(true);
			if(state!=null && state.getStatusCode()==AppState.INIT_OK) {
				App.get().setState(state);
				App.get().fireAppInit();
				mIsHotStart = true;
			}
		}

		// Waits one second per iteration, up to WAIT_FOR_CONNECTION_SECONDS, for network to
		// appear. For example, a value of 10 means at most about 10 seconds before falling back to
		// offline init.
		int wait = C.WAIT_FOR_CONNECTION_SECONDS;
		while (wait > 0 && !Settings.hasNetwork()) {
			try {
				Thread.sleep(1000);
			} catch (Throwable t) {
			}
			wait--;
		}

		if (!Settings.hasNetwork()) {
			return initWithNoNetwork(false);
		}

		// if cache is not available -> use synchronous init
		if(!mIsHotStart) {
			// The init timeout is set up only when no cached state could be published above.
			App.get().setupAppInitTimeout();
		}

		HttpHelper.Response<String> getMainJsonResponse;
		MainJSON mainJSON;
		try {

			// main json
			getMainJsonResponse = HttpHelper
					.RequestGet(C.get.MAIN_JSON_URL);
			// A non-OK HTTP status runs a network test and falls back to offline data. An
			// exception during the request or parse instead goes through initFailed, which clears
			// Settings.
			if (getMainJsonResponse.httpOK()) {
				mainJSON = MainJSON.parse(getMainJsonResponse.getContent(),
						C.get.getApplicationId());
				mainJSON.setServerLastModified(getMainJsonResponse
						.getLastModified());
				// Settings slot 100 is dropped because the main JSON now lives in P4PCache.
				Settings.get().unsetString(100);
				P4PCache.get().put(mainJSON);
			} else {
				Settings.runNetworkTest(C.get.MAIN_JSON_URL);
				return initWithNoNetwork(false);
			}
		} catch (Exception e) {
			return initFailed();
		}

		AppState state = new AppState(AppState.INIT_OK);
		state.setMainJSON(mainJSON);

		// error conditions
		String version = C.get.getAppVersion(App.get()
				.getApplicationContext());
		ForcedUpdateCheck updateCheck = new ForcedUpdateCheck(mainJSON);
		// ForcedUpdateCheck decides from the main JSON whether this version must update. Both
		// checks return FORCED_UPDATE carrying the main JSON, and no other section is loaded.
		boolean forcedUpdate = updateCheck.forceUpdate(version);
		if (forcedUpdate) {
			AppState updateState = new AppState(AppState.FORCED_UPDATE);
			updateState.setMainJSON(mainJSON);
			return updateState;
		}
		// The running version must begin with APP_VERSION. For example, with a prefix of "3.2",
		// "3.2.1" passes and "3.3.0" does not.
		if (!version.startsWith(C.get.APP_VERSION)) {
			AppState updateState = new AppState(AppState.FORCED_UPDATE);
			updateState.setMainJSON(mainJSON);
			return updateState;
		}

		String countryCode = Settings.get().getCountryCode();
		if (!P4PCache.get().isLoaded(countryCode)) {
			P4PCache.get().load();
		}

		// Used only for the richmedia, impressum and privacy modification strings. Any text this
		// pattern cannot parse falls back to the epoch.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		// get categories json/data
		if (C.USES_P4P_CATEGORIES) {
			Date categoriesJSONUpdateDate = mainJSON.getCategoriesJSONUpdateDate();
			Date categoriesUpdateDate = P4PCache.get().getCategoriesUpdateDate();
			// Categories are fetched only if the server changed or the main JSON date is after the
			// cached one. Otherwise the cached categories are required, and their absence fails
			// init.
			if (serverChanged || categoriesJSONUpdateDate.after(categoriesUpdateDate)) {

				//get country pdf place config
				MainJSON.CountryPdfPlaceJSON countryJSONConfig = mainJSON.getCountryPdfPlaceJSON(countryCode);

				//if we do not have config for our country try to set the default one
				if(countryJSONConfig == null) {
					// Falls back to the default country's configuration. Only when that is missing
					// too does init fail.
					countryJSONConfig = mainJSON.getCountryPdfPlaceJSON(Settings.DEFAULT_COUNTRY_CODE);
				}

				//fail if no default country config available
				if(countryJSONConfig == null) {
					return initFailed();
				}

				HttpHelper.Response<String> getCategoriesJSONResponse;
				try {
					getCategoriesJSONResponse = HttpHelper
							.RequestGet(countryJSONConfig.getUrlCategoriesJSON());
					if (getCategoriesJSONResponse.httpOK()) {
						Categories categories = Categories
								.fromJSON(getCategoriesJSONResponse.getContent());
						state.setCategories(categories);
						Settings.get().unsetString(103);
						Settings.get().unsetString(7);
						P4PCache.get().put(categories);
						// Stores the server's update value, so the next start compares against it
						// and skips the download until the server date moves forward.
						P4PCache.get().putCategoriesUpdate(mainJSON.getCategoriesJSONUpdate());
					} else {
						//try on local content
						Settings.runNetworkTest(countryJSONConfig.getUrlCategoriesJSON());
						return initWithNoNetwork(false);
					}
				} catch (Exception e) {
					return initFailed();
				}
			} else {
				Categories categories = P4PCache.get().getCategories();
				if (categories == null)
					return initFailed();
				state.setCategories(categories);
			}
		}

		// get PdfCategories json/data
		if (C.USES_P4P_PDF_CATEGORIES || C.USES_P4P_PDF_CATEGORIES_BY_COUNTRY) {
			Date pdfCategoriesJSONUpdateDate = mainJSON.getPdfCategoriesJSONUpdateDate();
			Date pdfCategoriesUpdateDate = P4PCache.get().getPdfCategoriesUpdateDate();
			if (serverChanged || pdfCategoriesJSONUpdateDate.after(pdfCategoriesUpdateDate)) {

				// This URL comes from the main JSON itself unless categories are per country, in
				// which case the country configuration's URL replaces it.
				String pdfCatJsonUrl = mainJSON.getPdfCategoriesJSON();

				if(C.USES_P4P_PDF_CATEGORIES_BY_COUNTRY) {
					//pdf categories are attached to the country pdf place json
					MainJSON.CountryPdfPlaceJSON countryJSONConfig = mainJSON.getCountryPdfPlaceJSON(countryCode);

					if (countryJSONConfig == null) {
						countryJSONConfig = mainJSON.getCountryPdfPlaceJSON(Settings.DEFAULT_COUNTRY_CODE);
					}

					//fail if no default country config available
					if(countryJSONConfig == null) {
						return initFailed();
					}

					pdfCatJsonUrl = countryJSONConfig.getUrlPdfCategoriesJSON();
				}

				HttpHelper.Response<String> getPdfCategoriesJSONResponse;
				try {
					getPdfCategoriesJSONResponse = HttpHelper
							.RequestGet(pdfCatJsonUrl);

					if (getPdfCategoriesJSONResponse.httpOK()) {

						PdfCategories pdfCategories = PdfCategories
								.fromJSON(getPdfCategoriesJSONResponse.getContent());
						state.setPdfCategories(pdfCategories);
						P4PCache.get().put(pdfCategories);
						P4PCache.get().putPdfCategoriesUpdate(mainJSON.getPdfCategoriesJSONUpdate());

					} else {
						Settings.runNetworkTest(pdfCatJsonUrl);
						return initWithNoNetwork(false);
					}
				} catch (Exception e) {
					return initFailed();
				}
			} else {
				PdfCategories pdfCategories = P4PCache.get().getPdfCategories();
				if (pdfCategories == null)
					return initFailed();
				state.setPdfCategories(pdfCategories);
			}
		}

		//get AvCategories json/data
		if(C.USES_P4P_AV_CATEGORIES) {

			Date avCategoriesJSONUpdateDate = mainJSON.getAvCategoriesJSONUpdateDate();
			Date avCategoriesUpdateDate = P4PCache.get().getAvCategoriesUpdateDate();

			AvCategories avCategories = P4PCache.get().getAvCategories();

			// AV categories are also fetched when the cache holds none, even if the dates are
			// current.
			if(serverChanged || (avCategoriesJSONUpdateDate.after(avCategoriesUpdateDate) || avCategories == null)) {

				//get country pdf place config
				MainJSON.CountryPdfPlaceJSON countryJSONConfig = mainJSON.getCountryPdfPlaceJSON(countryCode);

				//if we do not have config for our country try to set the default one
				if(countryJSONConfig == null) {
					countryJSONConfig = mainJSON.getCountryPdfPlaceJSON(Settings.DEFAULT_COUNTRY_CODE);
				}

				//fail if no default country config available
				if(countryJSONConfig == null) {
					return initFailed();
				}


				HttpHelper.Response<String> getAvCategoriesResp;
				try {

					//maybe this is not available - no panik
					getAvCategoriesResp = HttpHelper.RequestGet(countryJSONConfig.getUrlAvCategoriesJSON());

					if(getAvCategoriesResp.httpOK()) {

						AvCategories avCat = new AvCategories(getAvCategoriesResp.getContent());
						state.setAvCategories(avCat);
						P4PCache.get().put(avCat);
						P4PCache.get().putAvCategoriesUpdate(mainJSON.getAvCategoriesJSONUpdate());

					} else {

						//keine panik!
						state.setAvCategories(new AvCategories());

					}

				} catch (Exception e) {

					return initFailed();

				}
			} else {

				//use previous data!
				state.setAvCategories(avCategories);

			}
		}

		// get richmedia icons...
		Date richmediaIconsDate;
		try {
			richmediaIconsDate = sdf.parse(mainJSON
					.getRichmediaIconsZipModified());
		} catch (Exception e) {
			// An unparsable server date becomes the epoch, which is never after the stored date,
			// so no download happens.
			richmediaIconsDate = new Date(0);
		}
		Date lastRichmediaUpdateInApp;
		try {
			lastRichmediaUpdateInApp = sdf.parse(Settings.get().getString(
					9));
		} catch (Exception e) {
			lastRichmediaUpdateInApp = new Date(0);
		}
		// The icon zip is downloaded to the external cache dir and unpacked into the pdf media
		// icons dir. The server date string is stored in Settings slot 9 only after unpacking
		// succeeds, and any throw clears slot 9.
		if (richmediaIconsDate.after(lastRichmediaUpdateInApp)) {
			try {
				File iconZIP = new File(App.get().getExternalCacheDir(),
						"rmicons.zip");
				if (HttpHelper
						.downloadFile(mainJSON.getRichmediaIconzZipUrl(),
								iconZIP).commStatusOk()) {
					if (FilesUtil.zipFileUnpack(iconZIP, PdfMediaManager.get()
							.getPdfMediaIconsDir(), true)) {
						Settings.get().setString(
								9,
								mainJSON.getRichmediaIconsZipModified());
					}
				}
			} catch (Throwable e) {
				Settings.get().unsetString(9);
			}
		}

		// get pub places json
		PdfPlaces pdfPlaces;
		Date pdfPlacesJSONUpdateDate = mainJSON.getPdfPlacesJSONUpdateDate();
		Date pdfPlacesUpdateDate = P4PCache.get().getPdfPlacesUpdateDate();
		// The assignment in the condition is evaluated only when both earlier tests are false. So
		// in the else branch, pdfPlaces is the non-null cached value; when a download is
		// triggered, pdfPlaces is assigned inside the branch.
		if (serverChanged || pdfPlacesJSONUpdateDate.after(pdfPlacesUpdateDate)
				|| (pdfPlaces = P4PCache.get().getPdfPlaces()) == null) {

			MainJSON.CountryPdfPlaceJSON countryJSONConfig = mainJSON.getCountryPdfPlaceJSON(countryCode);

			//if we do not have config for our country try to set the default one
			if(countryJSONConfig == null) {
				countryJSONConfig = mainJSON.getCountryPdfPlaceJSON(Settings.DEFAULT_COUNTRY_CODE);
			}

			//fail if no default country config available
			if(countryJSONConfig == null) {
				return initFailed();
			}

			HttpHelper.Response<String> getPubsJSONResponse;
			try {
				getPubsJSONResponse = HttpHelper
						.UnzipJSONFile(countryJSONConfig.getUrlPubPdfPlacesJSONZIP());
				if (getPubsJSONResponse.httpOK()) {
					pdfPlaces = PdfPlaces.fromJSON(
							getPubsJSONResponse.getContent(),
							countryCode);
					state.setPdfPlaces(pdfPlaces);
					App.get().setupRegionals(state);
					App.get().processPdfPlaces(state);
					App.get().setupProducts(state);
					Settings.get().unsetString(101);
					Settings.get().unsetString(2);
					P4PCache.get().put(pdfPlaces);
					P4PCache.get().putPdfPlacesUpdate(
							mainJSON.getPdfPlacesJSONUpdate());

				} else {
					Settings.runNetworkTest(countryJSONConfig.getUrlPubPdfPlacesJSONZIP());
					return initWithNoNetwork(false);
				}
			} catch (Exception e) {
				return initFailed();
			}
		} else {
			state.setPdfPlaces(pdfPlaces);
			App.get().setupRegionals(state);
			App.get().processPdfPlaces(state);
			App.get().setupProducts(state);
		}

		//get pdf bundles
		Date pdfBundlesJSONUpdateDate = mainJSON.getBundlesJSONUpdateDate();
		Date pdfBundlesUpdate = P4PCache.get().getPdfBundlesUpdate();

		PdfBundles bundles = P4PCache.get().getBundles();

		// A bundle download failure is silent, and the cached bundles stay in use. The update date
		// is stored only together with new bundles.
		if(serverChanged || pdfBundlesJSONUpdateDate.after(pdfBundlesUpdate)) {

			try {
				HttpHelper.Response<String> bundleJsonResponse = HttpHelper.RequestGet(mainJSON.getBundlesJSONUrl());
				if(bundleJsonResponse.httpOK()) {
					PdfBundles newBundles = PdfBundles.fromJSON(bundleJsonResponse.getContent());
					P4PCache.get().put(newBundles);
					P4PCache.get().putPdfBundlesUpdate(mainJSON.getBundlesJSONUpdate());
					bundles = newBundles;
				}
			} catch (Throwable t) {

			}
		}

		if(bundles == null) {
			// When neither a fresh nor a cached bundle set exists, the stored bundles update is
			// set to null.
			P4PCache.get().putPdfBundlesUpdate(null);
		}
		state.setPdfBundles(bundles);

		// get in app update msg...
		boolean inAppMsgs = mainJSON.getInAppMsgFlag();
		if (inAppMsgs) {
			// The in-app message service is set up and pending messages are loaded only when the
			// main JSON flag asks for them.
			InappMsgService.init(P4PLife.get().getInAppMessagesUrl(), P4PLife.get().getInAppMessagesConfirmUrl(), C.INAPP_MESSAGE_MAX_HISTORY_SIZE);
			InappMsgService.get().loadPendingMessagesAtStartup();
		}

		// advertisments
		if (C.USES_P4P_ADVERTS) {
			Date advertisementsJSONUpdateDate = mainJSON
					.getAdvertisementsJSONUpdateDate();
			Date advertisementsUpdate = P4PCache.get().getAdvertisementsUpdate();
			if (serverChanged || advertisementsJSONUpdateDate.after(advertisementsUpdate)) {
				HttpHelper.Response<String> getAdvertisementsJSONResponse;
				try {
					// urlAdvertisementsJSON
					MainJSON.CountryPdfPlaceJSON countryJSONConfig = mainJSON.getCountryPdfPlaceJSON(countryCode);

					//if we do not have config for our country try to set the default one
					if(countryJSONConfig == null) {
						countryJSONConfig = mainJSON.getCountryPdfPlaceJSON(Settings.DEFAULT_COUNTRY_CODE);
					}

					//fail if no default country config available
					if(countryJSONConfig == null) {
						return initFailed();
					}

					getAdvertisementsJSONResponse = HttpHelper
							.RequestGet(countryJSONConfig.getUrlAdvertisementsJSON());
					if (getAdvertisementsJSONResponse.httpOK()) {
						Advertisements ads = Advertisements
								.fromJSON(getAdvertisementsJSONResponse
										.getContent());
						state.setAdverts(ads);
						Settings.get().unsetString(
								102);
						Settings.get().unsetString(6);
						P4PCache.get().put(ads);
						P4PCache.get().putAdvertisementsUpdate(
								mainJSON.getAdvertisementsJSONUpdate());
					} else {
						// A non-OK response stores an empty advertisement set and still records
						// the server update date. No retry happens until that date advances.
						Advertisements ads = Advertisements.fromJSON(null);
						state.setAdverts(ads);
						Settings.get().unsetString(
								102);
						Settings.get().unsetString(6);
						P4PCache.get().put(ads);
						P4PCache.get().putAdvertisementsUpdate(
								mainJSON.getAdvertisementsJSONUpdate());
					}
				} catch (Exception e) {
					return initFailed();
				}
			} else {
				try {
					Advertisements ads = P4PCache.get().getAdvertisments();
					if (ads == null)
						ads = Advertisements.fromJSON(null);
					state.setAdverts(ads);
				} catch (Exception e) {
					return initFailed();
				}
			}
		}

		// Products [Bundle Products]
		if (C.USES_P4P_BUNDLE_PRODUCTS) {
			Date productsJSONUpdateDate = mainJSON.getProductsJSONUpdateDate();
			Date productsUpdat = P4PCache.get().getBundleProductsUpdate();
			// Bundle products are built against the pdfPlaces chosen above, so this section must
			// stay after the pdf places step.
			if (serverChanged || (productsJSONUpdateDate.after(productsUpdat))) {
				String products_json_url = mainJSON.getProductsJSON();
				if(products_json_url != null && products_json_url.length() > 0) {
					try {
						HttpHelper.Response<String> getProductsJSONResponse = HttpHelper.RequestGet(products_json_url);
						if(getProductsJSONResponse.httpOK()) {
						BundleProductsModel bundleProductsModel = BundleProductsModel.fromJSON(
							getProductsJSONResponse.getContent(), pdfPlaces);
						state.setBundleProducts(bundleProductsModel);
						P4PCache.get().put(bundleProductsModel);
						P4PCache.get().putBundleProductsUpdate(mainJSON.getProductsJSONUpdate());
							Settings.get().unsetString(104);
							Settings.get().unsetString(10);
						} else {
							//no success try to get from cache - if we are offline and products have been already loaded - we have them
							Settings.runNetworkTest(products_json_url);
							return initWithNoNetwork(false);
						}
					} catch (Exception e) {
						return initFailed();
					}
				} else {
					try {
						//no product json defined - so no bundle products
						BundleProductsModel bundleProductsModel = BundleProductsModel.fromJSON("", pdfPlaces);
						state.setBundleProducts(bundleProductsModel);
						Settings.get().setString(104,"");

					} catch (Exception e) {
						return initFailed();
					}
				}
			} else {
				try {
					// Any exception while reading cached bundle products fails the whole init
					// through initFailed.
					state.setBundleProducts(P4PCache.get().getBundleProducts(pdfPlaces));
				} catch (Exception e) {
					return initFailed();
				}
			}
		}

		// impressum...
		String impressumUrl = mainJSON.getImpressumUrl();
		Date impressumModified;
		try {
			impressumModified = sdf.parse(mainJSON.getImressumModified());
		} catch (Exception e) {
			impressumModified = new Date(0);
		}
		// The impressum is refreshed only when a URL exists and the text asset manager reports the
		// stored copy as older than the parsed date. Download errors are ignored and do not affect
		// init.
		if (impressumUrl != null
				&& impressumUrl.length() > 0
				&& App.get()
						.getTextAssetManager()
						.needsUpdate("impressum.html", impressumModified)) {
			try {
				HttpHelper.Response<String> response = HttpHelper
						.RequestGetHtml(impressumUrl);
				if (response.commStatusOk()) {
					App.get()
							.getTextAssetManager()
							.update("impressum.html", response.getContent(),
									impressumModified);
				}
			} catch (Throwable t) {
			}
		}

		// privacy html
		String dataPrivacyUrl = mainJSON.getDataPrivacyUrl();
		Date dataPrivacyModified;
		try {
			dataPrivacyModified = sdf.parse(mainJSON.getDataPrivacyModified());
		} catch (Exception e) {
			dataPrivacyModified = new Date(0);
		}
		// Privacy HTML follows the same rule as the impressum. A failed download leaves the stored
		// copy in place.
		if (dataPrivacyUrl != null
				&& dataPrivacyUrl.length() > 0
				&& App.get()
						.getTextAssetManager()
						.needsUpdate("privacy.html",
								dataPrivacyModified)) {
			try {
				HttpHelper.Response<String> response = HttpHelper
						.RequestGetHtml(dataPrivacyUrl);
				if (response.commStatusOk()) {
					App.get()
							.getTextAssetManager()
							.update("privacy.html",
									response.getContent(),
									dataPrivacyModified);
				}
			} catch (Throwable t) {
			}
		}

		// finalizeState runs before the cache is saved, so the state is published even if saving
		// fails.
		finalizeState(state);

		// Settings copies are cleared and the cache is saved under this task's lock, the same lock
		// the offline path uses when it saves.
		synchronized (this){
			clearCacheDataFromSettings();
			P4PCache.get().save();
		}
		
		return state;
	}

	@Override
	protected void onPostExecute(AppState appState) {
		super.onPostExecute(appState);

		// The result is always set on App, even when the task was cancelled. Listeners are
		// notified through fireAppInit only when it was not cancelled.
		App.get().setState(appState);
		if(!isCancelled())
		App.get().fireAppInit();
	}

	public static final boolean DBG = false;
	public static final String DBG_TAG = "AppInitAsyncTask";

}
