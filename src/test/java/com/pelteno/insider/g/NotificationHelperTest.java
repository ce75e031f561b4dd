/*
 * Tests NotificationHelper: building a notification channel from a lenient JSON string, and
 * reading the app's large icon, circle colour and push priority from resources. createChannel
 * returns the channel name, or an empty string when the JSON has none. When a builder is passed,
 * the builder also gets the channel id. Channels are read back from the NotificationManager to
 * check each flag.
 */
package com.pelteno.insider.g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {
    Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void createsChannelFromJson() {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx);
        // Flags are numbers. led_color 1 turns the lights on in the hex colour, sound 0 gives no
        // sound, and is_visible_on_lock_screen becomes the lockscreen visibility value as is.
        assertEquals("c1", NotificationHelper.createChannel(ctx, b, nm, "{channel_name:'c1',importance:4,led_color:1,"
                + "led_color_hex:'#FF0000',is_badge_enabled:0,sound:0,is_vibration_enabled:1,is_visible_on_lock_screen:1}"));
        assertEquals("c1", b.build().getChannelId());
        NotificationChannel c = nm.getNotificationChannel("c1");
        assertEquals(4, c.getImportance());
        assertTrue(c.shouldShowLights());
        assertEquals(Color.RED, c.getLightColor());
        assertFalse(c.canShowBadge());
        assertNull(c.getSound());
        assertTrue(c.shouldVibrate());
        assertEquals(1, c.getLockscreenVisibility());

        // A null builder is accepted. sound 2 makes sound_name the channel's URI, parsed as given.
        // led_color 0 leaves the light colour at 0 even though a hex value is present.
        NotificationHelper.createChannel(ctx, null, nm, "{channel_name:'c2',importance:2,led_color:0,"
                + "led_color_hex:'#FF0000',is_badge_enabled:1,sound:2,sound_name:'ding',is_vibration_enabled:0,is_visible_on_lock_screen:0}");
        c = nm.getNotificationChannel("c2");
        assertFalse(c.shouldShowLights());
        assertEquals(0, c.getLightColor());
        assertTrue(c.canShowBadge());
        assertEquals(Uri.parse("ding"), c.getSound());
        assertFalse(c.shouldVibrate());
        assertEquals(0, c.getLockscreenVisibility());
        // Without a sound name, the system's default notification sound URI is returned.
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, NotificationHelper.getSoundUri(ctx, null));

        // Neither of the last two calls adds a channel, so the count stays at two. One has no
        // channel_name and returns an empty string; the other has only a name and still returns
        // that name.
        assertEquals("", NotificationHelper.createChannel(ctx, null, nm, "{importance:2}"));
        assertEquals("c3", NotificationHelper.createChannel(ctx, null, nm, "{channel_name:'c3'}"));
        assertEquals(2, nm.getNotificationChannels().size());
    }

    @Test
    public void readsTheAppsNotificationResources() {
        // These read the test app's own resources, so the expected width, colour and priority
        // match what that app defines.
        Bitmap icon = NotificationHelper.loadLargeIcon(ctx);
        assertEquals(64, icon.getWidth());
        assertEquals(0xFF1E88E5, NotificationHelper.getCircleColor(ctx));
        assertEquals(1, NotificationHelper.getPushPriority(ctx));
    }
}
