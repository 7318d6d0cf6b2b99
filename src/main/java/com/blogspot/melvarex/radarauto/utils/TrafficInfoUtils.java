package com.blogspot.melvarex.radarauto.utils;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.blogspot.melvarex.radarauto.R;
import com.blogspot.melvarex.radarauto.fragments.SettingsFragment;
import com.blogspot.melvarex.radarauto.models.TrafficInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TrafficInfoUtils {

    private static String TAG = "TrafficInfoUtils";

    private static long offsetToDepartureTime = 10000L; // 10 secs in advance in millis

    /**
     * Builds Google Maps API Directions queries, sent through a proxy, from the car location
     * to each of the given destinations
     * @param addresses List<String> A list with Strings with coordinates of the addresses involved
     * @param carLatlon String
     * @return List<String>
     */
    public static ArrayList<String> getQueriesTrafficURL(List<String> addresses, String carLatlon) {

        ArrayList<String> queries = new ArrayList<>();
        if (!addresses.isEmpty()) {
            for (String address : addresses) {
                String prePHP = "http://proxy-host.example/proxy.php?url=";
                String query = "https://maps.googleapis.com/maps/api/directions/json?origin=" + carLatlon;
                query = query + "&destination=" + address;
                // The service takes the departure time in seconds.
                final long time = (System.currentTimeMillis() + offsetToDepartureTime) / 1000;
                query = query + "&departure_time=" + time;
                query = query + "&language=es&mode=driving&alternatives=true";
                String finalQuery = prePHP + query;
                Log.d(TAG, "finalQuery: " + finalQuery);
                queries.add(finalQuery);
            }
        }
        return queries;
    }

    /**
     * Returns the URL-encoded home and work coordinates that are far enough from the current
     * car location to query traffic information to them
     * @param context Context
     * @param currentCarLocation Location
     * @return List<String>
     */
    public static List<String> calculateQueries(Context context, Location currentCarLocation) {

        String homeCoordinates = SettingsFragment.getHomeAddressCoordinates(context);
        String workCoordinates = SettingsFragment.getWorkAddressCoordinates(context);
        List<String> queries = new ArrayList<>();

        try {
            if (!isLocationClose(homeCoordinates, currentCarLocation, Constants.TRAFFIC_DISTANCE_THRESHOLD, null)) {
                queries.add(URLEncoder.encode(homeCoordinates, "UTF-8"));
            }
            // On weekends, work is only queried if the user enabled weekend work traffic
            if ((!isLocationClose(workCoordinates, currentCarLocation, Constants.TRAFFIC_DISTANCE_THRESHOLD, null))
                    && (!isWeekend() || SettingsFragment.getWorkWeekendTrafficEnabled(context))) {
                queries.add(URLEncoder.encode(workCoordinates, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return queries;
    }

    /**
     * Checks the calendar to determine if today is weekend day
     * @return {@code true} if today is weekend, {@code false} in other case
     */
    private static boolean isWeekend() {
        Calendar cal = Calendar.getInstance();
        if ((cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
                || (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY))  {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns if current car location is close to other location
     * @param locationCoordinates String
     * @param currentLocation Location
     * @param threshold int
     * @param context Context
     * @return boolean
     */
    public static boolean isLocationClose(String locationCoordinates, Location currentLocation, int threshold, Context context) {
        if (locationCoordinates.isEmpty()) {
            return false;
        }
        Location destinationLocation = getLocationFromStringCoords(locationCoordinates);
        boolean result = false;
        double distance = 0;
        if (destinationLocation != null) {
            distance = currentLocation.distanceTo(destinationLocation);
            Log.d(TAG, "Distance (m): " + distance);
            if (distance < threshold) {
                result = true;
            }
        }
        // Debug information
        if (context != null) {
            String msg = "distance from " + locationCoordinates + " to " + currentLocation.getLatitude() + "," + currentLocation.getLongitude() + " is " + distance + ". Result: " + result;
            Debug.saveLog(context, "carLocation.txt", msg);
            Log.d(TAG, msg);
        }
        return result;
    }

    public static Location getLocationFromStringCoords(String locationCoordinates) {
        String[] rawData = locationCoordinates.split(",");
        Location location = null;
        if (rawData.length == 2) {
            location = new Location("gps");
            location.setLatitude(Double.parseDouble(rawData[0]));
            location.setLongitude(Double.parseDouble(rawData[1]));
        }
        return location;
    }

    /**
     * Returns an array with the expected time text and the traffic conditions text
     * @param trafficInfo TrafficInfo
     * @param homeLocation String
     * @return String[]
     */
    public static String[] getTrafficInfoToDestination(TrafficInfo trafficInfo, String homeLocation) {
        String[] result = new String[2];
        int trafficCondition = Utils.getTrafficConditions(trafficInfo.getDurationInTrafficSeconds(), trafficInfo.getDurationSeconds());
        String destinationName = " al trabajo";
        Log.d(TAG, "getTrafficInfoToDestination. ti.getDestination: " + trafficInfo.getDestination() + ". homeLocation: " + homeLocation);
        if (trafficInfo.getDestination().equals(homeLocation)) {
            destinationName = " a casa";
        }
        result[0] = trafficInfo.getDurationInTraffic() + destinationName;
        result[1] = Utils.getHumanTrafficConditions(trafficCondition) + trafficInfo.getSummary();
        return result;
    }

    public static int getTrafficInfoColor(TrafficInfo ti) {
        int trafficCondition = Utils.getTrafficConditions(ti.getDurationInTrafficSeconds(), ti.getDurationSeconds());
        int color = R.color.hudGreen;
        switch (trafficCondition) {
            case Constants.TRAFFIC_LIGHT:
                color = R.color.hudGreen;
                break;
            case Constants.TRAFFIC_MODERATE:
                color = R.color.hudYellow;
                break;
            case Constants.TRAFFIC_DENSE:
                color = R.color.hudRed;
                break;
        }
        return color;
    }
}
