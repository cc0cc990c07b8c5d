/*
 * Shared keys and settings: Parse credentials, SharedPreferences and extra keys, a default map
 * centre, display mode codes and zoom values.
 */
package com.renvenix.subway.utils;

public class Constants {

    public static final String PARSE_APPLICATION_ID = "YOUR_PARSE_APPLICATION_ID";
    public static final String PARSE_CLIENT_KEY = "YOUR_PARSE_CLIENT_KEY";

    /**
     * Also the SharedPreferences file name in CityDataUtils; each key below is this text plus a
     * suffix, so PREFS_SUB_LINES is "SUBWAY_GUIDE_BUCHAREST.PREFS_SUB_LINES".
     */
    public static final String BASE_APPLICATION = "SUBWAY_GUIDE_BUCHAREST";
    public static final String PREFS_SUB_LINES = BASE_APPLICATION + ".PREFS_SUB_LINES";
    public static final String PREFS_STATIONS = BASE_APPLICATION + ".PREFS_STATIONS";
    public static final String PREFS_U_STATIONS = BASE_APPLICATION + ".PREFS_U_STATIONS";
    public static final String PREFS_SETTINGS_LAST_UPDATE = BASE_APPLICATION + ".PREFS_SETTINGS_LAST_UPDATE";
    public static final String PREFS_SETTINGS_ADS = BASE_APPLICATION + ".PREFS_SETTINGS_ADS";
    public static final String PREFS_CITY_DATA = BASE_APPLICATION + ".PREFS_CITY_DATA";
    public static final String EXTRA_MAP_TYPE = BASE_APPLICATION + ".EXTRA_MAP_TYPE";
    public static final String EXTRA_SHOW = BASE_APPLICATION + ".EXTRA_SHOW";

    public static final double CENTER_BUCHAREST_LAT = 44.435775511158670;
    public static final double CENTER_BUCHAREST_LNG = 26.102525889873505;

    /**
     * Distinct codes for what to show; the two values must stay different.
     */
    public static final int SHOW_SUBWAY_STATIONS = 1;
    public static final int SHOW_SUBWAY_ENTRANCES = 2;

    /**
     * Google Maps zoom levels, where a larger number is closer in; the city view is two levels
     * wider than the default.
     */
    public static final int CITY_ZOOM_LEVEL = 12;
    public static final int DEFAULT_ZOOM_LEVEL = 14;
    public static final int ROUTE_ZOOM_PADDING = 150;
}
