/*
 * Replaces each DocBookmarks operation with one that keeps nothing: store calls return null, add
 * and remove calls are ignored, and page checks report no bookmarks.
 */
package com.obnomex.p4p.bookmarks;

import android.graphics.Bitmap;

import java.util.List;

public class DocBookmarksDisabled extends DocBookmarks {

	public DocBookmarksDisabled() {
		super( null, -1, -1, null );
	}

	@Override
	public Bookmark putBookmark(Bitmap bmapToStore, int bmPage) {
		return null;
	}

	@Override
	public Bookmark putScreenCutBookmark(Bitmap bmapToStore, int bmPage) {
		return null;
	}

	@Override
	public void putBookmark(Bookmark bm, int bmId, int bmPage) {
	}

	@Override
	public void addBookmark(Bookmark bm) {
	}

	@Override
	public List<Bookmark> getBookmarks() {
		// Returns the inherited list as is; no method here changes it.
		return bookmarks;
	}

	@Override
	public List<Bookmark> getBookmarksForPage(int pageToCheck) {
		// Null rather than an empty list, so callers must check before iterating.
		return null;
	}

	@Override
	public void removeBookmark(int bookmarkPage) {
	}

	@Override
	public void removeFromManager(Bookmark bm) {
	}

	@Override
	public boolean hasBookmark(int pageToCheck) {
		return false;
	}

}
