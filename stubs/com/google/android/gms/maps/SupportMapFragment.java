// Stand-in for Google Maps' map fragment (play-services-maps needs Google Play services, which this
// host lacks): shows a plain GoogleMap view and hands the map over on the main thread.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map = new GoogleMap(inflater.getContext());
        return map.view;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        // Does not wait for onCreateView; the real fragment calls back only once the map exists.
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
