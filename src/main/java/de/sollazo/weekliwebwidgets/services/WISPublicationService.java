package de.sollazo.weekliwebwidgets.services;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import de.sollazo.weekliwebwidgets.download.WISDocumentBrowserConf;
import de.sollazo.weekliwebwidgets.webViews.WISWebDocumentBrowser;
import de.sollazo.weekliwebwidgets.webViews.WISWebView;

import java.util.ArrayList;

/**
 * WISPublicationService
 *
 * Loads a publication widget into a WebView. The publication settings are defined in the
 * sollazoServices.json.
 *
 */
public class WISPublicationService {

    /**
     * Static, so every instance shares it. getInstance sets it to the publication type, and
     * documentWebView and offlineDocuments read it.
     */
    private static WISDefinitions.ProductType productType;

    /**
     * getInstance
     *
     * Returns a WISPublicationService object. Also sets the document type parameter.
     *
     */
    static public WISPublicationService getInstance() {
        productType = WISDefinitions.ProductType.WISProductTypePublication;
        return new WISPublicationService();
    }


    /**
     * This method is used to show a document publication in a WebView with a sollazo HTML publication viewer.
     *
     * @param activity  - WebView host activity
     * @param webView   - WebView where we display the webdocument
     * @param productId - index of the document we want to open.
     *
     */
    public void documentWebView(@NonNull FragmentActivity activity,
                                @NonNull WebView webView, int productId) {

        // Get the document from the stored product documents
        WISPublicationDocument document =
                (WISPublicationDocument) WISProductServices.getProductDocument(activity, productType).get(productId);
        // Nothing is opened when no stored document is found for productId.
        if (document == null) {
            return;
        }

        // URL of the WebDocument
        String webDocumentURL = document.getHtmlLocation();

        // Open the web document with the WebView
        WISWebDocumentBrowser.getInstance()
                .activity(activity)
                .webView(webView)
                .url(webDocumentURL)
                .start();

    }

    /**
     * Get a Publication from the kiosk mode.
     */
    public PublicationWebView kiosk() {
        // KIOSK is passed to getProductURL in execute, which uses it to pick the kiosk URL rather
        // than the widget URL.
        return new PublicationWebView(WISProductServices.KIOSK);
    }

    /*
     * This method returns a list of all the documents that are downloaded to the offline device.
     *
     * @param context - An instance of Activity, to find the cache directory.
     *
     * @return - ArrayList of documents stored on the mobile device.
     *
     */
    public ArrayList<WISPublicationDocument> offlineDocuments(@NonNull Context context) {

        ArrayList<WISPublicationDocument> publicationDocuments = new ArrayList<>();
        // The raw ArrayList cast reinterprets the element type without a check, so a wrong element
        // only fails inside the loop below.
        ArrayList<WISPublicationDocument> offlineDocuments = (ArrayList<WISPublicationDocument>) (ArrayList) WISProductServices.offlineDocument(context, productType);
        // Copies into a new list, so the returned list is not the one offlineDocument returned.
        for (WISPublicationDocument obj : offlineDocuments) {
            publicationDocuments.add(obj);
        }
        return publicationDocuments;
    }

    /**
     * This method can be used to remove a publication document from the device.
     *
     * @param context - An instance of Activity, to find the cache directory.
     *
     * @param documentId - Document id
     */
    public void removeOfflineDocument(@NonNull Context context, int documentId) {
        // Uses the publication type directly rather than the static productType field.
        WISProductServices.deleteProduct(context, WISDefinitions.ProductType.WISProductTypePublication, documentId);
    }

    /**
     * PublicationWebView
     *
     * This method is used to show a publication widget in a WebView. Before we load a
     * publication we need to set the WebView activity host,
     *
     *  activity - In which activity should the publication widget be loaded.
     *  attrFromQueryString - Query string attribute
     *  config - Sollazo config string
     *  documentBrowserConf - Custom rendering tool bar button
     *  execute - Load the widget
     *  region - The regionCode
     *  slot - Slot that the kiosk will use
     *  webView - An instance of WebView where the publication widget will be loaded
     *
     */
    public static class PublicationWebView extends WISProductServices {

        public static final String LOG = "WISPublicationProduct";
        /**
         * documentConf stays null unless documentBrowserConf() is called, and it is passed on as
         * is.
         */
        private WISDocumentBrowserConf documentConf;

        private int product;

        /**
         * product is WISProductServices.KIOSK or WISProductServices.WIDGET, taken from kiosk() or
         * widget().
         */
        PublicationWebView (int product) {
            this.product = product;
        }

        /**
         * activity
         *
         * @param activity - Tell which activity that should host the WebView
         *
         * @return publicationWebView - Allows the caller to chain methods.
         */
        public PublicationWebView activity (@NonNull Activity activity) {
            this.activity = activity;
            productType = WISDefinitions.ProductType.WISProductTypePublication;
            return this;
        }

        /**
         * attrFromQueryString
         *
         * @param attrFromQueryString - Query string attribute
         *
         * @return publicationWebView - Allows the caller to chain methods.
         */
        public PublicationWebView attrFromQueryString (@NonNull String attrFromQueryString) {
            this.queryStringAttr = attrFromQueryString;
            return this;
        }

        /**
         * config
         *
         * @param config - sollazo config string
         *
         * @return publicationWebView - Allows the caller to chain methods.
         */
        public PublicationWebView config (String config) {
            this.config = config;
            return this;
        }

        /**
         * documentBrowserConf
         *
         * @param documentConf - Sets the webDocumentBrowser conf object. Is used to make it possible
         *                       to include a custom tool bar button.
         *
         * @return publicationWebView - Allows the caller to chain methods.
         */
        public PublicationWebView documentBrowserConf(WISDocumentBrowserConf documentConf) {
            this.documentConf = documentConf;
            return this;
        }

        /**
         * execute
         *
         * @return publicationWebView - Allows the caller to chain methods.
         */
        public PublicationWebView execute() {
            // Only a missing activity stops execute. The other missing values are just logged, and
            // loading goes on.
            if (activity == null) {
                Log.e(LOG,"Activity is null");
                return this;
            }
            if (queryStringAttr == null) {
                Log.i(LOG,"Query string attribute is null");
            }
            if (region == null) {
                Log.i(LOG,"Region attribute is null");
            }
            if (slot == null) {
                Log.i(LOG,"Slot attribute is null");
            }
            if (config == null) {
                Log.i(LOG,"Config attribute is null");
            }

            // sollazoServices.json is read again on every execute call.
            WISProductTypeDocument.Publication document =
                    (WISProductTypeDocument.Publication) new WISProductTypeDocument(activity, productType).getDocument();

            if (document == null) {
                Log.e(LOG,"Document is null");
                return this;
            }

            // queryStringAttr and region always overwrite the document's values, even with null.
            // slot and config replace the JSON values only when set here, so a builder value wins
            // over the JSON.
            document.setQueryStringAttr(queryStringAttr);
            document.setRegion(region);
            if (slot != null) {
                document.setSlot(slot);
            }
            if (config != null) {
                document.setConfig(config);
            }

            // The URL form depends on product, which is either kiosk or widget.
            String productURL = getProductURL(productType, document, product);

            // An invalid URL is logged and nothing is loaded into the WebView.
            if (!isValidUrl(productURL)) {
                Log.e(LOG, productURL +" is not a valid URL");
                return this;
            }

            WISWebView.getInstance()
                    .productType(productType)
                    .webView(webView)
                    .url(productURL)
                    .setPublicationListeners(new WISWebView.OnPublicationListeners() {
                        @Override
                        public void closePublicationViewer() {
                            // Closing the publication viewer finishes the host activity.
                            activity.finish();
                        }

                        @Override
                        public void openExternalWebBrowser(String externalURL) {
                            WISProductServices.openExternalWebBrowser(activity, externalURL);
                        }

                        @Override
                        public void openInternalWebBrowser(String internalURL) {
                            WISProductServices.openInternalWebBrowser(activity, internalURL);
                        }

                        @Override
                        public void openPublicationViewer(String url, int documentId, int productType) {
                            // documentConf is whatever documentBrowserConf() set, or null.
                            startWebDocumentActivity(activity, url, documentId, productType, documentConf);
                        }
                    })
                    .start();

            return this;
        }

        /**
         * region
         *
         * @param region - The regionCode
         *
         * @return publicationWebView - Allows the caller to chain methods.
         */
        public PublicationWebView region (String region) {
            this.region = region;
            return this;
        }

        /**
         * slot
         *
         * @param slot - The slot is the platform where the publication will be used this can be wherever
         *               you want the publication to be used for example: 'mobileApp'
         *
         * @return publicationWebView - Allows the caller to chain methods.
         */
        public PublicationWebView slot(String slot) {
            this.slot = slot;
            return this;
        }

        /**
         * webView
         *
         * @param webView - Display the publication widget in this WebView
         *
         * @return publicationWebView - Allows the caller to chain methods.
         */
        public PublicationWebView webView(@NonNull WebView webView) {
            this.webView = webView;
            return this;
        }
    }

    /**
     * Get a Publication from the widget mode.
     */
    public PublicationWebView widget() {
        return new PublicationWebView(WISProductServices.WIDGET);
    }


}
