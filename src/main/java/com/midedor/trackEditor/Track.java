/*
 * Holds a track as an ordered list of points plus the segments joining each neighbouring pair, and
 * provides editing, selection, simplification, smoothing, reversal, splitting and multi-track
 * averaging on those two lists. The point and segment edits keep segment i joining point i to
 * point i+1, so a track with points has one fewer segment than points. Many methods lock on the
 * track instance, and PointsAndSegments copies both lists under a single lock so the two copies
 * match. Averaging uses per-track cursor fields that initForAveraging resets and that the static
 * doAverage loop advances. A static palette shared by all tracks supplies default colours, and a
 * lookup table maps colours to names.
 */
package com.midedor.trackEditor;

import android.graphics.Color;
import android.location.Location;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class Track {
    /**
     * Palette order used to build sColorPalette; the same list is the cycle that getNextColor
     * steps through.
     */
    private static final List<Integer> sColorList;

    static {
        Integer[] colorsArray = {
                Color.BLUE,
                Color.GREEN,
                Color.RED,
                Color.CYAN,
                Color.YELLOW,
                Color.MAGENTA,
                Color.rgb(0, 0, 128),   // dark blue
                Color.rgb(0, 128, 0),   // dark green
                Color.rgb(128, 0, 0),   // dark red
                Color.BLACK,
                Color.rgb(0, 128, 128),   // dark cyan
                Color.rgb(128, 128, 0),   // dark yellow
                Color.rgb(128, 0, 128)   // dark magenta
        };
        sColorList = Arrays.asList(colorsArray);
    }

    /**
     * Shared by every Track and advanced by getNextColor, so each track built with the no-argument
     * constructor takes the next palette entry.
     */
    private static final CircularList<Integer> sColorPalette = new CircularList<Integer>(sColorList);

    /**
     * Name table for nameFromColor and colorFromName; it also lists white and the two grays, which
     * the palette lacks. Both lookups return the first matching entry.
     */
    private static final ColorEntry[] sColorLookUp = {
            new ColorEntry(Color.BLACK, "Black"),
            new ColorEntry(Color.WHITE, "White"),
            new ColorEntry(Color.RED, "Red"),
            new ColorEntry(Color.GREEN, "Green"),
            new ColorEntry(Color.BLUE, "Blue"),
            new ColorEntry(Color.YELLOW, "Yellow"),
            new ColorEntry(Color.CYAN, "Cyan"),
            new ColorEntry(Color.MAGENTA, "Magenta"),
            new ColorEntry(Color.DKGRAY, "DarkGray"),
            new ColorEntry(Color.LTGRAY, "LightGray"),
            new ColorEntry(Color.rgb(128, 0, 0), "DarkRed"),
            new ColorEntry(Color.rgb(0, 128, 0), "DarkGreen"),
            new ColorEntry(Color.rgb(0, 0, 128), "DarkBlue"),
            new ColorEntry(Color.rgb(128, 128, 0), "DarkYellow"),
            new ColorEntry(Color.rgb(0, 128, 128), "DarkCyan"),
            new ColorEntry(Color.rgb(128, 0, 128), "DarkMagenta")
    };

    /**
     * Pairs a points list with a segments list so callers get a matching snapshot of one track.
     */
    public class PointsAndSegments {
        List<TrackPoint> mPoints;
        List<Segment> mSegments;

        /**
         * Both copies are taken under one lock on the outer track, so no edit can land between
         * them. The nested locks in the copy methods are on the same monitor and are reentrant.
         */
        public PointsAndSegments() {
            synchronized (Track.this) {
                mPoints = Track.this.getCopyOfPointsList();
                mSegments = Track.this.getCopyOfSegmentsList();
            }
        }

        /**
         * Stores the given lists as they are, without copying them.
         */
        public PointsAndSegments(List<TrackPoint> points, List<Segment> segments) {
            mPoints = points;
            mSegments = segments;
        }

        public List<TrackPoint> getPoints() {
            return mPoints;
        }

        public List<Segment> getSegments() {
            return mSegments;
        }
    }

    /**
     * Pairs a colour value with the display name used by the lookup table.
     */
    private static class ColorEntry {
        int mColor;
        String mName;

        public ColorEntry(int color, String name) {
            mColor = color;
            mName = name;
        }

        public int getColor() {
            return mColor;
        }

        public String getName() {
            return mName;
        }
    }

    protected int mColor;
    /**
     * Cleared by setModified.
     */
    protected boolean mDisplayOnly;
    protected boolean mHidden;
    protected String mName;
    protected List<TrackPoint> mPoints;
    protected List<Segment> mSegments;
    /**
     * Selection state for a stub track, which has no segments to carry it.
     */
    protected boolean mStubSelected;
    protected boolean mRecording;
    protected boolean mRecordingPaused;

    /**
     * Marks the track as edited by clearing the display-only flag.
     */
    public void setModified() {
        setDisplayOnly(false);
    }

    /**
     * Fewer than two points means there can be no segment, so selection falls back to
     * mStubSelected.
     */
    public boolean isStub() {
        return (mPoints == null) || (mPoints.size() < 2);
    }

    /**
     * Sets the stub flag and every segment, so the selection holds whether or not the track is a
     * stub.
     */
    public void setSelected (boolean selected) {
        setStubSelected(selected);
        synchronized (this) {
            for (Iterator<Segment> it = mSegments.iterator(); it.hasNext();) {
                it.next().setSelected(selected);
            }
        }
    }

    /**
     * A stub reports its flag. Otherwise the track counts as selected only when every segment is
     * selected.
     */
    public boolean isSelected() {
        synchronized (this) {
            if (isStub()) {
                return mStubSelected;
            }
            for (Iterator<Segment> it = mSegments.iterator(); it.hasNext();) {
                if (!(it.next().isSelected())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns true only once at least one selected and one unselected segment have been seen,
     * stopping early. A track with no segments returns false.
     */
    public boolean isPartiallySelected() {
        boolean anySelected = false;
        boolean anyNotSelected = false;
        synchronized (this) {
            for (Iterator<Segment> it = mSegments.iterator(); it.hasNext();) {
                if (it.next().isSelected()) {
                    anySelected = true;
                }
                else {
                    anyNotSelected = true;
                }
                if (anySelected && anyNotSelected) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the position of the first selected segment in mSegments, or -1 when none is
     * selected.
     */
    public int indexOfFirstSelectedSegment() {
        int index = 0;
        for (Iterator<Segment> it = mSegments.iterator(); it.hasNext();) {
            if (it.next().isSelected()) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Also true when there are no segments.
     */
    private boolean isTotallyUnselected() {
        synchronized (this) {
            for (Iterator<Segment> it = mSegments.iterator(); it.hasNext();) {
                if (it.next().isSelected()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Fully selected tracks are deselected and fully unselected tracks become selected. A
     * partially selected track is left unchanged.
     */
    public void toggleSelected() {
        synchronized (this) {
            if (isSelected()) {
                setSelected(false);
            }
            else {
                if (isTotallyUnselected()) {
                    setSelected(true);
                }
            }
        }
    }

    /**
     * Returns a copy so callers can iterate without holding the lock while edits go on.
     */
    public List<TrackPoint> getCopyOfPointsList() {
        synchronized (this) {
            return new LinkedList<TrackPoint>(mPoints);
        }
    }

    public int getNumPoints() {
        synchronized (this) {
            return getPoints().size();
        }
    }

    public List<Segment> getCopyOfSegmentsList() {
        synchronized (this) {
            return new LinkedList<Segment>(mSegments);
        }
    }
    /**
     * Builds a fresh snapshot through the inner class's locking constructor.
     */
    public PointsAndSegments getPointsAndSegments() {
        return new PointsAndSegments();
    }

    public TrackPoint getFirstPoint() {
        synchronized (this) {
            if (mPoints.isEmpty()) {
                return null;
            }
            return mPoints.get(0);
        }
    }

    public TrackPoint getLastPoint() {
        synchronized (this) {
            int count = mPoints.size();
            if (count == 0) {
                return null;
            }
            return mPoints.get(count - 1);
        }
    }

    public Segment getFirstSegment() {
        synchronized (this) {
            if (mSegments.isEmpty()) {
                return null;
            }
            return mSegments.get(0);
        }
    }

    public Segment getLastSegment() {
        synchronized (this) {
            int count = mSegments.size();
            if (count == 0) {
                return null;
            }
            return mSegments.get(count - 1);
        }
    }

    /**
     * Compares by identity. A null argument returns true when the track has no segments, because
     * getLastSegment then returns null too.
     */
    public boolean isLastSegment(Segment segment) {
        return (segment == getLastSegment());
    }

    /**
     * Searches a copy by identity and returns -1 when the segment does not belong to this track.
     */
    public int getSegmentIndex(Segment segment) {
        List<Segment> segments = getCopyOfSegmentsList();
        int count = segments.size();
        for (int i = 0; i < count; i += 1) {
            if (segment == segments.get(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sums Segment.length over a copy of the segments; a track with fewer than two points gives 0.
     */
    public float totalLength() {
        float totalLength = 0;
        List<Segment> segments = getCopyOfSegmentsList();
        for(Iterator<Segment> it = segments.iterator(); it.hasNext(); ) {
            totalLength += it.next().length();
        }
        return totalLength;
    }

    /**
     * Segment 0 starts at point 0, so removing both keeps the segment-to-point indexing aligned.
     */
    public void removeFirstPointAndSegment() {
        synchronized (this) {
            if (!mPoints.isEmpty()) {
                mPoints.remove(0);
            }
            if (!mSegments.isEmpty()) {
                mSegments.remove(0);
            }
        }
    }

    /**
     * The last segment's end point is the last point. With no segments nothing is removed, so a
     * lone point stays.
     */
    public void removeLastPointAndSegment() {
        synchronized (this) {
            Segment segment = getLastSegment();
            if (segment == null) {
                return;
            }
            TrackPoint trackPoint = segment.getEndPoint();
            mPoints.remove(trackPoint);
            mSegments.remove(segment);
        }
    }

    /**
     * Only points 1 to size-2 qualify, since the ends have a single segment. For index 2, segments
     * 1 (p1-p2) and 2 (p2-p3) become one segment p1-p3 at position 1.
     */
    public void removeIntermediatePoint(int index) {
        if (index == 0) {
            return;
        }
        if (index >= (mPoints.size() - 1)) {
            return;
        }
        synchronized (this) {
            TrackPoint tp1 = mPoints.get(index - 1);
            TrackPoint tp2 = mPoints.get(index + 1);
            Segment newSegment = new Segment(this, tp1, tp2);
            // The higher index goes first so removing it does not shift index-1.
            mSegments.remove(index);
            mSegments.remove(index - 1);
            mSegments.add(index - 1, newSegment);
            mPoints.remove(index);
        }
    }

    /**
     * Creates a new TrackPoint from the coordinates, then copies optional attributes from the
     * argument; the argument itself is not stored.
     */
    public TrackPoint appendPoint(Point point) {
        TrackPoint trackPoint = appendPoint(point.getLatitude(), point.getLongitude());
        trackPoint.copyOptionalAttributes(point, true);
        return trackPoint;
    }

    /**
     * The lock spans the append and the selection step, so the selection goes to the segment just
     * created. When the track was empty no segment exists and the flag is not applied.
     */
    public TrackPoint appendPoint(Location location, boolean lastPointSelected) {
        synchronized (this) {
            TrackPoint trackPoint = appendPoint(location.getLatitude(), location.getLongitude());

            Segment segment = getLastSegment();
            if (segment != null) {
                segment.setSelected(lastPointSelected);
            }

            if (location.hasAltitude()) {
                // Elevation is kept as text, so the double is formatted with Double.toString.
                trackPoint.setElevation(Double.toString(location.getAltitude()));
            }
            // Location.getTime gives the fix time in milliseconds since the epoch.
            trackPoint.setTimestamp(location.getTime());

            return trackPoint;
        }
    }

    /**
     * The first point appended creates no segment; each later one adds a segment from the previous
     * last point.
     */
    public TrackPoint appendPoint(double lat, double lng) {
        synchronized (this) {
            TrackPoint lastPoint = getLastPoint();
            TrackPoint nextPoint = new TrackPoint(lat, lng);
            mPoints.add(nextPoint);
            if (lastPoint != null) {
                Segment nextSegment = new Segment(this, lastPoint, nextPoint);
                mSegments.add(nextSegment);
            }
            return nextPoint;
        }
    }

    public TrackPoint prependPoint(Point point) {
        TrackPoint trackPoint = prependPoint(point.getLatitude(), point.getLongitude());
        trackPoint.copyOptionalAttributes(point, true);
        return trackPoint;
    }

    /**
     * The new segment joins the new first point to the old first point and goes in at index 0,
     * keeping the indexing aligned.
     */
    public TrackPoint prependPoint(double lat, double lng) {
        synchronized (this) {
            TrackPoint firstPoint = getFirstPoint();
            TrackPoint newFirstPoint = new TrackPoint(lat, lng);
            mPoints.add(0, newFirstPoint);
            if (firstPoint != null) {
                Segment newSegment = new Segment (this, newFirstPoint, firstPoint);
                mSegments.add(0, newSegment);
            }
            return newFirstPoint;
        }
    }

    /**
     * Drops segment segmentIdx and moves everything after it into a new track. With points 0..5
     * and segmentIdx 2, this track keeps points 0..2 and segments 0,1, the new track gets points
     * 3..5 and segments 3,4 (re-pointed by setTrack), and segment 2 is discarded. The new track
     * takes the next palette colour and this track's name.
     */
    public Track splitTrackAfterDeletingSegment(int segmentIdx) {
        Track newTrack = new Track();
        newTrack.mName = mName;
        int count = mPoints.size();
        synchronized (this) {
            for (int i = segmentIdx + 1; i < count; i += 1) {
                TrackPoint point = mPoints.get(i);
                newTrack.mPoints.add(point);
            }
            for (int i = count - 1; i >= (segmentIdx + 1); i -= 1) {
                mPoints.remove(i);
            }
            count = mSegments.size();
            for (int i = segmentIdx + 1; i < count; i += 1) {
                Segment segment = mSegments.get(i);
                newTrack.mSegments.add(segment);
                segment.setTrack(newTrack);
            }
            for (int i = count - 1; i >= segmentIdx; i -=1) {
                mSegments.remove(i);
            }
        }
        return newTrack;
    }

    /**
     * Segment ix starts at point ix, so the inserted point goes at ix+1, between the segment's
     * start and end. Nothing happens when the segment is not in this track.
     */
    public void splitSegment (Segment original, TrackPoint trackPoint) {
        int ix = getSegmentIndex(original);
        if (ix == -1) {
            return;
        }
        synchronized (this) {
            Segment newSegment1 = new Segment(this, original.getStartPoint(), trackPoint);
            Segment newSegment2 = new Segment(this, trackPoint, original.getEndPoint());
            mPoints.add(ix + 1, trackPoint);
            mSegments.remove(ix);
            mSegments.add(ix, newSegment1);
            mSegments.add(ix + 1, newSegment2);
        }
    }

    /**
     * Simplifies greedily. From the current kept point, the run is extended one point at a time
     * while all points strictly inside stay within tolerance of the chord. When the run breaks,
     * the last good end point is kept and the scan restarts from there. Protected points (on
     * waypoints or other tracks, per the flags) end the run and are kept. For points 0..4 where
     * only point 2 is a corner, the check at stopIndex 3 fails, so point 2 is kept and the result
     * is 0, 2, 4.
     */
    public Track reduce(float tolerance, boolean keepWaypoints, boolean keepAllTracks) {
        int count = getNumPoints();
        int lastIndex = count - 1;
        Track newTrack = new Track();
        newTrack.appendPoint(getFirstPoint());

        int currentIndex = 0;
        while (true) {
            // Once fewer than three points remain from currentIndex on, nothing can be dropped,
            // and the final point is added after the loop.
            if (currentIndex > count - 3) {
                break;
            }
            int stopIndex = currentIndex + 1;
            boolean eliminable = true;
            boolean mustKeep = false;
            while (true) {
                boolean canContinue = true;
                if (stopIndex > lastIndex) {
                    break;
                }
                // With no point strictly between the indices the check passes, so a failure only
                // occurs at stopIndex two or more past currentIndex, and currentIndex always moves
                // forward.
                if (!canEliminateAllIntermediatePoints(currentIndex, stopIndex, tolerance)) {
                    canContinue = false;
                    eliminable = false;
                } else {
                    TrackPoint trackPoint = mPoints.get(stopIndex);
                    // A protected point is tested only after the tolerance check passes for the
                    // run ending at it.
                    if (keepWaypoints && trackPoint.overlapsWaypoint()) {
                        canContinue = false;
                        mustKeep = true;
                    } else {
                        if (keepAllTracks && trackPoint.overlapsOtherTrack()) {
                            canContinue = false;
                            mustKeep = true;
                        }
                    }
                }
                if (canContinue) {
                    stopIndex += 1;
                }
                else {
                    break;
                }
            }
            if (!eliminable) {
                // the last point that still kept the deviation within tolerance
                currentIndex = stopIndex - 1;
                newTrack.appendPoint(mPoints.get(currentIndex));
            }
            else if (mustKeep && stopIndex < lastIndex) {
                // a point overlapping a waypoint or another track is always kept
                newTrack.appendPoint(mPoints.get(stopIndex));
                currentIndex = stopIndex;
            }
            else {
                // all remaining points can be dropped
                break;
            }
        }
        // The source's last point is always appended, so the endpoints are preserved.
        newTrack.appendPoint(getLastPoint());
        return newTrack;
    }

    // Checks that every point strictly between the two indices lies within tolerance of the line between them.
    protected boolean canEliminateAllIntermediatePoints (
            int minIndex, int maxIndex, float tolerance) {
        TrackPoint startPoint = mPoints.get(minIndex);
        float bearingToEndPoint = startPoint.bearingTo(mPoints.get(maxIndex));
        for (int i = minIndex + 1; i < maxIndex; i += 1) {
            Point point = mPoints.get(i);
            float distanceToPoint = startPoint.distanceTo(point);
            // The signed bearing difference is folded to a magnitude, giving the angle between the
            // chord and the line to the point.
            double errorAngle = Math.abs(MathUtils.normalizeBearingSigned(startPoint.bearingTo(point) - bearingToEndPoint));
            double sine = Math.sin(Math.toRadians(errorAngle));
            // Perpendicular offset from the chord: a point 100 m away and 3 degrees off gives
            // about 100 × 0.052 = 5.2 m.
            double errorDistance = distanceToPoint * sine;
            if (errorDistance > tolerance) {
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces each point with the mean of the window of n points on each side. For n = 2 and 10
     * points, indices 0, 1, 8 and 9 are copied unchanged and indices 2 to 7 each average 5 points.
     */
    public Track runningAverage(int n, boolean averageElevation) {
        int count = getNumPoints();
        int lastIndex = count - 1;
        Track newTrack = new Track();
        newTrack.setName(getName());
        for (int i = 0; i < count; i += 1) {
            TrackPoint centerPoint = mPoints.get(i);
            int startIx = i - n;
            int stopIx = i + n;
            // Points too close to either end for a full window are kept as they are.
            if ((startIx < 0) || (stopIx > lastIndex)) {
                newTrack.appendPoint (centerPoint);
            }
            else {
                double lat = 0;
                double lng = 0;
                double ele = 0;
                int numWithElevation = 0;
                for (int j = startIx; j <= stopIx; j += 1) {
                    Point point = mPoints.get(j);
                    lat += point.getLatitude();
                    lng += point.getLongitude();
                    if (point.hasNumericalElevation()) {
                        ele += point.getNumericalElevation();
                        numWithElevation += 1;
                    }
                }
                // Latitude and longitude are divided by the full window size of 2n+1, while
                // elevation is divided only by the count of points that had a numerical elevation.
                double den = (2 * n) + 1;
                TrackPoint averagedPoint = new TrackPoint(lat / den, lng / den);
                // Optional attributes come from the centre point before the elevation may be
                // replaced below.
                averagedPoint.copyOptionalAttributes(centerPoint, true);
                if (averageElevation && (numWithElevation > 0)) {
                    ele = ele / numWithElevation;
                    averagedPoint.setElevation(Double.toString(ele));
                }
                newTrack.appendPoint(averagedPoint);
            }
        }
        return newTrack;
    }

    /**
     * Keeps this track's colour; appendPoint builds new points and fresh segments in reverse
     * order.
     */
    public Track makeReversedTrack() {
        Track newTrack = new Track(this.getColor());
        int count = getNumPoints();
        for (int i = count - 1; i >= 0; i -= 1) {
            newTrack.appendPoint(mPoints.get(i));
        }
        return newTrack;
    }

    /**
     * Copies the points, strips segments and their end points pair by pair, then clears the
     * leftover first point before re-appending the copies in reverse as new TrackPoint objects.
     */
    public void reverseInPlace() {
        int count = getNumPoints();
        List<TrackPoint> list = new LinkedList<TrackPoint>(mPoints);
        while (mSegments.size() > 0) {
            removeLastPointAndSegment();
        }
        mPoints.clear();
        for (int i = count - 1; i >= 0; i -= 1) {
            appendPoint(list.get(i));
        }
    }

    /**
     * Returns 0 when there are no segments.
     */
    public float minSegmentLength() {
        synchronized (this) {
            Segment firstSegment = getFirstSegment();
            if (firstSegment == null) {
                return 0;
            }
            float minLength = firstSegment.length();
            for (Iterator<Segment> it = mSegments.iterator(); it.hasNext();) {
                Segment segment = it.next();
                float length = segment.length();
                if (length < minLength) {
                    minLength = length;
                }
            }
            return minLength;
        }
    }

    /**
     * Clears the flags that reduce consults when deciding which points to keep.
     */
    public void resetOverlaps() {
        for (Iterator<TrackPoint> it = mPoints.iterator(); it.hasNext();) {
            TrackPoint trackPoint = it.next();
            trackPoint.setOverlapsWaypoint(false);
            trackPoint.setOverlapsOtherTrack(false);
        }
    }

    /**
     * Walks every track by fraction of its own length. Each step takes the smallest proportion at
     * which some track reaches the end of its current segment, averages the tracks' positions at
     * that proportion, then advances the tracks that reached it. For track A with segments 50 m
     * and 50 m and track B with one 100 m segment, the steps are 0, 0.5 and 1, giving three
     * points. The list must be non-empty, and the result takes the first track's colour.
     */
    public static Track doAverage(List<Track> tracks) {
        for (Iterator<Track> it = tracks.iterator(); it.hasNext();) {
            Track track = it.next();
            track.initForAveraging();
        }
        Track reference = tracks.get(0);
        int color = reference.getColor();
        Track trackAverage = new Track(color);

        TrackPoint nextPoint = generatePointForProportion(0, tracks);
        trackAverage.appendPoint(nextPoint);

        while (someTrackNotAtEnd(tracks)) {
            float nextProportion = getNextProportion(tracks);
            nextPoint = generatePointForProportion(nextProportion, tracks);
            trackAverage.appendPoint(nextPoint);
            updateTracksToProportion(nextProportion, tracks);
        }

        return trackAverage;
    }

    /**
     * The averaging loop continues while any track's cursor has not reached its last point.
     */
    public static boolean someTrackNotAtEnd(List<Track> tracks) {
        for (Iterator<Track> it = tracks.iterator(); it.hasNext();) {
            Track track = it.next();
            if (!track.averagingAtEnd()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Latitude and longitude are plain means over all tracks. Elevation is averaged only over
     * tracks whose point has one and is left unset when none do.
     */
    public static TrackPoint generatePointForProportion(float proportion, List<Track> tracks) {
        int count = tracks.size();

        float averageLat = 0;
        float averageLng = 0;
        double averageEle = 0;
        int numWithEle = 0;

        for (Iterator<Track> it = tracks.iterator(); it.hasNext();) {
            Track track = it.next();
            Point trackPoint = track.getPointForProportion(proportion);
            averageLat += trackPoint.getLatitude();
            averageLng += trackPoint.getLongitude();
            if (trackPoint.hasNumericalElevation()) {
                averageEle += trackPoint.getNumericalElevation();
                numWithEle += 1;
            }
        }

        averageLat = averageLat / count;
        averageLng = averageLng / count;
        TrackPoint averagePoint = new TrackPoint(averageLat, averageLng);
        if (numWithEle > 0) {
            averageEle = averageEle / numWithEle;
            averagePoint.setElevation(Double.toString(averageEle));
        }

        return averagePoint;
    }

    /**
     * Starting at 1 keeps the result at or below 1, and taking the minimum ensures no track skips
     * past a segment end.
     */
    public static float getNextProportion(List<Track> tracks) {
        float proportion = 1;
        for (Iterator<Track> it = tracks.iterator(); it.hasNext();) {
            Track track = it.next();
            float trackProp = track.getNextProportion();
            if (trackProp < proportion) {
                proportion = trackProp;
            }
        }
        return proportion;
    }

    /**
     * Advances each track independently to the chosen proportion.
     */
    public static void updateTracksToProportion(float proportion, List<Track> tracks) {
        for (Iterator<Track> it = tracks.iterator(); it.hasNext();) {
            Track track = it.next();
            track.updateToProportion(proportion);
        }
    }

    /**
     * Must run before any other averaging method, because the cursor fields are only reset here.
     */
    public void initForAveraging() {
        mTotalLength = totalLength();
        mCurrentIndex = 0;
        mCurrentLength = 0;
    }

    /**
     * True when the cursor is on the last point, and also for tracks with zero or one point.
     */
    public boolean averagingAtEnd() {
        return (mCurrentIndex + 1) >= getNumPoints();
    }

    /**
     * Proportion of total length already walked to the current point; a zero-length track reports
     * 0 unless at its end.
     */
    public float getCurrentProportion() {
        if (averagingAtEnd()) {
            return 1;
        }
        if (mTotalLength == 0) {
            return 0;
        }
        return (mCurrentLength / mTotalLength);
    }

    /**
     * A negative proportion resets the cursor. A value of 1 or more, or a track already at its
     * end, jumps to the last point. Otherwise the cursor moves at most one segment, only once the
     * segment's end proportion is reached.
     */
    public void updateToProportion(float proportion) {
        if (proportion < 0) {
            mCurrentIndex = 0;
            mCurrentLength = 0;
            return;
        }
        if ((proportion >= 1) || averagingAtEnd()) {
            mCurrentIndex = getNumPoints() - 1;
            mCurrentLength = mTotalLength;
            return;
        }
        if (proportion >= getNextProportion()) {
            averagingAdvanceToNextSegment();
        }
    }

    /**
     * Adds the current segment's length before stepping the index, since that length is measured
     * from the current point.
     */
    public void averagingAdvanceToNextSegment() {
        mCurrentLength += getCurrentSegmentLength();
        mCurrentIndex += 1;
    }

    public float getCurrentSegmentLength() {
        if (averagingAtEnd()) {
            return 0;
        }
        Point currentPoint = getAveragingCurrentPoint();
        Point nextPoint = getAveragingNextPoint();
        return currentPoint.distanceTo(nextPoint);
    }

    /**
     * The proportion of total length reached at the end of the current segment.
     */
    public float getNextProportion() {
        float nextLength = getCurrentSegmentLength();
        float newLength = mCurrentLength + nextLength;
        return (newLength / mTotalLength);
    }

    public TrackPoint getAveragingCurrentPoint() {
        return mPoints.get(mCurrentIndex);
    }

    public TrackPoint getAveragingNextPoint() {
        return mPoints.get(mCurrentIndex + 1);
    }

    /**
     * Returns the current point when the proportion is not past it, the last point when the cursor
     * is at the end, and the next point when the proportion reaches the segment end. Only in
     * between is a new point interpolated.
     */
    public Point getPointForProportion(float proportion) {
        if (proportion <= getCurrentProportion()) {
            return getAveragingCurrentPoint();
        }
        if (averagingAtEnd()) {
            return getLastPoint();
        }
        if (proportion >= getNextProportion()) {
            return getAveragingNextPoint();
        }

        // With a total length of 100, a current proportion of 0.2, a target of 0.3 and a 40 m
        // segment, the fraction is 10 / 40 = 0.25.
        float desiredPartialLength = (proportion - getCurrentProportion()) * mTotalLength;
        float segmentLength = getCurrentSegmentLength();
        float fraction = desiredPartialLength / segmentLength;

        Point currentPoint = getAveragingCurrentPoint ();
        Point nextPoint = getAveragingNextPoint();

        // The interpolation is linear in degrees, and the results are narrowed to float.
        float lat = (float) (currentPoint.getLatitude() + (fraction * (nextPoint.getLatitude() - currentPoint.getLatitude())));
        float lng = (float) (currentPoint.getLongitude() + (fraction * (nextPoint.getLongitude() - currentPoint.getLongitude())));
        Point newPoint = new Point(lat, lng);

        // When only one end has a numerical elevation, that value is copied. When both do, the
        // elevation is interpolated with the same fraction.
        boolean startElevation = currentPoint.hasNumericalElevation();
        boolean endElevation = nextPoint.hasNumericalElevation();
        if (!startElevation && !endElevation) {
            return newPoint;
        }
        if (startElevation && !endElevation) {
            newPoint.setElevation(currentPoint.getElevation());
            return newPoint;
        }
        if (!startElevation && endElevation) {
            newPoint.setElevation(nextPoint.getElevation());
            return newPoint;
        }

        double startEle = currentPoint.getNumericalElevation();
        double endEle = nextPoint.getNumericalElevation();
        double newEle = startEle + (fraction * (endEle - startEle));
        newPoint.setElevation(Double.toString(newEle));

        return newPoint;
    }

    /**
     * Averaging cursor: index of the current point, length walked up to it, and total length
     * cached by initForAveraging.
     */
    protected int mCurrentIndex;
    protected float mCurrentLength;
    protected float mTotalLength;

    /**
     * Returns null for fewer than two points; otherwise describes the span from the first point to
     * the last segment's end point.
     */
    public String getDurationInfo() {
        if (getPoints().size() < 2) {
            return null;
        }
        return Point.makeInfoAboutDuration(getPoints().get(0), getLastSegment().getEndPoint());
    }

    /**
     * Steps the shared palette until a colour no listed track uses is found, or until the palette
     * returns the starting colour, in which case that starting colour is used. Each step also
     * advances the palette for later tracks.
     */
    public void setColorDifferentFrom(List<Track> tracks) {
        int initialColor = getNextColor();
        int color = initialColor;
        while (colorMatchesOneOf(color, tracks)) {
            color = getNextColor();
            if (color == initialColor) {
                break;
            }
        }
        setColor(color);
    }

    /**
     * Compares raw colour ints against each track's colour.
     */
    public static boolean colorMatchesOneOf(int color, List<Track> tracks) {
        for (Iterator<Track> it = tracks.iterator(); it.hasNext();) {
            if (color == it.next().getColor()) {
                return true;
            }
        }
        return false;
    }

    public static int getNextColor() {
        return sColorPalette.next();
    }

    /**
     * Returns null for a colour that is not in the lookup table.
     */
    public static String nameFromColor(int colorValue) {
        for (int i = 0; i < sColorLookUp.length; i += 1) {
            ColorEntry entry = sColorLookUp[i];
            if (entry.getColor() == colorValue) {
                return entry.getName();
            }
        }
        return null;
    }

    /**
     * equalsIgnoreCase returns false for null, so a null or unknown name yields null.
     */
    public static Integer colorFromName(String name) {
        for (int i = 0; i < sColorLookUp.length; i += 1) {
            ColorEntry entry = sColorLookUp[i];
            if (entry.getName().equalsIgnoreCase(name)) {
                return entry.getColor();
            }
        }
        return null;
    }

    /**
     * Takes the next colour from the shared palette.
     */
    public Track () {
        this(getNextColor());
    }

    /**
     * Starts with an empty name, empty point and segment lists, and recording, display-only and
     * hidden all false.
     */
    public Track(int color) {
        mColor = color;
        mName = "";
        mPoints = new LinkedList<TrackPoint> ();
        mSegments = new LinkedList<Segment>();

        mRecording = false;
        mDisplayOnly = false;
        mHidden = false;
    }

    /**
     * Makes a deep copy: each point is duplicated, and segments are rebuilt between the copies.
     * Colour, name, display-only and hidden come from the source, while recording flags keep the
     * defaults.
     */
    public Track(Track track) {
        this(track.mColor);
        mName = track.mName;
        mDisplayOnly = track.mDisplayOnly;
        mHidden = track.mHidden;

        PointsAndSegments pns = track.getPointsAndSegments();
        List<Segment> templateSegments = pns.getSegments();
        TrackPoint previousPoint = null;
        for (Iterator<TrackPoint> it = pns.getPoints().iterator(); it.hasNext();) {
            TrackPoint trackPoint = new TrackPoint(it.next());
            mPoints.add(trackPoint);
            if (previousPoint != null) {
                Segment segment = new Segment(this, previousPoint, trackPoint);
                // Before the add, mSegments.size() equals the index of the source segment joining
                // the same pair of points, so each copy takes that segment's selection.
                segment.setSelected(templateSegments.get(mSegments.size()).isSelected());
                mSegments.add(segment);
            }
            previousPoint = trackPoint;
        }
    }

    public int getColor() {
        return mColor;
    }

    public String getName() {
        return mName;
    }

    public List<TrackPoint> getPoints() {
        return mPoints;
    }

    public List<Segment> getSegments() {
        return mSegments;
    }

    public boolean isDisplayOnly() {
        return mDisplayOnly;
    }

    public boolean isHidden() {
        return mHidden;
    }

    public boolean isRecording() {
        return mRecording;
    }

    public boolean isRecordingPaused() {
        return mRecordingPaused;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public void setDisplayOnly(boolean displayOnly) {
        mDisplayOnly = displayOnly;
    }

    public void setHidden(boolean hidden) {
        mHidden = hidden;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setStubSelected(boolean selected) {
        mStubSelected = selected;
    }

    public void setRecording(boolean recording) {
        mRecording = recording;
    }

    public void setRecordingPaused(boolean recordingPaused) {
        mRecordingPaused = recordingPaused;
    }
}
