// Stand-in for Google Maps (play-services-maps), whose map needs Google Play services, absent here.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
