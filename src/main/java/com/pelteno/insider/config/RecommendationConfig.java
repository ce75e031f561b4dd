/*
 * Builds and checks the query parameters for recommendation requests. A fixed table maps four
 * accepted keys to the names of resource strings that serve as URL fragment patterns.
 * encodeRecommendationParams keeps only those keys and URL-encodes their values.
 * appendRecommendationParams formats each present key into the URL builder.
 * validateRecommendationParams checks the product ID and language that a recommendation type
 * requires.
 */
package com.pelteno.insider.config;

import android.content.Context;

import com.pelteno.insider.Insider;
import com.pelteno.insider.InsiderUtils;
import com.pelteno.insider.logger.InsiderLogger;
import com.pelteno.insider.logger.LogMessage;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RecommendationConfig {

    public enum RecommendationType {
        VIEW_TO_VIEW, BUY_TO_BUY, MOST_VIEWED, MOST_PURCHASED;
    }

    /**
     * Each resource string is used as a String.format pattern and filled with the matching param
     * value, which is not encoded here. Fragments are appended in HashMap order, so their order is
     * not fixed. If an exception is thrown, the builder keeps whatever was appended before it and
     * is still returned.
     */
    public static StringBuilder appendRecommendationParams(Context context,
                                                           StringBuilder urlBuilder,
                                                           Map<String, String> params) {
        HashMap<String, String> mapParams = RecommendationConfig.getRecommendationParamNames();
        try {
            for (String key : mapParams.keySet()) {
                if (params.containsKey(key)) {
                    String valueToPut = InsiderUtils.getResourceString(context, mapParams.get(key));
                    urlBuilder.append(String.format(valueToPut, params.get(key)));
                }
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
        return urlBuilder;
    }

    /**
     * Builds a new map on each call, with param keys mapped to resource names.
     */
    private static HashMap<String, String> getRecommendationParamNames() {
        HashMap<String, String> mapParams = new HashMap<>();
        try {
            mapParams.put("rec_category", "insider_rec_engine_category");
            mapParams.put("rec_subCategory", "insider_rec_engine_sub_category");
            mapParams.put("rec_limit", "insider_rec_engine_limit");
            mapParams.put("rec_details", "insider_rec_engine_details");
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
        return mapParams;
    }

    /**
     * Keys outside the four known ones are dropped, e.g. {"rec_limit":"10 items","color":"red"}
     * gives {"rec_limit":"10+items"}, since URLEncoder encodes a space as "+". A null value makes
     * encode throw, and the pairs encoded so far are returned.
     */
    public static Map<String, String> encodeRecommendationParams(Map<String, String> params) {

        Map<String, String> encodedParams = new HashMap<>();
        try {
            Set<String> setOfParams = getRecommendationParamNames().keySet();

            for (String key : params.keySet()) {
                if (setOfParams.contains(key)) {
                    String encodedValue = URLEncoder.encode(params.get(key), "UTF-8");
                    encodedParams.put(key, encodedValue);
                }
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
        return encodedParams;
    }

    /**
     * VIEW_TO_VIEW and BUY_TO_BUY need both a language and a product ID. MOST_VIEWED and
     * MOST_PURCHASED need neither, since their URLs take no product ID. A null recType ends in the
     * catch and returns false.
     */
    public static boolean validateRecommendationParams(RecommendationType recType, String productID, String language) {
        boolean validated = false;
        try {
            // Both flags are true for exactly the same two types.
            boolean byProductID = recType.equals(RecommendationType.VIEW_TO_VIEW) || recType.equals(RecommendationType.BUY_TO_BUY);
            boolean byLanguage = recType.equals(RecommendationType.VIEW_TO_VIEW) || recType.equals(RecommendationType.BUY_TO_BUY);
            if (byProductID && (productID == null || productID.length() == 0)) {
                InsiderLogger.log(LogMessage.getRecommendationEmptyWarning, android.util.Log.WARN, recType.name());
            } else if (byLanguage && (language == null || language.length() == 0 || productID == null || productID.length() == 0)) {
                InsiderLogger.log(LogMessage.getRecommendationEmptyWarning, android.util.Log.WARN, recType.name());
            } else {
                // Reached only when neither warning branch fired; each failing branch logs the
                // same message with the type name.
                validated = true;
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
        return validated;
    }
}
