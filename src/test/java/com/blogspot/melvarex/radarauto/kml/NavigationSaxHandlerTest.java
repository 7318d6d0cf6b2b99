/*
 * Parses a two-folder KML string with a namespace-aware SAX parser through NavigationSaxHandler,
 * then checks that getParsedData lists one Placemark per placemark element, in document order,
 * with its name, description and coordinate text.
 */
package com.blogspot.melvarex.radarauto.kml;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

@RunWith(RobolectricTestRunner.class)
public class NavigationSaxHandlerTest {

    @Test
    public void collectsEachPlacemark() throws Exception {
        // The first folder's own name "Casa" comes before its placemark's name, so a title of
        // "Casa & garaje" shows that folder names are not taken as titles; the escaped ampersand
        // may also reach the handler split over more than one characters call.
        String kml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><Folder><name>Casa</name>"
                + "<Placemark><name>Casa &amp; garaje</name><description>Aparcamiento</description>"
                + "<Point><coordinates>-0.3763,39.4697,0</coordinates></Point></Placemark></Folder><Folder><name>Trabajo</name>"
                + "<Placemark><name>Trabajo</name><description>Oficina</description>"
                + "<Point><coordinates>-0.3578,39.4737,0</coordinates></Point></Placemark>"
                + "</Folder></Document></kml>";
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        NavigationSaxHandler handler = new NavigationSaxHandler();
        factory.newSAXParser().parse(new InputSource(new StringReader(kml)), handler);

        List<Placemark> placemarks = handler.getParsedData().getPlacemarks();
        assertEquals(2, placemarks.size());
        assertEquals("Casa & garaje", placemarks.get(0).getTitle());
        assertEquals("Aparcamiento", placemarks.get(0).getDescription());
        // Coordinates stay the raw "lon,lat,alt" text of the element, not parsed numbers.
        assertEquals("-0.3763,39.4697,0", placemarks.get(0).getCoordinates());
        assertEquals("Trabajo", placemarks.get(1).getTitle());
        assertEquals("Oficina", placemarks.get(1).getDescription());
        assertEquals("-0.3578,39.4737,0", placemarks.get(1).getCoordinates());
    }
}
