package com.obnomex.epaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4p.Settings;

import de.sollazo.weekliwebwidgets.activities.WISWebDocumentActivity;
import de.sollazo.weekliwebwidgets.services.WISBrochureService;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import host.Host;

/** The WIS brochure widgets of the AZ kiosk: the widget, a brochure's viewer, its offline copy and the reader's access token. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AZApp.class, qualifiers = "de-rDE")
public class SollazoWidgetsTest {

	/**
	 * Stands in the servers for the whole class, before any test starts the app.
	 */
	@BeforeClass
	public static void standIn() throws Exception {
		AZStartTest.standIn();
	}

	@After
	public void tearDown() throws Exception {
		// Runs AZStartTest's teardown after each test, so no app state carries over to the next.
		new AZStartTest().tearDown();
	}

	@Test
	public void kioskWidgetLoadsTheRegionsBrochuresWithTheAppsKeyAndATileOpensOne() throws Exception {
		MainActivity a = AZStartTest.laterStart(203);
		WebView widget = a.findViewById(R.id.wvBrochureWidget);
		String url = shadowOf(widget).getLastLoadedUrl();
		// The widget URL is compared as a whole string: the region, the app's key and showTitle,
		// in this order.
		assertEquals(Host.sStandIn.getBaseUrl() + "/sollazo/brochure/widget?region=bingen&key=local&showTitle=true", url);
		String page = get(url);
		// The absent title shows the page is filtered by region, not only that it loaded.
		assertTrue(page, page.contains("Gartenzeit") && !page.contains("Wochenangebote"));

		WebView viewer = open(a, widget, 7002);
		assertEquals(viewerUrl(7002), shadowOf(viewer).getLastLoadedUrl());
		// The viewer's page asks the bridge to share its link.
		js(viewer, "shareLink", viewerUrl(7002), "Gartenzeit", "Baumarkt Bingen", 0f, 0f);
		// The started activity is a chooser, and the share intent itself travels in its
		// EXTRA_INTENT.
		Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text is the third argument, a space, then the link; the title is not part of
		// it.
		assertEquals("Baumarkt Bingen " + viewerUrl(7002), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void brochureDownloadedForOfflineReadingHasItsPagesOnDiskAndOpensInTheOfflineViewer() throws Exception {
		MainActivity a = AZStartTest.laterStart(201);
		WebView viewer = open(a, a.findViewById(R.id.wvBrochureWidget), 7001);
		// The document JSON is passed as the server serves it, as the viewer's page would pass it.
		js(viewer, "downloadDocument", get(Host.sStandIn.getBaseUrl() + "/sollazo/brochure/document/7001.json"), 1);
		// Lets the background download finish before the viewer's callback is read.
		AZStartTest.settle();
		// The bridge reports back by loading a javascript: URL into the viewer, so the last loaded
		// URL is the callback.
		assertEquals("javascript:SollazoWebInterface.documentDidFinishDownload(7001)", shadowOf(viewer).getLastLoadedUrl());
		File dir = new File(a.getFilesDir(), "sollazo/brochure/7001");
		String[] pages = new File(dir, "Pages").list();
		// File.list gives no defined order.
		Arrays.sort(pages);
		assertArrayEquals(new String[] { "1.jpg", "2.jpg", "3.jpg" }, pages);
		// A stored page holds exactly the server's bytes.
		assertArrayEquals(bytes(Host.sStandIn.getBaseUrl() + "/sollazo/brochure/page/7001/2.jpg"), Files.readAllBytes(new File(dir, "Pages/2.jpg").toPath()));

		String html = new String(Files.readAllBytes(new File(dir, "index.html").toPath()), StandardCharsets.UTF_8);
		// index.html names each page by a relative path, so the folder opens from disk alone.
		for (String p : pages) assertTrue(html, html.contains("src=\"Pages/" + p + "\""));

		AZStartTest.click(a.findViewById(R.id.mainTopBar_archiveBtn));
		AZStartTest.click(a.findViewById(R.id.archive_supplementsButton));
		RecyclerView archive = a.findViewById(R.id.archive_archiveRecyclerView);
		// The supplements list holds just the one downloaded brochure.
		assertEquals(1, archive.getAdapter().getItemCount());
		AZStartTest.click(archive.findViewHolderForAdapterPosition(0).itemView);
		Intent offline = shadowOf(a).getNextStartedActivity();
		SollazoOfflineViewerActivity o = Robolectric.buildActivity(SollazoOfflineViewerActivity.class, offline).setup().get();
		assertEquals("file:///" + dir + "/index.html", shadowOf((WebView) o.findViewById(R.id.wvOfflineBrochure)).getLastLoadedUrl());
	}

	@Test
	public void downloadMissingAPageIsRemovedAndTheViewerToldSo() throws Exception {
		MainActivity a = AZStartTest.laterStart(201);
		WebView viewer = open(a, a.findViewById(R.id.wvBrochureWidget), 7001);
		String doc = get(Host.sStandIn.getBaseUrl() + "/sollazo/brochure/document/7001.json").replace("/7001/3.jpg", "/7001/9.jpg");
		js(viewer, "downloadDocument", doc, 1);
		AZStartTest.settle();
		// Only the id is checked; the error text after the comma may change.
		assertTrue(shadowOf(viewer).getLastLoadedUrl().startsWith("javascript:SollazoWebInterface.documentDidFinishDownloadWithError(7001,"));
		// A failed download leaves no partial folder behind and no entry in the offline list.
		assertFalse(new File(a.getFilesDir(), "sollazo/brochure/7001").exists());
		assertTrue(WISBrochureService.getInstance().offlineDocuments(a).isEmpty());
	}

	@Test
	public void accessTokenIsAnHs256JwtOfTheAppsKeyForADayOnceTheReaderIsLoggedIn() throws Exception {
		MainActivity a = AZStartTest.laterStart(201);
		WebView viewer = open(a, a.findViewById(R.id.wvBrochureWidget), 7001);
		js(viewer, "requestAccessToken");
		AZStartTest.settle();
		// Before a login, nothing is loaded into the viewer: neither a token nor an error
		// callback.
		assertEquals(viewerUrl(7001), shadowOf(viewer).getLastLoadedUrl());

		login("leser@az.invalid", "zeitung");
		js(viewer, "requestAccessToken");
		AZStartTest.settle();
		String call = shadowOf(viewer).getLastLoadedUrl();
		assertTrue(call, call.startsWith("javascript:SollazoWebInterface.setAccessToken('"));
		// The token lies between the first and last quote; split takes a regex, so the dot has to
		// be escaped.
		String[] jwt = call.substring(call.indexOf('\'') + 1, call.lastIndexOf('\'')).split("\\.");
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(Consts.get.SOLLAZO_ACCESS_TOKEN_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		// HS256 signs the ASCII of "header.payload" with the shared secret; the signature is
		// base64url without padding.
		byte[] signature = mac.doFinal((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII));
		assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(signature), jwt[2]);
		assertEquals("HS256", part(jwt[0]).getString("alg"));
		JSONObject claims = part(jwt[1]);
		// The issuer is the same key the widget URL carries.
		assertEquals("local", claims.getString("iss"));
		assertEquals(Settings.get().getAppId(), claims.getString("sub"));
		// 24 * 3600 = 86400 seconds, one day from issue.
		assertEquals(24 * 3600, claims.getLong("exp") - claims.getLong("iat"));
	}

	private static String viewerUrl(int aId) {
		return Host.sStandIn.getBaseUrl() + "/sollazo/brochure/viewer/" + aId;
	}

	/** a tap on the widget's tile of the brochure: its page asks the bridge to open the viewer, whose page then loads */
	private static WebView open(MainActivity a, WebView aWidget, int aId) throws Exception {
		// Set before the viewer is built, so its online check sees named networks.
		deviceNetworks();
		js(aWidget, "openBrochureViewer", viewerUrl(aId), aId, 1);
		Intent viewer = shadowOf(a).getNextStartedActivity();
		WISWebDocumentActivity v = Robolectric.buildActivity(WISWebDocumentActivity.class, viewer).setup().get();
		return v.findViewById(de.sollazo.weekliwebwidgets.R.id.wvBrochureView);
	}

	/** a call of the page's script to the app's JavaScript bridge "SollazoWebInterface" */
	private static void js(WebView aView, String aMethod, Object... aArgs) throws Exception {
		Object bridge = shadowOf(aView).getJavascriptInterface("SollazoWebInterface");
		// getMethods also lists inherited public methods. The first method with the name is
		// called, so overloads are not told apart.
		for (Method m : bridge.getClass().getMethods()) {
			if (m.getName().equals(aMethod)) {
				// A public method of a class that is not public cannot be invoked reflectively
				// from here without this.
				m.setAccessible(true);
				m.invoke(bridge, aArgs);
				return;
			}
		}
		// A renamed bridge method fails the test instead of the call doing nothing.
		throw new NoSuchMethodException(aMethod);
	}

	/** the device's networks named as on a device (Robolectric's lack the type name the viewer's online check reads) */
	private static void deviceNetworks() {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		for (NetworkInfo n : cm.getAllNetworkInfo())
			ReflectionHelpers.setField(n, "mTypeName", n.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
	}

	/** the reader's web login at the subscription server, whose code the app's login takes (as WebLoginFragment does) */
	private static void login(String aUser, String aPassword) throws Exception {
		// 43 characters, the shortest verifier PKCE allows.
		String verifier = "sollazo-test-code-verifier-0123456789abcdef";
		// The S256 challenge is the base64url of the verifier's SHA-256, without padding.
		String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
				java.security.MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
		String form = "response_type=code&client_id=" + BaseApp.get().getExtAboClientId() + "&code_challenge=" + challenge + "&redirect_uri="
				+ java.net.URLEncoder.encode(Consts.get.ERASMO_WEB_VIEW_LOGIN_REDIRECT_DOMAIN, "UTF-8") + "&username=" + aUser + "&password=" + aPassword;
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new URL(BaseApp.get().getExtAboBaseUrl() + "/oauth/authorize").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		String page = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The greedy .* takes the last code= in the page; with no match the whole page is passed
		// on as the code.
		String code = page.replaceAll("(?s).*[?&]code=([^&\"]+).*", "$1");
		// The verifier goes with the code, so the server can check it against the challenge sent
		// above.
		assertEquals(com.obnomex.p4p.model.ExternalAbo.EXT_ABO_STATUS.VALID, BaseApp.get().createExternalAbo(code, verifier).check());
	}

	private static JSONObject part(String aBase64) throws Exception {
		// Java's URL decoder accepts the missing padding of JWT parts.
		return new JSONObject(new String(Base64.getUrlDecoder().decode(aBase64), StandardCharsets.UTF_8));
	}

	private static String get(String aUrl) throws Exception {
		return new String(bytes(aUrl), StandardCharsets.UTF_8);
	}

	private static byte[] bytes(String aUrl) throws Exception {
		try (InputStream in = new URL(aUrl).openStream()) {
			return in.readAllBytes();
		}
	}
}
