// Stand-in for Google Maps (play-services-maps), which is not served here: the map's controls,
// kept as flags (this stand-in draws none of them).
package com.google.android.gms.maps;

public class UiSettings {
    boolean mapToolbarEnabled = true;
    boolean rotateGesturesEnabled = true;

    /** Shows or hides the map toolbar. */
    public void a(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    /** Allows or forbids rotate gestures. */
    public void b(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }
}
