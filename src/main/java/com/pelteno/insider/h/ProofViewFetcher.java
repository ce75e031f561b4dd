package com.pelteno.insider.h;

import android.app.Activity;
import android.os.AsyncTask;

import com.pelteno.insider.Insider;
import com.pelteno.insider.InsiderUtils;
import com.pelteno.insider.config.ActionType;

import org.json.JSONObject;

public class ProofViewFetcher {
    /**
     * The request runs on the AsyncTask worker thread and the callback runs on the main thread.
     * The callback is skipped when the request fails or the response doesn't parse to a JSON
     * object.
     */
    public static void fetch(final Activity mInstanceActivity, final JSONObject data, final ProofViewCallback callback) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... voids) {
                String result = null;
                String[] strArr = new String[]{"insider_custom_endpoint", "insider_custom_proof_view", "insider_proof_view"};
                String str = InsiderUtils.getEndpoint(mInstanceActivity, strArr);
                try {
                    JSONObject defaultRequestParameters = InsiderUtils
                            .getDefaultRequestParameters(mInstanceActivity, false);

                    // data is merged into the default parameters, so it is sent in the same
                    // request body as them.
                    InsiderUtils
                            .mergeJson(defaultRequestParameters, data);
                    result = InsiderUtils
                            .sendRequest(str, defaultRequestParameters, mInstanceActivity, false, ActionType.PROOF);
                } catch (Exception e) {
                    Insider.Instance.putException(e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    // result is null after a failed request. Only a non-null parsed object reaches
                    // the callback.
                    JSONObject jsonObject = InsiderUtils.parseJson(result);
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
