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
        String kml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
                + "<Placemark><Name>Casa</Name><Description>Calle Mayor 1</Description>"
                + "<Point><Coordinates>-3.7032,40.4459,0</Coordinates></Point></Placemark>"
                + "<Placemark><Name>Trabajo</Name><Description>Paseo Delicias</Description>"
                + "<Point><Coordinates>-3.6920,40.4010,0</Coordinates></Point></Placemark>"
                + "</Document></kml>";
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        NavigationSaxHandler handler = new NavigationSaxHandler();
        factory.newSAXParser().parse(new InputSource(new StringReader(kml)), handler);

        List<Placemark> placemarks = handler.getParsedData().getPlacemarks();
        assertEquals(2, placemarks.size());
        assertEquals("Casa", placemarks.get(0).getTitle());
        assertEquals("Calle Mayor 1", placemarks.get(0).getDescription());
        assertEquals("-3.7032,40.4459,0", placemarks.get(0).getCoordinates());
        assertEquals("Trabajo", placemarks.get(1).getTitle());
        assertEquals("Paseo Delicias", placemarks.get(1).getDescription());
        assertEquals("-3.6920,40.4010,0", placemarks.get(1).getCoordinates());
    }
}
