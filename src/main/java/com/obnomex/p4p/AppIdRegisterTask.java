/*
 * Calls the platform's register-device endpoint in the background with the app id and the device
 * UDID, then hands the parsed result to the listener.
 */
package com.obnomex.p4p;

/** Registers specified App ID in background, posts result to specified listener */
public class AppIdRegisterTask extends P4PAsyncTask<Void, Void, Platform.AppIdRegisterDeviceResult>{
	
	private AppIdRegisterTaskListener mListener;
	private String mAppId;
	
	public interface AppIdRegisterTaskListener {
		public void appIdRegisterCompleted(Platform.AppIdRegisterDeviceResult result);
	}
	
	public AppIdRegisterTask (String appId, AppIdRegisterTaskListener listener) {
		mListener = listener;
		mAppId = appId;
	}
	
	@Override
	protected Platform.AppIdRegisterDeviceResult doInBackground(Void... params) {
		Platform.PlatformResult pRes = Platform.appIdRegisterDevice(App.get().getState().getMainJSON().getRegisterDeviceUrl(), mAppId, Settings.get().getUDID());
		// A communication failure yields null, so the listener must handle a null result.
		if (!pRes.comStatus) {
			return null;
		}
		// Only a positive server status stores the app id and restores subscriptions from its
		// payments; a negative result is still passed on unchanged.
		if (((Platform.AppIdRegisterDeviceResult)pRes.result).status) {
			Settings.get().setAppId(((Platform.AppIdRegisterDeviceResult)pRes.result).appId);
			App.get().restoreAbosFromList(((Platform.AppIdRegisterDeviceResult)pRes.result).appIdPayments, App.get().getState(), App.get().abo(), App.get().archive(), false, true);
		}
		return (Platform.AppIdRegisterDeviceResult)pRes.result;
	}
	
	@Override
	protected void onPostExecute(Platform.AppIdRegisterDeviceResult result) {
		mListener.appIdRegisterCompleted(result);
	}
}
