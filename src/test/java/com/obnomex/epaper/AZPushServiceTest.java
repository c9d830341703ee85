package com.obnomex.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import androidx.appcompat.widget.SwitchCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.obnomex.p4p.App;
import com.obnomex.p4p.autodownload.AutoDownloadService;
import com.obnomex.pushlib.PushService;
import com.obnomex.util.download.zip.ZipDir;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import host.Host;

/** Push messages as Firebase hands them to the AZ app's push service. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AZApp.class, qualifiers = "de-rDE")
public class AZPushServiceTest {

	@BeforeClass
	public static void standIn() throws Exception {
		AZProgram.standIn();
	}

	@After
	public void tearDown() throws Exception {
		AZProgram.end();
	}

	private static void deliver(String... aKeyValues) {
		Bundle data = new Bundle();
		// Each message names the sender it came from.
		data.putString("from", "az-sender");
		// Arguments come in key/value pairs, and an odd count throws.
		for (int i = 0; i < aKeyValues.length; i += 2) data.putString(aKeyValues[i], aKeyValues[i + 1]);
		// Each delivery creates a new service through Robolectric, so its onCreate has run.
		Robolectric.setupService(AZPushService.class).onMessageReceived(new RemoteMessage(data));
	}

	private static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void aMessageMakesANotificationThatOpensMainActivityWithItsDeepLink() {
		AZProgram.start(201);
		deliver("message", "Die neue Ausgabe ist da", "acction", "{\"deeplink\":\"obnomex://engine/coupon/AZ30TAGE\",\"trackId\":\"t-1\"}");
		// Both messages use the same notification id, so the second replaces the first.
		Notification n = shadowOf(notifications()).getNotification(PushService.ACTION_PUSH_NOTIFICATION_ID);
		assertEquals("Die neue Ausgabe ist da", shadowOf(n).getContentText());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("obnomex://engine/coupon/AZ30TAGE", open.getDataString());
		assertTrue(open.getBooleanExtra(PushService.EXTRA_IS_PUSH_ORIGINATED_INTENT, false));

		// The replacing notification's intent carries the new message text.
		deliver("message", "Heute gratis: die Sonderausgabe", "acction", "{\"deeplink\":\"obnomex://engine/coupon/AZ30TAGE\",\"trackId\":\"t-2\"}");
		n = shadowOf(notifications()).getNotification(PushService.ACTION_PUSH_NOTIFICATION_ID);
		open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals("Heute gratis: die Sonderausgabe", open.getStringExtra(PushService.EXTRA_NOTIFICATION_DISPLAYED_MESSAGE));
	}

	@Test
	public void aDownloadPushWithAutoDownloadOnDownloadsTheRegionsIssue() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED)); // auto-download waits for Wi-Fi
		MainActivity a = AZProgram.start(202); // the probe abo of the first start grants the latest issues
		AZProgram.menu(a, R.id.menu_autoDownloadBtn);
		SwitchCompat on = a.findViewById(R.id.autodownload_switch);
		AZProgram.click(on);
		assertTrue(AZProgram.standIn("/directpush/puchannel?appid=az").contains("{\"id\":\"az-autodownload\",\"name\":\"Automatischer Download\",\"subscribed\":true}"));

		// A content-available push with a download action shows no notification.
		deliver("apps", "{\"content-available\":1}", "acction", "{\"download\":{\"pdfPlaceIds\":[202]}}");
		assertNull(shadowOf(notifications()).getNotification(PushService.ACTION_PUSH_NOTIFICATION_ID)); // consumed
		// The push only asks for AutoDownloadService to start. Robolectric records the start
		// without running it, so the test creates the service with that intent and sends
		// startCommand itself.
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(AutoDownloadService.ACTION_INIT, start.getAction());
		Robolectric.buildService(AutoDownloadService.class, start).create().startCommand(0, 1);
		// Document 20201 belongs to region 202. Its download ends in the background, hence the
		// wait.
		assertTrue(Host.waitFor(() -> App.get().getZipDirForDoc(App.get().getState().getPdfPlaces().findDocumentById(20201)).getStatus() == ZipDir.READY));
	}
}
