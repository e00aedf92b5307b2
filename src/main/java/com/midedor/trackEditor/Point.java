/*
 * Holds one route point: latitude and longitude as doubles, plus elevation, timestamp and heart
 * rate kept as strings, with distance and bearing delegated to MathUtils. Timestamps are stored as
 * text in a UTC pattern, and one shared SimpleDateFormat formats and parses them under a lock. The
 * static helpers parse two points' timestamps and build duration text for display, using
 * MapsActivity.integerFormat for minutes and seconds. An optional attribute counts as present only
 * when its string is non-null and non-empty.
 */
package com.midedor.trackEditor;

import android.location.Location;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Class that encapsulate info about one point of the route
 */
public class Point {

    /**
     * Shared by every Point. SimpleDateFormat is not thread-safe, so formatTimestamp and
     * parseTimestamp lock on it. The pattern writes a literal 'Z' rather than an offset, so the
     * text is correct only while the zone is UTC.
     */
    public static final SimpleDateFormat timestampFormat
                    = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    protected double mLatitude;
    protected double mLongitude;
    protected String mElevation;
    protected String mTimestamp;
    protected String mHeartRate;

    public Point (double latitude, double longitude) {
        // Each constructor sets the shared format's zone to UTC. Until some Point has been
        // constructed, the format uses the default zone of the JVM.
        TimeZone tz = TimeZone.getTimeZone("UTC");
        timestampFormat.setTimeZone( tz );
        mLatitude = latitude;
        mLongitude = longitude;
    }

    /**
     * Copies all five fields. The strings are shared by reference, which is harmless because
     * strings are immutable.
     */
    public Point (Point source) {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        timestampFormat.setTimeZone( tz );
        mLatitude = source.mLatitude;
        mLongitude = source.mLongitude;
        mElevation = source.mElevation;
        mTimestamp = source.mTimestamp;
        mHeartRate = source.mHeartRate;
    }

    public float distanceTo (Point other) {
        return MathUtils.distance(getLatitude(), getLongitude(), other.getLatitude(), other.getLongitude());
    }

    public float distanceTo (Location other) {
        return MathUtils.distance(getLatitude(), getLongitude(), other.getLatitude(), other.getLongitude());
    }

    public float bearingTo (Point other) {
        return MathUtils.bearing(getLatitude(), getLongitude(), other.getLatitude(), other.getLongitude());
    }

    public float bearingTo (Location other) {
        return MathUtils.bearing(getLatitude(), getLongitude(), other.getLatitude(), other.getLongitude());
    }

    public boolean hasElevation() {
        return mElevation != null && mElevation.length() > 0;
    }

    /**
     * True only when the elevation is non-empty and parses as a double: "123.4" passes, while
     * "abc" fails because parseDouble throws.
     */
    public boolean hasNumericalElevation() {
        boolean result = hasElevation();
        if (result) {
            try {
                Double.parseDouble(getElevation());
            }
            catch (Exception ex) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Throws NumberFormatException for non-numeric text and NullPointerException for null, so
     * callers check hasNumericalElevation first.
     */
    public double getNumericalElevation() {
        return Double.parseDouble(getElevation());
    }

    public boolean hasTimestamp() {
        return mTimestamp != null && mTimestamp.length() > 0;
    }

    public boolean hasHeartRate() {
        return mHeartRate != null && mHeartRate.length() > 0;
    }

    public void setTimestamp(Date timestamp) {
        // Stores the UTC text form, so getTimestamp later returns the formatted string rather than
        // the Date.
        setTimestamp(formatTimestamp(timestamp));
    }

    public void setTimestamp(long timestamp) {
        // The argument is milliseconds since the epoch.
        setTimestamp(new Date(timestamp));
    }

    /**
     * Elevation is copied whenever the source has one, and time and heart rate only when the flag
     * is set. Attributes that the source lacks leave this point's own values unchanged.
     */
    public void copyOptionalAttributes(Point src, boolean copyTimeAndHeartRate) {
        if( src.hasElevation() ) {
            setElevation(src.getElevation());
        }
        if( copyTimeAndHeartRate ) {
            if( src.hasTimestamp() ) {
                setTimestamp(src.getTimestamp());
            }
            if( src.hasHeartRate() ) {
                setHeartRate(src.getHeartRate());
            }
        }
    }

    public static String formatTimestamp(final Date timestamp) {
        synchronized( timestampFormat ) {
            return timestampFormat.format(timestamp);
        }
    }

    public static Date parseTimestamp(String timestamp) throws ParseException {
        synchronized( timestampFormat ) {
            return timestampFormat.parse(timestamp);
        }
    }

    /**
     * Compares latitude and longitude only, using exact double equality, and ignores the other
     * attributes. Because the parameter type is Point, this overloads Object.equals rather than
     * overriding it.
     */
    public boolean equals( Point other ) {
        if (other == null) {
            return( false );
        }
        else {
            return getLatitude() == other.getLatitude() && getLongitude() == other.getLongitude();
        }
    }

    public String toString() {
        return "[" + getLatitude() + ", " + getLongitude() + "]";
    }

    /**
     * Parse the 2 dates and format info about the time range.
     */
    public static String makeInfoAboutDuration(Point p0, Point p1) {
        // Returns null when either point is null, lacks a timestamp, or has a timestamp that fails
        // to parse.
        if (p0 == null)  {
            return null;
        }
        if (p1 == null) {
            return null;
        }
        if (!p0.hasTimestamp()) {
            return null;
        }
        if (!p1.hasTimestamp() ) {
            return null;
        }

        Date date0;
        Date date1;
        try {
            date0 = Point.parseTimestamp(p0.getTimestamp());
            date1 = Point.parseTimestamp(p1.getTimestamp());
        }
        catch(ParseException e) {
            return null;
        }

        // Example: 3725000 ms gives 3725 s, which is 62 min 5 s, then 1 h 2 min, so the text is
        // "1:" followed by 2 and 5 as formatted by integerFormat. A negative difference uses the
        // magnitude for the numbers and only adds a leading "-".
        long timeDifferenceMS = date1.getTime() - date0.getTime();
        long seconds = Math.abs( timeDifferenceMS ) / 1000l;
        long minutes = seconds / 60l;
        seconds = seconds % 60l;
        long hours = minutes / 60l;
        minutes = minutes % 60l;
        String result = (timeDifferenceMS < 0 ? "-" : "");
        // Hours are left out when zero, so a 95 s span shows only minutes 1 and seconds 35.
        if( hours > 0 ) {
            result += Long.toString(hours) + ":";
        }
        result += MapsActivity.integerFormat.format(minutes) + ":" + MapsActivity.integerFormat.format(seconds);
        return result;
    }

    /**
     * Returns "" when neither timestamp is usable. Otherwise it builds "From <start> to <end>",
     * with "?" for a missing start and nothing after "to" for a missing end. A duration is added
     * in parentheses only when both ends exist, and the text ends with "<BR>" for line-broken
     * display.
     */
    public static String makeInfoAboutTimespan(Point p0, Point p1) {
        boolean hasTimestamp0 = p0.hasTimestamp();
        boolean hasTimestamp1 = p1.hasTimestamp();
        Date date0 = null;
        Date date1 = null;
        if (hasTimestamp0) {
            try {
                date0 = Point.parseTimestamp(p0.getTimestamp());
            }
            catch(ParseException e) {
                // A timestamp that fails to parse is treated the same as a missing one.
                hasTimestamp0 = false;
            }
        }
        if (hasTimestamp1) {
            try {
                date1 = Point.parseTimestamp(p1.getTimestamp());
            }
            catch(ParseException e) {
                hasTimestamp1 = false;
            }
        }
        if( hasTimestamp0 || hasTimestamp1 ) {
            DateFormat timeFormat = Util.getTimeFormat();
            String result = "From ";
            if( hasTimestamp0 && date0 != null) {
                result += timeFormat.format(date0);
            }
            else {
                result += "?";
            }
            result += " to ";
            if( hasTimestamp1 && date1 != null) {
                result += timeFormat.format(date1);
            }
            if (( hasTimestamp0 && date0 != null ) &&
                ( hasTimestamp1 && date1 != null )) {

                // Uses the same arithmetic as makeInfoAboutDuration, but any minus sign goes
                // inside the parentheses.
                long timeDifferenceMS = date1.getTime() - date0.getTime();
                long seconds = Math.abs( timeDifferenceMS ) / 1000l;
                long minutes = seconds / 60l;
                seconds = seconds % 60;
                long hours = minutes / 60l;
                minutes = minutes % 60l;
                result += " (";
                if( timeDifferenceMS < 0 ) {
                    result += "-";
                }
                if( hours > 0 ) {
                    result += Long.toString(hours) + ":";
                }
                result += MapsActivity.integerFormat.format(minutes) + ":" + MapsActivity.integerFormat.format(seconds) + ")";
            }
            result += "<BR>";
            return result;
        }
        return "";
    }

    public String getElevation() {
        return mElevation;
    }

    public String getHeartRate() {
        return mHeartRate;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public String getTimestamp() {
        return mTimestamp;
    }

    /**
     * Changes only the position; elevation, time and heart rate stay as they were.
     */
    public void moveTo(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public void setElevation(String elevation) {
        mElevation = elevation;
    }

    public void setHeartRate(String heartRate) {
        mHeartRate = heartRate;
    }

    public void setTimestamp( String timestamp) {
        mTimestamp = timestamp;
    }


}
