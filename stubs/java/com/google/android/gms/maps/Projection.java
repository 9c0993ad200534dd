// Stand-in for Google Maps' com.google.android.gms.maps.Projection (play-services-maps).
// Linear mapping: the camera target sits at the centre of the map view, and one degree spans
// 256 * 2^zoom / 360 pixels both ways (north up).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final LatLng target;
    private final float zoom;
    private final int width;
    private final int height;

    Projection(LatLng target, float zoom, int width, int height) {
        this.target = target;
        this.zoom = zoom;
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng location) {
        double pixelsPerDegree = 256.0 * Math.pow(2.0, zoom) / 360.0;
        double x = width / 2.0 + (location.longitude - target.longitude) * pixelsPerDegree;
        double y = height / 2.0 - (location.latitude - target.latitude) * pixelsPerDegree;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }
}
