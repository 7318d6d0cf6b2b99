package com.blogspot.melvarex.radarauto.parsers;

/**
 * Names of the files inside the downloaded database and the shape of their rows.
 */
public class ParserConstants {

    // A file is <prefix><suffix><extension>; the light traffic file has no suffix.
    public static final String FIXED_PREFIX = "radares_fijos_";
    public static final String MOBILE_PREFIX = "radares_moviles_";
    public static final String LIGHT_TRAFFIC_PREFIX = "radares_semaforos";
    public static final String EXTENSION = ".csv";

    // The suffixes are the speed limits of the radars in each file.
    public static final String[] FIXED_SUFFIX = {"40", "50", "60", "70", "80", "90", "100", "120"};
    public static final String[] MOBILE_SUFFIX = {"40", "50", "60", "70", "80", "90", "100", "120"};

    // Longitude, latitude and description.
    public static final int ITEMS_PER_ROW = 3;
}
