package com.obnomex.epaper.base;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public interface HideableKeyboard {

    void hideKeyboard();

    /**
     * Any view of the window will do, because only its window token is used.
     */
    default void hideKeyboard(View underView) {
        InputMethodManager imm = (InputMethodManager) underView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(underView.getApplicationWindowToken(), 0);
    }
}
