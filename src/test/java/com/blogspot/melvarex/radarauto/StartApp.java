package com.blogspot.melvarex.radarauto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import standin.StandInServer;

/**
 * The app's start (README): runs the server stand-ins, launches the app from its launcher intent
 * under Robolectric as a new user, accepts the tutorial if it shows, waits for the database update
 * and prints what the home screen shows. Run with -Dtest=StartApp (it is no test of its own).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start(Integer.getInteger("standin.port", 0), new File("stubs/standin/data"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity main = Robolectric.buildActivity(launcher, launch).setup().get();
            ShadowActivity shadow = shadowOf(main);
            ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
            if (forResult != null) {
                Activity tutorialActivity = Robolectric.buildActivity(
                        Class.forName(forResult.intent.getComponent().getClassName()).asSubclass(Activity.class),
                        forResult.intent).setup().get();
                System.out.println("Tutorial: pulsado \"Aceptar\"");
                tutorialActivity.findViewById(R.id.accept_tutorial).performClick();
                shadow.receiveResult(forResult.intent, shadowOf(tutorialActivity).getResultCode(), null);
            }
            // The database update runs in AsyncTasks; their results arrive on the main looper.
            long end = System.currentTimeMillis() + 60000;
            do {
                Thread.sleep(200);
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            } while (((MainActivity) main).isUpdatingDatabase() && System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
            System.out.println("Radares en la base de datos: " + ((MainActivity) main).getDbHelper().getAllRadars().size());
            System.out.println("Título: " + ((AppCompatActivity) main).getSupportActionBar().getTitle());
            System.out.println("Estado: " + ((TextView) main.findViewById(R.id.text_radar_status)).getText());
            System.out.println("Botón: " + ((Button) main.findViewById(R.id.switchButton)).getText());
        } finally {
            server.stop();
        }
    }
}
