/*
 * Runs as a started service that makes one GeofenceLocationListener on its first start command,
 * then reconnects it every pollingInterval minutes on the main looper until the service is
 * destroyed.
 */
package com.pelteno.insider.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.pelteno.insider.InsiderConfig;
import com.pelteno.insider.geofence.GeofenceLocationListener;

/**
 * While started, asks for the geofences again every polling interval. The listener stops this
 * service once the geofences have come.
 */
public class InsiderPollService extends Service {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private GeofenceLocationListener listener;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            listener.connect();
            // Reposts itself, e.g. an interval of 5 gives 300000 ms; an interval of 0 reposts with
            // no delay.
            handler.postDelayed(this, InsiderConfig.pollingInterval * 60000L);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Later start commands skip this block, so one listener and one poll chain exist per
        // service.
        if (listener == null) {
            listener = new GeofenceLocationListener(this);
            listener.start();
            handler.postDelayed(poll, InsiderConfig.pollingInterval * 60000L);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removing the callback first stops a queued poll from reconnecting after disconnect.
        handler.removeCallbacks(poll);
        if (listener != null) {
            listener.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
