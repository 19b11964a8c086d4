// Stand-in for Google Maps' map (play-services-maps needs Google Play services, which this host
// lacks): a plain view that keeps its markers, camera and info-window adapter, places each marker
// around the camera's target (Web Mercator, as the real map), shows a marker's info window when the
// marker is tapped, and reports taps on that window and each camera stop.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.LinkedHashMap;
import java.util.Map;

public class GoogleMap {
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    final FrameLayout view;
    private final Map<Marker, View> markers = new LinkedHashMap<>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private InfoWindowAdapter adapter;
    private OnCameraIdleListener idleListener;
    private OnInfoWindowClickListener windowListener;
    private Marker shown;
    private View window;

    GoogleMap(Context context) {
        view = new FrameLayout(context);
        view.setBackgroundColor(Color.rgb(170, 211, 223));
        view.setOnClickListener(v -> showInfoWindow(null));
        view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> place());
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        this.adapter = adapter;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        windowListener = listener;
    }

    /** Moves at once, then reports the camera's stop, as the real map does after a move. */
    public void moveCamera(CameraUpdate update) {
        target = update.target;
        zoom = update.zoom;
        place();
        view.post(() -> {
            if (idleListener != null) idleListener.onCameraIdle();
        });
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        ImageView icon = new ImageView(view.getContext());
        // With no icon the image stays empty here, while the real map draws its default red pin.
        if (options.getIcon() != null) icon.setImageResource(options.getIcon().resource);
        icon.setContentDescription(marker.getTitle());
        // Only shows the window; by default the real map also moves the camera to the tapped
        // marker.
        icon.setOnClickListener(v -> marker.showInfoWindow());
        view.addView(icon, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        markers.put(marker, icon);
        place();
        return marker;
    }

    public Projection getProjection() {
        double[] t = pixels(target);
        int w = view.getWidth() / 2, h = view.getHeight() / 2;
        return new Projection(new VisibleRegion(new LatLngBounds(point(t[0] - w, t[1] + h), point(t[0] + w, t[1] - h))));
    }

    /** Used by Marker: shows its info window (none for null), built by the adapter. */
    public void showInfoWindow(Marker marker) {
        if (window != null) view.removeView(window);
        shown = null;
        window = null;
        if (marker == null) return;
        View content = adapter == null ? null : adapter.getInfoWindow(marker);
        if (content == null && adapter != null) content = adapter.getInfoContents(marker);
        // Falls back to the title alone; the real map's default window also shows the snippet.
        if (content == null) {
            content = new TextView(view.getContext());
            ((TextView) content).setText(marker.getTitle());
        }
        // The real map draws the window as one picture: a tap on it is a tap on the whole window.
        FrameLayout frame = new FrameLayout(view.getContext()) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent event) {
                return true;
            }
        };
        frame.setBackgroundColor(Color.WHITE);
        frame.addView(content);
        frame.setOnClickListener(v -> {
            if (windowListener != null) windowListener.onInfoWindowClick(marker);
        });
        // Pinned to the top centre of the map view; the real map anchors the window above its
        // marker.
        view.addView(frame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        window = frame;
        shown = marker;
    }

    /** Used by Marker: the marker whose info window shows, or null. */
    public Marker shownInfoWindow() {
        return shown;
    }

    private void place() {
        double[] t = pixels(target);
        for (Map.Entry<Marker, View> m : markers.entrySet()) {
            double[] p = pixels(m.getKey().getPosition());
            View icon = m.getValue();
            icon.setTranslationX((float) (p[0] - t[0]) + (view.getWidth() - icon.getWidth()) / 2f);
            icon.setTranslationY((float) (p[1] - t[1]) + view.getHeight() / 2f - icon.getHeight());
        }
    }

    /** The point's place in the world map at the current zoom, in pixels. */
    private double[] pixels(LatLng p) {
        double size = 256 * Math.pow(2, zoom), lat = Math.toRadians(p.latitude);
        return new double[]{(p.longitude + 180) / 360 * size, (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * size};
    }

    private LatLng point(double x, double y) {
        double size = 256 * Math.pow(2, zoom);
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size)))), x / size * 360 - 180);
    }
}
