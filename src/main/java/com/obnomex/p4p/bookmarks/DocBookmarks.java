/*
 * Holds one document's bookmarks in memory: a list of bookmarks, the set of pages with a bookmark
 * that is not a screen cut, and one list per supported type char. Its put and remove methods ask
 * BookmarksManager to write or delete files, then update these collections, and most of them call
 * manager.save afterwards.
 */
package com.obnomex.p4p.bookmarks;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class DocBookmarks {

	BookmarksManager manager;
	int groupId;
	int issueId;
	Date releaseDate;

	HashSet<Integer> bookmarkedPages = new HashSet<Integer>();
	LinkedList<Bookmark> bookmarks = new LinkedList<Bookmark>();
	
	/**
	 * The constructor creates an empty list for each type known when it runs, so
	 * getBookmarksByType returns null for any other char.
	 */
	Hashtable<Character, LinkedList<Bookmark>> bookmarksByType = new Hashtable<Character, LinkedList<Bookmark>>();	

	public DocBookmarks(BookmarksManager manager, int groupId, int issueId,
			Date releaseDate) {
		this.manager = manager;
		this.groupId = groupId;
		this.issueId = issueId;
		this.releaseDate = releaseDate;
		
		char[] supportedTypes = BookmarksManager.getSupportedBookmarkTypes(); 
		
		for(int i = 0; i < supportedTypes.length; i++){
			bookmarksByType.put(supportedTypes[i], new LinkedList<Bookmark>());
		}
	}

	/**
	 * Inserts at the front, whereas putBookmark appends at the end.
	 */
	public void addBookmark(Bookmark bm) {
		if( !bm.isScreenCut() )
			bookmarkedPages.add( bm.getPageIdx() );
		bookmarks.add( 0, bm );
		manager.save();
	}

	public Bookmark getBookmarkById(char type, int id) {
		List<Bookmark> bms = getBookmarksByType(type);
		
		if(bms == null)
			return null;
		
		for( Bookmark bm: bms ){
			if(bm.getId() == id)
				return bm;
		}
		return null;
	}

	public List<Bookmark> getBookmarks() {
		return bookmarks;
	}
	
	public List<Bookmark> getBookmarksByType(char type){
		return bookmarksByType.get(type);
	}

	/**
	 * Returns null rather than an empty list when no bookmark is on that page; screen cuts are
	 * included.
	 */
	public List<Bookmark> getBookmarksForPage(int pageToCheck) {
		List<Bookmark> result = new ArrayList<Bookmark>();
		for( Bookmark bm: bookmarks ){
			if(bm.getPageIdx() == pageToCheck)
				result.add( bm );
		}
		return result.isEmpty() ? null : result;
	}

	public int getGroupId() {
		return groupId;
	}

	public int getIssueId() {
		return issueId;
	}

	public Date getReleaseDate() {
		return releaseDate;
	}

	public boolean hasBookmark(char type, int id) {
		return getBookmarkById(type, id) != null;
	}

	public Bookmark putBookmark(Bitmap bmapToStore, int bmPage) {
		Bookmark bm = manager.putBookmark( bmapToStore, groupId, issueId,
				releaseDate.getTime(), bmPage );
		// A null result from the manager, which means the write failed, leaves the lists
		// unchanged.
		if( bm != null ){
			bookmarkedPages.add( bmPage );
			bookmarks.add( bm );
			manager.save();
			return bm;
		} else {
			return null;
		}
	}

	/**
	 * Puts a new screencut bookmark
	 * 
	 * @param bmapToStore
	 *            - bitmap of this screencut (it might be scaled to ensure it
	 *            size will be less than into settings)
	 * @param bmPage
	 *            - page this bookmark applied to.
	 * */
	public Bookmark putScreenCutBookmark(Bitmap bmapToStore, int bmPage) {
		Bookmark bm = manager.putScreenCut( bmapToStore, groupId, issueId,
				releaseDate.getTime(), bmPage );
		if( bm != null ){
			bookmarks.add( bm );
			manager.save();
			return bm;
		} else {
			return null;
		}
	}
	
	/**
	 * Clears the page from the set, then deletes the file and the entry for each bookmark on that
	 * page that is not a screen cut; screen cuts on the page stay.
	 */
	public void removeBookmark(int bookmarkPage) {
		bookmarkedPages.remove( bookmarkPage );
		Iterator<Bookmark> it = bookmarks.iterator();
		Bookmark bm = null;
		while (it.hasNext()) {
			bm = it.next();
			if( bm.getPageIdx() == bookmarkPage && !bm.isScreenCut() ) {
				manager.removeBookmark( bm );
				it.remove();
			}
		}
		manager.save();
	}

	/**
	 * Deletes the file only; the bookmark stays in this object's lists.
	 */
	public void removeFromManager(Bookmark bm) {
		manager.removeBookmark( bm );
		manager.save();
	}
	
	public boolean hasBookmark(int pageToCheck) {
		return bookmarkedPages.contains( pageToCheck );
	}

	/**
	 * 
	 * @param bm 
	 * 			valid bookmark to put
	 * @param bmId 
	 * 			bookmark id
	 * @param bmPage 
	 * 			page this bookmark was made on
	 * 
	 * */

	public void putBookmark(Bookmark bm, int bmId,	int bmPage) {
					
		// The manager throws for '.' or unregistered types before the list is touched, but a
		// failed file write is not reported, so the bookmark is still listed.
		manager.putCustomBookmark( bm, bmId, groupId,
				issueId, releaseDate.getTime(), bmPage );
		bookmarksByType.get(bm.getType()).add(bm);
		
	}

	public void removeBookmark(Bookmark bm) {
		removeFromManager( bm );
		bookmarks.remove(bm);
		if( !bm.isScreenCut() )
			bookmarkedPages.remove( bm.getPageIdx() );
		bookmarksByType.get(bm.getType()).remove(bm);
	}

}
