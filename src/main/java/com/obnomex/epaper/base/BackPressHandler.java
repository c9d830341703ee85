/*
 * Contract for screens that may check for, then consume, a back press.
 */
package com.obnomex.epaper.base;

public interface BackPressHandler {

    boolean canHandleBackPressed();
    boolean handleBackPressed();
}
