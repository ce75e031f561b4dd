package com.pelteno.insider.g;

import android.annotation.SuppressLint;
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
    /**
     * Returns null when the app defines no drawable named insider_notification_large_icon (id 0)
     * or when decoding fails.
     */
    public static Bitmap loadLargeIcon(Context context) {
        try {
            int icon = InsiderUtils.getDrawableResourceId(context, "insider_notification_large_icon");
            if (icon != 0) {
                return BitmapFactory.decodeResource(context.getResources(), icon);
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
        return null;
    }

    /**
     * A null name gives the system default notification sound. A name matching a raw resource
     * becomes an android.resource URI built from the package name, "/raw/" and the name. Anything
     * else goes to resolveSoundUri, and any failure returns null.
     */
    public static Uri getSoundUri(Context context, String str) {
        try {
            if (str == null) {
                return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
            if (InsiderUtils.hasRawResource(context, str)) {
                return Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + str);
            }
            return InsiderUtils.resolveSoundUri(context, str);
        } catch (Exception e) {
            Insider.Instance.putException(e);
            return null;
        }
    }

    /**
     * NotificationChannel exists only from API 26, and the lint check is suppressed, so callers
     * must only invoke this on API 26 or higher.
     */
    @SuppressLint({"NewApi"})
    public static String createChannel(Context context, NotificationCompat.Builder builder, NotificationManager notificationManager, String str) {
        // Returns the channel name, which doubles as the channel id. It returns an empty string
        // when channel_name is absent or the JSON fails to parse.
        String str2 = "";
        try {
            JSONObject jSONObject = new JSONObject(str);
            if (jSONObject.has("channel_name")) {
                str2 = jSONObject.getString("channel_name");
                // importance is required. If it is missing, getInt throws, no channel is created,
                // and the name read above is still returned.
                NotificationChannel notificationChannel = new NotificationChannel(str2, str2, jSONObject.getInt("importance"));
                if (builder != null) {
                    builder.setChannelId(str2);
                }
                boolean z = false;
                // Lights turn on only for a positive led_color, and the hex color below is applied
                // only then.
                if (jSONObject.has("led_color") && jSONObject.getInt("led_color") > 0) {
                    notificationChannel.enableLights(true);
                    z = true;
                }
                // Color.parseColor throws on malformed text. That aborts every later step, so the
                // channel is not created.
                if (jSONObject.has("led_color_hex") && !jSONObject.getString("led_color_hex").equals("") && !jSONObject.isNull("led_color_hex") && z) {
                    notificationChannel.setLightColor(Color.parseColor(jSONObject.getString("led_color_hex")));
                }
                // A value of 1 shows the badge. Any other value hides it.
                if (jSONObject.has("is_badge_enabled")) {
                    notificationChannel.setShowBadge(jSONObject.getInt("is_badge_enabled") == 1);
                }
                // sound 0 silences the channel, and 2 uses sound_name. Any other value, or 2
                // without a usable name, keeps the channel default.
                if (jSONObject.has("sound")) {
                    int i = jSONObject.getInt("sound");
                    if (i == 0) {
                        notificationChannel.setSound(null, null);
                    } else if (i == 2 && jSONObject.has("sound_name") && !jSONObject.getString("sound_name").equals("") && !jSONObject.isNull("sound_name")) {
                        notificationChannel.setSound(getSoundUri(context, jSONObject.getString("sound_name")), null);
                    }
                }
                if (jSONObject.has("is_vibration_enabled")) {
                    notificationChannel.enableVibration(jSONObject.getInt("is_vibration_enabled") == 1);
                }
                // A value of 1 maps to visibility 1 (public). Anything else maps to 0 (private).
                if (jSONObject.has("is_visible_on_lock_screen")) {
                    if (jSONObject.getInt("is_visible_on_lock_screen") == 1) {
                        notificationChannel.setLockscreenVisibility(1);
                    } else {
                        notificationChannel.setLockscreenVisibility(0);
                    }
                }
                notificationManager.createNotificationChannel(notificationChannel);
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
        return str2;
    }

    /**
     * Returns 0 when the color resource is missing, so callers cannot tell "none" from a
     * transparent color.
     */
    public static int getCircleColor(Context context) {
        int i = 0;
        try {
            i = InsiderUtils.getColorResourceId(context, "insider_notification_circle_color");
            if (i != 0) {
                i = InsiderUtils.getColor(context, i);
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
        return i;
    }

    /**
     * Only positive values are returned. A missing resource, zero or a negative value all give 0.
     */
    public static int getPushPriority(Context context) {
        try {
            int j = InsiderUtils.getIntegerResource(context, "insider_notification_push_priority");
            if (j > 0) {
                return j;
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
        return 0;
    }
}
