package com.obnomex.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obnomex.p4p.App;
import com.obnomex.pdftest.PdfTestApp;
import com.obnomex.pdftest.PdfTestMainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import host.Host;

@RunWith(RobolectricTestRunner.class)
@Config(application = PdfTestApp.class)
public class P4PLifeTrackerTest {

	@BeforeClass
	public static void standIn() throws Exception {
		Host.startStandIn();
	}

	/** the events the stand-in got from this installation, as "name:params"; checks each upload on the way */
	private static List<String> received() {
		List<String> events = new ArrayList<>();
		try (InputStream in = new URL(Host.sStandIn.getBaseUrl() + "/p4p/P4PDemoAndroid/life/tracking/events").openStream()) {
			JSONArray uploads = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			for (int i = 0; i < uploads.length(); i++) {
				JSONObject u = uploads.getJSONObject(i);
				if (!u.getString("udid").equals(App.get().getUDID())) continue;
				assertEquals("P4PDemoAndroid", u.getString("applicationId"));
				JSONArray batch = u.getJSONArray("events");
				assertTrue(batch.length() <= 20); // the stand-in's maxEventsPerRequest
				for (int k = 0; k < batch.length(); k++) {
					events.add(batch.getJSONObject(k).getString("event") + ":" + batch.getJSONObject(k).getJSONArray("params").join(","));
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return events;
	}

	@Test
	public void theQueueKeepsTheLatestEventsWhileTheServerIsDown() throws Exception {
		Host.start(PdfTestMainActivity.class);
		assertTrue(Host.waitFor(() -> received().contains("session_start:")));
		P4PLifeTracker tracker = P4PLifeTracker.get();

		Host.sStandIn.stop();
		try {
			// This sends MAX_EVENT_QUEUE_SIZE + 5 pages. The queue keeps only the latest ones, so
			// pages 0 to 4 drop out and the last page is MAX_EVENT_QUEUE_SIZE + 4 (the 1004
			// awaited below).
			for (int i = 0; i < P4PLifeTracker.MAX_EVENT_QUEUE_SIZE + 5; i++) tracker.trackEvent("page", i);
			// An event tracked while tracking is disabled must not enter the queue.
			TrackingManager.get().disableTracking();
			tracker.trackEvent("page", "untracked");
			TrackingManager.get().enableTracking();
			tracker.flushEvents(true);
			tracker.mExecutor.submit(() -> { }).get();
		} finally {
			Host.sStandIn.start();
		}
		tracker.flushEvents(true);
		assertTrue(Host.waitFor(() -> received().contains("page:1004")));
		List<String> pages = new ArrayList<>(received());
		pages.removeIf(e -> !e.startsWith("page:"));
		// Exactly a full queue of pages arrives, and the oldest kept one is page 5.
		assertEquals(P4PLifeTracker.MAX_EVENT_QUEUE_SIZE, pages.size());
		assertEquals("page:5", pages.get(0));
	}
}
