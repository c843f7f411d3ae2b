// Stand-in for Google Maps (play-services-maps), which is not served here.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
