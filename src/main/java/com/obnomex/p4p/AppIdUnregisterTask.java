/*
 * Unregisters the given app id for this device in the background, clears the stored id and looks
 * up the app id again, then maps that lookup to a boolean for the listener.
 */
package com.obnomex.p4p;

/** Unregisters specified App ID in background, posts result to specified listener */
public class AppIdUnregisterTask extends P4PAsyncTask<Void, Void, Platform.AppIdGetResult>{
	
	private AppIdUnregisterTaskListener mListener;
	private String mAppIdToUnregister;
	
	public interface AppIdUnregisterTaskListener {
		public void appIdUnregisterCompleted(boolean result);
	}
	
	public AppIdUnregisterTask (String appIdToUnregister, AppIdUnregisterTaskListener listener) {
		mListener = listener;
		mAppIdToUnregister = appIdToUnregister;
	}
	
	@Override
	protected Platform.AppIdGetResult doInBackground(Void... params) {
		Platform.PlatformResult pRes = Platform.appIdUnregisterDevice(App.get().getState().getMainJSON().getUnregisterDeviceUrl(), mAppIdToUnregister, Settings.get().getUDID());
		if (!pRes.comStatus || !((Platform.AppIdUnregisterDeviceResult)pRes.result).status) {
			return null;
		}
		Settings.get().setAppId(null);
		return App.get().appIdGet(false); // can be null
	}
	
	@Override
	protected void onPostExecute(Platform.AppIdGetResult result) {
		// Null, from a failed unregister or a failed lookup, reports false and a complete lookup
		// reports true. An incomplete one reports false and then passes its appId to
		// appIdGetOldIdFromUserOrUnregister.
		if (result==null) mListener.appIdUnregisterCompleted(false);
		else if (result.isComplete) mListener.appIdUnregisterCompleted(true);
		else {
			mListener.appIdUnregisterCompleted(false);
			App.get().appIdGetOldIdFromUserOrUnregister(result.appId);
		}
	}
}
