package com.obnomex.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes tracker actions of all app processes to the main process.
 */
class MultiProcessComm extends BroadcastReceiver {

    /**
     * Returns true when it handled the action, and the callbacks after it are then skipped.
     */
    interface Callback {
        boolean processAction(String action, String data);
    }

    private static final String EXTRA_ACTION = "action";
    private static final String EXTRA_DATA = "data";

    private final Context mContext;
    private final String mBroadcastAction;
    private final boolean mIsReceiver;
    /**
     * Copy-on-write, so dispatch can iterate while another thread adds a callback.
     */
    private final List<Callback> mCallbacks = new CopyOnWriteArrayList<Callback>();

    MultiProcessComm(Context context, boolean isReceiver) {
        mContext = context;
        // The package name in the action keeps the broadcasts of different apps apart.
        mBroadcastAction = context.getPackageName() + ".P4PLifeTracker";
        mIsReceiver = isReceiver;
        if (isReceiver) {
            IntentFilter filter = new IntentFilter(mBroadcastAction);
            // Not exported, so only broadcasts from this app's own processes reach the receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(this, filter);
            }
        }
    }

    void addCallback(Callback callback) {
        mCallbacks.add(callback);
    }

    void sendAction(String action, String data) {
        // The main process dispatches directly instead of broadcasting to itself.
        if (mIsReceiver) {
            dispatch(action, data);
            return;
        }
        Intent intent = new Intent(mBroadcastAction);
        // The explicit package keeps the broadcast inside this app.
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(EXTRA_ACTION, action);
        intent.putExtra(EXTRA_DATA, data);
        mContext.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        dispatch(intent.getStringExtra(EXTRA_ACTION), intent.getStringExtra(EXTRA_DATA));
    }

    private void dispatch(String action, String data) {
        for (Callback callback : mCallbacks) {
            if (callback.processAction(action, data)) {
                return;
            }
        }
    }
}
