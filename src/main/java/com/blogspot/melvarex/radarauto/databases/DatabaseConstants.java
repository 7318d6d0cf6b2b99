/*
 * Names the radars table and its columns; RadarDatabase builds its CREATE TABLE statement and
 * insert values from these strings.
 */
package com.blogspot.melvarex.radarauto.databases;

public class DatabaseConstants {

    public static String TABLE_NAME = "RADARS";
    public static String _ID = "ID";
    public static String COLUMN_NAME_LATITUDE = "LATITUDE";
    public static String COLUMN_NAME_LONGITUDE = "LONGITUDE";
    public static String COLUMN_NAME_DESCRIPTION = "DESCRIPTION";
    public static String COLUMN_NAME_LIMIT = "SPEED_LIMIT";
    public static String COLUMN_NAME_TYPE = "TYPE";



    public DatabaseConstants(){
    }
}
