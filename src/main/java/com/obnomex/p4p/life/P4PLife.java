/*
 * Queues push-open tracking requests and runs them on a shared scheduled executor, and reads or
 * saves the in-app switch state through asynchronous HTTP calls. Incoming requests are pushed onto
 * a synchronized deque, and flushes of that deque are throttled to at most one per interval. A
 * flush hands ready requests to the executor as separate tasks, and a request that fails is
 * requeued while it still has trials left. SwitchesState starts GET or POST requests, learns of
 * their completion through the "P4PHttp_asyncReqDone" event, stores the parsed JSON reply and
 * notifies a weakly held listener.
 */
package com.obnomex.p4p.life;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.P4PHttp;
import com.obnomex.util.gui.ProgressDialogProvider;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides necessary methods for accessing P4P Life back services
 * regarding push open tracking, in-app messages and switches.
 *
 */
public class P4PLife implements EvReceiver {
	
	/**
	 * Used by addToQueue both as the threshold for an immediate flush and as the step when
	 * scheduling the next one.
	 */
	public static final int MIN_QUEUE_FLUSH_INTERVAL_MILLIS = 2000;
	
	/**
	 * Manages inApp switch state.
	 * 
	 * NOTE
	 * For now, only inApp is defined, so base functionality is hardcoded.
	 * 
	 *
	 */
	public static class SwitchesState implements EvReceiver {

		//==== DEFINES ==== 
		
		private static final String SWITCH_ID_INAPP = "inapp";
		
		/**
		 * Values returned by getState_INAPP; UNDEFINED means there is no reply or the reply lacks
		 * the key.
		 */
		public static final int UNDEFINED = -1;
		public static final int OFF = 0;
		public static final int ON = 1;
		
		//==== PROPERTIES ====
		
		protected JSONObject mServerResponse;
		/**
		 * Pending switch values keyed by switch id, filled by setState_INAPP and sent by saveState
		 * as the "channels" POST parameter.
		 */
		protected JSONObject mRequestedStateChanges;
		/**
		 * After a reply is handled, uiEvent nulls the other request, so commOk judges whichever
		 * request completed last.
		 */
		protected volatile P4PHttp.Request mGetStateRequest;
		protected volatile P4PHttp.Request mSetStateRequest;
		
		/**
		 * Weak references keep this object from holding the listener and dialog provider alive;
		 * uiEvent ignores replies once either is collected.
		 */
		protected WeakReference<SwitchesStateListener> mListener;
		protected WeakReference<ProgressDialogProvider> mProgressProvider;
		protected SimpleDateFormat mSdf = null;
		
		//==== CONSTRUCT ====
		
		protected SwitchesState(SwitchesStateListener listener, ProgressDialogProvider progressProvider) {
			mListener = new WeakReference<SwitchesStateListener>(listener);
			mProgressProvider = new WeakReference<ProgressDialogProvider>(progressProvider);
			// Receives completions of every async request and matches them by identity against its
			// own two requests.
			EV.register("P4PHttp_asyncReqDone", this);
			mRequestedStateChanges =  new JSONObject();
		}
		
		//==== PUBLIC API ====
		
		public boolean commOk() {
			if (mServerResponse == null) return false;
			if (mSetStateRequest != null) {
				return mSetStateRequest.getLastResponse() != null && mSetStateRequest.getLastResponse().success();
			} else {
				return mGetStateRequest != null && mGetStateRequest.getLastResponse() != null && mGetStateRequest.getLastResponse().success();
			}
		}
		
		public String getApplicationId() {
			if (mServerResponse == null) return null;
			return mServerResponse.optString("application_id");
		}
		
		public Date getCurrentDate() {
			if (mServerResponse == null) return null;
			try {
				// An absent key yields an empty string, which fails to parse and gives null.
				if (mSdf == null) mSdf = new SimpleDateFormat("dd.MM.yyyy");
				return mSdf.parse(mServerResponse.optString("currentDate"));
			} catch (ParseException e) {
				return null;
			}
		}
		
		public String getErrorMsg() {
			if (mServerResponse == null) return null;
			return mServerResponse.optString("error", null);
		}
		
		public int getState_INAPP() {
			if (mServerResponse == null) return UNDEFINED;
			// Passes the server value through unchanged, so values other than ON or OFF can be
			// returned.
			return mServerResponse.optInt(SWITCH_ID_INAPP, UNDEFINED);
		}
		
		public void loadCurrentState() {
			String userDeviceUID = App.get().p4pInstanceParams().getUDID();
			String fetchUrl = P4PLife.get().getApiBaseUrl() + "/channels?udid=" + userDeviceUID;
			mGetStateRequest = App.get().p4pHttp().p4pGET(fetchUrl)
				.processResponseAsString()
				.build();
			// Completes asynchronously; the result arrives in uiEvent.
			mGetStateRequest.execAsync();
		}
		
		protected void requestFailed() {
			SwitchesStateListener listener = mListener.get();
			// Success and failure notify the listener in the same way, so the listener tells them
			// apart with commOk and statusOk.
			if (listener != null) listener.p4pLifeSwitchesStateUpdate(this);
		}
		
		protected void requestSuccess() {
			SwitchesStateListener listener = mListener.get();
			if (listener != null) listener.p4pLifeSwitchesStateUpdate(this);
		}
		
		public void saveState(SwitchesStateListener listener, ProgressDialogProvider progressDialogProvider) {
			// Both are required because uiEvent handles replies only while both are still
			// reachable.
			if (listener == null || progressDialogProvider == null) {
				throw new IllegalArgumentException("Must provide both interfaces properly implemented!");
			}
			String udid = App.get().p4pInstanceParams().getUDID();
			String appId = C.get.getApplicationId();
			String channels = mRequestedStateChanges.toString();
			String fetchUrl = P4PLife.get().getApiBaseUrl() + "/channels";
			Map<String, String> postParams = new HashMap<String, String>();
			postParams.put("udid", udid);
			postParams.put("application_id", appId);
			postParams.put("channels", channels);
			// Replaces the earlier references so this save's reply goes to the new listener and
			// dialog.
			mListener = new WeakReference<SwitchesStateListener>(listener);
			mProgressProvider = new WeakReference<ProgressDialogProvider>(progressDialogProvider);
			mSetStateRequest = App.get().p4pHttp()
					.p4pPOST(fetchUrl)
					.postParams(postParams)
					.processResponseAsString()
					.build();
			mSetStateRequest.execAsync();
			progressDialogProvider.showBlockingProgressDialog();
		}
		
		public SwitchesState setState_INAPP(boolean value) {
			try {
				// Stores 1 for true and 0 for false, and returns this so calls can be chained
				// before saveState.
				mRequestedStateChanges.put(SWITCH_ID_INAPP, value ? ON : OFF);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return this;
		}
		
		public boolean statusOk() {
			if (!commOk()) return false;
			// A missing status defaults to "error" and fails; the comparison with "OK" ignores
			// case.
			return mServerResponse.optString("status", "error").equalsIgnoreCase("OK");
		}
		
		//==== PROCESSING ====
		
		@Override
		public boolean uiEvent(String event, Object obj) {
			// When either reference has been cleared, mine is false, the event is skipped and
			// false is returned.
			boolean mine = mListener.get() != null && mProgressProvider.get() != null;
			ProgressDialogProvider progressProvider = mProgressProvider.get();
			if (mine && obj == mGetStateRequest) {
				mSetStateRequest = null;
				if (progressProvider != null) progressProvider.hideBlockingProgressDialog();
				P4PHttp.Response response = mGetStateRequest.getLastResponse();
				if (response.success()) {
					try {
						// Unparseable content falls through to requestFailed, and mServerResponse
						// keeps its previous value.
						mServerResponse = new JSONObject(response.getContentStr());
						requestSuccess();
						return mine;
					} catch(Throwable e) {
						//ignore;
					}
				}
				requestFailed();
			} else if (mine && obj == mSetStateRequest) {
				mGetStateRequest = null;
				if (progressProvider != null) progressProvider.hideBlockingProgressDialog();
				P4PHttp.Response response = mSetStateRequest.getLastResponse();
				if (response.success()) {
					try {
						mServerResponse = new JSONObject(response.getContentStr());
						requestSuccess();
						return mine;
					} catch(Throwable e) {
						//ignore;
					}
				}
				requestFailed();
			}
			return mine;
		}
	}
	
	/**
	 * Called after both successful and failed switch requests.
	 */
	public static interface SwitchesStateListener {
		public void p4pLifeSwitchesStateUpdate(SwitchesState switchesState);
	}
	
	//==== STATIC PROPERTIES ====
	
	private static P4PLife mSingleton;
	
	//==== PROPERTIES ====
	
	protected long mLastQueueFlush = 0;
	/**
	 * Track ids already queued; it lives as long as the singleton, so deduplication holds per
	 * process.
	 */
	protected HashSet<String> mProcessedPushOpenTrackIds = new HashSet<String>();
	/**
	 * Replaced on each getSwitchesState call and cleared if starting the load throws.
	 */
	protected SwitchesState mCurrSS = null;
	protected ScheduledExecutorService mExecutor;
	protected Deque<P4PLifeRequest> mReqQueue;
	
	//==== CONSTRUCT ====
	
	protected P4PLife() {
		mExecutor = App.getP4PReportingTaskExecutor();
		mReqQueue = new ArrayDeque<P4PLifeRequest>();
		EV.register("evAppInitDone", this);
	}
	
	public static P4PLife get() {
		if (mSingleton == null) mSingleton = new P4PLife();
		return mSingleton;
	}

	//==== QUEUE ====
	
	private synchronized Deque<P4PLifeRequest> getQueue(boolean cleanSetFresh) {
		// With cleanSetFresh, returns the current deque and installs an empty one, so a flush
		// drains a snapshot while new requests collect separately.
		Deque<P4PLifeRequest> ret = mReqQueue;
		if (cleanSetFresh) {
			mReqQueue = new ArrayDeque<P4PLifeRequest>();
		}
		return ret;
	}
	
	protected synchronized void addToQueue(P4PLifeRequest req) {
		// push inserts at the head and flushes poll from the head, so the newest requests are
		// handed out first.
		mReqQueue.push(req);
		long now = App.get().getTimestampMillis();
		// Example: the mark is 10000. If now is 12500, then 2500 > 2000, so a flush runs at once
		// and the mark becomes now. If now is 11000, the mark becomes 12000 and a flush is
		// scheduled in 1000 ms. If now is before the mark, a flush is already scheduled to pick
		// the request up.
		if (now - mLastQueueFlush > MIN_QUEUE_FLUSH_INTERVAL_MILLIS) {
			mLastQueueFlush = App.get().getTimestampMillis();
			mExecutor.execute(new QueueFlush());
		} else if (now >= mLastQueueFlush) {
			mLastQueueFlush += MIN_QUEUE_FLUSH_INTERVAL_MILLIS;
			mExecutor.schedule(new QueueFlush(), mLastQueueFlush - now, TimeUnit.MILLISECONDS);
		}
	}
	
	protected class RequestRunner implements Runnable {
		P4PLifeRequest request;
		RequestRunner(P4PLifeRequest request) {
			this.request = request;
		}
		@Override
		public void run() {
			try {
				boolean success = request.execute();
				// hasExecutionTrialsLeft decrements the counter, so with the default of one trial
				// a failed request is dropped.
				if (!success && request.hasExecutionTrialsLeft()) {
					// Retries go through the throttle and wait for a later flush.
					addToQueue(request);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
	
	protected class QueueFlush implements Runnable {
		@Override
		public void run() {
			try {
				Deque<P4PLifeRequest> queue = getQueue(true);
				P4PLifeRequest req = queue.isEmpty() ? null : queue.pollFirst();
				while (req != null) {
					if (req.canExecute()) {
						RequestRunner reqRun = new RequestRunner(req);
						mExecutor.execute(reqRun);
					} else  {
						// Requests that are not ready go back into the fresh deque through
						// addToQueue, which also arranges a later flush.
						addToQueue(req);
					}
					req = queue.isEmpty() ? null : queue.pollFirst();
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
	
	//==== PUBLIC API METHODS =====
	
	public String getApiBaseUrl() {
		try {
			// Any failure while reading the configuration yields null.
			return App.get().getState().getMainJSON().getP4PLifeApiUrl();
		} catch (Throwable t) {
			return null;
		}
	}
	
	public String getInAppMessagesConfirmUrl() {
		return getApiBaseUrl() + "/msg/inappmsg/confirm";
	}
	
	public String getInAppMessagesUrl() {
		return getApiBaseUrl() + "/msg/inappmsg/get";
	}
	
	public void getSwitchesState(SwitchesStateListener listener, ProgressDialogProvider progressDialogProvider) {
		if (listener == null || progressDialogProvider == null) {
			throw new IllegalArgumentException("Must provide both interfaces properly implemented!");
		}
		mCurrSS = new SwitchesState(listener, progressDialogProvider);
		try {
			mCurrSS.loadCurrentState();
			progressDialogProvider.showBlockingProgressDialog();
		} catch (Throwable t) {
			// If starting the load throws, the listener is told at once, with a state whose commOk
			// is false.
			mCurrSS.requestFailed();
			mCurrSS = null;
		}
	}
	
	public boolean processPushOpen(Activity act, Intent intent) {
		if (intent == null) return false;
		try {
			Bundle extras = intent.getExtras();
			if (extras == null) return false;
			// The key is read exactly as spelled, and its value must be a JSON object string.
			String msg = extras.getString("acction");
			if (msg == null) return false;
			JSONObject msgData = new JSONObject(msg);
			String trackId = msgData.optString("trackId", null);
			// A missing or repeated trackId still returns true but queues nothing.
			if (trackId != null && !mProcessedPushOpenTrackIds.contains(trackId)) {
				mProcessedPushOpenTrackIds.add(trackId); //each track id is sent only once
				addToQueue(new DirectPushOpenTrack(trackId));
			}
			return true;
		} catch (Throwable t) {
			// Any failure, such as invalid JSON, returns false.
			return false; //p4p push msg parsing failed
		}
	}
	
	//==== EVENT PROCESSING ====
	
	@Override
	public boolean uiEvent(String event, Object obj) {
		if (event.equals("evAppInitDone")) {
			// Sends requests queued before initialization finished, without touching the throttle
			// mark.
			mExecutor.execute(new QueueFlush()); //flush left queue 
			return true;
		}
		return false;
	}
}
