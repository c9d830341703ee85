/*
 * Turns PDF pages into bitmap tiles on two background threads and keeps them in an LRU memory
 * cache sized in bytes. Request methods look a tile up by key. On a miss with a listener they
 * queue a new tile: disk-cached thumbnails and gallery images go to DiskThread, and everything
 * else goes to the priority queue that RenderThread reads. Both queues are ordered by priority and
 * merge the listeners of queued tiles that share a key. Tiles put themselves into the memory cache
 * once they render or load, and they notify listeners through onTileAvailable. Large pages use
 * CompoundTile, which splits the page into fragments and renders the fragments covering the
 * visible rect first.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES10;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.collection.LruCache;

import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReader;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfTile;
import com.obnomex.pdf.PdfTileDiskCache;
import com.obnomex.pdf.PdfTileFileListener;
import com.obnomex.pdf.PdfTileListener;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

public class PdfTileManager {

	public static final String TAG = "PdfTileManager";
	
	/**
	 * Queue priorities, where a higher value is taken first by getNextTileToRender. getTileKey
	 * folds FIT into FIT_CURRENT and LARGE_HIGH into LARGE, so each pair shares cache keys.
	 */
	protected static final int TILE_PRIO_THUMB = 0;
	protected static final int TILE_PRIO_FIT = 1;
	protected static final int TILE_PRIO_LARGE = 2;
	protected static final int TILE_PRIO_LARGE_HIGH = 3;
	protected static final int TILE_PRIO_RENDER_TO_FILE = 4;
	protected static final int TILE_PRIO_FIT_CURRENT = 5;
	protected static final int TILE_PRIO_GALLERY_IMG = 6;
	
	/**
	 * Return codes of Tile.render. RenderThread acts only on RENDER_DONE_HIGH_PART, which puts the
	 * tile back into the queue for its remaining work.
	 */
	protected final static int RENDER_DISCARDED = -1;
	protected final static int RENDER_DONE = 0;
	protected final static int RENDER_DONE_HIGH_PART = 1;
	protected final static int RENDER_ALLOC_ERROR = -2;
	protected final static int RENDER_ERROR = -3;
	
	protected RenderThread mRenderThread;
	protected DiskThread mDiskThread;
	
	protected File mPdfDir;
	
	/**
	 * Memory cache keyed by getTileKey or getFileImgTileKey. Its capacity is counted in bytes
	 * because sizeOf returns each tile's getMemSize.
	 */
	protected LruCache<Long,Tile> mCache;
	protected Tile mNewestTileInCache;
	
	protected PdfTileDiskCache mDiskCache;
	/**
	 * Two-slot ring of the most recently selected raw pages, written by setRawPageSelected. The
	 * counter is the slot written next and flips between 0 and 1.
	 */
	protected int mCurrSelectedRawPageIdx[] = new int[] { -1, -1};
	protected int mCurrSelectedRawPageIdxCounter = 0; 
	
	protected int mMaxCacheSizeBytes;
	protected int mMaxLargeTileSizeBytes;
	protected int mBytesPerpixel = 4;
	
	/**
	 * Set only inside getMaxTexWidthHeight, as the pdfMaxZoomPageWidth resource times the
	 * horizontal dpi. It stays 0 until that method computes the screen-based limit.
	 */
	private float MAX_ZOOM_WIDTH_PX;
	
	int glQueryResult[] = new int[1];
	/**
	 * Cached texture side limit. A value of 1 or less means it is not known yet, so
	 * getMaxTexWidthHeight computes it again.
	 */
	protected int mGLMaxLargeTileWidthHeight;
	
	protected DisplayMetrics mDm = null;
	
	/**
	 * Render queue, kept sorted by descending priority by putInQueue and accessed through methods
	 * synchronized on the manager.
	 */
	protected ArrayList<Tile> mTileQueue = new ArrayList<Tile>(); 
	
	/**
	 * The large-tile limit may be at most half the cache budget; for example, a 32 MB cache
	 * accepts up to 16 MB. Both worker threads start here and loop until destroy shuts them down.
	 */
	public PdfTileManager(File pdfDir, int maxCacheSizeBytes, int maxLargeTileSizeBytes) {
		super();
		
		if(maxLargeTileSizeBytes > (maxCacheSizeBytes >> 1)){
			throw new IllegalArgumentException("LargeTileSize too big: "+maxLargeTileSizeBytes);
		}
		
		// The display metrics are read through the reader activity, so it must be reachable when
		// the manager is built.
		PdfReaderActivity.get().getWindowManager().getDefaultDisplay().getMetrics(mDm = new DisplayMetrics());
	
		// Fragment width is the shorter screen side capped at 1024: 1080x1920 gives 1024 and
		// 720x1280 gives 720. It is a static field read by every CompoundTile built later.
		PdfReader.MAX_LARGE_TILE_FRAGMENT_WIDTH = Math.min(mDm.widthPixels,mDm.heightPixels);
		PdfReader.MAX_LARGE_TILE_FRAGMENT_WIDTH = Math.min(PdfReader.MAX_LARGE_TILE_FRAGMENT_WIDTH,1024);
		Log.i(TAG,"Large Compund Tile Size: "+PdfReader.MAX_LARGE_TILE_FRAGMENT_WIDTH);

		mMaxCacheSizeBytes = maxCacheSizeBytes;
		mMaxLargeTileSizeBytes = maxLargeTileSizeBytes;
		
		mPdfDir = pdfDir;
		mDiskCache = PdfTileDiskCache.getInstance(mPdfDir);

		// A non-thumb tile that is evicted or replaced is only flagged as discarded, so a pending
		// render of it returns early; its bitmap is not recycled here.
		mCache = new LruCache<Long, PdfTileManager.Tile>(maxCacheSizeBytes) {
			@Override
			protected int sizeOf(Long key, Tile value) {
				return value.getMemSize();
			}

			@Override
			protected void entryRemoved(boolean evicted, Long key, Tile oldValue,
					Tile newValue) {
				if (!oldValue.isThumb()) {
					oldValue.discard();
				}
			}
		};
		
		mRenderThread = new RenderThread();
		mDiskThread = new DiskThread();
	}
	
	/*
	 * utility/internal
	 */
	private Point calcTileBitmapSize(double wFitPage,double hFitPage) {
		int maxBytes = Math.min(mMaxLargeTileSizeBytes, (64*1024*1024)); //max 64MB
		if(wFitPage > hFitPage){
			maxBytes += maxBytes; //double tile size if landscape
		}
		//preserve ratio
		double sizeFit = wFitPage*hFitPage;
		if(sizeFit*mBytesPerpixel > maxBytes){
			double s = Math.sqrt(((double)maxBytes)*wFitPage / ((double)mBytesPerpixel*hFitPage) );
			hFitPage = hFitPage * s / wFitPage;
			wFitPage = s;
			
			if(wFitPage > hFitPage && wFitPage > 2f*MAX_ZOOM_WIDTH_PX ){
				hFitPage = (hFitPage*MAX_ZOOM_WIDTH_PX*2f)/wFitPage;
				wFitPage = 2f*MAX_ZOOM_WIDTH_PX;
			} else {
				if(hFitPage > wFitPage && wFitPage > MAX_ZOOM_WIDTH_PX ){
					hFitPage = (hFitPage*MAX_ZOOM_WIDTH_PX)/wFitPage;
					wFitPage = MAX_ZOOM_WIDTH_PX;
				}
			}
			
		}
		Point p = new Point( (int)Math.round(wFitPage), (int)Math.round(hFitPage) );
		return p;
	}
	
	/**
	 * Scales w and h down, keeping the aspect ratio, until w*h*4 fits maxBytes, then caps the
	 * longer side at the texture limit. With 16,000,000 bytes, 2000x4000 needs 32 MB: s =
	 * sqrt(16e6*2000/(4*4000)) ≈ 1414, giving about 1414x2828.
	 */
	private Point getMaxBitmapSize(double wFitPage,double hFitPage,int maxBytes) {
		double s;
		double sizeFit = wFitPage*hFitPage;
		if(sizeFit*mBytesPerpixel > maxBytes){
			s = Math.sqrt(((double)maxBytes)*wFitPage / ((double)mBytesPerpixel*hFitPage) );
			hFitPage = hFitPage * s / wFitPage;
			wFitPage = s;
		}
		//check gl max
		if( wFitPage > hFitPage ){ //w size larger
			if( wFitPage > getMaxTexWidthHeight()){
				hFitPage = (hFitPage*getMaxTexWidthHeight())/wFitPage;
				wFitPage = getMaxTexWidthHeight();
			}
		}
		if( hFitPage > wFitPage ){ //height larger
			if( hFitPage > getMaxTexWidthHeight()){
				wFitPage = (wFitPage*getMaxTexWidthHeight())/hFitPage;
				hFitPage = getMaxTexWidthHeight();
			}
		}
		return new Point((int)Math.round(wFitPage), (int)Math.round(hFitPage));
	}
	
	private int getPageCount(){
		return PdfReaderActivity.get().getAllPdfRawPages().length;
	}
	
	/**
	 * Any failed lookup, such as an index outside the page array, yields null.
	 */
	private PdfRawPage getPdfRawPage(int rawPageIdx){
		try{
			return PdfReaderActivity.get().getAllPdfRawPages()[rawPageIdx];
		} catch( Throwable t){
			//page not available, callers handle null
		}
		return null;
	}
	
	/**
	 * True when a full-size bitmap would exceed the large-tile byte budget or either side exceeds
	 * the texture limit.
	 */
	private boolean tileSizeTooLarge(int tileW,int tileH){
		int tileBytes = tileW*tileH*mBytesPerpixel;
		return tileBytes > mMaxLargeTileSizeBytes || tileW > getMaxTexWidthHeight() || tileH > getMaxTexWidthHeight() ;
	}
	
	/*
	 * public
	 */
	
	public float calcOptimalZoomFactor(float docPageWidthPx,float docPageHeightPx,float maxZoomFactor){
		// Largest zoom whose rendered page fits the large-tile budget (doubled for landscape),
		// never above maxZoomFactor. With 16,000,000 bytes and a 1000x1400 page: s =
		// sqrt(16e6*1000/(4*1400)) ≈ 1690 px, so the zoom is min(maxZoomFactor, 1.69).
		float maxBytes = (float)mMaxLargeTileSizeBytes;
		float maxZoom = maxZoomFactor;
		if(docPageWidthPx > docPageHeightPx){
			maxBytes = maxBytes*2f; //double tile size if landscape
		}
		float s = (float)Math.sqrt(maxBytes*docPageWidthPx / (mBytesPerpixel*docPageHeightPx) );
		maxZoom = Math.min(maxZoom, s / docPageWidthPx);
		return maxZoom;
	}
	
	/**
	 * Stops both threads before evicting. evictAll runs entryRemoved, which flags each cached
	 * non-thumb tile as discarded. The cache reference is cleared afterwards, so the manager
	 * cannot serve requests.
	 */
	public void destroy(){
		mRenderThread.shutdown();
		mDiskThread.shutdown();
		mRenderThread = null;
		mDiskThread = null;
		mNewestTileInCache = null;
		mCache.evictAll();
		mCache = null;
	}
	
	public PdfTileDiskCache getDiskCache(){
		return mDiskCache;
	}
	
	/**
	 * Puts the path's hash in the upper 32 bits, with w shifted left by 16 and h in the low bits.
	 */
	protected Long getFileImgTileKey(String fileName,long pageIdx,long w,long h) {
		return (((long)fileName.hashCode()) << 32) | (w << 16) | h;
	}
	
	public int getMaxTexWidthHeight(){
		// Once a GL query has succeeded, the cached limit is returned. Otherwise a screen-based
		// limit is computed on each call, and that computation also sets MAX_ZOOM_WIDTH_PX.
		if( mGLMaxLargeTileWidthHeight > 1){
			return mGLMaxLargeTileWidthHeight;
		}
		PdfReaderActivity.get().getWindowManager().getDefaultDisplay().getMetrics(mDm = new DisplayMetrics());
		MAX_ZOOM_WIDTH_PX = (float)PdfReaderActivity.get().getResources().getInteger(R.integer.pdfMaxZoomPageWidth) * mDm.xdpi;
		//50% over the larger screen side
		int result = Math.max(mDm.widthPixels, mDm.heightPixels);
		// Examples: 1080x1920 gives 1920+960 = 2880, which is kept. 1440x2560 gives 3840, which
		// drops to 3072. 1600x3200 has a side of at least 3072, so it becomes 3200+200 = 3400.
		result = result + (result>>1);
		//cap to 3072 unless the screen itself is at least that large
		if(result > 3072 && (3072 <= mDm.widthPixels || 3072 <= mDm.heightPixels) ){ 
			result = Math.max(mDm.widthPixels, mDm.heightPixels);
			result = result + (result >> 4);
		} else {
			if(result > 3072 && (3072 > mDm.widthPixels && 3072 > mDm.heightPixels) ){ 
				result = 3072;
			}	
		}
		// Older API levels skip the GL query and keep the screen-based value without caching it.
		if(Build.VERSION.SDK_INT < 13) return result;
		try{
			// A reported value below 1 falls back to the screen-based value, and it stays
			// uncached.
			GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, glQueryResult, 0);
			mGLMaxLargeTileWidthHeight = glQueryResult[0];
			if(mGLMaxLargeTileWidthHeight < 1){
				return result;
			}
			// Large GL limits are cut to the screen-based value, so 8192 on a 1080x1920 screen
			// becomes 2880. Limits of 2048 or less are kept as reported.
			if(mGLMaxLargeTileWidthHeight > result && mGLMaxLargeTileWidthHeight > 2048){
				mGLMaxLargeTileWidthHeight = result;
			}
			return mGLMaxLargeTileWidthHeight;
		} catch(Throwable t){
			Log.e(TAG, "Failed to get GL_MAX_TEXTURE_SIZE",t);
		}
		return result;
	}
	
	/**
	 * Scans for the highest priority. The strict comparison keeps the earliest tile among equals,
	 * and putInQueue places those newest-first.
	 */
	protected synchronized Tile getNextTileToRender(){
		if(mTileQueue.isEmpty()){
			return null;
		}
		int hi = mTileQueue.get(0).getPrio();
		int idx = 0;
		for(int i=0;i<mTileQueue.size();i++){
			if( mTileQueue.get(i).getPrio() > hi ){
				hi = mTileQueue.get(i).getPrio();
				idx = i;
			}
		}
		
		return mTileQueue.remove(idx);
	}
	
	/**
	 * Packs h into bits 16-31, w into bits 32-47 and the priority into bits 48 and up, with
	 * pageIdx or-ed into the low bits. A value of 65536 or more spills into the next slot.
	 * Example: page 3 with TILE_PRIO_FIT at 800x1200 uses priority 5 and yields
	 * (5<<48)|(800<<32)|(1200<<16)|3.
	 */
	protected Long getTileKey(long pageIdx,long prio,long w,long h){
		long combPrio = prio;
		//fit tiles share one key, as do both large prios
		if(combPrio==TILE_PRIO_FIT) combPrio = TILE_PRIO_FIT_CURRENT;
		if(combPrio==TILE_PRIO_LARGE_HIGH) combPrio = TILE_PRIO_LARGE; 
		long result = pageIdx | ( (combPrio << 48) | (w << 32) | (h << 16) );
		return result;
	}
	
	protected boolean isRawPageSelected(int rawPageIdx){
		return mCurrSelectedRawPageIdx[0] == rawPageIdx || mCurrSelectedRawPageIdx[1] == rawPageIdx;
	}
	
	/**
	 * Replaces any queued tile with the same key, carrying its listeners over. The new tile is
	 * inserted before the first entry of equal or lower priority, so the queue stays sorted
	 * descending. Example: priorities [5,2,0] plus a new 2 become [5,2(new),2,0].
	 */
	protected synchronized void putInQueue(Tile tileIn){
		
		Tile t = null;
		for(int i=0;i<mTileQueue.size();i++){
			if(	 mTileQueue.get(i).getKey().equals(tileIn.getKey()) ){
				t = mTileQueue.remove(i);
				break;
			}
		}
		if(t != null){
			tileIn.addListeners(t.getListeners());
		}
		
		for(int i = 0;i<mTileQueue.size();i++){
			if( tileIn.getPrio() >= mTileQueue.get(i).getPrio() ){
				mTileQueue.add(i, tileIn);
				mRenderThread.wakeUp();
				return;
			}
		}
		
		mTileQueue.add(tileIn);
		mRenderThread.wakeUp();
	}
	
	protected synchronized void removeFromQueue(Tile tileIn){
		for(int i=0;i<mTileQueue.size();i++){
			if(	 mTileQueue.get(i).getKey().equals(tileIn.getKey()) ){
				mTileQueue.remove(i);
				break;
			}
		}
	}
	
	/**
	 * Uses the same thumbnail key as requestThumbTile, but queues only when a listener is given
	 * and never adds a listener to a cached tile. A null result means the tile, if queued, arrives
	 * later through the listener.
	 */
	public Tile requestFileTile(int rawPageIdx,PdfTileListener tileListener){
		PdfRawPage rp = getPdfRawPage(rawPageIdx);
		if(rp == null) return null;
		int w = PdfReaderActivity.get().getPdfPageThumbWidth() ;
		if(!rp.isSinglePage()){
			w = PdfReaderActivity.get().getPdfDoublePageThumbWidth() ;
		}
		int h = PdfReaderActivity.get().getPdfPageThumbHeight();
		Long tileId = getTileKey(rawPageIdx, TILE_PRIO_THUMB, w, h);
		Tile tb = mCache.get(tileId);
		if(tileListener != null && tb == null){
			Tile t = new Tile(TILE_PRIO_THUMB, rawPageIdx, w, h, null, true, tileListener);
			
			if(mDiskCache.hasTile(rawPageIdx)){
				mDiskThread.enqueue(t);
			} else {
				putInQueue(t);
			}
		}
		return tb;
	}
	
	public Tile requestFitPageTile(int rawPageIdx,boolean isCurrent,boolean exact,int wMax,int hMax,PdfTileListener tileListener){
		try{
			
			// Both priorities map to one key, so exact and non-exact fit requests of the same size
			// find each other's tile in the cache and replace each other in the queue.
			int prio = TILE_PRIO_FIT_CURRENT;
			if( ! exact ){
				prio = TILE_PRIO_FIT;
			}
			Long tileId = getTileKey(rawPageIdx, prio, wMax, hMax);
			Tile tb = mCache.get(tileId);
			if(tileListener != null && tb == null){
				// A selected page gets a selectPageHint call before it is rendered.
				if(isCurrent){
					setRawPageSelected(rawPageIdx);
				}
				Tile tileFit = new Tile(exact?TILE_PRIO_FIT_CURRENT:TILE_PRIO_FIT, rawPageIdx, wMax, hMax, null, false, tileListener);
				putInQueue(tileFit);
			}
			return tb;
		} catch(Throwable t){
			Log.e(TAG,"requestFitPageTile",t);
		}
		return null;
	}
	
	/**
	 * Gallery images are only decoded from their file on DiskThread and are never rendered; a
	 * failed decode is not retried.
	 */
	public Tile requestGalleryFileTile(File file,int idx,int w,int h,PdfTileListener tileListener){
		Long tileId = getFileImgTileKey(file.getAbsolutePath(), idx, w, h);
		Tile tb = mCache.get(tileId);
		if(tileListener != null && tb == null){
			Tile t = new Tile(TILE_PRIO_GALLERY_IMG, idx, w, h, file, tileListener);
			mDiskThread.enqueue(t);
		}
		return tb;
	}

	public Tile requestLargePageTile(int rawPageIdx,boolean isCurrent,boolean exact, int wMax,int hMax,Rect bounds,PdfTileListener tileListener){
		try{
			// The lookup key uses TILE_PRIO_LARGE while the new CompoundTile starts at
			// TILE_PRIO_LARGE_HIGH. getTileKey folds both into one key, so later lookups find the
			// tile. bounds decides which fragments get bitmaps first.
			Long tileId = getTileKey(rawPageIdx, TILE_PRIO_LARGE, wMax, hMax);
			Tile tb = mCache.get(tileId);
			if(tileListener != null && tb == null){
				if( isCurrent ){
					setRawPageSelected(rawPageIdx);
				}
				Tile tileLarge = new CompoundTile(TILE_PRIO_LARGE_HIGH, rawPageIdx, wMax, hMax, bounds, false, tileListener);
				putInQueue(tileLarge);
				return tb;
			} 
			return tb;
		} catch(Throwable t){
			Log.e(TAG,"requestLargePageTile",t);
		}
		return null;
	}
	
	/**
	 * Walks from the last page to the first with no listener. These thumbnails still render,
	 * because thumbs skip the no-listener check; they are saved to the disk cache and then freed.
	 */
	public synchronized void requestPreRenderAllThumbs(){
		int pageCount = getPageCount();
		for(int i = pageCount - 1 ; i >= 0 ;i--){
			requestThumbTile(i, null);
		}
	}
	
	/**
	 * Clears the rendered flag so the next render pass does its work again.
	 */
	public void requestReRender(Tile tReRender){
		tReRender.mRendered.set(false);
		putInQueue(tReRender);
		mRenderThread.wakeUp();
	}
	
	/**
	 * An oversized request is scaled down with its aspect ratio kept. With 16,000,000 bytes,
	 * 3000x4000 needs 48 MB: s = sqrt(16e6*3000/(4*4000)) ≈ 1732, giving about 1732x2309.
	 */
	public void requestRenderToFile(int rawPageIdx,int wMax,int hMax,File f,Bitmap.CompressFormat fileFmt, int fileQuality,PdfTileFileListener listener){
		int bytes = wMax*hMax*mBytesPerpixel;
		if( bytes > mMaxLargeTileSizeBytes ){
			double w = wMax;
			double h = hMax;
			if( w*h*mBytesPerpixel > mMaxLargeTileSizeBytes ){
				double s = Math.sqrt(((double)mMaxLargeTileSizeBytes)*w / ((double)mBytesPerpixel*h) );
				h = h * s / w;
				w = s;
			}
			wMax = (int)Math.round(w);
			hMax = (int)Math.round(h);
		}
		putInQueue(new Tile(TILE_PRIO_RENDER_TO_FILE, rawPageIdx, wMax, hMax, f, fileFmt, fileQuality, listener));
	}
	
	public Tile requestThumbTile(int rawPageIdx,PdfTileListener tileListener){
		try{
			PdfRawPage rp = getPdfRawPage(rawPageIdx);
			if(rp == null) return null;
			int w = PdfReaderActivity.get().getPdfPageThumbWidth() ;
			if(!rp.isSinglePage()){
				w = PdfReaderActivity.get().getPdfDoublePageThumbWidth() ;
			}
			int h = PdfReaderActivity.get().getPdfPageThumbHeight();
			Long tileId = getTileKey(rawPageIdx, TILE_PRIO_THUMB, w, h);
			Tile tb = mCache.get(tileId);
			// A cached tile that is still rendering gets the listener added, so it is told when
			// done. A rendered tile is returned directly.
			if(tb != null){
				if(!tb.isRendered())tb.addListener(tileListener);
				return tb;
			}
			
			// A miss builds a new thumb tile and returns null, and the caller learns of the result
			// through the listener. DiskThread hands the tile to the render queue if loading from
			// disk fails.
			Tile tThumb = new Tile(TILE_PRIO_THUMB, rawPageIdx, w, h, null, true, tileListener);
			
			if(mDiskCache.hasTile(rawPageIdx)){
				mDiskThread.enqueue(tThumb);
			} else {
				putInQueue(tThumb);
			}
		} catch( Throwable t ){
			Log.e(TAG, "requestThumbTile", t);
		}
		return null;
	}
	
	/**
	 * Example: from [-1,-1] with counter 0, selecting 5 gives [5,-1], then 7 gives [5,7], then 9
	 * overwrites slot 0 to give [9,7]. Selecting 7 again changes nothing.
	 */
	protected void setRawPageSelected(int rawPageIdx){
		if( mCurrSelectedRawPageIdx[ 0 ] == rawPageIdx || mCurrSelectedRawPageIdx[ 1 ] == rawPageIdx){
			return;
		}
		mCurrSelectedRawPageIdx[ mCurrSelectedRawPageIdxCounter ] = rawPageIdx;
		mCurrSelectedRawPageIdxCounter ^= 1; //flip
	}
	
	//inner classes
	
	class DiskThread extends Thread {
		/**
		 * Worker with its own priority queue, guarded by this thread's monitor. It loads tiles
		 * from files or the disk cache instead of rendering them, and it starts in its
		 * constructor.
		 */
		protected ArrayList<Tile> tileQueue = new ArrayList<Tile>();
		
		boolean running = true;
		
		public DiskThread(){
			start();
		}
		
		private synchronized void awaitWork(){
			try {
				// Waits once. A wake-up or an interrupt simply returns to the run loop, which
				// checks the queue again.
				if(tileQueue.isEmpty() && running) wait();
			} catch (Throwable t) {
			}
		}
		
		protected synchronized Tile takeTile(){
			if(tileQueue.isEmpty()) return null;
			return tileQueue.remove(0);
		}
		
		public synchronized void wakeUp(){
			notify();
		}
		
		/**
		 * Applies the same key merge and priority insertion as putInQueue to this thread's own
		 * queue.
		 */
		protected synchronized void enqueue(Tile t){
			Tile tmp = null;
			for(int i=0;i<tileQueue.size();i++){
				if(	 tileQueue.get(i).getKey().equals(t.getKey()) ){
					tmp = tileQueue.remove(i);
					break;
				}
			}
			if(tmp != null){
				t.addListeners(tmp.getListeners());
			}
			for(int i = 0;i<tileQueue.size();i++){
				if( t.getPrio() >= tileQueue.get(i).getPrio() ){
					tileQueue.add(i, t);
					wakeUp();
					return;
				}
			}
			tileQueue.add(t);
			wakeUp();
		}
		
		public void shutdown(){
			running = false;
			wakeUp();
		}
		
		@Override
		public void run() {
			while(running){
				try {
					Tile t = takeTile();
					if(t != null){
						boolean loaded;
						// Gallery tiles read their own image file; all others are thumbnails read
						// from the disk cache.
						if( t.mPrio == TILE_PRIO_GALLERY_IMG ){
							loaded = t.loadFromFile();
						} else {
							loaded = t.loadFromDiskCache();
						}
						//not loadable from disk, render instead
						if( ! loaded && t.mPrio != TILE_PRIO_GALLERY_IMG){
							putInQueue(t);
						}
					} else {
						awaitWork();
					}
				} catch (Throwable t) {
				}
			}
		}
		
	}
	
	/**
	 * Renders tiles from the manager's mTileQueue. It waits on its own monitor, and putInQueue
	 * calls wakeUp after each insert to end that wait.
	 */
	class RenderThread extends Thread {
		
		boolean running = true;
		
		public RenderThread(){
			start();
		}
		
		private synchronized void awaitWork(){
			try {
				if(running && mTileQueue.isEmpty()) wait();
			} catch (Throwable t) {
			}
		}
		
		public synchronized void wakeUp(){
			notify();
		}
		
		public void shutdown(){
			running = false;
			wakeUp();
		}
		
		@Override
		public void run() {
			while(running){
				try {
					Tile t = getNextTileToRender();
					// Reads the visible raw pages on each pass. A large tile at TILE_PRIO_LARGE
					// for any other page is flagged discarded, so its render call below returns
					// RENDER_DISCARDED at once. Tiles still at TILE_PRIO_LARGE_HIGH are exempt.
					int[] currRawPageIdx = PdfReaderActivity.get().getCurrRawPageIdx();
					if(t != null){
						if( t.getPrio() == TILE_PRIO_LARGE && 
							t.getRawPageIdx() != currRawPageIdx[ 0 ] && 
							(currRawPageIdx.length > 1 ? (t.getRawPageIdx() != currRawPageIdx[ 1 ]) : true) ){
							Log.i(TAG+"-RT","Discarding LargeTile render for rawPage: "+t.getRawPageIdx());
							t.discard();
						}
						
						int ret = t.render();
						// A compound tile that finished its visible fragments, or lost its
						// allocation meanwhile, goes back into the queue at its current priority.
						if(ret == RENDER_DONE_HIGH_PART){
							putInQueue(t);
						}
						// After shutdown, the tile just rendered releases its bitmaps.
						if(!running){
							t.destroy();
						}
					} else {
						awaitWork();
					}
				} catch (Throwable t) {
				}
			}
		}
		
	}
	
	/**
	 * Large-page tile made of a grid of fragment bitmaps in page coordinates. Only fragments
	 * marked in mRequiredRects get bitmaps, and mRenderDoneRects records which fragments hold
	 * finished pixels.
	 */
	public class CompoundTile extends Tile {

		protected Rect[][] mRenderRects;
		protected boolean[][] mRequiredRects;
		protected boolean[][] mRenderDoneRects;
		
		/**
		 * The visible rect that the render loop works toward; a change is picked up between
		 * passes.
		 */
		protected Rect mLastRequiredRect = new Rect();
		protected RectF mDrawRectScaled = new RectF();
		protected Bitmap[][] mBitmaps;
		protected int mMemSize = 0;
		protected Rect mDrawRect = new Rect();
		
		protected CompoundTile(int prio, int rawPageIdx,int wMax, int hMax,
				Rect bounds, boolean isThumb, PdfTileListener tileListener) {
			// The three-argument super constructor sets no size or key, so this constructor fills
			// them in itself.
			super(rawPageIdx, tileListener, isThumb);
			mPrio = prio;
			mPageWidth = wMax;
			mPageHeight = hMax;
			
			//split the page into fragments no wider than MAX_LARGE_TILE_FRAGMENT_WIDTH
			int innerFragWidth = PdfReader.MAX_LARGE_TILE_FRAGMENT_WIDTH;
			// Example with fragment width 1024 and a 2500x3000 page: 3 columns and 3 rows. The
			// width becomes 2500/3 = 833 and the height 1000, and the last column takes 2500-2*833
			// = 834.
			int innerFragCountW = wMax/innerFragWidth + ( (wMax % innerFragWidth) > 0 ? 1:0);
			int innerFragCountH = hMax/innerFragWidth + ( (hMax % innerFragWidth) > 0 ? 1:0);
			
			innerFragWidth = wMax/innerFragCountW;
			int innerFragHeight = hMax/innerFragCountH;
			
			//last column/row take the remainder
			int remainderW = wMax - ((innerFragCountW-1) *innerFragWidth);
			int remainderH = hMax - ((innerFragCountH-1) *innerFragHeight);
						
			mRenderRects = new Rect[innerFragCountH][innerFragCountW];
			mRequiredRects = new boolean[innerFragCountH][innerFragCountW];
			mRenderDoneRects = new boolean[innerFragCountH][innerFragCountW];
			mBitmaps = new Bitmap[innerFragCountH][innerFragCountW];
			
			for(int h = 0;h<innerFragCountH;h++){
				for(int w = 0;w<innerFragCountW;w++){
					Rect r = new Rect(w*innerFragWidth,h*innerFragHeight,w*innerFragWidth+innerFragWidth,h*innerFragHeight+innerFragHeight);
					if(w == ( innerFragCountW - 1 ) ){
						r.right = r.left + remainderW;
					}
					if(h == ( innerFragCountH - 1) ){
						r.bottom = r.top + remainderH;
					}
					mRenderRects[h][w] = r;
					mRenderDoneRects[h][w] = false;
					// Sums every fragment, which is the whole page's byte size; getMemSize caps it
					// at the large-tile budget.
					mMemSize += r.width()*r.height()*mBytesPerpixel;
				}
			}
			
			// Chooses the required fragments and the rendered rect before the key is set.
			setupRenderRectForRequired(bounds);
			mKey = getTileKey(rawPageIdx, prio, wMax, hMax);
		}

		@Override
		protected boolean allocBitmap(){
			try{
				// Bitmaps of fragments that are no longer required are reused for newly required
				// fragments of identical size, and only the leftovers are recycled. Required
				// fragments still lacking a bitmap are then created.
				ArrayList<Bitmap> discarded = new ArrayList<Bitmap>();
				//clear all bitmaps which are not needed any more
				
				for(int h=0;h<mBitmaps.length;h++){
					for(int w=0;w<mBitmaps[h].length;w++){
						if(mBitmaps[h][w] != null && !mRequiredRects[h][w]){
							discarded.add(mBitmaps[h][w]);
							mBitmaps[h][w] = null;
						}
					}
				}
				if(discarded.size() > 0){
					for(int h=0;h<mBitmaps.length;h++){
						for(int w=0;w<mBitmaps[h].length;w++){
							if(mRequiredRects[h][w] && mBitmaps[h][w] == null){
								//find suitable bitmap from discarded list
								for(int d=0;d<discarded.size();d++){
									Bitmap dBmp = discarded.get(d);
									if(dBmp.getWidth() == mRenderRects[h][w].width() && dBmp.getHeight() == mRenderRects[h][w].height()){
										mBitmaps[h][w] = dBmp;
										discarded.remove(d);
										break;
									}
								}
							}
						}
					}
					//remaining discarded bitmaps recycle
					for(int i=0;i<discarded.size();i++){
						discarded.get(i).recycle();
					}
					discarded.clear();
				}
				for(int h=0;h<mBitmaps.length;h++){
					for(int w=0;w<mBitmaps[h].length;w++){
						if(mRequiredRects[h][w] && mBitmaps[h][w] == null){
							mBitmaps[h][w] = Bitmap.createBitmap(mRenderRects[h][w].width(), mRenderRects[h][w].height(), Bitmap.Config.ARGB_8888 );
						}
					}
				}
			}catch(OutOfMemoryError o){
				// mAllocated stays false, so render returns RENDER_ALLOC_ERROR and RenderThread
				// does not requeue the tile.
				Log.e(TAG,"NO MEMORY FOR TILE: ["+mRawPageIdx+","+mRenderedRect.width()+","+mRenderedRect.height()+"]");
				mAllocated.set(false);
				return false;
			}
			mAllocated.set(true);
			return true;
		}
		
		@Override
		public boolean coversRequiredRect(Rect required) {
			// A new required rect is stored and raises the priority, so the running render loop
			// repeats and the next pass renders the new area first. Returns false while any
			// fragment overlapping the rect lacks finished pixels.
			if(mRendered.get()) return true;
			if(!required.equals(this.mLastRequiredRect)){
				this.mLastRequiredRect.set(required);
				setPrio(TILE_PRIO_LARGE_HIGH);
			}
			//iterate over rects
			for(int h=0;h<mRenderRects.length;h++){
				for(int w=0;w<mRenderRects[h].length;w++){
					if(Rect.intersects(mRenderRects[h][w], required) && !mRenderDoneRects[h][w]){
						return false;
					}
				}
			}
			return true;
		}
		
		@Override
		protected synchronized void destroy(){
			mRendered.set(false);
			if(this.mBitmaps == null) return;
			for(int h=0;h<mBitmaps.length;h++){
				for(int w=0;w<mBitmaps[h].length;w++){
					if(mBitmaps[h][w] != null){
						mBitmaps[h][w].recycle();
						mBitmaps[h][w] = null;
					}
				}
			}
		}
		
		@Override
		public boolean draw(Canvas canvas,Rect requiredRect,Paint paint) {
			// Draws each finished fragment into its own page-space rect, so the canvas must map
			// page pixels of mPageWidth by mPageHeight.
			for(int h=0;h<mRenderRects.length;h++){
				for(int w=0;w<mRenderRects[h].length;w++){
					if( mBitmaps[h][w] != null && mRenderDoneRects[h][w]){
						Rect r = mRenderRects[h][w];
						mDrawRect.set(0, 0, mBitmaps[h][w].getWidth(), mBitmaps[h][w].getHeight());
						canvas.drawBitmap(mBitmaps[h][w], mDrawRect, r, paint);
					}
				}
			}
			return true;
		}
		
		@Override
		protected int getMemSize() {
			// Caps the reported size at the large-tile budget, so one compound tile never claims
			// more of the cache than that.
			if( mMemSize > mMaxLargeTileSizeBytes ){
				return mMaxLargeTileSizeBytes;
			}
			return mMemSize;
		}
		
		@Override
		protected synchronized int render(){
			// Each call is one pass. It caches the tile if listeners wait, allocates bitmaps, and
			// renders the fragments meeting the required rect, notifying after each one. The first
			// pass returns RENDER_DONE_HIGH_PART so the thread requeues the tile at
			// TILE_PRIO_LARGE. The next pass renders the other allocated fragments and returns
			// RENDER_DONE once the required rect stays unchanged.
			if(mDiscarded.get()) return RENDER_DISCARDED;
			try{
				if( getListeners().size() > 0 ){
					Tile t = mCache.get(mKey);
					if( t == null  ){
						mNewestTileInCache = this;
						mCache.put(mKey, this);
					}
				}
				if(! mAllocated.get() ){
					if( ! allocBitmap() ) return RENDER_ALLOC_ERROR;
				}
				if( isRawPageSelected(this.mRawPageIdx)){
					mPdfRawPage.getPdfLib().selectPageHint(mRawPageIdx);
				}
				Rect rCuml = new Rect();
				do{
					rCuml.set(mLastRequiredRect);
					//first render the fragments covering the required rect
					for(int h=0;h<mBitmaps.length &&  !mDiscarded.get();h++){
						for(int w=0;w<mBitmaps[h].length && !mDiscarded.get();w++){
							Rect r = mRenderRects[h][w];
							if(mBitmaps[h][w] != null && !mRenderDoneRects[h][w]){
								if(  ! Rect.intersects(rCuml,r) ) continue;
								mPdfRawPage.getPdfLib().render(mRawPageIdx, mBitmaps[h][w], mPageWidth, mPageHeight, r.left,r.top,r.width(),r.height());
								// setupRenderRectForRequired clears mAllocated when the required
								// rect is reset mid-render. The pass then ends, and the next pass
								// reallocates.
								if(!mAllocated.get()) return RENDER_DONE_HIGH_PART;
								mRenderDoneRects[h][w] = true;
								//alert listeners
								for(PdfTileListener listener:getListeners()){
									if(listener != null){
										// The second argument tells whether the rendered rect
										// spans the whole page.
										listener.onTileAvailable(this, mRenderedRect.width() == mPageWidth && mRenderedRect.height() == mPageHeight);
									}
								}	
							}
						}
					}
					
					if(getPrio() == TILE_PRIO_LARGE_HIGH){
						setPrio(TILE_PRIO_LARGE);
						return RENDER_DONE_HIGH_PART;
					}
					
					//then the remaining allocated fragments, while the required rect is unchanged
					for(int h=0;h<mBitmaps.length && !mDiscarded.get() && rCuml.equals(mLastRequiredRect);h++){
						for(int w=0;w<mBitmaps[h].length && !mDiscarded.get() && rCuml.equals(mLastRequiredRect);w++){
							if(mBitmaps[h][w] != null && !mRenderDoneRects[h][w]){
								Rect r = mRenderRects[h][w];
								mPdfRawPage.getPdfLib().render(mRawPageIdx, mBitmaps[h][w], mPageWidth, mPageHeight, r.left,r.top,r.width(),r.height());
								if(!mAllocated.get()) return RENDER_DONE_HIGH_PART;
								mRenderDoneRects[h][w] = true;
							}
						}
					}
				//repeat if the required rect changed meanwhile
				} while(!rCuml.equals(mLastRequiredRect));
				mRendered.set(true);
				for(PdfTileListener listener:getListeners()){
					if(listener != null){
						listener.onTileAvailable(this, mRenderedRect.width() == mPageWidth && mRenderedRect.height() == mPageHeight);
					}
				}	
				mRendered.set(true);
			}catch(Throwable t){
				Log.e(TAG, "CompoundTile Render Error", t);
				return RENDER_ERROR;
			}
			return RENDER_DONE;
		}
		
		@Override
		public void setupRenderRectForRequired(Rect required) {
			// Resets the allocation and rendered state and raises the priority. It then rebuilds
			// the required-fragment map under a budget of the large-tile limit, doubled for
			// landscape pages.
			mAllocated.set(false);
			setPrio(TILE_PRIO_LARGE_HIGH);
			mLastRequiredRect.set(required);
			mRendered.set(false);
			
			
			int maxTileBytes = (mPageWidth > mPageHeight) ? (mMaxLargeTileSizeBytes<<1) : mMaxLargeTileSizeBytes;
			//select fragments intersecting the required rect
			int indxTLCol = 0;
			int indxTLRow = 0;
			int indxBRCol = mRenderRects[0].length-1;
			int indxBRRow = mRenderRects.length-1;
			
			// The minimum left/top and maximum right/bottom among intersecting fragments pick the
			// corner indices. If none intersect, the corners stay at the full grid.
			int L = Integer.MAX_VALUE;
			int T = Integer.MAX_VALUE;
			int R = Integer.MIN_VALUE;
			int B = Integer.MIN_VALUE;
			
			for(int h=0;h<mRenderRects.length;h++){
				for(int w=0;w<mRenderRects[h].length;w++){
					Rect r = mRenderRects[h][w];
					if(Rect.intersects(r, required)){
						
						mRequiredRects[h][w] = true;
						maxTileBytes -= r.width()*r.height()*mBytesPerpixel;
						if(r.left < L){
							L = r.left;
							indxTLCol = w;
						}
						if(r.top < T){
							T = r.top;
							indxTLRow = h;
						}
						if(r.right > R){
							R = r.right;
							indxBRCol = w;
						}
						if(r.bottom > B){
							B = r.bottom;
							indxBRRow = h;
						}
					} else {
						// Fragments outside the rect lose their finished flag, so any that the
						// growth below marks required again are rendered anew.
						mRequiredRects[h][w] = false;
						mRenderDoneRects[h][w] = false;
					}
				}
			}
			
			//grow the selection by rows/columns in each direction until the byte budget is spent
			int innerFragCompressBytes = PdfReader.MAX_LARGE_TILE_FRAGMENT_WIDTH*PdfReader.MAX_LARGE_TILE_FRAGMENT_WIDTH*mBytesPerpixel;
			// Bits 1, 2, 4 and 8 record that downward, upward, rightward and leftward growth
			// reached the grid edge, and 0x0F means all four did. Growth stops earlier once less
			// than one full fragment's bytes remain, e.g. 1024*1024*4 = 4,194,304. Example: if
			// only the centre of a 3x3 grid intersects, row 2 then row 0 of that column are added,
			// then the right and left columns across all rows, while the budget allows.
			int currDir = 0;
			while(maxTileBytes > innerFragCompressBytes && currDir != 0x0F){
				if( indxBRRow < (mRenderRects.length-1) ){
					indxBRRow++;
					for(int w=indxTLCol;w<=indxBRCol;w++){
						Rect r = mRenderRects[indxBRRow][w];
						mRequiredRects[indxBRRow][w] = true;
						maxTileBytes -= r.width()*r.height()*mBytesPerpixel;
					}
				} else {
					currDir |= 0x0001;
				}
				if(maxTileBytes < innerFragCompressBytes) break;
				
				if( indxTLRow > 0 ){
					indxTLRow--;
					for(int w=indxTLCol;w<=indxBRCol;w++){
						Rect r = mRenderRects[indxTLRow][w];
						mRequiredRects[indxTLRow][w] = true;
						maxTileBytes -= r.width()*r.height()*mBytesPerpixel;
					}
				} else {
					currDir |= 0x0002;
				}
				if(maxTileBytes < innerFragCompressBytes) break;
				
				if( indxBRCol < (mRenderRects[0].length-1) ){
					indxBRCol++;
					for(int h=indxTLRow;h<=indxBRRow;h++){
						Rect r = mRenderRects[h][indxBRCol];
						mRequiredRects[h][indxBRCol] = true;
						maxTileBytes -= r.width()*r.height()*mBytesPerpixel;
					}
				} else {
					currDir |= 0x0004;
				}
				if(maxTileBytes < innerFragCompressBytes) break;
				
				if( indxTLCol > 0 ){
					indxTLCol--;
					for(int h=indxTLRow;h<=indxBRRow;h++){
						Rect r = mRenderRects[h][indxTLCol];
						mRequiredRects[h][indxTLCol] = true;
						maxTileBytes -= r.width()*r.height()*mBytesPerpixel;
					}
				} else {
					currDir |= 0x0008;
				}
			}
			
			//calculate new rendered rect
			mRenderedRect.set(mRenderRects[indxTLRow][indxTLCol].left, mRenderRects[indxTLRow][indxTLCol].top, 
				mRenderRects[indxBRRow][indxBRCol].right,
				mRenderRects[indxBRRow][indxBRCol].bottom );
			// mInBitmapRect copies the page-space bounding box of the selected fragments.
			mInBitmapRect.set(mRenderedRect);
		}
	}

	/**
	 * Single-bitmap tile used for thumbnails, fit-page images, windows of oversized pages, gallery
	 * images and render-to-file jobs. Which kind it is follows from the constructor used and from
	 * whether mFileRenderFile is set.
	 */
	public class Tile extends PdfTile {

		protected int mFileQuality = 80;
		protected int mPrio = 0;
		/**
		 * mDiscarded makes render return early, and mRendered gates getBitmap and
		 * coversRequiredRect. mAllocated tells whether the bitmaps match the current render rect.
		 * The worker threads and callers of the public methods both read these flags.
		 */
		protected AtomicBoolean mDiscarded = new AtomicBoolean(false);
		protected AtomicBoolean mRendered = new AtomicBoolean(false);	
		protected AtomicBoolean mAllocated = new AtomicBoolean(false);	    
		protected Long mKey;
		protected File mFileRenderFile;
		/**
		 * Held weakly, so the listener is told only if it is still reachable when the file is
		 * written.
		 */
		protected WeakReference<PdfTileFileListener> mFileRenderListener;
		protected Bitmap.CompressFormat mFileFormat;
		
		Rect scratchRectA = new Rect();
		Rect scratchRectB = new Rect();
		
		protected Tile(int rawPageIdx, PdfTileListener tileListener, boolean isThumb) {
			super(rawPageIdx, tileListener, isThumb);
		}

		protected Tile(int prio, int rawPageIdx, int wMax, int hMax,
		File f, Bitmap.CompressFormat fileFmt, int fileQuality,PdfTileFileListener listener) {
			// Marked as a thumb with no tile listener. The full wMax x hMax area is rendered, and
			// the key comes from getTileKey.
			super(rawPageIdx, null, true);
			this.mFileRenderListener = new WeakReference<PdfTileFileListener>(listener);
			this.mFileRenderFile = f;
			this.mFileFormat = fileFmt;
			this.mFileQuality = fileQuality;
			this.mPageWidth = wMax;
			this.mPageHeight = hMax;
			mRenderedRect.set(0, 0, wMax, hMax);
			this.mPrio = prio;
			mKey = getTileKey(rawPageIdx, prio, wMax, hMax);
		}

		protected Tile(int prio, int rawPageIdx, int wMax, int hMax,
			File f, PdfTileListener listener) {
			// Keyed by file path so it matches requestGalleryFileTile; DiskThread loads it with
			// loadFromFile.
			super(rawPageIdx, listener,true);
			mKey = getFileImgTileKey(f.getAbsolutePath(),rawPageIdx, wMax, hMax);
			this.mPrio = prio;
			this.mPageWidth = wMax;
			this.mPageHeight = hMax;
			mFileRenderFile = f;
		}
		
		protected Tile(int prio,int rawPageIdx, int wMax, int hMax,
				Rect bounds, boolean isThumb, PdfTileListener tileListener) {
			super(rawPageIdx, tileListener, isThumb);
			mPrio = prio;
			mPageWidth = wMax;
			mPageHeight = hMax;
			
			// A page within budget renders whole. An oversized page gets either a bounded window
			// around bounds or, when bounds is null, a shrunken full page.
			if(tileSizeTooLarge(mPageWidth,mPageHeight)){
				
				if( bounds != null ){ 
					//calculate bounded render rect
					double w = (double)bounds.width()*16d;
					double h = (double)bounds.height()*16d;
					
					// Example with 16,000,000 bytes: bounds of 500x700 give 8000x11200, which
					// scale to about 1690x2366. Each side is then capped at the texture limit and
					// the page size before the window is centred on bounds.
					double s = Math.sqrt(((double)mMaxLargeTileSizeBytes)*w / ((double)mBytesPerpixel*h) );
					if( w*h*mBytesPerpixel > mMaxLargeTileSizeBytes ){
						h = h * s / w;
						w = s;
					}
					
					double bW = w > getMaxTexWidthHeight() ? getMaxTexWidthHeight() : w;
					double bH = h > getMaxTexWidthHeight() ? getMaxTexWidthHeight() : h;
					
					int iBW =(int)Math.round(bW);
					if(iBW > mPageWidth) iBW = mPageWidth;
					int iBH =(int)Math.round(bH);
					if(iBH > mPageHeight) iBH = mPageHeight;
					mRenderedRect.set(0,0,iBW,iBH);
					setupRenderRectForRequired(bounds);
				} else {
					//shrink the full page to the max bitmap size
					Point p = getMaxBitmapSize(mPageWidth, mPageHeight,mMaxLargeTileSizeBytes);
					mPageWidth = p.x;
					mPageHeight = p.y;
					mRenderedRect.set(0, 0, mPageWidth, mPageHeight);
				}
			} else {
				//use wMax / hMax
				mRenderedRect.set(0, 0, mPageWidth, mPageHeight);
			}
			// The key uses the requested wMax/hMax, not the shrunken size, so later requests with
			// the same arguments hit this tile.
			mKey = getTileKey(rawPageIdx, prio, wMax, hMax);
		}
		
		protected boolean allocBitmap(){
			// Keeps the current bitmap when it is live and matches the rendered rect's size;
			// otherwise it allocates a new one.
			if( (mBitmap == null || mBitmap.isRecycled() || (mBitmap.getWidth() != mRenderedRect.width() || mBitmap.getHeight() != mRenderedRect.height()) ) ){
				try{
					mBitmap = Bitmap.createBitmap(mRenderedRect.width(), mRenderedRect.height(), Bitmap.Config.ARGB_8888);
					mAllocated.set(mBitmap != null);
				}catch(OutOfMemoryError o){
					Log.e(TAG,"NO MEMORY FOR TILE: ["+mRawPageIdx+","+mRenderedRect.width()+","+mRenderedRect.height()+"]");
					mAllocated.set(false);
					return false;
				}
				return mBitmap != null;
			} else {
				mAllocated.set(true);
				return true;
			}
		}
		
		public boolean coversRequiredRect(Rect required) {
			// Plain tiles cover any rect once rendered.
			return mRendered.get();
		}
		
		protected synchronized void destroy(){
			mRendered.set(false);
			if(mBitmap != null){
				mBitmap.recycle();
			}
			mBitmap = null;
		}
		
		public void discard(){
			mDiscarded.set(true);
		}
		
		public boolean draw(Canvas canvas,Rect requiredRect,Paint paint){
			if(getBitmap() == null){
				return false;
			}
			canvas.drawBitmap(getBitmap(), mInBitmapRect,requiredRect,paint);
			return true;
		}
		
		@Override
		public Bitmap getBitmap(){
			// Hides the bitmap until rendering has finished, so draw returns false for a tile
			// still in progress.
			if( mRendered.get() )
				return super.getBitmap();
			return null;
		}

		protected Long getKey() {
			return mKey;
		}

		protected int getMemSize(){
			// Uses the real bitmap when present; otherwise it predicts the size from the rendered
			// rect, so the cache can account for the tile before allocation.
			if(mBitmap != null){
				return mBitmap.getWidth()*mBitmap.getHeight()*mBytesPerpixel;
			} 
			if(mRenderedRect == null) return 0;
			return mRenderedRect.width()*mRenderedRect.height()*4;
		}
		
		public int getPrio() {
			return mPrio;
		}

		public boolean isFullPage(){
			return mRenderedRect.width()==mPageWidth && mRenderedRect.height() == mPageHeight;
		}
		
		public boolean isRendered() {
			return mRendered.get(); 
		}

		protected boolean loadFromDiskCache(){
			// Only thumbs are served from the disk cache.
			if(mIsThumb && mDiskCache.hasTile(mRawPageIdx) ){
				mBitmap = mDiskCache.loadTileBitmap(mRawPageIdx);
				if(mBitmap == null) return false;
				//a size mismatch is only accepted when the page has no lib or a PPDCore lib
				boolean exactSize = mBitmap.getWidth() == mPageWidth && mBitmap.getHeight() == mPageHeight;
				if(!exactSize){ 
					PdfLib pl = PdfTileManager.this.getPdfRawPage(mRawPageIdx).getPdfLib();
					if( pl != null && ! (pl instanceof PPDCore)  ){
						//clean up already allocated bitmap
						mBitmap.recycle();
						mRendered.set(false);
						return false;
					}
				} 
				//set mInBitmapRect
				mInBitmapRect.set(0,0,mBitmap.getWidth(),mBitmap.getHeight());
				mRendered.set(true);
				Collection<PdfTileListener> listeners = getListeners();
				// The cache entry and notifications happen only when someone listens. The
				// full-page flag is true whenever the loaded size differs from the page size.
				if( listeners.size() > 0 ){
					mCache.put(mKey, this);
					for(PdfTileListener listener:listeners){
						if(listener != null){
							listener.onTileAvailable(this, !exactSize || (mRenderedRect.width() == mPageWidth && mRenderedRect.height() == mPageHeight));
						}
					}	
				}
				return true;
			}
			return false;
		}

		protected boolean loadFromFile() {
			// A null decode returns false, and DiskThread does not requeue gallery tiles, so the
			// listener is not called.
			mBitmap = BitmapFactory.decodeFile(mFileRenderFile.getAbsolutePath());
			if(mBitmap != null){
				//set mInBitmapRect
				mInBitmapRect.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
				mRendered.set(true);
				Collection<PdfTileListener> listeners = getListeners();
				if( listeners.size() > 0 ){
					mCache.put(mKey, this);
					for(PdfTileListener listener:listeners){
						if(listener != null){
							listener.onTileAvailable(this, true);
						}
					}	
				}
				return true;
			}
			if(mBitmap != null) mBitmap.recycle();
			mRendered.set(false);
			return false;
		}
		
		protected synchronized int render(){
			// File jobs take their own path before the rendered flag is touched.
			if(mDiscarded.get()) return RENDER_DISCARDED;

			if(mFileRenderFile != null){
				return renderToFile();
			}
			
			mRendered.set(false);
			try{
				Collection<PdfTileListener> listeners = getListeners();
				// Non-thumb tiles with no listener left are skipped. Thumbs render regardless so
				// they reach the disk cache.
				if(listeners.size() == 0 && !mIsThumb){
					return RENDER_DISCARDED;
				}
				
				// Entering the cache before rendering lets requestThumbTile find the tile and add
				// listeners while it renders.
				if(listeners.size() > 0 ){      
					mNewestTileInCache = this;
					mCache.put(mKey, this);
					
				}
				if( ! allocBitmap() ) return RENDER_ALLOC_ERROR;
				if( isRawPageSelected(this.mRawPageIdx)){
					mPdfRawPage.getPdfLib().selectPageHint(mRawPageIdx);
				}
				mPdfRawPage.getPdfLib().render(mRawPageIdx, mBitmap, mPageWidth, mPageHeight,mRenderedRect.left,mRenderedRect.top,mRenderedRect.width(),mRenderedRect.height());
				
				//set mInBitmapRect
				mInBitmapRect.set(0,0,mRenderedRect.width(),mRenderedRect.height());
				
				mRendered.set(true);
				//alert listeners
				for(PdfTileListener listener:getListeners()){
					if(listener != null){
						listener.onTileAvailable(this, mRenderedRect.width() == mPageWidth && mRenderedRect.height() == mPageHeight);
					}
				}	
				// Thumbs are saved to disk. With no listener, as during pre-rendering, the bitmap
				// is released right after saving.
				if(mIsThumb){
					mDiskCache.saveTile(mRawPageIdx, mBitmap);
					if(getListeners().size() == 0) destroy();
				}
			}catch(Throwable t){
				// A failed render leaves the cache, so the next request builds a new tile.
				mCache.remove(mKey);
				return RENDER_ERROR;
			}
			return RENDER_DONE;
		}
		
		private int renderToFile(){
			// Renders and compresses into the file, then tells the listener the bitmap size even
			// if compress returned false. The bitmap is then recycled, and the stream is closed in
			// finally.
			FileOutputStream fos = null;
			try{
				if(! allocBitmap() ) return RENDER_ALLOC_ERROR;
				mPdfRawPage.getPdfLib().render(mRawPageIdx, mBitmap, mPageWidth, mPageHeight,mRenderedRect.left,mRenderedRect.top,mRenderedRect.width(),mRenderedRect.height());
				mInBitmapRect.set(0, 0, mRenderedRect.width(), mRenderedRect.height());
				
				fos = new FileOutputStream(mFileRenderFile);
				boolean compressResult = mBitmap.compress(mFileFormat, mFileQuality, fos);
				
				//notify completed listener
				PdfTileFileListener listener = mFileRenderListener.get();
				if(listener != null){
					listener.onPdfTileFileReady(mFileRenderFile, mBitmap.getWidth(), mBitmap.getHeight());
				}
				
				destroy();
				
				return compressResult ? RENDER_DONE : RENDER_ERROR;
			} catch( Throwable t ){
				return RENDER_ERROR;
			} finally {
				if(fos != null){
					try{
						fos.close();
					} catch(Throwable t){
					}
				}
			}
		}

		public void setPrio(int prio){
			mPrio = prio;
		}

		public void setupRenderRectForRequired(Rect required) {
			mRendered.set(false);
			//center the rendered rect on the required rect, then keep it inside the page
			mRenderedRect.offset(required.centerX() - mRenderedRect.centerX(), required.centerY() - mRenderedRect.centerY());
			// Example on a 3000-wide page: a 0..1690 rect centred on x = 2900 moves to 2055..3745,
			// then the right clamp shifts it to 1310..3000.
			if(mRenderedRect.left < 0){
				mRenderedRect.offset(-mRenderedRect.left, 0);
			}
			if(mRenderedRect.right > mPageWidth){
				mRenderedRect.offset(mPageWidth - mRenderedRect.right, 0);
			}
			if(mRenderedRect.top < 0){
				mRenderedRect.offset(0, -mRenderedRect.top);
			}
			if(mRenderedRect.bottom > mPageHeight){
				mRenderedRect.offset(0, mPageHeight - mRenderedRect.bottom);
			}
		}

		@Override
		public String toString() {
			return "Tile [mPrio=" + mPrio + ", mIsThumb=" + mIsThumb
					+ ", mRawPageIdx=" + mRawPageIdx + ", mPageWidth="
					+ mPageWidth + ", mPageHeight=" + mPageHeight + "]";
		}
	}
}
