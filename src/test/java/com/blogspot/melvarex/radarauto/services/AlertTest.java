/*
 * Drives the alert path end to end under Robolectric. prepareDevice enables GPS, grants location
 * permission and the battery exemption, and puts a single fixed 50 km/h radar in RadarDatabase;
 * startRadarService then starts RadarService, and simulated positions due south of the radar feed
 * its location listener. A geofence broadcast to AlertReceiver asks for ViewRadarService, which
 * the test must build itself from the recorded intent. Further positions then drive that service's
 * alert screen, notification, speech, sound or floating view, and its decisions to stop.
 */
package com.blogspot.melvarex.radarauto.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.blogspot.melvarex.radarauto.R;
import com.blogspot.melvarex.radarauto.databases.RadarDatabase;
import com.blogspot.melvarex.radarauto.models.TrafficInfo;
import com.blogspot.melvarex.radarauto.utils.Constants;
import com.blogspot.melvarex.radarauto.views.AlertView;
import com.blogspot.melvarex.radarauto.views.AlertViewActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** J5: geofence dwell → AlertReceiver → ViewRadarService → alert screen, and what stops it. */
@RunWith(RobolectricTestRunner.class)
public class AlertTest {
    // The only radar in the table: fixed, limit 50.
    public static final double LAT = 40.4665, LON = -3.6890;
    /**
     * Milliseconds of the last simulated position; it is static and only ever increased, so each
     * new position is one second later than any before it.
     */
    private static long time = 1_000_000;

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<RadarService> radar;
    private ServiceController<ViewRadarService> view;
    /**
     * Whole metres between the radar and the last position of approach(), the distance the alert
     * is expected to show.
     */
    private int shownAt;

    /** GPS on, permission, battery exemption, one radar in the table. */
    public static void prepareDevice() {
        Application app = RuntimeEnvironment.getApplication();
        // ENABLED is a static flag that the service sets on start and clears on destroy, as
        // RadarServiceTest asserts; clearing it here keeps an earlier run's value out of this
        // start.
        RadarService.ENABLED = false;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // The row is given as longitude, latitude, description, the field order of the CSV lines,
        // with limit and type as separate strings; the dwell test expects its id to be 1.
        new RadarDatabase(app).addRadarToDatabase(new String[]{"" + LON, "" + LAT,
                "Radar fijo Madrid Castellana Plaza Castilla A 50 km/h"}, "50", "fixed");
    }

    public static ServiceController<RadarService> startRadarService() {
        prepareDevice();
        Application app = RuntimeEnvironment.getApplication();
        // startCommand(0, 1) delivers the START_SERVICE intent with no flags and start id 1.
        return Robolectric.buildService(RadarService.class,
                new Intent(app, RadarService.class).setAction(RadarService.START_SERVICE)).create().startCommand(0, 1);
    }

    /** A GPS fix the given metres south of the radar, one second after the last; returns it. */
    public static Location fix(double metresSouth, float speedMs) {
        Location radar = new Location("own"), north = new Location("own");
        radar.setLatitude(LAT);
        radar.setLongitude(LON);
        north.setLatitude(LAT + 0.01);
        north.setLongitude(LON);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        // Degrees per metre come from measuring 0.01° of latitude at the radar with distanceTo,
        // about 1,110 m, so 640 m south lowers the latitude by about 0.0058°.
        l.setLatitude(LAT - metresSouth * 0.01 / radar.distanceTo(north));
        l.setLongitude(LON);
        l.setAccuracy(5);
        // Speed is in m/s: 20 gives the 72 km/h and 10 the 36 km/h that the screen assertions
        // expect.
        l.setSpeed(speedMs);
        time += 1000;
        l.setTime(time);
        // The elapsed-realtime clock is set from the same counter, so both timestamps of a
        // position advance together.
        l.setElapsedRealtimeNanos(time * 1_000_000L);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        // Idling the main looper delivers the simulated position to the listeners before the
        // helper returns.
        shadowOf(Looper.getMainLooper()).idle();
        return l;
    }

    private static int metres(Location l) {
        Location radar = new Location("own");
        radar.setLatitude(LAT);
        radar.setLongitude(LON);
        // Truncated to whole metres, matching the number that the alert text is expected to start
        // with.
        return (int) l.distanceTo(radar);
    }

    @Before
    public void setUp() {
        radar = startRadarService();
        // Directional alerts stay off unless a test turns them on, so the closer-ratio rules
        // decide whether an alert shows.
        setting("enable_directional_alerts", false);
        // The HTTPS directions query gets no answer here: a closed local port fails it at once.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "1");
    }

    @After
    public void tearDown() {
        // The alert service is destroyed before the radar service; view stays null in tests that
        // never start one.
        if (view != null) view.destroy();
        radar.destroy();
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    private void setting(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
    }

    private void transition(int transition) {
        // The transition names the most recently registered geofence, so a position must already
        // have been simulated for geofences to exist; an empty list fails at get.
        List<Geofence> fences = LocationServices.GeofencingApi.getRegisteredGeofences();
        // These are the extras GeofencingEvent reads the transition and the triggering request ids
        // from.
        app.sendBroadcast(new Intent("radar.detected.BROADCAST_ACTION")
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putExtra(GeofencingEvent.EXTRA_REQUEST_IDS, new String[]{fences.get(fences.size() - 1).getRequestId()}));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drives towards the radar, dwells in its geofence, starts the alert service, then 3 closer fixes. */
    private Intent approach() {
        // Any earlier alert service is destroyed first, so a test can call approach several times
        // with only one alert service alive.
        if (view != null) view.destroy();
        fix(640, 20);
        fix(620, 20);
        // Two approaching positions, 20 m apart, come before the dwell.
        transition(Geofence.GEOFENCE_TRANSITION_DWELL);
        // Robolectric only records startService calls, so the recorded intent is built into a
        // running service here by hand.
        Intent started = shadowOf(app).getNextStartedService();
        view = Robolectric.buildService(ViewRadarService.class, started).create().startCommand(0, 1);
        fix(600, 20);
        fix(580, 20);
        // Three more approaching positions follow; the alert screen is expected to have been
        // started once they have arrived.
        shownAt = metres(fix(560, 20));
        return started;
    }

    private AlertViewActivity alertScreen() {
        // Robolectric records started activities without launching them; the intent must name
        // AlertViewActivity, and setup takes the activity from create through resume.
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(AlertViewActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(AlertViewActivity.class, i).setup().get();
    }

    private boolean stopped() {
        // True once the alert service has called stopSelf; the service object remains until
        // destroyed.
        return shadowOf(view.get()).isStoppedBySelf();
    }

    private void assertScreen(AlertViewActivity a, int metres, String speed, int color) {
        // The distance text is the whole metres followed by "metros Radar fijo", and the speed
        // colour is compared as a resolved colour value.
        assertEquals(metres + " metros Radar fijo", ((TextView) a.findViewById(R.id.distance)).getText().toString());
        TextView s = (TextView) a.findViewById(R.id.current_speed);
        assertEquals(speed, s.getText().toString());
        assertEquals(app.getColor(color), s.getCurrentTextColor());
    }

    @Test
    public void dwellShowsAlertScreenNotificationVoiceAndSound() {
        setting("enable_sound_alert", true);
        // The raw alert sound is registered with a 1000 ms duration and no preparation delay,
        // which ShadowMediaPlayer needs before it can play that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.highspeed_alert),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every player created from here on is collected, so the sound checks can look at its
        // source and state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        Intent started = approach();
        assertEquals(ViewRadarService.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra(Constants.KEY_ID, 0));
        assertEquals(50, started.getDoubleExtra(Constants.KEY_LIMIT, 0), 0);
        assertEquals(LAT, started.getDoubleExtra(Constants.KEY_LATITUDE, 0), 1e-9);
        assertEquals(LON, started.getDoubleExtra(Constants.KEY_LONGITUDE, 0), 1e-9);
        assertEquals("fixed", started.getStringExtra(Constants.KEY_TYPE));
        assertTrue(started.getStringExtra(Constants.KEY_DESCRIPTION).startsWith("Radar fijo Madrid"));

        AlertViewActivity a = alertScreen();
        // 20 m/s is 72 km/h, above the 50 limit, so the speed shows in red.
        assertScreen(a, shownAt, "72 km/h", R.color.hudRed);
        assertEquals(R.drawable.limit_50, shadowOf(((ImageView) a.findViewById(R.id.limit_signal)).getDrawable()).getCreatedFromResId());
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("ATENCIÓN", shadowOf(n).getContentTitle().toString());
        assertEquals("Radar fijo", shadowOf(n).getContentText().toString());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow does not initialise the engine on its own, so the init listener is called
        // with SUCCESS by hand before the speech is checked.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // From "Radar fijo Madrid Castellana Plaza Castilla A 50 km/h" the spoken text keeps the
        // type, the limit, "Plaza Castilla" and the ascending direction that "A" gives.
        assertEquals("Radar fijo. Límite 50. Plaza Castilla Sentido Ascendente", shadowOf(tts).getLastSpokenText());

        // Later fixes update the screen: below the limit in green, no sound far from the radar.
        assertScreen(a, metres(fix(550, 10)), "36 km/h", R.color.hudGreen);
        assertTrue(players.stream().noneMatch(p -> p.getSourceResId() == R.raw.highspeed_alert));
        // Above the limit within Utils.getDistanceAlertHighSpeed(50) = 138 m the sound plays.
        assertScreen(a, metres(fix(130, 20)), "72 km/h", R.color.hudRed);
        assertTrue(players.stream().anyMatch(p -> p.getSourceResId() == R.raw.highspeed_alert
                && p.getState() == ShadowMediaPlayer.State.STARTED));
    }

    @Test
    public void exitBroadcastCancelsNotificationClosesScreenAndStops() {
        approach();
        AlertViewActivity a = alertScreen();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(1));
        // An exit transition for the radar's geofence cancels notification 1 and makes the service
        // stop itself.
        transition(Geofence.GEOFENCE_TRANSITION_EXIT);
        assertNull(shadowOf(nm).getNotification(1));
        assertTrue(stopped());
        // The screen is checked as finishing after the service is destroyed and the looper idled;
        // clearing view keeps tearDown from destroying it a second time.
        view.destroy();
        view = null;
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void closerRatioMovingAwayPassingAndBackStop() {
        // Closer ratio under 50 %: three samples that get no closer stop it before any alert.
        fix(640, 20);
        // Only one position precedes this dwell, so the service is built directly rather than
        // through approach.
        transition(Geofence.GEOFENCE_TRANSITION_DWELL);
        view = Robolectric.buildService(ViewRadarService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        for (int m : new int[]{660, 680, 700}) fix(m, 20);
        assertTrue(stopped());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Moving away: more than three farther samples while shown (closer ratio stays 60 %).
        approach();
        // The first three positions are closer and the next three farther; three farther samples
        // keep it running, and the fourth, at 580 m, stops it.
        for (int m : new int[]{540, 520, 500, 520, 540, 560}) fix(m, 20);
        assertFalse(stopped());
        fix(580, 20);
        assertTrue(stopped());
        // Passing within 50 m of the radar.
        approach();
        // 40 m is inside the 50 m passing distance, so one position is enough.
        fix(40, 20);
        assertTrue(stopped());
        // Back on the alert screen asks the service to stop.
        approach();
        AlertViewActivity a = alertScreen();
        assertFalse(stopped());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(stopped());
    }

    @Test
    public void floatingAlertOverMapsNavigation() {
        // Floating alerts are switched on, overlays are allowed and the activity manager reports a
        // running navigation service under that package.
        setting("enable_floating_alerts", true);
        ShadowSettings.setCanDrawOverlays(true);
        ActivityManager.RunningServiceInfo maps = new ActivityManager.RunningServiceInfo();
        maps.process = "com.google.android.apps.maps";
        maps.service = new ComponentName(maps.process, "com.google.android.apps.gmm.navigation.NavigationService");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(maps));

        // With all three in place, the start intent asks for a floating alert and no activity is
        // started; the AlertView goes into the alert service's window manager instead.
        assertTrue(approach().getBooleanExtra(Constants.KEY_FLOATING, false));
        assertNull(shadowOf(app).getNextStartedActivity());
        WindowManager wm = (WindowManager) view.get().getSystemService(Context.WINDOW_SERVICE);
        // The shadow window manager lists the views added to it; the first AlertView among them is
        // the floating alert.
        AlertView floating = (AlertView) ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().stream().filter(v -> v instanceof AlertView).findFirst().get();
        assertEquals(shownAt + " metros Radar fijo", floating.getDistance().getText().toString());
    }

    @Test
    public void viewBuildsWithoutHostService() {
        // As a layout inflates it: a context and attributes, no host service.
        assertNotNull(new AlertView(app, null).findViewById(R.id.limit_signal));
    }

    @Test
    public void directionalAlertsFollowTheRouteToTheRadar() {
        setting("enable_directional_alerts", true);
        List<Runnable> queries = new ArrayList<>();
        // AsyncTasks go into this list instead of running, so each route query stays pending until
        // the test runs it.
        ShadowPausedAsyncTask.overrideExecutor(queries::add);
        // A route shorter than getTimeLimit (560 m at 50 km/h + 20 s: about 60 s) lets the alert show.
        approach();
        // approach queues exactly one route query and withholds the screen while that query is
        // pending.
        assertEquals(1, queries.size());
        assertNull(shadowOf(app).getNextStartedActivity());
        // The route answer is posted straight to the service with status OK, and the next position
        // then brings up the screen.
        view.get().postTrafficInfo(route(30), Constants.OK, true);
        fix(540, 20);
        alertScreen();
        // A longer one stops the service.
        approach();
        view.get().postTrafficInfo(route(600), Constants.OK, true);
        // A 600 s route is far over the roughly 60 s limit, so the service stops.
        assertTrue(stopped());
        // No answer turns directional alerts off: the closer ratio decides again.
        approach();
        // The latest query is this approach's; running it sends the request through the proxy to
        // port 1, which refuses it, and the failure is posted back on the main looper.
        queries.get(queries.size() - 1).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        fix(540, 20);
        alertScreen();
    }

    private static ArrayList<TrafficInfo> route(int seconds) {
        // A single TrafficInfo with only its duration set, wrapped in the ArrayList that
        // postTrafficInfo is given.
        TrafficInfo ti = new TrafficInfo();
        ti.setDurationSeconds(seconds);
        return new ArrayList<>(Collections.singletonList(ti));
    }
}
