/*
 * Robolectric tests of MainActivity's home screen with the device offline, so no database check
 * runs. They cover the switch starting and stopping RadarService once battery, location and
 * database conditions are met. They also cover the battery dialog shown when the app is not
 * exempt, the message for an empty radar table, and leaving the activity before its delayed
 * refresh. setUp tracks background tasks and marks the start as not the first; endTest waits for
 * those tasks.
 */
package com.blogspot.melvarex.radarauto;

import static com.blogspot.melvarex.radarauto.MainActivityTest.launch;
import static com.blogspot.melvarex.radarauto.MainActivityTest.notFirstStart;
import static com.blogspot.melvarex.radarauto.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;

import com.blogspot.melvarex.radarauto.databases.RadarDatabase;
import com.blogspot.melvarex.radarauto.services.RadarService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** J3: the home screen's status and switch, offline (no update check runs). */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        MainActivityTest.trackTasks();
        notFirstStart();
        // A null active network makes the device look offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @After
    public void tearDown() throws InterruptedException {
        MainActivityTest.endTest(null);
    }

    private void oneRadarStored() {
        // Stores one radar so the table is not empty. The array is longitude, latitude,
        // description as in the CSV rows, with limit 50 and type fixed.
        new RadarDatabase(app).addRadarToDatabase(new String[]{"-3.7032", "40.4459", "Radar fijo Madrid"}, "50", "fixed");
    }

    @Test
    public void switchStartsAndStopsRadarService() {
        oneRadarStored();
        // Sets up every condition this test gives the switch: battery exemption, fine location
        // permission and an enabled GPS provider.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity main = launch();

        main.findViewById(R.id.switchButton).performClick();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(RadarService.class.getName(), start.getComponent().getClassName());
        assertEquals(RadarService.START_SERVICE, start.getAction());
        // The start is only recorded, so the test builds RadarService from that intent and starts
        // it itself. Idling one second lets delayed UI updates run.
        ServiceController<RadarService> service = Robolectric.buildService(RadarService.class, start).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A foreground notification shows the started service put itself in the foreground.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertEquals("Avisos de radares activados", text(main, R.id.text_radar_status));
        assertEquals("Desactivar avisos", text(main, R.id.switchButton));

        main.findViewById(R.id.switchButton).performClick();
        assertEquals(RadarService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The stop is likewise only recorded, so the service is destroyed by hand before the
        // status is read again.
        service.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("No se recibirán avisos de radares", text(main, R.id.text_radar_status));
        assertEquals("Activar avisos", text(main, R.id.switchButton));
    }

    @Test
    public void leavingBeforeTheDelayedRefreshIsSafe() {
        oneRadarStored();
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        main.get().findViewById(R.id.switchButton).performClick();
        // The activity is torn down right after the click. Idling then runs any update it had
        // scheduled, and the test passes only if that update does not throw on the destroyed
        // activity.
        main.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void switchWithoutBatteryExemptionShowsDialog() {
        oneRadarStored();
        MainActivity main = launch();
        // The dialog already shown at launch is kept so it can be told apart from one opened by
        // the click.
        AlertDialog atLaunch = ShadowAlertDialog.getLatestAlertDialog();

        main.findViewById(R.id.switchButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(atLaunch, dialog);
        assertEquals("Optimización de batería", shadowOf(dialog).getTitle().toString());
        // Without the battery exemption no service is started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void offlineWithEmptyTableShowsNoDatabase() {
        // With an empty table and no network, the status asks for a connection and the switch is
        // GONE.
        MainActivity main = launch();

        assertEquals("Base de datos no encontrada. Conexión a internet necesaria.", text(main, R.id.text_radar_status));
        assertEquals(View.GONE, main.findViewById(R.id.switchButton).getVisibility());
    }
}
