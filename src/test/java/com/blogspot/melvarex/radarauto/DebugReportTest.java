/*
 * Two Robolectric tests. The first drives MainActivity.sendDebugReport, checks the mail intent it
 * starts for a result, and checks the thank-you toast after RESULT_OK. The second checks that
 * Debug.saveLog writes only with a context and the debug_detection preference on, appending one
 * dated line per call.
 */
package com.blogspot.melvarex.radarauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.blogspot.melvarex.radarauto.utils.Debug;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DebugReportTest {

    @Test
    public void sendDebugReportMailsWaivedRadarsAndThanksOnOk() {
        Context app = RuntimeEnvironment.getApplication();
        // Setting firsttime to false skips the tutorial, so launch does not open it.
        app.getSharedPreferences("com.blogspot.melvarex.radarauto.MAIN_PREFERENCES", Context.MODE_PRIVATE)
                .edit().putBoolean("firsttime", false).commit();
        // Offline, so the start's update check stays away from the network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(main);
        // Drains every activity started for a result during launch, so the next one read is the
        // report mail.
        while (shadow.getNextStartedActivityForResult() != null) { }

        main.sendDebugReport();

        ShadowActivity.IntentForResult sent = shadow.getNextStartedActivityForResult();
        Intent mail = sent.intent;
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("reports@radarapp.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("[RADARAUTO] Reporte waivedradars.txt", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri stream = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.blogspot.melvarex.radarauto.fileprovider", stream.getAuthority());
        // The attachment is a content URI from the app's FileProvider authority with read
        // permission granted. A path inside the app's private files dir could not be read by the
        // receiving app.
        assertTrue(stream.getPath().endsWith("/waivedradars.txt"));
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Feeding RESULT_OK back to the activity must show the thank-you toast.
        shadow.receiveResult(mail, Activity.RESULT_OK, null);
        assertEquals("Gracias por tu colaboración", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveLogAppendsDatedLinesOnlyWithDebugDetectionOn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File log = new File(app.getFilesDir(), "t.txt");

        Debug.saveLog(app, "t.txt", "apagado");
        Debug.saveLog(null, "t.txt", "sin contexto");
        // Neither call creates the file: the first has the setting off, the second has no context.
        assertFalse(log.exists());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("debug_detection", true).commit();
        Debug.saveLog(app, "t.txt", "uno");
        Debug.saveLog(app, "t.txt", "dos");
        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals(2, lines.size());
        // The first line must end with a four-digit year followed by ": uno". Date.toString() ends
        // with the year, and saveLog adds ": " and the text.
        assertTrue(lines.get(0).matches(".*\\d{4}: uno"));
        assertTrue(lines.get(1).endsWith(": dos"));
    }
}
