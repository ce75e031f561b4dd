/*
 * Sends a proof-view request off the main thread and passes the parsed JSON reply to a callback on
 * the main thread. doInBackground merges the caller's data into the default request parameters and
 * sends them to an endpoint that InsiderUtils.getEndpoint picks from three resource names.
 * onPostExecute then parses the reply text.
 */
package com.pelteno.insider.h;

import android.app.Activity;
import android.os.AsyncTask;

import com.pelteno.insider.Insider;
import com.pelteno.insider.InsiderUtils;
import com.pelteno.insider.config.ActionType;

import org.json.JSONObject;

public class ProofViewFetcher {
    public static void fetch(final Activity activity, final JSONObject data, final ProofViewCallback callback) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... voids) {
                String result = null;
                String endpoint = InsiderUtils.getEndpoint(activity, new String[]{"insider_custom_endpoint", "insider_custom_proof_view", "insider_proof_view"});
                try {
                    JSONObject defaultRequestParameters = InsiderUtils
                            .getDefaultRequestParameters(activity, false);

                    InsiderUtils
                            .mergeJson(defaultRequestParameters, data);
                    // A failure while building or sending the request leaves result null, and that
                    // null is still handed to onPostExecute.
                    result = InsiderUtils
                            .sendRequest(endpoint, defaultRequestParameters, activity, false, ActionType.PROOF);
                } catch (Exception e) {
                    Insider.Instance.putException(e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    JSONObject jsonObject = InsiderUtils.parseJson(result);
                    // When parseJson gives null, the callback is skipped, so a caller receives no
                    // signal that the request failed.
                    if (jsonObject != null) {
                        callback.onResult(jsonObject);
                    }
                } catch (Exception ex) {
                    Insider.Instance.putException(ex);
                }
            }
        }.execute();
    }

    public interface ProofViewCallback {
        void onResult(JSONObject contentJSON);
    }
}
