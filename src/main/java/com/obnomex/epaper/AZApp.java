package com.obnomex.epaper;

import com.obnomex.epaper.model.AZRegionModel;
import com.obnomex.epaper.model.BaseExternalAbo;
import com.obnomex.epaper.model.BaseRegionModel;
import com.obnomex.epaper.model.ErasmoV4ExternalAbo;
import com.obnomex.p4p.C;
import com.obnomex.paylib.PayLib;

/** The AZ e-paper app ("Allgemeine Zeitung"): its settings come from Consts. */
public class AZApp extends BaseApp {

	@Override
	protected C setupConfig() {
		Consts.create(); // BaseApp.setupConfig asks for the auto-download channel before it creates Consts
		super.setupConfig();
		Consts c = Consts.get;
		// The arguments are positional and must follow the order of C's constructor.
		C config = new C( c.BUNDLE_ID, c.APP_VERSION, c.APP_NAME, c.SETTINGS_SK, c.HTTP_USERNAME, c.HTTP_PASSWORD, null,
				c.BASE_URL, c.RE_INIT_INTERVAL_SEC, c.PRINT_ABO_DE_URL, c.PRINT_ABO_CH_URL, c.ABO_STORE_SK, c.ARCHIVE_STORE_SK,
				null, null, null, c.RESTORED_ABO_TRANSACTION_PREFFIX, null );
		config.setCompanyAppId( c.APPLICATION_ID );
		// Static, so it applies to the whole app.
		C.USE_APPID = true;
		// Static, so the limit of 10 applies app-wide.
		C.INAPP_MESSAGE_MAX_HISTORY_SIZE = 10; // the menu lists the messages received
		return config;
	}

	@Override
	protected void initOnMainActivityCreate() {
		// Billing is set up when the main activity is created, not at app start.
		PayLib.initGoogle( this, Consts.get.GOOGLE_PLAY_PUBLIC_KEY, true );
	}

	@Override
	protected BaseRegionModel createRegionModel() {
		return new AZRegionModel();
	}

	@Override
	public BaseExternalAbo createExternalAboFromCache() {
		// Restores the login from its cache without an authorization code.
		return new ErasmoV4ExternalAbo();
	}

	@Override
	public BaseExternalAbo createExternalAbo( String aCode, String aCodeVerifier ) {
		// aCode and aCodeVerifier come from the PKCE web login (see ERASMO_WEB_VIEW_LOGIN_PATH).
		return new ErasmoV4ExternalAbo( aCode, aCodeVerifier );
	}

	@Override
	public String getExtAboClientId() {
		return Consts.get.EXT_ABO_CLIENT_ID;
	}

	@Override
	public String getExtAboSecret() {
		return Consts.get.EXT_ABO_SECRET;
	}

	@Override
	public String getExtAboBaseUrl() {
		return Consts.get.EXT_ABO_BASE_URL;
	}

	@Override
	public String getExtAboPasswordRemindUrl() {
		return Consts.get.EXT_ABO_PASSWORD_REMIND_URL;
	}

	@Override
	public String getLoginUrl() {
		return Consts.get.MOL_LOGIN_URL;
	}

	@Override
	public String getPushNewsChannel() {
		return Consts.get.PUSH_NEWS_CHANNEL;
	}

	@Override
	public String getPushPdfChannel() {
		return Consts.get.PUSH_PDF_CHANNEL;
	}

	@Override
	public String getPushAutoDownloadChannel() {
		return Consts.get.PUSH_AUTO_DOWNLOAD_CHANNEL;
	}

	@Override
	public boolean supportsAutoDownload() {
		return true;
	}

	@Override
	public boolean usesGoogleAdsInPdfReader() {
		return false;
	}

	@Override
	public String getGoogleAdServerId() {
		// No ad server id, in line with usesGoogleAdsInPdfReader returning false.
		return null;
	}

	@Override
	public String getPrivacyUrl() {
		return Consts.get.PRIVACY_URL;
	}

	@Override
	public String getImpressumUrl() {
		return Consts.get.IMPRESSUM_URL;
	}

	@Override
	public String getAGBUrl() {
		return Consts.get.AGB_URL;
	}

	@Override
	public String getNewsUrl() {
		return Consts.get.NEWS_URL;
	}

	@Override
	public String getAppCenterId() {
		return Consts.get.APP_CENTER_ID;
	}

	@Override
	public String cmpPMId() {
		return Consts.get.CMP_PM_ID;
	}

	@Override
	public String cmpPropertyName() {
		return Consts.get.CMP_PROPERTY_NAME;
	}

	@Override
	public int cmpPropertyId() {
		return Consts.get.CMP_PROPERTY_ID;
	}

	@Override
	public int cmpAccountId() {
		return Consts.get.CMP_ACCOUNT_ID;
	}

	@Override
	public String getAppPreffix() {
		return Consts.get.APP_PREFFIX;
	}

	@Override
	public String getIVWOfferIdentifier() {
		return Consts.get.IVW_OFFER_ID;
	}
}
