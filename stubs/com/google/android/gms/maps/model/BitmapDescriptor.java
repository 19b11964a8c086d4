// Stand-in for Google Maps' marker image: here the drawable resource it is made from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    public final int resource;

    BitmapDescriptor(int resource) {
        this.resource = resource;
    }
}
