package com.obnomex.uilib;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HorizontalPagerTest {

	private HorizontalPager mPager;
	private final List<Integer> mSwitched = new ArrayList<>();

	@Before
	public void threeScreens() {
		mPager = new HorizontalPager(RuntimeEnvironment.getApplication());
		for (int i = 0; i < 3; i++) mPager.addView(new View(mPager.getContext()));
		mPager.setOnScreenSwitchListener(mSwitched::add);
		// Three screens 300 px wide, so they start at scroll 0, 300 and 600.
		mPager.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		mPager.layout(0, 0, 300, 200);
	}

	/** a slow drag snaps to the screen that shows the most, a fling goes one screen on, never beyond the first or last */
	@Test
	public void dragOrFlingSnapsToAScreen() {
		// A slow drag of 100 px, under half a screen, snaps back to screen 0.
		assertEquals(0, settle(swipe(mPager, 200, 250, 220, 190, 160, 150)));
		// A slow drag of 180 px, over half a screen, goes on to screen 1.
		assertEquals(1, settle(swipe(mPager, 200, 250, 200, 150, 100, 70)));
		// 60 px in 30 ms is a fling, one screen on.
		assertEquals(2, settle(swipe(mPager, 10, 200, 180, 160, 140)));
		// A fling at the last screen stays there, yet the listener still reports 2.
		assertEquals(2, settle(swipe(mPager, 10, 200, 180, 160, 140)));
		// A fling to the right goes back one screen.
		assertEquals(1, settle(swipe(mPager, 10, 100, 120, 140, 160)));
		assertEquals(List.of(0, 1, 2, 2, 1), mSwitched);

		mPager.setCurrentScreen(0, false);
		// A drag to the right on the first screen does not scroll past 0.
		swipe(mPager, 10, 100, 150, 200);
		assertEquals(0, mPager.getScrollX());
		assertEquals(0, settle(mPager));
		// Screens past the last are clamped: 2 * 300 = 600.
		mPager.setCurrentScreen(7, false);
		assertEquals(600, mPager.getScrollX());
	}

	/** runs the snap animation to its end; the screen it ended on */
	private static int settle(HorizontalPager aPager) {
		// Nothing draws the view, so computeScroll advances it by hand after 2 s of idle time; the
		// assert checks that it ended on a screen edge.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		aPager.computeScroll();
		aPager.computeScroll();
		assertEquals(aPager.getCurrentScreen() * aPager.getWidth(), aPager.getScrollX());
		return aPager.getCurrentScreen();
	}

	/** a finger put down at the first x, moved through the others aStepMs apart and lifted at the last */
	public static <V extends View> V swipe(V aView, int aStepMs, int... aXs) {
		// Every event of one gesture carries the same down time.
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i < aXs.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			send(aView, down, down + i * aStepMs, action, aXs[i]);
		}
		// The lift comes at the last move's time and x, so it adds no movement of its own.
		send(aView, down, down + (aXs.length - 1) * aStepMs, MotionEvent.ACTION_UP, aXs[aXs.length - 1]);
		return aView;
	}

	private static void send(View aView, long aDown, long aTime, int aAction, int aX) {
		// y 50 lies inside both the list (100 px high) and the pager (200 px high).
		MotionEvent e = MotionEvent.obtain(aDown, aTime, aAction, aX, 50, 0);
		aView.dispatchTouchEvent(e);
		e.recycle();
	}
}
