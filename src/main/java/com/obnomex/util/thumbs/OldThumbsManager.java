/*
 * Keeps a process-wide cache of thumbnail bitmaps fetched by URL, backed by image files in a cache
 * directory on external storage and held within a RAM budget. Callers call init once, fetch the
 * single instance with get(), then call getThumb, which returns a Thumb at once and, when its
 * bitmap is not in memory, submits a ThumbTask to the executor to download it, reload it from file
 * or re-download it. Each task works on a worker thread, then reposts itself to the main thread to
 * report to a weakly held listener. The synchronized methods share the URL map, the
 * least-recently-used list and the RAM counter, and release bitmaps from the front of that list
 * when memory runs short.
 */
package com.obnomex.util.thumbs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Class responsible for downloading & image-processing of thumbnails<br>
 * Features:<br>
 * - on-device cached files (in sdcard, if available)<br>
 */
public class OldThumbsManager {
	public final static String DBG_TAG = "Thumbs";
	public static boolean DBG = false;
	public final static String THUMBS_CACHE_DIR = ".thumbs";
	private static boolean smForceNoSD = false;
	
	// RAM usage limits
	public static int DEFAULT_MAX_BITMAP_MEM_IN_USE_KB = 15000;
	// on-device cache property
	public static int DEFAULT_MAX_SDCARD_SPACE_IN_USE_KB = 100000;
	// if a single thumb file is larger than this size, downloading is rejected
	public static int DEFAULT_MAX_THUMB_FILE_SIZE_TO_DOWNLOAD_KB = 1024;
	// thread management
	public static int DEFAULT_MAX_WORKER_THREADS = 1;
	public static int DEFAULT_MAX_RAM_PER_BITMAP_KB = 700;
	
	private Context mContext;
	private static Random smRandom = new Random();
	private ConnectivityManager mConnectivityManager;
	private static OldThumbsManager smInstance = null;
	private Handler mHandler;
	private Activity mAct = null;
	private File mThumbsCacheDir;
	private boolean mInitialized = false;
	private long mMaxRamB;
	private long mMaxSdUseB;
	/**
	 * Set by init to 60% of the external storage limit.
	 */
	private long mNominalSdUseB;
	/**
	 * Sum of the cache directory's file sizes as counted by initializeFS, minus files it deleted.
	 */
	private long mDiskSpaceInUse = 0;
	/**
	 * Bytes held by loaded bitmaps; ensureFreeRam rebuilds it from the LRU list before trimming.
	 */
	private int mRamInUse = 0;
	private int mMaxRamPerBitmap;
	/**
	 * Least recently used first: updateUsage moves a thumb to the tail, and ensureFreeRam releases
	 * bitmaps starting at the head.
	 */
	private LinkedList<Thumb> mLastUsedThumbs = new LinkedList<Thumb>();
	private ExecutorService mExecutor;
	/**
	 * Cache files found at start-up whose thumb no request has used yet; updateUsage drops a file
	 * once its thumb is used.
	 */
	private HashSet<File> mUnusedFilesInCache = new HashSet<File>();
	private HashMap<String, Thumb> mThumbs = new HashMap<String, Thumb>();
	private int mMaxSingleThumbFileSize;
	
	
	private OldThumbsManager(){
		
	}
	
	/**
	 * Returns a Thumb without blocking; when its bitmap is not ready the caller learns the outcome
	 * through the listener. The listener is held only weakly by the task, so the caller must keep
	 * its own reference to it.
	 */
	public synchronized Thumb getThumb( String url, String tag, ThumbListener listener ){
		if (DBG) Log.i(DBG_TAG,"getThumb( url="+url+"; tag="+tag+" >>");
		if (tag == null) tag = "";
		Thumb t = mThumbs.get( url );
					
		// Fast path: the bitmap is in memory and was stored under the same tag, so it only moves
		// to the end of the LRU list.
		if ( t != null && t.isSameTag(tag) && t.getBitmap() != null ) {
			if (DBG) Log.i(DBG_TAG,">> got it loaded...");
			updateUsage(t);
			return t;
		}
		
		// DOWNLOAD or LOAD
		ThumbTask tt;
		// Unknown URL: download it. This path leaves the LRU list alone; the task calls
		// updateUsage after a successful save.
		if ( t == null ) {
			if (DBG) Log.i(DBG_TAG,">> will download...");
			t = new Thumb( url, tag );
			tt = new ThumbTask( t, listener );
			t.setFuture( mExecutor.submit( tt ) );
		} else {
			// A known URL with a different tag is re-downloaded over its existing file; with the
			// same tag its bitmap was released and is reloaded from file.
			boolean updt = !t.isSameTag(tag);
			if (DBG) Log.i(DBG_TAG,">> will load, update="+updt);
			tt = new ThumbTask( t, updt, listener );
			tt.tag = tag;
			t.setFuture( mExecutor.submit( tt ) );
			updateUsage(t);
		}
		
		return t;
	}
	
	/**
	 * Recounts usage, then releases bitmaps from the least recently used end until the free part
	 * of the budget covers the request. Example: budget 15,360,000 B, in use 15,000,000 B, request
	 * 716,800 B; thumbs are released in LRU order until usage drops to 14,643,200 B or below. A
	 * thumb that frees nothing returns 0 and the loop moves to the next one.
	 */
	synchronized void ensureFreeRam( int bytes ){
		int i;
		int freed;
		// calculate memory usage
		mRamInUse = 0;
		for ( i = 0; i < mLastUsedThumbs.size(); i++ )
		{
			mRamInUse += mLastUsedThumbs.get(i).memUsed();
		}
		// release the least recently used bitmaps until enough RAM is free
		for ( i = 0; i < mLastUsedThumbs.size(); i++ ){
			if ( bytes > mMaxRamB - mRamInUse )
			{
				freed = mLastUsedThumbs.get(i).releaseBitmap();
				mRamInUse -= freed;
				if ( DBG && freed > 0 )
					Log.i(DBG_TAG,"ensureFreeRam("+bytes+") >> RELEASED_Thumb("+mLastUsedThumbs.get(i).hashCode()+")_idx_(i="+i+" of "+mLastUsedThumbs.size()+"): "+freed+" >> USED: "+mRamInUse );
			}
			else
				break;
		}
		
	}
	
	synchronized void addRamInUse( int bytes ){
		mRamInUse += bytes;
	}
	
	private synchronized boolean hasNetwork(){
			NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
			return ( networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected() );
	}
	
	/**
	 * init, at application start<br>
	 * maxWorkerThreads = 1<br>
	 * @param context
	 */
	public static void init( Context context, File sdCardDataDir ){
		init(context, sdCardDataDir, DEFAULT_MAX_BITMAP_MEM_IN_USE_KB, DEFAULT_MAX_SDCARD_SPACE_IN_USE_KB, DEFAULT_MAX_THUMB_FILE_SIZE_TO_DOWNLOAD_KB, DEFAULT_MAX_WORKER_THREADS, DEFAULT_MAX_RAM_PER_BITMAP_KB);
	}
	
	
	public synchronized void setAct( Activity act ){
		mAct = act;
	}
	
	/**
	 * Both branches run the runnable on the main thread; an activity set with setAct is used
	 * first.
	 */
	protected void post( Runnable rnb ){
		if ( mAct == null )
			mHandler.post(rnb);
		else
			mAct.runOnUiThread(rnb);
	}
	
	public void shutDown(){
		mExecutor.shutdown();
	}
	
	/**
	 * init, at application start
	 * @param context
	 * @param maxRamUseKB maximum amount of RAM that can be allocated by thumbnails [kBytes]
	 */
	public static void init( Context context, File sdCardDataDir, int maxRamUseKB, int maxSdUseKB, int maxSingleThumbFileSizeKB, int maxWorkerThreads, int maxRamPerBmpKB ){
		if ( context == null )
			throw new IllegalArgumentException("ThumbsManager.init(...): context MAY NOT be null");
		if ( DBG ) Log.i(DBG_TAG,"init(...)");
		
		// Calling init again replaces the instance; the old executor is shut down so its queued
		// tasks are no longer accepted.
		if ( smInstance != null ) {
			if ( DBG ) Log.i(DBG_TAG,"clear old instance");
			smInstance.shutDown();
			smInstance = null;
			System.gc();
		}
		
		smForceNoSD = sdCardDataDir == null;
		
		OldThumbsManager manager = new OldThumbsManager();
		// initialize variables
		manager.mContext = context;
		manager.mConnectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		manager.mHandler = new Handler( Looper.getMainLooper() );
		manager.mThumbsCacheDir = sdCardDataDir == null ? null : new File( sdCardDataDir, THUMBS_CACHE_DIR );
		// Limits are passed in KB and kept in bytes; for example the default 700 KB per bitmap
		// becomes 716,800 B.
		manager.mMaxRamB = 1024 * maxRamUseKB;
		manager.mMaxSdUseB = 1024 * maxSdUseKB;
		manager.mMaxRamPerBitmap = 1024 * maxRamPerBmpKB;
		manager.mMaxSingleThumbFileSize = 1024 * maxSingleThumbFileSizeKB;
		manager.mNominalSdUseB = manager.mMaxSdUseB * 60L / 100L;
		manager.mInitialized = manager.initializeFS();
		
		// One worker gets a single-thread executor, more get a fixed pool; zero or a negative
		// count is rejected before smInstance is replaced.
		if ( maxWorkerThreads == 1 )
			manager.mExecutor = Executors.newSingleThreadExecutor();
		else if ( maxWorkerThreads > 1 )
		{
			manager.mExecutor = Executors.newFixedThreadPool( maxWorkerThreads );
		}
		else {
			throw new IllegalArgumentException("ThumbsManager.init(...): maxWorkerThreads must be >= 1");
		}
		smInstance = manager;
	}
	
	public static OldThumbsManager get(){
		if ( smInstance == null )
			throw new IllegalStateException("ThumbsManager NOT initialized properly!");
		return smInstance;
	}

	private static boolean isSDCardAvailable(){
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	// ============================================== SDCARD CACHE MANAGEMENT ====================================
	
	private boolean initializeFS(){
		// Creates the cache directory if needed and rebuilds a Thumb for each file already in it,
		// so cached images survive restarts. Returns false when external storage is not mounted or
		// the cache is already set up.
		if ( !isSDCardAvailable() || mInitialized ) return false;
		try{
			boolean ok = mThumbsCacheDir.exists() || mThumbsCacheDir.mkdirs();
			if ( !ok ) return false;
			mDiskSpaceInUse = 0;
			Thumb t;
			File[] files = mThumbsCacheDir.listFiles();
			for ( int i = 0; i < files.length; i++ ){
				mDiskSpaceInUse += files[i].length();
				try {
					mUnusedFilesInCache.add( files[i] );
					t = new Thumb( files[i] );
					mThumbs.put( t.getUrl(), t );
				} catch ( Throwable tr ) {
					if ( DBG ) Log.e( DBG_TAG,"initFSerror",tr);
					// A file that cannot be turned into a Thumb is removed from the disk count and
					// deleted.
					mDiskSpaceInUse -= files[i].length();
					files[i].delete();
				}
			}
			return true;
		}catch( Throwable t){
			return false;
		}	
	}
	
	private synchronized void updateUsage( Thumb thumb ){
		mThumbs.put(thumb.getUrl(), thumb);
		// Removing before adding keeps each thumb in the list once, now at the most recently used
		// end.
		mLastUsedThumbs.remove(thumb);
		mLastUsedThumbs.add(thumb);
		mUnusedFilesInCache.remove(thumb.getFile());
	}
	
	/**
	 * Creates an empty cache file named after the URL's hash in hex, setting up the cache lazily
	 * if storage was not ready at init. Returns null on any failure.
	 */
	private synchronized File genFile( String url ){
		File f;
		try{
			if ( !mInitialized ) mInitialized = initializeFS();
			if ( !mInitialized ) return null;
			
			String number = Integer.toHexString( Thumb.urlHash(url) );
			
			f = new File( mThumbsCacheDir, number );
			// On a name clash a random suffix is added until a free name is found, for example
			// hash 255 gives "ff", then "ff_42".
			while( f.exists() )
				f = new File( mThumbsCacheDir, number+"_"+smRandom.nextInt(1000) );
			if ( !f.createNewFile() ) return null;
		}catch(Throwable tr){
			return null;
		}
		return f;
	}

    /**
     * purges cache dir files<br>
     * @return true, if operation finished successfully
     */
    public static boolean purge( File sdCardDataDir ){
        if (!isSDCardAvailable()) return false;
        return deleteDir( new File( sdCardDataDir, THUMBS_CACHE_DIR ) );
    }
    
    /**
     * Deletes the tree depth-first; it returns true once it has tried every entry, even if single
     * deletes failed.
     */
    private static boolean deleteDir( File dir ){
    	try {
			if ( dir == null || !dir.exists() || !dir.isDirectory() )
			    return false;

			File[] files = dir.listFiles();
			if ( files != null ){
				for (int i = 0; i < files.length; i++) {
				    File file = files[i];
				    if (file.isDirectory())
				        deleteDir(file);
				    else
				        file.delete();
				}
			}

			dir.delete();
			return true;
		} catch (Throwable e) {
			// nothing
		}
		return false;
    }
    
    /**
     * Chooses the size whose pixel count times bytes per pixel fits maxMemAllocatable with the
     * aspect ratio kept. Example: 1000x500, 4 bytes per pixel, 716,800 B gives k = sqrt(358,400) ≈
     * 598.66, so 599x299, which is 716,404 B.
     */
    private static Point getMaxBitmapSize( double origW, double origH, int maxMemFactorPerPixel, int maxMemAllocatable ){
    	// largest width that keeps the aspect ratio within the allowed memory
    	double k = Math.sqrt( maxMemAllocatable * origW / ( maxMemFactorPerPixel * origH ) );
    	int w = (int)Math.round(k);
    	int h = (int)Math.round(origH * k / origW);
    	
    	return new Point( w, h );
    }
	
	/**
	 * Runs twice: first on the executor to do the work, then, reposted by postResult or postError,
	 * on the main thread to call the listener.
	 */
	private class ThumbTask implements Runnable {
		// operations
		final int OP_DOWNLOAD = 0;
		final int OP_LOAD = 1;
		final int OP_UPDATE = 2;
		
		/**
		 * 0 means success; run treats a negative value as an error code for the listener.
		 */
		int result = 0;
		int operation = OP_DOWNLOAD;
		boolean firstRun = true;
		Thumb thumb;
		String tag;
		/**
		 * Weak, so a pending task does not keep the listener alive.
		 */
		WeakReference<ThumbListener> listenerRef;		
		
		
		public ThumbTask( Thumb thumb, ThumbListener listener ) {
			this.operation = OP_DOWNLOAD;
			this.thumb = thumb;
			this.tag = thumb.getTag();
			this.listenerRef = new WeakReference<ThumbListener>( listener );
		}
		
		public ThumbTask( Thumb thumb, boolean updating, ThumbListener listener ) {
			if ( updating ) this.operation = OP_UPDATE;
			else this.operation = OP_LOAD;
			this.thumb = thumb;
			this.listenerRef = new WeakReference<ThumbListener>( listener );
		}
		
		/**
		 * downloads the represented bytes<br>
		 * @return the downloaded bytes, or null on error (result holds the error code)
		 */
		private byte[] downloadBytes(  ){
			InputStream inStream = null;
			long start = System.currentTimeMillis();
			try {
				byte[] tmpSize = new byte[HTTP_READ_BUFFER_SIZE];
				HttpURLConnection con = (HttpURLConnection)(new URL(thumb.getUrl())).openConnection();

				con.setConnectTimeout(HTTP_TIMEOUT_MS);
				con.setUseCaches( false );
				con.connect();

				int tmpInt;
				int readDone = 0;
				ByteArrayOutputStream bOut = new ByteArrayOutputStream();
				inStream = con.getInputStream();
				// Reads 50,000-byte chunks and stops with ERR_MAX_FILE_SIZE_EXCEEDED as soon as
				// the running total passes the per-file limit (1,048,576 B by default).
				tmpInt = inStream.read(tmpSize);
				while ( tmpInt > 0 ){
					readDone += tmpInt;
					if ( readDone > mMaxSingleThumbFileSize ){
						result = ThumbListener.ERR_MAX_FILE_SIZE_EXCEEDED; // file too large
						return null;
					}
					bOut.write( tmpSize, 0, tmpInt );
					tmpInt = inStream.read(tmpSize); 				
				}
				try {
					Thread.sleep( HTTP_READ_LOOP_SLEEP_MS );
				} catch ( Exception e ) {}
				byte[] bytes = bOut.toByteArray();
				System.gc();
				return bytes;
			} catch (MalformedURLException e) {
				result = ThumbListener.ERR_INVALID_THUMB_URL; // malformed url
				if ( DBG ) e.printStackTrace();
			} catch (IOException e) {
				if ( DBG ) e.printStackTrace();
				// An I/O failure is reported as a timeout only if the network is up and at least
				// 5000 ms have passed since the start, as unknown if the network is up sooner, and
				// as no network otherwise.
				if ( hasNetwork() ){
					long timeSpent = System.currentTimeMillis() - start;
					if ( timeSpent >= HTTP_TIMEOUT_MS )
						result = ThumbListener.ERR_TIMEOUT; // network timeout
					else
						result = ThumbListener.ERR_UNKNOWN; // unknown error
				} else
					result = ThumbListener.ERR_NO_NETWORK; // no network
			} catch ( Throwable tr ) {
				result = ThumbListener.ERR_UNKNOWN; // unknown error
				if ( DBG ) tr.printStackTrace();
			} finally {
				try {
					inStream.close();
				} catch ( Exception e ) {}
			}
			return null;
		}
		
		
		private void postError( int errorCode ){
			result = errorCode;
			post( ThumbTask.this );
		}
		
		private void postResult()
		{
			result = 0;
			post( ThumbTask.this );
		}
		
		/**
		 * Each branch ends either by posting a result or an error, or, when saving or setting up
		 * the bitmap fails, by posting nothing.
		 */
		protected void doInBackground() {
			switch ( operation ){
			// ##################### DOWNLOAD ########################
			case OP_DOWNLOAD: {
				if ( DBG ) Log.i(DBG_TAG,"ThumbTask("+thumb.hashCode()+").doInBackground > OP_DOWNLOAD");
				boolean scaled = false;
				
				// When less than one bitmap's allowance is free, room for ten is made ahead of the
				// download.
				if ( mMaxRamB - mRamInUse < mMaxRamPerBitmap )
					ensureFreeRam( 10 * mMaxRamPerBitmap );
				
				byte[] bytes = downloadBytes();
				if ( bytes == null ) {
					postError( result );
					return;
				}
				
				// get the probable bitmap	
				Bitmap bitmap;
				try {
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inJustDecodeBounds = true;
					BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);
					
					// ============================ BITMAP PRE-SAMPLING TO AVOID OutOfMem =========================== //
					if ( (opt.outWidth * opt.outHeight) *4 > 3 * mMaxRamPerBitmap ){
						opt = new BitmapFactory.Options();
						opt.inSampleSize = 2;
						bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);
						scaled = true;
						if ( DBG ) Log.i(DBG_TAG,"ThumbBitmap("+thumb.hashCode()+")["+opt.outWidth+"x"+opt.outHeight+"] pre-scaled to ["+bitmap.getWidth()+"x"+bitmap.getHeight()+"]");
					} else
						bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				
					// ============================== BITMAP SCALING ====================================== //
					int w = bitmap.getWidth();
					int h = bitmap.getHeight();
					// If the decoded bitmap still exceeds the allowance it is rescaled to the
					// largest size that fits and the larger one is recycled.
					if ( (w * h) * 4 > mMaxRamPerBitmap )
					{
						scaled = true;
						Point s = getMaxBitmapSize(w, h, 4, mMaxRamPerBitmap);
						Bitmap tmp = Bitmap.createScaledBitmap(bitmap, s.x, s.y, true);
						bitmap.recycle();
						bitmap = tmp;
						
						if ( DBG ) Log.i(DBG_TAG,"ThumbBitmap("+thumb.hashCode()+")["+w+"x"+h+"] scaled to ["+s.x+"x"+s.y+"]");
					}
					
					// ========================== ENCODING BYTES FOR BMP FILE STORAGE =====================================
					if ( scaled ){
						ByteArrayOutputStream tmp = new ByteArrayOutputStream();
						bitmap.compress( Bitmap.CompressFormat.JPEG, 100, tmp );
						bytes = tmp.toByteArray();
						tmp = null;
						System.gc();
					}
				} catch ( Exception e ) {
					if ( DBG ) Log.e(DBG_TAG,"ThumbTask("+thumb.hashCode()+").doInBackground > OP_DOWNLOAD DECODE_ERROR",e);
					postError( ThumbListener.ERR_DECODE_ERROR );
					return;
				}
				
				// ============================ SAVE TO FILE ================================================ //
				{	
					File f = genFile( thumb.getUrl() );
					// RAM is counted and the thumb enters the LRU list only after a successful
					// save.
					if ( thumb.saveToFile( f, bytes, bitmap, tag ) )
					{
						addRamInUse( thumb.memUsed() );
						updateUsage(thumb);
						postResult();
					} 
					return;
				}
			}
			// ###################### LOAD #######################
			case OP_LOAD:
				if ( DBG ) Log.i(DBG_TAG,"ThumbTask("+thumb.hashCode()+").doInBackground > OP_LOAD: "+thumb.getTag());
				try {
					ensureFreeRam( thumb.getSizeBytes() );
					thumb.loadBitmap();
					Bitmap bmp = thumb.getBitmap();
					if ( thumb.setupBitmap( bmp ) ) {
						addRamInUse( thumb.memUsed() );
						postResult();
					}
				} catch ( Throwable tr ) {
					if ( DBG ) Log.e(DBG_TAG,"ThumbTask("+thumb.hashCode()+").doInBackground > OP_LOAD error: "+thumb.getTag(),tr);
					File f = thumb.getFile();
					if ( f != null ) f.delete();
					// A file that fails to load is deleted and the same task falls back to a fresh
					// download.
					operation = OP_DOWNLOAD;
					doInBackground();
				}
				break;
				// ########################## UPDATE ##############################
			case OP_UPDATE:
				if ( DBG ) Log.i(DBG_TAG,"ThumbTask("+thumb.hashCode()+").doInBackground > OP_UPDATE");
				
				byte[] bytes = downloadBytes();
				if ( bytes == null ) {
					postError( result );
					return;
				}
				
				// get the probable bitmap	
				Bitmap bitmap;
				try {
					// Updates skip the scaling steps and overwrite the thumb's existing file.
					bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				} catch ( Exception e ) {
					if ( DBG ) Log.e(DBG_TAG,"DECODE_ERROR",e);
					postError( ThumbListener.ERR_DECODE_ERROR );
					return;
				}
				
				// ========================= UPDATE BITMAP =========================
				if ( thumb.saveToFile( thumb.getFile(), bytes, bitmap, tag ) ) {
					
					updateUsage(thumb);
					addRamInUse( thumb.memUsed() );
					// The new bitmap is counted first; asking for one byte then trims usage back
					// under the budget.
					ensureFreeRam( 1 );
					postResult();
				}
				
				break;
			}
		}
		
		@Override
		public void run(){
			// The flag tells the background pass from the main-thread pass that delivers the
			// result.
			if ( firstRun ){
				firstRun = false;
				try {
					doInBackground();
				} catch ( Throwable t ) {
					if ( DBG ) Log.e(DBG_TAG,"ThumbTask("+thumb.hashCode()+").doInBackground Error",t );
				}
			} else {
				if ( result < 0 ){
					if ( DBG ) Log.e(DBG_TAG,"ThumbTask("+thumb.hashCode()+") >> fireError( "+result+" ) for url="+thumb.getUrl()+"; tag="+tag);
						
					if ( listenerRef.get() != null ){
						listenerRef.get().thumbError(thumb, result);
					}
				}
				else {
					
					if ( DBG ){
						if ( thumb.getBitmap() == null ){
							Log.e(DBG_TAG,"ThumbTask("+thumb.hashCode()+").mListener.thumbAvailable( NULL bitmap )");
						}
					}
					
					if ( listenerRef.get() != null ){
						listenerRef.get().thumbAvailable( thumb );
					}
				}
			}
		}
	
	}
	
	


	/**
	 * Used both as the connect timeout and as the threshold for reporting ERR_TIMEOUT.
	 */
	private static final int HTTP_TIMEOUT_MS = 5 * 1000;
	/**
	 * sleep after the read loop
	 */
	private final static long HTTP_READ_LOOP_SLEEP_MS = 5;
	
	private final static long HTTP_TASK_DOWNLOAD_SPEED_LIMIT_BYTES_PER_SECOND = 10000000L;
	
	private final static int HTTP_READ_BUFFER_SIZE = 50000;
}
