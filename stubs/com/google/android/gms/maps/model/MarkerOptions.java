// Stand-in for Google Maps' marker description: place, image, title and snippet.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    /**
     * Defaults to 0,0 here; the real addMarker throws when no position is set.
     */
    LatLng position = new LatLng(0, 0);
    BitmapDescriptor icon;
    String title, snippet;

    public MarkerOptions position(LatLng latLng) {
        position = latLng;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor descriptor) {
        icon = descriptor;
        return this;
    }

    public MarkerOptions title(String text) {
        title = text;
        return this;
    }

    public MarkerOptions snippet(String text) {
        snippet = text;
        return this;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
