package com.obnomex.uilib;

import static com.obnomex.uilib.HorizontalPagerTest.swipe;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HorizontalListViewTest {

	/** items of 80 and 120 px side by side; a drag shows later or earlier items, within the list's start; a tap reports its item */
	@Test
	public void itemsLaidOutByWidthScrollAndClick() {
		HorizontalListView list = new HorizontalListView(RuntimeEnvironment.getApplication(), null);
		List<Integer> items = new ArrayList<>();
		// Even positions are 80 px wide, odd ones 120 px.
		for (int i = 0; i < 10; i++) items.add(i % 2 == 0 ? 80 : 120);
		list.setAdapter(new ArrayAdapter<Integer>(list.getContext(), 0, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = convertView != null ? convertView : new View(parent.getContext());
				// The list sizes each child by its minimum width, as layout() asserts.
				v.setMinimumWidth(getItem(position));
				v.setTag(position);
				return v;
			}
		});
		List<Integer> clicked = new ArrayList<>();
		list.setOnItemClickListener((parent, view, position, id) -> clicked.add(position));

		// Lefts add up: 0, 80, 80+120=200, 200+80=280, the last item only partly inside the 300 px
		// width.
		assertEquals("0@0 1@80 2@200 3@280", layout(list));
		// A drag to the right at the list's start moves nothing.
		assertEquals("0@0 1@80 2@200 3@280", layout(swipe(list, 20, 100, 150, 200, 200)));
		// A drag from 290 to 40 moves the items 250 px left: item 2 goes from 200 to -50.
		assertEquals("2@-50 3@30 4@150 5@230", layout(swipe(list, 20, 290, 200, 100, 40, 40)));
		// A tap at x 100 falls in item 3, which spans 30 to 150.
		swipe(list, 20, 100, 100);
		// A drag of 60 px to the right: item 2 goes from -50 to 10.
		assertEquals("1@-110 2@10 3@90 4@210 5@290", layout(swipe(list, 20, 40, 100, 100)));
		// A tap at x 150 falls in item 3, which now spans 90 to 210.
		swipe(list, 20, 150, 150);
		assertEquals(List.of(3, 3), clicked);
	}

	/** measures and lays out the list 300 x 100; its children as position@left */
	private static String layout(HorizontalListView aList) {
		aList.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		aList.layout(0, 0, 300, 100);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < aList.getChildCount(); i++) {
			View child = aList.getChildAt(i);
			assertEquals((int) child.getTag() % 2 == 0 ? 80 : 120, child.getWidth());
			b.append(i > 0 ? " " : "").append(child.getTag()).append('@').append(child.getLeft());
		}
		return b.toString();
	}
}
