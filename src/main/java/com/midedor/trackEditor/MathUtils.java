/*
 * Converts, compares and formats angles and distances in degrees and meters. Bearings are
 * normalized with wrap loops, and the angle tests compare against a half-degree tolerance.
 * Distance and bearing between latitude/longitude pairs come from android.location.Location
 * objects built by makeLocation. Results are turned into text in the metric or British system
 * returned by Util.getMeasurementSystem. distanceAndBearing chains these steps: Point's distance
 * and bearing to a Location, a reversed bearing, then formatDistance and Util.describeBearing.
 * Only constants are shared; no method keeps state between calls.
 */
package com.midedor.trackEditor;

import android.content.Context;
import android.location.Location;

import java.util.Locale;

/**
 * Miscellaneous routines and methods for simplifying angle and distance
 * operations, relying on android.location.Location.
 */
@SuppressWarnings("unused")
public class MathUtils {
    public static final double EPSILON_DISTANCE = 0.1; // for rounding
    /**
     * Tolerance in degrees used by isZeroAngle and, through it, isRightAngle.
     */
    public static final double EPSILON_ANGLE = 0.5; // for rounding
    public static final float METERS_PER_FOOT = 0.3048f;
    // for converting from english/metric
    public static final float FULL_ANGLE = 360.0f;
    public static final float STRAIGHT_ANGLE = 180.0f;
    public static final float RIGHT_ANGLE = 90.0f;
    /**
     * A tenth of a mile, 5280 / 10 = 528 feet; from this rounded length upward formatDistance
     * reports miles instead of feet.
     */
    public static final float MILES_THRESHOLD_IN_FEET = (float) Math.round((1 / 10.f) * 5280.0f);

    // convenience methods for bearing and distance calculations
    // uses android.location

    public static double getAngle(double dir1, double dir2) {
        // returns difference of two angles
        // as signed value on the range -180 to 180. 0 = straight
        double ang = dir2 - dir1;
        // negative = counterclockwise.
        // positive = clockwise.
        if (ang < 0) {
            // One wrap is enough when the difference lies in (-360, 360): dir1 = 350 and dir2 = 10
            // give -340, which becomes 20, a clockwise turn.
            ang += FULL_ANGLE;
        }
        // now shift ranges from 0-360 back to +/- 180
        if (ang > STRAIGHT_ANGLE) {
            // For dir1 = 10 and dir2 = 350 the 340 becomes -20; a difference of exactly -180 ends
            // as +180, so the range is (-180, 180].
            ang -= FULL_ANGLE;
        }
        return ang;
    }

    public static float normalizeBearingSigned(float bearing) {
        // normalize any bearing to the range 180 >= bearing > -180
        float revisedBearing = bearing;

        // Loops rather than a single step so any multiple of 360 is removed, e.g. 540 becomes 180
        // and -190 becomes 170; -180 itself is turned into 180.
        while (revisedBearing > STRAIGHT_ANGLE) {
            revisedBearing -= FULL_ANGLE;
        }

        while (revisedBearing <= -STRAIGHT_ANGLE) {
            revisedBearing += FULL_ANGLE;
        }
        return revisedBearing;
    }

    public static float normalizeBearingUnsigned(float bearing) {
        // normalize any bearing to the range 0 <= bearing < 360
        float revisedBearing = bearing;

        // Example: -30 becomes 330 and 720 becomes 0, so 360 never comes out.
        while (revisedBearing < 0) {
            revisedBearing += FULL_ANGLE;
        }

        while (revisedBearing >= FULL_ANGLE) {
            revisedBearing -= FULL_ANGLE;
        }
        return revisedBearing;
    }

    public static float distance(double fromLat, double fromLon, double toLat,
                                 double toLon) {
        Location ll1 = makeLocation(fromLat, fromLon);
        Location ll2 = makeLocation(toLat, toLon);
        // Location.distanceTo gives meters, the unit formatDistance expects.
        return ll1.distanceTo(ll2);
    }

    public static String formatDistance(Context context, float distance,
                                        boolean abbreviate) {
        String ret = "";
        String unit;
        long numDistance;
        float fDist;

        Util.MEASUREMENT_SYSTEM ms = Util.getMeasurementSystem(context);
        switch (ms) {
            case METRIC:
                ret = "";
                unit = "meters";
                if (abbreviate) {
                    unit = "m";
                }

                // Rounded before the branches, but the two small-distance branches below test and
                // print the unrounded value.
                numDistance = Math.round(distance); // always round

                // Strictly positive values under 10 m keep decimals, e.g. 0.456 gives "0.46 m" and
                // 7.3 gives "7.3 m"; zero or negative values fall to the whole-number branch, so 0
                // gives "0 meters".
                if ((distance > 0) && distance < 1) {
                    // make sure sentences like "move 0 meters" never happen
                    return String.format(Locale.US, "%.2f", distance) + " "
                            + unit;
                } else if (distance > 0 && distance < 10) {
                    return String.format(Locale.US, "%.1f", distance) + " "
                            + unit;
                } else if (numDistance < 1000) {
                    ret = numDistance + " ";
                    if (numDistance == 1) {
                        unit = "meter";
                        if (abbreviate) {
                            unit = "m";
                        }
                    }
                    ret += unit;
                } else {
                    // Uses the rounded meters, so 999.6 rounds to 1000 and prints "1.00 km".
                    fDist = (float) (numDistance / 1000.0);
                    ret = String.format(Locale.US, "%.2f", fDist) + " km";
                }
                break;

            case BRITISH:
                // Thresholds below are in feet, while the positivity checks still use the original
                // meters.
                float fEnglishDistance = distance / METERS_PER_FOOT;
                String abbreviation;

                abbreviation = "feet";
                if (abbreviate) {
                    abbreviation = "ft";
                }

                // Example: 0.5 m is about 1.64 ft and prints "1.64 ft".
                if ((distance > 0) && fEnglishDistance < 3) {
                    ret = String.format(Locale.US, "%.2f",
                            fEnglishDistance)
                            + " " + abbreviation;
                } else if (distance > 0 && fEnglishDistance < 10) {
                    ret = String.format(Locale.US, "%.1f",
                            fEnglishDistance)
                            + " " + abbreviation;
                } else {
                    numDistance = Math.round(fEnglishDistance);
                    if (numDistance < MILES_THRESHOLD_IN_FEET) {
                        ret = "" + numDistance + " ";
                        if (numDistance == 1) {
                            abbreviation = "foot";
                            if (abbreviate) {
                                abbreviation = "ft";
                            }
                        }
                        ret += abbreviation;
                    } else {
                        // Divides the unrounded feet, e.g. 200 m is about 656 ft, over 528, giving
                        // "0.12 mi".
                        fDist = fEnglishDistance / 5280.0f;
                        abbreviation = "miles";
                        if (abbreviate) {
                            abbreviation = "mi";
                        }
                        ret = String.format(Locale.US, "%.2f", fDist)
                                + " " + abbreviation;
                    }
                }
                break;

            default:
                // should never be
                ret = "";
                break;
        }
        return ret;
    }

    /**
     * Unlike formatDistance there is no km or mile step, so elevations of any size stay in meters
     * or feet, and negative values keep their sign, e.g. -12.4 m gives "-12 meters".
     */
    public static String formatElevation(Context context, float distance,
                                         boolean abbreviate) {
        String ret = "";

        Util.MEASUREMENT_SYSTEM ms = Util.getMeasurementSystem(context);
        switch (ms) {
            case METRIC:
                String unit = "meters";
                long numDistance;

                if (abbreviate) {
                    unit = "m";
                }
                numDistance = Math.round(distance); // always round
                // Only positive values that round to zero, i.e. below 0.5 m, keep two decimals:
                // 0.3 prints "0.30 m", while 0.7 rounds to "1 meter".
                if ((distance > 0) && numDistance < 1) {
                    // make sure "0 horizontal travel" never happens
                    ret = String.format(Locale.US, "%.2f", distance)
                            + " " + unit;
                } else {
                    ret = numDistance + " ";
                    if (numDistance == 1) {
                        unit = "meter";
                        if (abbreviate) {
                            unit = "m";
                        }
                    }
                    ret = ret + unit;
                }
                break;

            case BRITISH:
                // The parameter is reused to hold feet from here on.
                distance /= METERS_PER_FOOT;
                String abbreviation;

                abbreviation = "feet";
                if (abbreviate) {
                    abbreviation = "ft";
                }

                // Positive heights under 3 ft are printed to two decimals; everything else is
                // rounded to whole feet.
                if ((distance > 0) && distance < 3) {
                    // make sure "0 horizontal travel" never happens
                    ret = String.format(Locale.US, "%.2f", distance)
                            + " " + abbreviation;
                } else {
                    long numD = Math.round(distance);
                    ret = "" + numD + " ";
                    if (numD == 1) {
                        abbreviation = "foot";
                        if (abbreviate) {
                            abbreviation = "ft";
                        }
                    }
                    ret = ret + abbreviation;
                }
                break;

            default:
                // should never get here
                ret = "";
                break;
        }
        return ret;
    }

    public static float bearing(double fromLat, double fromLon, double toLat,
                                double toLon) {
        Location ll1 = makeLocation(fromLat, fromLon);
        Location ll2 = makeLocation(toLat, toLon);
        // Location.bearingTo gives the initial bearing in degrees east of true north, in the
        // signed range -180 to 180.
        return ll1.bearingTo(ll2);
    }

    public static String distanceAndBearing(Context context, Location here,
                                            Point there) {
        String info = "";
        // Either end missing yields an empty string, not an exception.
        if (here == null || there == null) {
            return info;
        }

        float longDistance = there.distanceTo(here);
        float bearing = there.bearingTo(here);
        // The bearing Point.bearingTo reports is turned around by 180 degrees before it is
        // described.
        float simpleBearing = reverseBearing(bearing);
        String cardinalBearing = Util.describeBearing(simpleBearing, true, context);
        info = formatDistance(context, longDistance, true) + " : "
                + cardinalBearing;
        return info;
    }

    public static float reverseBearing(float bearing) {
        // Example: 30 becomes 210 and is normalized to -150; -90 becomes 90.
        return normalizeBearingSigned(bearing + STRAIGHT_ANGLE);
    }

    public static boolean isZeroAngle(double value) {
        // Strict test: 0.4 counts as zero, 0.5 does not; the sign is ignored.
        return Math.abs(value) < EPSILON_ANGLE;
    }

    public static boolean isRightAngle(double value) {
        // True from about 89.6 to 90.4; -90 gives a difference of 180 and is not treated as a
        // right angle.
        double diff = Math.abs(value - RIGHT_ANGLE);
        return MathUtils.isZeroAngle(diff);
    }

    public static boolean isObtuseAngle(double value) {
        // Sign is ignored so signed turns from getAngle work; exactly 90 or -90 is neither obtuse
        // nor acute.
        return (Math.abs(value) > RIGHT_ANGLE);
    }

    public static boolean isAcuteAngle(double value) {
        return (Math.abs(value) < RIGHT_ANGLE);
    }

    public static double toRadians(double degrees) {
        // The double overload computes the conversion itself, while the float overloads delegate
        // to Math and cast back.
        return Math.PI * degrees / 180.0;
    }

    public static float toRadians(float degrees) {
        return (float) Math.toRadians(degrees);
    }

    public static float toDegrees(float radians) {
        return (float) Math.toDegrees(radians);
    }

    protected static Location makeLocation(double lat, double lon) {
        // Only latitude and longitude are set, and they are all that distance and bearing use; the
        // provider name is only a label.
        Location llx = new Location("passive");
        llx.setLatitude(lat);
        llx.setLongitude(lon);
        return llx;
    }
}
