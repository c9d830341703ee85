/*
 * Full-screen activity that renders one offline brochure or publication inside a single WebView.
 * The item id and product type come from intent extras. The product type chooses which service
 * fills the WebView.
 */
package com.obnomex.epaper;

import android.os.Bundle;
import android.webkit.WebView;

import com.obnomex.p4p.P4PActivity;

import de.sollazo.weekliwebwidgets.services.WISBrochureService;
import de.sollazo.weekliwebwidgets.services.WISDefinitions;
import de.sollazo.weekliwebwidgets.services.WISPublicationService;

public class SollazoOfflineViewerActivity extends P4PActivity {

    public static final String BROCHURE_ID_TAG = "brochureIdTag";
    public static final String PRODUCT_TYPE_TAG = "productTypeTag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        setContentView(R.layout.sollazo_offline_viewer_activity);

        // Missing extras read as 0 and are passed on unchanged.
        int brochureId = getIntent().getIntExtra(BROCHURE_ID_TAG, 0);
        int productType = getIntent().getIntExtra(PRODUCT_TYPE_TAG, 0);

        // Only the brochure and publication types load anything. Any other type falls through, and
        // the WebView stays empty.
        switch (WISDefinitions.ProductType.fromInt(productType)) {
            case WISProductTypeBrochure:
                WISBrochureService.getInstance().documentWebView(this, (WebView) findViewById(R.id.wvOfflineBrochure), brochureId);
                break;
            case WISProductTypePublication:
                WISPublicationService.getInstance().documentWebView(this, (WebView) findViewById(R.id.wvOfflineBrochure), brochureId);
                break;
        }


    }
}
