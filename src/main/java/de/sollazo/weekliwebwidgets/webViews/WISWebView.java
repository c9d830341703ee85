package de.sollazo.weekliwebwidgets.webViews;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.sollazo.weekliwebwidgets.services.WISDefinitions;

/**
 * Loads a brochure or publication widget/kiosk into a WebView. The widget reports its events through the
 * JavaScript bridge "SollazoWebInterface" to the listeners of its product type.
 */
public class WISWebView {
    private static final String LOG = "WISWebView";
    private WISDefinitions.ProductType productType;
    private WebView webView;
    private String url;
    private OnBrochureListeners brochureListeners;
    private OnPublicationListeners publicationListeners;

    /**
     * Each call gives a new, unconfigured instance; webView and url must be set before start().
     */
    public static WISWebView getInstance() {
        return new WISWebView();
    }

    public interface OnBrochureListeners {
        void closeBrochureViewer();

        void openBrochureViewer(String url, int documentId, int productType);

        void openExternalWebBrowser(String url);

        void openInternalWebBrowser(String url);
    }

    public interface OnPublicationListeners {
        void closePublicationViewer();

        void openExternalWebBrowser(String url);

        void openInternalWebBrowser(String url);

        void openPublicationViewer(String url, int documentId, int productType);
    }

    private class BrochureInterface {
        @JavascriptInterface
        public void closeBrochureViewer() {
            // The listener field is read on each call, so listeners set or replaced after start()
            // are used.
            if (brochureListeners != null) brochureListeners.closeBrochureViewer();
        }

        @JavascriptInterface
        public void openBrochureViewer(String url, int documentId, int productType) {
            if (brochureListeners != null) brochureListeners.openBrochureViewer(url, documentId, productType);
        }

        @JavascriptInterface
        public void openExternalWebBrowser(String url) {
            if (brochureListeners != null) brochureListeners.openExternalWebBrowser(url);
        }

        @JavascriptInterface
        public void openInternalWebBrowser(String url) {
            if (brochureListeners != null) brochureListeners.openInternalWebBrowser(url);
        }
    }

    private class PublicationInterface {
        @JavascriptInterface
        public void closePublicationViewer() {
            if (publicationListeners != null) publicationListeners.closePublicationViewer();
        }

        @JavascriptInterface
        public void openPublicationViewer(String url, int documentId, int productType) {
            if (publicationListeners != null) publicationListeners.openPublicationViewer(url, documentId, productType);
        }

        @JavascriptInterface
        public void openExternalWebBrowser(String url) {
            if (publicationListeners != null) publicationListeners.openExternalWebBrowser(url);
        }

        @JavascriptInterface
        public void openInternalWebBrowser(String url) {
            if (publicationListeners != null) publicationListeners.openInternalWebBrowser(url);
        }
    }

    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    public void start() {
        if (webView == null) {
            Log.e(LOG, "WebView is null");
            return;
        }
        if (url == null) {
            Log.e(LOG, "URL is null");
            return;
        }
        // Only the publication type gets the publication bridge; any other type, including null,
        // gets the brochure bridge.
        Object bridge = productType == WISDefinitions.ProductType.WISProductTypePublication
                ? new PublicationInterface() : new BrochureInterface();
        // Page JavaScript calls the bridge under this name. The calls arrive on a WebView
        // background thread, so listeners must move UI work to the main thread.
        webView.addJavascriptInterface(bridge, "SollazoWebInterface");
        webView.setWebViewClient(new WebViewClient() {
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String target) {
                // Same-origin navigation stays in the WebView. Any other target goes to the
                // external browser listener instead.
                if (isSameOrigin(target)) return false;
                if (productType == WISDefinitions.ProductType.WISProductTypePublication) {
                    if (publicationListeners != null) publicationListeners.openExternalWebBrowser(target);
                } else if (brochureListeners != null) {
                    brochureListeners.openExternalWebBrowser(target);
                }
                // This returns true even without a listener, so the link is then just dropped.
                return true;
            }
        });

        WebSettings settings = webView.getSettings();
        // JavaScript must be on for the page to reach the bridge.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // The bridge and client are set before loading, because an added JavaScript interface
        // becomes visible only with the next page load.
        webView.loadUrl(url);
    }

    private boolean isSameOrigin(String target) {
        Uri base = Uri.parse(url);
        Uri other = Uri.parse(target);
        return base.getScheme() != null && base.getScheme().equalsIgnoreCase(other.getScheme())
                && base.getHost() != null && base.getHost().equalsIgnoreCase(other.getHost())
                && base.getPort() == other.getPort();
    }

    public WISWebView productType(WISDefinitions.ProductType productType) {
        this.productType = productType;
        return this;
    }

    public WISWebView webView(WebView webView) {
        this.webView = webView;
        return this;
    }

    public WISWebView url(String url) {
        this.url = url;
        return this;
    }

    public WISWebView setBrochureListeners(OnBrochureListeners brochureListeners) {
        this.brochureListeners = brochureListeners;
        return this;
    }

    public WISWebView setPublicationListeners(OnPublicationListeners publicationListeners) {
        this.publicationListeners = publicationListeners;
        return this;
    }
}
