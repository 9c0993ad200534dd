// Stand-in for Google Maps' com.google.android.gms.maps.model.Marker (play-services-maps).
// The map hands each marker the source of its info window (the map's InfoWindowAdapter),
// as the real Marker is built on a delegate from its map.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.function.Function;

public final class Marker {
    private final MarkerOptions options;
    private final Function<Marker, View> infoWindowSource;
    private boolean infoWindowShown;
    private View infoWindow;

    public Marker(MarkerOptions options, Function<Marker, View> infoWindowSource) {
        this.options = options;
        this.infoWindowSource = infoWindowSource;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public String getSnippet() {
        return options.getSnippet();
    }

    public void showInfoWindow() {
        infoWindow = infoWindowSource.apply(this);
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        infoWindow = null;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    /** Stand-in only (not in the real API): the view the adapter gave for the shown info window, or null. */
    public View getStandInInfoWindow() {
        return infoWindow;
    }
}
