package com.pelteno.insider;

import android.content.Context;

/**
 * Handed in by the SDK's caller, which receives the results of the background lookups.
 */
public interface InsiderDelegate {
    Context getContext();

    void setLauncherPackages(String packages);

    void setAdvertisingId(String advertisingId);
}
