/*
 * Static helpers that read notification styling from app resources and build a notification
 * channel from a JSON description. Each method reports any exception to
 * Insider.Instance.putException and returns a fallback: null for the icon and sound, 0 for colour
 * and priority. createChannel returns the channel name it has read so far, which is also the
 * channel id it sets on the builder.
 */
package com.pelteno.insider.g;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.pelteno.insider.Insider;
import com.pelteno.insider.InsiderUtils;

import org.json.JSONObject;

public class NotificationHelper {
    public static Bitmap loadLargeIcon(Context context) {
        try {
            int icon = InsiderUtils.getDrawableResourceId(context, "insider_notification_large_icon");
            // A resource id of zero means no drawable with that name exists, so null is returned
            // without decoding.
            if (icon != 0) {
                return BitmapFactory.decodeResource(context.getResources(), icon);
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
        return null;
    }

    /**
     * Picks the sound in three steps. A null name gives the system default notification sound. A
     * raw resource with that name gives an android.resource URI built from the package name and
     * the raw/ path. Otherwise InsiderUtils.resolveSoundUri decides.
     */
    public static Uri getSoundUri(Context context, String soundName) {
        try {
            if (soundName == null) {
                return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
            if (InsiderUtils.hasRawResource(context, soundName)) {
                return Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + soundName);
            }
            return InsiderUtils.resolveSoundUri(context, soundName);
        } catch (Exception e) {
            Insider.Instance.putException(e);
            return null;
        }
    }

    @SuppressLint({"NewApi"})
    public static String createChannel(Context context, NotificationCompat.Builder builder, NotificationManager notificationManager, String channelJson) {
        // Without "channel_name" nothing is created and the empty string is returned. The name is
        // used both as the channel id and as its visible name.
        String channelName = "";
        try {
            JSONObject channelData = new JSONObject(channelJson);
            if (channelData.has("channel_name")) {
                channelName = channelData.getString("channel_name");
                // channelName is set before this line, so a missing "importance" key throws here.
                // In that case the method still returns the name, even though no channel was
                // registered and the builder was never given the id.
                NotificationChannel notificationChannel = new NotificationChannel(channelName, channelName, channelData.getInt("importance"));
                if (builder != null) {
                    builder.setChannelId(channelName);
                }
                boolean lightsEnabled = false;
                // Lights are enabled only for a positive "led_color". The hex colour below is
                // applied only when lights were enabled here, and an unreadable hex string makes
                // Color.parseColor throw, which skips the rest, including registration.
                if (channelData.has("led_color") && channelData.getInt("led_color") > 0) {
                    notificationChannel.enableLights(true);
                    lightsEnabled = true;
                }
                if (channelData.has("led_color_hex") && !channelData.getString("led_color_hex").equals("") && !channelData.isNull("led_color_hex") && lightsEnabled) {
                    notificationChannel.setLightColor(Color.parseColor(channelData.getString("led_color_hex")));
                }
                if (channelData.has("is_badge_enabled")) {
                    // Badge, vibration and lock-screen flags count as on only for the value 1, and
                    // any other number turns them off.
                    notificationChannel.setShowBadge(channelData.getInt("is_badge_enabled") == 1);
                }
                if (channelData.has("sound")) {
                    // A "sound" value of 0 silences the channel. A value of 2 with a non-empty
                    // "sound_name" uses getSoundUri, which gives silence if it fails and returns
                    // null. Any other value, or 2 without a name, keeps the channel's default
                    // sound.
                    int sound = channelData.getInt("sound");
                    if (sound == 0) {
                        notificationChannel.setSound(null, null);
                    } else if (sound == 2 && channelData.has("sound_name") && !channelData.getString("sound_name").equals("") && !channelData.isNull("sound_name")) {
                        notificationChannel.setSound(getSoundUri(context, channelData.getString("sound_name")), null);
                    }
                }
                if (channelData.has("is_vibration_enabled")) {
                    notificationChannel.enableVibration(channelData.getInt("is_vibration_enabled") == 1);
                }
                // A value of 1 makes the channel public on the lock screen. Anything else makes it
                // private.
                if (channelData.has("is_visible_on_lock_screen")) {
                    if (channelData.getInt("is_visible_on_lock_screen") == 1) {
                        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    } else {
                        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                    }
                }
                // Reached only when every step above succeeded, so a failure anywhere means no
                // partly configured channel is registered.
                notificationManager.createNotificationChannel(notificationChannel);
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
        return channelName;
    }

    /**
     * Looks up the colour resource id first, then the colour behind it. When the resource is
     * missing the result stays 0.
     */
    public static int getCircleColor(Context context) {
        int color = 0;
        try {
            color = InsiderUtils.getColorResourceId(context, "insider_notification_circle_color");
            if (color != 0) {
                color = InsiderUtils.getColor(context, color);
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
        return color;
    }

    /**
     * Returns only a positive configured value. Zero, a negative value or a failed lookup all give
     * 0.
     */
    public static int getPushPriority(Context context) {
        try {
            int priority = InsiderUtils.getIntegerResource(context, "insider_notification_push_priority");
            if (priority > 0) {
                return priority;
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
        return 0;
    }
}
