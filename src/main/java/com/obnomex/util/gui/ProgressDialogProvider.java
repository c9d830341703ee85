/*
 * Contract for an object that can show and hide a blocking progress dialog on request.
 */
package com.obnomex.util.gui;

public interface ProgressDialogProvider
{
    void showBlockingProgressDialog();

    void hideBlockingProgressDialog();
}
