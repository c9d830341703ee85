/*
 * Static helpers that send a bitmap, a WebView's content or an article rendered as HTML to the
 * Android print framework. printPdfArticleJson loads the article into a new WebView and passes it
 * to printHTMLContent, which also starts PrintJobMonitorService next to the job. Both print paths
 * return quietly on null arguments and swallow exceptions.
 */
package com.obnomex.util.print;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.webkit.WebView;

import androidx.print.PrintHelper;

import com.obnomex.p4p.pdfmedia.PdfArticleJsonHtmlLoader;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.pdf.PdfReader;

import java.io.File;

public final class PrintUtils {
	
	public static final int SCALE_MODE_FIT = 1;
	public static final int SCALE_MODE_FILL = 2;
	
	private static final String LOG_TAG = "PrintUtils";

	private PrintUtils() {}

	
	/**
	 * Printing through PrintManager needs API level 19 (KITKAT) or later.
	 */
	public static final boolean isPrintingAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
	
	public static void printBitmapContent(String jobName, Bitmap bitmap, Activity activity, int scaleMode) {
		if(activity == null || bitmap == null)
			return;
		try {
			/* try to use android support libs if available */ 
			PrintHelper ph = new PrintHelper(activity);
			// Any scale mode other than the two supported values falls back to fill. The constants
			// have the same values as PrintHelper's fit and fill modes.
			if(scaleMode == SCALE_MODE_FILL || scaleMode == SCALE_MODE_FIT) {
				ph.setScaleMode(scaleMode);
			} else {
				ph.setScaleMode(SCALE_MODE_FILL);
			}
			ph.printBitmap(jobName, bitmap);
		} catch (Exception e) {}
	}
	
    @SuppressLint("NewApi")
    public static Object printHTMLContent(String jobName, Activity activity, WebView webview) {
    	if(activity == null || webview == null)
    		return null;
    	if(!isPrintingAvailable()) {
    		return null;
    	}
        try {
        	activity.startService(new Intent(activity, PrintJobMonitorService.class));
            PrintManager printMgr = (PrintManager)activity.getSystemService(Context.PRINT_SERVICE);
            PrintAttributes printAtts = new PrintAttributes.Builder().build();
            // Returns the PrintJob as an Object; it is null on the early exits and when any
            // exception is thrown.
            return printMgr.print(jobName, webview.createPrintDocumentAdapter(), printAtts);
        } catch(Exception ex) {
        }
        return null;
    }
	
    public static void printPdfArticleJson(final PdfMedia.PdfArticleJson artJson, Activity activity, File templatesRoot, String[] themeRefs, int themeIndex) {
    	final PdfArticleJsonHtmlLoader pdfArtLoader = new PdfArticleJsonHtmlLoader(
    			PdfReader.getArticleViewHtmlTemplateDir(), templatesRoot, themeRefs, themeIndex);
		String printTitle = artJson.getContent("title");
		// A missing or empty article title falls back to a fixed job name.
		if(printTitle == null || printTitle.length() == 0) {
			printTitle = "print ePaper...";
		}
		WebView webView = new WebView(activity);
		pdfArtLoader.loadToWebView(new PdfArticleJsonHtmlLoader.PdfArticleJsonHtmlContentProvider() {
			
			@Override
			public String getContent(String contentKey) {
				if (artJson == null) return null;
				return artJson.getContent(contentKey);
			}

			@Override
			public Object getUniqueKey() {
				return artJson;
			}
		}, webView, themeIndex);
		printHTMLContent(printTitle, activity, webView);
    }
}
