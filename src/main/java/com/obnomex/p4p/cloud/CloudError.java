/*
 * Describes a cloud manager failure and announces it. Each static helper builds a CloudError with
 * one of the type constants and posts it as "evCloudManagerError"; the object itself only carries
 * data, read back through getters. Most helpers use the throwable's class name as the error code
 * and its message as the text, while a merge-to-SSO error takes both from the caller. A sync error
 * carries no throwable and instead groups the failures collected during a sync.
 */
package com.obnomex.p4p.cloud;

import com.obnomex.events.EV;

import java.util.List;

public class CloudError {
	public static final int INIT_ERROR = 1;
	public static final int MERGE_TO_SSO_ERROR = 2;
	public static final int SYNC_ERROR = 3;
	public static final int SYNC_SUB_ERROR = 4;
	public static final int FILE_DOWNLOAD_ERROR = 5;
	public static final int SAVE_LOCAL_ERROR = 6;
	
	private CloudManager mCM;
	private int mType;
	private String mErrCode;
	private String mMsg;
	private Throwable mThrowable;
	private CloudFile mCloudFile;
	/**
	 * Filled only by syncError; null for every other error type.
	 */
	private List<CloudError> mSubErrors;
	private CloudSync mCloudSync;
	
	public static void downloadFileError(CloudManager cm, CloudFile file, Throwable throwable) {
		// Only download errors carry the file that failed.
		EV.post("evCloudManagerError", new CloudError(cm, FILE_DOWNLOAD_ERROR, throwable.getClass().getName(), throwable.getMessage(), throwable, null, file));
	}
	
	public static void initError(CloudManager cm, Throwable th) {
		EV.post("evCloudManagerError", new CloudError(cm, INIT_ERROR, th.getClass().getName(), th.getMessage(), th, null, null));
	}
	
	public static void mergeToSsoError(CloudManager cm, String type, String msg, Throwable th) {
		EV.post("evCloudManagerError", new CloudError(cm, MERGE_TO_SSO_ERROR, type, msg, th, null, null));
	}
	
	public static void saveLocalError(CloudManager cm, Throwable th) {
		EV.post("evCloudManagerError", new CloudError(cm, SAVE_LOCAL_ERROR, th.getClass().getName(), th.getMessage(), th, null, null));
	}
	
	public static void syncError(CloudManager cm, CloudSync sync, List<CloudError> subErrors) {
		// The fixed code and message point listeners to the sub-error list for the actual causes.
		CloudError err = new CloudError(cm, SYNC_ERROR, "sync error", "check sub errors for details", null, sync, null);
		err.mSubErrors = subErrors;
		EV.post("evCloudManagerError", err);
	}
	
	public CloudError(CloudManager cm, int type, String errCode, String errMsg, Throwable th, CloudSync sync, CloudFile file) {
		mCM = cm;
		mType = type;
		mErrCode =errCode;
		mMsg = errMsg;
		mThrowable = th;
		mCloudSync = sync;
		this.mCloudFile = file;
	}

	public CloudManager getCM() {
		return mCM;
	}

	public CloudFile getCloudFile() {
		return mCloudFile;
	}

	public CloudSync getCloudSync() {
		return mCloudSync;
	}

	public String getErrCode() {
		return mErrCode;
	}

	public String getMsg() {
		return mMsg;
	}

	public List<CloudError> getSubErrors() {
		return mSubErrors;
	}

	public Throwable getThrowable() {
		return mThrowable;
	}

	public int getType() {
		return mType;
	}
	
	
}
