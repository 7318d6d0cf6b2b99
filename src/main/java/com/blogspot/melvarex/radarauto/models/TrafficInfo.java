/*
 * Mutable holder for one route of a directions result. Each duration is kept both as display text
 * and as whole seconds. The seconds allow arithmetic such as the delay from traffic: 1500 − 1200 =
 * 300 s.
 */
package com.blogspot.melvarex.radarauto.models;

/**
 * One route of a directions query: where it goes, its summary and its durations, as text and in
 * seconds.
 */
public class TrafficInfo {

    private String origin;
    private String destination;
    private String summary;
    /**
     * The text and seconds of a duration are set separately and nothing keeps them in step. Set
     * both whenever one changes.
     */
    private String duration;
    private String durationInTraffic;
    private int durationSeconds;
    /**
     * The seconds for the duration in traffic, the counterpart of durationInTraffic; the two are
     * likewise set independently.
     */
    private int durationInTrafficSeconds;

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getDurationInTraffic() {
        return durationInTraffic;
    }

    public void setDurationInTraffic(String durationInTraffic) {
        this.durationInTraffic = durationInTraffic;
    }

    public int getDurationSeconds() {
        return durationSeconds;
    }

    public void setDurationSeconds(int durationSeconds) {
        this.durationSeconds = durationSeconds;
    }

    public int getDurationInTrafficSeconds() {
        return durationInTrafficSeconds;
    }

    public void setDurationInTrafficSeconds(int durationInTrafficSeconds) {
        this.durationInTrafficSeconds = durationInTrafficSeconds;
    }
}
