/*
 * Renders one pdf page to an image file in the background. renderPage packs the paths, page index
 * and size into an intent. onHandleIntent checks and renders the request on the IntentService
 * worker thread, then posts a success or failure event across processes, keyed by the output path.
 * One PdfLib stays open between requests and is reused while the same file is asked for. onDestroy
 * closes it and ends the process.
 */
package com.obnomex.pdf;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;

import com.obnomex.events.EV;
import com.obnomex.pdf.engine.PDFCore;
import com.obnomex.pdf.engine.PdfLib;
import com.obnomex.pdf.engine.PdfRawPage;

import java.io.File;
import java.io.FileOutputStream;

/**
 * A PageRenderService that can render pdf pages in background.
 * Use renderPage to render a page in background.
 *  
 */
public class PdfPageRenderService extends IntentService{
	
	public static final String TAG = PdfPageRenderService.class.getSimpleName();
	public static final boolean DBG = false;
	
	public static final String ACTION_RENDER_PAGE = "com.obnomex.pdfPageRenderService.RENDER_PAGE";
	public static final String EV_PAGE_RENDERED = "com.obnomex.pdfPageRenderService.RENDER_SUCCESS";
	public static final String EV_PAGE_RENDER_FAILED = "com.obnomex.pdfPageRenderService.RENDER_FAILED";
	public static final String ZIP_DIR_PATH_KEY = "dirPath";
	public static final String COVER_FILE_PATH_KEY = "coverFile";
	public static final String RAW_PAGE_INDEX = "rawPageIndex";
	public static final String IMAGE_WIDTH_KEY = "imageWidth";
	public static final String IMAGE_HEIGHT_KEY = "imageHeight";
	
	
	/**
	 * Kept between intents. IntentService runs them one at a time, so only one request touches it.
	 */
	protected PdfLib mPdfLib = null;
	protected Bitmap.CompressFormat mFileFormat = Bitmap.CompressFormat.JPEG;
	/**
	 * JPEG at quality 80; subclasses can change the format or quality.
	 */
	protected int mFileQuality = 80;
	
	public PdfPageRenderService(){
		super("PageRenderService");
	}
	
	
	//only one pdfLib at a time
	private boolean loadPdfLib(File pdfFilePath){
		// The path sent as the dir path is opened as the pdf file itself. A matching absolute path
		// reuses the open lib. Otherwise the old lib is closed, ignoring errors, and a new one is
		// opened with the native memory cap. The method returns false if the file is missing or
		// the load fails or throws.
		if(!pdfFilePath.exists())
			return false;
		if(mPdfLib != null && mPdfLib.getPdfFilePath().equals(pdfFilePath.getAbsolutePath()))
			return true;
		
		if(mPdfLib != null){
			mPdfLib.getPdfFilePath();
			try{
				mPdfLib.closeFile(false);
			}catch(Throwable t){}
		}
		
		try{
			mPdfLib = new PDFCore(pdfFilePath.getAbsolutePath(), PdfReader.MAX_MEM_PER_NATIVE_PDF_MB);
			if(mPdfLib.load()){
				return true;
			}
		}catch(Throwable t){
		}
		
		return false; 
	}
	
	private boolean processRenderPageAction(Bundle extras){
		File pdfDirPath = null;
		String dirPath = extras.getString(ZIP_DIR_PATH_KEY, ""); 
		if(!dirPath.isEmpty())
			pdfDirPath = new File(dirPath);
		else{
			return false;
		}
		
		String coverPath = extras.getString(COVER_FILE_PATH_KEY, ""); 
		File outputFile = null;
		if(!coverPath.isEmpty())
			outputFile = new File(coverPath);
		else{
			return false;
		}
		
		if(!pdfDirPath.exists()){
			return false;
		}
		
		//get raw page index
		int rawPageIdx = extras.getInt(RAW_PAGE_INDEX, -1);
		if(rawPageIdx < 0){
			return false;
		}
		
		int width = extras.getInt(IMAGE_WIDTH_KEY, -1);
		int height = extras.getInt(IMAGE_HEIGHT_KEY, -1);
		// A request is rejected only when both sizes are negative. A negative size means "fit the
		// other one". When neither size is positive, for example 0 and -1, no fit call is made and
		// the page's existing fit size is used.
		if(width < 0 && height < 0){
			return false;
		}
		
		//check if we have correct pdf lib
		if(!loadPdfLib(pdfDirPath))
			return false;
		
		if(rawPageIdx >= mPdfLib.getPageCount()){
			return false;
		}
		
		PdfRawPage page = mPdfLib.getPage(rawPageIdx);
		
		Rect viewRect = new Rect();
		// With both sizes, the page is first fitted to the height. If fitting a 300x400 box to
		// height 400 gives width 500, the page is refit to width 300, so it lies inside the box.
		if (width < 0 && height > 0) {
            page.fitToHeight(height);
        } else if (width > 0 && height < 0) {
            page.fitToWidth(width);
        } else if (width > 0 && height > 0) {
            page.fitToHeight(height);
            if (page.getFitWidth() > width){
                page.fitToWidth(width);
            }
        }
		
		viewRect.set(0, 0, page.getFitWidth(), page.getFitHeight());
        
        // An exception here, such as one from a zero fit size, reaches onHandleIntent, which posts
        // the failure event.
        Bitmap bitmap = Bitmap.createBitmap(viewRect.width(), viewRect.height(), Bitmap.Config.ARGB_8888);
        if(bitmap == null){
        	return false;
        }
        
        try {
    		// Renders the whole page into the bitmap, starting at its top-left corner.
    		page.getPdfLib().render(rawPageIdx, bitmap, viewRect.width(), viewRect.height(), viewRect.left, viewRect.top, viewRect.width(), viewRect.height());
    		
    		//ok. Now we can save bitmap
    		FileOutputStream outputStream = new FileOutputStream(outputFile);
    		try{
    			// The result of compress is the result of the render. The stream is closed in
    			// every case.
    			return bitmap.compress(mFileFormat, mFileQuality, outputStream);    			
    		}finally{
		        try{
		        	outputStream.close();
		        }catch(Throwable t){}
    		}
    		
    	}
		catch(Throwable t){
    	}
        
		return false;
	}
	
	
	/**
	 * Pass -1 for one size to fit the page to the other.
	 */
	public static void renderPage(Context context, String dirPath, String coverFile, int rawPageIdx, int requestedWidth, int requestedHeight){
		Intent intent = new Intent(context, PdfPageRenderService.class);
		intent.setAction(ACTION_RENDER_PAGE);
		Bundle bundle = new Bundle();
		bundle.putString(ZIP_DIR_PATH_KEY, dirPath);
		bundle.putString(COVER_FILE_PATH_KEY, coverFile);
		bundle.putInt(IMAGE_WIDTH_KEY, requestedWidth);
		bundle.putInt(IMAGE_HEIGHT_KEY, requestedHeight);
		bundle.putInt(RAW_PAGE_INDEX, rawPageIdx);
		intent.putExtras(bundle);
		context.startService(intent);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		if(mPdfLib != null){
			try{
	    		mPdfLib.closeFile(true);
			}catch(Throwable t){}
		}
		System.exit(0);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final Bundle extras = intent.getExtras();
		// Intents with another action or with no extras post nothing. A false result or an
		// exception posts the failure event, so every valid request gets exactly one event.
		if(intent.getAction().equals(ACTION_RENDER_PAGE) && extras != null){
			String coverFile = extras.getString(COVER_FILE_PATH_KEY, "");
			try{	
				if(processRenderPageAction(extras)){
					EV.postMultiProcess(EV_PAGE_RENDERED, coverFile);
					return;
				}
			}catch(Throwable t){}
			
			EV.postMultiProcess(EV_PAGE_RENDER_FAILED, coverFile);
		}
	}

	

}
