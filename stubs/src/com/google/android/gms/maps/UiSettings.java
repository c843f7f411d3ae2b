// Stand-in for Google Maps (play-services-maps), whose map needs Google Play services, absent here:
// the map's controls, kept as flags (this stand-in draws none of them).
package com.google.android.gms.maps;

public class UiSettings {
    boolean mapToolbarEnabled = true;
    boolean rotateGesturesEnabled = true;

    /** Shows or hides the map toolbar. */
    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    /** Allows or forbids rotate gestures. */
    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }
}
