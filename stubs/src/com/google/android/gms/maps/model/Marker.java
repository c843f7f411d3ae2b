// Stand-in for Google Maps (play-services-maps), whose map needs Google Play services, absent here.
// A marker keeps its position, icon and visibility; its info window is shown by the map that holds
// it.
package com.google.android.gms.maps.model;

public class Marker {
    /** The map side of a marker: shows and tells its info window. */
    public interface Host {
        void showInfoWindow(Marker marker);
        void hideInfoWindow(Marker marker);
        boolean isInfoWindowShown(Marker marker);
    }

    private final Host host;
    private final LatLng position;
    private BitmapDescriptor icon;
    private boolean visible = true;

    public Marker(Host host, MarkerOptions options) {
        this.host = host;
        this.position = options.position;
        this.icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    /**
     * Not in the Maps API, which lets an icon be set but not read back.
     */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public boolean isVisible() {
        return visible;
    }

    /** Sets the visibility; a hidden marker's info window closes. */
    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) {
            host.hideInfoWindow(this);
        }
    }

    /** Shows the info window, or rebuilds it when it is already shown. */
    public void showInfoWindow() {
        host.showInfoWindow(this);
    }

    /** Whether this marker's info window is shown. */
    public boolean isInfoWindowShown() {
        return host.isInfoWindowShown(this);
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }
}
