package com.blogspot.melvarex.radarauto.utils;

import android.content.Context;
import android.content.res.Resources;

import com.blogspot.melvarex.radarauto.R;
import com.google.android.gms.location.DetectedActivity;

/**
 * Class with constant variables for auto Radar
 */
public final class Constants {

    // package constants

    private Constants() {
    }

    public static final String PACKAGE_NAME = "com.google.android.gms.location.activityrecognition";

    public static final String RADAR_PACKAGE_NAME  = "com.blogspot.melvarex.radarauto";

    // Radar Alerts Constants
    public static final int ALERT_RADIUS = 1100;    // 1100 meters (1.1 km)
    public static final int ALERT_REACTION_TIME_HIGHSPEED = 10;
    // Directions constants
    public static final int CLOSER_RATIO_PERCENT = 85;
    public static final int FAR_RATIO_PERCENT = 50;
    public static final int DISTANCE_OFFSET_THRESHOLD_SHOW_ALERT = 50;
    // 5 minutes minimum to recalculate closest radars
    public static final int MIN_TIME_RECALCULATE_CLOSEST_RADARS = 300000;

    public static final int NUMBER_OF_CLOSEST_RADARS = 49;
    // Radar service id to identify service on notifications
    public static final int RADAR_SERVICE_ID = 1;
    public static final String RADAR_SERVICE_EXTRA_SAVE_CAR_POSITION = "savecarposition";

    // Broadcasts Information:
    // To broadcast the detected alert to the inner Activity
    public static final String RADAR_ALERT_BROADCAST_ACTION =
            "radar.detected.BROADCAST_ACTION";
    // To broadcast and end the detected alert to the inner Activity
    public static final String RADAR_ALERT_FINISH_BROADCAST_ACTION =
            "radar.finish.BROADCAST_ACTION";
    // Update Alert View
    public static final String UPDATE_ALERTVIEW_BROADCAST_ACTION =
            "update.alertview.BROADCAST_ACTION";
    public static final String REMOVE_ALERTVIEW_BROADCAST_ACTION =
            "remove.alertview.BROADCAST_ACTION";
    public static final String STOP_SERVICE_ALERTVIEW_BROADCAST_ACTION =
            "stopservice.alertview.BROADCAST_ACTION";

    // Alert View Constants
    public static final int REMOVE_ALERT_DISTANCE = 50;
    public static final int REMOVE_ALERT_INC_DISTANCE_TIMES = 3;

    // The desired interval for detection in milliseconds
    public static final long DETECTION_INTERVAL_IN_MILLISECONDS = 1000 * 60;  // 1 min
    // The value to compensate with directions duration_in_traffic when showing radars
    public static final double DIRECTIONAL_TIME_ADDED_OFFSET = 20.0D; // 20secs

    public static final String ACTIVITY_DETECTED_BROADCAST_ACTION =
            "activity.detected.BROADCAST_ACTION";

    // Motion activity detection service ID to identify service on notifications
    public static final int ACTIVITY_DETECTION_SERVICE_ID = 0;

    // Broadcast receiver on changed car location
    public static final String LOCATION_CHANGED_BROADCAST_ACTION =
            "location.changed.BROADCAST_ACTION";

    // Broadcast receiver on service changed
    public static final String SERVICE_CHANGED_BROADCAST_ACTION =
            "service.changed.BROADCAST_ACTION";

    // The types of broadcasts we want to filter.
    public static final String ACTIVITY_EXTRA = PACKAGE_NAME + ".ACTIVITY_EXTRA";

    public static final String DETECTED_ACTIVITIES = PACKAGE_NAME + ".DETECTED_ACTIVITIES";

    public static final String ACTIVITY_UPDATES_REQUESTED_KEY =
            PACKAGE_NAME + ".ACTIVITY_UPDATES_REQUESTED";

    public static final int CAR_LOCATION_DISTANCE_THRESHOLD = 5000;
    // Time difference (seconds) to set traffic color to yellow
    public static int TRAFFIC_MODERATE_THRESHOLD = 300; // 5 minutes
    // Time difference (seconds) to set traffic color to red
    public static int TRAFFIC_DENSE_THRESHOLD = 600; // 10 minutes

    // Traffic Constants
    public static final int TRAFFIC_LIGHT = 0;
    public static final int TRAFFIC_MODERATE = 1;
    public static final int TRAFFIC_DENSE = 2;

    // Traffic queries update threshold
    public static final int TRAFFIC_DISTANCE_THRESHOLD = 3000;

    // Shared Preferences names for backup and stats
    public static final String MAIN_PREF_NAME =
            RADAR_PACKAGE_NAME + ".MAIN_PREFERENCES";
    public static final String STATS_PREF_NAME =
            RADAR_PACKAGE_NAME + ".STATS_PREFERENCES";
    public static final String DATABASE_PREF_NAME =
            RADAR_PACKAGE_NAME + ".DATABASE_PREFERENCES";

    public static final String FIRSTIME_KEY = "firsttime";

    public static final int FILTER_ACTIVITY = 0;

    public static final int FILTER_ACTIVITY_DEBUG = 3;

    public static final String DATABASE_LAST_MODIFIED = "lastmodified";

    // Keys for database
    public static String KEY_ID = "id";
    public static String KEY_LATITUDE = "latitude";
    public static String KEY_LONGITUDE = "longitude";
    public static String KEY_DESCRIPTION = "description";
    public static String KEY_LIMIT = "limit";
    public static String KEY_TYPE = "type";
    public static String KEY_FLOATING = "floating";

    // Keys for stats
    public static final String STATS_CAR_POSITION_LATITUDE = "carpositionlatitude"; // Lat
    public static final String STATS_CAR_POSITION_LONGITUDE = "carpositionlongitude"; // Lng
    // Long Term Stats
    public static final String STATS_LT_TOTAL_KM = "lttotalkm"; // Total km
    public static final String STATS_LT_MEDIA_SPEED = "ltmediaspeed"; // Media speed
    public static final String STATS_LT_MAX_SPEED = "ltmaxspeed"; // Top speed
    public static final String STATS_LT_TOTAL_TIME = "lttotaltime"; // Total time

    // Stats for current route
    public static final String STATS_TOTAL_KM = "totalkm"; // Total km
    public static final String STATS_TOTAL_TIME = "totaltime"; // Total time
    public static final String STATS_MEDIA_SPEED = "mediaspeed"; // Media speed
    public static final String STATS_MAX_SPEED = "maxspeed"; // Top speed

    // Other Settings Constants
    // To sanitize max speed measured
    public static final int MAX_SPEED_MEASURED = 250;

    // Activity detection constants
    public static final int CONFIDENCE_THRESHOLD = 90;

    // Activity list to monitor.
    protected static final int[] MONITORED_ACTIVITIES = {
            DetectedActivity.STILL,
            DetectedActivity.ON_FOOT,
            DetectedActivity.WALKING,
            DetectedActivity.RUNNING,
            DetectedActivity.ON_BICYCLE,
            DetectedActivity.IN_VEHICLE,
            DetectedActivity.TILTING,
            DetectedActivity.UNKNOWN
    };

    // File Constants
    public static final String UNZIP_FOLDER = "garminvelocidad";

    // External resources
    public static final String WEBSITE_URL = "http://app-home.example/";
    public static final String HELP_URL = WEBSITE_URL + "faq/";
    public static final String GARMIN_URL = WEBSITE_URL + "downloads/garminvelocidad.zip";

    /**
     * @param context Context
     * @param detectedActivityType Int
     * @return a readable String description of the provided activity detection integer constant
     */
    public static String getActivityString(Context context, int detectedActivityType) {
        Resources resources = context.getResources();
        switch(detectedActivityType) {
            case DetectedActivity.ON_BICYCLE:
                return resources.getString(R.string.on_bicycle);
            case DetectedActivity.ON_FOOT:
                return resources.getString(R.string.on_foot);
            case DetectedActivity.RUNNING:
                return resources.getString(R.string.running);
            case DetectedActivity.IN_VEHICLE:
                return resources.getString(R.string.in_vehicle);
            case DetectedActivity.STILL:
                return resources.getString(R.string.still);
            case DetectedActivity.TILTING:
                return resources.getString(R.string.tilting);
            case DetectedActivity.WALKING:
                return resources.getString(R.string.walking);
            case DetectedActivity.UNKNOWN:
                return resources.getString(R.string.unknown);
            default:
                return resources.getString(R.string.unidentifiable_activity, detectedActivityType);
        }
    }

    // Google Directions API Constants
    // Status responses:
    // "OK" indicates that no errors occurred; the address was parsed and at least one geographic location was returned.
    // OK                       -> 0
    public static int OK = 0;
    // "NOT_FOUND" indicates that at least one of the locations in the request could not be geocoded.
    // NOT_FOUND                -> 1
    public static int NOT_FOUND = 1;
    // "ZERO_RESULTS" indicates that no route could be found between the origin and destination.
    // ZERO_RESULTS             -> 2
    public static int ZERO_RESULTS = 2;
    // "MAX_WAYPOINTS_EXCEEDED" indicates that too many waypoints were provided in the request.
    // MAX_WAYPOINTS_EXCEEDED   -> 3
    public static int MAX_WAYPOINTS_EXCEEDED = 3;
    // "INVALID_REQUEST" indicates that the provided request was invalid.
    // INVALID_REQUEST          -> 4
    public static int INVALID_REQUEST = 4;
    // "OVER_QUERY_LIMIT" indicates any of the following: You are over your quota. You are over your rate limit.
    // OVER_QUERY_LIMIT         -> 5
    public static int OVER_QUERY_LIMIT = 5;
    // "REQUEST_DENIED" indicates that the request was refused by the service.
    // REQUEST_DENIED           -> 6
    public static int REQUEST_DENIED = 6;
    // "UNKNOWN_ERROR" indicates the request could not be processed due to a server error. The request may succeed if you try again.
    // UNKNOWN_ERROR            -> 7
    public static int UNKNOWN_ERROR = 7;

    /**
     * Translates a Directions API status string to an integer error code
     * @param errorStr String
     * @return int, -1 if no known status is found
     */
    public static int getErrorCodeTrafficQuery(String errorStr) {
        int error = -1;
        if (errorStr.contains("OK")) {
            error = OK;
        }
        else if (errorStr.contains("NOT_FOUND")) {
            error = NOT_FOUND;
        }
        else if (errorStr.contains("ZERO_RESULTS")) {
            error = ZERO_RESULTS;
        }
        else if (errorStr.contains("MAX_WAYPOINTS_EXCEEDED")) {
            error = MAX_WAYPOINTS_EXCEEDED;
        }
        else if (errorStr.contains("INVALID_REQUEST")) {
            error = INVALID_REQUEST;
        }
        else if (errorStr.contains("OVER_QUERY_LIMIT")) {
            error = OVER_QUERY_LIMIT;
        }
        else if (errorStr.contains("REQUEST_DENIED")) {
            error = REQUEST_DENIED;
        }
        else if (errorStr.contains("UNKNOWN_ERROR")) {
            error = UNKNOWN_ERROR;
        }
        return error;
    }
}
