/*
 * Entry point for brochure products. getInstance sets the shared product type and returns a new
 * service. documentWebView looks up a stored document by ID and opens its HTML location in a
 * document browser. kiosk and widget return BrochureWebView builders that carry a source code. The
 * builder gathers the activity, WebView, region, slot, config and query string through chained
 * setters, then execute builds the product URL, loads it into a WISWebView, and sends viewer
 * events back to the activity.
 */
package de.sollazo.weekliwebwidgets.services;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import de.sollazo.weekliwebwidgets.download.WISDocumentBrowserConf;
import de.sollazo.weekliwebwidgets.services.WISDefinitions.ProductType;
import de.sollazo.weekliwebwidgets.webViews.WISWebDocumentBrowser;
import de.sollazo.weekliwebwidgets.webViews.WISWebView;

import java.util.ArrayList;

public class WISBrochureService {

    /**
     * Shared by all instances and set only in getInstance; documentWebView and offlineDocuments
     * read it, so they rely on getInstance having run first.
     */
    private static ProductType productType;

    /**
     * Create a WISBrochureService object.
     *
     * @return A new WISBrochureService object
     */
    public static WISBrochureService getInstance() {

        productType = ProductType.WISProductTypeBrochure;
        return new WISBrochureService();
    }

    public void documentWebView(@NonNull FragmentActivity activity,
                                @NonNull WebView webView,
                                int documentID) {

        java.util.HashMap<Integer, Object> brochureDocuments =
                WISProductServices.getProductDocument(activity, productType);
        // An unknown ID makes get return null, and the method then returns without loading
        // anything into the WebView.
        WISBrochureDocument brochureDocument = (WISBrochureDocument) brochureDocuments.get(documentID);
        if (brochureDocument == null) {
            return;
        }
        WISWebDocumentBrowser.getInstance()
                             .activity(activity)
                             .webView(webView)
                             .url(brochureDocument.getHtmlLocation())
                             .start();
    }

    /**
     * Create a kiosk BrochureWebView object.
     *
     * @return BrochureWebView
     */
    public BrochureWebView kiosk() {

        return new BrochureWebView(WISProductServices.KIOSK);
    }

    /**
     * Get the locally stored documents.
     *
     * @param context The current context
     * @return A ArrayList object of WISBrochureDocument
     */
    public ArrayList<WISBrochureDocument> offlineDocuments(@NonNull Context context) {

        ArrayList<WISBrochureDocument> wisBrochureDocuments = new ArrayList<>();
        // The raw ArrayList cast checks no elements, so an entry of another type throws
        // ClassCastException only when the loop reads it.
        ArrayList<WISBrochureDocument> documents =
                (ArrayList<WISBrochureDocument>) (ArrayList) WISProductServices.offlineDocument(context, productType);
        // Copies the entries into a new list, so the caller receives its own ArrayList rather than
        // the one offlineDocument returned.
        for (WISBrochureDocument brochureDocument : documents) {
            wisBrochureDocuments.add(brochureDocument);
        }
        return wisBrochureDocuments;
    }

    /**
     * Remove a locally stored product.
     *
     * @param context    The current context
     * @param documentID Document ID to remove
     */
    public void removeOfflineDocument(@NonNull Context context, int documentID) {

        // Passes the brochure constant directly rather than the static field, so this call does
        // not depend on getInstance.
        WISProductServices.deleteProduct(context, ProductType.WISProductTypeBrochure, documentID);
    }

    /**
     * Create a widget BrochureWebView object.
     *
     * @return A BrochureWebView object
     */
    public BrochureWebView widget() {

        return new BrochureWebView(WISProductServices.WIDGET);
    }

    /**
     * WISBrochureService sub class.
     */
    public static class BrochureWebView extends WISProductServices {

        public static final String LOG = "WISBrochureProduct";
        private WISDocumentBrowserConf documentConf;
        /**
         * Passed on to getProductURL, and compared with WIDGET in execute to decide whether a
         * missing query string is logged.
         */
        private int product; // 1 : widget, 2 : kiosk

        /**
         * Package-private, so code outside this package gets a builder through kiosk or widget.
         */
        BrochureWebView(int source) {

            product = source;
        }

        /**
         * Activity hosting the product.
         *
         * @param context The current activity
         * @return A BrochureWebView object
         */
        public BrochureWebView activity(@NonNull Activity context) {

            activity = context;
            // execute reads this product type when it builds the document and the URL.
            productType = ProductType.WISProductTypeBrochure;
            return this;
        }

        /**
         * Query string attribute.
         *
         * @param str Query string
         * @return A BrochureWebView object
         */
        public BrochureWebView attrFromQueryString(@NonNull String str) {

            queryStringAttr = str;
            return this;
        }

        /**
         * Product configuration.
         *
         * @param cfg Product configuration
         * @return A BrochureWebView object
         */
        public BrochureWebView config(String cfg) {

            config = cfg;
            return this;
        }

        /**
         * Used only when the page asks to open the brochure viewer, where it goes unchanged to
         * startWebDocumentActivity and can still be null if this was never called.
         */
        public BrochureWebView documentBrowserConf(WISDocumentBrowserConf documentConf) {
            this.documentConf = documentConf;
            return this;
        }

        /**
         * Execute the product.
         *
         * @return A BrochureWebView object
         */
        public BrochureWebView execute() {

            // A missing activity is the only attribute check that stops execute; the null checks
            // after it just log at info level and carry on.
            if (activity == null) {
                Log.e(LOG, "Activity is null");
                return this;
            }
            // The query string is reported as missing only for widget builds; kiosk builds skip
            // this message.
            if ((queryStringAttr == null) && (product == WIDGET)) {
                Log.i(LOG, "Query string attribute is null");
            }
            if (region == null) {
                Log.i(LOG, "Region attribute is null");
            }
            if (slot == null) {
                Log.i(LOG, "Slot attribute is null");
            }
            if (config == null) {
                Log.i(LOG, "Config attribute is null");
            }
            WISProductTypeDocument.Brochure brochure = null;
            // A ClassCastException here is printed and leaves brochure null, and the check below
            // then turns that into an early return.
            try {
                WISProductTypeDocument wisProductTypeDocument = new WISProductTypeDocument(activity, productType);
                brochure = (WISProductTypeDocument.Brochure) wisProductTypeDocument.getDocument();
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
            if (brochure == null) {
                Log.e(LOG, "Document is null");
                return this;
            }
            // Query string and region are copied even when null, while slot and config are set
            // only when present, so a null never overwrites what the document already holds.
            brochure.setQueryStringAttr(queryStringAttr);
            brochure.setRegion(region);
            if (slot != null) {
                brochure.setSlot(slot);
            }
            if (config != null) {
                brochure.setConfig(config);
            }
            String url = getProductURL(productType, brochure, product);
            // If getProductURL yields a string that isValidUrl rejects, the WebView is never
            // loaded and execute returns early.
            if (!isValidUrl(url)) {
                Log.e(LOG, url + " is not a valid URL");
                return this;
            }
            // Each listener acts on the stored activity: closing finishes it, opening the viewer
            // starts the document activity, and a null URL for the external or internal browser is
            // ignored.
            WISWebView.getInstance().productType(productType).webView(webView).url(url).setBrochureListeners(new WISWebView.OnBrochureListeners() {
                @Override
                public void closeBrochureViewer() {
                    activity.finish();
                }

                @Override
                public void openBrochureViewer(String url, int documentId, int productType) {
                    WISProductServices.startWebDocumentActivity(activity, url, documentId, productType, documentConf);
                }

                @Override
                public void openExternalWebBrowser(String url) {
                    if (url == null) {
                        return;
                    }
                    WISProductServices.openExternalWebBrowser(activity, url);
                }

                @Override
                public void openInternalWebBrowser(String url) {
                    if (url == null) {
                        return;
                    }
                    WISProductServices.openInternalWebBrowser(activity, url);
                }
            }).start();

            // Returns the same builder after a run, as the early exits above also do.
            return this;
        }

        /**
         * Region parameter.
         *
         * @param region Product region
         * @return A BrochureWebView object
         */
        public BrochureWebView region(String region) {

            this.region = region;
            return this;
        }

        /**
         * Slot parameter.
         *
         * @param slot Product slot
         * @return A BrochureWebView object
         */
        public BrochureWebView slot(String slot) {

            this.slot = slot;
            return this;
        }

        /**
         * WebView to display product.
         *
         * @param view WebView
         * @return A BrochureWebView object
         */
        public BrochureWebView webView(@NonNull WebView view) {

            webView = view;
            return this;
        }
    }
}
