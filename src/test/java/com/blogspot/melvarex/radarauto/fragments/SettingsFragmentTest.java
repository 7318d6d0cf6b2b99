/*
 * Robolectric tests for the settings fragment opened from the drawer. A custom Geocoder shadow
 * answers address lookups from a static table that is refilled before each test. The edit and
 * click helpers reproduce a dialog's OK and a row tap, then idle the main looper so the preference
 * listeners' work has run before the assertions. Address tests check the "<key>_coordinates"
 * preference written as "lat,lng", and the revert and snackbar messages when a lookup fails or the
 * device is offline. Other tests cover the activity-detection service, the overlay permission and
 * the information rows.
 */
package com.blogspot.melvarex.radarauto.fragments;

import static com.blogspot.melvarex.radarauto.fragments.DrawerScreensTest.app;
import static com.blogspot.melvarex.radarauto.fragments.DrawerScreensTest.launch;
import static com.blogspot.melvarex.radarauto.fragments.DrawerScreensTest.online;
import static com.blogspot.melvarex.radarauto.fragments.DrawerScreensTest.open;
import static com.blogspot.melvarex.radarauto.fragments.DrawerScreensTest.snackbar;
import static com.blogspot.melvarex.radarauto.fragments.DrawerScreensTest.snackbarText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.blogspot.melvarex.radarauto.MainActivity;
import com.blogspot.melvarex.radarauto.R;
import com.blogspot.melvarex.radarauto.services.ActivityService;
import com.blogspot.melvarex.radarauto.views.TutorialActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** J10: the settings screen from the drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsFragmentTest.KnownPlaces.class)
public class SettingsFragmentTest {

    /** The device's geocoder: Robolectric's own answers only its listener form, the app calls the blocking one. */
    @Implements(Geocoder.class)
    public static class KnownPlaces {
        /**
         * Static, because Robolectric gives each Geocoder its own shadow instance; keys are exact
         * address strings and values are {latitude, longitude}.
         */
        static final Map<String, double[]> PLACES = new HashMap<>();

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            List<Address> found = new ArrayList<>();
            // An unknown name or a maxResults of zero yields an empty list, which the app's lookup
            // sees as not found.
            if (PLACES.containsKey(name) && maxResults > 0) {
                Address address = new Address(Locale.getDefault());
                address.setLatitude(PLACES.get(name)[0]);
                address.setLongitude(PLACES.get(name)[1]);
                found.add(address);
            }
            return found;
        }
    }

    private MainActivity main;
    private SettingsFragment settings;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Cleared first so entries from any earlier test cannot remain in the static table.
        KnownPlaces.PLACES.clear();
        KnownPlaces.PLACES.put("Calle Mayor 1, Madrid", new double[]{40.4153, -3.7089});
        KnownPlaces.PLACES.put("Paseo de la Castellana 200, Madrid", new double[]{40.4637, -3.6889});
        prefs = PreferenceManager.getDefaultSharedPreferences(app());
    }

    private void openSettings() {
        main = launch();
        // Tag "1" is the settings fragment's tag; statesWithoutQueries in TrafficFragmentTest
        // checks the same tag.
        settings = (SettingsFragment) open(main, R.id.action_settings, "1");
    }

    /** What pressing OK in the preference's editor does. */
    private void edit(String key, String text) {
        ((EditTextPreference) settings.findPreference(key)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the preference's row in the settings list. */
    private void click(String key) {
        // The list view's positions count header views while the adapter's indices do not, hence
        // the offset passed to performItemClick.
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        ListAdapter adapter = settings.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((android.preference.Preference) adapter.getItem(i)).getKey())) {
                // Every row whose key matches gets clicked; the loop does not stop at the first
                // match.
                list.performItemClick(null, i + list.getHeaderViewsCount(), i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean checked(String key) {
        return ((CheckBoxPreference) settings.findPreference(key)).isChecked();
    }

    @Test
    public void foundAddressesStoreCoordinates() {
        openSettings();
        edit("home", "Calle Mayor 1, Madrid");
        // Coordinates are stored as "latitude,longitude" with the table's values, e.g. 40.4153 and
        // -3.7089 give "40.4153,-3.7089".
        assertEquals("40.4153,-3.7089", prefs.getString("home_coordinates", null));
        assertEquals("Dirección cambiada correctamente", snackbarText(main));
        edit("work", "Paseo de la Castellana 200, Madrid");
        assertEquals("40.4637,-3.6889", prefs.getString("work_coordinates", null));
        assertEquals("Paseo de la Castellana 200, Madrid", settings.findPreference("work").getSummary());
    }

    @Test
    public void addressNotFoundIsRevertedAndCanBeEditedAgain() {
        // Seeds a known address and coordinates pair so the failed lookup can be shown to leave
        // both unchanged.
        prefs.edit().putString("home", "Calle Mayor 1, Madrid").putString("home_coordinates", "40.4153,-3.7089").commit();
        openSettings();
        edit("home", "Calle que no existe 99");
        assertEquals("Calle Mayor 1, Madrid", prefs.getString("home", null));
        assertEquals("40.4153,-3.7089", prefs.getString("home_coordinates", null));
        assertEquals("Nueva dirección no encontrada", snackbarText(main));

        // The action button is a sibling of snackbar_text, so it is found through the text view's
        // parent.
        android.view.View action = ((android.view.View) snackbar(main.getWindow().getDecorView()).getParent())
                .findViewById(android.support.design.R.id.snackbar_action);
        assertEquals("Volver a configurar", ((android.widget.TextView) action).getText().toString());
        action.performClick();
        // The snackbar action reopens the address editor's dialog for the same key.
        assertTrue(((EditTextPreference) settings.findPreference("home")).getDialog().isShowing());
    }

    @Test
    public void offlineAddressIsRevertedAndBlankClearsCoordinates() {
        prefs.edit().putString("work", "Calle Mayor 1, Madrid").putString("work_coordinates", "40.4153,-3.7089").commit();
        openSettings();
        // Offline only after the fragment is shown, so the offline branch is the one triggered by
        // the edit.
        online(false);
        edit("work", "Paseo de la Castellana 200, Madrid");
        assertEquals("Calle Mayor 1, Madrid", prefs.getString("work", null));
        assertEquals("40.4153,-3.7089", prefs.getString("work_coordinates", null));
        assertEquals("Conexión a Internet necesaria", snackbarText(main));

        online(true);
        // A blank address stores empty coordinates and needs no geocoder answer.
        edit("work", "");
        assertEquals("", prefs.getString("work_coordinates", null));
    }

    @Test
    public void activityDetectionStartsAndStopsItsService() {
        openSettings();
        click("enable_activity_detection");
        // The first tap checks the box and starts ActivityService; the second unchecks it and
        // stops the same service.
        assertEquals(ActivityService.class.getName(),
                shadowOf(main.getApplication()).getNextStartedService().getComponent().getClassName());
        click("enable_activity_detection");
        assertEquals(ActivityService.class.getName(),
                shadowOf(main.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void floatingAlertsFollowTheOverlayPermission() {
        // Without overlay permission, checking the box asks for ACTION_MANAGE_OVERLAY_PERMISSION
        // instead of enabling.
        ShadowSettings.setCanDrawOverlays(false);
        openSettings();
        click("enable_floating_alerts");
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // A cancelled request with permission still missing leaves the box unchecked.
        assertFalse(checked("enable_floating_alerts"));

        click("enable_floating_alerts");
        request = shadowOf(main).getNextStartedActivityForResult();
        // Permission granted before the result arrives; the box ends up checked although the
        // result code is still RESULT_CANCELED.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(checked("enable_floating_alerts"));
    }

    @Test
    public void informationEntries() {
        // Milliseconds since the epoch; the expected summary uses Date.toString() in the same
        // default time zone.
        app().getSharedPreferences("com.blogspot.melvarex.radarauto.DATABASE_PREFERENCES", Context.MODE_PRIVATE)
                .edit().putLong("lastmodified", 1700000000000L).commit();
        SharedPreferences stats = app().getSharedPreferences("com.blogspot.melvarex.radarauto.STATS_PREFERENCES", Context.MODE_PRIVATE);
        stats.edit().putInt("totalkm", 12500).putInt("maxspeed", 130).putInt("mediaspeed", 80).putInt("totaltime", 7300).commit();
        openSettings();
        assertEquals("Última actualización: " + new java.util.Date(1700000000000L),
                settings.findPreference("database_last_update").getSummary());

        click("reset_stats");
        for (String key : new String[]{"totalkm", "maxspeed", "mediaspeed", "totaltime"}) {
            // A default of -1 tells a missing key apart from a stored 0.
            assertEquals(0, stats.getInt(key, -1));
        }
        assertEquals("Estadísticas borradas correctamente", snackbarText(main));

        click("test_tts");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The test fires the shadow's init listener by hand with SUCCESS before checking what was
        // spoken.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Esto es una prueba", shadowOf(tts).getLastSpokenText());

        click("view_tutorial");
        // The tutorial is started for a result, so it appears among the activities started for a
        // result, not the plain started ones.
        assertEquals(TutorialActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        click("about_us");
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://radarapp.example/", web.getDataString());
    }
}
