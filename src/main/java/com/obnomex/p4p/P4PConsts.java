package com.obnomex.p4p;

/**
 * Constants of the P4P engine shared by all apps.
 */
public class P4PConsts {
	/**
	 * Null until create() runs; reading a constant before that throws a NullPointerException.
	 */
	public static P4PConsts get = null;

	public static void create() {
		// Each call replaces the instance.
		get = new P4PConsts();
	}

	public final String FREE_ISSUE_PRODUCT_PREFFIX = "freeIssue.";

	// in-app messages server (digest auth)
	public final String INAPP_MSG_HTTP_USER = "p4pinappmsg";
	public final String INAPP_MSG_HTTP_PASS = "p4pinappmsg";

	// salt of the md5 naming the cloud folder of an app id / sso id
	public final String PITC_CLOUD_MANAGER_SALT = "p4pCloudManager";

	// key of the purchase verification in the payments buy response, and its accepted values
	public final String VERIFY_WORD = "verify";
	public final String VERIFY_OK = "ok";
	public final String VERIFY_DISABLED = "disabled";
}
