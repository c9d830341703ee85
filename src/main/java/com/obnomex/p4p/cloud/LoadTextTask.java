/*
 * Reads a bookmark's text file on a background executor, caches the result in the bookmark's weak
 * reference, and posts SetTextTask to the main thread so it can set the text if the view still
 * shows that bookmark.
 */
package com.obnomex.p4p.cloud;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.obnomex.util.TextUtils;

import java.io.File;
import java.lang.ref.WeakReference;

class LoadTextTask implements Runnable {

	final CloudBookmark bookmark;
	final TextView view;
	final File file;

	LoadTextTask(CloudBookmark bookmark, File f, TextView textView) {
		this.bookmark = bookmark;
		this.file = f;
		this.view = textView;
	}

	@Override
	public void run() {

		try {

			String content = TextUtils.loadTextFile(file);
			bookmark.mTextRef = new WeakReference<String>(content);

			/** присовываем */
			new Handler(Looper.getMainLooper()).post(new SetTextTask(this, content));

		} catch (Throwable t) {
		}

	}
}
