/*
 * Runnable base whose final run just calls doTask, so subclasses put their work there and reach
 * the P4PActivity given to setActivity through mActivity.
 */
package com.obnomex.util.gui;

import com.obnomex.p4p.P4PActivity;

public abstract class UITask implements Runnable
{
    protected P4PActivity mActivity;

    public UITask()
    {

    }

    protected abstract void doTask();

    public void setActivity(P4PActivity act)
    {
    	mActivity = act;
    }

    @Override
    public final void run()
    {
        doTask();
    }
}
