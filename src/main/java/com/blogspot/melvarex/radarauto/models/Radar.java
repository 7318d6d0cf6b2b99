/*
 * Mutable data object for one radar row. It is built either empty and filled through setters, or
 * all at once with the full constructor, and it does no checks.
 */
package com.blogspot.melvarex.radarauto.models;

/**
 * A radar as stored in the radars table.
 */
public class Radar {

    private int id;
    private double latitude;
    private double longitude;
    private String description;
    /**
     * Speed limit of the radar. DatabaseUpdateTest expects 0 for light traffic radars and, for the
     * others, the number at the end of their file name, such as 50.0.
     */
    private double limit;
    /**
     * The rows checked in the tests hold "fixed", "mobile" or "light".
     */
    private String type;

    public Radar() {
    }

    /**
     * Arguments follow the field order, latitude before longitude. The downloaded CSV rows put
     * longitude first, and both values are doubles, so swapping them compiles without error.
     */
    public Radar(int id, double latitude, double longitude, String description, double limit, String type) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.description = description;
        this.limit = limit;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getLimit() {
        return limit;
    }

    public void setLimit(double limit) {
        this.limit = limit;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
