/*
 * Called with a Region once it has been selected.
 */
package com.velmeren.religions;

public interface RegionCallback {
    void onRegionSelected(Region region);
}
