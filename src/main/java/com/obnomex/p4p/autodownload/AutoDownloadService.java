/*
 * Runs download actions triggered by push messages as an Android foreground service and reports
 * their combined progress in a single notification. Static methods turn push data into Action
 * objects through a registered ActionFactory, append them to a shared static queue, and start the
 * service with ACTION_INIT. The service then waits for an allowed network, asks the app to
 * initialize, and on "evAppInitDone" hands each queued action an AppState to run. Each
 * ActionRunner starts document downloads, listens for zip-dir and page-by-page events, and feeds
 * per-document progress into updateDownloadProgress. A 30-second periodic check, plus zip events,
 * stops the service once the zip manager is idle and no action is queued or running.
 */
package com.obnomex.p4p.autodownload;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.text.format.DateUtils;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.C;
import com.obnomex.p4p.P4PSimpleAsyncTask;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4plib.R;
import com.obnomex.paylib.PayLib;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.pushlib.PushService;
import com.obnomex.util.FLog;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDlManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class AutoDownloadService extends Service implements EvReceiver
 {

	// GENERAL
	
	public final static long consumeNewIssuePushesTimeMillis = DateUtils.HOUR_IN_MILLIS*8;
	/**
	 * Only seeds mInitAppCallsLeft.
	 */
	public final static int MAX_SUSEQUENT_INIT_APP_COUNT = 10;
	public final static int SUSEQUENT_INIT_APP_DELAY = 30000;//ms


	public final static boolean FLOG = true;
	public final static String TAG = "AutoDownloadService";

	public final static String ACTION_DISABLE = "com.obnomex.p4p.AutoDownloadService.DISABLE";
	public final static String ACTION_INIT = "com.obnomex.p4p.AutoDownloadService.RUN_INIT";
	/**
	 * init puts the request time in milliseconds into the start intent under this key.
	 */
	public static final String EXTRA_REQ_TIMESTAMP = "com.obnomex.p4p.AutoDownloadService.ReqTimestamp";
	/**
	 * One document's progress is scaled to 0..1000. A negative value marks a failed document, and
	 * an action's total is its document count times 1000.
	 */
	private final static int MAX_PROGRESS = 1000;

	/**
	 * True between onCreate and onDestroy or shutDown. The event handlers return it, so they ask
	 * to stay registered only while the service is alive.
	 */
	protected boolean mIsCreated;
	/**
	 * Actions whose runner has been started but whose total progress has not yet completed. An
	 * empty set is one of the three stop conditions.
	 */
	protected Set<Action> mCurrRunningActions = new HashSet<>();
	/**
	 * Handle to the periodic stop check, kept so stopCyclicStopConditionsCheck can cancel it.
	 */
	ScheduledFuture<?> mCyclicStopConditionsCheckScheduledFuture;

	/**
	 * Channel created once per service instance on API 26 and later, then reused by
	 * getAutoDownloadDefaultAppNotificationChannelId.
	 */
	protected android.app.NotificationChannel mChannel;

	public final static String PREF_IS_ENABLED = "prefAutoDownloadEnabled";
	public final static String PREF_ALLOW_MOBILE_NETWORK = "prefAutoDownloadAllowMobileNetwork";
	/**
	 * Time of the last init call. processPush measures the consumeNewIssuePushesTimeMillis window
	 * from it.
	 */
	public final static String PREF_LAST_ACTION_TIMESTAMP_MILLIS = "prefAutoDownloadLastActionTsMillis";


	// ACTIONS
	
	protected static LinkedList<Action> mActionQueue = new LinkedList<>();
	protected int mInitAppCallsLeft = MAX_SUSEQUENT_INIT_APP_COUNT;
	/**
	 * Partial wake lock created on each ACTION_INIT while enabled, and released in onDestroy.
	 */
	protected PowerManager.WakeLock mWakeLock;

	/**
	 * Returning null means clients cannot bind; the service is only ever started.
	 */
	@Nullable @Override public IBinder onBind(Intent arg0) { return null; }
	
	/**
	 * Both conditions are required: a factory must be registered and the preference must be true.
	 * A missing preference counts as false.
	 */
	public static boolean isEnabled()
	 {
		return
			mActionFactory != null
			&&
			App.getPreferences().getBoolean(PREF_IS_ENABLED, false);
	 }

	/**
	 * Static registration. Until a factory is set, processPush returns false and isEnabled stays
	 * false.
	 */
	public static void setActionFactory(ActionFactory actFactory)
	 {
		mActionFactory = actFactory;
	 }
	
	/**
	 * Each value is written only when its key is absent, so a choice saved earlier survives later
	 * calls.
	 */
	public static void setDefaultSettings(boolean enabled, boolean allowMobileNetwork)
	 {
		if (!App.getPreferences().contains(PREF_IS_ENABLED))
			App.editPreferences().putBoolean(PREF_IS_ENABLED, enabled).commit();
		
		if (!App.getPreferences().contains(PREF_ALLOW_MOBILE_NETWORK))
			App.editPreferences().putBoolean(PREF_ALLOW_MOBILE_NETWORK, allowMobileNetwork).commit();
	 }

	/**
	 * The preference is written even without a factory. The result is true only when the commit
	 * succeeded and a factory is registered.
	 */
	public static boolean enable()
	 {
		return App.editPreferences().putBoolean(PREF_IS_ENABLED, true).commit() && mActionFactory != null;
	 }

	public static void disable()
	 {
		// The preference is stored first, then ACTION_DISABLE is delivered through startService.
		// onStartCommand handles it by leaving the foreground, cancelling the stop check and
		// stopping the service.
		App.editPreferences().putBoolean(PREF_IS_ENABLED, false).commit();

		//stop service instead
		Intent intent = new Intent(App.get(), AutoDownloadService.class);
		intent.setAction(ACTION_DISABLE);
		App.get().startService(intent);
	 }
	
	public static boolean isMobileNetworkAllowed()
	 {
		// Defaults to false, so mobile data is used only after it has been explicitly allowed.
		return App.getPreferences().getBoolean(PREF_ALLOW_MOBILE_NETWORK, false);
	 }

	public static void setAllowMobileNetwork(boolean allowMobileNetwork)
	 {
		App.editPreferences().putBoolean(PREF_ALLOW_MOBILE_NETWORK, allowMobileNetwork).commit();
	 }

	private static ActionFactory mActionFactory = null;



	/**
	 * Returns whether the push counts as consumed. Without a factory, or on any exception, the
	 * result is false. If the factory yields no action, the result is true only for a push without
	 * action JSON that has a "message" key and arrives within eight hours of the last init. A push
	 * 3 hours after it returns true; one 9 hours after returns false.
	 */
	public static boolean processPush(Map<String, String> pushData)
	 {
		if (mActionFactory == null)
			return false;

		try
		 {
			JSONObject json = PushService.getActionJSONObject(pushData);
			Action action = mActionFactory.autoDownloadCreateAction(pushData, json);
			if (action == null)
			 {
				FLog.log(TAG, "processPush OK, NO Action");
				return json == null && pushData.containsKey("message")
						&&
						App.get().getTimestampMillis()
								- App.getPreferences().getLong(PREF_LAST_ACTION_TIMESTAMP_MILLIS, 0)
								<
								consumeNewIssuePushesTimeMillis;
			 }
			else if (!isEnabled()) {
				// Disabled: the action's consumed flag is still reported, but nothing is queued
				// and the service is not started.
				return action.consumedPush();
			}
			 
			FLog.log(TAG, "processPush OK, Action="+action.getName()+" push consumed="+action.consumedPush());
			// Queuing also restamps PREF_LAST_ACTION_TIMESTAMP_MILLIS, which restarts the
			// eight-hour window.
			init(action);
			return action.consumedPush();
		 }
		catch (Throwable e) { FLog.log(TAG, "processPush EX", e); }
		return false;
	 }

	public static boolean isAutoDownloadTriggerPush(Map<String, String> pushData)
	 {
		// The "apps" value is parsed as JSON, and the result is true only when its
		// "content-available" entry is 1. A missing "apps" key, a missing entry (optInt default
		// 0), or a parse failure all yield false.
		String appsData = pushData.get("apps");
		try {
			boolean result = false;
			{
				JSONObject jsonObject = appsData == null ? null : new JSONObject(appsData);
				if(jsonObject != null)
				{
					int ca = jsonObject.optInt("content-available", 0);

					result = ca == 1;
					FLog.log(TAG, "isAutoDownloadTriggerPush( " + result + " ) for: " + pushData.toString());

					return result;
				}

			}
			FLog.log(TAG, "isAutoDownloadTriggerPush( " + false + " ) for: " + pushData.toString());
			return false;
		}
		catch (Throwable e) {
			FLog.log(TAG, "Exception in isAutoDownloadTriggerPush( " + false + " ) for: " + pushData.toString(), e);
			return false;
		}
	}
	
	/**
	 * Queuing and timestamping happen under the queue lock before the start intent is sent, so
	 * onStartCommand already sees the action.
	 */
	public static void init(Action action)
	 {
		synchronized (mActionQueue)
		 {
			mActionQueue.offer(action);
			App.editPreferences().putLong(PREF_LAST_ACTION_TIMESTAMP_MILLIS, App.get().getTimestampMillis()).commit();
		 }

		Intent intent = new Intent(App.get(), AutoDownloadService.class);
		intent.setAction(ACTION_INIT);
		intent.putExtra(EXTRA_REQ_TIMESTAMP, App.get().getTimestampMillis());

		// On API 26 and later a foreground-service start is used. onStartCommand calls
		// startForeground only when the factory supplies an init notification builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			App.get().startForegroundService(intent);
		else
			App.get().startService(intent);
	 }
	
	@Override
	public void onCreate()
	 {
		super.onCreate();
		
		// From here on, uiEvent and the runners' handlers accept events.
		mIsCreated = true;
		FLog.log(TAG, "onCreate on "+ C.get.getAndroidHardwareNameForUA());
	 }
	
	@Override	  
	public void onDestroy()
	 {
		// Both cleanup helpers swallow exceptions, so this also works when no wake lock or stop
		// check was ever created.
		super.onDestroy();
		mIsCreated = false;
		releaseWakeLock();
		stopCyclicStopConditionsCheck();

		FLog.log(TAG, "onDestroy");
	 }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	 {
		// A restart of a START_STICKY service delivers a null intent. It is answered without
		// restarting any work, and queued actions wait for the next init.
		if (intent == null || intent.getAction() == null)
		 {
			FLog.log(TAG, "onStartCommand(null): START_NOT_STICKY");
			return START_NOT_STICKY;
		 }

		switch (intent.getAction())
		 {
			case ACTION_INIT:

				// While disabled, ACTION_INIT does nothing and any queued actions stay queued.
				if (isEnabled()) {
					// The wake lock is taken before the queue is checked. It has a 30-minute
					// timeout and is released in onDestroy.
					requestWakeLock();

					int actionQueueSize;
					synchronized (mActionQueue) {
						actionQueueSize = mActionQueue.size();
					}


					// Nothing to run: return before going to the foreground.
					if (actionQueueSize == 0) {
						FLog.log(TAG, "onStartCommand(actionQueue.isEmpty): START_NOT_STICKY");
						return START_NOT_STICKY;
					}

					final PayLib payLib = PayLib.get();
					// When PayLib is not set up yet, the main activity's creation path is run with
					// a null argument. Any throw is only logged and startup continues.
					if (payLib == null) {
						try {
							App.get().mainActivityOnCreate(null);
						} catch (Throwable e) {
							FLog.log(TAG, "onStartCommand: mainActivityOnCreate EX", e);
						}
					}

					// The shared push notification id is used, so later progress and finished
					// notifications replace this one instead of stacking.
					Notification notification = createAutoDownloadInitializingNotification();
					if (notification != null) {
						startForeground(PushService.NOTIFICATION_ID, notification);
					}

					// Registration for evAppInitDone happens before initApp, so a completion event
					// raised during initApp reaches uiEvent.
					if (hasProperNetwork()) {
						EV.register("evAppInitDone", this);
						App.get().initApp(true);

						startCyclicStopConditionsCheck();
						FLog.log(TAG, "onStartCommand: hasProperNetwork and attempted to initApp");
					} else {

						// Otherwise the wait runs on the app executor: up to 30 one-second polls,
						// leaving early as soon as hasProperNetwork passes. The network is checked
						// once more afterwards.
						final Runnable task = new Runnable() {
							@Override
							public void run() {
								FLog.log(TAG, "onStartCommand -> Awaiting proper network...");

								//await proper network

								int secondsLeft = 30;
								do {
									if (hasProperNetwork())
										break;

									secondsLeft--;
									try {
										Thread.sleep(DateUtils.SECOND_IN_MILLIS);
									} catch (Throwable e) {
									}

								} while (secondsLeft > 0);

								if (hasProperNetwork()) {
									FLog.log(TAG, "onStartCommand -> proper network acquired: " + NetworkMonitor.networkToString(NetworkMonitor.get().getActiveNetwork()));
									EV.register("evAppInitDone", AutoDownloadService.this);
									App.get().initApp(true);

									startCyclicStopConditionsCheck();
								} else {
									// Giving up: the foreground state is dropped, and on the main
									// thread a failure notification is posted under the same id
									// before the service stops. The periodic stop check was never
									// started on this path.
									FLog.log(TAG, "onStartCommand -> No proper network: " + NetworkMonitor.networkToString(NetworkMonitor.get().getActiveNetwork()));
									Handler mainHandler = new Handler(Looper.getMainLooper());
									stopForeground(true);
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											Notification notification = createAutoDownloadInitFailedNoProperNetworkNotification();
											if (notification != null) {
												NotificationManager notificationManager = (NotificationManager) AutoDownloadService.this.getSystemService(Context.NOTIFICATION_SERVICE);
												notificationManager.notify(PushService.NOTIFICATION_ID, notification);
											}
											stopSelf();
										}
									});
								}
							}
						};
						App.get().getP4PTaskExecutor().execute(task);

					}

					FLog.log(TAG, "onStartCommand( " + actionQueueSize + " actions in queue ): START_STICKY");
					// START_STICKY is returned even while the network wait is still pending on the
					// executor.
					return START_STICKY;
				}
				else
				{
					FLog.log(TAG, "onStartCommand( enabled: " + isEnabled() + " Action: "+intent.getAction()+" ): START_NOT_STICKY");
					return START_NOT_STICKY;
				}
				
			case ACTION_DISABLE:
				// Cancelling the check before stopSelf keeps the periodic task from running
				// shutDown on a service already stopping.
				stopForeground(true);
				stopCyclicStopConditionsCheck();
				stopSelf();
				FLog.log(TAG, "onStartCommand( ACTION_DISABLE ): START_NOT_STICKY");
				return START_NOT_STICKY;

			default:
				FLog.log(TAG, "onStartCommand( enabled: " + isEnabled() + " Action: "+intent.getAction()+" ): START_NOT_STICKY");
				return START_NOT_STICKY;
		 }
	 }

	/**
	 * Returns the single running action, or null when none or several are running.
	 */
	private Action getCurrRunningAction()
	 {
		if (mCurrRunningActions.isEmpty())
			return null;

		if (mCurrRunningActions.size() == 1)
			return mCurrRunningActions.iterator().next();

		return null;
	 }

	/**
	 * With mobile allowed, any network other than NONE passes. Otherwise MOBILE is rejected as
	 * well: an active MOBILE network with mobile disallowed gives false, while any other non-NONE
	 * network gives true.
	 */
	private  boolean hasProperNetwork() {
		NetworkMonitor.NETWORK activeNetwork = NetworkMonitor.get().getActiveNetwork();
			return isMobileNetworkAllowed() ? activeNetwork != NetworkMonitor.NETWORK.NONE : activeNetwork != NetworkMonitor.NETWORK.NONE && activeNetwork != NetworkMonitor.NETWORK.MOBILE;
	}

	private void startCyclicStopConditionsCheck() {
		ScheduledExecutorService ex = App.get().getP4PTaskExecutor();

		Runnable task = new Runnable() {
			@Override
			public void run() {
				runCheckForStopConditions();
			}
		};
		// First run after 30 seconds, then every 30 seconds on the app's scheduled executor.
		mCyclicStopConditionsCheckScheduledFuture = ex.scheduleAtFixedRate(task, 30, 30, TimeUnit.SECONDS);
	}

	private void stopCyclicStopConditionsCheck() {
		try {
			// Cancelling with interrupt stops a run in progress. The catch also covers the null
			// future when no check was ever started.
			mCyclicStopConditionsCheckScheduledFuture.cancel(true);
		} catch(Throwable e) {

		}
	}


	/**
	 * Synchronized on the service, so the periodic task, event handlers and progress updates never
	 * decide concurrently. Returns true when it shut the service down or hit an exception,
	 * otherwise false. Every caller shown ignores the result.
	 */
	private synchronized boolean runCheckForStopConditions()
	 {
		try
		 {
			int actionQueueSize;
			synchronized (mActionQueue) { actionQueueSize = mActionQueue.size(); }

			int currRunningActionsSize;
			synchronized (mCurrRunningActions) { currRunningActionsSize = mCurrRunningActions.size(); }
			
			boolean zipDlManagerIsIdle = ZipDlManager.isIdle();
			// All three must hold. For example, an empty queue and no running action, while a zip
			// is still downloading, keeps the service alive.
			if (zipDlManagerIsIdle && actionQueueSize == 0 && currRunningActionsSize == 0)
			 {
				FLog.log(TAG, "runCheckForStopConditions -> ZipDlManager.isIdle() && mActionQueue.isEmpty() && mCurrRunningActions.isEmpty() -> stopSelf()");
				shutDown();

				return true;
			 }
			else
			 {
				FLog.log(TAG, "runCheckForStopConditions -> ZipDlManager.isIdle("+zipDlManagerIsIdle+") && mActionQueue.isEmpty("+actionQueueSize+")" +
						" && mCurrRunningActions.isEmpty("+currRunningActionsSize+") == false, NOT STOPPING..");
				return false;
			 }
		 }
		catch(Throwable e) { FLog.log(TAG, "checkForStopOnEvent EX", e); }
		return true; //don't wait if an exception occured
	 }


	private void shutDown() {
		// mIsCreated is cleared first, so every event handler returns false from now on and its
		// registration can be dropped.
		mIsCreated = false;
		stopForeground(true);
		stopSelf();
	}


	// ACTION EXECUTOR / NOTIFICATION TO UI (P4PSimpleAsyncTask AND RELATED)
	
	@Override
	public boolean uiEvent(String broadcastType, Object object)
	 {
		// The return value is read as a keep-registered flag, as the ActionRunner handlers name
		// it. Once the service is no longer created, every event gets false.
		if (!mIsCreated)
			return false;

		FLog.log(TAG, "uiEvent( "+broadcastType+" )");
		
		// Each queued action is tried in queue order.
		if (broadcastType.equals("evAppInitDone") && object != null)
		 {
			AppState appState = (AppState) object;

			synchronized (mActionQueue)
			 {
				Iterator<Action> iterator = mActionQueue.iterator();
				while (iterator.hasNext())
				 {
					Action action = iterator.next();
					// The action is added to the running set before its runner starts. The runner
					// may call updateDownloadProgress, which removes it, from another thread
					// before executeWithAppState returns.
					mCurrRunningActions.add(action);
					if (action.executeWithAppState(this, appState))
					 {
						// Started actions leave the queue. Actions rejected for a restored or
						// older AppState stay for a later init event.
						iterator.remove();
					 }
					else
						mCurrRunningActions.remove(action);
				 }
				
				// With the queue drained, the receiver asks to be unregistered. Otherwise it stays
				// registered to retry the remaining actions on the next init.
				if (mActionQueue.isEmpty())
					return false;
			 }
		 }
		else if (broadcastType.equals("evZipDirReady") ||  broadcastType.equals("evZipDirDlError"))
		 {
			// A zip finishing or failing re-runs the stop check at once instead of waiting for the
			// next 30-second tick.
			runCheckForStopConditions();
		 }
		
		return mIsCreated;
	 }
	
	public static abstract class Action
	 {
		/**
		 * Filled by ActionRunner.doInBackground from runAction. The runner's handlers index their
		 * arrays by positions in this array.
		 */
		protected PdfDocument[] mDocsToDownload;
		private final String mName;
		private ActionRunner mRunner;
		private long mTimestamp;
		private boolean mConsumedPush;
		
		/**
		 * The creation time is stamped here. executeWithAppState rejects any AppState older than
		 * it, so an action runs only on an init that completed after it was made.
		 */
		public Action(String name, boolean consumedPush)
		 {
			mName = name;
			mTimestamp = App.get().getTimestampMillis();
			mConsumedPush = consumedPush;
		 }

		public final boolean consumedPush()
		 {
			return mConsumedPush;
		 }

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true; if (obj == null || getClass() != obj.getClass()) return false;
			// Two actions are equal when they have the same class, creation timestamp and mName.
			// getName does not use mName.
			Action a2 = (Action) obj; return mTimestamp != a2.mTimestamp ? false : mName.equals(a2.mName);
		}

		@Override
		public int hashCode() { return ((int) (mTimestamp & 0xFFFFFFFF)) ^ mName.hashCode(); }

		public String getName() {
			// Returns the simple class name, which is used in log lines.
			return getClass().getSimpleName();
		}

		public final boolean executeWithAppState(AutoDownloadService service, AppState appState)
		 {
			// For an action created at time 1000, a state timestamped 900 is rejected and the
			// action stays queued. A restored state is also rejected.
			if (appState.isRestoredState() || appState.getTimestamp() < mTimestamp)
				return false;
			
			// The runner is kept on the action and started on the P4P executor. True only means it
			// was launched.
			mRunner = new ActionRunner(service, this, appState);
			mRunner.executeOnP4PExecutor();
			
			return true;
		 }
		
		/**
		 * Hook called from the runner's onPreExecute. It does nothing by default.
		 */
		public void preRunAction(AppState appState) {}
		
		/**
		 * @return the PDF documents to download, or null
		 */
		public abstract PdfDocument[] runAction(AppState appState);

		/**
		 * Hook called from the runner's onPostExecute whatever the result. It does nothing by
		 * default.
		 */
		public void postRunAction(AppState appState) {}

		/**
		 * A null builder means no progress notification is posted.
		 */
		public abstract NotificationCompat.Builder prepareAutoDownloadProgressNotification();
		/**
		 * A null builder means no finished notification is posted.
		 */
		public abstract NotificationCompat.Builder prepareAutoDownloadFinishedNotification(boolean downloadSuccess);
	 }

	/**
	 * Runs one Action. Document index i addresses the same slot in mPPDZipDirs, mPPDListeners and
	 * mDocsProgress.
	 */
	public static class ActionRunner extends P4PSimpleAsyncTask implements EvReceiver {
		protected DocPpdListener[] mPPDListeners;
		protected AutoDownloadService mService;
		protected Action mAction;
		protected AppState mAppState;

		/**
		 * A non-null entry marks a page-by-page document. uiEvent uses it to choose how progress
		 * is computed.
		 */
		protected ZipDir[] mPPDZipDirs;

		/**
		 * Per-document progress from 0 to MAX_PROGRESS, or -1 when the document failed or is not
		 * accessible.
		 */
		protected int[] mDocsProgress;

		public ActionRunner(AutoDownloadService service, Action action, AppState appState) {
			mService = service;
			mAction = action;
			mAppState = appState;
		}

		@Override
		protected final Boolean doInBackground() {
			// An exception anywhere here is logged and makes the result false. Documents already
			// handled keep the progress they reached.
			boolean result = true;

			try {
				mAction.mDocsToDownload = mAction.runAction(mAppState);

				if (mAction.mDocsToDownload != null) {
					mPPDZipDirs = new ZipDir[mAction.mDocsToDownload.length];
					mPPDListeners = new DocPpdListener[mAction.mDocsToDownload.length];

					mDocsProgress = new int[mAction.mDocsToDownload.length];
					Arrays.fill(mDocsProgress, 0);

					for (int i = 0; i < mAction.mDocsToDownload.length; i++) {
						PdfDocument doc = mAction.mDocsToDownload[i];
						// A document without access is marked failed at once, so it still counts
						// toward the completed total.
						if (App.get().abo()
								.hasDocAccess(doc)) {
							// True means a new download was started. The error event is registered
							// for every started download, page-by-page or not.
							boolean downloadStarted = App.get().downloadDoc(doc);
							if (downloadStarted) {
								App.get().p4pTracking().setDownloadProperties(doc.getId(), true, App.get().getUnixTimestamp());

								EV.register("evZipDirDlError", this);
								// Page-by-page documents are tracked through a DocPpdListener on
								// their zip dir. Other documents are tracked through their own
								// queue event and evZipDirReady.
								if (doc.getFlagPageByPage()) {
									FLog.log(TAG, mAction.getName() + "Download PBP started for: " + doc.toString());


									// The dir must be stored in mPPDZipDirs before the listener is
									// built, because the DocPpdListener constructor reads
									// mPPDZipDirs[i].
									ZipDir ppdDir = App.get().getZipDirForDoc(doc);

									//store ref. and page-by-page listener on dir
									mPPDZipDirs[i] = ppdDir;
									mPPDListeners[i] = new DocPpdListener(mService, i);

								} else {
									FLog.log(TAG, mAction.getName() + "Download started for: " + doc.toString());
									EV.register(doc.getEvQueueZipDirEvent(), this);
									EV.register("evZipDirReady", this);
								}
							} else {
								//possible to get no active download if already on FS, hence completed
								ZipDir ppdDir = App.get().getZipDirForDoc(doc);
								// No new download but a READY dir: a page-by-page document still
								// has its page PDFs verified or fetched through PdfPPDService,
								// while a whole document counts as complete.
								if (ppdDir.getStatus() == ZipDir.READY) {

									if (doc.getFlagPageByPage()) {
										//store ref. and page-by-page listener on dir
										mPPDZipDirs[i] = ppdDir;
										mPPDListeners[i] = new DocPpdListener(mService, i);

										boolean requireIntegrity = App.get().isSecureDownload();
										PdfPPDService.requestVerifyAndDownloadPagePdfs(App.get(),
												ppdDir.getDir(),
												doc.getPdfAkamaiZipPPDUrlTemplate(), doc.getPdfZipPPDUrlTemplate(),
												requireIntegrity, false);
									} else {
										mDocsProgress[i] = MAX_PROGRESS;
										mService.updateDownloadProgress(mAction, mDocsProgress);
									}
								}
								else
								 {
									// Neither a new download nor a READY dir: the document is
									// counted as failed.
									FLog.log(TAG, mAction.getName() + "failed to download zip for " + doc.toString());
									mDocsProgress[i] = -1;
									mService.updateDownloadProgress(mAction, mDocsProgress);
								 }
							}

							FLog.log(TAG, "Action.doInBackground -> downloadDoc( " + downloadStarted + " ): " + doc.getName() + " " + doc.getReleaseDateFullStr());

						} else {
							FLog.log(TAG, "Action.doInBackground -> NO ACCESS: " + doc.getName() + " " + doc.getReleaseDateFullStr());

							mDocsProgress[i] = -1;
							mService.updateDownloadProgress(mAction, mDocsProgress);
						}
					}
				}

				// No documents: an empty progress array makes updateDownloadProgress see max 0
				// equal to current 0. The action is then treated as finished and removed from the
				// running set.
				if (mAction.mDocsToDownload == null || mAction.mDocsToDownload.length == 0) {
					if (mDocsProgress == null)//see workflow of updateDownloadProgress(...)
						mDocsProgress = new int[0];

					mService.updateDownloadProgress(mAction, mDocsProgress);
				}

				FLog.log(TAG, mAction.getName() + ".runAction(" + mAppState + ") OK");
			} catch (Throwable e) {
				result = false;
				FLog.log(TAG, mAction.getName() + ".runAction(" + mAppState + ") EX", e);
			}

			return result;
		}

		@Override
		public boolean uiEvent(String broadcastType, Object object) {
			// Events are matched to a document by its queue event name. The return value tells
			// whether this runner stays registered.
			FLog.log(TAG, "ActionRunner.uiEvent( " + broadcastType + " )");

			boolean keepRegistered = true;
			int progress;

			if (broadcastType.equals("evZipDirReady")) {

				ZipDir zdir = (ZipDir) object;

				for (int i = 0; i < mAction.mDocsToDownload.length; i++) {
					if (mAction.mDocsToDownload[i].getEvQueueZipDirEvent().equals(zdir.getEvQueueZipDirEvent())) {
						progress = zdir.getDownloadProgress(MAX_PROGRESS);

						// The listener stays registered until the document reports full progress.
						// For example, 1000 out of 1000 ends the registration.
						mDocsProgress[i] = zdir.getDownloadProgress(MAX_PROGRESS);
						mService.updateDownloadProgress(mAction, mDocsProgress);
						keepRegistered = mService.mIsCreated && progress < MAX_PROGRESS;

						FLog.log(TAG, "ActionRunner.uiEvent( " + broadcastType + " ) keepRegistered: " + keepRegistered);
						return keepRegistered;
					}
				}
				// A ready event for no document of this action keeps the registration while the
				// service is alive.
				return mService.mIsCreated;
			} else if (broadcastType.equals("evZipDirDlError")) {

				ZipDir zdir = (ZipDir) object;
				for (int i = 0; i < mAction.mDocsToDownload.length; i++) {
					if (mAction.mDocsToDownload[i].getEvQueueZipDirEvent().equals(zdir.getEvQueueZipDirEvent())) {
						mDocsProgress[i] = -1;
						// updateDownloadProgress returns true once every document is done. Only
						// then is the page-by-page listener for this index disposed and the
						// registration ended.
						boolean failed = mService.updateDownloadProgress(mAction, mDocsProgress);

						if (failed) {
							if (mPPDListeners != null && mPPDListeners[i] != null)
								mPPDListeners[i].dispose();
						}

						keepRegistered = mService.mIsCreated && !failed;

						FLog.log(TAG, "ActionRunner.uiEvent( " + broadcastType + " ) keepRegistered: " + keepRegistered);
						return keepRegistered;
					}
				}
				keepRegistered = mService.mIsCreated && true;
				FLog.log(TAG, "ActionRunner.uiEvent( " + broadcastType + " ) keepRegistered: " + keepRegistered);
				return keepRegistered;
			}
			else
			 {
				//else the event of a single document's ZipDir queue
				for(int i=0;i<mAction.mDocsToDownload.length;i++)
				 {
					PdfDocument doc = mAction.mDocsToDownload[i];
					if (doc.getEvQueueZipDirEvent().equals(broadcastType)) {
						ZipDir zdir = (ZipDir) object;

						// A whole document: the zip dir's scaled progress is used directly.
						if (mPPDZipDirs[i] == null) {
							progress = zdir.getDownloadProgress(MAX_PROGRESS);
							mDocsProgress[i] = zdir.getDownloadProgress(MAX_PROGRESS);
							mService.updateDownloadProgress(mAction, mDocsProgress);
							keepRegistered = mService.mIsCreated && progress < MAX_PROGRESS;

							FLog.log(TAG, "ActionRunner.uiEvent( " + broadcastType + " ) keepRegistered: " + keepRegistered);
							return keepRegistered;
						} else {
							int max = doc.getPagesCount();
							progress = zdir.getDownloadProgress(MAX_PROGRESS);
							// A page-by-page document: the scaled progress is divided by the page
							// count. For example, 1000 with 20 pages gives 50.
							mDocsProgress[i] = progress / max;
							mService.updateDownloadProgress(mAction, mDocsProgress);
							keepRegistered = mService.mIsCreated && progress < MAX_PROGRESS;

							FLog.log(TAG, "ActionRunner.uiEvent( " + broadcastType + " ) keepRegistered: " + keepRegistered);
							return keepRegistered;
						}
					}
				 }
				
				// An event name that matches no document of this action ends the registration.
				FLog.log(TAG, "ActionRunner.uiEvent( " + broadcastType + " ) -> nothing matched, keepRegistered: " + false);
				return false;
			 }
		}

		@Override
		protected final void onPreExecute() {
			try {
				// Without a state passed in, the app's current state is used. If there is still
				// none, the thrown exception is only logged and preRunAction is skipped.
				if (mAppState == null)
					mAppState = App.get().getState();

				if (mAppState == null)
					throw new IllegalStateException("no AppState!");

				mAction.preRunAction(mAppState);
				FLog.log(TAG, mAction.getName() + ".preRunAction(" + mAppState + ") OK");
			} catch (Throwable e) {
				FLog.log(TAG, mAction.getName() + ".preRunAction(" + mAppState + ") EX", e);
			}
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			try {
				// postRunAction runs whatever doInBackground returned. Its exceptions are only
				// logged.
				mAction.postRunAction(mAppState);
				FLog.log(TAG, mAction.getName() + ".postRunAction(" + mAppState + ") OK");
			} catch (Throwable e) {
				FLog.log(TAG, mAction.getName() + ".postRunAction(" + mAppState + ") EX", e);
			}
		}

		/**
		 * Listens for page PDF broadcasts of one document's zip dir and turns them into that
		 * document's progress slot.
		 */
		class DocPpdListener implements PdfPPDService.PPDListener {
			PdfPPDService.PPDBroadcastReceiver receiver;
			/**
			 * Number of pages reported as not ready after being checked. Any failed page makes the
			 * whole document count as failed once the last page is in.
			 */
			protected int failedPages = 0;
			protected int docIndex;

			DocPpdListener(Context ctx, int docIndex) {
				this.docIndex = docIndex;
				// Registration happens on construction, against the dir already stored at
				// docIndex.
				receiver = PdfPPDService.registerPPDBroadcastReciever(ctx, mPPDZipDirs[docIndex].getDir(), this);
			}

			public void dispose() {
				try {
					// unregisterReceiver throws for a receiver that is not registered, so any
					// throw here is logged instead of propagated.
					mService.unregisterReceiver(receiver);
				} catch (Throwable e) {
					FLog.log(TAG, "ActionRunner.DocPPDListener( " + docIndex + " ).dispose() EX", e);
				}
			}

			@Override
			public void ppdPagePdfReady(int docIndex, int pageIndex, boolean[] arrPageReady) {
				boolean last = false;
				int readyCount = 0;

				try {
					// The parameter docIndex shadows the field, so the field this.docIndex is used
					// as the slot. A checked page that is not ready counts as failed.
					if (pageIndex >= 0 && !arrPageReady[pageIndex])
						failedPages++;

					//check if all have been checked how many are ready
					for (int i = 0; i < arrPageReady.length; i++) {
						if (arrPageReady[i])
							readyCount++;
					}

					//calculate progress
					int progress = (readyCount * MAX_PROGRESS) / arrPageReady.length;
					// Ready pages are scaled to MAX_PROGRESS. For example, 7 of 20 ready pages
					// gives 350.
					mDocsProgress[this.docIndex] = progress;
				} catch (Throwable th) {
				}

				// Last when every page is ready or failed, or when a negative page index arrives
				// with all pages ready. For example, 18 ready and 2 failed of 20 is last, and the
				// slot is set to -1.
				if (readyCount + failedPages == arrPageReady.length || (pageIndex < 0 && readyCount == arrPageReady.length))
					last = true;

				//calculate progress
				if (last && failedPages > 0)
					mDocsProgress[this.docIndex] = -1;

				//update
				boolean failed = mService.updateDownloadProgress(mAction, mDocsProgress);
				// The listener ends by throwing an IllegalStateException whose message requests
				// unregistering. This happens once the action finished, the document reached full
				// progress, or the last page was reported.
				if (failed || mDocsProgress[this.docIndex] == MAX_PROGRESS || last)
					throw new IllegalStateException("AutoDownloadService AutoDownload - Unregister DocPPDListener");
			}
		}

	}

	private boolean updateDownloadProgress(Action act, int[] docsProgress)
	 {
		FLog.log(TAG, "updateDownloadProgres: "+act.getName()+" "+Arrays.toString(docsProgress));
		
		// A failed document counts as full, so the total reaches the maximum exactly when every
		// document is done. [1000, -1, 500] gives 2500 of 3000 with one failure, which is
		// progress. [1000, -1, 1000] gives 3000, which is finished with a failure.
		int maxProgress = docsProgress.length*MAX_PROGRESS;
		int currProgress = 0;
		
		int numDocsFailed = 0;
		
		for (int i=0; i<docsProgress.length; i++)
		 {
			if (docsProgress[i] < 0)
			 {
				currProgress += MAX_PROGRESS;
				numDocsFailed++;
			 }
			else
				currProgress += docsProgress[i];
		 }
		
		NotificationManager notManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (currProgress == maxProgress) //success or failure
		 {
			// Removal from the running set comes before the stop check, so the check can see an
			// empty set.
			mCurrRunningActions.remove(act);
			// The stop check runs before the finished notification is posted, so
			// stopForeground(true) removing the foreground notification cannot take the finished
			// one with it.
			runCheckForStopConditions();
			
			Notification notification = createAutoDownloadFinishedNotification(act, numDocsFailed == 0);
			if (notification != null)
			 {
				notManager.notify(PushService.NOTIFICATION_ID, notification);
			 }
			
			return true; //finished
		 }
		else
		 {
			Notification notification = createAutoDownloadProgressNotification(act, currProgress, maxProgress);
			if (notification != null)
			 {
				notManager.notify(PushService.NOTIFICATION_ID, notification);
			 }
			
			return false;
		 }
	 }

	public String getAutoDownloadDefaultAppNotificationChannelId()
	{
		// Notification channels exist only on API 26 and later. Older versions get a fixed id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			if(mChannel != null)
				return mChannel.getId();

			String channelId = "auto_download_channel_01";

			CharSequence name = App.get().getString(R.string.autoDownloadNotificationChannelName);
			String description = App.get().getString(R.string.autoDownloadNotificationChannelDescription);

			// The importance comes from the factory when one is registered, otherwise it is high.
			// Because the channel is cached, it is read only once per service instance.
			int importance = mActionFactory != null ? mActionFactory.autoDownloadNotificationImportance() : NotificationManager.IMPORTANCE_HIGH;

			mChannel = new NotificationChannel(channelId, name, importance);
			mChannel.setDescription(description);
			mChannel.enableLights(true);
			mChannel.enableVibration(true);
			android.app.NotificationManager notificationManager = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(mChannel);

			return mChannel.getId();
		}
		else {
			return "miscellaneous";
		}
	}
	

	protected Notification createAutoDownloadFinishedNotification(Action action, boolean success)
	 {
		NotificationCompat.Builder builder = action.prepareAutoDownloadFinishedNotification(success);

		if (builder != null)
		{
			builder.setChannelId(getAutoDownloadDefaultAppNotificationChannelId());
			// Zero arguments remove the progress bar. Auto-cancel dismisses the finished
			// notification when it is tapped.
			builder.setProgress(0, 0, false);
			builder.setAutoCancel(true);
			return builder.build();
		 }
		
		return null;
	 }
	
	protected Notification createAutoDownloadProgressNotification(Action action, int progress, int maxProgress)
	 {
		NotificationCompat.Builder builder = action.prepareAutoDownloadProgressNotification();
		if (builder != null)
		 {
			builder.setChannelId(getAutoDownloadDefaultAppNotificationChannelId());
			// A determinate bar in document units. For example, 2500 of 3000 for three documents.
			builder.setProgress(maxProgress, progress, false);
			return builder.build();
		 }
		
		return null;
	 }
	
	protected Notification createAutoDownloadInitializingNotification()
	 {
		NotificationCompat.Builder builder = mActionFactory.autoDownloadPrepareAutoDownloadInitNotification();
		if (builder != null)
		 {
			builder.setChannelId(getAutoDownloadDefaultAppNotificationChannelId());
			// An indeterminate bar while the app initializes and no document totals exist yet.
			builder.setProgress(MAX_PROGRESS, 0, true);
			return builder.build();
		 }
		
		return null;
	 }

	protected Notification createAutoDownloadInitFailedNoProperNetworkNotification()
	{
		NotificationCompat.Builder builder = mActionFactory.autoDownloadPrepareAutoDownloadInitFailedNoProperNetworkNotification();
		if (builder != null)
		{
			builder.setChannelId(getAutoDownloadDefaultAppNotificationChannelId());
			// The bar is removed because initialization never started.
			builder.setProgress(0, 0, false);
			return builder.build();
		}

		return null;
	}

	protected void requestWakeLock() {

		try {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// A partial lock keeps the CPU running while the screen may turn off.
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AutoDownloadService");
			// Not reference counted, so one release frees the lock however many times it was
			// acquired.
			mWakeLock.setReferenceCounted(false);
			// The 30-minute timeout frees the lock even if onDestroy never runs.
			mWakeLock.acquire(30*DateUtils.MINUTE_IN_MILLIS);
			FLog.log(TAG, "requestWakeLock OK: " + mWakeLock.isHeld());
		} catch(Throwable e) {
			FLog.log(TAG, "requestWakeLock EX", e);
		}

	}

	protected void releaseWakeLock() {
		try {
			// Any throw here, for example when no lock was ever created, is logged and ignored.
			mWakeLock.release();
			FLog.log(TAG, "releaseWakeLock OK: " + !mWakeLock.isHeld());
		} catch(Throwable e) {
			FLog.log(TAG, "releaseWakeLock EX", e);
		}
	}


	/**
	 * Supplied by the app through setActionFactory. It builds the service's notifications and
	 * creates an Action from push data, and a null action means the push asks for no download.
	 */
	public interface ActionFactory
	 {
		int autoDownloadNotificationImportance();
		NotificationCompat.Builder autoDownloadPrepareAutoDownloadInitNotification();
		NotificationCompat.Builder autoDownloadPrepareAutoDownloadInitFailedNoProperNetworkNotification();
		AutoDownloadService.Action autoDownloadCreateAction(Map<String, String> data, JSONObject apps);
	 }
 }
