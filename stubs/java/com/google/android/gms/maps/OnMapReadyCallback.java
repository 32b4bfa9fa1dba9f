// Stand-in for Google Play services Maps (needs Play services on a device): told when a MapView's
// GoogleMap is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
