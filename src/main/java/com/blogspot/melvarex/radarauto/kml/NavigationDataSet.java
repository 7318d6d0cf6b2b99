/*
 * Collects Placemarks while a KML document is read. The current Placemark is held apart from the
 * list until addCurrentPlacemark appends it. The expected order is to set a Placemark, fill it,
 * then add it.
 */
package com.blogspot.melvarex.radarauto.kml;

import java.util.ArrayList;
import java.util.List;

/**
 * The Placemarks of a KML document, and the one being parsed.
 */
public class NavigationDataSet {

    private List<Placemark> placemarks = new ArrayList<>();
    private Placemark currentPlacemark;

    /**
     * Returns the live list, so changes a caller makes show up here.
     */
    public List<Placemark> getPlacemarks() {
        return placemarks;
    }

    public Placemark getCurrentPlacemark() {
        return currentPlacemark;
    }

    public void setCurrentPlacemark(Placemark currentPlacemark) {
        this.currentPlacemark = currentPlacemark;
    }

    /**
     * Appends the reference itself and leaves currentPlacemark set. Calling this twice without a
     * new setCurrentPlacemark adds the same object twice.
     */
    public void addCurrentPlacemark() {
        placemarks.add(currentPlacemark);
    }
}
