/*
 * Extends Point with two overlap flags that Track.reduce reads to keep points lying on a waypoint
 * or another track, plus a map Marker reference for the point's graph marker.
 */
package com.midedor.trackEditor;

import com.google.android.gms.maps.model.Marker;

public class TrackPoint  extends Point {
    protected boolean mOverlapsOtherTrack;
    protected boolean mOverlapsWaypoint;
    protected Marker mGraphPoint;

    public TrackPoint (double lat, double lng) {
        super(lat, lng);

        mGraphPoint = null;
        mOverlapsWaypoint = false;
        mOverlapsOtherTrack = false;
    }

    /**
     * Copies the coordinates through Point and both overlap flags; mGraphPoint is not assigned, so
     * the copy starts with no marker.
     */
    public TrackPoint (TrackPoint trackPoint) {
        super(trackPoint);
        mOverlapsWaypoint = trackPoint.mOverlapsWaypoint;
        mOverlapsOtherTrack = trackPoint.mOverlapsOtherTrack;
    }

    public Marker getGraphPoint() {
        return mGraphPoint;
    }

    public boolean overlapsOtherTrack() {
        return mOverlapsOtherTrack;
    }

    public boolean overlapsWaypoint() {
        return mOverlapsWaypoint;
    }

    public void setGraphPoint(Marker graphPoint) {
        mGraphPoint = graphPoint;
    }

    public void setOverlapsOtherTrack(boolean overlapsOtherTrack) {
        mOverlapsOtherTrack = overlapsOtherTrack;
    }

    public void setOverlapsWaypoint(boolean overlapsWaypoint) {
        mOverlapsWaypoint = overlapsWaypoint;
    }
}
