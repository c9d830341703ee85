package com.obnomex.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Date;

/**
 * Text assets shipped in the apk that can be replaced by newer versions loaded from the server.
 * The newer versions are kept as files, their modification date and language in the preferences.
 */
public class UpdateableTextAssets {

	private static final String PREF_STORE_NAME = "updateableTextAssets";
	private static final String K_MODIFIED = ".modified";
	private static final String K_LANGUAGE = ".language";

	private final Context mContext;
	private final File mDir;
	private final SharedPreferences mPrefs;

	public UpdateableTextAssets(Context context) {
		mContext = context.getApplicationContext();
		mDir = new File(mContext.getFilesDir(), "textAssets");
		mPrefs = mContext.getSharedPreferences(PREF_STORE_NAME, Context.MODE_PRIVATE);
	}

	/** the updated text, else the text shipped in the apk, else null */
	public String getText(String name) {
		File f = new File(mDir, name);
		// A stored file wins over the apk asset even if it cannot be read; null is then returned.
		if (f.exists()) {
			return TextUtils.loadTextFile(f);
		}
		return TextUtils.loadTextAsset(mContext, name);
	}

	/** true if there is no stored text or it is older than the given date (null: date unknown) */
	public boolean needsUpdate(String name, Date modified) {
		// -1 means never updated. update() stores 0 for an unknown date, so any dated version
		// replaces such a text.
		long stored = mPrefs.getLong(name + K_MODIFIED, -1);
		return stored < 0 || (modified != null && stored < modified.getTime());
	}

	/** like needsUpdate(name, modified), also true if the stored text is in another language */
	public boolean needsUpdate(String name, Date modified, String language) {
		// language must not be null. A stored text without a language never matches, so it always
		// needs an update here.
		return needsUpdate(name, modified) || !language.equals(mPrefs.getString(name + K_LANGUAGE, null));
	}

	/** drops the updated text, the text shipped in the apk is used again */
	public void resetAsset(String name) {
		new File(mDir, name).delete();
		// commit() writes the preferences before returning.
		mPrefs.edit().remove(name + K_MODIFIED).remove(name + K_LANGUAGE).commit();
	}

	public void update(String name, String text, Date modified) {
		update(name, text, modified, null);
	}

	public void update(String name, String text, Date modified, String language) {
		mDir.mkdirs();
		// The preferences change only when dropTextToFile returns true, so after a failed write
		// needsUpdate still reports the old state.
		if (FilesUtil.dropTextToFile(new File(mDir, name), text)) {
			mPrefs.edit().putLong(name + K_MODIFIED, modified == null ? 0 : modified.getTime()).putString(name + K_LANGUAGE, language).commit();
		}
	}
}
