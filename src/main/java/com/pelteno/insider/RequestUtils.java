/*
 * Runs the SDK's network calls off the calling thread. Each public method queues a task on one
 * shared pool, resolves the target URL from string resources, and calls InsiderUtils.sendRequest.
 * Message-center and recommendation results go to listener callbacks on a pool thread, and the
 * post methods discard the response. Any exception in a task goes to Insider.Instance.putException
 * and is not thrown, so callers get no failure signal. Tasks can run at the same time and finish
 * in any order.
 */
package com.pelteno.insider;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.pelteno.insider.config.ActionType;
import com.pelteno.insider.config.RecommendationConfig;
import com.pelteno.insider.logger.InsiderLogger;
import com.pelteno.insider.logger.LogMessage;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestUtils {

  /**
   * Shared by every request method. At most five tasks run at once and later ones wait in the
   * queue.
   */
  private ExecutorService mExecutorService;
  /**
   * Used to read the URL templates and endpoint keys from resources, and passed to every
   * sendRequest call.
   */
  private Context mApplicationContext;

  /**
   * Called on a pool thread with the parsed response, or with an empty object when the response is
   * null or empty.
   */
  public interface Recommendation {
    void loadRecommendationData(JSONObject data);
  }

  /**
   * Called on a pool thread with the parsed response, or with an empty array when the response is
   * null or empty.
   */
  public interface MessageCenterData {
    void loadMessageCenterData(JSONArray data);
  }

  RequestUtils(Context applicationContext) {
    this.mApplicationContext = applicationContext;
    this.mExecutorService = Executors.newFixedThreadPool(5);
  }

  /**
   * Builds the URL from the base template (partner name and language), a type-specific path, the
   * optional params and the platform suffix. Only VIEW_TO_VIEW and BUY_TO_BUY use
   * itemIDOrCategory; for example VIEW_TO_VIEW with "42" formats "42" into its path. An exception
   * before the append leaves the builder empty, so "" is returned.
   */
  private String getRecommendationRequestURL(RecommendationConfig.RecommendationType recommendationType, String itemIDOrCategory, String language, Map<String, String> data) {
    StringBuilder apiURL = new StringBuilder();
    try {
      String recommendationEngine = String.format(InsiderUtils.getResourceString(mApplicationContext, "insider_rec_engine_base"), InsiderConfig.partnerName, language);
      switch (recommendationType) {
        case VIEW_TO_VIEW:
          recommendationEngine += String.format(InsiderUtils.getResourceString(mApplicationContext, "insider_rec_engine_view_to_view"), itemIDOrCategory);
          break;
        case BUY_TO_BUY:
          recommendationEngine += String.format(InsiderUtils.getResourceString(mApplicationContext, "insider_rec_engine_buy_to_buy"), itemIDOrCategory);
          break;
        case MOST_PURCHASED:
          recommendationEngine += InsiderUtils.getResourceString(mApplicationContext, "insider_rec_engine_most_purchased");
          break;
        case MOST_VIEWED:
          recommendationEngine += InsiderUtils.getResourceString(mApplicationContext, "insider_rec_engine_most_viewed");
          break;
      }
      apiURL.append(recommendationEngine);
      // A null or empty map adds nothing. The helper returns the builder that later appends
      // continue on.
      if (data != null && data.size() > 0) {
        apiURL = RecommendationConfig.appendRecommendationParams(mApplicationContext, apiURL, data);
      }
      // The platform suffix always comes last, after any params.
      apiURL.append(InsiderUtils.getResourceString(mApplicationContext, "insider_rec_engine_platform"));
    } catch (Exception e) {
      Insider.Instance.putException(e);
    }

    return String.valueOf(apiURL);
  }

  /**
   * The delegate is called only when Play Services is available and a non-null ID comes back.
   * Otherwise it is never called.
   */
  public void getAdvertisingID(InsiderDelegate delegate) {
    mExecutorService.execute(new Runnable() {
      @Override
      public void run() {
        try {
          if (InsiderUtils.isPlayServicesAvailable(mApplicationContext)) {
            // This lookup blocks, which is why it runs on the pool and not the caller's thread.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mApplicationContext);
            if (adInfo != null) {
              String adId = adInfo.getId();
              if (adId != null) {
                delegate.setAdvertisingId(adId);
              }
            }
          }
        } catch (IOException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException ignored) {
          // Play Services being unavailable is not reported
        } catch (Exception e) {
          Insider.Instance.putException(e);
        }
      }
    });
  }

  /**
   * The endpoint comes from the three resource keys via getEndpoint. If the response is not valid
   * JSON, parsing throws and the listener is never called.
   */
  public void getMessageCenterData(JSONObject jsonObject, MessageCenterData listener) {
    mExecutorService.execute(new Runnable() {
      @Override
      public void run() {
        try {
          String jsonResponse = InsiderUtils.sendRequest(InsiderUtils.getEndpoint(mApplicationContext, new String[]{"insider_custom_endpoint",
              "insider_custom_message_center", "insider_message_center"}), jsonObject, mApplicationContext, false,
              ActionType.MESSAGE_CENTER);
          if (jsonResponse == null || jsonResponse.length() == 0) jsonResponse = "[]";
          listener.loadMessageCenterData(new JSONArray(jsonResponse));

          // Logging runs only after the listener returns, so a listener exception skips it.
          InsiderLogger.log(LogMessage.getMessageCenterDataResponse, Log.INFO, jsonResponse);
        } catch (Exception e) {
          Insider.Instance.putException(e);
        }
      }
    });
  }

  /**
   * All request parameters travel in the URL, and the body is an empty JSON object.
   */
  public void getRecommendation(RecommendationConfig.RecommendationType type, String value, String language, Map<String, String> data, Recommendation listener) {
    mExecutorService.execute(new Runnable() {
      @Override
      public void run() {
        try {
          String recommendationURL = getRecommendationRequestURL(type, value, language, data);
          JSONObject recommendationData = new JSONObject("{}");
          String jsonResponse = InsiderUtils.sendRequest(recommendationURL, new JSONObject(), mApplicationContext, false, ActionType.RECOMMENDATION);
          // An empty or null response keeps the empty object, while malformed JSON throws before
          // the listener runs.
          if (jsonResponse != null && jsonResponse.length() > 0) {
            recommendationData = new JSONObject(jsonResponse);
          }
          listener.loadRecommendationData(recommendationData);
          // The logged response may be null when nothing was returned.
          InsiderLogger.log(LogMessage.getRecommendationData, Log.INFO, value, jsonResponse);
        } catch (Exception e) {
          Insider.Instance.putException(e);
        }
      }
    });
  }

  /**
   * The response is ignored and failures only reach putException.
   */
  public void postAssurancePayload(JSONObject paramJson) {
    mExecutorService.execute(new Runnable() {
      @Override
      public void run() {
        try {
          InsiderUtils.sendRequest(InsiderUtils.getEndpoint(mApplicationContext, new String[]{"insider_custom_endpoint", "insider_custom_push_assurance",
              "insider_push_assurance"}), paramJson, mApplicationContext, false, ActionType.ASSURANCE);
        } catch (Exception e) {
          Insider.Instance.putException(e);
        }
      }
    });
  }

  public void postDeviceToken(JSONObject paramJson) {
    mExecutorService.execute(new Runnable() {
      @Override
      public void run() {
        try {
          InsiderUtils.sendRequest(InsiderUtils.getEndpoint(mApplicationContext, new String[]{"insider_custom_endpoint", "insider_custom_device_token", "insider_device_token"}), paramJson, mApplicationContext, false, ActionType.DEVICE_TOKEN);
        } catch (Exception e) {
          Insider.Instance.putException(e);
        }
      }
    });
  }

  /**
   * Passes true as the fourth sendRequest argument, like the session-stop request and unlike the
   * other requests.
   */
  public void postGDPRData(JSONObject paramJson) {
    mExecutorService.execute(new Runnable() {
      @Override
      public void run() {
        try {
          InsiderUtils.sendRequest(InsiderUtils.getEndpoint(mApplicationContext, new String[]{"insider_custom_endpoint", "insider_custom_gdpr_consent_set", "insider_gdpr_consent_set"}), paramJson, mApplicationContext, true, ActionType.GDPR_SET);
        } catch (Exception e) {
          Insider.Instance.putException(e);
        }
      }
    });
  }

  /**
   * The session-stop request is sent first. If it throws, the error log is not sent, and
   * errorParamJson must be non-null.
   */
  public void postStopData(JSONObject sessionParamJson, JSONObject errorParamJson) {
    mExecutorService.execute(new Runnable() {
      @Override
      public void run() {
        try {
          InsiderUtils.sendRequest(InsiderUtils.getEndpoint(mApplicationContext, new String[]{"insider_custom_endpoint", "insider_session_custom_stop", "insider_session_stop"}), sessionParamJson, mApplicationContext, true, ActionType.STOP);
          // An error log is sent only when errorParamJson has at least one key, and its URL comes
          // from a single resource, not from getEndpoint.
          if (errorParamJson.length() != 0) {
            InsiderUtils.sendRequest(InsiderUtils.getResourceString(mApplicationContext, "insider_error_log"), errorParamJson, mApplicationContext, false, ActionType.EXCEPTION);
          }
        } catch (Exception e) {
          Insider.Instance.putException(e);
        }
      }
    });
  }
}
