package com.obnomex.epaper.gui;

import static com.obnomex.uilib.HorizontalPagerTest.swipe;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** KioskFragment's carousels: 8 items of 100 px in a 300 px RecyclerView, 3 a page, snapped by a PageSnapHelper, with page dots */
@RunWith(RobolectricTestRunner.class)
public class PageSnapHelperTest {

	private RecyclerView mRecycler;
	private PagedLinearLayoutManager mManager;
	private PageControlLayout mDots;

	@Before
	public void carousel() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout root = new LinearLayout(a);
		root.setOrientation(LinearLayout.VERTICAL);
		mRecycler = new RecyclerView(a);
		// 100 px items in a 300 px view give 3 a page; 8 items make ceil(8/3) = 3 pages, and the
		// last holds 2.
		mRecycler.setLayoutManager(mManager = new PagedLinearLayoutManager(a, 100));
		root.addView(mRecycler, new LinearLayout.LayoutParams(300, 200));
		root.addView(mDots = new PageControlLayout(a));
		mDots.attachToLayoutManager(mManager);
		new PageSnapHelper().attachToRecyclerView(mRecycler);
		mRecycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@NonNull
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
				return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
			}

			@Override
			public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
			}

			@Override
			public int getItemCount() {
				return 8;
			}
		});
		a.setContentView(root);
		// Runs the layout, so the dots and the first page exist before the asserts.
		ShadowLooper.idleMainLooper();
	}

	/** a fling moves one page, not past the first or last; the current page's dot is lit */
	@Test
	public void flingMovesOnePage() {
		// One dot for each of the 3 pages.
		assertEquals(3, mDots.getChildCount());
		assertEquals(0, page());
		mRecycler.fling(3000, 0);
		assertEquals(1, page());
		mRecycler.fling(3000, 0);
		assertEquals(2, page());
		mRecycler.fling(3000, 0);
		// A fling past the last page stays on it.
		assertEquals(2, page());
		mRecycler.fling(-3000, 0);
		assertEquals(1, page());
		mRecycler.fling(-3000, 0);
		// The second fling starts on page 0 and must not go below it.
		mRecycler.fling(-3000, 0);
		assertEquals(0, page());
	}

	/** a slow drag snaps back or on to the page that shows the most; a tap on a dot goes to its page */
	@Test
	public void dragSnapsToAPageAndDotsSelectPages() {
		swipe(mRecycler, 100, 250, 200, 170, 170, 170);
		assertEquals(0, page());
		swipe(mRecycler, 100, 250, 150, 50, 40, 40, 40);
		assertEquals(1, page());
		swipe(mRecycler, 100, 50, 100, 150, 150, 150);
		assertEquals(1, page());
		mDots.getChildAt(2).performClick();
		assertEquals(2, page());
		mDots.getChildAt(0).performClick();
		assertEquals(0, page());
	}

	/** lets the scroll settle; the current page, checked against the lit dot and the page's first item at the left edge */
	private int page() {
		// Gives the snap animation time to end before positions are read.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		int page = mManager.getCurrentPage();
		for (int i = 0; i < mDots.getChildCount(); i++) {
			// The current page's dot is the disabled one; all the others are enabled.
			assertEquals("dot " + i, i != page, mDots.getChildAt(i).isEnabled());
		}
		View first = mManager.findViewByPosition(mManager.getFirstPositionInPage(page));
		// Page 2 starts at item 6: even the last, short page puts its first item at the left edge,
		// not its last at the right.
		assertEquals(page * 3, mRecycler.getChildAdapterPosition(first));
		assertEquals(0, first.getLeft());
		return page;
	}
}
