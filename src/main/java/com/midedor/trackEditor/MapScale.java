package com.midedor.trackEditor;

/**
 * The visible map's extent in metres: height down the left edge, width along the near edge.
 */
public class MapScale {
    protected float mHeight;
    protected float mWidth;

    public MapScale(float height, float width) {
        mHeight = height;
        mWidth = width;
    }

    public float getHeight() {
        return mHeight;
    }

    public float getWidth() {
        return mWidth;
    }
}
