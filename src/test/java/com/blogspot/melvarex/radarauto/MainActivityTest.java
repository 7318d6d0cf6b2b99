/*
 * Robolectric tests of MainActivity's launch, tutorial, navigation drawer and back handling, plus
 * static helpers the other test classes import. trackTasks routes AsyncTask work through a
 * counting executor. serve starts StandInServer and points the HTTP proxy at it. launch builds
 * MainActivity from the launcher intent, and settle waits until tasks are done and the main looper
 * is empty. endTest settles, stops the server and clears the proxy. Call trackTasks before
 * launching, because settle depends on the counter.
 */
package com.blogspot.melvarex.radarauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import com.blogspot.melvarex.radarauto.services.ActivityService;
import com.blogspot.melvarex.radarauto.services.RadarService;
import com.blogspot.melvarex.radarauto.views.HudActivity;
import com.blogspot.melvarex.radarauto.views.TutorialActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInServer;

/** J1 (launch, tutorial, drawer, back) and the home screen of a later start. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Counts AsyncTask runnables handed to the executor that have not finished; all test classes
     * share it through the static helpers.
     */
    static final AtomicInteger RUNNING = new AtomicInteger();
    private StandInServer server;

    /** AsyncTasks keep running on real threads; RUNNING counts those not yet done. */
    static void trackTasks() {
        // The service flags are reset here because every test class calls trackTasks first.
        RadarService.ENABLED = false;
        ActivityService.ENABLED = false;
        // Each task is counted before it is queued and uncounted in finally. A task that throws
        // still lowers the count, so settle does not wait for it.
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            RUNNING.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try { r.run(); } finally { RUNNING.decrementAndGet(); }
            });
        });
    }

    static StandInServer serve(File data) throws Exception {
        // Port 0 lets the server pick a free port, which is read back for the proxy.
        StandInServer server = StandInServer.start(0, data);
        // The http.proxyHost and http.proxyPort properties send the app's plain HTTP connections
        // to this local server, whatever host they name.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        return server;
    }

    /** Runs the main looper until no task runs and nothing is left to do now. */
    static void settle() throws InterruptedException {
        // Up to 500 rounds with 20 ms pauses, about 10 seconds, before failing.
        for (int i = 0; i < 500; i++) {
            // The count is read both before and after an idle pass, because idling can start new
            // tasks. Returning requires zero on both reads.
            boolean done = RUNNING.get() == 0;
            shadowOf(Looper.getMainLooper()).idle();
            if (done && RUNNING.get() == 0) return;
            Thread.sleep(20);
        }
        throw new AssertionError("background tasks still running");
    }

    static void endTest(StandInServer server) throws InterruptedException {
        // Settles first so tasks finish before the server they talk to is stopped.
        settle();
        if (server != null) server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        RadarService.ENABLED = false;
    }

    /**
     * With firsttime false MainActivity skips the tutorial; tutorialResultDecidesTheStart shows
     * that the unset preference opens it.
     */
    static void notFirstStart() {
        RuntimeEnvironment.getApplication().getSharedPreferences(
                "com.blogspot.melvarex.radarauto.MAIN_PREFERENCES", Context.MODE_PRIVATE)
                .edit().putBoolean("firsttime", false).commit();
    }

    /**
     * A new process has no snackbar. One that an earlier test left showing stays current, its
     * timeout gone with that test's looper; the next one then waits behind it, held only weakly,
     * and is lost if a GC runs before it shows.
     */
    public static void noSnackbarFromEarlierTests() {
        try {
            // If the class or field cannot be found, this fails with AssertionError instead of
            // silently leaving the old manager in place.
            Field manager = Class.forName("android.support.design.widget.SnackbarManager").getDeclaredField("sSnackbarManager");
            manager.setAccessible(true);
            manager.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static MainActivity launch() {
        noSnackbarFromEarlierTests();
        Application app = RuntimeEnvironment.getApplication();
        // The launcher intent carries the MAIN action and LAUNCHER category, as a start from the
        // home screen would.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    static String text(Activity activity, int id) {
        // Idles first so text set by posted work is current when read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Before
    public void setUp() throws Exception {
        trackTasks();
        // Serves the whole data directory, so downloads receive the full data set.
        server = serve(new File("stubs/standin/data"));
    }

    @After
    public void tearDown() throws InterruptedException {
        endTest(server);
    }

    @Test
    public void laterStartShowsHome() throws Exception {
        notFirstStart();
        MainActivity main = launch();
        settle();
        // Idling three more seconds lets the timed status after the update give way to the idle
        // message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertEquals("Radar Auto", main.getSupportActionBar().getTitle());
        assertEquals("No se recibirán avisos de radares", text(main, R.id.text_radar_status));
        assertEquals("Activar avisos", text(main, R.id.switchButton));
    }

    @Test
    public void tutorialResultDecidesTheStart() throws Exception {
        // Without notFirstStart, launch opens TutorialActivity for a result; RESULT_CANCELED must
        // then finish MainActivity.
        MainActivity declined = launch();
        ShadowActivity.IntentForResult tutorial = shadowOf(declined).getNextStartedActivityForResult();
        assertEquals(TutorialActivity.class.getName(), tutorial.intent.getComponent().getClassName());
        shadowOf(declined).receiveResult(tutorial.intent, Activity.RESULT_CANCELED, null);
        assertTrue(declined.isFinishing());

        MainActivity main = launch();
        tutorial = shadowOf(main).getNextStartedActivityForResult();
        // The tutorial really runs, and its recorded result code after the click (RESULT_OK) is
        // fed back, so both activities are exercised together.
        TutorialActivity tutorialActivity = Robolectric.buildActivity(TutorialActivity.class, tutorial.intent).setup().get();
        tutorialActivity.findViewById(R.id.accept_tutorial).performClick();
        shadowOf(main).receiveResult(tutorial.intent, shadowOf(tutorialActivity).getResultCode(), null);

        assertFalse(main.getSharedPreferences("com.blogspot.melvarex.radarauto.MAIN_PREFERENCES", Context.MODE_PRIVATE)
                .getBoolean("firsttime", true));
        // Accepting the tutorial leads to the first download; after settling, all 68 radars are in
        // the table.
        settle();
        assertEquals(68, main.getDbHelper().getAllRadars().size());

        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // Denying location permission must bring a snackbar whose action asks again.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Radar Auto necesita permisos para acceder a tu ubicación",
                text(main, android.support.design.R.id.snackbar_text));
        assertEquals("Dar permisos", text(main, android.support.design.R.id.snackbar_action));
    }

    @Test
    public void drawerItemsReachTheirScreensAndBackReturns() throws Exception {
        notFirstStart();
        MainActivity main = launch();
        settle();
        NavigationView drawer = (NavigationView) main.findViewById(R.id.navigation_view);
        // Each pair is a drawer item and the tag of the fragment it shows; back must return to tag
        // 0, the home fragment.
        int[][] fragments = {{R.id.action_settings, 1}, {R.id.traffic_info, 3}, {R.id.car_location, 4}, {R.id.show_help, 5}};
        for (int[] item : fragments) {
            drawer.getMenu().performIdentifierAction(item[0], 0);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(main.getFragmentManager().findFragmentByTag(String.valueOf(item[1])).isVisible());
            main.onBackPressed();
            // Back's fragment pop is queued; executing pending transactions applies it before home
            // is checked.
            main.getFragmentManager().executePendingTransactions();
            assertTrue(main.getFragmentManager().findFragmentByTag("0").isVisible());
        }
        drawer.getMenu().performIdentifierAction(R.id.show_stats, 0);
        assertEquals(StatsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // HudActivity's start is checked with RadarService marked as running, and the flag is
        // reset right after.
        RadarService.ENABLED = true;
        drawer.getMenu().performIdentifierAction(R.id.hud_mode, 0);
        assertEquals(HudActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        RadarService.ENABLED = false;

        // While a download runs, back does not finish the activity; once settle has let the
        // download end, back finishes it.
        main.downloadDatabase();
        main.onBackPressed();
        assertFalse(main.isFinishing());
        settle();
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
