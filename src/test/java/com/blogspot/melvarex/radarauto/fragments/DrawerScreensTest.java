/*
 * Robolectric tests that open the stats, car-location and help screens from MainActivity's
 * navigation drawer, plus static helpers that SettingsFragmentTest and TrafficFragmentTest import.
 * Each screen test starts with launch(), which marks the user as returning, builds MainActivity
 * while offline and then reconnects. It then drives the drawer through open(), which idles the
 * main looper so the fragment transaction has run before the fragment is looked up by tag.
 * Connectivity is faked only through the shadow ConnectivityManager's active network, so tests can
 * also switch it off after launch.
 */
package com.blogspot.melvarex.radarauto.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.blogspot.melvarex.radarauto.MainActivity;
import com.blogspot.melvarex.radarauto.MainActivityTest;
import com.blogspot.melvarex.radarauto.R;
import com.blogspot.melvarex.radarauto.StatsActivity;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.List;

/** J7 stats, J9 car location and J11 help, each opened from the drawer; helpers shared with the other screen tests. */
@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static void online(boolean on) {
        // true installs a connected Wi-Fi NetworkInfo; false clears the active network to null,
        // which helpOfflineShowsSnackbarAndStays relies on the app reading as having no
        // connection.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(on
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
    }

    /** A returning user's start. It starts offline so that no database update runs, then connects. */
    static MainActivity launch() {
        // commit() writes synchronously, so the flag is already stored when setup() below creates
        // the activity.
        app().getSharedPreferences("com.blogspot.melvarex.radarauto.MAIN_PREFERENCES", Context.MODE_PRIVATE)
                .edit().putBoolean("firsttime", false).commit();
        online(false);
        MainActivityTest.noSnackbarFromEarlierTests();
        // setup() runs the activity through create, start and resume while the network is still
        // off.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Reconnecting only after setup means anything the screen checks later, when a drawer item
        // is chosen, sees a connection.
        online(true);
        return main;
    }

    /** Selects a drawer item and returns the fragment shown under the given tag, if any. */
    static Fragment open(MainActivity main, int itemId, String tag) {
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(itemId, 0);
        // The drawer action commits its fragment asynchronously; without idling, findFragmentByTag
        // would still return null.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getFragmentManager().findFragmentByTag(tag);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The snackbar text shown last in the view tree, or null. */
    static TextView snackbar(View view) {
        // Depth-first search; a matching view is returned directly without looking at its
        // children.
        if (view.getId() == android.support.design.R.id.snackbar_text) {
            return (TextView) view;
        }
        TextView last = null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = snackbar(((ViewGroup) view).getChildAt(i));
                // A later match replaces an earlier one, so when two snackbars are attached the
                // one later in child order wins.
                last = found != null ? found : last;
            }
        }
        return last;
    }

    /** Lets a snackbar that replaces another finish showing (a long one stays 2.75 s). */
    static String snackbarText(Activity activity) {
        // Advances the looper by one simulated second, enough for a replacement snackbar's
        // animation to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView text = snackbar(activity.getWindow().getDecorView());
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void statsShowTotalsAndLastTrip() {
        // Totals are read as seconds for time: 7300 s is just over 2 hours and 125 s just over 2
        // minutes. Distances show whole thousands: 12500 and 3000 become 12 and 3 km.
        app().getSharedPreferences("com.blogspot.melvarex.radarauto.STATS_PREFERENCES", Context.MODE_PRIVATE).edit()
                .putInt("totalkm", 12500).putInt("maxspeed", 130).putInt("mediaspeed", 80).putInt("totaltime", 7300)
                .putInt("lttotalkm", 3000).putInt("ltmaxspeed", 90).putInt("ltmediaspeed", 45).putInt("lttotaltime", 125)
                .commit();
        MainActivity main = launch();
        open(main, R.id.show_stats, null);
        // Stats is an activity rather than a fragment, so the drawer starts it; it is then built
        // from the captured intent.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(StatsActivity.class.getName(), started.getComponent().getClassName());
        StatsActivity stats = Robolectric.buildActivity(StatsActivity.class, started).setup().get();

        View total = stats.findViewById(R.id.total_stats);
        assertEquals("12 km", text(total, R.id.total_km));
        assertEquals("130 km/h", text(total, R.id.max_speed));
        assertEquals("80 km/h", text(total, R.id.media_speed));
        assertEquals("2 horas", text(total, R.id.total_time));
        View last = stats.findViewById(R.id.last_trip_stats);
        assertEquals("3 km", text(last, R.id.total_km));
        assertEquals("90 km/h", text(last, R.id.max_speed));
        assertEquals("45 km/h", text(last, R.id.media_speed));
        assertEquals("2 minutos", text(last, R.id.total_time));
    }

    @Test
    public void carLocationMarksTheParkingPlace() {
        app().getSharedPreferences("com.blogspot.melvarex.radarauto.STATS_PREFERENCES", Context.MODE_PRIVATE).edit()
                .putFloat("carpositionlatitude", 40.4168f).putFloat("carpositionlongitude", -3.7038f).commit();
        View view = open(launch(), R.id.car_location, "4").getView();

        MapView map = (MapView) view.findViewById(R.id.mapView);
        assertEquals(View.VISIBLE, map.getVisibility());
        List<Marker> markers = map.getMap().getMarkers();
        assertEquals(1, markers.size());
        assertEquals("Tu coche está aquí", markers.get(0).getTitle());
        // The stored values are floats, so the 1e-4 tolerance absorbs the float-to-double
        // difference.
        assertAt(markers.get(0).getPosition());
        assertAt(map.getMap().getCameraPosition().target);
    }

    private static void assertAt(LatLng position) {
        assertEquals(40.4168, position.latitude, 1e-4);
        assertEquals(-3.7038, position.longitude, 1e-4);
    }

    @Test
    public void carLocationUnknown() {
        // No car position is stored here, so the screen shows the unknown-location text instead of
        // a marker.
        View view = open(launch(), R.id.car_location, "4").getView();
        assertEquals("¡No lo sabemos!", text(view, R.id.text_radar_status));
    }

    @Test
    public void helpLoadsTheFaqOnline() {
        View view = open(launch(), R.id.show_help, "5").getView();
        assertEquals("http://radarapp.example/faq/", shadowOf((WebView) view).getLastLoadedUrl());
    }

    @Test
    public void helpOfflineShowsSnackbarAndStays() {
        MainActivity main = launch();
        online(false);
        // Going offline after launch makes the help item refuse to open, so no fragment is found
        // under tag "5".
        assertNull(open(main, R.id.show_help, "5"));
        assertEquals("Conexión a Internet necesaria", snackbarText(main));
    }
}
