/*
 * Runs subclass code once after a delay, either on the main thread through a Handler or on a new
 * thread that sleeps first. Scheduling starts in the constructor, and exceptions from runOp are
 * caught and dropped.
 */
package com.obnomex.util;

import android.os.Handler;
import android.os.Looper;

public abstract class DelayedOp implements Runnable {
	protected final int mDelay;
	protected final boolean mUiThread;
	
	public DelayedOp(int delay, boolean uiThread) {
		mDelay = delay;
		mUiThread = uiThread;
		
		if (uiThread) {
			new Handler(Looper.getMainLooper()).postDelayed(this, delay);
			
		} else {
			new Thread(this).start();
		}
	}
	
	/********************************************************************* RUN */
	public abstract void runOp();
	
	/********************************************************************* RUN */
	@Override
	public final void run() {
		
		if (!mUiThread) {
			try {
				Thread.sleep(mDelay);
				
			} catch (Throwable tr) {}
		}
		
		try {
			runOp();
		} catch (Throwable tr) {}
	}
}
