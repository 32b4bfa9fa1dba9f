// Stand-in for Google Play services Maps (needs Play services on a device): keeps the camera and
// the listeners, and shows each marker as a label in its MapView; tapping a label is an info-window
// click, tapping the map elsewhere is a map click at the camera target. Nothing is drawn.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {
    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private final MapView view;
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private OnInfoWindowClickListener infoWindowClickListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options);
        TextView label = new TextView(view.getContext());
        label.setText(marker.getTitle());
        label.setTag(marker);
        label.setOnClickListener(v -> {
            if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
        });
        view.labels.addView(label);
        return marker;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMapClickListener(final OnMapClickListener listener) {
        view.setOnClickListener(listener == null ? null : v -> listener.onMapClick(target));
    }

    /** The map has nothing to fetch, so it counts as loaded once its view is attached. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        view.post(callback::onMapLoaded);
    }

    /**
     * A null callback throws here, unlike Google Maps, where null clears it.
     */
    public void moveCamera(CameraUpdate update) {
        if (update.target != null) target = update.target;
        if (!Float.isNaN(update.zoom)) zoom = update.zoom;
        if (update.bounds != null) fit(update.bounds, update.padding);
    }

    /** Moves at once; there is no animation to show. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** Centres the box and, once the view has a size, takes the largest zoom (2-21) that shows it. */
    private void fit(LatLngBounds b, int padding) {
        target = new LatLng((b.southwest.latitude + b.northeast.latitude) / 2,
                (b.southwest.longitude + b.northeast.longitude) / 2);
        int w = view.getWidth() - 2 * padding, h = view.getHeight() - 2 * padding;
        // Before layout only the centre moves and the zoom stays; Google Maps throws instead.
        if (w <= 0 || h <= 0) return;
        double x = (b.northeast.longitude - b.southwest.longitude) / 360;
        double y = (mercator(b.northeast.latitude) - mercator(b.southwest.latitude)) / (2 * Math.PI);
        double z = Math.min(Math.log(w / (256 * x)), Math.log(h / (256 * y))) / Math.log(2);
        zoom = (float) Math.max(2, Math.min(21, z));
    }

    private static double mercator(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return Math.log((1 + sin) / (1 - sin)) / 2;
    }
}
