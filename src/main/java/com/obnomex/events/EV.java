package com.obnomex.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.obnomex.p4p.App;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Event bus: an event is delivered on the UI thread to the receivers registered for its name.
 * A receiver stays registered until its uiEvent(..) returns false.
 */
public class EV {

	private static final String EXTRA_EVENT = "event";
	private static final String EXTRA_PARAM = "param";
	private static final String EXTRA_SENDER = "sender";

	/** marks the multi process events sent by this process */
	private static final String PROCESS_TOKEN = UUID.randomUUID().toString();

	/**
	 * Guarded by synchronized (smReceivers), since register() and deliver() may run on different
	 * threads.
	 */
	private static final HashMap<String, List<EvReceiver>> smReceivers = new HashMap<String, List<EvReceiver>>();

	private static Context smListeningContext = null;

	public static void register(String event, EvReceiver receiver) {
		synchronized (smReceivers) {
			List<EvReceiver> receivers = smReceivers.get(event);
			if (receivers == null) {
				receivers = new ArrayList<EvReceiver>();
				smReceivers.put(event, receivers);
			}
			// A repeated registration is ignored, so each event reaches a receiver once.
			if (!receivers.contains(receiver)) {
				receivers.add(receiver);
			}
		}
		listenToOtherProcesses();
	}

	public static void post(final String event, final Object param) {
		// Always queued on the main looper, even from the UI thread, so post() never delivers
		// before it returns.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				deliver(event, param);
			}
		});
	}

	/** posts the params as one Object[] */
	public static void post(String event, Object... params) {
		// Without the cast, this varargs overload would be chosen again and call itself forever.
		post(event, (Object) params);
	}

	/** posts the event in this process and in the other processes of the app */
	public static void postMultiProcess(String event, String param) {
		// This process gets the event here. It ignores its own broadcast below because of
		// PROCESS_TOKEN.
		post(event, param);

		App app = App.get();
		if (app == null) return;
		listenToOtherProcesses();
		Intent i = new Intent(getBroadcastAction(app));
		// The package limits the broadcast to this app's processes. Other processes only get the
		// param as a String.
		i.setPackage(app.getPackageName());
		i.putExtra(EXTRA_EVENT, event);
		i.putExtra(EXTRA_PARAM, param);
		i.putExtra(EXTRA_SENDER, PROCESS_TOKEN);
		app.sendBroadcast(i);
	}

	private static void deliver(String event, Object param) {
		List<EvReceiver> receivers;
		synchronized (smReceivers) {
			List<EvReceiver> registered = smReceivers.get(event);
			if (registered == null) return;
			// Delivered from a copy, outside the lock, so receivers may register or unregister
			// during delivery. Events with no receivers are dropped.
			receivers = new ArrayList<EvReceiver>(registered);
		}
		for (EvReceiver receiver : receivers) {
			if (!receiver.uiEvent(event, param)) {
				synchronized (smReceivers) {
					List<EvReceiver> registered = smReceivers.get(event);
					if (registered != null) registered.remove(receiver);
				}
			}
		}
	}

	private static String getBroadcastAction(Context context) {
		return context.getPackageName() + ".EV";
	}

	/** receives the multi process events of the other processes and posts them here */
	private static synchronized void listenToOtherProcesses() {
		App app = App.get();
		// Registers once per App instance; later calls return here.
		if (app == null || app == smListeningContext) return;
		smListeningContext = app;

		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (!PROCESS_TOKEN.equals(intent.getStringExtra(EXTRA_SENDER))) {
					post(intent.getStringExtra(EXTRA_EVENT), intent.getStringExtra(EXTRA_PARAM));
				}
			}
		};
		IntentFilter filter = new IntentFilter(getBroadcastAction(app));
		// From Android 13, RECEIVER_NOT_EXPORTED keeps other apps from sending this action to the
		// receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			app.registerReceiver(receiver, filter);
		}
	}
}
