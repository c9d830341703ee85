package com.obnomex.util;

import android.content.Context;
import android.graphics.Typeface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.Collator;
import java.text.Normalizer;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class TextUtils {

	private static final HashMap<String, Typeface> smFonts = new HashMap<String, Typeface>();

	/** compares strings by the rules of the default locale */
	public static Comparator<String> createStringComparator() {
		final Collator collator = getDefaultCollator();
		return new Comparator<String>() {
			@Override
			public int compare(String s1, String s2) {
				return collator.compare(s1, s2);
			}
		};
	}

	public static String formatSizeToGB(long bytes) {
		// This uses binary units: 1610612736 bytes gives "1.50 GB". The decimal separator follows
		// the default locale.
		return String.format(Locale.getDefault(), "%.2f GB", bytes / (1024.0 * 1024.0 * 1024.0));
	}

	public static String formatSizeToMB(long bytes) {
		return String.format(Locale.getDefault(), "%.1f MB", bytes / (1024.0 * 1024.0));
	}

	public static Collator getDefaultCollator() {
		return Collator.getInstance();
	}

	/** the font of the asset file, loaded once */
	public static Typeface getFontFromAsset(Context context, String path) {
		// Each path is created at most once, even when several threads ask at the same time.
		synchronized (smFonts) {
			Typeface font = smFonts.get(path);
			if (font == null) {
				font = Typeface.createFromAsset(context.getAssets(), path);
				smFonts.put(path, font);
			}
			return font;
		}
	}

	public static CharSequence getPercent(int value, int max) {
		// 100L keeps value * 100 from overflowing int. The result truncates, so 199 of 200 gives
		// 99%. A max of 0 or below gives 0%.
		return (max > 0 ? (int) (100L * value / max) : 0) + "%";
	}

	/** the UTF-8 text of the asset file, or null */
	public static String loadTextAsset(Context context, String name) {
		try {
			return loadText(context.getAssets().open(name));
		} catch (Throwable t) {
			return null;
		}
	}

	/** the UTF-8 text of the file, or null */
	public static String loadTextFile(File file) {
		try {
			return loadText(new FileInputStream(file));
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * The stream is always closed here, including when reading fails.
	 */
	private static String loadText(InputStream in) throws Exception {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
			return out.toString(CryptoUtil.UTF8);
		} finally {
			in.close();
		}
	}

	/** removes the accents and other marks ("é" -> "e") */
	public static String normalizeStringToAscii(String s) {
		if (s == null) return null;
		// NFD splits "é" into "e" plus a combining mark, which \p{M} removes. Letters without a
		// decomposition, such as "ß", stay unchanged.
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}

	public static String removeHtmlTags(String s) {
		if (s == null) return null;
		// This also removes a plain "<" and everything up to the next ">". Entities such as &amp;
		// remain.
		return s.replaceAll("<[^>]*>", "");
	}
}
