// Stand-in for Google Maps' Polyline (a renderer): a line held in its GoogleMap's list until removed; nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> mOwner;
    private final String mId;
    private final List<LatLng> mPoints;
    private boolean mClickable;
    private int mColor;
    private float mWidth;
    private boolean mVisible = true;

    public Polyline(List<Polyline> owner, String id, PolylineOptions options) {
        mOwner = owner;
        mId = id;
        mPoints = new ArrayList<>(options.mPoints);
        mClickable = options.mClickable;
        mColor = options.mColor;
        mWidth = options.mWidth;
    }

    public String getId() {
        return mId;
    }

    public void remove() {
        mOwner.remove(this);
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public void setClickable(boolean clickable) {
        mClickable = clickable;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public void setWidth(float width) {
        mWidth = width;
    }
}
