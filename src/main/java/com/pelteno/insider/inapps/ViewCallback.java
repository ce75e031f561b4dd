package com.pelteno.insider.inapps;

import android.view.View;

/**
 * onAttach adds the built in-app view to the window, onShow starts its show animation.
 */
public interface ViewCallback {
    void onShow();

    void onAttach(View view);
}
