// Stand-in for Google Maps (play-services-maps), whose map needs Google Play services, absent here:
// a marker's icon.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Not in the Maps API, whose descriptor is opaque.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
