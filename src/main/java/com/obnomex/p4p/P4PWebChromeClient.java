/*
 * Sets up a WebView for JavaScript, storage and inline media, and installs itself as its chrome
 * client. Pages that open a new window get a temporary WebView. That view's client passes the
 * first URL to the activity callback, then to App, and otherwise to the external browser.
 * Fullscreen video views are handed to the activity callback. When the video completes, the
 * callback's hide method is called, either through the VideoView listeners or through a script
 * that calls the Java bridge from the page.
 */
package com.obnomex.p4p;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

public class P4PWebChromeClient extends WebChromeClient {

    private static final String DBG_TAG = "P4PWebChromeClient";
    private static final boolean DBG = false;

    public interface ActivityCallback {

        public boolean webViewShouldOverrideUrlLoadingForNewWindow(final WebView pWebView,
                                                                   final String pUrl);

        public void onShowCustomView(final View pView, final CustomViewCallback pCallback);

        public void onHideCustomView();

    }

    private final ActivityCallback activityCallback;
    private final WebView webView;

    public P4PWebChromeClient(final ActivityCallback pActivityCallback, final WebView pWebView) {

        this.activityCallback = pActivityCallback;
        this.webView = pWebView;

        // The constructor both configures the WebView and attaches this client to it, so building
        // the object is enough to wire it up.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);

        // Lets window.open() reach onCreateWindow, where new-window links are
        // handed off to the browser.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.setWebChromeClient(this);

        // The name "_VideoEnabledWebView" must match the object the injected script calls in
        // onShowCustomView.
        webView.addJavascriptInterface(new VideoEndBridge(), "_VideoEnabledWebView");

        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Below API 19 the database path is set explicitly under the app's data directory.
        if (Build.VERSION.SDK_INT < 19) {
            webView.getSettings().setDatabasePath(
                    "/data/data/" + webView.getContext().getPackageName() + "/databases/");
        }
        webView.getSettings().setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT > 16) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
    }

    @Override
    public boolean onCreateWindow(final WebView view, final boolean isDialog,
                                  final boolean userGesture, final Message pMsg) {
        // The new WebView receives the window's first navigation. Its client decides where that
        // URL goes, and it is never added to a layout here.
        final WebView newWebView = new WebView(view.getContext());
        newWebView.setWebViewClient(new WebViewClient() {

            // Plain helper, not a framework override. It returns true when the URL was taken by
            // the activity callback, by App, or by the external browser.
            public boolean shouldOverrideNewWindowUrl(final WebView view, final String url) {
                if (activityCallback.webViewShouldOverrideUrlLoadingForNewWindow(view, url))
                    return true;

                if (App.get().webViewShouldOverrideUrlLoadingForNewWindow(view, url))
                    return true;

                // Only a P4PActivity can open the browser. For any other callback the URL is left
                // to the default handling.
                if (activityCallback instanceof P4PActivity) {
                    view.setWebViewClient(null);

                    // The temporary view is stopped and destroyed one second later, not at once,
                    // so this callback can return first.
                    newWebView.postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            try {
                                newWebView.stopLoading();
                                newWebView.destroy();
                            } catch (Throwable t) {

                            }

                        }
                    }, 1000);

                    ((P4PActivity) activityCallback).openUrlInBrowser(url);

                    return true;
                }

                return false;
            }

            @Override
            public void onPageStarted(final android.webkit.WebView v, final java.lang.String url,
                                      final android.graphics.Bitmap favicon) {
                // The client is removed once a page starts, so only the first URL, before any page
                // starts, goes through the checks above.
                v.setWebViewClient(null);
            }

            @Override
            @TargetApi(21)
            public boolean shouldOverrideUrlLoading(final android.webkit.WebView v,
                                                    final android.webkit.WebResourceRequest request) {
                // The request-based overload is only called on API 21 and later; the check also
                // keeps getUrl from running on older levels.
                if (Build.VERSION.SDK_INT >= 21) {
                    return shouldOverrideNewWindowUrl(v, request.getUrl().toString())
                            || super.shouldOverrideUrlLoading(v, request);
                } else {
                    return super.shouldOverrideUrlLoading(v, request);
                }
            };

            @Override
            public boolean shouldOverrideUrlLoading(final android.webkit.WebView v,
                                                    final String url) {
                return shouldOverrideNewWindowUrl(v, url) || super.shouldOverrideUrlLoading(v, url);
            };
        });

        // The framework expects the new WebView in the message's transport, and the message must
        // be sent for the window to open.
        final WebView.WebViewTransport transport = (WebView.WebViewTransport) pMsg.obj;
        transport.setWebView(newWebView);
        pMsg.sendToTarget();

        return true;
    }

    @Override
    public void onHideCustomView() {
        activityCallback.onHideCustomView();
    }

    @Override
    public void onShowCustomView(final View view, int requestedOrientation,
                                 final CustomViewCallback callback) {
        // The requested orientation is ignored; both overloads share one path.
        onShowCustomView(view, callback);
    }

    @Override
    public void onShowCustomView(final View view, final CustomViewCallback callback) {
        // Only FrameLayout views are handled; any other view is neither shown through the callback
        // nor given an end-of-video hook.
        if (view instanceof FrameLayout) {

            activityCallback.onShowCustomView(view, callback);

            final FrameLayout frameLayout = (FrameLayout) view;

            final View focusedChild = frameLayout.getFocusedChild();

            view.setBackgroundColor(Color.BLACK);

            // A native VideoView reports completion through MediaPlayer listeners, so no script is
            // needed.
            if (focusedChild instanceof VideoView) {
                final VideoView videoView = (VideoView) focusedChild;

                videoView.setOnCompletionListener(onCompletionListener);
                videoView.setOnErrorListener(onErrorListener);
                return;
            }

            // Inject a script that reports the end of HTML5 video playback
            if ((webView != null) && (webView.getSettings().getJavaScriptEnabled())) {
                // A SurfaceView child is treated as HTML5 video and gets a script that listens for
                // the 'ended' event.
                if (focusedChild instanceof SurfaceView) {
                    String injection = "javascript:";
                    injection += "var _ytrp_html5_video_last;";
                    injection += "var _ytrp_html5_video = document.getElementsByTagName('video')[0];";
                    // The _last variable stops a second listener from being added to the same
                    // video element when this runs again.
                    injection += "if (_ytrp_html5_video != undefined && _ytrp_html5_video != _ytrp_html5_video_last) {";
                    {
                        injection += "_ytrp_html5_video_last = _ytrp_html5_video;";
                        injection += "function _ytrp_html5_video_ended() {";
                        {
                            injection += "_VideoEnabledWebView.notifyVideoEnd();"; // Must
                            // match
                            // Javascript
                            // interface
                            // name and
                            // method
                            // of
                            // VideoEndBridge
                        }
                        injection += "}";
                        injection += "_ytrp_html5_video.addEventListener('ended', _ytrp_html5_video_ended);";
                    }
                    injection += "}";

                    // A javascript: URL runs the script in the current page.
                    webView.loadUrl(injection);
                }
            }
            return;
        }
    }

    /**
     * Exposed to page scripts. Its only method is the one the injected script calls when a video
     * ends.
     */
    final class VideoEndBridge {

        @JavascriptInterface
        public void notifyVideoEnd() // Must match the method called by the
        // injected script
        {
            // This code is not executed in the UI thread, so we must force that
            // to happen
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Runs through the chrome client's onHideCustomView, which passes the call on
                    // to the activity callback.
                    onHideCustomView();
                }
            });
        }
    }

    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(final MediaPlayer mp) {
            onHideCustomView();
        }
    };

    private MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(final MediaPlayer mp, final int what, final int extra) {
            // Returning false lets MediaPlayer go on to call the completion listener, which hides
            // the view on errors too.
            return false;
        }
    };

}
