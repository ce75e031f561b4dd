/*
 * Drives InAppManager end to end inside Robolectric activities. In-apps are built as lenient JSON
 * with the inApp and button helpers, loaded, and shown for a trigger on a freshly set-up
 * MainActivity; tests then click, close, pause or destroy them. Showing does not finish at once,
 * so the shown helper idles the main looper for half a second before the view tree is read.
 * Results are read from started intents, toasts, ShadowLog entries tagged [INSIDER][name], and the
 * payload the manager collects. The tests cover how trigger count and priority pick an in-app,
 * event-triggered in-apps, terms views, and landscape refusal.
 */
package com.pelteno.insider.inapps;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.pelteno.insider.ActivityConstants;
import com.pelteno.insider.InsiderConfig;
import com.pelteno.insider.R;
import com.pelteno.insider.f.ExportData;
import com.pelvanix.pmaktif.MainActivity;

import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** In-apps loaded as JSON, shown by InAppManager on an activity of the app and acted on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InAppManagerTest.LoadedWebView.class)
public class InAppManagerTest {
    /** Robolectric's WebView lays out no content; this one has some and keeps the last one loaded. */
    @Implements(WebView.class)
    public static class LoadedWebView extends ShadowWebView {
        /**
         * Set on each load, so a test can reach a WebView the SDK created itself.
         */
        static WebView last;
        @RealObject
        WebView real;

        @Implementation
        protected int getContentHeight() {
            // A fixed 100 lets code that measures the loaded page see a non-zero height.
            return 100;
        }

        @Implementation
        protected void loadDataWithBaseURL(String base, String data, String mime, String encoding, String history) {
            // Calling super keeps the stock shadow's record of the load, which the HTML test reads
            // through getLastLoadDataWithBaseURL.
            super.loadDataWithBaseURL(base, data, mime, encoding, history);
            last = real;
        }
    }

    /**
     * Base content for a plain text in-app with header Hello and an empty body. Tests swap its
     * inappType or append buttons, coupon, lead or terms fields.
     */
    private static final String TEXT = "layoutStyle:0,type:1,inappType:0,headerText:'Hello',headerColor:'#000000',"
            + "headerSize:5,headerWeight:1,bodyText:'',closeSize:4,backgroundColor:'#FFFFFF',buttonLayout:0";

    private static JSONObject inApp(int id, String trigger, int count, int priority, String content) throws Exception {
        JSONObject inApp = new JSONObject("{trigger:'" + trigger + "',show_type:'screen',inapp_id:" + id
                + ",priority:" + priority + ",content:{" + content + "}}");
        // A count of zero or less leaves trigger_count out entirely, so such in-apps carry no
        // count.
        return count > 0 ? inApp.put("trigger_count", count) : inApp;
    }

    private static String button(int position, int action, String helper) {
        // One button labelled B plus its position, so click can find it by text. action chooses
        // what a click does, and actionHelper is its argument.
        return ",buttons:[{position:" + position + ",text:'B" + position + "',textColor:'#000000',textSize:4,action:"
                + action + ",actionHelper:'" + helper + "',backgroundColor:'#EEEEEE',cornerRadius:2}]";
    }

    private static Activity shown(InAppManager manager, String screen) {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        manager.showInApp(screen, activity);
        // Half a second of looper time lets the show finish before the test reads the views.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        return activity;
    }

    private static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Clicks the first view whose text contains the given text, ignoring case. If no view
        // matches, get(0) throws IndexOutOfBoundsException.
        found.get(0).performClick();
    }

    private static boolean logged(String tag, String message) {
        // Tags are wrapped as [INSIDER][name], and only an exact message match counts.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("[INSIDER][" + tag + "]")) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    @Before
    public void setUp() {
        // Several checks read the SDK's log entries, so logging must be on for every test.
        InsiderConfig.loggingEnabled = true;
        InsiderConfig.platform = "native";
    }

    @Test
    public void textAndHtmlInAppsShowAndTheirButtonsOpenLinkAndDeepLink() throws Exception {
        InAppManager manager = new InAppManager();
        // The text in-app's button has action 0, which opens its helper as a link. The HTML
        // in-app's button has action 3, which passes its helper JSON on as deep-link data.
        manager.loadInApps(new JSONArray()
                .put(inApp(1, "Text", 0, 1, TEXT + button(1, 0, "https://example.com/offer")))
                .put(inApp(2, "Html", 0, 1, "layoutStyle:3,type:1,inappType:0,html:'<b>Sale</b>',bodyText:'',"
                        + "closeSize:4,backgroundColor:'#FFFFFF',buttonLayout:0" + button(2, 3, "{\"page\":\"promo\"}"))));

        Activity text = shown(manager, "Text");
        InAppController textInApp = manager.getInAppsForTrigger("Text").get(0);
        assertEquals("Hello", ((TextView) text.getWindow().getDecorView().findViewById(R.id.headerTv)).getText().toString());
        assertTrue(textInApp.isShowing());
        click(text, "B1");
        // The link click starts an ACTION_VIEW intent for the URL and dismisses the in-app at
        // once.
        Intent link = shadowOf(text).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.com/offer", link.getDataString());
        assertFalse(textInApp.isShowing());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        // Once the dismissal has run, the in-app's layout is gone from the window.
        assertNull(text.getWindow().getDecorView().findViewById(R.id.insiderLayout));

        Activity html = shown(manager, "Html");
        InAppController htmlInApp = manager.getInAppsForTrigger("Html").get(0);
        WebView web = LoadedWebView.last;
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<b>Sale</b>"));
        // The HTML in-app is attached only after its WebView is drawn and the looper runs. It
        // counts as showing only once the page has finished loading.
        assertNull(html.getWindow().getDecorView().findViewById(R.id.insiderLayout));
        web.invalidate();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertSame(web, html.getWindow().getDecorView().findViewById(R.id.htmlView));
        assertFalse(htmlInApp.isShowing());
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
        assertTrue(htmlInApp.isShowing());
        click(html, "B2");
        // A deep-link button starts InsiderConfig.redirectActivity and logs each key and value of
        // the data.
        assertEquals(InsiderConfig.redirectActivity.getName(), shadowOf(html).getNextStartedActivity().getComponent().getClassName());
        assertTrue(logged("getDeepLinkData", "key: page value: promo"));
    }

    @Test
    public void couponTextThatCannotFitOnOneLineStillShows() throws Exception {
        InAppManager manager = new InAppManager();
        // The coupon text holds an escaped newline, which reaches the view as a real line break,
        // so it takes two lines.
        manager.loadInApps(new JSONArray().put(inApp(1, "Coupon", 0, 1, TEXT.replace("inappType:0", "inappType:3")
                + ",coupon:{text:'10%\\nOFF',color:'#000000',textSize:3}")));
        Activity activity = shown(manager, "Coupon");
        // An extra second lets any later resizing of the coupon run before the line count is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView coupon = activity.getWindow().getDecorView().findViewById(R.id.insider_coupon_content);
        assertEquals(2, coupon.getLineCount());
        assertEquals(View.VISIBLE, coupon.getVisibility());
    }

    @Test
    public void leadFormRefusesBadInputKeepsGoodOneAndReportsItWithTheDismissType() throws Exception {
        // A form with one button of action 6, an e-mail field tied to the attribute email, and a
        // terms checkbox with its own error text.
        String lead = TEXT.replace("inappType:0", "inappType:2") + button(1, 6, "")
                + ",lead:{hint:'E-mail',inputType:1,errorMessage:'Bad e-mail',attributeName:'email'}"
                + ",terms:{text:'I agree',color:'#000000',textSize:3,errorMessage:'Accept terms'}";
        InAppManager manager = new InAppManager();
        // Both in-apps share the Lead trigger. Id 8, with trigger count 1, is first in the list,
        // ahead of id 7 with count 2.
        manager.loadInApps(new JSONArray().put(inApp(7, "Lead", 2, 1, lead)).put(inApp(8, "Lead", 1, 1, lead)));

        Activity first = shown(manager, "Lead");
        InAppController accepted = manager.getInAppsForTrigger("Lead").get(0);
        assertEquals(8, accepted.getInappId());
        View decor = first.getWindow().getDecorView();
        EditText field = decor.findViewById(R.id.insider_lead_content);
        // Submitting is refused three times: while terms are unchecked, then while the field is
        // empty, then for ada@. Each refusal shows a toast, and the in-app stays up.
        click(first, "B1");
        assertEquals("Accept terms", ShadowToast.getTextOfLatestToast());
        ((CheckBox) decor.findViewById(R.id.isTermsOkCb)).setChecked(true);
        click(first, "B1");
        assertEquals("Bad e-mail", ShadowToast.getTextOfLatestToast());
        field.setText("ada@");
        click(first, "B1");
        assertEquals(3, ShadowToast.shownToastCount());
        assertTrue(accepted.isShowing());
        field.setText("ada@example.com");
        // A valid address adds no toast, closes the in-app and logs the custom attribute.
        click(first, "B1");
        assertEquals(3, ShadowToast.shownToastCount());
        assertFalse(accepted.isShowing());
        assertTrue(logged("setCustomAttribute", "key: email , value: ada@example.com"));

        Activity second = shown(manager, "Lead");
        // The second show uses the next listed in-app, which this time is closed with its close
        // button instead of being submitted.
        InAppController closed = manager.getInAppsForTrigger("Lead").get(1);
        assertTrue(closed.isShowing());
        second.getWindow().getDecorView().findViewById(R.id.closeBt).performClick();
        assertFalse(closed.isShowing());

        // The payload has one event per seen in-app. The submitted form has dismiss type 1 and one
        // impression, and the closed one has dismiss type 5. It also has one attribute per in-app,
        // empty for the closed one.
        ExportData payload = manager.collectPayload();
        assertEquals(2, payload.getEvents().length());
        JSONObject acceptedSeen = payload.getEvents().getJSONObject(0);
        assertEquals(8, acceptedSeen.getInt("inapp_id"));
        assertEquals(1, acceptedSeen.getInt("dismiss_type"));
        assertEquals(1, acceptedSeen.getInt("impression_count"));
        assertEquals(5, payload.getEvents().getJSONObject(1).getInt("dismiss_type"));
        assertEquals("ada@example.com", payload.getAttributes().getJSONObject(0).getString("input"));
        assertEquals("", payload.getAttributes().getJSONObject(1).getString("input"));
        // After both in-apps were shown and the payload collected, the trigger has none left.
        assertTrue(manager.getInAppsForTrigger("Lead").isEmpty());
    }

    @Test
    public void triggerCountThenPriorityDecideTheOrderAndEventsRegisterTheirInApp() throws Exception {
        InAppManager manager = new InAppManager();
        // Count decides first: for A, id 2 with count 1 beats id 1 with count 2 despite its
        // priority of 9. For B, id 4 has a count and the lower priority. For C the counts are
        // equal and priority 3 beats 7, so the lower number wins.
        manager.loadInApps(new JSONArray()
                .put(inApp(1, "A", 2, 1, TEXT)).put(inApp(2, "A", 1, 9, TEXT))
                .put(inApp(3, "B", 0, 9, TEXT)).put(inApp(4, "B", 1, 2, TEXT))
                .put(inApp(5, "C", 1, 7, TEXT)).put(inApp(6, "C", 1, 3, TEXT))
                .put(new JSONObject("{trigger:'D',show_type:'screen',content:{" + TEXT + "}}")));
        assertEquals(2, manager.getTriggerInfo("A").getInt("inapp_id"));
        assertEquals(4, manager.getTriggerInfo("B").getInt("inapp_id"));
        assertEquals(6, manager.getTriggerInfo("C").getInt("inapp_id"));
        assertTrue(manager.getInAppsForTrigger("D").isEmpty());
        assertEquals(0, manager.getTriggerInfo("D").length());

        Activity activity = shown(manager, "A");
        // Two event in-apps arrive, but only one entry is kept for EVENT_TRIGGER; the later one,
        // with header Event, is what shows below. Its connected in-app is registered under its own
        // trigger Next, and each event logs a tagEvent entry.
        manager.onEventTriggered("{" + TEXT + "}", activity);
        manager.onEventTriggered("{" + TEXT.replace("Hello", "Event") + ",connected_inapps:["
                + inApp(9, "Next", 0, 1, TEXT) + "]}", activity);
        assertEquals(1, manager.getInAppsForTrigger(ActivityConstants.EVENT_TRIGGER).size());
        assertEquals(9, manager.getTriggerInfo("Next").getInt("inapp_id"));
        assertEquals(2, ShadowLog.getLogsForTag("[INSIDER][tagEvent]").size());
        manager.showInApp(ActivityConstants.EVENT_TRIGGER, activity);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("Event", ((TextView) activity.getWindow().getDecorView().findViewById(R.id.headerTv)).getText().toString());
        // Showing the event in-app leaves the earlier A in-app no longer showing.
        assertFalse(manager.getInAppsForTrigger("A").get(0).isShowing());
    }

    @Test
    public void termsOpenOverTheInAppAndPausingOrDestroyingTakesItAway() throws Exception {
        String content = TEXT + ",terms:{text:'Terms',color:'#000000',textSize:3,actionHelper:'https://example.com/terms'}";
        // A PROPERTY_TRIGGER in-app: onScreenChanged writes the screen name into the very content
        // object that was loaded.
        JSONObject property = inApp(3, ActivityConstants.PROPERTY_TRIGGER, 0, 1, content);
        InAppManager manager = new InAppManager();
        manager.loadInApps(new JSONArray().put(inApp(1, "A", 0, 1, content)).put(inApp(2, "B", 0, 1, content)).put(property));
        manager.onScreenChanged("CartActivity");
        assertEquals("CartActivity", property.getJSONObject("content").getString("screen"));

        Activity activity = shown(manager, "A");
        View decor = activity.getWindow().getDecorView();
        // Clicking the terms text opens a layout whose first child is a WebView on the terms URL,
        // placed over the in-app, which keeps showing.
        click(activity, "Terms");
        ViewGroup terms = decor.findViewById(R.id.termsViewLayout);
        assertEquals("https://example.com/terms", shadowOf((WebView) terms.getChildAt(0)).getLastLoadedUrl());
        assertTrue(manager.getInAppsForTrigger("A").get(0).isShowing());
        // removeTermsView reports true here because a terms view was there to remove.
        assertTrue(InAppViewBuilder.removeTermsView(activity));
        assertNull(decor.findViewById(R.id.termsViewLayout));

        // Pausing the in-app's activity by its simple name removes the layout at once.
        manager.pauseInApp("MainActivity");
        assertNull(decor.findViewById(R.id.insiderLayout));
        manager.showInApp("B", activity);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        // Destroying does not remove the layout at once; it is gone after another half-second of
        // looper time.
        manager.destroyInApp("MainActivity");
        assertNotNull(decor.findViewById(R.id.insiderLayout));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(decor.findViewById(R.id.insiderLayout));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeBlocksShowing() throws Exception {
        InAppManager manager = new InAppManager();
        manager.loadInApps(new JSONArray().put(inApp(1, "A", 0, 1, TEXT)));
        Activity activity = shown(manager, "A");
        assertNull(activity.getWindow().getDecorView().findViewById(R.id.insiderLayout));
        assertSame(manager.getInAppsForTrigger("A").get(0), manager.findInAppForTrigger("A"));
    }
}
