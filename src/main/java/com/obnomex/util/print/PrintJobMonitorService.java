/*
 * Runs as a service that polls the print manager every three seconds and stops itself once no job
 * has been created, queued or started for more than six seconds. onCreate gets the print manager
 * and schedules the poll, and onDestroy shuts the executor down. The last-active time starts at
 * construction, so a service started with no jobs stops at the second or third poll, about six to
 * nine seconds later.
 */
package com.obnomex.util.print;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.print.PrintJob;
import android.print.PrintJobInfo;
import android.print.PrintManager;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PrintJobMonitorService extends Service implements Runnable {

	private static final int POLL_PERIOD = 3; // in seconds
	
	private PrintManager mPrintMgr = null;
	private ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor();

	private long mLastPrintJobTime = SystemClock.elapsedRealtime();
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind to the service; it only runs when started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mPrintMgr = (PrintManager) getSystemService(PRINT_SERVICE);
		mExecutor.scheduleAtFixedRate(this, POLL_PERIOD, POLL_PERIOD, TimeUnit.SECONDS);
	}
	
	@Override
	public void onDestroy() {
		mExecutor.shutdown();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT)
    public void run() {
        List<PrintJob> jobs = mPrintMgr.getPrintJobs();

        for (PrintJob job : jobs) {
            PrintJobInfo info = job.getInfo();
            int state = info.getState();
            boolean queued = job.isQueued();
            boolean printing = job.isStarted();

            // A job counts as active only while it is created, queued or started. Completed,
            // failed or cancelled jobs still in the list do not move the timestamp forward.
            if (state == PrintJobInfo.STATE_CREATED || queued || printing) {
                mLastPrintJobTime = SystemClock.elapsedRealtime();
            }
        }

        long now = SystemClock.elapsedRealtime();

        // stop the service when no print jobs for more than 6 seconds are known to PrintManager
        boolean shutdown = (now - mLastPrintJobTime) > (POLL_PERIOD * 2 * 1000L);

        if (shutdown) {
            stopSelf();
        }
    }
}
