// Stand-in for Google Maps' CameraUpdateFactory (a renderer): camera changes computed in Web Mercator over Projection's nominal view.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private static final float MAX_ZOOM = 21;

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(c -> position);
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(c -> new CameraPosition(latLng, c.zoom));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        double west = Projection.x(bounds.southwest.longitude);
        double east = Projection.x(bounds.northeast.longitude + (bounds.northeast.longitude < bounds.southwest.longitude ? 360 : 0));
        double top = Projection.y(bounds.northeast.latitude);
        double bottom = Projection.y(bounds.southwest.latitude);
        // Google Maps fits the bounds to the map view's laid-out size in pixels; here the view is
        // always VIEW_WIDTH by VIEW_HEIGHT.
        double zoom = Math.min(Math.log((Projection.VIEW_WIDTH - 2 * padding) / (east - west)),
                Math.log((Projection.VIEW_HEIGHT - 2 * padding) / (bottom - top))) / Math.log(2);
        LatLng target = new LatLng(Projection.latitude((top + bottom) / 2), Projection.longitude((west + east) / 2));
        return new CameraUpdate(c -> new CameraPosition(target, (float) Math.min(MAX_ZOOM, zoom)));
    }
}
