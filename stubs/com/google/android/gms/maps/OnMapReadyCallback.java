// Stand-in for Google Maps' (play-services-maps) callback that hands over the map once it is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
