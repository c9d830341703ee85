/*
 * A ZipDlManager that reports no zip dirs, always claims to be idle, does nothing when asked to
 * stop tasks, and hands out PlaceholderZipDir objects built with a null cache folder.
 */
package com.obnomex.util.download.zip;

import java.util.ArrayList;
import java.util.List;

public class InactiveZipDlManager extends ZipDlManager {

	@Override
	public List<ZipDir> getAllZipDirs() {
		return new ArrayList<ZipDir>();
	}
	
	public static boolean isIdle() {
		return true;
	}
	
	@Override
	public ZipDir getZipDir(String dir, String[] urls, String tag, long size) {
		// Any throwable from building the placeholder is swallowed, so callers of both getZipDir
		// overloads must be ready for null.
		try{
			return new PlaceholderZipDir(this, null, dir, urls, tag, size);
		}catch(Throwable fThrowable){
			return null;
		}
	}
	@Override
	public ZipDir getZipDir(String dir, String url, String tag, long size) {
		try{
			return new PlaceholderZipDir(this, null, dir, url, tag, size);
		}catch(Throwable fThrowable){
			return null;
		}
	}
	
	@Override
	synchronized public void stopAllTasks() {
		
	}

	
	private synchronized boolean notInitialized(){
		return false;
	}

}
