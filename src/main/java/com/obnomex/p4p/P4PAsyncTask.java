/*
 * An AsyncTask base class that adds helpers to run tasks on one of three shared executors: the
 * general task executor, the reporting executor and the zip download executor. On API 10 and
 * below, each helper falls back to plain execute.
 */
package com.obnomex.p4p;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import com.obnomex.util.download.zip.ZipDlManager;

public abstract class P4PAsyncTask<_PARAMS,_PROGRESS, _RESULT> extends AsyncTask<_PARAMS ,_PROGRESS, _RESULT> {
	
	
	
	@TargetApi(10)
	@SuppressWarnings("unchecked")
	public void executeOnP4PExecutor(_PARAMS... params) {
		// executeOnExecutor needs API 11, so API 10 and below use execute and its default
		// executor.
		if(Build.VERSION.SDK_INT<=10)execute(params); else executeOnExecutor(App.getP4PTaskExecutor(),params);
	}
	
	@TargetApi(10)
	@SuppressWarnings("unchecked")
	public void executeOnP4PReportingExecutor(_PARAMS... params) {
		if(Build.VERSION.SDK_INT<=10)execute(params); else executeOnExecutor(App.getP4PReportingTaskExecutor(),params);
	}
	
	@TargetApi(10)
	@SuppressWarnings("unchecked")
	public void executeOnZipDownloadExecutor(_PARAMS... params) {
		if(Build.VERSION.SDK_INT<=10)execute(params); else executeOnExecutor(ZipDlManager.getTaskExecutor(),params);
	}

	
	@TargetApi(10)
	@SuppressWarnings("unchecked")
	public void executeOnP4PExecutor() {
		// These no-argument variants pass null as the whole params array, so doInBackground
		// receives null rather than an empty array. The cast picks the array overload.
		if(Build.VERSION.SDK_INT<=10)execute((_PARAMS[]) null); else executeOnExecutor(App.getP4PTaskExecutor(), null);
	}
	
	@TargetApi(10)
	@SuppressWarnings("unchecked")
	public void executeOnP4PReportingExecutor() {
		if(Build.VERSION.SDK_INT<=10)execute((_PARAMS[]) null); else executeOnExecutor(App.getP4PReportingTaskExecutor(), null);
	}
	
	@TargetApi(10)
	@SuppressWarnings("unchecked")
	public void executeOnZipDownloadExecutor() {
		if(Build.VERSION.SDK_INT<=10)execute((_PARAMS[]) null); else executeOnExecutor(ZipDlManager.getTaskExecutor(), null);
	}

	
}
