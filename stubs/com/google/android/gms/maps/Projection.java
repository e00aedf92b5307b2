// Stand-in for Google Maps' Projection (a renderer): the visible region of a nominal view around the camera, in Web Mercator (world 256 * 2^zoom units wide).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public class Projection {
    /**
     * Google Maps projects over the map view's real size, bearing and tilt; here the view is a
     * fixed square facing north.
     */
    static final int VIEW_WIDTH = 400;
    static final int VIEW_HEIGHT = 400;
    private static final double WORLD = 256;

    private final CameraPosition mCamera;

    Projection(CameraPosition camera) {
        mCamera = camera;
    }

    public VisibleRegion getVisibleRegion() {
        double scale = Math.pow(2, mCamera.zoom);
        double cx = x(mCamera.target.longitude);
        double cy = y(mCamera.target.latitude);
        double halfWidth = VIEW_WIDTH / 2.0 / scale;
        double halfHeight = VIEW_HEIGHT / 2.0 / scale;
        double far = latitude(Math.max(0, cy - halfHeight));
        double near = latitude(Math.min(WORLD, cy + halfHeight));
        boolean wholeWidth = halfWidth >= WORLD / 2;
        double left = wholeWidth ? -180 : longitude(cx - halfWidth);
        double right = wholeWidth ? 180 : longitude(cx + halfWidth);
        LatLng nearLeft = new LatLng(near, left);
        return new VisibleRegion(nearLeft, new LatLng(near, right), new LatLng(far, left),
                new LatLngBounds(nearLeft, new LatLng(far, right)));
    }

    static double x(double longitude) {
        return (longitude + 180) / 360 * WORLD;
    }

    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return Math.max(0, Math.min(WORLD, (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * WORLD));
    }

    static double longitude(double x) {
        return x / WORLD * 360 - 180;
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / WORLD))));
    }
}
