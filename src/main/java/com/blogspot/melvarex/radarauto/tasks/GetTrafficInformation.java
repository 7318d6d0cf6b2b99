/*
 * Fetches route travel times from a URL given by the caller, parses the JSON reply into
 * TrafficInfo objects, and hands them back to whichever component started the task. doInBackground
 * expects four parameters: the caller, the query URL, the origin and the destination, and the last
 * two are copied into every result. onPostExecute chooses the callback from the caller's type,
 * passing the list, the status code from parseJson and a flag telling whether any reply body was
 * read.
 */
package com.blogspot.melvarex.radarauto.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.blogspot.melvarex.radarauto.fragments.TrafficFragment;
import com.blogspot.melvarex.radarauto.models.TrafficInfo;
import com.blogspot.melvarex.radarauto.services.RadarService;
import com.blogspot.melvarex.radarauto.services.ViewRadarService;
import com.blogspot.melvarex.radarauto.utils.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTrafficInformation extends AsyncTask<Object, Void, ArrayList<TrafficInfo>>{

    private String TAG = getClass().getName();

    /**
     * True only once a response body with status 200 or 201 has been read; a later parse failure
     * does not reset it.
     */
    private boolean mResult = false;
    /**
     * Written only by parseJson from the reply's status string; if no body arrives or parsing
     * fails before the status is read, it keeps its default of 0.
     */
    private int mStatus;

    /**
     * The three flags record which type params[0] had; the if/else chain below sets exactly one of
     * them per run.
     */
    private Object mCaller;
    private boolean mCalledFromTrafficFragment = false;
    private boolean mCalledFromRadarService = false;
    private boolean mCalledFromViewRadarService = false;

    // from arguments
    private String mOrigin;
    private String mDestination;

    @Override
    protected ArrayList<TrafficInfo> doInBackground(Object... params) {
        ArrayList<TrafficInfo> trafficInfoArray = new ArrayList<>();

        // Anything that is neither a TrafficFragment nor a RadarService is taken as a
        // ViewRadarService and later cast to that type.
        if (params[0] instanceof TrafficFragment) {
            mCalledFromTrafficFragment = true;
            mCaller = params[0];
        } else if (params[0] instanceof RadarService) {
            mCalledFromRadarService = true;
            mCaller = params[0];
        } else {
            mCalledFromViewRadarService = true;
            mCaller = params[0];
        }

        Calendar cal = Calendar.getInstance();
        cal.getTime();
        cal.set(Calendar.YEAR, 2016);
        cal.set(Calendar.MONTH, Calendar.FEBRUARY);
        cal.set(Calendar.DAY_OF_MONTH, 15);
        cal.getTime();

        URL url;
        HttpURLConnection c = null;
        String query = (String) params[1];
        String obtainedJSON = null;
        mOrigin = (String)params[2];
        mDestination = (String)params[3];

        try {
            url = new URL(query);
            c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.setRequestProperty("Content-length", "0");
            c.setRequestProperty("Content-Type", "application/json");
            c.setUseCaches(false);
            c.setAllowUserInteraction(false);
            c.connect();
            int status = c.getResponseCode();
            Log.d(TAG, "status: " + status);

            // Only 200 and 201 read the body; any other code leaves obtainedJSON null, so the
            // caller gets an empty list with mResult false.
            switch (status) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                    BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();
                    // obtained string in JSON format compatible
                    obtainedJSON = sb.toString();
            }

        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            // Runs whether or not the request failed, so the connection is released on every path.
            if (c != null) {
                try {
                    c.disconnect();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        Log.d(TAG, "obtainedJSON: " + obtainedJSON);

        // And now, parse the JSON obtained
        if (obtainedJSON != null) {
            // the query was successful
            mResult = true;
            trafficInfoArray = parseJson(obtainedJSON);
        }

        return trafficInfoArray;
    }

    @Override
    protected void onPostExecute(ArrayList<TrafficInfo> trafficInfoArray) {
        Log.d(TAG, "Finished parsing");
        // The caller type recorded in doInBackground decides the callback; the ViewRadarService
        // path uses postTrafficInfo rather than showResult.
        if (mCalledFromRadarService) {
            ((RadarService)mCaller).showResult(trafficInfoArray, mStatus, mResult);
        } else if (mCalledFromTrafficFragment) {
            ((TrafficFragment)mCaller).showResult(trafficInfoArray, mStatus, mResult);
        } else {
            ((ViewRadarService)mCaller).postTrafficInfo(trafficInfoArray, mStatus, mResult);
        }
    }

    /**
     * Builds one TrafficInfo per route, but only when the status string maps to Constants.OK;
     * otherwise the list comes back empty. A JSONException stops parsing and returns whatever
     * routes were added before it.
     */
    private ArrayList<TrafficInfo> parseJson(String json) {
        ArrayList<TrafficInfo> array = new ArrayList<>();
        JSONObject jsonObj;

        try {
            jsonObj = new JSONObject(json);

            // routes is read before status, so a reply without a routes array throws here and
            // leaves mStatus unset.
            JSONArray routes = jsonObj.getJSONArray("routes");
            String status = jsonObj.getString("status");
            Log.d(TAG, "status: " + status);
            mStatus = Constants.getErrorCodeTrafficQuery(status);

            if (mStatus == Constants.OK) {
                // only if the query is ok, extract the data
                String summary;
                int durationInTrafficSeconds;
                int durationSeconds;
                String duration;
                String durationInTraffic;

                // Defaults are reset for every route so values from one route never carry into the
                // next.
                for (int i = 0; i < routes.length(); i++) {
                    durationInTraffic = "0";
                    duration = "0";
                    summary = "0";
                    durationSeconds = 0;
                    durationInTrafficSeconds = 0;
                    JSONObject routeObject = routes.getJSONObject(i);
                    summary = routeObject.getString("summary");
                    JSONArray legsArray = routeObject.getJSONArray("legs");
                    Log.d(TAG, "legsArray lenght: " + legsArray.length());
                    // Each leg overwrites the duration values, so for a route with several legs
                    // the last leg's figures are the ones stored.
                    for (int j = 0; j < legsArray.length(); j++) {
                        String legsArrayString = legsArray.getString(j);
                        Log.d(TAG, "legsArray string j " + legsArrayString);
                        JSONObject legJSON = legsArray.getJSONObject(j);
                        JSONObject durationJSON = legJSON.getJSONObject("duration");
                        duration = durationJSON.getString("text");
                        durationSeconds = durationJSON.getInt("value");
                        // Checks the leg's JSON text for the key first, because getJSONObject
                        // would throw on a missing key and end the whole parse.
                        if (legsArrayString.contains("duration_in_traffic")) {
                            JSONObject durationInTrafficJSON = legJSON.getJSONObject("duration_in_traffic");
                            durationInTraffic = durationInTrafficJSON.getString("text");
                            durationInTrafficSeconds = durationInTrafficJSON.getInt("value");
                        }
                    }

                    // Falls back to the plain duration when no traffic figure was found: a leg
                    // with duration text "12 mins" and value 720 and no duration_in_traffic stores
                    // "12 mins" and 720 for both.
                    if (durationInTraffic.equals("0") || (durationInTrafficSeconds == 0)) {
                        Log.d(TAG, "Setting durationInTraffic info to normal duration");
                        durationInTraffic = duration;
                        durationInTrafficSeconds = durationSeconds;
                    }

                    Log.d(TAG, "duration: " + duration + ", durationInTraffic: " + durationInTraffic);

                    // Origin and destination come from the task parameters, not from the reply, so
                    // every route carries the same pair.
                    TrafficInfo trafficInfo = new TrafficInfo();
                    trafficInfo.setOrigin(mOrigin);
                    trafficInfo.setDestination(mDestination);
                    trafficInfo.setDuration(duration);
                    trafficInfo.setDurationInTraffic(durationInTraffic);
                    trafficInfo.setSummary(summary);
                    trafficInfo.setDurationInTrafficSeconds(durationInTrafficSeconds);
                    trafficInfo.setDurationSeconds(durationSeconds);
                    // add to the final array
                    array.add(trafficInfo);
                    Log.d(TAG, "summary: " + summary + ", durationInTraffic: " + durationInTraffic);

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return array;
    }

}
