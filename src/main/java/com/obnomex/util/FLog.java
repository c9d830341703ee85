/*
 * Sends log messages to logcat at info level under a tag prefixed with "FLog-DISABLED-", and drops
 * them entirely when the build setting is LIVE. Per-name file loggers live in a static map keyed
 * by name, each appending UTF-8 text to its own file. A nested uncaught-exception handler looks
 * for the FULL_LOG logger, then passes the crash on or ends the process.
 */
package com.obnomex.util;

import android.util.Log;

import com.obnomex.p4p.C;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.HashMap;

/**
 * Logger that forwards messages to logcat unless the live configuration is active.
 */
public class FLog {
	private static boolean DBG_FLOG;
	private static final String TAG = "FLog";
	private static final String FULL_LOG = "FULL_LOG";
	private static final String ATTACH_EX = "ATTACHED EXCEPTION:";
	private static final String APP_CRASH_MSG = "App crashed!!!!!!!!!!!!!!"; 
	private static final SimpleDateFormat mSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	private File mFile;

	private PrintWriter mWriter;
	private String mName;
	/**
	 * Static registry of loggers keyed by log name; the crash handler looks up FULL_LOG here
	 * before calling setupLog.
	 */
	private static HashMap<String, FLog> mLogs = new HashMap<String, FLog>();
	public static File LOGS_DIR = null;


	private FLog(File filesDir, String name) {
		// The file name is the log name plus ".txt", so "FULL_LOG" maps to FULL_LOG.txt inside
		// filesDir.
		mFile = new File(filesDir, name + ".txt");
		mName = name;
	}
	/**
	 * Close and flush the writer
	 */
	private void flushAndCloseLogFile() {
		try {
			// Returns quietly when no writer was opened; any failure during flush or close is
			// swallowed and printed only when DBG_FLOG is set.
			if (mWriter==null) return;
			mWriter.flush();
			mWriter.close();
		} catch (Throwable ex) {
			if (DBG_FLOG) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Create a new log writer appending to the log file
	 * @return the new writer
	 * @throws FileNotFoundException
	 */
	private PrintWriter getWriter() throws FileNotFoundException {
		// Append mode keeps earlier log contents, and the writer is stored in mWriter so
		// flushAndCloseLogFile can close it later.
		FileOutputStream fos = new FileOutputStream(mFile, true);
		mWriter = new PrintWriter(new OutputStreamWriter(fos, Charset.forName("UTF-8")));
		return mWriter;

	}
	private void logMessage(String msg, Throwable e) {
	}
	public static void log(String tag, String message) {
		// Nothing is logged under the LIVE setting; every other setting writes at info level.
		if (C.HOCKEY_APPID_SETTING == C.HOCKEY_APPID.LIVE) return;
		Log.i("FLog-DISABLED-"+tag, message);
	}
	public static void logMethodCallStacktrace(String tag,  String message) {
		if (C.HOCKEY_APPID_SETTING == C.HOCKEY_APPID.LIVE) return;
		final StackTraceElement[] st = Thread.currentThread().getStackTrace();
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<st.length; i++) {
			sb.append(st[i].toString()).append('\n');
		}	
		
		Log.i("FLog-DISABLED-"+tag, message);
	}
	public static void log(String tag, String message, Throwable e) {
		if (C.HOCKEY_APPID_SETTING == C.HOCKEY_APPID.LIVE) return;
		// Uses the Log.i overload without a throwable when e is null.
		if (e==null) {
			Log.i("FLog-DISABLED-"+tag, message);
		} else {
			Log.i("FLog-DISABLED-"+tag, message, e);
		}
	}

	public static void setupExceptionHandler(boolean force) {
	}

	private static FLog setupLog(String tag) {
		return null;
	}
	
	/**
	 * Logs the crash to the full log (if available) and passes it on to the default handler, or exits the app if there is none
	 */
	public static class FLogUncoughtExceptionHandler implements Thread.UncaughtExceptionHandler {
		private Thread.UncaughtExceptionHandler mDefaultHandler = null;
		
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			FLog log = mLogs.get(FULL_LOG);
			if(log==null) {
				log = setupLog(FULL_LOG);
			}

			if (log!=null) {
				log.logMessage(APP_CRASH_MSG, ex);
			}
			// A previous handler, if set, receives the crash; otherwise the process exits with
			// status 1.
			if (mDefaultHandler!=null) {
				mDefaultHandler.uncaughtException(thread, ex);
			} else {
				System.exit(1);
			}
		}
	
	}
}
