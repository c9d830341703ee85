package com.obnomex.pdftest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PdfView;

import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import host.Host;

/** Tapping an article's box on a page opens the article view with the articles of the page from the media.json. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PdfTestApp.class)
public class PdfTestArticleTest {

	@BeforeClass
	public static void standIn() throws Exception {
		Host.startStandIn();
	}

	/** the page view on screen (the pager keeps its neighbours beside it) */
	static PdfView pageView(View aView) {
		int[] at = new int[2];
		aView.getLocationInWindow(at);
		if (aView instanceof PdfView && aView.isShown() && at[0] == 0) return (PdfView) aView;
		if (aView instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) aView).getChildCount(); i++) {
				PdfView v = pageView(((ViewGroup) aView).getChildAt(i));
				if (v != null) return v;
			}
		return null;
	}

	/** draws the shown page (which places its media boxes) and taps the middle of the given media item of the page */
	public static Intent tapMedia(PdfReaderActivity aReader, int aRawPage, int aItem) {
		PdfView page = pageView(aReader.getWindow().getDecorView());
		page.draw(new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888)));
		RectF box = aReader.getPdfMedia().getMediaForPage(aRawPage).get(aItem).getLastOnScreenRect();
		long t = SystemClock.uptimeMillis();
		page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, box.centerX(), box.centerY(), 0));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, box.centerX(), box.centerY(), 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // past the double tap wait
		return shadowOf(aReader).getNextStartedActivity();
	}

	static <A extends Activity> A start(Class<A> aClass, Intent aIntent) {
		assertEquals(aClass.getName(), aIntent.getComponent().getClassName());
		A a = Robolectric.buildActivity(aClass, aIntent).setup().get();
		Host.settle();
		return a;
	}

	public static String shownHtml(PdfArticleViewActivity aView) {
		ViewPager pager = aView.findViewById(R.id.pdfArticleViewPager);
		WebView wv = ((PdfArticleViewActivity.ArticleFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getArticleWebView();
		return shadowOf(wv).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void anArticleOpensFromThePageWithItsTitleAndTextFromMediaJson() throws Exception {
		PdfTestMainActivity main = PdfTestArchive.start();
		PdfTestArchive.download(main, 1001);
		PdfReaderActivity reader = PdfTestArchive.open(main, 1001);

		PdfArticleViewActivity view = start(PdfArticleViewActivity.class, tapMedia(reader, 0, 1));
		assertEquals(2, view.getArticles().size());
		String html = shownHtml(view);
		assertTrue(html, html.contains("<h1>Sonnige Tage mit warmen Nächten</h1>") && html.contains("<p>Ein stabiles Hoch sorgt für viel Sonnenschein.")
				&& html.contains("<p class=\"author\">Redaktion</p>") && html.contains("font-size:130%"));
		assertTrue(Host.screen(view).contains("Seite 1"));

		view.layoutOnIncFontSize(null);
		assertTrue(shownHtml(view).contains("font-size:160%"));
	}
}
