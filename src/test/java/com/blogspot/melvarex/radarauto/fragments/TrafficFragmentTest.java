/*
 * Robolectric tests for the traffic screen opened from the drawer. Before each test the location
 * permission is granted and a StandInServer is started on a free port. The http.proxyHost and
 * proxyPort properties are set so the app's HTTP requests reach that server; after the test it is
 * stopped and the properties are cleared. places() and carAt() set the home and work coordinates
 * and the last known location. await() then polls the main looper until the expected number of
 * cards, or the no-route message, appears. Tests cover the route cards, the departure-time query,
 * a server that is down, and each state in which no query runs.
 */
package com.blogspot.melvarex.radarauto.fragments;

import static com.blogspot.melvarex.radarauto.fragments.DrawerScreensTest.app;
import static com.blogspot.melvarex.radarauto.fragments.DrawerScreensTest.launch;
import static com.blogspot.melvarex.radarauto.fragments.DrawerScreensTest.online;
import static com.blogspot.melvarex.radarauto.fragments.DrawerScreensTest.open;
import static com.blogspot.melvarex.radarauto.fragments.DrawerScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.blogspot.melvarex.radarauto.MainActivity;
import com.blogspot.melvarex.radarauto.R;
import com.blogspot.melvarex.radarauto.utils.TrafficInfoUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;

import standin.StandInServer;

/** J8: the traffic screen from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class TrafficFragmentTest {

    // The car at Puerta del Sol, home 7 km north, work 10 km south-east.
    private static final String HOME = "40.48,-3.7";
    /**
     * HOME and WORK are also the exact targets expected in the navigation intents.
     */
    private static final String WORK = "40.38,-3.6";
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Port 0 is passed and the bound port is read back through getPort for the proxy setting.
        server = StandInServer.start(0, new File("stubs/standin/data"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void tearDown() {
        server.stop();
        // Cleared so later tests in the same JVM do not send requests to the stopped server's
        // port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private static void places(String home, String work, boolean workOnWeekends) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("home_coordinates", home)
                .putString("work_coordinates", work).putBoolean("enable_work_weekend", workOnWeekends).commit();
    }

    private static void carAt(double latitude, double longitude) {
        // The time is set to now so the fix is current when the screen reads it.
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    }

    /** Waits for the traffic queries' results on the main looper. */
    private static View await(View root, int cards) throws InterruptedException {
        ViewGroup cardsRoot = (ViewGroup) root.findViewById(R.id.cards);
        // At most 50 rounds of 100 ms, about 5 s, ending early once the expected card count or the
        // no-route text shows. The container is returned either way and the callers make the
        // assertions.
        for (int i = 0; i < 50 && cardsRoot.getChildCount() < cards
                && !"No se ha encontrado ninguna ruta".equals(text(root, R.id.text_radar_status)); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return cardsRoot;
    }

    @Test
    public void oneCardPerDestinationOpensNavigation() throws Exception {
        // With work traffic on weekends too, both queries run whatever the day.
        places(HOME, WORK, true);
        carAt(40.4168, -3.7038);
        MainActivity main = launch();
        // Tag "3" is the traffic fragment; two cards are awaited, one per destination.
        ViewGroup cards = (ViewGroup) await(open(main, R.id.traffic_info, "3").getView(), 2);

        assertEquals(2, cards.getChildCount());
        for (int i = 0; i < 2; i++) {
            View card = cards.getChildAt(i);
            String time = text(card, R.id.expected_time);
            boolean home = time.endsWith(" a casa");
            // Accepts texts such as "25 min a casa" or "1 h 5 min al trabajo".
            assertTrue(time, time.matches("\\d+ (min|h)( \\d+ min)? (a casa|al trabajo)"));
            TextView route = (TextView) card.findViewById(R.id.best_route);
            String conditions = route.getText().toString();
            assertTrue(conditions, conditions.matches("Tráfico (ligero|moderado|denso) en dirección \\w+"));
            // The colour follows the traffic word: ligero means hudGreen, moderado means
            // hudYellow, anything else hudRed.
            int colour = conditions.contains("ligero") ? R.color.hudGreen
                    : conditions.contains("moderado") ? R.color.hudYellow : R.color.hudRed;
            assertEquals(main.getResources().getColor(colour), route.getCurrentTextColor());

            card.performClick();
            Intent navigation = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, navigation.getAction());
            // The data string is URI-encoded, so the comma in the coordinates is decoded before
            // comparing.
            assertEquals("google.navigation:q=" + (home ? HOME : WORK), Uri.decode(navigation.getDataString()));
        }
        // Exactly one of the two cards is the home card, so the two destinations are not
        // duplicated.
        assertTrue(text(cards.getChildAt(0), R.id.expected_time).endsWith(" a casa")
                != text(cards.getChildAt(1), R.id.expected_time).endsWith(" a casa"));
    }

    @Test
    public void queriesDepartNowInSeconds() {
        String query = TrafficInfoUtils.getQueriesTrafficURL(Collections.singletonList(HOME), "40.4168,-3.7038").get(0);
        // The regex keeps only the digits after departure_time; they must be within 60 of the
        // current time in seconds, so a value in milliseconds would fail.
        long departure = Long.parseLong(query.replaceAll(".*departure_time=(\\d+).*", "$1"));
        assertEquals(System.currentTimeMillis() / 1000, departure, 60);
    }

    @Test
    public void serverDownFindsNoRoute() throws Exception {
        // Stopped before launch, so the queries fail and await(root, 1) ends on the no-route text.
        server.stop();
        places(HOME, WORK, true);
        carAt(40.4168, -3.7038);
        View root = open(launch(), R.id.traffic_info, "3").getView();
        await(root, 1);
        assertEquals("No se ha encontrado ninguna ruta", text(root, R.id.text_radar_status));
        assertEquals(0, ((ViewGroup) root.findViewById(R.id.cards)).getChildCount());
    }

    @Test
    public void statesWithoutQueries() {
        MainActivity main = launch();
        // Going offline after launch gives the no-Internet text when the screen is opened.
        online(false);
        assertEquals("No hay conexión a Internet", text(open(main, R.id.traffic_info, "3").getView(), R.id.text_radar_status));

        // With work blank and no weekend work, the screen treats the locations as unconfigured and
        // offers a button to the settings fragment.
        places(HOME, "", false);
        main = launch();
        View root = open(main, R.id.traffic_info, "3").getView();
        assertEquals("No has configurado ninguna ubicación", text(root, R.id.text_radar_status));
        assertEquals("Configurar hogar y trabajo", text(root, R.id.switchButton));
        root.findViewById(R.id.switchButton).performClick();
        assertTrue(main.getFragmentManager().findFragmentByTag("1").isVisible());

        // Both places are set, but no last known location has been set yet, so the position is
        // unknown.
        places(HOME, WORK, false);
        assertEquals("Se desconoce tu posición actual",
                text(open(launch(), R.id.traffic_info, "3").getView(), R.id.text_radar_status));

        // Near both places no query is left, weekday or weekend.
        places("40.42,-3.70", "40.41,-3.71", false);
        // Both places lie within about 1 km of the car.
        carAt(40.4168, -3.7038);
        assertEquals("¡Disfruta el fin de semana!",
                text(open(launch(), R.id.traffic_info, "3").getView(), R.id.text_radar_status));
    }
}
