/*
 * Drives interactive push notifications end to end under Robolectric. push() builds a three-slide
 * payload, parses it and caches its images from a local HTTP server. post() hands the result to
 * InteractiveDirectionReceiver, which posts notification 7. Its expanded RemoteViews is inflated
 * so that tests can read texts and colours. click() fires a view's click, runs the main looper and
 * inflates whatever notification then replaced the old one.
 */
package com.pelteno.insider.interactive;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import backend.BackendServer;
import com.pelteno.insider.InsiderActivity;
import com.pelteno.insider.InsiderConfig;
import com.pelteno.insider.R;
import com.pelteno.insider.f.ResponseData;
import com.pelvanix.pmaktif.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The push service's part (parse, cache, broadcast) is done here; images are PNGs served by the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InteractiveNotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Created fresh in setUp and stopped in tearDown; it always binds the same fixed port, so each
     * test's server has to be stopped before the next one can bind.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Only the first `served` images are registered, so slide `served` onwards gets a 404; push(0,
     * camp, 2) leaves slide 2 without an image. camp names the cache folder,
     * interactive_push-<camp>.
     */
    private Intent push(int type, String camp, int served) {
        String slides = "";
        for (int i = 0; i < 3; i++) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // Each slide image is a 40x30 PNG; the carousel test expects the cached copy to be
            // 100x75.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            if (i < served) server.answer("/s" + i + ".png", png.toByteArray());
            // The payload uses single quotes and unquoted keys and goes to parseSlides as is.
            slides += (i > 0 ? "," : "") + "{image_url:'http://127.0.0.1:" + BackendServer.PORT + "/s" + i + ".png',headline:'H" + i
                    + "',description:'D" + i + "',id:'s" + i + "',deep_links:{product:'p" + i + "'}}";
        }
        ResponseData data = InteractiveNotificationUtils.parseSlides("{type:" + type + ",slides:[" + slides
                + "],details:{button_text:'Go',background_color:'#0000ff',highlight_color:'#ff0000'}}");
        InteractiveNotificationHelper.cacheSlideImages(app, data, camp);
        // notificationId 7 is the id that shown() looks the notification up by.
        return new Intent().putExtra("interactivePush", data).putExtra("notificationId", 7).putExtra("title", "T")
                .putExtra("message", "M").putExtra("camp_id", camp).putExtra("interactiveType", type);
    }

    private View post(Intent intent) {
        new InteractiveDirectionReceiver().onReceive(app, intent);
        return shown();
    }

    /**
     * Fails unless exactly one notification is up, then inflates its big content view to get real
     * Views to inspect.
     */
    private View shown() {
        assertEquals(1, shadowOf(nm).size());
        return shadowOf(nm).getNotification(7).bigContentView.apply(app, null);
    }

    /**
     * Idling the main looper lets the broadcast queued by the click run and repost. Null means the
     * notification was cancelled rather than replaced.
     */
    private View click(View v, int id) {
        v.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(nm).size() == 0 ? null : shown();
    }

    private String text(View v, int... ids) {
        String s = "";
        for (int id : ids) s += ((TextView) v.findViewById(id)).getText();
        return s;
    }

    /**
     * Assumes the view's background is a plain ColorDrawable; any other drawable makes the cast
     * throw.
     */
    private int color(View v, int id) {
        return ((ColorDrawable) v.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void carouselPostsSlidesInOrderAndArrowsReplaceItWithTheNextPage() {
        Intent intent = push(0, "c1", 3);
        // Caching replaces each slide's image_url with a local file path, which is why it can be
        // decoded straight from disk.
        Bitmap cached = BitmapFactory.decodeFile(((ResponseData) intent.getSerializableExtra("interactivePush")).getItems().get(0).get("image_url"));
        assertEquals(100, cached.getWidth());
        assertEquals(75, cached.getHeight());
        View v = post(intent);
        assertEquals(R.layout.ins_lay_xcv_carousel, shadowOf(nm).getNotification(7).bigContentView.getLayoutId());
        assertEquals("H0H1H2D0D1D2", text(v, R.id.title_0, R.id.title_1, R.id.title_2, R.id.content_0, R.id.content_1, R.id.content_2));
        // The right arrow rotates the titles by one: H0H1H2 becomes H1H2H0.
        assertEquals("H1H2H0", text(click(v, R.id.rightBt), R.id.title_0, R.id.title_1, R.id.title_2));
        // The left click is on the first page's view v, not on the page the right arrow returned.
        // The position therefore travels with each view's intents, and it wraps from slide 0 back
        // to slide 2: H2H0H1.
        assertEquals("H2H0H1", text(click(v, R.id.leftBt), R.id.title_0, R.id.title_1, R.id.title_2));
    }

    @Test
    public void slideTapOpensInsiderActivityWhichOpensTheLandingActivityWithTheDeepLinks() {
        // A static setting that persists beyond this test; it decides where InsiderActivity
        // forwards.
        InsiderConfig.redirectActivity = MainActivity.class;
        View page1 = click(post(push(0, "c2", 3)), R.id.rightBt);
        String slides = "";
        // On page 1 the slots show slides 1, 2 and 0, so tapping layout_2, layout_1 and layout_0
        // must yield s0, s2 and s1 in that order.
        for (int slot : new int[]{R.id.layout_2, R.id.layout_1, R.id.layout_0}) {
            page1.findViewById(slot).performClick();
            slides += shadowOf(app).getNextStartedActivity().getStringExtra("carousel");
        }
        assertEquals("s0s2s1", slides);
        page1.findViewById(R.id.layout_0).performClick();
        // getNextStartedActivity consumes the queued start, so this sees only the fresh tap.
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(InsiderActivity.class.getName(), tap.getComponent().getClassName());
        // Creating InsiderActivity is enough for it to forward to the landing activity with the
        // slide id and the deep links, and to finish itself.
        Activity insider = Robolectric.buildActivity(InsiderActivity.class, tap).create().get();
        Intent landing = shadowOf(insider).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), landing.getComponent().getClassName());
        assertEquals("s1", landing.getStringExtra("carousel"));
        assertEquals("p1", landing.getStringExtra("product"));
        assertTrue(insider.isFinishing());
    }

    @Test
    public void missingImagesCancelTheNotificationOrDropEverySlide() {
        // With only two of three images served, parsing keeps no slides at all: one missing image
        // drops every slide.
        Intent failed = push(0, "c3", 2);
        assertTrue(((ResponseData) failed.getSerializableExtra("interactivePush")).getItems().isEmpty());
        View v = post(push(0, "c3", 3));
        // Removes slide 1's cached file, the one the right arrow would show next.
        assertTrue(new File(app.getDir("interactive_push-c3", Context.MODE_PRIVATE), "1").delete());
        assertNull(click(v, R.id.rightBt));
        post(push(0, "c3", 3));
        // Receiving a push with no slides cancels the notification that is up.
        new InteractiveDirectionReceiver().onReceive(app, failed);
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void discoveryPostsTheDiscoveryLayoutAndThumbnailsSelectTheSlide() {
        View v = post(push(2, "c4", 3));
        assertEquals(R.layout.ins_lay_xcv_discovery, shadowOf(nm).getNotification(7).bigContentView.getLayoutId());
        assertEquals("H0Go", text(v, R.id.ins_dis_title, R.id.ins_direction_bt));
        // The selected thumbnail's border takes highlight_color (#ff0000), and the others take
        // background_color (#0000ff).
        assertEquals(0xffff0000, color(v, R.id.bord_0));
        assertEquals(0xff0000ff, color(v, R.id.bord_2));
        v = click(v, R.id.img_2);
        assertEquals("H2", text(v, R.id.ins_dis_title));
        assertEquals(0xff0000ff, color(v, R.id.bord_0));
        assertEquals(0xffff0000, color(v, R.id.bord_2));
    }

    @Test
    public void dismissingEmptiesOnlyTheCampaignsImageFolder() throws Exception {
        // c6 is cached but never posted; its folder shows whether dismissing c5 touches other
        // campaigns.
        push(0, "c6", 3);
        post(push(0, "c5", 3));
        Notification n = shadowOf(nm).getNotification(7);
        assertEquals(3, app.getDir("interactive_push-c5", Context.MODE_PRIVATE).list().length);
        // Sending the delete intent mimics the user swiping the notification away; the looper run
        // lets the receiver empty the folder.
        n.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, app.getDir("interactive_push-c5", Context.MODE_PRIVATE).list().length);
        assertEquals(3, app.getDir("interactive_push-c6", Context.MODE_PRIVATE).list().length);
    }
}
