/*
 * Receives a callback after a navigation container's controller stack changes.
 */
package com.obnomex.uilib.clouddialog;

public interface NavigationViewContainerListener {

    void navigationViewContainerChanged(NavigationViewContainer navigationViewContainer);
}
