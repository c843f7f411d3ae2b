// Stand-in for Google Maps (play-services-maps), whose map needs Google Play services, absent here:
// what a new marker holds.
package com.google.android.gms.maps.model;

public class MarkerOptions {
    LatLng position;
    BitmapDescriptor icon;
    float anchorU;
    float anchorV;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    /** Sets the anchor, in fractions of the icon's width and height. */
    public MarkerOptions anchor(float u, float v) {
        // Kept but never read here; the Maps API places the icon by it.
        anchorU = u;
        anchorV = v;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
