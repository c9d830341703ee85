package host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.pdf.PdfReaderActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.function.BooleanSupplier;

import p4pstandin.P4PStandIn;

/**
 * The host's part for a program under Robolectric: starts the P4P stand-in on loopback and points the programs'
 * base URL setting at it, starts the launcher activity through its whole lifecycle, runs the looper until the
 * screen settles and prints what the screen shows.
 */
public final class Host {
	public static P4PStandIn sStandIn;

	public static synchronized void startStandIn() throws Exception {
		// Started once per JVM and shared by later calls; the base URL property is set on every
		// call.
		if (sStandIn == null) {
			sStandIn = new P4PStandIn(new File("stubs/p4pserver/data"), 0).start();
		}
		System.setProperty("p4p.baseUrl", sStandIn.getBaseUrl());
	}

	/** registers for the end of the program's next init (its state is set before it), to wait for */
	public static BooleanSupplier initEnd() {
		boolean[] ended = {false};
		EV.register("evAppInitDone", (aEvent, aState) -> !(ended[0] = true)); // once
		return () -> ended[0];
	}

	public static <A extends Activity> A start(Class<A> aLauncher) {
		A a = Robolectric.buildActivity(aLauncher).setup().get();
		// setup() has run the lifecycle through resume; the looper then runs, for up to 20 s,
		// until the program has a state.
		waitFor(() -> App.get().getState() != null);
		settle();
		return a;
	}

	/** starts the reader activity the program asks for, once its PDF library is open */
	@SuppressWarnings("unchecked")
	public static PdfReaderActivity reader(Activity aMain) throws Exception {
		Intent intent = shadowOf(aMain).getNextStartedActivity();
		// The class comes from the intent, so the activity the program asked for is built; the
		// cast throws if it is no PdfReaderActivity.
		Class<? extends Activity> reader = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		PdfReaderActivity r = (PdfReaderActivity) Robolectric.buildActivity(reader, intent).setup().get();
		assertTrue(waitFor(() -> r.getPdfLib() != null));
		settle();
		return r;
	}

	/** runs the main looper, with the background tasks the program starts, until nothing is left for a while */
	public static void settle() {
		long quietSince = System.currentTimeMillis();
		long end = quietSince + 20000;
		// Ends once the main looper has stayed idle for 1.5 s, or after 20 s in all; any work
		// found restarts the quiet time.
		while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 1500) {
			if (!ShadowLooper.shadowMainLooper().isIdle()) {
				ShadowLooper.idleMainLooper();
				quietSince = System.currentTimeMillis();
			}
			sleep(20);
		}
	}

	public static boolean waitFor(BooleanSupplier aCondition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			// The condition is checked after each looper run; false only when 20 s pass without it
			// holding.
			if (aCondition.getAsBoolean()) return true;
			sleep(20);
		}
		return false;
	}

	/** the visible views' texts and content descriptions, one a line, indented by depth */
	public static String screen(Activity aActivity) {
		StringBuilder b = new StringBuilder();
		dump(aActivity.getWindow().getDecorView(), 0, b);
		return b.toString();
	}

	private static void dump(View aView, int aDepth, StringBuilder b) {
		// An invisible view hides its whole subtree; a view without text or description is not
		// printed, but its children are, one level deeper.
		if (aView.getVisibility() != View.VISIBLE) return;
		CharSequence text = aView instanceof TextView ? ((TextView) aView).getText() : null;
		CharSequence desc = aView.getContentDescription();
		if (text != null && text.length() > 0 || desc != null && desc.length() > 0) {
			b.append("  ".repeat(aDepth)).append(aView.getClass().getSimpleName()).append(": ");
			if (text != null && text.length() > 0) b.append(text);
			if (desc != null && desc.length() > 0) b.append(" [").append(desc).append(']');
			b.append('\n');
		}
		if (aView instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) aView;
			for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), aDepth + 1, b);
		}
	}

	private static void sleep(long aMs) {
		try {
			Thread.sleep(aMs);
		} catch (InterruptedException e) {
			// The interrupt stays set, so later sleeps throw at once and the loops run without
			// pausing until their time limit.
			Thread.currentThread().interrupt();
		}
	}
}
