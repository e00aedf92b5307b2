// Stand-in for Google Maps' OnMapsSdkInitializedCallback (a renderer and a Play service).
package com.google.android.gms.maps;

public interface OnMapsSdkInitializedCallback {
    void onMapsSdkInitialized(MapsInitializer.Renderer renderer);
}
