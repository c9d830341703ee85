/*
 * Process-wide entry point to the in-app message manager. init must run first: it checks both
 * URLs, opens the manager on a per-device storage file and prepares the folder for downloaded
 * message content. It then enables the service and sends any pending confirmations. Until init
 * succeeds, every message operation returns early or returns an empty list. Each server call
 * passes the device UDID and company app id to the manager.
 */
package com.obnomex.p4p.inappmsg;

import android.text.TextUtils;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.P4PConsts;
import com.obnomex.p4p.Settings;
import com.obnomex.util.HttpHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

public class InappMsgService {

	//lib
	private InappMsgManager inappMsgLib;
	private static boolean mEnabled;
	private static InappMsgService singleton;

	//downloaded html file content
	private File mDownloadedContentDir;


	private InappMsgService() {}


	/**
	 * Returns false, leaving the service disabled, when either URL is null or empty.
	 */
	public static boolean init(String fetchUrl, String confirmUrl, int maxMsgCount) {

		if (TextUtils.isEmpty(fetchUrl) ||
				TextUtils.isEmpty(confirmUrl)) return false;

		// The file name is the MD5 of the UDID plus a suffix, so each device id gets its own saved
		// message file.
		String targetFileName = Settings.calculateMD5(Settings.get().getUDID() + ".iamsg");		
		File f = new File(App.get().getBaseStorageDir(), targetFileName);

		
		//inappmessage file from disk that was saved the last time -> may not be existing in the first time
		InappMsgManager manager = new InappMsgManager(f.getAbsolutePath(), C.get.SS_SETTINGS_SK(Settings.get().getUDID()), fetchUrl, confirmUrl, f.exists(), maxMsgCount);
		
		

		singleton = new InappMsgService();
		singleton.inappMsgLib = manager;
		singleton.mDownloadedContentDir = new File(App.get().getBaseStorageDir(), ".inappmsgs");

		//make sure this directory really exists
		if (!singleton.mDownloadedContentDir.isDirectory()) {
			singleton.mDownloadedContentDir.mkdirs();
		}


		mEnabled = true;


		//confirm pending messages
		singleton.syncConfirmedMessages(null);
		
		return true;
	}


	//usage requires init first
	public static InappMsgService get() {

		// Creates a bare instance when init has not run; it has no manager or content folder, so
		// getDownloadedMsgContentDir returns null, while the enabled checks keep the other methods
		// from using the manager.
		if (singleton == null) {
			singleton = new InappMsgService();
		}

		return singleton;
	}


	public static boolean isEnabled() {
		return mEnabled;
	}




	// --- LIB methods --

	public void loadPendingMessagesAtStartup() {
		if (!mEnabled) {
			return;
		}
		this.loadNewMessage(null, true);	
	}

	public void loadNewMessage(InappMsgListener listener, boolean sync) {
		if (!mEnabled) {
			return;
		}

		String udid = Settings.get().getUDID();
		String companyAppId = C.get.getCompanyAppId();


		inappMsgLib.fetchMessages(listener, companyAppId, udid, sync);
	}


	public void confirmMessage(InappMsgListener listener, InappMessage message) {
		this.confirmMessage(listener, message, false);
	}
	public void confirmMessage(InappMsgListener listener, InappMessage message, boolean sync) {
		if (!mEnabled) {
			return;
		}

		String udid = Settings.get().getUDID();
		String companyAppId = C.get.getCompanyAppId();


		inappMsgLib.confirmMessage(listener, companyAppId, udid, message, sync);
	}




	public List<InappMessage> getAllMessages() {
		if (!mEnabled) {
			return new ArrayList<InappMessage>(1);
		}

		//synchronize with the server first
		this.syncConfirmedMessages(null);
		return inappMsgLib.getAllMessages();
	}
	
	
	public void syncConfirmedMessages(InappMsgListener listener) {
		if (!mEnabled) {
			return;
		}

		String udid = Settings.get().getUDID();
		String companyAppId = C.get.getCompanyAppId();


		inappMsgLib.confirmPending(listener, companyAppId, udid);
	}

	public List<InappMessage> getPendingMessages() {
		if (!mEnabled) {
			return new ArrayList<InappMessage>(1);
		}
		return inappMsgLib.getUnconfirmedMessages();
	}

	public File getDownloadedMsgContentDir() {
		return this.mDownloadedContentDir;
	}


	/**
	 * Client for message requests, authorised with the in-app message HTTP credentials.
	 */
	static OkHttpClient createHttpClient() {
		return HttpHelper.getAuthorizedHttpClient(P4PConsts.get.INAPP_MSG_HTTP_USER, P4PConsts.get.INAPP_MSG_HTTP_PASS);
	}



}
