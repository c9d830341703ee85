package com.obnomex.events;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.obnomex.pdftest.PdfTestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = PdfTestApp.class)
public class EVTest {

	/** records what it gets on the UI thread; stays registered while mStay */
	static class Rec implements EvReceiver {
		final List<Object> mGot = new ArrayList<>();
		boolean mStay = true;

		@Override
		public boolean uiEvent(String event, Object param) {
			// A delivery off the main looper is recorded as text, so the list comparison fails
			// with a readable entry.
			mGot.add(Looper.myLooper() == Looper.getMainLooper() ? event + ":" + param : "off the UI thread");
			// Returning false drops the receiver after this event.
			return mStay;
		}
	}

	@Test
	public void anEventReachesItsReceiversOnTheUiThreadUntilTheyDropOut() throws Exception {
		Rec a = new Rec(), b = new Rec(), other = new Rec();
		EV.register("evA", a);
		EV.register("evA", b);
		// b is registered twice yet gets "evA:1" once, so a duplicate registration delivers once.
		EV.register("evA", b);
		EV.register("evOther", other);
		b.mStay = false;

		// Posted from another thread; after join, idling the main looper runs the delivery on the
		// UI thread.
		Thread t = new Thread(() -> EV.post("evA", "1"));
		t.start();
		t.join();
		ShadowLooper.idleMainLooper();
		EV.post("evA", "2");
		ShadowLooper.idleMainLooper();

		assertEquals(List.of("evA:1", "evA:2"), a.mGot);
		assertEquals(List.of("evA:1"), b.mGot);
		// A receiver of another event gets nothing.
		assertEquals(List.of(), other.mGot);
	}

	@Test
	public void aMultiProcessEventReachesThisProcessOnce() {
		Rec a = new Rec();
		EV.register("evPageRendered", a);
		// The list must hold one entry, not one per delivery path.
		EV.postMultiProcess("evPageRendered", "cover.jpg");
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("evPageRendered:cover.jpg"), a.mGot);
	}
}
