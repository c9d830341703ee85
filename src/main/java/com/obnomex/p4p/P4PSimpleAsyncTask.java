/*
 * Async task base with no parameters and a Boolean result. Subclasses implement only the
 * no-argument doInBackground. The helpers start the task on a chosen executor, or use plain
 * execute() on API 10 and below.
 */
package com.obnomex.p4p;

import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.Executor;

public abstract class P4PSimpleAsyncTask extends AsyncTask<Void, Void, Boolean> {

    public void executeOnExecutor(Executor exec) {
        // On API 10 and below the given executor is ignored and execute() is used.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            execute((Void[]) null);
        } else {
            executeOnExecutor(exec, (Void[]) null);
        }
    }

    public void executeOnP4PExecutor() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            execute((Void[]) null);
        } else {
            executeOnExecutor(App.getP4PTaskExecutor(), (Void[]) null);
        }
    }

    public void executeOnP4PReportingExecutor() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            execute((Void[]) null);
        } else {
            executeOnExecutor(App.getP4PReportingTaskExecutor(), (Void[]) null);
        }
    }

    @Override
    protected final Boolean doInBackground(Void... voids) {
        // Final bridge: the platform's varargs call is routed to the subclass's no-argument
        // method.
        return doInBackground();
    }

    protected abstract Boolean doInBackground();

}
