/*
 * Robolectric tests of the activity detection chain. They check that ActivityService registers for
 * updates, and that DetectedActivitiesIntentService starts or stops RadarService depending on the
 * detected activity and its confidence. They also check that the boot broadcast starts
 * ActivityService only when enable_activity_detection is on. Results are built as
 * ActivityRecognitionResult intents and handled on the test thread, then the main looper is idled.
 * Both static ENABLED flags are reset around each test because the code under test reads them and
 * some tests set them.
 */
package com.blogspot.melvarex.radarauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.blogspot.melvarex.radarauto.services.ActivityService;
import com.blogspot.melvarex.radarauto.services.RadarService;
import com.blogspot.melvarex.radarauto.utils.Constants;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ActivityDetectionTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        RadarService.ENABLED = false;
        ActivityService.ENABLED = false;
    }

    @After
    public void tearDown() {
        RadarService.ENABLED = false;
        ActivityService.ENABLED = false;
    }

    /**
     * Wraps one DetectedActivity of the given type and confidence in an intent under EXTRA_RESULT.
     * That is the form ActivityRecognitionResult reads back from an intent.
     */
    private static Intent result(int type, int confidence) {
        return new Intent().putExtra(ActivityRecognitionResult.EXTRA_RESULT, new ActivityRecognitionResult(
                Collections.singletonList(new DetectedActivity(type, confidence)),
                System.currentTimeMillis(), SystemClock.elapsedRealtime()));
    }

    private void handle(Intent intent) {
        // handleIntent runs the service's work synchronously; idling the main looper afterwards
        // runs whatever that work posted there.
        Robolectric.buildIntentService(DetectedActivitiesIntentService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void detect(int type, int confidence) {
        handle(result(type, confidence).setClass(app, DetectedActivitiesIntentService.class));
    }

    @Test
    public void vehicleDetectedStartsRadarServiceWithoutSavingCarPosition() throws Exception {
        Robolectric.buildService(ActivityService.class).create().startCommand(0, 1);
        assertTrue(ActivityService.ENABLED);
        // The API reports the PendingIntent and interval of the last update request. This proves
        // onConnected ran during create and used the configured interval.
        PendingIntent updates = ActivityRecognition.ActivityRecognitionApi.getPendingIntent();
        assertEquals(Constants.DETECTION_INTERVAL_IN_MILLISECONDS, ActivityRecognition.ActivityRecognitionApi.getIntervalMillis());

        // Sending the registered PendingIntent with a vehicle result at confidence 95 must start
        // DetectedActivitiesIntentService, as a real detection would.
        updates.send(app, 0, result(DetectedActivity.IN_VEHICLE, 95));
        Intent delivered = shadowOf(app).getNextStartedService();
        assertEquals(DetectedActivitiesIntentService.class.getName(), delivered.getComponent().getClassName());
        handle(delivered);

        Intent radar = shadowOf(app).getNextStartedService();
        assertEquals(RadarService.class.getName(), radar.getComponent().getClassName());
        assertEquals(RadarService.START_SERVICE, radar.getAction());
        // The default is true, so this passes only if the extra is present and false.
        assertFalse(radar.getBooleanExtra("savecarposition", true));
    }

    @Test
    public void stillWhileAlertsOnStopsRadarService() {
        RadarService.ENABLED = true;
        // STILL at confidence 100, with RadarService marked as running, must stop it.
        detect(DetectedActivity.STILL, 100);
        assertEquals(RadarService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void weakVehicleDetectionChangesNothing() {
        // Confidence 60 starts nothing with RadarService marked off, and stops nothing with it
        // marked on.
        detect(DetectedActivity.IN_VEHICLE, 60);
        RadarService.ENABLED = true;
        detect(DetectedActivity.IN_VEHICLE, 60);
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void bootStartsActivityServiceOnlyWhenDetectionIsOn() {
        // With the preference unset, the boot broadcast starts no service.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        // commit writes synchronously, so the receiver of the second broadcast already sees true.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_activity_detection", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
