package com.raldabex;

// The sun's position (azimuth from north, clockwise, and elevation, in degrees) by the NOAA/Astronomical Almanac approximation
class SunPosition {
    private final double azimuth, elevation;

    SunPosition(double latitude, double longitude) {
        this(latitude, longitude, System.currentTimeMillis());
    }

    SunPosition(double latitude, double longitude, long millis) {
        double[] s = sun(millis);
        double lst = (280.46061837 + 360.98564736629 * days(millis) + longitude) % 360; // local sidereal time
        double h = Math.toRadians(lst - s[0]), dec = Math.toRadians(s[1]), lat = Math.toRadians(latitude);
        elevation = Math.toDegrees(Math.asin(Math.sin(lat) * Math.sin(dec) + Math.cos(lat) * Math.cos(dec) * Math.cos(h)));
        azimuth = (Math.toDegrees(Math.atan2(-Math.sin(h), Math.tan(dec) * Math.cos(lat) - Math.sin(lat) * Math.cos(h))) + 360) % 360;
    }

    int getAzimuth() {
        return ((int) Math.round(azimuth) % 360);
    }

    int getElevation() {
        return ((int) Math.round(elevation));
    }

    private static double days(long millis) {
        return (millis / 86400000.0 + 2440587.5 - 2451545.0);
    }

    // {right ascension, declination, equation of time in minutes}
    private static double[] sun(long millis) {
        double n = days(millis);
        double l = (280.460 + 0.9856474 * n) % 360, g = Math.toRadians((357.528 + 0.9856003 * n) % 360);
        double lambda = Math.toRadians(l + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g)), eps = Math.toRadians(23.439 - 0.0000004 * n);
        double ra = (Math.toDegrees(Math.atan2(Math.cos(eps) * Math.sin(lambda), Math.cos(lambda))) + 360) % 360;
        double eot = ((l - ra) % 360 + 540) % 360 - 180;
        return (new double[] { ra, Math.toDegrees(Math.asin(Math.sin(eps) * Math.sin(lambda))), 4 * eot });
    }

    // sunrise or sunset (upper limb at the horizon) of the UTC day that holds dayMillis; -1 when the sun doesn't cross the horizon
    static long riseSet(long dayMillis, double latitude, double longitude, boolean rise) {
        long midnight = Math.floorDiv(dayMillis, 86400000L) * 86400000L;
        double[] s = sun(midnight + 43200000L);
        double noon = 720 - 4 * longitude - s[2]; // minutes after midnight UTC
        double lat = Math.toRadians(latitude), dec = Math.toRadians(s[1]);
        double cosH = (Math.sin(Math.toRadians(-0.833)) - Math.sin(lat) * Math.sin(dec)) / (Math.cos(lat) * Math.cos(dec));
        if (cosH < -1 || cosH > 1)
            return (-1);
        double h = 4 * Math.toDegrees(Math.acos(cosH));
        return (midnight + Math.round((rise ? noon - h : noon + h) * 60000));
    }
}
