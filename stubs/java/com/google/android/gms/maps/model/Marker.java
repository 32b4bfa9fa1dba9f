// Stand-in for Google Play services Maps (needs Play services on a device): a marker GoogleMap
// added; the app keys its nodes by the marker object itself, and its title labels it on the map.
package com.google.android.gms.maps.model;

public final class Marker {
    private final String title;

    public Marker(MarkerOptions options) {
        title = options.title;
    }

    public String getTitle() {
        return title;
    }
}
