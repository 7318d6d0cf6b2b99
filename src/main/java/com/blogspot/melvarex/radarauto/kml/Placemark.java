/*
 * Plain holder for a KML Placemark's name, description and coordinates. Each value is kept as the
 * raw string set on it, with no parsing or checks.
 */
package com.blogspot.melvarex.radarauto.kml;

/**
 * A KML Placemark: its name, description and coordinates text.
 */
public class Placemark {

    private String title;
    private String description;
    /**
     * The coordinates text is kept unsplit; nothing here turns it into numbers.
     */
    private String coordinates;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(String coordinates) {
        this.coordinates = coordinates;
    }
}
