/*
 * Robolectric tests of picking the HUD item in MainActivity's navigation drawer, with radar alerts
 * on and off. setUp stores firsttime as false, removes the active network and prepares the device
 * through AlertTest before each test. openHud starts RadarService before pickHud, because with
 * alerts off the item opens no activity and shows a snackbar instead, as the last test checks.
 * tearDown destroys whichever service controller a test stored in radar.
 */
package com.blogspot.melvarex.radarauto.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import com.blogspot.melvarex.radarauto.MainActivity;
import com.blogspot.melvarex.radarauto.MainActivityTest;
import com.blogspot.melvarex.radarauto.R;
import com.blogspot.melvarex.radarauto.services.AlertTest;
import com.blogspot.melvarex.radarauto.services.RadarService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** J6: the drawer's HUD item, with radar alerts on and off. */
@RunWith(RobolectricTestRunner.class)
public class HudTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<RadarService> radar;
    private MainActivity main;

    @Before
    public void setUp() {
        app.getSharedPreferences("com.blogspot.melvarex.radarauto.MAIN_PREFERENCES", Context.MODE_PRIVATE)
                .edit().putBoolean("firsttime", false).commit();
        // Offline: no database update check on start.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AlertTest.prepareDevice();
    }

    @After
    public void tearDown() {
        // radar stays null in tests that never started RadarService; otherwise the service that
        // test created is destroyed here.
        if (radar != null) radar.destroy();
    }

    /** Opens MainActivity and picks the drawer's HUD item. */
    private void pickHud() {
        MainActivityTest.noSnackbarFromEarlierTests();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.hud_mode, 0);
        // Runs the work queued on the main looper by the menu action, so a started activity or the
        // snackbar exists before the test looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private HudActivity openHud() {
        radar = AlertTest.startRadarService();
        pickHud();
        // Robolectric only records the intent, so the test builds HudActivity itself from that
        // same intent, extras included.
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(HudActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(HudActivity.class, i).setup().get();
    }

    private static String text(HudActivity hud, int id) {
        return ((TextView) hud.findViewById(id)).getText().toString();
    }

    private static boolean mirrored(HudActivity hud) {
        // The flag is read by reflection under the name mMirror from the distance view's parent.
        return ReflectionHelpers.getField(hud.findViewById(R.id.distance).getParent(), "mMirror");
    }

    @Test
    public void hudShowsTripFiguresRefreshedByFixesMirrored() {
        HudActivity hud = openHud();
        assertTrue(mirrored(hud));
        assertTrue(text(hud, R.id.clock).matches("\\d\\d:\\d\\d"));

        // The expected figures fit reading fix as a position in metres along a line and a speed in
        // m/s: 10 and 20 m/s give 36 and 72 km/h, an average of 54, and 10000 to 9149.5 is 850.5
        // m, shown as 850 m.
        AlertTest.fix(10000, 10);
        AlertTest.fix(9149.5, 20);
        assertEquals("850 m", text(hud, R.id.distance));
        assertEquals("Max 72 km/h", text(hud, R.id.max_speed));
        assertEquals("Ø 54 km/h", text(hud, R.id.media_speed));
        assertEquals("72 km/h", text(hud, R.id.current_speed));

        // Moving back to -2450 adds 11599.5 m, for 12450 m in all, shown as 12 km; 15 m/s is 54
        // km/h, below the 72 maximum, and (36 + 72 + 54) / 3 keeps the average at 54.
        AlertTest.fix(-2450, 15);
        assertEquals("12 km", text(hud, R.id.distance));
        assertEquals("Max 72 km/h", text(hud, R.id.max_speed));
        assertEquals("Ø 54 km/h", text(hud, R.id.media_speed));
        assertEquals("54 km/h", text(hud, R.id.current_speed));
    }

    @Test
    public void hudNotMirroredWithMirrorOff() {
        // The first test asserts mirroring with this key unset, so storing false here is what
        // turns it off.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("mirror_hud", false).commit();
        assertFalse(mirrored(openHud()));
    }

    @Test
    public void alertsOffSnackbarActivarStartsRadarService() {
        pickHud();
        // With RadarService not started, picking the item starts no activity.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        TextView snackbar = (TextView) main.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("Es necesario activar los avisos de radares primero", snackbar.getText().toString());
        // The snackbar action only asks for RadarService to start; Robolectric records that
        // intent, so the service is then built and started from it by hand.
        main.findViewById(android.support.design.R.id.snackbar_action).performClick();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(RadarService.class.getName(), start.getComponent().getClassName());
        radar = Robolectric.buildService(RadarService.class, start).create().startCommand(0, 1);
        // ENABLED is a static flag that the started service has set by now.
        assertTrue(RadarService.ENABLED);
    }
}
