package com.pelteno.insider.inapps;

/**
 * Gets the taps on an in-app's buttons, links and action areas. action becomes the dismiss type,
 * actionType picks what is done with data.
 */
public interface ButtonClickListener {
    void handleAction(int action, int actionType, String data);
}
