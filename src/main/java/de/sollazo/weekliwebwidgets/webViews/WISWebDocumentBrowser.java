/*
 * Shows a web document page in a caller-supplied WebView and connects the page's JavaScript to
 * native actions. Builder-style setters collect the activity, WebView, URL or HTML, display config
 * and offline flag, and start() must come after them. start() registers a bridge object under the
 * name SollazoWebInterface; its listener closes the activity, opens browsers, shares links,
 * downloads and looks up stored documents, and supplies access tokens. Results go back to the page
 * by loading javascript: URLs that call functions on that same name. Links to other hosts, load
 * errors and missing connectivity are handled outside the WebView or by an error layout.
 */
package de.sollazo.weekliwebwidgets.webViews;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import de.sollazo.weekliwebwidgets.R;
import de.sollazo.weekliwebwidgets.download.WISDocumentBrowserConf;
import de.sollazo.weekliwebwidgets.download.WISDownloaderConf;
import de.sollazo.weekliwebwidgets.download.WISFilesDownloader;
import de.sollazo.weekliwebwidgets.services.WISBrochureDocument;
import de.sollazo.weekliwebwidgets.services.WISDefinitions;
import de.sollazo.weekliwebwidgets.services.WISProductServices;
import de.sollazo.weekliwebwidgets.services.WISPublicationDocument;
import de.sollazo.weekliwebwidgets.services.WISSollazoService;

import java.util.ArrayList;

import org.json.JSONObject;

public class WISWebDocumentBrowser {
    /**
     * Tag used for every Log call in this class.
     */
    private static final String LOG = "WISDocumentBrowser";
    private FragmentActivity activity;
    private String url;
    private String html;
    private WebView webView;
    /**
     * Checked before each toast in the download callbacks; when false, download outcomes reach
     * only the page.
     */
    private boolean showToastMessage = false;
    /**
     * Optional source of custom texts and the downloader progress style; when null, string
     * resources are used instead.
     */
    private WISDocumentBrowserConf documentConf;
    /**
     * When true, start() shows the offline view instead of loading if there is no internet
     * connection.
     */
    private boolean catchOffline = false;

    /**
     * Each call returns a new, unconfigured instance, so no state is shared between browsers.
     */
    public static WISWebDocumentBrowser getInstance() {
        return new WISWebDocumentBrowser();
    }

    public static class BrochureViewInterfaces {
        public interface OnBrochureViewListener {
            void onClose();

            void onExternalWebBrowser(String url);

            void onInternalWebBrowser(String url);

            void onDownloadDocument(String documentJson, int productType);

            void onOfflineDocument(int productId, int productType);

            void onShareLink(String url, String title, String text);

            void onRequestAccessToken();

            void onSetAccessTokenFailedWithError(int code, String message);
        }

        /**
         * Public as well as settable through setBrochureViewListener; start() assigns it before
         * the interface is added to the WebView.
         */
        public OnBrochureViewListener onBrochureViewListener;

        @JavascriptInterface
        public void closeBrochureViewer() {
            if (onBrochureViewListener != null)
                onBrochureViewListener.onClose();
        }

        @JavascriptInterface
        public void openExternalWebBrowser(String url) {
            if (onBrochureViewListener != null)
                onBrochureViewListener.onExternalWebBrowser(url);
        }

        @JavascriptInterface
        public void openInternalWebBrowser(String url) {
            if (onBrochureViewListener != null)
                onBrochureViewListener.onInternalWebBrowser(url);
        }

        /**
         * The page passes offsetX and offsetY, but only url, title and text reach the listener.
         */
        @JavascriptInterface
        public void shareLink(String url, String title, String text, float offsetX, float offsetY) {
            if (onBrochureViewListener != null)
                onBrochureViewListener.onShareLink(url, title, text);
        }

        @JavascriptInterface
        public void downloadDocument(String documentJson, int productType) {
            if (onBrochureViewListener != null)
                onBrochureViewListener.onDownloadDocument(documentJson, productType);
        }

        @JavascriptInterface
        public void offlineDocumentForIdentifier(int productId, int productType) {
            if (onBrochureViewListener != null)
                onBrochureViewListener.onOfflineDocument(productId, productType);
        }

        @JavascriptInterface
        public void requestAccessToken() {
            if (onBrochureViewListener != null)
                onBrochureViewListener.onRequestAccessToken();
        }

        @JavascriptInterface
        public void setAccessTokenFailedWithError(int code, String message) {
            if (onBrochureViewListener != null)
                onBrochureViewListener.onSetAccessTokenFailedWithError(code, message);
        }

        public void setBrochureViewListener(OnBrochureViewListener onBrochureViewListener) {
            this.onBrochureViewListener = onBrochureViewListener;
        }
    }

    /**
     * Preconditions are an activity, a WebView, and a URL or HTML string. If any is missing,
     * start() logs and returns before touching the WebView. When both URL and HTML are set, the
     * URL is loaded.
     */
    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    public void start() {
        if (activity == null) {
            Log.e(LOG, "Activity is null");
            return;
        }
        if (webView == null) {
            Log.e(LOG, "WebView is null");
            return;
        }
        if (url == null && html == null) {
            Log.e(LOG, "URL or HTML is null");
            return;
        }
        BrochureViewInterfaces brochureViewInterfaces = new BrochureViewInterfaces();
        // The listener reads the outer fields such as webView and documentConf when each callback
        // runs, not when start() is called.
        brochureViewInterfaces.setBrochureViewListener(new BrochureViewInterfaces.OnBrochureViewListener() {
            @Override
            public void onClose() {
                activity.finish();
            }

            @Override
            public void onExternalWebBrowser(String url) {
                if (url == null) return;
                WISProductServices.openExternalWebBrowser(activity, url);
            }

            @Override
            public void onInternalWebBrowser(String url) {
                if (url == null) return;
                WISProductServices.openInternalWebBrowser(activity, url);
            }

            @Override
            public void onDownloadDocument(String documentJson, int productType) {
                // Stores the product described by documentJson, then downloads its files into
                // productDir/id. For example, a brochure with id 42 goes to "<productDir>/42", and
                // the page is later told documentDidFinishDownload(42).
                WISDefinitions.ProductType type = WISDefinitions.ProductType.fromInt(productType);
                Object newProduct = WISProductServices.saveGetNewProduct(activity, type, documentJson);
                // Stays 0 if the stored product is null or the type is neither publication nor
                // brochure; the target directory then ends in "/0".
                int documentId = 0;
                switch (type) {
                    case WISProductTypePublication: {
                        WISPublicationDocument newPubProduct = (WISPublicationDocument) newProduct;
                        if (newPubProduct != null)
                            documentId = newPubProduct.getId();
                    }
                    break;
                    case WISProductTypeBrochure: {
                        WISBrochureDocument newBrochureProduct = (WISBrochureDocument) newProduct;
                        if (newBrochureProduct != null)
                            documentId = newBrochureProduct.getId();
                    }
                    break;
                }
                // Effectively final copy so the anonymous download listener can capture the id.
                int finalDocumentId = documentId;
                ArrayList<WISDownloaderConf> downloadConfs = WISProductServices.getUrls(newProduct, type, activity);
                String allPath = WISProductServices.getProductDir(activity, type) + "/" + documentId;
                WISFilesDownloader downloader = new WISFilesDownloader(activity.getSupportFragmentManager(), activity);
                downloader.setRootDirectory(allPath);
                downloader.progressStyle(documentConf);
                downloader.setOnDownloadListener(new WISFilesDownloader.OnDownload() {
                    @Override
                    public void onFinish() {
                        if (webView != null) {
                            webView.loadUrl("javascript:SollazoWebInterface.documentDidFinishDownload(" + finalDocumentId + ")");
                        }
                        // Resource text is the default; a non-null config text replaces it.
                        String text = (String) activity.getResources().getText(R.string.download_success);
                        if (documentConf != null && documentConf.getDownloadFinishText() != null)
                            text = documentConf.getDownloadFinishText();
                        if (showToastMessage) {
                            Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onCancel() {
                        onDownloadCancel(type, finalDocumentId);
                    }

                    // A pause is handled exactly like a cancel: the product is deleted and the
                    // page receives the error callback.
                    @Override
                    public void onPause() {
                        onDownloadCancel(type, finalDocumentId);
                    }

                    @Override
                    public void onError(int errorCode) {
                        onDownloadError(errorCode, type, finalDocumentId);
                    }
                });
                downloader.download(downloadConfs);
            }

            @Override
            public void onOfflineDocument(int productId, int productType) {
                if (webView != null) {
                    // A null lookup result sends nothing to the page. The load is posted because
                    // this callback runs on the bridge thread rather than the UI thread.
                    JSONObject offlineDocument = WISProductServices.getJsonDocument(activity, WISDefinitions.ProductType.fromInt(productType), productId);
                    if (offlineDocument == null) return;
                    webView.post(() -> {
                        String arg = null;
                        // For an empty object, arg stays null and concatenation writes the literal
                        // null, e.g. setOfflineDocumentForIdentifier(null, 7); otherwise the JSON
                        // text is passed as an object literal.
                        if (offlineDocument.length() > 0) {
                            arg = offlineDocument.toString();
                        }
                        webView.loadUrl("javascript:SollazoWebInterface.setOfflineDocumentForIdentifier(" + arg + ", " + productId + ")");
                    });
                }
            }

            @Override
            public void onShareLink(String url, String title, String text) {
                if (activity == null) return;
                if (url == null) return;
                // Text is preferred over title. Title "A", text null, url "u" gives "A u"; text
                // "B" with any title gives "B u"; neither gives just "u".
                String shareText = "";
                if (title != null && text == null) {
                    shareText = title + " " + url;
                }
                if (text != null && title == null) {
                    shareText = text + " " + url;
                }
                if (title != null && text != null) {
                    shareText = text + " " + url;
                }
                if (title == null && text == null) {
                    shareText = url;
                }
                if (shareText.equals("")) {
                    return;
                }
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                sharingIntent.setType("text/plain");
                // The title doubles as the chooser's heading and may be null.
                Intent chooser = Intent.createChooser(sharingIntent, title);
                activity.startActivity(chooser);
            }

            @Override
            public void onRequestAccessToken() {
                // The token is not returned directly; setAccessToken pushes it to the page
                // asynchronously.
                setAccessToken();
            }

            @Override
            public void onSetAccessTokenFailedWithError(int code, String message) {
                // Forwarded to the application-level context only when one is registered;
                // otherwise the failure is dropped.
                if (WISSollazoService.getInstance().applicationContext != null)
                    WISSollazoService.getInstance().applicationContext.setAccessTokenFailedWithError(code, message);
            }
        });
        // This name must match the SollazoWebInterface calls built into the javascript: URLs
        // elsewhere in this class.
        webView.addJavascriptInterface(brochureViewInterfaces, "SollazoWebInterface");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String targetUrl) {
                // Returning false lets the WebView load a link whose host matches the configured
                // URL's host. Any other non-null link opens externally, and true stops the WebView
                // from navigating. In HTML mode url is null, so every link goes external.
                if (isTrustedUrl(targetUrl)) return false;
                if (targetUrl != null)
                    WISProductServices.openExternalWebBrowser(activity, targetUrl);
                return true;
            }

            // Uses the older four-argument overload. Passing null keeps whatever text the error
            // layout already shows.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                setOfflineViews(null);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            // Sends page console output to logcat; returning true marks the message as handled.
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.i(LOG, cm.message());
                return true;
            }
        });

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setUserAgentString("Mozilla/5.0 (Linux; Android 4.1.2; C1905 BuildRecyclerView/15.1.C.2.8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.114 Mobile Safari/537.36");
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);

        // The bridge and settings are already in place at this point; the connectivity check only
        // decides whether content is loaded.
        if (!WISProductServices.isInternetOn(webView.getContext()) && catchOffline) {
            offlineActions();
            return;
        }
        if (url != null) {
            webView.loadUrl(url);
        } else if (html != null) {
            // HTML is loaded with an empty base URL and caching disabled.
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
        }
    }

    /**
     * When a config exists, only its text is used, so txt can stay null and the layout keeps its
     * own text. Without a config, the offline_message resource is used.
     */
    private void offlineActions() {
        String txt = null;
        if (documentConf != null) {
            if (documentConf.getWebContentFailedText() != null)
                txt = documentConf.getWebContentFailedText();
        } else {
            txt = activity.getString(R.string.offline_message);
        }
        setOfflineViews(txt);
    }

    /**
     * An empty token sends nothing. Otherwise it is wrapped in single quotes as a JavaScript
     * string literal, e.g. abc becomes setAccessToken('abc'), and posted to the UI thread because
     * the request arrives on the bridge thread.
     */
    private void setAccessToken() {
        if (webView == null) return;
        String createAccessToken = WISSollazoService.getInstance().createAccessToken(activity);
        if (createAccessToken.isEmpty()) return;
        final String accessToken = "'" + createAccessToken + "'";
        webView.post(() -> webView.loadUrl("javascript:SollazoWebInterface.setAccessToken(" + accessToken + ")"));
    }

    /**
     * Compares hosts case-insensitively. The result is false when either URL is null or the
     * configured URL has no host, and also when the target has no host, because
     * equalsIgnoreCase(null) is false.
     */
    private boolean isTrustedUrl(String target) {
        if (url == null || target == null) return false;
        String trustedHost = Uri.parse(url).getHost();
        return trustedHost != null && trustedHost.equalsIgnoreCase(Uri.parse(target).getHost());
    }

    /**
     * The WebView is hidden before the layout lookup, so an activity without lyErrorCnt ends up
     * showing neither. Tapping the error container closes the activity.
     */
    private void setOfflineViews(String msg) {
        webView.setVisibility(View.GONE);
        LinearLayout lyErrorCnt = activity.findViewById(R.id.lyErrorCnt);
        if (lyErrorCnt == null) return;
        lyErrorCnt.setVisibility(View.VISIBLE);
        lyErrorCnt.setOnClickListener(v -> activity.finish());
        TextView errorText = activity.findViewById(R.id.tvErrorText);
        if (msg != null) {
            errorText.setText(msg);
        }
    }

    /**
     * Deletes the partly downloaded product. The page gets the download_error text, while the
     * toast uses the cancel text or its config override.
     */
    private void onDownloadCancel(WISDefinitions.ProductType type, int productId) {
        WISProductServices.deleteProduct(activity, type, productId);
        if (webView != null) {
            webView.loadUrl("javascript:SollazoWebInterface.documentDidFinishDownloadWithError(" + productId + ",'" + activity.getResources().getText(R.string.download_error) + "')");
        }
        String text = (String) activity.getResources().getText(R.string.download_cancel);
        if (documentConf != null && documentConf.getDownloadCancelledText() != null)
            text = documentConf.getDownloadCancelledText();
        if (showToastMessage) {
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Deletes the product and notifies the page first, for every error code; the switch below only
     * decides the toast.
     */
    private void onDownloadError(int errorCode, WISDefinitions.ProductType type, int productId) {
        WISProductServices.deleteProduct(activity, type, productId);
        if (webView != null) {
            webView.loadUrl("javascript:SollazoWebInterface.documentDidFinishDownloadWithError(" + productId + ",'" + activity.getResources().getText(R.string.download_error) + "')");
        }

        // Download and file-not-found errors share the failed text; storage errors use a fixed
        // resource; any other code shows no toast.
        switch (errorCode) {
            case WISFilesDownloader.DOWNLOAD_ERROR:
            case WISFilesDownloader.FILE_NOT_FOUND_ERROR: {
                String text = (String) activity.getResources().getText(R.string.download_error);
                if (documentConf != null && documentConf.getDownloadFailedText() != null)
                    text = documentConf.getDownloadFailedText();
                if (showToastMessage) {
                    Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
                }
            }
            break;
            case WISFilesDownloader.STORAGE_ERROR:
                if (showToastMessage) {
                    Toast.makeText(activity, activity.getResources().getText(R.string.download_storage_error), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Each setter returns this for chaining, e.g.
     * getInstance().activity(a).webView(w).url(u).start().
     */
    public WISWebDocumentBrowser activity(FragmentActivity activity) {
        this.activity = activity;
        return this;
    }

    public WISWebDocumentBrowser url(String url) {
        this.url = url;
        return this;
    }

    public WISWebDocumentBrowser html(String html) {
        this.html = html;
        return this;
    }

    public WISWebDocumentBrowser webView(WebView webView) {
        this.webView = webView;
        return this;
    }

    public WISWebDocumentBrowser documentBrowserConf(WISDocumentBrowserConf documentConf) {
        this.documentConf = documentConf;
        return this;
    }

    /**
     * Must be set before start(), which is the only place this flag is read.
     */
    public WISWebDocumentBrowser catchOffline(boolean catchOffline) {
        this.catchOffline = catchOffline;
        return this;
    }
}
