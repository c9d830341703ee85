/*
 * Base for one screen held by NavigationViewContainer. Subclasses supply getMainView and override
 * the no-op hooks the container calls on push, pop, configuration change, back press and state
 * save or restore. The container sets navigationController while the controller is on its stack
 * and clears it on pop. The visibility changes in viewWillAppear and viewDidDisappear happen only
 * while it is set.
 */
package com.obnomex.uilib.clouddialog;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

public abstract class ViewContainter {

    private NavigationViewContainer navigationController;
    private Context context;

    public ViewContainter(Context context) {
        this.context = context;
    }

    protected Context getContext() {
        return context;
    }

    public abstract View getMainView();

    public NavigationViewContainer getNavigationController() {
        return navigationController;
    }

    public void setNavigationController(NavigationViewContainer controller) {
        this.navigationController = controller;
    }

    public boolean onBackButtonPressed() {
        return false;
    }

    /**
     * Return true when a new main view was built; the container then swaps the old view out of its
     * animator at the same index.
     */
    public boolean onConfigurationChanged(Configuration newConfig) {
        return false;
    }

    public void onDestroy() {

    }

    public void onRestoreInstanceState(Bundle savedState) {

    }

    public void onSaveInstanceState(Bundle savedState) {

    }

    public void reloadContent() {

    }

    /**
     * Return true to route back presses to onBackButtonPressed instead of popping.
     */
    public boolean supportBackButtonPress() {
        return false;
    }

    public void viewDidAppear() {

    }

    /**
     * Pops clear navigationController before this runs, so a popped controller's view keeps its
     * visibility and is removed from the animator instead.
     */
    public void viewDidDisappear() {
        if (navigationController != null) {
            getMainView().setVisibility(View.GONE);
        }
    }

    public void viewWillAppear() {
        if (navigationController != null) {
            getMainView().setVisibility(View.VISIBLE);
        }
    }

    public void viewWillDisappear() {

    }

    /**
     * Implemented by containers that show ads, so the ads can be destroyed to free up memory.
     */
    public interface ViewContainerWithAds {

        void destroyAds();

    }
}
