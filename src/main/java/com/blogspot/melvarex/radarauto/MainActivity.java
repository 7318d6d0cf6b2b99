/*
 * Hosts the app's main screen. A drawer and toolbar swap fragments into one container, and the
 * fragments call back here to start or stop the two background services, run a text-to-speech
 * test, send a report file and refresh the radar database. On launch, a stored first-time flag
 * decides between opening the tutorial and going straight to the permission checks and the update
 * check; accepting the tutorial clears the flag and then continues the same way. While a database
 * download or parse is running, mIsUpdatingDatabase is set, which stops the back button from
 * leaving the activity, and the home fragment shows the progress. A broadcast receiver, registered
 * only between onResume and onPause, refreshes the home fragment's status.
 */
package com.blogspot.melvarex.radarauto;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.blogspot.melvarex.radarauto.databases.RadarDatabase;
import com.blogspot.melvarex.radarauto.fragments.CarLocationFragment;
import com.blogspot.melvarex.radarauto.fragments.HelpFragment;
import com.blogspot.melvarex.radarauto.fragments.HomeFragment;
import com.blogspot.melvarex.radarauto.fragments.SettingsFragment;
import com.blogspot.melvarex.radarauto.fragments.StatsFragment;
import com.blogspot.melvarex.radarauto.fragments.TrafficFragment;
import com.blogspot.melvarex.radarauto.parsers.ParserConstants;
import com.blogspot.melvarex.radarauto.parsers.garminParser;
import com.blogspot.melvarex.radarauto.services.ActivityService;
import com.blogspot.melvarex.radarauto.services.RadarService;
import com.blogspot.melvarex.radarauto.tasks.CheckDatabaseUpdate;
import com.blogspot.melvarex.radarauto.tasks.DownloadDatabase;
import com.blogspot.melvarex.radarauto.utils.Constants;
import com.blogspot.melvarex.radarauto.utils.Debug;
import com.blogspot.melvarex.radarauto.utils.Utils;
import com.blogspot.melvarex.radarauto.views.HudActivity;
import com.blogspot.melvarex.radarauto.views.TutorialActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.michelelacorte.elasticprogressbar.OptionView;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

/**
 * Main Activity of {@link com.blogspot.melvarex.radarauto} App. It contains the main
 * {@link HomeFragment} initially.
 */

public class MainActivity extends AppCompatActivity implements SettingsFragment.SettingsCallback,
        HomeFragment.HomeCallback, StatsFragment.StatsCallback, TrafficFragment.TrafficCallback,
        CarLocationFragment.CarLocationCallback {
    //Request codes
    public static int SHOW_TUTORIAL_REQUEST = 0;
    /**
     * Request code for the report-sending chooser. onActivityResult shows a thank-you toast only
     * when it returns RESULT_OK. The tutorial code is 0 and the location permission code is 2, so
     * the three codes stay distinct.
     */
    public static int SEND_DEBUG_DATA_REQUEST = 1;
    private String TAG = getClass().getName();
    /**
     * Only the "already in that fragment" log in displayView checks this flag.
     */
    private boolean DEBUG = false;
    public static final String EXTRA_VOICE_REPLY = "extra_voice_reply";
    /**
     * Fragment identifiers used by displayView. Each one is also turned into that fragment's tag,
     * so the home fragment is stored under "0" and traffic under "3". STATS_FRAGMENT has no case
     * in displayView, so asking for it does nothing.
     */
    private final int HOME_FRAGMENT = 0;
    private final int SETTINGS_FRAGMENT = 1;
    private final int STATS_FRAGMENT = 2;
    private final int TRAFFIC_FRAGMENT = 3;
    private final int CARLOCATION_FRAGMENT = 4;
    private final int HELP_FRAGMENT = 5;
    /**
     * Set to true by downloadDatabase. It is cleared by errorDuringDownload or when
     * ParseResultsTask finishes. While it is true, onBackPressed will not leave the activity.
     */
    private boolean mIsUpdatingDatabase = false;
    private RadarDatabase mDbHelper;
    /**
     * Starts at 0. ParseResultsTask writes whatever value this holds to the "lastmodified"
     * preference when parsing ends.
     */
    public long mNewDatabaseDate = 0;
    private CoordinatorLayout mCoordinatorLayout;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private boolean mShowIcon = false;
    private boolean mIsFirstStart;
    private TextToSpeech mTextToSpeech;
    private AudioManager mAudioManager;
    /**
     * These instances are created once in onCreate, and every displayView call reuses them instead
     * of building new fragments.
     */
    private HomeFragment mHomeFragment;
    private SettingsFragment mSettingsFragment;
    private TrafficFragment mTrafficFragment;
    private CarLocationFragment mCarLocationFragment;
    private HelpFragment mHelpFragment;
    /**
     * Request code for the location permission. onRequestPermissionsResult matches on it.
     */
    private final int ACCESS_FINE_LOCATION_REQUEST_CODE = 2;
    private Tracker mGATracker;
    /**
     * The two service intents are built once, so triggerService starts and stops each service with
     * the same intent.
     */
    private Intent mActivityServiceIntent;
    private Intent mRadarServiceIntent;

    /**
     * Method called when activity is started
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView, so the progress bar's static options are already set when
        // the layout is inflated.
        setupElasticProgressView();

        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);

        mHomeFragment = new HomeFragment();
        mSettingsFragment = new SettingsFragment();
        mTrafficFragment = new TrafficFragment();
        mCarLocationFragment = new CarLocationFragment();
        // The help fragment is built from a fixed page address. showHelp only displays it when the
        // device is online.
        mHelpFragment = HelpFragment.newInstance("http://radarapp.example/faq/");

        mActivityServiceIntent = new Intent(this, ActivityService.class);
        mRadarServiceIntent = new Intent(this, RadarService.class);
        // Only the radar service intent carries the START_SERVICE action. The activity service
        // intent has no action.
        mRadarServiceIntent.setAction("START_SERVICE");

        mDbHelper = new RadarDatabase(this);

        SharedPreferences sharedPref = getSharedPreferences("com.blogspot.melvarex.radarauto.MAIN_PREFERENCES", Context.MODE_PRIVATE);
        // The flag defaults to true when it has never been stored, so a fresh install goes to the
        // tutorial.
        boolean isFirstStart = sharedPref.getBoolean("firsttime", true);

        //Side menu
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        //Navigation drawer and ActionBar
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.open_drawer, R.string.close_drawer) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        // syncState makes the toolbar's drawer icon match whether the drawer is open or closed.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        NavigationView navigationView = (NavigationView) findViewById(R.id.navigation_view);
        // Drawer items go through onOptionsItemSelected, so the drawer and any toolbar action
        // share one switch. The drawer closes after each choice, and returning true marks the item
        // as handled.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                onOptionsItemSelected(menuItem);
                mDrawerLayout.closeDrawers();
                return true;
            }
        });

        // The tracker can be null. triggerService checks for that before sending events.
        mGATracker = Utils.getTracker(this);

        // The home fragment is shown before the first-start check, so it sits under the tutorial
        // activity when that opens.
        displayView(HOME_FRAGMENT);

        if (isFirstStart) {
            showTutorial();
        } else {
            // On later starts the tutorial is skipped, and the permission checks and update check
            // run straight away.
            checkIfUpdateIsNeeded();
        }
    }

    /**
     * Gives other code the view that anchors the snackbars. errorDuringDownload uses it.
     */
    public CoordinatorLayout getCoordinatorLayout(){
        return mCoordinatorLayout;
    }

    /**
     * Checks if the beginning it is needed to ask permission for battery optimizations
     * on Build.VERSION >= Build.VERSION_CODES.M. Also asks user permission for accessing Location.
     */
    private void checkDangerousPermissions() {
        // The battery dialog is shown first and the location request is made right after, without
        // waiting for the dialog to be answered, so both can appear together.
        checkBatteryOptimizations();
        boolean hasPermission = Utils.isLocationPermissionGranted(this);
        if (!hasPermission) {
            requestPermissions();
        }
    }

    /**
     * Checks Battery Optimization on Build.VERSION M or higher.
     * Shows alert dialog for asking user permission for disable battery optimization for Radar Auto.
     * @return true if the app is already exempted from battery optimizations.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean checkBatteryOptimizations() {
        // Defaults to true, so devices older than M count as exempted without any check.
        boolean isExempted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = getPackageName();
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                isExempted = false;
                // Only the non-exempt case shows the dialog. The method then returns false at
                // once, without waiting for the user's answer.
                showBatteryOptimizationWarning(packageName);
            }
        }
        return isExempted;
    }

    private void showBatteryOptimizationWarning(String packageName) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        // Setting Dialog Title
        alertDialog.setTitle("Optimización de batería");
        // Setting Dialog Message
        alertDialog.setMessage("Para asegurar el correcto funcionamiento de Radar Auto, debes " +
                "desactivar la optimización de batería para esta aplicación. Ten en cuenta que " +
                "únicamente influye mientras el servicio de detección de radares está activo.");
        // On pressing accept button
        alertDialog.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Accepting opens the system request screen for this package. The intent data is
                // "package:" followed by the package name.
                requestDisableOptimization(packageName);
                dialog.dismiss();
            }
        });
        // on pressing cancel button
        alertDialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // Showing Alert Message
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    private void requestDisableOptimization(String packageName) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + packageName));
        startActivity(intent);
    }

    private void requestPermissions() {
        Log.d(TAG, "Request permissions");
        // Only fine location is requested. The result arrives in onRequestPermissionsResult with
        // code 2.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                ACCESS_FINE_LOCATION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case ACCESS_FINE_LOCATION_REQUEST_CODE:
                // An empty result array counts as a denial, the same as an explicit refusal.
                if (!(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // The indefinite snackbar stays until its action is used. That action asks
                    // again, and a second refusal lands here again and shows the snackbar again.
                    Snackbar snackbar = Snackbar
                            .make(mCoordinatorLayout, "Radar Auto necesita permisos para acceder a tu ubicación", Snackbar.LENGTH_INDEFINITE)
                            .setAction("Dar permisos", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    requestPermissions();
                                }
                            });
                    snackbar.show();
                }
                break;
        }
    }

    private void displayView(int viewNumber) {
        // Stays null for STATS_FRAGMENT or any unknown number. In that case no transaction is made
        // below.
        Fragment fragment = null;
        switch (viewNumber) {
            case HOME_FRAGMENT:
                fragment = mHomeFragment;
                break;
            case SETTINGS_FRAGMENT:
                fragment = mSettingsFragment;
                break;
            case TRAFFIC_FRAGMENT:
                fragment = mTrafficFragment;
                break;
            case CARLOCATION_FRAGMENT:
                fragment = mCarLocationFragment;
                break;
            case HELP_FRAGMENT:
                fragment = mHelpFragment;
                break;
        }
        String fragmentTag = Integer.toString(viewNumber);

        // If the fragment with this tag is already visible, nothing happens. For example, choosing
        // traffic while traffic is showing adds no duplicate back stack entry.
        if (getFragmentManager().findFragmentByTag(fragmentTag) != null && getFragmentManager().findFragmentByTag(fragmentTag).isVisible()) {
            if (DEBUG) Log.d(TAG, "No transition needed. Already in that fragment!");
        } else {
            if (fragment != null) {
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.animator.enter, R.animator.exit, R.animator.pop_enter, R.animator.pop_exit);
                fragmentTransaction.replace(R.id.container_body, fragment, fragmentTag);
                // Home is never put on the back stack. Back from any other fragment therefore
                // returns to home, and back from home leaves the activity.
                if (viewNumber != HOME_FRAGMENT) {
                    fragmentTransaction.addToBackStack(null);
                }
                // commitAllowingStateLoss lets the swap go through even after the state has been
                // saved. executePendingTransactions applies it immediately, so later isVisible
                // checks see the new fragment.
                fragmentTransaction.commitAllowingStateLoss();
                getFragmentManager().executePendingTransactions();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //Register for service status updates
        IntentFilter filter = new IntentFilter();
        filter.addAction("service.changed.BROADCAST_ACTION");
        filter.addAction("location.changed.BROADCAST_ACTION");
        // This registration is paired with the unregisterReceiver call in onPause. Both broadcast
        // actions lead to the same status refresh.
        registerReceiver(mServiceHasChangedListener, filter);
        //HomeFragment is currently visible, so updateStatus
        if (mHomeFragment != null && mHomeFragment.isVisible()) {
            mHomeFragment.updateStatus();
        }
    }

    BroadcastReceiver mServiceHasChangedListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "mServiceHasChangedListener");
            // Each service or location broadcast redraws the home fragment's status.
            mHomeFragment.updateStatus();
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the registration made in onResume.
        unregisterReceiver(mServiceHasChangedListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the engine created by the last testTTS call, if there was one.
        if (mTextToSpeech != null) {
            mTextToSpeech.shutdown();
        }
    }

    /**
     * Called on back button pressed.
     * Takes care of back navigation.
     */
    @Override
    public void onBackPressed() {
        // Any fragment on the back stack is popped first.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            // With an empty back stack, the activity only closes when no database update is
            // running. During an update, back presses are ignored.
            if (!isUpdatingDatabase()) {
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated, so actions reach onOptionsItemSelected through the drawer and the
        // toolbar home button.
        return true;
    }

    /**
     * Invoked whenever an item in the ActionBar Menu is selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // The toolbar's home button behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.hud_mode:
                displayHUD();
                break;
            case R.id.show_stats:
                displayStats();
                break;
            case R.id.traffic_info:
                displayView(TRAFFIC_FRAGMENT);
                break;
            case R.id.car_location:
                displayView(CARLOCATION_FRAGMENT);
                break;
            case R.id.action_settings:
                showSettings();
                break;
            case R.id.show_help:
                showHelp();
                break;
            default:
                // Unknown items go to the superclass, and its result is returned instead of true.
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void showHelp() {
        // Help needs a connection. When offline, only a snackbar is shown.
        if (!Utils.deviceIsConnected(this)) {
            Snackbar.make(mCoordinatorLayout, "Conexión a Internet necesaria", Snackbar.LENGTH_LONG).show();
        } else {
            displayView(HELP_FRAGMENT);
        }
    }

    @Override
    public void launchWeb() {
        // Opens the page with whatever app handles an ACTION_VIEW link.
        String url = "http://radarapp.example/";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    @Override
    public void showSettings() {
        displayView(SETTINGS_FRAGMENT);
    }

    private void displayStats() {
        // Stats open as their own activity, not as a fragment in the container.
        startActivity(new Intent(this, StatsActivity.class));
    }

    @Override
    public void showTutorial() {
        Log.d(TAG, "showTutorial");
        Intent intent = new Intent(this, TutorialActivity.class);
        // The result comes back in onActivityResult with code 0.
        startActivityForResult(intent, SHOW_TUTORIAL_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == SHOW_TUTORIAL_REQUEST) {
            // The first-time flag is cleared only on RESULT_OK, so declining means the tutorial
            // shows again on the next launch.
            if (resultCode == RESULT_OK) {
                //Tutorial has been completed and accepted, set to false
                SharedPreferences sharedPref = getSharedPreferences("com.blogspot.melvarex.radarauto.MAIN_PREFERENCES", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("firsttime", false);
                editor.commit();

                // Continues with the same checks that onCreate runs on later starts.
                checkIfUpdateIsNeeded();
            } else {
                // Leaving the tutorial without accepting closes the activity.
                finish();
            }
        }
        if (requestCode == SEND_DEBUG_DATA_REQUEST) {
            if (resultCode == RESULT_OK) {
                Toast.makeText(this, "Gracias por tu colaboración", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void setABTitle(String titleToSet, boolean showIcon) {
        // Sets the title only when an action bar exists. The showIcon argument does not affect
        // anything here.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(titleToSet);
        }
    }


    /**
     * @param serviceTag int. 0 is for ActivityService and 1 for RadarService
     * @param onOrOff    Boolean. True for on, false for off.
     */
    @Override
    public void triggerService(int serviceTag, boolean onOrOff) {
        Intent intent = null;
        String serviceTagName = "";
        // Only these two tags map to services. Any other tag still sends an analytics event with an
        // empty label, but starts or stops nothing.
        switch (serviceTag) {
            case Constants.ACTIVITY_DETECTION_SERVICE_ID:
                intent = mActivityServiceIntent;
                serviceTagName = "ACTIVITY_DETECTION_SERVICE_ID";
                break;
            case Constants.RADAR_SERVICE_ID:
                intent = mRadarServiceIntent;
                serviceTagName = "RADAR_SERVICE_ID";
                break;
        }
        // The analytics event is sent before the start or stop, for every call, including unknown
        // tags.
        if (mGATracker != null) {
            mGATracker.send(new HitBuilders.EventBuilder()
                    .setCategory("triggerService")
                    .setLabel(serviceTagName)
                    .setAction(onOrOff ? "Enable service" : "Disable service")
                    .build());
        }
        if (intent != null) {
            if (onOrOff) {
                // Each start and stop is appended to a log file before the service call is made.
                Debug.saveLog(this, "motionlogs_filtered.txt", "MainActivity. StartService: " + serviceTagName);
                startService(intent);
            } else {
                Debug.saveLog(this, "motionlogs_filtered.txt", "MainActivity. StopService: " + serviceTagName);
                stopService(intent);
            }
        }
    }

    /**
     * AsyncTask instance is used to download and extract a new database to internal storage when needed
     */

    public void downloadDatabase() {
        // When offline nothing happens, and the update flag stays false.
        if (Utils.deviceIsConnected(this)) {
            Log.d(TAG, "downloadDatabase");
            // The flag is set before the task starts, so back presses are blocked from this point
            // on.
            mIsUpdatingDatabase = true;
            new
                    DownloadDatabase().execute(this);
        }
    }

    /**
     * Called when a download fails. It clears the update flag and tells the home fragment the
     * update ended with an error; the second argument is true here, unlike the success path.
     */
    public void errorDuringDownload() {
        Snackbar.make(getCoordinatorLayout(), "Error al descargar la base de datos", Snackbar.LENGTH_LONG).show();
        mIsUpdatingDatabase = false;
        if (mHomeFragment != null && mHomeFragment.isAdded()) {
            mHomeFragment.updatingDatabase(false, true);
        }
    }

    /**
     * Parses all the files fully extracted to internal storage and adds them to radar database
     */
    public void updateDatabase() {
        Log.d(TAG, "updateDatabase");
        // Parsing runs in ParseResultsTask, off the main thread, and reports its progress to the
        // home fragment.
        new ParseResultsTask().execute(this);
    }

    private void checkIfUpdateIsNeeded() {
        // The permission checks run first, even when the device is offline. Only the update check
        // needs a connection.
        checkDangerousPermissions();
        Log.d(TAG, "checkIfUpdateIsNeeded");
        if (Utils.deviceIsConnected(this)) {
            new CheckDatabaseUpdate().execute(this);
        }
    }

    private void displayHUD() {
        int countCloser = 7;
        int iterationCount = 10;
        // Logs a value computed from two local numbers. It does not affect what follows.
        Log.d(TAG, "Value: " + ((double) countCloser / iterationCount) * 100);
        // The HUD opens only while the radar service reports itself enabled. Otherwise a snackbar
        // offers to switch it on through the home fragment.
        if (RadarService.ENABLED) {
            startActivity(new Intent(this, HudActivity.class));
        } else {
            Snackbar snackbar = Snackbar
                    .make(mCoordinatorLayout, "Es necesario activar los avisos de radares primero", Snackbar.LENGTH_LONG)
                    .setAction("Activar", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mHomeFragment.handleManualChange();
                        }
                    });
            snackbar.show();
        }
    }

    @Override
    public RadarDatabase getDbHelper() {
        return mDbHelper;
    }

    @Override
    public boolean isUpdatingDatabase() {
        return mIsUpdatingDatabase;
    }

    @Override
    public Tracker getActiveTracker() {
        return mGATracker;
    }

    @Override
    public void sendDebugReport() {

        File waivedRadarsFile;
        // The report file lives in the app's internal files directory.
        String filePath = this.getFilesDir() + "/waivedradars.txt";
        Log.d(TAG, "waivedRadars: " + filePath);
        waivedRadarsFile = new File(filePath);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"reports@radarapp.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "[RADARAUTO] Reporte waivedradars.txt");
        intent.putExtra(Intent.EXTRA_TEXT, "Reporte adjunto");

        Uri uri;

        // The authority string must match a FileProvider declared in the manifest, or
        // getUriForFile throws IllegalArgumentException.
        uri = FileProvider.getUriForFile(this, "com.blogspot.melvarex.radarauto.fileprovider", waivedRadarsFile);
        // Lets the app that receives the intent read the file through the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Started with request code 1, so onActivityResult can thank the user on RESULT_OK.
        startActivityForResult(intent, SEND_DEBUG_DATA_REQUEST);
    }

    private void setupElasticProgressView() {
        // These are static settings on the progress bar library, so they apply to every OptionView
        // the app creates.
        OptionView.noBackground = true;
        OptionView.noIntro = false;
        OptionView.setColorProgressBar(R.color.progressBarDarker);
        OptionView.setColorCloud(R.color.colorAccent);
        OptionView.setColorProgressBarText(R.color.textColorPrimary);
        OptionView.setColorProgressBarInProgress(R.color.colorPrimary);
    }

    @Override
    public void testTTS() {
        // Each test binds a new engine, so the previous one is released first.
        if (mTextToSpeech != null) {
            // Shutting down the old engine first stops repeated tests from leaving engines bound.
            mTextToSpeech.shutdown();
        }
        // Setup is asynchronous. Everything after construction happens in onInit, once the engine
        // reports its status.
        mTextToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(final int status) {
                String message = "Init mTextToSpeech " + status;
                Log.d(TAG, message);
                // Any status other than ERROR is treated as usable. The engine's language is set
                // to the device's default locale.
                if (status != TextToSpeech.ERROR) {
                    Log.d(TAG, "status != error");
                    mTextToSpeech.setLanguage(Locale.getDefault());

                    mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                    Log.d(TAG, ". isBluetoothA2dpOn: " + mAudioManager.isBluetoothA2dpOn() + ". isBluetoothScoOn: " + mAudioManager.isBluetoothScoOn() + ". isBluetoothScoAvailableOffCall: " + mAudioManager.isBluetoothScoAvailableOffCall());
                    // The Bluetooth path is taken only when A2DP audio is on and SCO can be used
                    // outside a call. Otherwise the phrase is spoken normally.
                    if (mAudioManager.isBluetoothA2dpOn() && mAudioManager.isBluetoothScoAvailableOffCall()) {
                        IntentFilter filter = new IntentFilter();
                        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
                        // Registered here and unregistered in stopBluetoothSco, which runs once
                        // the second utterance is done.
                        registerReceiver(mScoListener, filter);
                        // Order of steps: reset to normal mode, turn SCO on, start the SCO link,
                        // then switch to in-call mode for voice routing.
                        mAudioManager.setMode(AudioManager.MODE_NORMAL);
                        mAudioManager.setBluetoothScoOn(true);
                        mAudioManager.startBluetoothSco();
                        mAudioManager.setMode(AudioManager.MODE_IN_CALL);
                        Log.d(TAG, "startBluetoothSco");
                        Handler handler = new Handler();
                        // playTTS runs 1000 ms after SCO is started.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                playTTS();
                            }
                        }, 1000);
                    } else {
                        // The plain path passes no utterance id, so onDone never triggers the SCO
                        // teardown here.
                        mTextToSpeech.speak("Esto es una prueba", TextToSpeech.QUEUE_FLUSH, null);
                    }
                }
            }
        });
    }

    private void playTTS() {
        // The listener is set before speaking, so it sees both utterances queued below.
        mTextToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                Log.d(TAG, "DONE! " + utteranceId);
                // Only the second utterance's id starts the teardown, so SCO stays up until the
                // last phrase has been spoken.
                if (utteranceId.equals("messageID2")) {
                    stopBluetoothSco();
                }
            }

            @Override
            public void onError(String utteranceId) {
            }
        });

        final HashMap<String, String> hashAlarm = new HashMap<>();
        // The voice-call stream is used so the speech follows the SCO route set up in testTTS.
        hashAlarm.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_VOICE_CALL));
        hashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "messageID");
        // The first phrase flushes the queue. The second is added after it, and by then the map
        // holds the id "messageID2".
        mTextToSpeech.speak("Aviso", TextToSpeech.QUEUE_FLUSH, hashAlarm);

        hashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "messageID2");
        mTextToSpeech.speak("Esto es una prueba por Bluetooth", TextToSpeech.QUEUE_ADD, hashAlarm);
    }


    private void stopBluetoothSco() {
        // The main looper is used, so the teardown runs on the main thread whatever thread onDone
        // was called on.
        Handler handler = new Handler(Looper.getMainLooper());
        // The SCO link and the audio mode are reset 3000 ms later, but the receiver below is
        // unregistered right away.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Stopping bluetoothSco");
                mAudioManager.setBluetoothScoOn(false);
                mAudioManager.stopBluetoothSco();
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
            }
        }, 3000);
        if (mScoListener != null) {
            MainActivity.this.unregisterReceiver(mScoListener);
        }
    }

    private BroadcastReceiver mScoListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Logs the SCO state extra, or -1 when the intent does not carry it.
            Log.d(TAG, "onReceive. Intent: " + intent.getAction() + ". Extra: " + intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1));
            if (intent.getAction().equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
                Log.d(TAG, "SCO_AUDIO_STATE_CONNECTING");
            }
        }
    };

    /**
     * Parses the extracted radar files into the database in the background. It reports progress to
     * the home fragment and stores the new database date when it finishes.
     */
    private class ParseResultsTask extends AsyncTask<Context, Integer, Integer> {

        @Override
        protected Integer doInBackground(Context... context) {

            // Reports 0 first, so the home fragment switches to its loading state before the first
            // file is parsed.
            publishProgress(0);
            // The parser environment is set up before any parseFile call.
            garminParser.initEnvironment(context[0]);
            int progressCount = 0;

            // Each fixed-radar file name is the prefix plus the region suffix plus the extension.
            // Progress goes up by 5 per file, so the third file reports 15.
            for (String auxRegion : ParserConstants.FIXED_SUFFIX) {
                garminParser.parseFile(ParserConstants.FIXED_PREFIX +
                        auxRegion + ParserConstants.EXTENSION, auxRegion, "fixed");
                progressCount++;
                publishProgress(5 * progressCount);
            }

            // The count carries on from the fixed files. For example, with 4 fixed regions, the
            // first mobile file reports 25.
            for (String auxRegion : ParserConstants.MOBILE_SUFFIX) {
                garminParser.parseFile(ParserConstants.MOBILE_PREFIX +
                        auxRegion + ParserConstants.EXTENSION, auxRegion, "mobile");
                progressCount++;
                publishProgress(5 * progressCount);
            }

            // The light-traffic file has no region part. After it, progress jumps straight to 100.
            garminParser.parseFile(ParserConstants.LIGHT_TRAFFIC_PREFIX +
                    ParserConstants.EXTENSION, "", "light");
            publishProgress(100);
            return 0;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            Log.d(TAG, "onProgressUpdate: " + values[0]);
            // Updates only reach the fragment while it is attached. Each update also puts the
            // fragment back into its updating state.
            if (mHomeFragment != null && mHomeFragment.isAdded()) {
                mHomeFragment.updatingDatabase(true, false);
                mHomeFragment.setLoadingBarProgress(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            Log.d(TAG, "Finished parsing");
            // Uses the DATABASE_PREFERENCES file, which is separate from the MAIN_PREFERENCES file
            // that holds the first-time flag.
            SharedPreferences sharedPref = getSharedPreferences("com.blogspot.melvarex.radarauto.DATABASE_PREFERENCES", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putLong("lastmodified", mNewDatabaseDate);
            editor.commit();

            // Clearing the flag lets the back button close the activity again. The fragment is
            // then told the update finished without error.
            mIsUpdatingDatabase = false;
            if (mHomeFragment != null && mHomeFragment.isAdded()) {
                mHomeFragment.updatingDatabase(false, false);
            }
        }
    }
}
