/*
 * Opens a brochure or publication in the activity's WebView. On first creation it reads the URL,
 * identifier, product type and browser configuration from the launching intent; after recreation
 * it reads them from the saved state, which onSaveInstanceState writes back under the same keys.
 * It then looks up the locally stored documents for the product type. The matching service loads
 * the stored document only when the identifier is among them and the configuration turns offline
 * loading on; otherwise the document browser loads the URL.
 */
package de.sollazo.weekliwebwidgets.activities;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import de.sollazo.weekliwebwidgets.R;
import de.sollazo.weekliwebwidgets.download.WISDocumentBrowserConf;
import de.sollazo.weekliwebwidgets.services.WISBrochureService;
import de.sollazo.weekliwebwidgets.services.WISDefinitions;
import de.sollazo.weekliwebwidgets.services.WISProductServices;
import de.sollazo.weekliwebwidgets.services.WISPublicationService;
import de.sollazo.weekliwebwidgets.webViews.WISWebDocumentBrowser;

import java.util.HashMap;

/**
 * Presents a brochure/publication in a WebView. The document is loaded from offline storage if it
 * is available there and the configuration allows it; otherwise it is opened with the document browser.
 */

public class WISWebDocumentActivity extends AppCompatActivity {

    /**
     * These keys serve both as intent extra names for callers and as saved-state bundle keys, so
     * both sources are read the same way.
     */
    public static final String BROCHURE_URL_TAG = "brochureUrlTag";
    public static final String IDENTIFIER_TAG = "identifierTag";
    public static final String PRODUCT_TYPE_TAG = "productTypeTag";
    public static final String DOCUMENT_BROWSER_CONF_TAG = "documentBrowserConf";

    private String url;
    private int identifier;
    private int productType;
    private WISDocumentBrowserConf documentConf;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_brochure_view);
        if(savedInstanceState==null){
            url = getIntent().getStringExtra(BROCHURE_URL_TAG);
            // A missing extra gives 0 for the identifier and the product type.
            identifier = getIntent().getIntExtra(IDENTIFIER_TAG, 0);
            productType = getIntent().getIntExtra(PRODUCT_TYPE_TAG, 0);
            this.documentConf = getIntent().getParcelableExtra(DOCUMENT_BROWSER_CONF_TAG);
        }else{
            url = savedInstanceState.getString(BROCHURE_URL_TAG);
            identifier = savedInstanceState.getInt(IDENTIFIER_TAG);
            productType = savedInstanceState.getInt(PRODUCT_TYPE_TAG);
            this.documentConf = savedInstanceState.getParcelable(DOCUMENT_BROWSER_CONF_TAG);
        }
        // The map is keyed by document identifier; only its keys are used here, through
        // containsKey.
        HashMap<Integer, Object> productDocuments = WISProductServices.getProductDocument(this, WISDefinitions.ProductType.fromInt(productType));
        boolean loadOffline = false;
        // Without a configuration, offline loading stays off and the browser path is always taken.
        if(this.documentConf!=null)loadOffline = this.documentConf.isLoadOfflineDocumentOnOpenDocumentViewer();
        // Example: identifier 5 is stored and the configuration is null, so loadOffline is false
        // and the URL is loaded.
        if(!productDocuments.containsKey(identifier) || !loadOffline){
            WISWebDocumentBrowser.getInstance().activity(this).webView((WebView) findViewById(R.id.wvBrochureView)).documentBrowserConf(this.documentConf).catchOffline(true).url(this.url).start();
        }else {
            switch (WISDefinitions.ProductType.fromInt(productType)) {
                case WISProductTypeBrochure: {
                    WISBrochureService.getInstance().documentWebView(this, (WebView) findViewById(R.id.wvBrochureView), identifier);
                    break;
                }
                case WISProductTypePublication: {
                    WISPublicationService.getInstance().documentWebView(this, (WebView) findViewById(R.id.wvBrochureView), identifier);
                    break;
                }
                // Other product types leave the WebView empty.
                default: break;
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        // Null values are skipped; a restored getString then returns null, as a missing intent
        // extra would.
        if(url!=null)savedInstanceState.putString(BROCHURE_URL_TAG, url);
        savedInstanceState.putInt(IDENTIFIER_TAG, identifier);
        savedInstanceState.putInt(PRODUCT_TYPE_TAG, productType);
        if(documentConf!=null)savedInstanceState.putParcelable(DOCUMENT_BROWSER_CONF_TAG, this.documentConf);
        super.onSaveInstanceState(savedInstanceState);
    }
}
