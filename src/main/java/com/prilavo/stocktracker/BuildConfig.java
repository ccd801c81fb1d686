package com.prilavo.stocktracker;

public final class BuildConfig {
    public static final boolean DEBUG       = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.prilavo.stocktracker";
    public static final String BUILD_TYPE   = "debug";
    public static final int    VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";

    public static final String BACKEND_URL  = "http://203.0.113.10:8000";
    public static final String FINNHUB_KEY  = "";
    public static final String POLYGON_KEY  = "";
}
