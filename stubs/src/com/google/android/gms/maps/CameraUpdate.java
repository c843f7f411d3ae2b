// Stand-in for Google Maps (play-services-maps), whose map needs Google Play services, absent here:
// a camera move.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
