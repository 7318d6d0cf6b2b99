/*
 * Starts RadarService through a Robolectric ServiceController after setUp has reset its statics,
 * enabled GPS, granted location permission and the battery exemption, and loaded the data set into
 * RadarDatabase with garminParser. Simulated positions enter through the shadow LocationManager.
 * The tests read the trip back from RadarService's static getters, from the STATS preferences
 * written when the service is destroyed, from registered geofences, and from notifications,
 * dialogs and toasts. Restarts within one test first clear ENABLED or every static, because static
 * state outlives a destroyed service.
 */
package com.blogspot.melvarex.radarauto.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.blogspot.melvarex.radarauto.databases.RadarDatabase;
import com.blogspot.melvarex.radarauto.models.Radar;
import com.blogspot.melvarex.radarauto.parsers.garminParser;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RadarServiceTest {
    /**
     * Name of the preferences file holding trip totals, last-trip values and the car position.
     */
    private static final String STATS = "com.blogspot.melvarex.radarauto.STATS_PREFERENCES";
    private Application app;
    private LocationManager lm;
    private ServiceController<RadarService> svc;
    private StandInServer server;
    /**
     * Seconds counter for positions; each one lands two seconds after the previous.
     */
    private int seconds = 1;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resetStatics();
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        File dir = new File(app.getFilesDir(), "garminvelocidad");
        dir.mkdirs();
        for (File f : new File("stubs/standin/data/garminvelocidad").listFiles()) {
            Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
        }
        // parseAll fills the table from the copied files: 68 rows, as GarminParserTest counts
        // them.
        garminParser.parseAll(app);
    }

    @After
    public void tearDown() {
        if (svc != null) svc.destroy();
        if (server != null) server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private static void resetStatics() throws Exception {
        // Static fields keep their values after a service is destroyed, so every non-final static
        // of RadarService is set back to 0, false or null by reflection.
        for (Field f : RadarService.class.getDeclaredFields()) {
            int m = f.getModifiers();
            if (Modifier.isStatic(m) && !Modifier.isFinal(m)) {
                f.setAccessible(true);
                Class<?> t = f.getType();
                f.set(null, t == double.class ? 0d : t == float.class ? 0f : t == boolean.class ? false : null);
            }
        }
    }

    private ServiceController<RadarService> start(Boolean saveCarPosition) {
        Intent i = new Intent(app, RadarService.class).setAction(RadarService.START_SERVICE);
        // A null argument sends no savecarposition extra at all; true or false is sent as that
        // extra.
        if (saveCarPosition != null) i.putExtra("savecarposition", saveCarPosition);
        // Kept in svc so tearDown destroys whatever is still running.
        return svc = Robolectric.buildService(RadarService.class, i).create().startCommand(0, 1);
    }

    private void stop() {
        svc.destroy();
        svc = null;
    }

    private Location fix(double lat, double lon, float speedMs, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setSpeed(speedMs);
        l.setAccuracy(accuracy);
        seconds += 2;
        // Wall time is a fixed epoch offset plus the counter, and elapsed realtime uses the same
        // seconds, so both clocks step by 2 s.
        l.setTime(1_700_000_000_000L + seconds * 1000L);
        l.setElapsedRealtimeNanos(seconds * 1_000_000_000L);
        shadowOf(lm).simulateLocation(l);
        // Idling runs the location listeners and any broadcasts they send before the helper
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
        return l;
    }

    private int broadcasts(String action) {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Counts every broadcast with that action sent so far, including those from earlier
            // steps of the same test.
            if (action.equals(i.getAction())) n++;
        }
        return n;
    }

    private List<String> notificationTitles(String prefix) {
        List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            CharSequence t = n.extras.getCharSequence(Notification.EXTRA_TITLE);
            if (t != null && t.toString().startsWith(prefix)) titles.add(t.toString());
        }
        return titles;
    }

    private String dialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void tracksTripAndStoresStatsAndParkingOnStop() {
        RadarService s = start(null).get();
        // The foreground notification posted on start carries the app name and the driving text.
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("Radar Auto", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Vas en coche. Se avisará de radares", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(RadarService.ENABLED);
        assertEquals(1, broadcasts("service.changed.BROADCAST_ACTION"));

        Location a = fix(40.40, -3.70, 10, 5);
        Location b = fix(40.41, -3.70, 20, 5);
        // Speeds are 36, 72 and 0 km/h, and the third position repeats b, so the distance is only
        // a to b, the maximum is 72, the mean is (36 + 72 + 0) / 3 = 36, and the current speed is
        // the last one, 0.
        fix(40.41, -3.70, 0, 5);
        assertEquals(3, broadcasts("location.changed.BROADCAST_ACTION"));
        assertEquals(0, RadarService.getCurrentSpeed(), 0.01);
        assertEquals(a.distanceTo(b), RadarService.getTotalDistance(), 0.01);
        assertEquals(72, RadarService.getMaxSpeed(), 0.01);
        assertEquals(36, RadarService.getMediaSpeed(), 0.01);

        // Destroying the service clears ENABLED and writes the trip to STATS: distances as the int
        // part of distanceTo's metres, speeds as whole km/h, and the last position, where the car
        // stood still, as the car position.
        stop();
        assertEquals(false, RadarService.ENABLED);
        SharedPreferences st = app.getSharedPreferences(STATS, Context.MODE_PRIVATE);
        assertEquals((int) a.distanceTo(b), st.getInt("lttotalkm", -1));
        assertEquals(72, st.getInt("ltmaxspeed", -1));
        assertEquals(36, st.getInt("ltmediaspeed", -1));
        assertEquals(36, st.getInt("mediaspeed", -1));
        assertEquals((int) a.distanceTo(b), st.getInt("totalkm", -1));
        assertEquals(72, st.getInt("maxspeed", -1));
        assertEquals(40.41f, st.getFloat("carpositionlatitude", 0), 1e-5);
        assertEquals(-3.70f, st.getFloat("carpositionlongitude", 0), 1e-5);

        // The next trip starts anew: its last-trip values are its own, and totals add it once.
        start(null);
        // A single position at 5 m/s gives no distance and a maximum of 18 km/h, so the totals
        // stay at the first trip's values.
        fix(40.42, -3.70, 5, 5);
        stop();
        assertEquals(0, st.getInt("lttotalkm", -1));
        assertEquals(18, st.getInt("ltmaxspeed", -1));
        assertEquals((int) a.distanceTo(b), st.getInt("totalkm", -1));
    }

    @Test
    public void filtersInaccurateFixesAndImplausibleSpeeds() {
        // An emptied setting is its default, 15 m.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("accuracy", "").commit();
        start(null);
        fix(40.40, -3.70, 10, 5);
        fix(40.50, -3.70, 0, 16); // less accurate than the 15 m setting
        // The dropped position changes nothing: the speed is still the first one, no distance is
        // added and no broadcast is sent for it.
        assertEquals(36, RadarService.getCurrentSpeed(), 0.01);
        assertEquals(0, RadarService.getTotalDistance(), 0.01);
        assertEquals(1, broadcasts("location.changed.BROADCAST_ACTION"));

        fix(40.40, -3.70, 75, 5); // 270 km/h > 250
        fix(40.40, -3.70, 25, 5); // 90 km/h
        fix(40.40, -3.70, 42, 5); // 151.2 km/h, 1.68 times 90
        fix(40.40, -3.70, 40, 5); // 144 km/h
        // 144 km/h is 1.6 times 90 and is kept, while 151.2 at 1.68 times is dropped, so the
        // maximum is 144 and the mean counts only the three kept speeds: (36 + 90 + 144) / 3 = 90.
        assertEquals(144, RadarService.getMaxSpeed(), 0.01);
        assertEquals((36 + 90 + 144) / 3.0, RadarService.getMediaSpeed(), 0.01);
    }

    @Test
    public void firstFixRegistersGeofencesForNearestActiveRadars() {
        // Light radars are left out of the active types, so only fixed and mobile rows are
        // candidates.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet("active_radars", new HashSet<>(Arrays.asList("fixed", "mobile"))).commit();
        start(null);
        final Location here = fix(40.4168, -3.7038, 10, 5);

        List<Radar> candidates = new ArrayList<>();
        for (Radar r : new RadarDatabase(app).getAllRadars()) {
            if (!r.getType().equals("light")) candidates.add(r);
        }
        // The expected ids are the 50 candidates nearest the first position, by straight-line
        // distanceTo.
        candidates.sort((r1, r2) -> Float.compare(distance(here, r1), distance(here, r2)));
        Set<String> expected = new HashSet<>();
        for (Radar r : candidates.subList(0, 50)) expected.add(String.valueOf(r.getId()));

        List<Geofence> fences = LocationServices.GeofencingApi.getRegisteredGeofences();
        // Exactly 50 geofences are registered, each with an 1100 m radius and the radar's table id
        // as its request id.
        assertEquals(50, fences.size());
        Set<String> ids = new HashSet<>();
        for (Geofence g : fences) {
            ids.add(g.getRequestId());
            assertEquals(1100f, g.getRadius(), 0);
        }
        assertEquals(expected, ids);
    }

    private static float distance(Location from, Radar r) {
        // The provider name is empty; only the coordinates matter to distanceTo.
        Location l = new Location("");
        l.setLatitude(r.getLatitude());
        l.setLongitude(r.getLongitude());
        return from.distanceTo(l);
    }

    @Test
    public void firstFixPostsFastestRouteHomeAndToWork() throws Exception {
        // Port 0 lets the server take any free port; it answers from the data directory, and the
        // HTTP proxy properties route the service's requests to it.
        server = StandInServer.start(0, new File("stubs/standin/data"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // Home and work coordinates make the first position lead to a route request for each.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("home_coordinates", "40.48,-3.70").putString("work_coordinates", "40.35,-3.70")
                .putBoolean("enable_work_weekend", true).commit();
        start(null);
        fix(40.4168, -3.7038, 10, 5);
        // Route answers arrive from another thread, so the loop waits up to 50 × 100 ms, idling
        // the main looper each time, until both notifications are posted.
        for (int i = 0; i < 50 && notificationTitles("Ruta más rápida: ").size() < 2; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> titles = notificationTitles("Ruta más rápida: ");
        assertEquals(2, titles.size());
        assertTrue(titles.toString(), titles.stream().anyMatch(t -> t.endsWith(" a casa")));
        assertTrue(titles.toString(), titles.stream().anyMatch(t -> t.endsWith(" al trabajo")));
    }

    @Test
    public void parkingPlaceIsStoppedCarUnlessStartedByDetectionAwayFromHome() throws Exception {
        SharedPreferences st = app.getSharedPreferences(STATS, Context.MODE_PRIVATE);
        // With savecarposition false and no home saved, the stopped car's position is not stored,
        // and the read falls back to its default of 0.
        start(false);
        fix(40.4168, -3.7038, 0, 5);
        stop();
        assertEquals(0f, st.getFloat("carpositionlatitude", 0), 0);

        // The first run's statics are cleared before the second start.
        resetStatics();
        // Home at 40.42,-3.70 is about 480 m from the stopped car, and with it set the position is
        // stored.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("home_coordinates", "40.42,-3.70").commit();
        start(false);
        fix(40.4168, -3.7038, 0, 5);
        stop();
        assertEquals(40.4168f, st.getFloat("carpositionlatitude", 0), 1e-5);
    }

    @Test
    public void failingChecksShowTheirDialogAndEmptyTableStops() {
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        RadarService s = start(null).get();
        assertEquals("Configuración de ubicación", dialogTitle());
        // Back or a tap outside cancels the dialog, and that stops the service too.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(s).isStoppedBySelf());

        // The earlier service is never destroyed, so ENABLED is cleared by hand before each
        // further start.
        RadarService.ENABLED = false;
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start(null);
        assertEquals("Permisos necesarios", dialogTitle());

        RadarService.ENABLED = false;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), false);
        s = start(null).get();
        assertEquals("Optimización de batería", dialogTitle());
        // Choosing the negative button of the battery dialog stops the service as well.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(s).isStoppedBySelf());
        stop();
        // A start that never tracked stores no trip.
        assertEquals(-1, app.getSharedPreferences(STATS, Context.MODE_PRIVATE).getInt("lttotaltime", -1));

        RadarService.ENABLED = false;
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // With the table emptied, the start reports the missing radars in a toast and stops
        // itself.
        new RadarDatabase(app).cleanTable();
        s = start(null).get();
        assertEquals("No se han encontrado radares en la Base de Datos", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void gpsSwitchedOffWhileRunningStopsIt() {
        RadarService s = start(null).get();
        // Turning the provider off after start reaches the service once the looper is idled; the
        // service reports it in a toast and stops itself.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("GPS desactivado. Se dejarán de recibir alertas de radar.", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(s).isStoppedBySelf());
    }
}
