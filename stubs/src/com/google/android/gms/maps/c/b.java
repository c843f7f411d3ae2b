// Stand-in for Google Maps (play-services-maps), which is not served here: told when the camera
// has stopped moving.
package com.google.android.gms.maps.c;

public interface b {
    void a();
}
