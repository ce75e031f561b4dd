/*
 * Exercises RequestUtils against a local BackendServer. Each test primes an answer for a path,
 * makes one SDK call, then takes the recorded request to check its method, path and body. Listener
 * answers arrive on another thread, so they are pushed onto a blocking queue and read from it with
 * a timeout. Fire-and-forget posts give no answer, so they are checked by scanning Robolectric's
 * log for the SDK's exception tag. Every test gets a fresh server and RequestUtils, and teardown
 * turns logging off again and stops the server.
 */
package com.pelteno.insider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import backend.BackendServer;

import com.pelteno.insider.config.RecommendationConfig.RecommendationType;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RequestUtilsTest {
    private BackendServer backend;
    private RequestUtils requestUtils;
    /**
     * Collects listener answers: results::add is passed as the callback, so the test thread can
     * wait here instead of on the SDK's thread.
     */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        backend = new BackendServer();
        requestUtils = new RequestUtils(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // The flag is static, so resetting it here keeps one test's setting from carrying into the
        // next.
        InsiderConfig.loggingEnabled = false;
        backend.stop();
    }

    private Object result() throws InterruptedException {
        // Returns null after ten seconds with no answer, so a missing callback fails as a
        // NullPointerException in the caller instead of hanging the test.
        return results.poll(10, TimeUnit.SECONDS);
    }

    /** The answers to posts come within milliseconds; a failed one is kept, and logged, by the SDK. */
    private static void assertNoExceptionKept() throws InterruptedException {
        Thread.sleep(500);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Fails, showing the entry's tag, when any logged message equals the exception marker.
            assertNotEquals(item.msg, "[INSIDER][exception]", item.tag);
        }
    }

    @Test
    public void recommendationUrlIsBuiltAndItsAnswerReachesTheListener() throws Exception {
        backend.answer("/recommendation", "{\"items\":[1,2]}");
        Map<String, String> params = new HashMap<>();
        params.put("rec_limit", "5");
        params.put("rec_category", "shoes");
        // VIEW_TO_VIEW with a product id and two rec_ parameters; the checks below expect the rec_
        // prefix dropped in the query, so rec_limit 5 becomes limit=5.
        requestUtils.getRecommendation(RecommendationType.VIEW_TO_VIEW, "p1", "tr_TR", params, results::add);

        BackendServer.Request request = backend.take();
        assertEquals("GET", request.method);
        // Only the fixed prefix is compared exactly. The extra parameters come from a HashMap, so
        // their order between product_id and platform is not fixed; hence the contains checks.
        assertTrue(request.path, request.path.startsWith("/recommendation?partner=examplepartner&locale=tr_TR&type=view_to_view&product_id=p1&"));
        assertTrue(request.path, request.path.contains("&limit=5") && request.path.contains("&category=shoes"));
        assertTrue(request.path, request.path.endsWith("&platform=android"));
        assertEquals("[1,2]", ((JSONObject) result()).getJSONArray("items").toString());

        // An empty answer body must still reach the listener, as an empty JSONObject, and a null
        // parameter map must be accepted.
        backend.answer("/recommendation", "");
        requestUtils.getRecommendation(RecommendationType.MOST_VIEWED, "p1", "tr_TR", null, results::add);
        assertEquals(0, ((JSONObject) result()).length());
    }

    @Test
    public void messageCenterPostsItsQueryAndHandsOnTheArray() throws Exception {
        backend.answer("/message_center", "[{\"id\":7}]");
        requestUtils.getMessageCenterData(new JSONObject("{\"limit\":3}"), results::add);
        BackendServer.Request request = backend.take();
        assertEquals("POST", request.method);
        assertEquals(3, new JSONObject(request.body).getInt("limit"));
        assertEquals(7, ((JSONArray) result()).getJSONObject(0).getInt("id"));

        // An empty answer here reaches the listener as an empty JSONArray.
        backend.answer("/message_center", "");
        requestUtils.getMessageCenterData(new JSONObject(), results::add);
        assertEquals(0, ((JSONArray) result()).length());
    }

    @Test
    public void tokenAssuranceAndConsentArePostedToTheirPaths() throws Exception {
        // Logging is on so that a failure inside these posts would be logged under the tag that
        // assertNoExceptionKept looks for.
        InsiderConfig.loggingEnabled = true;
        requestUtils.postDeviceToken(new JSONObject("{\"token\":\"t1\"}"));
        BackendServer.Request token = backend.take();
        assertEquals("/device_token", token.path);
        assertEquals("t1", new JSONObject(token.body).getString("token"));

        requestUtils.postAssurancePayload(new JSONObject("{\"camp_id\":\"c1\"}"));
        BackendServer.Request assurance = backend.take();
        assertEquals("/push_assurance", assurance.path);
        assertEquals("c1", new JSONObject(assurance.body).getString("camp_id"));

        // The consent post carries the caller's fields plus the partner name and the app's package
        // name.
        requestUtils.postGDPRData(new JSONObject("{\"gdpr\":true}"));
        BackendServer.Request gdpr = backend.take();
        assertEquals("/gdpr_consent_set", gdpr.path);
        JSONObject body = new JSONObject(gdpr.body);
        assertTrue(body.getBoolean("gdpr"));
        assertEquals("examplepartner", body.getString("partner_name"));
        assertEquals("com.pelvanix.pmaktif", body.getString("package_name"));
        assertNoExceptionKept();
    }

    @Test
    public void errorLogIsPostedOnlyWhenItHasAKey() throws Exception {
        InsiderConfig.loggingEnabled = true;
        // With an empty error object only the session_stop post is expected. If an error log were
        // sent here, the next take would return it and the path checks below would fail.
        requestUtils.postStopData(new JSONObject("{\"n\":1}"), new JSONObject());
        BackendServer.Request first = backend.take();
        requestUtils.postStopData(new JSONObject("{\"n\":2}"), new JSONObject("{\"e\":\"x\"}"));
        BackendServer.Request second = backend.take();
        // A non-empty error object makes a second post; the test expects session_stop before
        // error_log.
        BackendServer.Request third = backend.take();

        assertEquals("/session_stop", first.path);
        assertEquals(1, new JSONObject(first.body).getInt("n"));
        assertEquals("examplepartner", new JSONObject(first.body).getString("partner_name"));
        assertEquals("/session_stop", second.path);
        assertEquals(2, new JSONObject(second.body).getInt("n"));
        assertEquals("/error_log", third.path);
        // The error object is posted exactly as given, with no partner fields added, unlike the
        // session_stop body.
        assertEquals("{\"e\":\"x\"}", third.body);
        assertNoExceptionKept();
    }
}
