/*
 * Asks the platform's reset endpoint in the background to drop the given app id for this device,
 * and tells the listener whether it succeeded.
 */
package com.obnomex.p4p;

/** Deletes registered App ID in background, posts result to specified listener */
public class AppIdUnregisterAllTask extends P4PAsyncTask<Void, Void, Boolean>{
	
	private AppIdUnregisterAllTaskListener mListener;
	private String mAppIdToUnregister;
	
	public interface AppIdUnregisterAllTaskListener {
		public void appIdUnregisterAllCompleted(boolean result);
	}
	
	public AppIdUnregisterAllTask (String appIdToUnregister, AppIdUnregisterAllTaskListener listener) {
		mListener = listener;
		mAppIdToUnregister = appIdToUnregister;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		Platform.PlatformResult pRes = Platform.appIdReset(App.get().getState().getMainJSON().getResetAppIdUrl(), mAppIdToUnregister, Settings.get().getUDID());
		// False covers both a failed connection and a negative server status; the connection check
		// comes first, so result is only cast when communication worked.
		if (!pRes.comStatus || !((Platform.AppIdResetResult)pRes.result).status) {
			return false;
		}
		return true;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		mListener.appIdUnregisterAllCompleted(result);
	}
}
