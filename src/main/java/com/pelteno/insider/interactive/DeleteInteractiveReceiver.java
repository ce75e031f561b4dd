/*
 * Deletes the private directory named after the broadcast's camp_id extra, with everything in it,
 * and reports any failure to Insider.
 */
package com.pelteno.insider.interactive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelteno.insider.Insider;

/**
 * Dismissing an interactive push deletes the slide images cached for its campaign.
 */
public class DeleteInteractiveReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String campId = intent.getStringExtra("camp_id");
            // getDir creates the directory when it is absent, and a missing extra names it
            // interactive_push-null.
            InteractiveNotificationUtils.deleteRecursively(context.getDir("interactive_push-" + campId, Context.MODE_PRIVATE));
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }
}
