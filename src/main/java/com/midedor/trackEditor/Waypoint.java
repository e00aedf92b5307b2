/*
 * Waypoint adds a name, a description, a color, selection and display-only flags, and an attached
 * map Marker to a Point's coordinates. The coordinate constructors start the waypoint unselected
 * and not display-only. The copy constructor copies every field except the marker, which it leaves
 * null, so a copy needs setGraphObject before it has a map object.
 */
package com.midedor.trackEditor;

import com.google.android.gms.maps.model.Marker;

public class Waypoint extends Point {
    /**
     * ARGB form with full alpha and zero RGB, giving opaque black.
     */
    static final int DEFAULT_WAYPOINT_COLOR = 0xFF000000;
    protected String mDescription;
    protected int mColor;
    protected String mName;
    protected Marker mGraphObject;
    boolean mDisplayOnly;
    boolean mSelected;

    /**
     * Waypoint
     *
     * @param latitude  double
     * @param longitude double
     *                  <p>
     *                  Waypoint constructor, default color of black
     */
    public Waypoint(double latitude, double longitude) {
        this(latitude, longitude, DEFAULT_WAYPOINT_COLOR);
    }

    /**
     * Waypoint
     *
     * @param latitude  double
     * @param longitude double
     * @param color     int
     */
    public Waypoint(double latitude, double longitude, int color) {
        super(latitude, longitude);
        mColor = color;
        mSelected = false;
        mDisplayOnly = false;
    }

    /**
     * copy constructor
     *
     * @param wpt Waypoint
     */
    public Waypoint(Waypoint wpt) {
        super(wpt);
        mName = wpt.mName;
        mDescription = wpt.mDescription;
        mColor = wpt.mColor;
        mSelected = wpt.mSelected;
        mDisplayOnly = wpt.mDisplayOnly;
        // The source's marker is not shared, so changes to one waypoint's map object cannot affect
        // the other.
        mGraphObject = null;
    }

    /**
     * Marking a waypoint as modified only clears its display-only flag; nothing else changes.
     */
    public void setModified() {
        setDisplayOnly(false);
    }

    public int getColor() {
        return mColor;
    }

    public String getDescription() {
        return mDescription;
    }

    public Marker getGraphObject() {
        return mGraphObject;
    }

    public String getName() {
        return mName;
    }

    public boolean isDisplayOnly() {
        return mDisplayOnly;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setDisplayOnly(boolean displayOnly) {
        mDisplayOnly = displayOnly;
    }

    public void setGraphObject(Marker object) {
        mGraphObject = object;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    /**
     * Flips the selection and returns the new state, so a waypoint that is currently unselected
     * becomes selected and true is returned.
     */
    public boolean toggleSelected() {
        mSelected = !mSelected;
        return mSelected;
    }
}
