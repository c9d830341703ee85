package com.obnomex.pdftest;

/**
 * Configuration of the pdftest demo app, read by PdfTestApp.setupConfig().
 * The server is the local stand-in unless the system property "p4p.baseUrl" names another one.
 */
public class Consts {
  /**
   * Null until create() is called.
   */
  public static Consts get = null;

  public static void create() {
    get = new Consts();
  }

  public final String BUNDLE_ID = "com.obnomex.p4plib";
  public final String APPLICATION_ID = "P4PDemoAndroid";
  public final String APP_VERSION = "3.1.10"; // must be a prefix of the manifest versionName
  public final String APP_NAME = "PdfTest";

  /**
   * The system property overrides the server; staging uses the same URL.
   */
  public final String PROD_BASE_URL = System.getProperty("p4p.baseUrl", "http://127.0.0.1:8080");
  public final String STA_BASE_URL = PROD_BASE_URL;
  public final String HTTP_USERNAME = "pdftest";
  public final String HTTP_PASSWORD = "pdftest";
  /**
   * 30 * 60 = 1800 seconds, so a new initialisation runs every 30 minutes.
   */
  public final int RE_INIT_INTERVAL_SEC = 30 * 60;

  // %@ = abo code, password / postcode, print abo id
  public final String PRINT_ABO_DE_URL = PROD_BASE_URL + "/printabo/de?code=%@&password=%@&id=%@";
  /**
   * The three %@ placeholders are filled in the order given above.
   */
  public final String PRINT_ABO_CH_URL = PROD_BASE_URL + "/printabo/ch?code=%@&password=%@&id=%@";

  // seeds of the keys of the local encrypted stores (at least 7 characters)
  public final String SETTINGS_SK = "pdftest-settings-store";
  public final String ABO_STORE_SK = "pdftest-abo-store";
  public final String ARCHIVE_STORE_SK = "pdftest-archive-store";

  public final String PRIMARY_JSON_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
  public final String COUPON_PRODUCT_PREFFIX = "COUPON-";
  public final String PRINTABO_PRODUCT_PREFFIX = "PrintAbo.";
  public final String RESTORED_ABO_TRANSACTION_PREFFIX = "Restored-Abo-";

  public final String GOOGLE_PUSH_SENDER_ID = "";
  public final boolean NEWSSTAND = false;
}
