/*
 * Tests ProofViewFetcher.fetch. It posts the caller's JSON to the proof_view path with the partner
 * name added, and hands a parsed JSON answer to the callback. An answer that is not JSON reaches
 * no callback. AsyncTasks run inline and the main looper is idled after each call, so the request
 * and callback finish before the checks.
 */
package com.pelteno.insider.h;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import backend.BackendServer;

import com.pelvanix.pmaktif.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ProofViewFetcherTest {
    private final BackendServer backend;

    /**
     * The server starts in the constructor. JUnit creates a new instance for each test, so each
     * test gets its own server, which tearDown stops.
     */
    public ProofViewFetcherTest() throws Exception {
        backend = new BackendServer();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void fetchPostsTheDataWithTheDefaultsAndHandsOnTheAnswer() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A fully set-up activity of the test app serves as the context.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<JSONObject> answers = new ArrayList<>();

        backend.answer("/proof_view", "{\"count\":4}");
        ProofViewFetcher.fetch(activity, new JSONObject("{\"product_id\":\"p9\"}"), answers::add);
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject body = new JSONObject(backend.take().body);
        assertEquals("p9", body.getString("product_id"));
        assertEquals("examplepartner", body.getString("partner_name"));
        assertEquals(1, answers.size());
        assertEquals(4, answers.get(0).getInt("count"));

        // The request is still sent, but the unparseable answer adds nothing, so answers stays at
        // one.
        backend.answer("/proof_view", "not json");
        ProofViewFetcher.fetch(activity, new JSONObject(), answers::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(backend.take() != null);
        assertEquals(1, answers.size());
    }
}
