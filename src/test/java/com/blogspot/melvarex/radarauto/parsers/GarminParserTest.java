/*
 * Copies the CSV files of the data directory into the app's garminvelocidad folder, runs
 * garminParser on them and compares what RadarDatabase then holds with rows built independently
 * from the same files. Both sides become sorted "type|limit|lat|lon|description" strings, so the
 * comparison ignores insertion order and table ids. Type and limit come only from each file name,
 * while position and text come from the three comma-separated fields of each line, longitude
 * first.
 */
package com.blogspot.melvarex.radarauto.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.blogspot.melvarex.radarauto.databases.RadarDatabase;
import com.blogspot.melvarex.radarauto.models.Radar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GarminParserTest {

    private Context context;
    private File dir;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        dir = new File(context.getFilesDir(), "garminvelocidad");
        dir.mkdirs();
    }

    /** Copies the data set's files and gives "type|limit|lat|lon|description" for each row. */
    private List<String> copyDataSet() throws Exception {
        List<String> expected = new ArrayList<>();
        for (File f : new File("stubs/standin/data/garminvelocidad").listFiles()) {
            Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
            // For example, "radares_fijos_40.csv" gives type fixed and limit 40.0; a name with
            // neither prefix counts as light, whose limit is 0 whatever the name holds.
            String n = f.getName().replace(".csv", "");
            String type = n.startsWith("radares_fijos_") ? "fixed" : n.startsWith("radares_moviles_") ? "mobile" : "light";
            double limit = type.equals("light") ? 0 : Double.parseDouble(n.substring(n.lastIndexOf('_') + 1));
            for (String line : Files.readAllLines(f.toPath())) {
                String[] r = line.split(",");
                // Each coordinate goes through Double, so "-3.70" prints as "-3.7", the form the
                // Radar getters give in table().
                expected.add(type + "|" + limit + "|" + Double.parseDouble(r[1]) + "|" + Double.parseDouble(r[0]) + "|" + r[2]);
            }
        }
        Collections.sort(expected);
        return expected;
    }

    private List<String> table() {
        List<String> rows = new ArrayList<>();
        for (Radar r : new RadarDatabase(context).getAllRadars()) {
            // Descriptions are trimmed, so whitespace around the stored text does not break the
            // comparison.
            rows.add(r.getType() + "|" + r.getLimit() + "|" + r.getLatitude() + "|" + r.getLongitude() + "|" + r.getDescription().trim());
        }
        Collections.sort(rows);
        return rows;
    }

    /**
     * The "|" after the type keeps one type name from also counting rows of a longer name that
     * starts with it.
     */
    private int count(String type) {
        int n = 0;
        for (String row : table()) {
            if (row.startsWith(type + "|")) n++;
        }
        return n;
    }

    @Test
    public void parseAllLoadsEveryFileWithItsLimitAndType() throws Exception {
        List<String> expected = copyDataSet();
        garminParser.parseAll(context);
        // The data set holds 68 rows: 32 fixed, 32 mobile and 4 light, as the next test counts
        // them.
        assertEquals(68, expected.size());
        assertEquals(expected, table());
    }

    @Test
    public void parseFixedClearsTableAndMobileAndLightAdd() throws Exception {
        copyDataSet();
        garminParser.parseAll(context);

        // parseFixedRadars empties the table first, so the 68 rows from parseAll drop to the 32
        // fixed ones; the mobile and light calls only add rows and take no context, and here they
        // run after it.
        garminParser.parseFixedRadars(context);
        assertEquals(32, table().size());
        assertEquals(32, count("fixed"));
        garminParser.parseMobileRadars();
        assertEquals(64, table().size());
        assertEquals(32, count("mobile"));
        garminParser.parseLightRadars();
        assertEquals(68, table().size());
        assertEquals(4, count("light"));
    }

    @Test
    public void rowWithOtherThanThreeFieldsIsSkipped() throws Exception {
        // Only the first and last lines have exactly three fields; the two-field and four-field
        // lines must be dropped without ending the file.
        Files.write(new File(dir, "radares_fijos_40.csv").toPath(),
                ("-3.70,40.44,Radar uno\n-3.71,40.45\n-3.72,40.46,Radar dos,sobra\n-3.73,40.47,Radar tres\n").getBytes("UTF-8"));
        garminParser.parseFixedRadars(context);
        // The 40 km/h limit is read from the file name, and latitude comes before longitude, the
        // reverse of the file's order.
        assertEquals(List.of("fixed|40.0|40.44|-3.7|Radar uno", "fixed|40.0|40.47|-3.73|Radar tres"), table());
    }

    @Test
    public void parseDescriptionForTTSFollowsItsRules() {
        // A description with neither a PK kilometre nor a direction letter yields null; the road
        // name and "(cabina)" never reach the spoken text, and "D" and "A" become the descending
        // and ascending direction words.
        assertNull(garminParser.parseDescriptionForTTS("Radar fijo Madrid 40 km/h"));
        assertEquals("Kilómetro 12 Sentido Descendente",
                garminParser.parseDescriptionForTTS("Radar fijo Madrid M-30 (cabina) PK12 D 40 km/h"));
        assertEquals("Sentido Ascendente", garminParser.parseDescriptionForTTS("Radar fijo Madrid M-30 A 40 km/h"));
    }
}
