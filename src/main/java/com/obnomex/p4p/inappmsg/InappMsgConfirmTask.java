/*
 * Posts a confirmation for one message in the background, taking the application id and device id
 * as the first two execute arguments. It adds the message id and an optional resend flag, then
 * merges in the app's standard parameters. When any HTTP answer arrives the message is marked
 * confirmed, but it is marked synced only on HTTP OK. The message is then added to storage if
 * absent and saved, so unsynced confirmations can be retried later.
 */
package com.obnomex.p4p.inappmsg;

import android.os.AsyncTask;

import com.obnomex.p4p.App;
import com.obnomex.util.HttpHelper;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a message confirmation to the application server
 * 
 */
class InappMsgConfirmTask extends AsyncTask<String, Void, InappMsgConfirmTask.ConfirmResult> {

	static final String TAG = InappMsgConfirmTask.class.getSimpleName();
	private InappMsgStorage storage;
	private InappMsgListener listener;
	private InappMessage message;
	private String url;
	private boolean resend = false;

	InappMsgConfirmTask(InappMsgStorage storage, InappMsgListener listener,
			InappMessage message, String url, boolean resend) {
		this.storage = storage;
		this.listener = listener;
		this.url = url;
		this.message = message;
		this.resend = resend;
	}


	@Override
	protected ConfirmResult doInBackground(String... params) {
		// The result starts with success false and error null until a branch sets them.
		ConfirmResult result = new ConfirmResult();
		try {
			HashMap<String, String> extraParams = new HashMap<>();
			extraParams.put("applicationId", params[0]);
			extraParams.put("udid", params[1]);
			extraParams.put("msgId", message.getId() + "");
			if (resend) {
				extraParams.put("resend", "1");
			}
			// The cast requires setupP4PHttpStdParams to return a HashMap.
			HashMap<String, String> params2 = (HashMap<String, String>) App.get()
					.p4pInstanceParams().setupP4PHttpStdParams(extraParams);
			HttpHelper.Response<String> response = HttpHelper.RequestPost(
					InappMsgService.createHttpClient(), url, params2);

			if (response.httpOK()) {
				String content = response.getContent();
				JSONArray jsonArray = new JSONArray(content);
				// Only the first element of the reply array is read.
				JSONObject json = jsonArray.getJSONObject(0);
				// Both flags are set before the status is checked, so a confirmation the server
				// rejects is still marked synced and is not retried.
				message.setConfirmed(true);
				message.setSync(true);
				if (json.getString("status")
						.equalsIgnoreCase("ok")) {
					result.setSuccess(true);
				} else {
					result.setError(json.getString("error"));
					result.setSuccess(false);
				}
			} else {
				result.setSuccess(false);
				result.setError("NETWORK_PROBLEM");
				// A failed HTTP call leaves the message confirmed but unsynced, which is exactly
				// what getUnsyncedMessages selects for a later retry.
				message.setConfirmed(true);
				message.setSync(false);
			}

			// Storing happens after the flags are set, so the saved state includes them.
			if (!storage.containsMessage(message)) {
				storage.addMessage(message);
			}
			
			storage.save();
		} catch (JSONException e) {
			result.setSuccess(false);
			result.setError("GENERAL_ERROR");
		}catch (Exception e) {
			result.setSuccess(false);
			result.setError("GENERAL_ERROR");
		}
		return result;
	}

	@Override
	protected void onPostExecute(ConfirmResult result) {
		if (listener != null) {
			// The second argument is true when the confirmation did not succeed.
			listener.onInappMsgConfirmed(message, !result.isSuccess());
		}
	}

	/**
	 * Result of the confirmation process
	 * 
	 */
	class ConfirmResult {
		private boolean success;
		private String error;

		boolean isSuccess() {
			return success;
		}

		void setError(String error) {
			this.error = error;
		}

		void setSuccess(boolean success) {
			this.success = success;
		}
	}
}
