/*
 * Runs the driving session as a started foreground service that warns about nearby speed cameras
 * ("radars"). A start command first checks GPS, location permission and battery-optimization
 * exemption, showing a dialog that stops the service if any check fails. Once all checks pass, it
 * loads every radar from the database, connects a GoogleApiClient and receives high-accuracy fixes
 * about once a second. Each accepted fix updates the trip distance, speed statistics and parking
 * candidate, and from time to time rebuilds geofences around the closest radars. Trip figures are
 * held in static fields, reset at each start and read by other components through static getters;
 * onDestroy stores the trip and, when allowed, the parking spot.
 */
package com.blogspot.melvarex.radarauto.services;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.blogspot.melvarex.radarauto.MainActivity;
import com.blogspot.melvarex.radarauto.R;
import com.blogspot.melvarex.radarauto.databases.RadarDatabase;
import com.blogspot.melvarex.radarauto.fragments.SettingsFragment;
import com.blogspot.melvarex.radarauto.models.Radar;
import com.blogspot.melvarex.radarauto.models.TrafficInfo;
import com.blogspot.melvarex.radarauto.tasks.GetTrafficInformation;
import com.blogspot.melvarex.radarauto.utils.Constants;
import com.blogspot.melvarex.radarauto.utils.Debug;
import com.blogspot.melvarex.radarauto.utils.TrafficInfoUtils;
import com.blogspot.melvarex.radarauto.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Acts as its own GoogleApiClient connection listener, fused-location listener and result callback
 * for geofence add and remove calls. The chain is handleCommand, notifyChange,
 * buildGoogleApiClient, onConnected, startLocationUpdates, then onLocationChanged for each fix.
 */
public class RadarService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, ResultCallback<Status> {

    private LocationRequest mLocationRequest;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Every radar from the database, loaded in notifyChange. getClosestRadars looks radars up by
     * id minus one, so each id must equal its one-based position in this list.
     */
    private static List<Radar> mRadars;
    /**
     * Latest fix that passed the accuracy filter. It is cleared at each start so the first fix has
     * no predecessor and adds no distance.
     */
    private static Location mCurrentLocation;
    private static Location mPreviousLocation;
    /**
     * Speeds in km/h of the latest and previous accepted fixes. Their ratio drives the jump filter
     * in onLocationChanged.
     */
    private static double mCurrentLocationSpeed;
    private static double mPreviousLocationSpeed;
    /**
     * Metres covered by accepted fixes since the last start. It includes fixes whose speed was
     * filtered out.
     */
    private static double mTotalDistance;
    private static double mMaxSpeed;
    /**
     * Speeds that passed the filter. getMediaSpeed averages them, and onDestroy stores that
     * average with the trip.
     */
    private static ArrayList<Double> mMediaSpeed;
    private static String mLastUpdateTime;
    /**
     * Distance to the last radar that getClosestRadars took. Once the car has covered more than
     * this since mCheckpointDistance, the geofences are rebuilt; while it stays 0, only the first
     * fix builds them.
     */
    private static float mMaxDistanceToAlertRadar = 0;
    /**
     * Value of mTotalDistance when the geofences were last rebuilt.
     */
    private static double mCheckpointDistance = 0;
    public final static String CALCULATE_ALERTS = "CALCULATE_ALERTS";
    public final static String START_SERVICE = "START_SERVICE";
    /**
     * Set once a start command has been handled, including the starts that only show a warning
     * dialog. While it is set, further start commands do nothing, and onDestroy clears it.
     */
    public static boolean ENABLED = false;
    // Auxiliar para generar falso aviso
    private boolean FAKE_ALERT = false;
    private String TAG = this.getClass().getName();
    private int NOTIFICATION_ID =  1000;
    /**
     * True until the first accepted fix, which always builds the geofences.
     */
    private boolean FIRST_FIX = true;
    /**
     * Set when START_STICKY recreates the service with a null intent. It suppresses the route
     * query and the car-position check on the first fix.
     */
    private boolean RESTARTED_SERVICE = false;
    /**
     * Stays 0 unless every start check passed, so onDestroy can tell that no trip was tracked.
     */
    private long mStartTime;

    private Context mContext;
    private RadarDatabase mDbHelper;
    private List<Radar> mAlertRadars;
    private PendingIntent mGeofencePendingIntent;
    private List<Geofence> mGeofenceList;
    private LocationManager mLocationManager;
    private LocationProviderChangedReceiver mLocationProviderChangedReceiver;
    /**
     * Id for the next traffic notification. It starts well above NOTIFICATION_ID and increments
     * after each post, so traffic notifications neither replace each other nor the foreground one.
     */
    private int mTrafficNotificationId = 10000;
    private String mHomeLocation;
    private String mWorkLocation;
    /**
     * Last fix whose speed came out exactly 0. onDestroy may store it as where the car was left.
     */
    private Location mParkingLocation;
    /**
     * Defaults to true and can be turned off by the "savecarposition" extra. checkSaveCarPosition
     * may turn it back on at the first fix.
     */
    private boolean SAVE_CAR_POSITION = true;
    public static boolean mHUDActive = false;
    private final int ACCESS_FINE_LOCATION_REQUEST_CODE = 1;

    public RadarService() {
    }


    /**
     * START_STICKY lets the system recreate the service after it has been killed and call this
     * again with a null intent, which handleCommand treats as a restart.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand RadarService");
        Debug.saveLog(this, "motionlogs_filtered.txt", "onStartCommand RadarService");
        handleCommand(intent);
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Tears down in order. It clears ENABLED and broadcasts the change, stops updates and
     * geofences, stores the trip and optionally the parking spot, then leaves the foreground.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ENABLED = false;
        notifyChange();

        stopLocationUpdates();

        // Trip length in whole seconds, truncated. For example, 95 500 ms gives 95.
        long endTime = System.currentTimeMillis();
        long periodSeconds = (endTime - mStartTime) / 1000;
        // A start that never began tracking (a check's dialog was cancelled) stores no trip.
        if (mStartTime != 0) {
            Utils.storeData(mContext, mTotalDistance, mMaxSpeed, RadarService.getMediaSpeed(),
                    periodSeconds);
        }

        // The parking candidate is stored when saving was requested, or when it lies within
        // CAR_LOCATION_DISTANCE_THRESHOLD of the home or work coordinates.
        if (mParkingLocation != null) {
            // Se guarda si se pidió al arrancar o si está cerca de casa o del trabajo
            if (SAVE_CAR_POSITION ||
                    TrafficInfoUtils.isLocationClose(mHomeLocation, mParkingLocation, Constants.CAR_LOCATION_DISTANCE_THRESHOLD, mContext) ||
                    TrafficInfoUtils.isLocationClose(mWorkLocation, mParkingLocation, Constants.CAR_LOCATION_DISTANCE_THRESHOLD, mContext)) {
                Debug.saveLog(this, "carLocation.txt",
                        "Saving new mParkingLocation. " + mParkingLocation.getLatitude() + ", " + mParkingLocation.getLongitude());
                Utils.storeParkingData(mContext, mParkingLocation);
            }
        }

        Log.d(TAG, "Stop RadarService");
        Debug.saveLog(this, "motionlogs_filtered.txt", "Stop RadarService");
        Debug.dumpLogcat(this);
        stopForeground(true);
    }

    /**
     * Checks the platform GPS provider only. Fused or network providers are not considered.
     */
    private boolean isGpsEnabled () {
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Builds the Settings screen to open. The permission case targets this app's details page
     * through a "package:" URI, and both intents carry FLAG_ACTIVITY_NEW_TASK because they start
     * from a service.
     */
    private Intent getSettingsIntent(boolean isPermissionsProblem) {
        Intent intent =  new Intent();
        if (! isPermissionsProblem) {
            // GPS desactivado
            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            // Permisos insuficientes
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        }

        return intent;
    }

    /**
     * Warns about a disabled GPS (false) or a missing location permission (true). The title and
     * message change with the flag, and every way out of the dialog stops the service.
     */
    private void showSettingsAlert(final boolean isPermissionsProblem) {
        String alertTitle = "Configuración de ubicación";
        String alertMessage = "Radar Auto necesita que actives el GPS. Hasta entonces, no recibirás alertas de radares.";
        String possitiveButton = "Abrir ajustes";
        String negativeButton = "Cancelar";

        getSettingsIntent(isPermissionsProblem);
        if (isPermissionsProblem) {
            alertTitle = "Permisos necesarios";
            alertMessage = "Radar Auto necesita que permitas el acceso a la Ubicación (a partir de Android Marshmallow)";
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle(alertTitle);
        alertDialog.setMessage(alertMessage);

        // Opens the matching settings screen, then stops the service. The user has to start it
        // again once GPS or the permission is fixed.
        alertDialog.setPositiveButton(possitiveButton,  new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which){
                startActivity(getSettingsIntent(isPermissionsProblem));
                stopCustomSelf("open settings");
            }
        });
        alertDialog.setNegativeButton(negativeButton, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                stopCustomSelf("cancel settings");
            }
        });

        // Back or a tap outside cancels the dialog without a button, and that stops the service too.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
            public void onCancel(DialogInterface dialog) {
                stopCustomSelf("settings dialog cancelled");
            }
        });

        AlertDialog alert = alertDialog.create();
        // Permite que el AlertDialog sea mostrado desde un Servicio
        alert.getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
        alert.show();
    }

    /**
     * Logs the reason before stopSelf, so every self-stop path leaves a trace in the debug log.
     */
    public void stopCustomSelf(String log) {
        Debug.saveLog(this, "motionlogs_filtered.txt", "stopSelf() " + log);

        stopSelf();
    }

    /**
     * Asks the user to exempt the app from battery optimization. Both buttons stop the service;
     * "Aceptar" first opens the system exemption request.
     */
    private void showBatteryOptimizationWarning() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle("Optimización de batería");
        alertDialog.setMessage("Para asegurar el correcto funcionamiento de Radar Auto, debes desactivar la optimización de batería para esta aplicación. Ten en cuenta que únicamente influye mientras el servicio de detección de radares está activo.");

        alertDialog.setPositiveButton("Aceptar",  new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which){
                requestDisableOptimization();
                stopCustomSelf("requestDisableOptimization");
                dialog.dismiss();
            }
        });
        alertDialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                stopCustomSelf("cancel requestDisableOptimization");
                dialog.cancel();
            }
        });

        // As in showSettingsAlert, cancelling the dialog stops the service.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
            public void onCancel(DialogInterface dialog) {
                stopCustomSelf("battery dialog cancelled");
            }
        });

        AlertDialog alert = alertDialog.create();
        alert.getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
        alert.show();
    }

    /**
     * Fires the system request to ignore battery optimizations for this package. This is only
     * reached on Android M and later, after handleCommand has checked
     * isIgnoringBatteryOptimizations.
     */
    private void requestDisableOptimization() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Does nothing while ENABLED is set, so repeated start commands never start tracking twice. A
     * null intent marks a sticky restart.
     */
    private void handleCommand(Intent intent) {
        Log.d(TAG, "handleCommand RadarService. ENABLED: " + ENABLED);
        Debug.saveLog(this, "motionlogs_filtered.txt", "handleCommand RadarService. ENABLED: " + ENABLED);

        if (! ENABLED) {
            if (intent != null) {
                Log.d(TAG, "really handleCommand RadarService. Action: " + intent.getAction());
                Debug.saveLog(this, "motionlogs_filtered.txt", "really handleCommand RadarService. Action: " + intent.getAction());
            } else {
                Log.d(TAG, "Restarting RadarService after low memory kill (intent=null)");
                Debug.saveLog(this, "motionlogs_filtered.txt", "Restarting RadarService after low memory kill (intent=null)");
                RESTARTED_SERVICE = true;
            }

            // mContext and mLocationManager must be set here, before isGpsEnabled and the dialogs
            // use them.
            mContext = this;
            mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

            // Checks run in order: GPS on, fine location permission, then battery optimization
            // exemption (Android M and later only). Tracking starts only when all pass. Each
            // failure shows a dialog whose buttons, or cancelling it, stop the service.
            if (! isGpsEnabled()) {
                ENABLED = true;
                // Avisamos al usuario de que active el GPS
                showSettingsAlert(false);
            } else if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "PERMISSION NOT GRANTED");
                ENABLED = true;
                // Avisamos al usuario de que dé permisos
                showSettingsAlert(true);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ! pm.isIgnoringBatteryOptimizations(getPackageName())) {
                Log.d(TAG, "Optimizing battery still active");
                ENABLED = true;
                showBatteryOptimizationWarning();
            } else {
                Log.d(TAG, "Starting service...");
                // Starting the timer here, only on the passing branch, is what lets onDestroy skip
                // storing a trip for dialog-only starts.
                mStartTime = System.currentTimeMillis();
                Intent i = new Intent(this, MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);
                Bitmap serviceIcon = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_newlauncher);
                NotificationCompat.Builder b = new NotificationCompat.Builder(this);
                b.setAutoCancel(false).setLargeIcon(serviceIcon)
                        .setSmallIcon(R.drawable.car_hud).setTicker("Avisos de radar activos")
                        .setContentTitle("Radar Auto")
                        .setContentText("Vas en coche. Se avisará de radares").setContentIntent(pi);
                Notification note = b.build();
                // Goes into the foreground before any tracking starts. Tapping the notification
                // brings MainActivity back to the top instead of stacking a new copy.
                startForeground(NOTIFICATION_ID, note);

                mGeofenceList = new ArrayList<>();
                mHomeLocation = SettingsFragment.getHomeAddressCoordinates(this);
                mWorkLocation = SettingsFragment.getWorkAddressCoordinates(this);
                if (intent != null) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        // Only an explicit extra can change the default. A missing key, a missing
                        // bundle or a null intent keeps saving on.
                        SAVE_CAR_POSITION = extras.getBoolean("savecarposition", true);
                    }
                }
                Log.d(TAG, "SAVE_CAR_POSITION: " + SAVE_CAR_POSITION);
                Debug.saveLog(this, "carLocation.txt",
                        "Starting radarService. SAVE_CAR_POSITION: " + SAVE_CAR_POSITION);
                // ENABLED must be true before notifyChange, because notifyChange only loads radars
                // and connects when it sees the flag set.
                ENABLED = true;
                notifyChange();
            }
        }
    }

    /**
     * Broadcasts the service state to listeners on every call. When enabled, it also starts a
     * fresh trip: it loads radars, resets statistics, then builds the location request and the
     * client, in that order.
     */
    private void notifyChange() {
        Log.d(TAG, "notifyChange");
        final Intent intent = new Intent();
        intent.setAction("service.changed.BROADCAST_ACTION");
        sendBroadcast(intent);

        if (ENABLED) {
            mDbHelper = new RadarDatabase(this);
            mRadars = mDbHelper.getAllRadars();
            mMediaSpeed = new ArrayList<>();
            // Each start is a new trip, so its distance, top speed and first fix start anew.
            mTotalDistance = 0;
            mMaxSpeed = 0;
            mCurrentLocation = null;

            // With no radars nothing can be alerted, so the service stops before any location
            // request or client is created.
            if (mRadars.isEmpty()) {
                Toast.makeText(this, "No se han encontrado radares en la Base de Datos", Toast.LENGTH_LONG).show();
                stopCustomSelf("mRadars is empty");
                return;
            }

            // The request must exist before the client connects, because onConnected passes
            // mLocationRequest to requestLocationUpdates.
            createLocationRequest();
            buildGoogleApiClient();
        }
    }

    /* Google API */
    synchronized private void buildGoogleApiClient() {
        // Connection is asynchronous. onConnected starts updates, and onConnectionFailed stops the
        // service.
        Log.d(TAG, "buildGoogleApiClient");
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        mGoogleApiClient.connect();
    }

    /**
     * Asks for high-accuracy fixes every 1000 ms, or as often as every 500 ms. It also registers
     * the provider-change receiver that stopLocationUpdates unregisters.
     */
    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        // Un segundo para el intervalo de actualization de GPS
        mLocationRequest.setInterval(1000L);
        mLocationRequest.setFastestInterval(500L);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        mLocationProviderChangedReceiver = new LocationProviderChangedReceiver();
        registerReceiver(mLocationProviderChangedReceiver, filter);
    }

    private void createClosestRadarLocationRequest() {
        Log.d(TAG, "createClosestRadarLocationRequest. " +
                "Milliseconds: 300000, " +
                "distance: " + mMaxDistanceToAlertRadar);
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "Connected to GoogleApiClient");
        startLocationUpdates();
    }

    /**
     * Reconnects on the same client. Updates start again through onConnected.
     */
    @Override
    public void onConnectionSuspended(int i) {
        Log.e(TAG, "Connection suspended");
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
        stopCustomSelf("onConnectionFailed");
    }

    /**
     * Skips fixes that are less accurate than the user setting. For an accepted fix, it updates
     * distance and speed, filters implausible speeds out of the statistics, records a parking
     * candidate, rebuilds geofences when due and broadcasts "location.changed.BROADCAST_ACTION".
     */
    @Override
    public void onLocationChanged(Location location) {
        // The setting is read as text on every fix; Integer.parseInt throws NumberFormatException
        // if it is not an integer. Accuracy is in metres, so a fix reporting 25 passes a setting
        // of 30 and fails one of 20.
        int allowedAccuracy = Integer.parseInt(SettingsFragment.getAllowedAccuracy(this));
        Log.d(TAG, "onLocationChanged. AllowedAccuracy: " + allowedAccuracy);
        String trace = "Real onLocationChanged: " + location.getLongitude() + ", " +
                location.getLatitude() + ". Accuracy: " + location.getAccuracy() +
                ". Speed: " + location.getSpeed();
        Debug.saveLog(this, "locations.txt", trace);
        if(location.getAccuracy() <= allowedAccuracy) {
            Log.d(TAG, trace);
            // Shifting current into previous before any other step is what makes distance and
            // speed refer to the two latest accepted fixes.
            mPreviousLocation = mCurrentLocation;
            mCurrentLocation = location;

            double distance = 0;
            if (mPreviousLocation != null) {
                distance = mCurrentLocation.distanceTo(mPreviousLocation);
            }

            double speed;
            // Without a reported speed, it is derived from metres over the millisecond gap times
            // 1e3, which is metres per second. For example, 20 m over 1000 ms gives 20 m/s before
            // conversion. The first fix always takes the reported speed.
            if (mPreviousLocation != null && ! mCurrentLocation.hasSpeed()) {
                speed = Utils.convertMstoKmh(distance /
                        (mCurrentLocation.getTime() - mPreviousLocation.getTime()) * 1e3);
                Log.d(TAG, "!mCurrentLocation.hasSpeed(): " + speed);
            } else  {
                speed = Utils.convertMstoKmh(mCurrentLocation.getSpeed());
                Log.d(TAG, "mCurrentLocation.hasSpeed(): " + speed);
            }

            // The filtered reading still becomes the current speed, so it is also the base for the
            // next ratio check.
            mPreviousLocationSpeed = mCurrentLocationSpeed;
            mCurrentLocationSpeed = speed;

            // The reading is dropped from the average and the maximum if it exceeds
            // MAX_SPEED_MEASURED, or if it is above 100 and more than 1.6 times the previous one.
            // For example, 70 then 120 gives a ratio of 1.71, so it is dropped. After a speed of
            // 0, any reading above 100 gives an infinite ratio and is dropped.
            Log.d(TAG, "mCurrentLocationSpeed: " + mCurrentLocationSpeed + ". mPreviousLocationSpeed: " + mPreviousLocationSpeed + ". rate: " + (mCurrentLocationSpeed / mPreviousLocationSpeed));
            // Descarta velocidades imposibles o saltos bruscos a alta velocidad
            if (mCurrentLocationSpeed > Constants.MAX_SPEED_MEASURED ||
                (mCurrentLocationSpeed / mPreviousLocationSpeed > 1.6 && mCurrentLocationSpeed > 100)) {
                Log.d(TAG, "Filtered speed value: " + mCurrentLocationSpeed);
            } else {
                mMediaSpeed.add(speed);
                mMaxSpeed = Math.max(mCurrentLocationSpeed, mMaxSpeed);
                Debug.saveLog(this, "mediaspeed.txt", "Media speed: " + getMediaSpeed());
            }
            // Distance is added whether or not the speed passed the filter.
            mTotalDistance += distance;

            mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());

            Log.d(TAG, "mTotalDistance: " + mTotalDistance);

            // Each stop overwrites the candidate, so the last stop before onDestroy is the one
            // stored.
            if (mCurrentLocationSpeed == 0) {
                Debug.saveLog(this, "carLocation.txt",
                        "Saving new mParkingLocation candidate");
                mParkingLocation = location;
            }

            // && binds tighter than ||, so the rebuild runs on the first fix, or when a non-zero
            // threshold has been exceeded. For example, with a checkpoint of 12 000 m and a
            // threshold of 5 000 m, the rebuild happens once the total passes 17 000 m.
            if (FIRST_FIX || mMaxDistanceToAlertRadar > 0 &&
                    (mTotalDistance - mCheckpointDistance > mMaxDistanceToAlertRadar)) {
                String log = "Triggering mTotalDistance - mCheckpointDistance = " +
                        (mTotalDistance - mCheckpointDistance) +
                        ", mMaxDistanceToAlertRadar: " + mMaxDistanceToAlertRadar;
                Log.d(TAG, log);
                Log.d(TAG, "FIRST_FIX");
                // Moving the checkpoint before the rebuild means the next trigger is measured from
                // here.
                mCheckpointDistance = mTotalDistance;
                addGeofenceAlerts();
            }
            // Route traffic and the car-position check run only on a fresh start's first fix, not
            // after a sticky restart.
            if (FIRST_FIX && ! RESTARTED_SERVICE) {
                showBestRoute();
                checkSaveCarPosition();
            }
            FIRST_FIX = false;

            // Sent for every accepted fix. Readers take the new values from the static getters.
            final Intent intent = new Intent();
            intent.setAction("location.changed.BROADCAST_ACTION");
            sendBroadcast(intent);
        }
    }

    /**
     * When the start disabled saving, a first fix near the saved parking spot, home or work turns
     * it back on. The trace gains a note only when that happens.
     */
    private void checkSaveCarPosition() {
        String trace = "checkSaveCarPosition. ";
        if (! SAVE_CAR_POSITION) {
            // Check if we are near the parked car, home or work
            if (firstFixIsNearSomethingFamiliar()) {
                SAVE_CAR_POSITION = true;
                trace += "SAVE_CAR_POSITION: " + SAVE_CAR_POSITION + ". firstFixIsNearSomethingFamiliar";
            }
        }
        Log.d(TAG, trace);
        Debug.saveLog(this, "carLocation.txt", trace);
    }

    /**
     * True if mCurrentLocation is within CAR_LOCATION_DISTANCE_THRESHOLD of the stored parking
     * data, the home coordinates or the work coordinates.
     */
    private boolean firstFixIsNearSomethingFamiliar() {
        boolean result = false;
        if (TrafficInfoUtils.isLocationClose(Utils.getParkingData(mContext), mCurrentLocation, Constants.CAR_LOCATION_DISTANCE_THRESHOLD, mContext) ||
                TrafficInfoUtils.isLocationClose(mHomeLocation, mCurrentLocation, Constants.CAR_LOCATION_DISTANCE_THRESHOLD, mContext) ||
                TrafficInfoUtils.isLocationClose(mWorkLocation, mCurrentLocation, Constants.CAR_LOCATION_DISTANCE_THRESHOLD, mContext)) {
            result = true;
        }
        return result;
    }

    /**
     * Runs only when both home and work coordinates are set and there is a current fix. It starts
     * one GetTrafficInformation task per query URL from the current position.
     */
    private void showBestRoute() {
        if (!mHomeLocation.isEmpty() && !mWorkLocation.isEmpty() && mCurrentLocation != null) {
            String origin = mCurrentLocation.getLatitude() + "," + mCurrentLocation.getLongitude();
            List<String> array = TrafficInfoUtils.calculateQueries(this, mCurrentLocation);
            int i = 0;
            // Pairs each URL with the query at the same index. This relies on getQueriesTrafficURL
            // returning URLs in the same order as the query list.
            for (String url : TrafficInfoUtils.getQueriesTrafficURL(array, origin)) {
                new GetTrafficInformation().execute(this, url, origin, array.get(i));
                i++;
            }
        }
    }

    /**
     * Receives a traffic query's outcome. Only a completed query with status OK posts a
     * notification, and it uses only the first TrafficInfo in the list.
     */
    public void showResult(ArrayList<TrafficInfo> tiArray, int status, boolean queryDone) {
        Log.d(TAG, "showResult");
        if (queryDone) {
            if (status == Constants.OK) {
                Log.d(TAG, "Add cards");
                addTrafficNotification(tiArray.get(0));
            } else {
                Log.d(TAG, "Query error");
            }
        } else {
            Log.d(TAG, "Query error");
        }
    }

    /**
     * Posts a high-priority traffic notification whose tap opens navigation to the result's
     * destination. Its title and text come from a two-part summary.
     */
    private void addTrafficNotification(TrafficInfo ti) {
        int id = mTrafficNotificationId;

        Intent openNavigationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + ti.getDestination()));
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(this, 0, openNavigationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Home coordinates are URL-encoded for the comparison. If encoding throws, the raw string
        // is used instead.
        String homeLocation = mHomeLocation;
        try {
            homeLocation = URLEncoder.encode(homeLocation, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String[] info = TrafficInfoUtils.getTrafficInfoToDestination(ti, homeLocation);
        String expectedTime = "";
        String bestRoute = "";
        // Any summary that does not have exactly two parts leaves the title suffix and the text
        // empty.
        if (info.length == 2) {
            expectedTime = info[0];
            bestRoute = info[1];
        }
        TrafficInfoUtils.getTrafficInfoColor(ti);
        Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.info_traffic);
        android.support.v4.app.NotificationCompat.Builder notificationBuilder = new android.support.v4.app.NotificationCompat.Builder(mContext)
        .setSmallIcon(R.mipmap.ic_newlauncher)
                .setLargeIcon(icon)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentTitle("Ruta más rápida: " + expectedTime)
                .setContentText(bestRoute)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(resultPendingIntent);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);
        notificationManager.notify(id, notificationBuilder.build());

        // Update notification id to be able to see all notifications again
        mTrafficNotificationId ++ ;
    }

    /**
     * Removes updates only while connected, then unregisters the provider receiver and the
     * geofences, and disconnects last.
     */
    private void stopLocationUpdates() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
        if (mLocationProviderChangedReceiver != null) {
            unregisterReceiver(mLocationProviderChangedReceiver);
        }

        removeGeofencingRequests();
        // The client goes last, so a connection still under way can start no updates.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * The permission is checked again at connect time because it can be revoked after
     * handleCommand's check.
     */
    private void startLocationUpdates() {
        if (Utils.isLocationPermissionGranted(this)) {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this);
        } else {
            showSettingsAlert(true);
        }
    }

    /**
     * Returns the active-type radars nearest the fused last location, sorted by distance. It takes
     * NUMBER_OF_CLOSEST_RADARS + 1 of them and records the distance of the last one taken as the
     * rebuild threshold. With no active types, it shows a toast and returns an empty list.
     */
    private List<Radar> getClosestRadars() {
        List<Radar> filteredRadars = new ArrayList<>();
        HashMap<Integer, Float> filterMap = new HashMap<>();

        // The default Location is used only when the permission is missing. In that case the
        // dialog is shown and distances are measured from it.
        Location currentPosition = new Location(LocationManager.GPS_PROVIDER);
        if (Utils.isLocationPermissionGranted(this)) {
            currentPosition = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        } else {
            showSettingsAlert(true);
        }

        Set<String> activeRadars = SettingsFragment.getActiveRadars(this);
        if (! activeRadars.isEmpty()) {
            for (Radar r : mRadars) {
                if (activeRadars.contains(r.getType())) {
                    Location rLocation = new Location("");
                    rLocation.setLongitude(r.getLongitude());
                    rLocation.setLatitude(r.getLatitude());

                    // Distance in meters
                    float distance = currentPosition.distanceTo(rLocation);

                    // Primero tengo que guardar el radar y la distancia para ordenar
                    filterMap.put(r.getId(), distance);
                }
            }

            Log.d(TAG, "sortHashMap");
            // Radar ids ordered by ascending distance.
            List<Integer> sortedIdsList = sortHashMap(filterMap);

            // En vez de ir preguntando por el rango, mejor ordenar y filtrar los N radares mas cercanos
            int count = 0;
            // Each id maps back to mRadars at id minus one. count starts at 0 and the break comes
            // after adding, so N + 1 radars are taken. For example, N = 10 takes 11 radars and
            // keeps the 11th radar's distance.
            for (int i : sortedIdsList) {
                Log.d(TAG, "filteredRadar (" + mRadars.get(i-1).getType() + ") id: " + mRadars.get(i-1).getId() +
                        " latitude: " + mRadars.get(i-1).getLatitude() + ", longitude: " + mRadars.get(i-1).getLongitude() +
                        ", description: " + mRadars.get(i-1).getDescription() + ", distance: " + filterMap.get(i));
                filteredRadars.add(mRadars.get(i-1));
                // With N + 1 or fewer matching radars this branch is never reached, and
                // mMaxDistanceToAlertRadar keeps its previous value.
                if (count >= Constants.NUMBER_OF_CLOSEST_RADARS) {
                    mMaxDistanceToAlertRadar = filterMap.get(i);
                    Debug.saveLog(this, "recalculate.txt", "Recalculating. Max distance to alert radar is " +
                            mMaxDistanceToAlertRadar + " to radar " + mRadars.get(i-1).getDescription() +
                            ". Current position: " + currentPosition.getLatitude() + ", " +
                                    currentPosition.getLongitude());
                    break;
                }
                count += 1;
            }
            Log.d(TAG, "filteredRadars size: " + filteredRadars.size());
        } else {
            Toast.makeText(this, "No habrá avisos. No hay ningún tipo de radar configurado (fijo, móvil, semáforo)", Toast.LENGTH_LONG).show();
        }

        return filteredRadars;
    }

    /**
     * Returns the map's keys sorted by their values in ascending order. Collections.sort is
     * stable, so ties keep keySet order.
     */
    public static List<Integer> sortHashMap(final HashMap<Integer, Float> map){
        Set<Integer> set = map.keySet();
        List<Integer> keys = new ArrayList<Integer>(set);
        Collections.sort(keys, new Comparator<Integer>() {
            @Override
            public int compare(Integer s1, Integer s2) {
                return Double.compare(map.get(s1), map.get(s2));
            }
        });
        return keys;
    }
    
    /**
     * Dwell delay in milliseconds before a radar geofence fires. It is 1000 when the radar has no
     * limit; otherwise it is the truncated ratio of ALERT_RADIUS to Utils.getMagicConstant(r)
     * times the limit in m/s, multiplied by 600. For example, a ratio of 3.7 gives 3 × 600 = 1800
     * ms. Negative results are clamped to 0.
     */
    private int getStayTime(Radar r) {
        double limitKmh = r.getLimit();
        int stayTime;

        if (limitKmh == 0) {
            // Sin límite de velocidad: 1 segundo
            stayTime = 1000;
        } else {
            double limitMs = Utils.convertKmhToMs(limitKmh);
            int stayMultiplier = (int) (Constants.ALERT_RADIUS / (Utils.getMagicConstant(r) * limitMs));

            stayTime = stayMultiplier * 600;
            stayTime = Math.max(0, stayTime);
        }

        return stayTime;
    }

    /**
     * Replaces the monitored geofences with one circle per closest radar. The old set is removed
     * through the shared pending intent, and the new one is added only if it is non-empty and the
     * permission holds; onResult handles the outcome.
     */
    private void addGeofenceAlerts() {
        mAlertRadars = getClosestRadars();
        // The list is refilled from scratch, so radars dropped from the closest set stop being
        // monitored.
        mGeofenceList.clear();

        // Begin by creating the geofence.
        Debug.saveLog(this, "viewradarservice.txt", "onResult. Recalculating alerts");
        Log.d(TAG, "onResult. Recalculating alerts");
        Log.d(TAG, "mAlertRadars size: " + mAlertRadars.size());
        for (Radar r : mAlertRadars) {
            // The radius is the ALERT_RADIUS that getStayTime uses too. The request id is the radar
            // id, so a radar kept across rebuilds keeps its id.
            mGeofenceList.add(new Geofence.Builder()
                    // Set the request ID of the geofence. This is a string to identify this geofence.
                    .setRequestId(String.valueOf(r.getId()))

                    // Set the circular region of this geofence.
                    .setCircularRegion(
                            r.getLatitude(),
                            r.getLongitude(),
                            Constants.ALERT_RADIUS
                    )

                    // The geofence never expires.
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)

                    .setNotificationResponsiveness(1000)
                    // Alerts are only generated for dwell and exit transitions.
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_DWELL | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .setLoiteringDelay(getStayTime(r))

                    // Create the geofence.
                    .build());
        }

        // Removing by pending intent clears every geofence registered with it, because the same
        // cached intent is used to add them.
        LocationServices.GeofencingApi.removeGeofences(
            mGoogleApiClient,
            // This is the same pending intent that was used in addGeofences().
            getGeofencePendingIntent()
        );

        if (Utils.isLocationPermissionGranted(this)) {
            if (! mGeofenceList.isEmpty()) {
                LocationServices.GeofencingApi.addGeofences(
                        mGoogleApiClient,
                        // The GeofenceRequest object.
                        getGeofencingRequest(),
                        // A pending intent that that is reused when calling removeGeofences().
                        getGeofencePendingIntent()
                ).setResultCallback(this); // Result processed in onResult().
            }
        } else {
            showSettingsAlert(true);
        }
    }

    /**
     * With INITIAL_TRIGGER_DWELL, radars the device is already inside also fire after their
     * loitering delay.
     */
    private GeofencingRequest getGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        // The INITIAL_TRIGGER_DWELL flag indicates that geofencing service should trigger a
        // GEOFENCE_TRANSITION_DWELL notification when the geofence is added and if the device
        // is already inside that geofence.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_DWELL);

        // Add the geofences to be monitored by geofencing service.
        builder.addGeofences(mGeofenceList);

        // Return a GeofencingRequest.
        return builder.build();
    }

    /**
     * Caches one broadcast PendingIntent for "radar.detected.BROADCAST_ACTION". Add and remove
     * calls must use the same intent for removal to match.
     */
    private PendingIntent getGeofencePendingIntent() {
        // Reuse the PendingIntent if we already have it.
        if (mGeofencePendingIntent != null) {
            return mGeofencePendingIntent;
        }
        Intent intent = new Intent("radar.detected.BROADCAST_ACTION");
        mGeofencePendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return mGeofencePendingIntent;
    }

    /**
     * Handles results of both geofence adds and removes. Any failure shows a toast and stops the
     * service, including a failed removal during teardown.
     */
    @Override
    public void onResult(Status status) {
        if (status.isSuccess()) {
            Log.d(TAG, "onResult is success. Added geofences");
        } else {
            Toast.makeText(this, "No se notificarán más avisos de radares", Toast.LENGTH_LONG).show();
            Log.d(TAG, "onResult is NOT success: " + status.getStatusCode());
            stopCustomSelf("onResult is not success: " + status.getStatusCode());
        }
    }

    /**
     * Shares the radar list loaded at the last start. It stays null until a start has passed the
     * checks.
     */
    public static List<Radar> getRadars() {
        return mRadars;
    }

    private void removeGeofencingRequests() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.GeofencingApi.removeGeofences(
                    mGoogleApiClient,
                    getGeofencePendingIntent()
            ).setResultCallback(this);
        }
    }


    /* Getters and setters */
    public static double getCurrentSpeed() {
        return mCurrentLocationSpeed;
    }
    public static Location getCurrentLocation() {
        return mCurrentLocation;
    }
    public static Location getPreviousLocation() {
        return mPreviousLocation;
    }
    public static String getLastUpdateTime() { return mLastUpdateTime; }
    public static double getTotalDistance() { return  mTotalDistance; }
    public static double getMaxSpeed() {
        return mMaxSpeed;
    }
    /**
     * Arithmetic mean of the filtered speeds in km/h, or 0 before any start or before the first
     * accepted fix. For example, readings of 40, 50 and 60 give 50.
     */
    public static double getMediaSpeed() {
        double mediaValue = 0;
        if (mMediaSpeed != null && ! mMediaSpeed.isEmpty()) {
            for (double speed : mMediaSpeed) {
                mediaValue += speed;
            }

            mediaValue /= mMediaSpeed.size();
        }
        return mediaValue;
    }


    /**
     * Stops the service as soon as a provider change leaves GPS disabled. Enabling GPS only logs.
     */
    public class LocationProviderChangedReceiver extends BroadcastReceiver {
        private static final String TAG = "RadarService";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                Log.d(TAG, "PROVIDERS_CHANGED");
                intent.getExtras();
                if (isGpsEnabled()) {
                    Log.d(TAG, "GPS ENABLED");
                } else {
                    Log.d(TAG, "GPS DISABLED");
                    Toast.makeText(mContext, "GPS desactivado. Se dejarán de recibir alertas de radar.", Toast.LENGTH_LONG).show();
                    stopCustomSelf("GPS DISABLED");
                }
            }
        }
    }
}
