/*
 * Robolectric tests of the radar database download. Each test copies the CSV data set into a
 * temporary folder and serves it through StandInServer, reached via the proxy that serve sets. It
 * then launches MainActivity and uses settle to wait for download and import. The tests compare
 * stored radars with the CSV rows and check that the server's Last-Modified time is saved. They
 * also check that only a newer archive is fetched again, and that an error appears when the server
 * is down or extraction fails.
 */
package com.blogspot.melvarex.radarauto;

import static com.blogspot.melvarex.radarauto.MainActivityTest.launch;
import static com.blogspot.melvarex.radarauto.MainActivityTest.settle;
import static com.blogspot.melvarex.radarauto.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.blogspot.melvarex.radarauto.models.Radar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.michelelacorte.elasticprogressbar.ElasticDownloadView;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import standin.StandInServer;

/** J2: the radar database update against the server stand-in, serving a copy of its data set. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUpdateTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File files;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        MainActivityTest.trackTasks();
        MainActivityTest.notFirstStart();
        // The files are copied rather than served in place, so a test can change their times
        // without touching the shared data set.
        files = new File(folder.getRoot(), "garminvelocidad");
        files.mkdirs();
        for (File csv : new File("stubs/standin/data/garminvelocidad").listFiles()) {
            Files.copy(csv.toPath(), new File(files, csv.getName()).toPath());
        }
        server = MainActivityTest.serve(folder.getRoot());
    }

    @After
    public void tearDown() throws InterruptedException {
        MainActivityTest.endTest(server);
    }

    private static long serverLastModified() throws Exception {
        // Asks the server, through the proxy, for the archive's Last-Modified time; the tests
        // expect the app to store that same value.
        return new URL("http://radar-db.example/downloads/garminvelocidad.zip").openConnection().getLastModified();
    }

    /**
     * -1 means no timestamp has been stored.
     */
    private static long storedLastModified(MainActivity main) {
        return main.getSharedPreferences("com.blogspot.melvarex.radarauto.DATABASE_PREFERENCES", Context.MODE_PRIVATE)
                .getLong("lastmodified", -1);
    }

    @Test
    public void launchFillsTheTable() throws Exception {
        MainActivity main = launch();
        settle();

        List<String> expected = new ArrayList<>();
        for (File csv : files.listFiles()) {
            // Derives what each row should become from its file name. For example,
            // radares_fijos_50.csv gives type fixed and limit 50.0, and radares_semaforos.csv
            // gives type light and limit 0. Each line's third field is the description.
            String name = csv.getName().replace(".csv", "");
            String type = name.contains("fijos") ? "fixed" : name.contains("moviles") ? "mobile" : "light";
            double limit = type.equals("light") ? 0 : Double.parseDouble(name.substring(name.lastIndexOf('_') + 1));
            for (String line : Files.readAllLines(csv.toPath())) {
                expected.add(line.split(",")[2] + "|" + limit + "|" + type);
            }
        }
        List<String> stored = new ArrayList<>();
        for (Radar radar : main.getDbHelper().getAllRadars()) {
            stored.add(radar.getDescription().trim() + "|" + radar.getLimit() + "|" + radar.getType());
        }
        // Both lists are sorted because neither the file listing nor the table order is fixed.
        Collections.sort(expected);
        Collections.sort(stored);
        // 68 is the number of CSV lines; checking it first keeps two empty lists from passing as
        // equal.
        assertEquals(68, expected.size());
        assertEquals(expected, stored);
        assertEquals(serverLastModified(), storedLastModified(main));
        assertEquals(100, ((ElasticDownloadView) main.findViewById(R.id.updating_database)).getProgress(), 0);
        assertEquals("Base de datos actualizada correctamente", text(main, R.id.text_radar_status));

        // Three seconds later the success message gives way to the idle status.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("No se recibirán avisos de radares", text(main, R.id.text_radar_status));
    }

    @Test
    public void onlyANewerDatabaseIsDownloadedAgain() throws Exception {
        // update.zip in the files dir is where the download lands. Deleting it and launching again
        // shows whether a second download happened.
        File zip = new File(launch().getFilesDir(), "update.zip");
        settle();
        assertTrue(zip.delete());
        launch();
        settle();
        assertFalse(zip.exists());

        try (Stream<Path> csvs = Files.list(files.toPath())) {
            Path csv = csvs.findFirst().get();
            // Moving one CSV one day (86,400,000 ms) past the current Last-Modified is expected to
            // make the server report a newer archive. The next launch must then download again and
            // store the new time.
            Files.setLastModifiedTime(csv, FileTime.fromMillis(serverLastModified() + 86400000));
        }
        MainActivity main = launch();
        settle();
        assertTrue(zip.exists());
        assertEquals(serverLastModified(), storedLastModified(main));
        assertEquals(68, main.getDbHelper().getAllRadars().size());
    }

    @Test
    public void stoppedServerShowsDownloadError() throws Exception {
        // Stopping the server before launch makes the download fail; setting it to null keeps
        // endTest from stopping it again.
        server.stop();
        server = null;
        MainActivity main = launch();
        settle();

        assertEquals("Error al descargar la base de datos", text(main, android.support.design.R.id.snackbar_text));
        assertEquals("No se recibirán avisos de radares", text(main, R.id.text_radar_status));
        assertEquals(View.VISIBLE, main.findViewById(R.id.switchButton).getVisibility());
    }

    @Test
    public void failedExtractionShowsDownloadError() throws Exception {
        // A folder where an archive entry goes makes writing that entry fail.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "garminvelocidad/" + files.list()[0]).mkdirs();
        MainActivity main = launch();
        settle();

        assertEquals("Error al descargar la base de datos", text(main, android.support.design.R.id.snackbar_text));
        // -1 shows that no timestamp was saved after the failed extraction.
        assertEquals(-1, storedLastModified(main));
    }
}
