/*
 * Fetches geofences for the device's last known location and stores them locally. Once Google Play
 * services connects, onConnected checks the fine-location permission and
 * InsiderConfig.geofenceEnabled, takes the last location, and reverse-geocodes it on a background
 * task. If an address comes back, updateGeofences posts the coordinates to the geofence endpoint
 * and saves a non-empty response through GeofenceDatabase.syncGeofences. The started and
 * geofencesAvailable flags decide whether InsiderPollService is started along with a request or is
 * stopped instead. The intended sequence is construction, start(), then connect().
 */
package com.pelteno.insider.geofence;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;
import com.pelteno.insider.Insider;
import com.pelteno.insider.InsiderConfig;
import com.pelteno.insider.InsiderUtils;
import com.pelteno.insider.config.ActionType;
import com.pelteno.insider.logger.InsiderLogger;
import com.pelteno.insider.logger.LogMessage;
import com.pelteno.insider.services.InsiderPollService;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the geofences for the user's last known location and stores them.
 * Requires the "ACCESS_FINE_LOCATION" permission to be granted.
 */

public class GeofenceLocationListener implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        ResultCallback {

    /**
     * Stays null if the builder threw, which is why connect and disconnect check it.
     */
    private GoogleApiClient googleApiClient;
    private Context context;
    /**
     * Set only by start(); while false, updateGeofences stops the poll service instead of sending
     * a request.
     */
    private boolean started = false;
    /**
     * Set true after the first non-empty response, and afterwards changed only through
     * setGeofencesAvailable.
     */
    private boolean geofencesAvailable = false;
    /**
     * String forms of the last location, written in onConnected and read later by the request body
     * and the log line.
     */
    private String latitude;
    private String longitude;

    /**
     * Creates GoogleApiClient with the location services API.
     */
    public GeofenceLocationListener(Context context) {
        try {
            this.context = context;
            // This object receives the connection callbacks, so onConnected drives the rest of the
            // flow.
            googleApiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * Saves the geofences into database.
     */
    private void saveGeofences(JSONArray geofences) {
        try {
            // A new helper is created for each save.
            GeofenceDatabase databaseHelper = new GeofenceDatabase(context);
            databaseHelper.syncGeofences(geofences);
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * Makes an API call with current location and gets the geofences.
     */
    private void updateGeofences() {
        try {
            // Example: with started true and geofencesAvailable false a request is sent; after a
            // response with 2 geofences the flag turns true, and the next call stops the service.
            if (started && !geofencesAvailable) {
                // Start polling service while geofences are not fetched yet, otherwise stop service.
                context.startService(new Intent(context, InsiderPollService.class));

                JSONObject jsonObject = new JSONObject();
                try {
                    JSONObject userLocation = new JSONObject();
                    // The coordinates are sent as strings because the fields hold strings.
                    userLocation.put("latitude", latitude);
                    userLocation.put("longitude", longitude);
                    jsonObject.put("user_location", userLocation);
                    jsonObject.put("partner_name", InsiderConfig.partnerName);
                } catch (Exception e) {
                    Insider.Instance.putException(e);
                }

                new AsyncTask<JSONObject, Void, String>() {

                    @Override
                    protected String doInBackground(JSONObject... params) {
                        String endpoint = InsiderUtils.getEndpoint(context,
                                new String[]{"insider_custom_endpoint", "insider_custom_geofences",
                                        "insider_get_geofences"});
                        InsiderLogger.log(LogMessage.geofenceRequest, Log.INFO, latitude, longitude);
                        return InsiderUtils.sendRequest(endpoint, params[0], context, false, ActionType.GEOFENCE_GET);
                    }

                    @Override
                    protected void onPostExecute(String response) {
                        super.onPostExecute(response);
                        try {
                            // A null parse result skips saving, and a missing "geofences" key
                            // throws a JSONException that is caught below.
                            JSONObject jsonObject = InsiderUtils.parseJson(response);
                            if (jsonObject != null) {
                                JSONArray geofences = jsonObject.getJSONArray("geofences");
                                // An empty list leaves the flag false and the table untouched, so
                                // a later call sends the request again.
                                if (geofences.length() != 0) {
                                    setGeofencesAvailable(true);
                                    saveGeofences(jsonObject.getJSONArray("geofences"));
                                }
                            }
                        } catch (JSONException e) {
                            Insider.Instance.putException(e);
                        }
                    }

                }.execute(jsonObject);
            } else {
                // Reached when start() has not been called or geofences have already been stored.
                try {
                    context.stopService(new Intent(context, InsiderPollService.class));
                } catch (Exception e) {
                    Insider.Instance.putException(e);
                }
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    public void connect() {
        try {
            if (googleApiClient != null) {
                googleApiClient.connect();
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    public void setGeofencesAvailable(boolean isAvailable) {
        geofencesAvailable = isAvailable;
    }

    public void disconnect() {
        try {
            if (googleApiClient != null) {
                googleApiClient.disconnect();
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        try {
            if (ActivityCompat
                    .checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED && InsiderConfig.geofenceEnabled) {
                // Returns null when no location is known, in which case nothing further happens.
                final Location location = LocationServices.FusedLocationApi
                        .getLastLocation(googleApiClient);
                if (null == location) {
                    // There is a problem getting current location.
                    return;
                }
                latitude = String.valueOf(location.getLatitude());
                longitude = String.valueOf(location.getLongitude());

                new AsyncTask<Void, Void, List<Address>>() {

                    @Override
                    protected List<Address> doInBackground(Void... params) {
                        List<Address> addresses = null;
                        try {
                            // Asks for at most one address in the default locale; geocoding runs
                            // off the main thread.
                            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                            try {
                                addresses = geocoder.getFromLocation(location.getLatitude(),
                                        location.getLongitude(),
                                        1);
                            } catch (IOException ignored) {
                            } catch (Exception e) {
                                Insider.Instance.putException(e);
                            }
                        } catch (Exception e) {
                            Insider.Instance.putException(e);
                        }
                        return addresses;
                    }

                    @Override
                    protected void onPostExecute(List<Address> addresses) {
                        super.onPostExecute(addresses);
                        try {
                            // The address content is never used; a non-empty result only gates the
                            // request.
                            if (addresses != null && addresses.size() > 0 && addresses.get(0) != null) {
                                updateGeofences();
                            }
                        } catch (Exception e) {
                            Insider.Instance.putException(e);
                        }
                    }

                }.execute();
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // You can retry or notify user.
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onResult(Result result) {
        // The result is cast to Status and passed to handleStatus, whose body is empty.
        handleStatus((Status) result);
    }

    /**
     * The flag is read only when updateGeofences runs after geocoding, so it must be set before
     * then.
     */
    public void start() {
        started = true;
    }

    public void handleStatus(Status status) {
    }
}
