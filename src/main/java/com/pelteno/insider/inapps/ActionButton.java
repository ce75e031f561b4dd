package com.pelteno.insider.inapps;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A clear, clickable area laid over the in-app. A tap hands the in-app's action and its helper to
 * the listener. spacing is the margin kept free on each side.
 */
public class ActionButton extends View {
    public ActionButton(Activity activity, int width, int spacing, final int action, final String actionHelper,
                        final ButtonClickListener listener) {
        super(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(spacing, spacing, spacing, spacing);
        setLayoutParams(params);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.handleAction(action, action, actionHelper);
            }
        });
    }
}
