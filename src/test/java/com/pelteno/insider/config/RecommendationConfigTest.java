/*
 * Tests RecommendationConfig's static helpers. It checks which recommendation types need a product
 * id and which need a locale. It also checks how caller parameters are filtered, URL-encoded and
 * appended to a request URL.
 */
package com.pelteno.insider.config;

import static com.pelteno.insider.config.RecommendationConfig.RecommendationType.*;
import static com.pelteno.insider.config.RecommendationConfig.validateRecommendationParams;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecommendationConfigTest {
    @Test
    public void validatesRequiredValuesPerType() {
        // MOST_VIEWED passes with a null locale and MOST_PURCHASED with an empty product id.
        // VIEW_TO_VIEW fails on an empty locale, BUY_TO_BUY fails on a null product id, and a null
        // type fails.
        assertTrue(validateRecommendationParams(MOST_VIEWED, "p1", null));
        assertTrue(validateRecommendationParams(MOST_PURCHASED, "", "tr"));
        assertTrue(validateRecommendationParams(BUY_TO_BUY, "p1", "tr"));
        assertFalse(validateRecommendationParams(VIEW_TO_VIEW, "p1", ""));
        assertFalse(validateRecommendationParams(BUY_TO_BUY, null, "tr"));
        assertFalse(validateRecommendationParams(null, "p1", "tr"));
    }

    @Test
    public void encodesKnownParamsAndAppendsTheirResourceFragments() {
        Map<String, String> params = new HashMap<>();
        params.put("rec_category", "a b&c");
        params.put("rec_limit", "5");
        params.put("other", "x");
        Map<String, String> enc = RecommendationConfig.encodeRecommendationParams(params);
        // The unknown key other is dropped, leaving the two rec_ keys; values are form-encoded, so
        // a space becomes + and & becomes %26.
        assertEquals(2, enc.size());
        assertEquals("a+b%26c", enc.get("rec_category"));

        String url = RecommendationConfig.appendRecommendationParams(RuntimeEnvironment.getApplication(),
                new StringBuilder("u"), enc).toString();
        // A length check plus contains checks accept either order of the two fragments, since the
        // map's iteration order is not fixed.
        assertEquals("u&category=a+b%26c&limit=5".length(), url.length());
        assertTrue(url, url.startsWith("u") && url.contains("&category=a+b%26c") && url.contains("&limit=5"));
    }
}
