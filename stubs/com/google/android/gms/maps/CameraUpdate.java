// Stand-in for Google Maps' CameraUpdate (a renderer): a change that GoogleMap applies to its camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.function.UnaryOperator;

public final class CameraUpdate {
    final UnaryOperator<CameraPosition> mApply;

    CameraUpdate(UnaryOperator<CameraPosition> apply) {
        mApply = apply;
    }
}
