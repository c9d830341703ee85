/*
 * Keeps bookmarks as files in one directory, one file per bookmark, with names that encode group,
 * document, release value and page in base 36 after a leading type char. init creates the shared
 * instance and its directory. loadData scans the whole directory into a flat list and a
 * per-document map, while loadDocData scans only one document's files. The put methods write files
 * and scale down large bitmaps, DocBookmarks keeps its own lists in step with them, and
 * markRecentlyUsed limits how many bookmark bitmaps stay loaded. Custom types must be registered
 * before getSupportedBookmarkTypes first runs, because it caches its result.
 */
package com.obnomex.p4p.bookmarks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import com.obnomex.p4p.AppState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class BookmarksManager {
	
	public final static char BASIC_BOOKMARK_TYPE = '.';
	private final static int MAX_LOADED_BITMAP_COUNT = 20;
	
	protected BookmarksManager() {
	}
	
	/**
	 * Solves newW*newH*bytesPerPix = maxMemPerBitmap with newH/newW = h/w, which gives newW =
	 * sqrt(max*w/(bpp*h)). Example: 800x600 at 4 bytes with a 204800 limit gives a scale of
	 * 261.28, so the result is 261x196, about 204624 bytes.
	 */
	static Point computeScaledSize(double w, double h, int bytesPerPix,
			int maxMemPerBitmap) {

		// new width keeping the aspect ratio, so that
		// newW * newH * bytesPerPix fits into maxMemPerBitmap
		double scale = Math
				.sqrt((maxMemPerBitmap * w) / (bytesPerPix * h));

		int newW = (int) Math.round(scale);

		// new height from the same aspect ratio
		int newH = (int) Math.round(h * scale / w);

		return new Point(newW, newH);
	}
	
	/**
	 * Maps a type char, which becomes the first char of file names, to a class that createBookmark
	 * builds through its (File, BookmarksManager) constructor. A repeated char replaces the
	 * earlier class, and '.' is refused because it stands for BasicBookmark.
	 */
	public static void addCustomBookmarkSupport(char type, Class<? extends Bookmark> bmClass){
		
		if(type == BookmarksManager.BASIC_BOOKMARK_TYPE)
			throw new IllegalArgumentException("'"+type+"' is restricted type, already supported!");
		
		mCustomTypes.put(type, bmClass);
		
	}
	
	/**
	 * Uses the same fields as genFileName plus the id, with the type char placed directly before
	 * the group. For example, type 'x', group 5, doc 40, release 100, page 3 and id 7 give
	 * "x5_14_2s_3_7".
	 */
	public static String genCustomFileName(char type, int bmId, int groupId, int docId, long releaseDate, int bmPage) {
		return String.format("%1$s%2$s_%3$s_%4$s_%5$s_%6$s",
				type,
				Integer.toString(groupId, 36),
				Integer.toString(docId, 36),
				Long.toString(releaseDate, 36),
				Integer.toString(bmPage, 36),
				Integer.toString(bmId, 36) );
	}
	
	/**
	 * Joins base-36 fields with '_' after the basic type char, so group 5, doc 40, release 100 and
	 * page 3 give ".5_14_2s_3".
	 */
	public static String genFileName(int groupId, int docId, long releaseDate, int bmPage) {
		return String.format(".%1$s_%2$s_%3$s_%4$s",
				Integer.toString(groupId, 36),
				Integer.toString(docId, 36),
				Long.toString(releaseDate, 36),
				Integer.toString(bmPage, 36) );
	}
	
	/**
	 * Ends with '_' because the fourth field is empty, for example ".5_14_2s_", so it matches that
	 * document's genFileName results for every page.
	 */
	public static String genFileNamePreffixForDoc(int groupId, int docId, long releaseDate) {
		return String.format(".%1$s_%2$s_%3$s_%4$s",
				Integer.toString(groupId, 36),
				Integer.toString(docId, 36),
				Long.toString(releaseDate, 36),
				"");
	}

	public static String genScreenCutFileName(int groupId, int docId, long releaseDate, int bmPage) {
		// Shifts milliseconds right by 10, giving units of 1024 ms, and appends the value as a
		// fifth field so repeated cuts of one page get different names unless two fall in the same
		// unit.
		int timeStamp = (int)(System.currentTimeMillis() >> 10 & 0xffffffff);
		return String.format(".%1$s_%2$s_%3$s_%4$s_%5$s",
				Integer.toString(groupId, 36),
				Integer.toString(docId, 36),
				Long.toString(releaseDate, 36),
				Integer.toString(bmPage, 36),
				Integer.toString(timeStamp, 36)	);

	}

	/**
	 * Returns null until init runs, and each init call replaces the instance.
	 */
	public static BookmarksManager get() {
		return singleton;
	}

	/**
	 * Swaps the leading char of prefix for each supported type. For example, ".5_14_2s_" with
	 * custom type 'x' gives ".5_14_2s_" and "x5_14_2s_"; entries after the first follow Hashtable
	 * enumeration order.
	 */
	public static String[] getPossiblePreffixesForDocBookmarks(String prefix) {

		// drop 1st type symbol and add all supported bookmark types
		String[] pfxs = new String[ getSupportedBookmarkTypes().length ];
			
		for (int i = 0; i < pfxs.length; i++) {
			pfxs[i] = getSupportedBookmarkTypes()[i] + prefix.substring( 1 );
		}
		return pfxs;
	}	
		
			
	/**
	 * Built once, with '.' first and then each registered custom type, so types added by
	 * addCustomBookmarkSupport after the first call are missing from the cached array.
	 */
	public static char[] getSupportedBookmarkTypes(){
		if(mSupportedTypes == null){
			mSupportedTypes = new char[ mCustomTypes.size() + 1 ];
			mSupportedTypes[0] = BookmarksManager.BASIC_BOOKMARK_TYPE;
			
			Enumeration<Character> types = mCustomTypes.keys();
			
			for(int i = 1; types.hasMoreElements(); i++){
				mSupportedTypes[i] = types.nextElement();
			}
		}
		return mSupportedTypes;
	}
	/**
	 * Uses the app's external files directory, a ".bookmarks" subfolder and a limit of 200 KiB per
	 * stored bitmap.
	 */
	public static boolean init(Context ctx) {
		return init(ctx.getExternalFilesDir(null), ".bookmarks", 200 * 1024);
	}
	
	public static boolean init(File externalFilesDir,
			String dir, int maxMemPerBitmap) {

		singleton = new BookmarksManager();
		return singleton.initInternal(externalFilesDir, dir, maxMemPerBitmap);
	}
	
	// custom bookmark type char -> bookmark class
	protected static Hashtable<Character, Class<? extends Bookmark>> mCustomTypes = new Hashtable<Character, Class<? extends Bookmark>>();
	
	protected static BookmarksManager singleton;
	

	protected File mDir;
	protected int mMaxMemPerBitmap;


	/**
	 * Filled by loadData with the newest file first; getAllBookmarks returns this same list, so
	 * callers see and change it directly.
	 */
	protected Vector<Bookmark> mBookmarks;

	/**
	 * Keyed by issue id only, so documents from different groups that share an id share one entry.
	 */
	protected HashMap<Integer, DocBookmarks> mBookmarksByDoc;
	private static char[] mSupportedTypes;
	/**
	 * Holds at most MAX_LOADED_BITMAP_COUNT (20) entries. A bookmark already in the list just
	 * moves to the front, while a new one that makes the list 21 long evicts the least recent
	 * entry and frees that entry's bitmap.
	 */
	synchronized void markRecentlyUsed(Bookmark bm){
			
		// add this bm to the top of list
		boolean isExisted = mList.remove( bm );
		mList.addFirst( bm );
		if( !isExisted && mList.size() > MAX_LOADED_BITMAP_COUNT ){
			// last !
			final Bookmark lastBm = mList.removeLast();
			// free bitmap for this bm!
			lastBm.freeBitmap();
		}
	}
	// recently used bookmarks, most recent first
	private LinkedList<Bookmark> mList = new LinkedList<Bookmark>();
	
	/**
	 * The first char of the file name picks the class. An unregistered char, a class without a
	 * public (File, BookmarksManager) constructor, or any failure during construction returns
	 * null, and callers skip null results.
	 */
	protected Bookmark createBookmark(File f){
		
		try {
			
			char type = f.getName().charAt( 0 );			
			if(type == BookmarksManager.BASIC_BOOKMARK_TYPE){
				return new BasicBookmark(f, this);
				
			}
			else{
				
				Class<? extends Bookmark> bmClass = mCustomTypes.get(type);
				Constructor<? extends Bookmark> ctor = 
				bmClass.getConstructor(File.class, BookmarksManager.class);
				
				return ctor.newInstance(f, this);				
			}
		}catch (Throwable t) {
			return null;
		}
	}
	public List<Bookmark> getAllBookmarks() {
		return mBookmarks;
	}
	
	public Map<Integer, DocBookmarks> getAllBookmarksByDocId() {
		return mBookmarksByDoc;
	}

	public DocBookmarks getBookmarksByDocId(int docId) {
		return mBookmarksByDoc.get(docId);
	}

	/**
	 * Returns false only when the directory is missing and mkdirs fails.
	 */
	public boolean initInternal(File externalFilesDir, 
			String dir, int maxMemPerBitmap) {

		mMaxMemPerBitmap = maxMemPerBitmap;

		mDir = new File(externalFilesDir, dir);
		if (!mDir.exists()) {
			return mDir.mkdirs();
		}

		return true;
	}

	public boolean loadData() {
		return loadData( null );
	}

	/**
	 * Parses group, doc and release from the prefix (".5_14_2s_" splits into "5", "14", "2s") into
	 * a new DocBookmarks, then matches files against the prefix under every supported type char.
	 * Any parse or listing failure returns null.
	 */
	public DocBookmarks loadDocData(final String prefix) {
		try {
			// drop 1st type symbol!
			String[] tmp = prefix.substring( 1 ).split( "_" );
			int groupId = Integer.parseInt( tmp[0], 36 );
			int docId = Integer.parseInt( tmp[1], 36 );
			long releaseDate = Long.parseLong( tmp[2], 36 );

			DocBookmarks docBMs = new DocBookmarks( this, groupId, docId, new Date( releaseDate ) );

			final String[] pfxs = getPossiblePreffixesForDocBookmarks( prefix );

			File[] fs = mDir.listFiles( new FilenameFilter() {

				@Override
				public boolean accept(File dir, String filename) {

					for (int i = 0; i < pfxs.length; i++) {
						if( filename.startsWith( pfxs[i] ) )
							return true;
					}
					return false;
				}
			} );

			for (int i = 0; i < fs.length; i++) {

				Bookmark bm = createBookmark( fs[i] );

				if( bm == null ) continue;

				// Basic bookmarks go into the plain list and, unless they are screen cuts, mark
				// their page; bookmarks of other types go into the list for their type char.
				if(bm.getType() == BookmarksManager.BASIC_BOOKMARK_TYPE){
					docBMs.bookmarks.add( bm );
					if( !bm.isScreenCut() ) {
						docBMs.bookmarkedPages
								.add( bm.getPageIdx() );
					}
				}
				else{
					docBMs.bookmarksByType.get( bm.getType() ).add(bm);
				}
			}
			return docBMs;
		} catch (Throwable e) {
			return null;
		}

	}


	/**
	 * Creates a bookmark and stores it in file.
	 * 
	 * @param bmapToStore
	 *            If null, the file will be created without actual writing to
	 *            it.
	 * */
	public Bookmark putBookmark(Bitmap bmapToStore, String fileName) {
		FileOutputStream fos = null;
		
		try {
			File file = new File(mDir, fileName);

			// Without a bitmap, an empty file is created if absent; fos stays null on this path,
			// so the close in finally fails and that failure is ignored.
			if (bmapToStore == null) {
				if (!file.exists())
					file.createNewFile();
				return new BasicBookmark(file, this);
			}

			fos = new FileOutputStream(file);

			// Test size of input bitmap
			final int memSize = bmapToStore.getWidth() * bmapToStore.getHeight()
					* 4;

			if (memSize > mMaxMemPerBitmap) {
				// incoming bitmap is too large
				// recompute its size
				Point newSz = computeScaledSize(bmapToStore.getWidth(),
						bmapToStore.getHeight(), 4, mMaxMemPerBitmap);

				bmapToStore = Bitmap.createScaledBitmap(bmapToStore,
						newSz.x, newSz.y, true);
			}

			// Writes PNG data into the file opened above; any failure along the way returns null.
			bmapToStore
					.compress(Bitmap.CompressFormat.PNG, 100, fos);
			return new BasicBookmark(file, this);
		} catch (Throwable t) {
			return null;
		} finally {
			try {
				fos.close();
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Creates a custom bookmark and stores it in file.
	 * 
	 * @param bm
	 *            - valid new Bookmark instance
	 * */	
	public void putCustomBookmark(Bookmark bm, int bmId, int groupId, int docId, long releaseDate, int bmPage) {
		
		
		// Refuses '.' and unregistered types before anything is written.
		if(bm.getType() == BookmarksManager.BASIC_BOOKMARK_TYPE)
			throw new IllegalArgumentException("'"+bm.getType()+"' is BasicBookmark which should be added by putBookmark( Bitmap... ) methods");
		
		if(!mCustomTypes.containsKey(bm.getType()))
			throw new IllegalStateException("'" + bm.getType() + "' was not added as custom Bookmark type in setupConfig!");
		    		
		
		bm.mId = bmId;
		
		File file = new File(mDir, genCustomFileName(bm.getType(), bmId, groupId, docId, releaseDate, bmPage));
		
		// This holds for genCustomFileName output, because that name starts with the type char.
		if(file.getName().charAt( 0 ) != bm.getType()){
			throw new IllegalArgumentException("Generated file name for custom bookmark must start with a 'type' char");
		}
		
		
		// Errors from saveToFile are printed and not passed on to the caller.
		try {	
		  bm.saveToFile(file);			
		}catch(Throwable e){
			e.printStackTrace();
		}			
	}

	public Bookmark putBookmark(Bitmap bmapToStore, int groupId, int docId,
					long releaseDate, int bmPage) {

		String fileName = genFileName( groupId, docId, releaseDate,
				bmPage );
		
		return putBookmark(bmapToStore, fileName);
	}
	
	public Bookmark putScreenCut(Bitmap bmapToStore, int groupId, int docId, long releaseDate, int bmPage) {
		String fileName = genScreenCutFileName( groupId, docId, releaseDate,
				bmPage );
		Bookmark newBm = putBookmark( bmapToStore, fileName );
		if( newBm != null ){
			// Sets the screen-cut flag only on the returned object.
			newBm.mIsScreenCut = true;
		}
		return newBm;
	}

	/**
	 * Deletes only the file; the bookmark stays in mBookmarks and in any DocBookmarks lists.
	 */
	public boolean removeBookmark(Bookmark bm) {
		try {
			return bm.mFile.delete();
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Drops the bookmark from the flat list only and leaves its file in place.
	 */
	public boolean removeBookmarkFromList(Bookmark bm) {
		try {
			return mBookmarks.remove(bm);
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Removes each bookmark from the flat list, deletes its file, then drops the map entry;
	 * returns false when docId has no entry.
	 */
	public boolean removeBookmarksForDoc(int docId) {
		DocBookmarks docBm = mBookmarksByDoc.get(docId);
		if (docBm == null)
			return false;

		for (Bookmark bookmark : docBm.getBookmarks()) {
			mBookmarks.remove(bookmark);
			removeBookmark(bookmark);
		}
		mBookmarksByDoc.remove(docId);

		return true;
	}

	/**
	 * Rebuilds both collections from scratch. The sort puts the newest modification first, so
	 * mBookmarks is newest first, but addBookmark inserts at the front, so each document's list
	 * ends up oldest first: times 3, 2, 1 give [3,2,1] and [1,2,3]. A null directory listing
	 * reaches the catch and returns false.
	 */
	public boolean loadData(AppState state) {
		try {
			mBookmarks = new Vector<Bookmark>();
			mBookmarksByDoc = new HashMap<Integer, DocBookmarks>();
			final File[] bms = mDir.listFiles();
			// order by date desc.
			Arrays.sort(bms, new Comparator<File>() {

				@Override
				public int compare(File f1, File f2) {
					Long t1 = f2.lastModified();
					return t1.compareTo(f1.lastModified());
				}
			});

			for (int i = 0; i < bms.length; i++) {
				Bookmark bm = createBookmark( bms[i] );
				if( bm == null ) continue;
				mBookmarks.add( bm );
				DocBookmarks docBookmarks = mBookmarksByDoc.get( bm.getIssueId() );
				if( docBookmarks == null ){
					docBookmarks = new DocBookmarks( this, bm.getGroupId(),
							bm.getIssueId(), bm.getReleaseDate() );
					mBookmarksByDoc.put( bm.getIssueId(), docBookmarks );
				}
				docBookmarks.addBookmark( bm );
			}
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Does nothing; DocBookmarks calls it after most changes.
	 */
	public void save() {
	}

}
