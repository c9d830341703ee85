/*
 * Stores the app id from the given AppState's lookup result, restores subscriptions and managed
 * items for it in the background, then marks the state INIT_OK, installs it and fires app init.
 */
package com.obnomex.p4p;

public class AppIdOldIdVerifiedTask extends P4PAsyncTask<Void, Void, AppState>{

	
	private AppState mAppState;
	
	public AppIdOldIdVerifiedTask(AppState appState) {
		mAppState = appState;
	}
	@Override
	protected AppState doInBackground(Void... params) {
		// Needs appState.appIdResult to be set before the task executes.
		Settings.get().setAppId(mAppState.appIdResult.appId);
		App.get().restoreAbos(mAppState, App.get().abo(), App.get().archive(), false, true);
		App.get().abo().checkPrintAbos(mAppState);
		App.get().restoreManagedItemsFromStoreAndPurgeInaccesibleContent();
		return mAppState;
	}
	
	@Override
	protected void onPostExecute(AppState result) {
		if (result != null) {
			result.setStatusCode(AppState.INIT_OK);
			App.get().setState(result);
			App.get().fireAppInit();
		}
	}
}
