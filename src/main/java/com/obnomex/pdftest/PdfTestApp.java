/*
 * Application class for a PDF reader test build that configures the shared App framework.
 * setupConfig builds the configuration from Consts, sets process-wide flags on C and initialises
 * the media, bookmark and PDF reader components. processPdfPlaces flattens every group into the
 * start page list, and restoreAbosFromList adds probe subscription handling on top of the
 * inherited restore. The class also registers itself as a temporary DocAccessFilter whose
 * hasDocAccess accepts every document and whose product list is the single entry in FREE_PRODUCTS.
 */
package com.obnomex.pdftest;

import android.app.Application;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppIdOldIdVerifiedTask;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.C;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.ProbeAboTask;
import com.obnomex.p4p.bookmarks.BookmarksManager;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.ArchiveModel;
import com.obnomex.p4p.model.DocAccessFilter;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.pdf.PdfHTML5Activity;
import com.obnomex.pdf.PdfIndexActivity;
import com.obnomex.pdf.PdfReader;
import com.obnomex.pdf.PdfReaderActivity;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class PdfTestApp extends App implements DocAccessFilter {
  private static final String[] FREE_PRODUCTS = {"free-P4PDemoAndroid"};

  public PdfTestApp() {
    super();
  }

  public PdfTestApp(Application application) {
    super(application);
  }

  @Override
  protected String getAppMainProcessName() {
    return "com.obnomex.p4plib";
  }

  @Override
  public synchronized void appIdGetOldIdFromUserOrUnregister(String pdfPlaceNameOfApp) {

    // pdfPlaceNameOfApp is ignored; the verification task runs on the current state.
    AppIdOldIdVerifiedTask task = new AppIdOldIdVerifiedTask(getState());
    task.execute((Void) null);

  }

  @Override
  public void appIdUnregisterCompleted(boolean turnedOn) {
    getCurrActivity().hideBlockingProgressDialog();
    // Only status code 3 is reset to 1 and followed by a new app init; any other code leaves the
    // state unchanged.
    if (getState().getStatusCode() == 3) {
      getState().setStatusCode(1);
      fireAppInit();
    }
  }

  @Override
  public AboProduct.AboDescriptionTexts getAboDescriptionTexts() {

    return new AboProduct.AboDescriptionTexts(
        getText(R.string.product_singlepurchase),
        getText(R.string.product_probeabo_day),
        getText(R.string.product_probeabo_days),
        getText(R.string.product_abo_xdays),
        getText(R.string.product_abo_month),
        getText(R.string.product_abo_xmonths),
        getText(R.string.product_abo_year));
  }

  @Override
  public String[] getDocAccessProducts(PdfDocument pdfDoc) {
    return FREE_PRODUCTS;
  }

  @Override
  public boolean hasDocAccess(PdfDocument doc) {
    return true;
  }

  @Override
  public AppState processPdfPlaces(AppState appState) {
    // With no groups the start page list is emptied but the latest document is left as it was.
    if (appState.getPdfPlaces().getGroups().size() > 0) {

      Vector<PdfDocument> categoryDocsList;
      categoryDocsList = new Vector<PdfDocument>();

      for (PdfGroup group : appState.getPdfPlaces().getGroups()) {
        categoryDocsList.addAll(group.getDocuments());
      }

      // The first document after sorting with RELEASE_DATE_COMPARATOR becomes the latest document;
      // an empty combined list sets it to null.
      Collections.sort(categoryDocsList, PdfDocument.RELEASE_DATE_COMPARATOR);

      if (categoryDocsList.size() > 0)
        appState.setStartPageLatestDoc(categoryDocsList.get(0));
      else
        appState.setStartPageLatestDoc(null);

      appState.setStartPageDocs(categoryDocsList);
    } else {
      appState.setStartPageDocs(new Vector<PdfDocument>());
    }
    
    // Bookmarks are reloaded on every call, after the document lists are set.
    BookmarksManager.get().loadData();

    return appState;
  }

  @Override
  public synchronized boolean restoreAbosFromList(List<Platform.PaymentsResult> product, AppState appState, AboModel initAboModel,
      ArchiveModel abstractArchiveModel, boolean success, boolean defveryValidAppIdFound) {

    // we might need to handle the probeAbo
    boolean result = super.restoreAbosFromList(product, appState, initAboModel, abstractArchiveModel, success, defveryValidAppIdFound);

    // Probe handling runs only when the restored product list is empty.
    if (product.isEmpty()) {
      // if no abo is found there could be a probe abo that needs to retrieved

      for (final PdfGroup group : getState().getPdfPlaces().getGroups()) {
        if (group.getLatestDoc() != null) {
          for (AboProduct aboProduct : group.getProducts()) {
            // The first group with a latest document and a probe product with positive probe days
            // starts a task, and the method returns right after, so at most one probe starts per
            // call.
            if (aboProduct.getType() == AboProduct.TYPE.PROBE_ABO && group.getProperties().getProbeAboDays() > 0) {
              // start the probe

              ProbeAboTask task = new ProbeAboTask(group, null,
                  new ProbeAboTask.ProbeAboResultListener() {
                    @Override
                    public void probeAboTaskDone(Platform.PlatformResult<Platform.ProbeAboResult> result) {
                      // Finalization needs a successful exchange, a present result and a true
                      // status; any other outcome does nothing.
                      if (result.comStatus && result.result != null && result.result.status) finalizeProbeAboSuccess(group.getLatestDoc(), result.result, false);
                    }
                  });

              task.execute(aboProduct.getProductId());
              // The access filter is registered on this early return as well as on the normal path
              // below.
              initAboModel.addTmpDocAccess(this);
              return result;
            }
          }
        }
      }
    }
    initAboModel.addTmpDocAccess(this);

    return result;
  }

  @Override
  protected C setupConfig() {

    // create must run before Consts.get is read.
    Consts.create();
    Consts c = Consts.get;
    C config = new C(
        c.BUNDLE_ID,
        c.APP_VERSION,
        c.APP_NAME,
        c.SETTINGS_SK,
        c.HTTP_USERNAME,
        c.HTTP_PASSWORD,
        c.STA_BASE_URL,
        c.PROD_BASE_URL,
        c.RE_INIT_INTERVAL_SEC,
        c.PRINT_ABO_DE_URL,
        c.PRINT_ABO_CH_URL,
        c.ABO_STORE_SK,
        c.ARCHIVE_STORE_SK,
        c.PRIMARY_JSON_DATE_FORMAT,
        c.COUPON_PRODUCT_PREFFIX,
        c.PRINTABO_PRODUCT_PREFFIX,
        c.RESTORED_ABO_TRANSACTION_PREFFIX, null);

    config.setCompanyAppId(Consts.get.APPLICATION_ID);

    config.PUSH_SENDER_ID = Consts.get.GOOGLE_PUSH_SENDER_ID;
    config.NEWSSTAND = Consts.get.NEWSSTAND;

    // These are static fields on C, so they apply to the whole process rather than to this config
    // object.
    C.USE_APPID = true;

    C.USES_P4P_ADVERTS = false;

    C.USES_P4P_BUNDLE_PRODUCTS = false;
    C.USES_P4P_CATEGORIES = false;

    C.USES_PAGE_BY_PAGE_PDF = true;
    C.INAPP_MESSAGE_MAX_HISTORY_SIZE = 10;

    // Media archives are kept in a ".zips" folder under the app's external files directory.
    PdfMediaManager.init(new File(getExternalFilesDir(null), ".zips"));
    BookmarksManager.init(getApplicationContext());

    // The reader, index, article view and HTML5 activity classes are all registered before init is
    // called.
    PdfReader.Initializer initializer = new PdfReader.Initializer(this, PdfReaderActivity.class);
    initializer.setPdfIndexActivityClass(PdfIndexActivity.class);
    initializer.setPdfArticleViewActivityClass(PdfArticleViewActivity.class);
    initializer.setHtml5ActivityClass(PdfHTML5Activity.class);
    initializer.init();

    return config;
  }
}
