/*
 * Runs an OAuth authorization-code login with PKCE inside a WebView and hands the resulting code
 * to the subscription check. The fragment builds a random code verifier and derives its SHA-256
 * challenge for the login URL. When the page redirects to the configured redirect domain, the
 * WebView client parses the query instead of loading it. A returned code starts an ExternalAboTask
 * with that same verifier, and the task listener turns its status into popups, tracking calls and,
 * on success, onLoggedIn.
 */
package com.obnomex.epaper.menu

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.obnomex.epaper.BaseApp
import com.obnomex.epaper.Consts
import com.obnomex.epaper.R
import com.obnomex.epaper.base.BaseFragment
import com.obnomex.epaper.model.ErasmoV4ExternalAbo
import com.obnomex.p4p.App
import com.obnomex.p4p.ExternalAboTask
import com.obnomex.p4p.model.ExternalAbo
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import kotlin.jvm.JvmStatic

open class WebLoginFragment : BaseFragment() {
    private val dbgTag = WebLoginFragment::class.simpleName
    /**
     * Gates all debug logging; the private setter means only this class can switch it on.
     */
    protected var dbg = false
        private set

    /**
     * Lazy so the value put into the login URL's challenge is the same one later passed to
     * createExternalAbo for this fragment instance; a fresh value on the second read would make
     * the server reject the code exchange.
     */
    private val codeVerifier by lazy { getOAuthCodeVerifier() }

    private lateinit var loginWebView: WebView

    private val loginWebViewClient = object : WebViewClient() {

        // Used by newer WebView versions: any URL containing the redirect domain is consumed here
        // and returns true so the WebView never navigates to it; other URLs load normally.
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            if (dbg) Log.d(dbgTag, "shouldOverrideUrlLoading() " + request?.url?.toString())

            if (!request?.url.toString().contains(Consts.get.ERASMO_WEB_VIEW_LOGIN_REDIRECT_DOMAIN)) {
                return super.shouldOverrideUrlLoading(view, request)
            }

            request?.url?.let { performLogin(it) }

            return true
        }

        // Older String-based callback with the same routing, so the redirect is caught whichever
        // overload the WebView calls.
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            if (dbg) Log.d(dbgTag, "shouldOverrideUrlLoading() $url")
            url?.let {
                if (it.contains(Consts.get.ERASMO_WEB_VIEW_LOGIN_REDIRECT_DOMAIN)) {
                    val loginUri = Uri.parse(url)

                    performLogin(loginUri)

                    return true
                }
            }

            return super.shouldOverrideUrlLoading(view, url)
        }

        // Reads the redirect query in order: "code=abc&state=x" succeeds with authCode "abc",
        // while "error=denied&message=Bad+login" shows the popup "Bad login"; with no code and no
        // message the generic invalid-login popup is shown.
        private fun performLogin(loginUri: Uri) {
            var errMsg = ""
            var errCode = ""
            var authCode = ""

            var isSuccess = false

            loginUri.query?.split("&")?.forEach {
                // Skips empty or one-character segments, such as the empty piece left by a
                // trailing "&".
                if (it.length < 2) return@forEach
                val kv = it.split("=")
                val key = kv[0]
                val value = kv[1]

                if (dbg) Log.d(dbgTag, "param ${key} = ${value}")

                when (key) {
                    LOGIN_RESPONSE_CODE -> {
                        isSuccess = true
                        authCode = value
                    }
                    LOGIN_RESPONSE_ERROR_MSG -> if (value.isNotEmpty()) errMsg = Uri.decode(value).replace("+", " ")
                    LOGIN_RESPONSE_ERROR_DESC -> errCode = Uri.decode(value)
                    // an error parameter cancels a code seen before it
                    LOGIN_RESPONSE_ERROR_CODE -> isSuccess = false
                }
            }

            if (dbg) Log.d(dbgTag, "Is login success ? ${isSuccess}")

            // The code is only exchanged together with the verifier; the task's progress arrives
            // through externalAboTaskListener.
            if (isSuccess) {
                val extAbo = BaseApp.get().createExternalAbo(authCode, codeVerifier)

                ExternalAboTask(extAbo, externalAboTaskListener)
                    .execute()
            }
            else if (errMsg.isNotEmpty()) {
                BaseApp.get().popups().newMsg(errMsg)
                    .setNeutralBtn(getString(R.string.ok), null)
                    .show(activity)
            }
            else {
                BaseApp.get().popups().newMsg(R.string.login_invalid)
                    .setNeutralBtn(getString(R.string.ok), null)
                    .show(activity)
            }
        }
    }

    private val externalAboTaskListener = object : ExternalAboTask.ExternalAboTaskListener {
        // Skips all UI work, including hiding the blocking view, once the fragment is no longer
        // attached to an activity.
        override fun externalAboTaskDone(checkResult: ExternalAbo.EXT_ABO_STATUS?, ea: ExternalAbo?) {
            if (dbg) Log.d(dbgTag, "externalAboTaskDone() with result " + checkResult)
            if (activity == null || !isAdded) return

            getMainActivity().hideBlockingView()

            // Only an ErasmoV4ExternalAbo is handled, because the INVALID branch needs its
            // areCredentialsValid and logout.
            if (checkResult == null || ea == null || ea !is ErasmoV4ExternalAbo) return

            when (checkResult) {
                ExternalAbo.EXT_ABO_STATUS.VALID -> {
                    // Modal, so the user must press OK, which is what triggers onLoggedIn.
                    BaseApp.get().popups().newMsg(R.string.login_success)
                        .setModal(true)
                        .setNeutralBtn(getString(R.string.ok)) { onLoggedIn() }
                        .show(activity)

                    BaseApp.get().getIVW().trackLogin(true)
                }

                ExternalAbo.EXT_ABO_STATUS.INVALID -> {
                    // Valid credentials with an INVALID status means the login worked but no
                    // subscription applies, so OK logs the account out again.
                    if (ea.areCredentialsValid()) {
                        BaseApp.get().popups().newMsg(R.string.login_session_no_valid_subscriptions)
                            .setModal(true)
                            .setNeutralBtn(App.get().getString(R.string.ok)) { ea.logout() }
                            .show(activity)

                        BaseApp.get().getIVW().trackLogin(false)
                    }
                    else {
                        BaseApp.get().popups().newMsg(R.string.login_invalid)
                            .setNeutralBtn(getString(R.string.ok), null)
                            .show(activity)
                    }
                }

                ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK -> {
                    BaseApp.get().popups().newMsg(R.string.login_failed)
                        .setNeutralBtn(getString(R.string.ok), null)
                        .show(activity)

                    BaseApp.get().getIVW().trackLogin(false)
                }

                else -> {}
            }
        }

        // Paired with hideBlockingView in externalAboTaskDone so the screen is blocked while the
        // check runs.
        override fun externalAboTaskStarts(ea: ExternalAbo?) {
            getMainActivity().showBlockingView()
        }
    }

    companion object {

        @JvmStatic
        fun newInstance() = WebLoginFragment()
    }

    /**
     * The format string from Consts receives three arguments in this order: URL-encoded redirect
     * domain, client id, code challenge.
     */
    private fun getLoginUrl(): String {
        return BaseApp.get().getExtAboBaseUrl() +
                String.format(Consts.get.ERASMO_WEB_VIEW_LOGIN_PATH,
                    URLEncoder.encode(Consts.get.ERASMO_WEB_VIEW_LOGIN_REDIRECT_DOMAIN, "utf-8"),
                    BaseApp.get().getExtAboClientId(),
                    getOAuthCodeChallenge(codeVerifier))
    }

    /**
     * Hashes the verifier's bytes with SHA-256 and base64url-encodes the 32-byte digest without
     * padding or line breaks, giving a 43-character challenge.
     */
    private fun getOAuthCodeChallenge(codeVerifier: String): String {
        val bytes = codeVerifier.toByteArray()
        val messageDigest = MessageDigest.getInstance("SHA-256")

        messageDigest.update(bytes, 0, bytes.size)

        val digest = messageDigest.digest()
        val codeChallenge = Base64.encodeToString(digest, Base64.NO_PADDING or
                Base64.NO_WRAP or
                Base64.URL_SAFE)

        if (dbg) Log.d(dbgTag, "Code challenge = $codeChallenge")

        return codeChallenge
    }

    /**
     * 32 random bytes encoded as unpadded URL-safe base64 yield a 43-character verifier, using
     * only characters allowed in a URL.
     */
    private fun getOAuthCodeVerifier(): String {
        val random = SecureRandom()
        val buf = ByteArray(32)

        random.nextBytes(buf)

        val codeVerifier = Base64.encodeToString(buf, Base64.NO_PADDING or
                Base64.NO_WRAP or
                Base64.URL_SAFE)

        if (dbg) Log.d(dbgTag, "Code verifier = $codeVerifier")

        return codeVerifier
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupLoginWebView(loginWebView: WebView) {
        loginWebView.settings.javaScriptEnabled = true
        loginWebView.settings.databaseEnabled = true
        loginWebView.settings.allowContentAccess = true
        loginWebView.settings.allowFileAccess = true
        loginWebView.settings.allowFileAccessFromFileURLs = true

        // The client is installed before loadUrl so that even a first, immediate redirect is
        // intercepted by performLogin.
        loginWebView.webViewClient = loginWebViewClient
        loginWebView.webChromeClient = WebChromeClient()
        loginWebView.loadUrl(getLoginUrl())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.login_web_fragment, container, false)
        loginWebView = v.findViewById(R.id.login_web_view)

        setupLoginWebView(loginWebView)

        return v
    }

    /**
     * Open so subclasses can change what follows a confirmed login; by default it leaves this
     * screen and closes the menu.
     */
    open fun onLoggedIn() {
        getNavigationFragment().popFragment()
        getMainActivity().hideMenu(true)
    }

}

/**
 * Query parameter names that performLogin matches against the redirect URL's keys.
 */
private const val LOGIN_RESPONSE_CODE = "code"
private const val LOGIN_RESPONSE_STATE = "state"
private const val LOGIN_RESPONSE_ERROR_CODE = "error"
private const val LOGIN_RESPONSE_ERROR_DESC = "error_description"
private const val LOGIN_RESPONSE_ERROR_MSG = "message"
