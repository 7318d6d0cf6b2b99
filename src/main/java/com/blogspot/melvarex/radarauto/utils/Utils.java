/*
 * Static helpers for a radar-alert app, with no state of their own beyond the log tag. They map a
 * radar's speed limit and type to drawable ids, Spanish labels and a per-limit factor, convert
 * between km/h and m/s, and judge from RadarService's last two fixes whether a radar is really
 * being approached. Other methods keep driving totals and the parked car position in a private
 * preferences file, read a database timestamp from a second preferences file, extract zip archives
 * into a folder, and sort traffic into three bands from two durations. The rest check
 * connectivity, running services, screen rotation, location permission and Play services.
 */
package com.blogspot.melvarex.radarauto.utils;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.blogspot.melvarex.radarauto.R;
import com.blogspot.melvarex.radarauto.fragments.SettingsFragment;
import com.blogspot.melvarex.radarauto.models.Radar;
import com.blogspot.melvarex.radarauto.services.RadarService;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utils {
    /**
     * Shared log tag for every method here. Utils writes its log lines under "RadarService", so
     * they appear next to the service's own logs.
     */
    private static String TAG = "RadarService";

    /**
     * Decodes the speed-limit sign bitmap for the drawable that getLimitSignalId picks, so it has
     * the same fallback to the 120 sign.
     */
    public static Bitmap getLimitSignal(Context mContex, double limit) {
        int id = getLimitSignalId(limit);
        return BitmapFactory.decodeResource(mContex.getResources(), id);
    }

    /**
     * Turns the stored radar type into a Spanish label. Any type other than the three cases gives
     * an empty string, and a null type throws because a switch on a null String fails.
     */
    public static String getHumanTypeFromType(String type) {
        String result = "";
        Log.d(TAG, "getHumanTypeFromType: " + type);
        switch (type) {
            case "fixed":
                result = "fijo";
                break;
            case "mobile":
                result = "móvil";
                break;
            case "light":
                result = "semáforo";
                break;
        }
        return result;
    }

    /**
     * The limit is cast to int before matching, so 49.9 becomes 49, matches no case and keeps the
     * 120 sign set above as the default. Only the listed whole limits get their own sign.
     */
    public static int getLimitSignalId(double limit) {
        int id = R.drawable.limit_120;
        switch ((int) limit) {
            case 40:
                id = R.drawable.limit_40;
                break;
            case 50:
                id = R.drawable.limit_50;
                break;
            case 60:
                id = R.drawable.limit_60;
                break;
            case 70:
                id = R.drawable.limit_70;
                break;
            case 80:
                id = R.drawable.limit_80;
                break;
            case 90:
                id = R.drawable.limit_90;
                break;
            case 100:
                id = R.drawable.limit_100;
                break;
            case 120:
                id = R.drawable.limit_120;
                break;
        }
        return id;
    }

    /**
     * 90 km/h gives 90 * 1000 / 3600 = 25 m/s. Both converters log their input and result on each
     * call.
     */
    public static double convertKmhToMs(double kmh) {
        double result = 0;
        Log.d(TAG, "convertKmhToMs: " + kmh);
        result = kmh * 1000 / 3600;
        Log.d(TAG, "result " + result);
        return result;
    }

    /**
     * Inverse of convertKmhToMs: 25 m/s * 3600 / 1000 = 90 km/h.
     */
    public static double convertMstoKmh(double ms) {
        double result = 0;
        Log.d(TAG, "convertMstoKmh: " + ms);
        result = ms * 3600 / 1000;
        Log.d(TAG, "result " + result);
        return result;
    }

    /**
     * Returns a factor that grows with the radar's limit, from 1.6 at 40 and 50 up to 5.0 at 120.
     * Limits are truncated to int like in getLimitSignalId, so a limit of 110 or 30 gets the
     * default 2.0.
     */
    public static double getMagicConstant(Radar r) {
        double result = 2.0;
        switch ((int) r.getLimit()) {
            case 40:
                result = 1.6;
                break;
            case 50:
                result = 1.6;
                break;
            case 60:
                result = 1.9;
                break;
            case 70:
                result = 2.4;
                break;
            case 80:
                result = 3.0;
                break;
            case 90:
                result = 3.5;
                break;
            case 100:
                result = 4.0;
                break;
            case 120:
                result = 5.0;
                break;
        }
        return result;
    }

    /**
     * Converts the limit to m/s and multiplies it by the configured constant, then truncates
     * toward zero. For example, 120 km/h gives 33.33 m/s times the constant.
     */
    public static int getDistanceAlertHighSpeed(double limit) {
        return (int) (Utils.convertKmhToMs(limit) * Constants.ALERT_REACTION_TIME_HIGHSPEED);
    }

    /**
     * Check whether there is some network connection neither Wifi or Mobile Data
     *
     * @param mContext
     * @return boolean
     */
    public static boolean deviceIsConnected(Context mContext) {
        // When no default network exists, getActiveNetworkInfo returns null and the method reports
        // false, so it never throws on that case.
        ConnectivityManager cm =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Check whether the Google Maps Navigation is running
     *
     * @param mContext
     * @return boolean
     */
    public static boolean isGoogleMapsNavigationRunning(Context mContext) {
        boolean match = false;
        ActivityManager manager =
                (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for up to 1000 running services. The loop stops at the first service whose process
        // name matches the Maps package (case ignored) and whose component string contains
        // "NavigationService".
        List<ActivityManager.RunningServiceInfo> mList = manager.getRunningServices(1000);
        for (ActivityManager.RunningServiceInfo app : mList) {
            Log.d(TAG, "Running: " + app.process);
            if (app.process.equalsIgnoreCase("com.google.android.apps.maps") && app.service.toString().contains("NavigationService")) {
                Log.d(TAG, "clientPackage: " + app.clientPackage + ", service: " + app.service.toString());
                match = true;
                break;
            }
        }
        return match;
    }

    /*
     * isPortrait: rotation 0 is taken as portrait, which does not hold on devices whose natural orientation is landscape
     */
    public static boolean isPortrait(Context mContext) {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // Any rotation other than ROTATION_0, meaning 90, 180 or 270, falls to the default branch
        // and returns false.
        int rotation = wm.getDefaultDisplay().getOrientation();
        boolean result = false;

        switch (rotation) {
            case Surface.ROTATION_0:
                result = true;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Stores the last session under the "lt" keys, truncated to int, and folds the session into
     * the running totals. Distance and time are added, the maximum speed keeps the larger value,
     * and the average speed is blended. For example, a saved total of 100 km plus a 12.7 km
     * session stores 112, since every value is kept as an int.
     */
    public static void storeData(Context mContext, double distance, double maxspeed, double mediaSpeed, float time) {
        SharedPreferences mPrefs = mContext.getSharedPreferences("com.blogspot.melvarex.radarauto.STATS_PREFERENCES", Context.MODE_PRIVATE);
        int savedTotalkm = 0;
        int savedMaxspeed = 0;
        int savedMediaSpeed = 0;
        int savedTotalTime = 0;
        // All four saved values default to 0 when the key is missing, so a first run starts from
        // an empty history.
        savedTotalkm = mPrefs.getInt("totalkm", 0);
        savedMaxspeed = mPrefs.getInt("maxspeed", 0);
        savedMediaSpeed = mPrefs.getInt("mediaspeed", 0);
        savedTotalTime = mPrefs.getInt("totaltime", 0);
        SharedPreferences.Editor editor = mPrefs.edit();

        editor.putInt("lttotalkm", (int) distance);
        editor.putInt("ltmaxspeed", (int) maxspeed);
        editor.putInt("ltmediaspeed", (int) mediaSpeed);
        editor.putInt("lttotaltime", (int) time);

        String traceMediaSpeed = "session MEDIA_SPEED: " + mediaSpeed;
        String traceTotalTime = "session TOTAL_TIME: " + time + ". Previous savedTime: " + savedTotalTime;

        maxspeed = Math.max(savedMaxspeed, maxspeed);
        // This averages only the stored value and this session, so older sessions weigh less each
        // time. A saved 80 and a session of 60 store 70. With no time stored yet there is no saved
        // value, and the session's own is stored.
        if (savedTotalTime > 0) {
            mediaSpeed = (savedMediaSpeed + mediaSpeed) / 2;
        }

        // The float session time is added to the int total and truncated back to int, so fractions
        // of a unit are lost on each session.
        savedTotalTime += time;
        distance += savedTotalkm;
        editor.putInt("totalkm", (int) distance);
        editor.putInt("maxspeed", (int) maxspeed);
        editor.putInt("mediaspeed", (int) mediaSpeed);
        editor.putInt("totaltime", savedTotalTime);

        // Commit the changes.
        editor.commit();

        traceMediaSpeed += ". Previous savedMediaSpeed: " + savedMediaSpeed + ". New mediaSpeed: " + mediaSpeed;
        traceTotalTime += ". New savedTime: " + savedTotalTime;

        Log.d(TAG, traceMediaSpeed);
        Log.d(TAG, traceTotalTime);

        Debug.saveLog(mContext, "stats.txt", traceMediaSpeed);
        Debug.saveLog(mContext, "stats.txt", traceTotalTime);
    }

    /**
     * Latitude and longitude are narrowed to float before storing, so getParkingData reads back
     * positions with float precision.
     */
    public static void storeParkingData(Context mContext, Location parkingLocation) {
        SharedPreferences mPrefs = mContext.getSharedPreferences("com.blogspot.melvarex.radarauto.STATS_PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putFloat("carpositionlatitude", (float) parkingLocation.getLatitude());
        editor.putFloat("carpositionlongitude", (float) parkingLocation.getLongitude());
        editor.commit();
    }

    public static String getParkingData(Context mContext) {
        SharedPreferences mPrefs = mContext.getSharedPreferences("com.blogspot.melvarex.radarauto.STATS_PREFERENCES", Context.MODE_PRIVATE);
        // Missing keys read as 0, so a position never stored gives "0.0,0.0", and the check below
        // turns that into an empty string. A car parked at exactly 0,0 would also come back empty.
        String result = "" + mPrefs.getFloat("carpositionlatitude", 0) + "," + mPrefs.getFloat("carpositionlongitude", 0);
        if (result.equals("0.0,0.0")) {
            result = "";
        }
        Log.d(TAG, "getParkingData: " + result);
        return result;
    }

    /**
     * Unzip a zip file.  Will overwrite existing files.
     *
     * @param zipFile  Full path of the zip file you'd like to unzip.
     * @param location Full path of the directory you'd like to unzip to (will be created if it doesn't exist).
     * @throws IOException
     */
    public static void unzip(String zipFile, String location) throws IOException {
        int size;
        int BUFFER_SIZE = 1024;
        byte[] buffer = new byte[BUFFER_SIZE];

        try {
            if (!location.endsWith("/")) {
                location += "/";
            }
            File f = new File(location);
            if (!f.isDirectory()) {
                f.mkdirs();
            }
            ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile), BUFFER_SIZE));
            try {
                // The canonical path plus a separator is the prefix that each entry must start
                // with. An entry such as "../x" resolves outside the folder and is skipped by the
                // check below. The separator also stops a sibling folder with a longer name from
                // matching.
                String targetDir = f.getCanonicalPath() + File.separator;
                ZipEntry ze = null;
                while ((ze = zin.getNextEntry()) != null) {
                    String path = location + ze.getName();
                    File unzipFile = new File(path);

                    // skip entries that would end up outside the target directory
                    if (!unzipFile.getCanonicalPath().startsWith(targetDir)) {
                        continue;
                    }

                    if (ze.isDirectory()) {
                        if (!unzipFile.isDirectory()) {
                            unzipFile.mkdirs();
                        }
                    } else {

                        // check for and create parent directories if they don't exist
                        File parentDir = unzipFile.getParentFile();
                        if (null != parentDir) {
                            if (!parentDir.isDirectory()) {
                                parentDir.mkdirs();
                            }
                        }

                        // unzip the file
                        FileOutputStream out = new FileOutputStream(unzipFile, false);
                        BufferedOutputStream fout = new BufferedOutputStream(out, BUFFER_SIZE);
                        try {
                            // Copies the entry in 1024-byte chunks until read returns -1 at the
                            // end of the current entry. The finally block closes the output even
                            // if a read fails.
                            while ((size = zin.read(buffer, 0, BUFFER_SIZE)) != -1) {
                                fout.write(buffer, 0, size);
                            }

                            zin.closeEntry();
                        } finally {
                            fout.flush();
                            fout.close();
                        }
                    }
                }
            } finally {
                zin.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Unzip exception", e);
            throw e;
        }
    }

    public static long getCurrentDatabaseDateVersion(Context mContext) {
        SharedPreferences mPrefs = mContext.getSharedPreferences("com.blogspot.melvarex.radarauto.DATABASE_PREFERENCES",
                Context.MODE_PRIVATE);
        // Lives in a separate DATABASE_PREFERENCES file from the stats. Returns -1 when no
        // "lastmodified" value was ever stored.
        return mPrefs.getLong("lastmodified", -1L);
    }

    public static int getTrafficConditions(int duration, int durationInTraffic) {
        // The offset is an absolute difference, so a trip faster than usual counts the same as one
        // slower by the same amount. Offsets below the moderate threshold are light, offsets below
        // the dense threshold are moderate, and the rest are dense.
        int offset = Math.abs(duration - durationInTraffic);
        int result = 0;

        Log.d(TAG, "duration: " + duration + ", durationInTraffic: " + durationInTraffic + ", offset: " + offset);

        // 0: light, 1: moderate, 2: dense
        if (offset < Constants.TRAFFIC_MODERATE_THRESHOLD) {
            result = Constants.TRAFFIC_LIGHT;
        } else if (offset < Constants.TRAFFIC_DENSE_THRESHOLD) {
            result = Constants.TRAFFIC_MODERATE;
        } else {
            result = Constants.TRAFFIC_DENSE;
        }
        Log.d(TAG, "getTrafficConditions: " + result);
        return result;
    }

    /**
     * Turns a band from getTrafficConditions into a Spanish phrase ending in "en ", which reads as
     * the start of a sentence. Unknown codes give an empty string.
     */
    public static String getHumanTrafficConditions(int status) {
        String result = "";
        switch (status) {
            case Constants.TRAFFIC_LIGHT:
                result = "Tráfico ligero en ";
                break;
            case Constants.TRAFFIC_MODERATE:
                result = "Tráfico moderado en ";
                break;
            case Constants.TRAFFIC_DENSE:
                result = "Tráfico denso en ";
                break;
        }
        return result;
    }

    /**
     * Compares how far the radar really got closer between RadarService's previous and current
     * fixes with what the current speed predicts. Without both fixes it returns false. It logs a
     * trace and appends it to waivedradars.txt each time both fixes exist.
     */
    public static boolean checkIfRadarIsCloser(Context mContext, double radarLatitude, double radarLongitude, String mDescription) {
        boolean result = false;
        Location radar = new Location("test");

        radar.setLongitude(radarLongitude);
        radar.setLatitude(radarLatitude);

        if (RadarService.getPreviousLocation() != null && RadarService.getCurrentLocation() != null) {

            // Let's try to calculate if the previousDistance to Radar is lower than the currentDistance
            double previousDistance = RadarService.getPreviousLocation().distanceTo(radar);
            double currentDistance = RadarService.getCurrentLocation().distanceTo(radar);
            double currentSpeedMs = Utils.convertKmhToMs(RadarService.getCurrentSpeed());
            // Distances are truncated to int before subtracting. A positive result means the car
            // got closer to the radar between the two fixes.
            int metersTravelled = (int) previousDistance - (int) currentDistance;
            long previousTime = RadarService.getPreviousLocation().getTime();
            long currentTime = RadarService.getCurrentLocation().getTime();

            Log.d(TAG, "previousTime: " + previousTime);
            Log.d(TAG, "currentTime: " + currentTime);

            // Now let's calculate the theorical distance that we should be travelled
            double diffTime = (currentTime - previousTime) / 1000.0;

            Log.d(TAG, "diffTime: " + diffTime);

            // Worked example: previous distance 500 m, speed 72 km/h (20 m/s), diffTime 1.5 s, so
            // the predicted distance is 500 - 30 = 470. If the real distance is also 470, the
            // offset is 0 and the check passes whenever the configured offset is above 0.
            int theoricalDistance = (int) previousDistance - (int) (currentSpeedMs * diffTime);

            int offsetDistance = (int) currentDistance - theoricalDistance;

            // The configured offset is read as a String and parsed here, so a non-numeric setting
            // throws NumberFormatException.
            int offsetConfigured = Integer.parseInt(SettingsFragment.getAlertOffset(mContext));

            // So let's check if real distance is correct against to the distance theorical using currentSpeed
            if (metersTravelled > 0 && Math.abs(offsetDistance) < offsetConfigured) result = true;

            String trace = "checkIfRadarIsCloser (diffTime: " + diffTime + "): " + result + ", theoricalDistance: " + theoricalDistance + ", but real distance: " +
                    currentDistance + ". offsetDistance: " + Math.abs(offsetDistance) + ". MetersTravelled: " + metersTravelled + ". OffsetConfigured: " + offsetConfigured + ". Radar: " + mDescription;
            Log.d(TAG, trace);

            Debug.saveLog(mContext, "waivedradars.txt", trace);
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Get Google Analytics tracker.
     *
     * @param mContext
     * @return Tracker
     */
    public static Tracker getTracker(Context mContext) {
        // Returns null when Play services is not available. Otherwise each call asks Google
        // Analytics for a tracker built from app_tracker, because nothing is cached between calls
        // in this method.
        Tracker mTracker = null;
        // APP checks for Google Play services.
        // If it is not installed, fail silently and return null.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext)
                != ConnectionResult.SUCCESS) {
            mTracker = null;
        } else if (mTracker == null) {
            //GA TRACKING
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(mContext);
            mTracker = analytics.newTracker(R.xml.app_tracker);
        }
        return mTracker;
    }

    public static int getSignalAlert(Radar radar) {
        // Speed radars ("fixed" or "mobile") get their limit sign, "light" radars get the
        // traffic-light icon, and any other type gets the car icon.
        return isSpeedRadar(radar) ? getLimitSignalId(radar.getLimit()) : radar.getType().equals("light") ? R.drawable.light_traffic : R.drawable.car_hud;
    }

    public static boolean isSpeedRadar(Radar radar) {
        return radar.getType().equals("fixed") || radar.getType().equals("mobile");
    }

    /**
     * Only ACCESS_FINE_LOCATION is checked, so coarse permission alone returns false.
     */
    public static boolean isLocationPermissionGranted(Context mContext) {
        boolean result = false;
        int permissionCheck = ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            result = true;
        }
        return result;
    }
}
