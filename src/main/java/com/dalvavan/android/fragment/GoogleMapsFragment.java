/*
 * Shows a list of nodes as markers on an embedded map, and opens a node's own screen when the info
 * window of its marker is tapped. Nodes are queued with addLocations. onCreateView creates the
 * MapView and asks for the map asynchronously. onMapReady then reads the queue once and places a
 * marker for each node whose latitude and longitude parse, so nodes added after that get no
 * marker. After the map has loaded, the camera zooms in on a lone marker or fits all of them. The
 * lifecycle overrides pass each call on to the MapView.
 */
package com.dalvavan.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvavan.android.R;
import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.node.Node;
import com.dalvavan.android.node.NodeKeys;
import com.dalvavan.android.util.Strings;
import com.dalvavan.android.util.UI.UI;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GoogleMapsFragment extends BaseFragment implements OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener {

    private MapView mapView;
    /**
     * Filled by onMapReady so that onInfoWindowClick can find the node behind a tapped marker. Its
     * size also picks the camera move.
     */
    HashMap<Marker, Node> markerNodeHashmap = new HashMap<>();
    /**
     * Read only once, by onMapReady.
     */
    protected List<Node> relatedNodes = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_maps, container, false);

        // Gets the MapView from the XML layout and creates it
        mapView = (MapView) view.findViewById(R.id.map_view);
        // MapView needs its host's lifecycle calls passed on, starting with onCreate and the saved
        // state. The overrides at the end of the class pass on the rest.
        mapView.onCreate(savedInstanceState);

        // Gets to GoogleMap from the MapView and does initialization stuff
        mapView.getMapAsync(this);

        mListener.onFragmentInteraction(4, null);

        return view;
    }

    public void addLocations(Node location) {
        relatedNodes.add(location);
    }

    public void addLocations(List<Node> locations) {
        relatedNodes.addAll(locations);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        Node node = markerNodeHashmap.get(marker);
        // Tapping the info window of the node this fragment already shows does nothing. Any other
        // node is opened by its id and node id.
        if (!this.node.equals(node)) {
            BaseActivity.startWithIdOrNodeId(getActivity(), node.getId(), node.getNodeId(), false);
        }
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {

        googleMap.setOnInfoWindowClickListener(this);
        Node firstNodeWithLatLong = null;
        // Collects every marker position. It is built only when there are two or more markers.
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        LatLng latLng;
        for (final Node node : relatedNodes) {
            try {
                if (node.hasLocation()) {
                    latLng = getLatLngFromNode(node);
                    // A node whose latitude or longitude is empty gets no marker.
                    if (latLng != null) {
                        bounds.include(latLng);
                        Marker marker = googleMap.addMarker(new MarkerOptions().position(latLng).title(node.getValue(NodeKeys.NODE_KEY.TITLE)));
                        // Keeps the first plotted node, which becomes the camera target when it is
                        // the only marker.
                        if (firstNodeWithLatLong == null) {
                            firstNodeWithLatLong = node;
                        }
                        markerNodeHashmap.put(marker, node);
                    }
                }
            } catch (NumberFormatException nfe) {
                // nodes with unparsable coordinates are skipped
            }
        }
        // With no markers the camera is left alone, so the bounds builder is never built with no
        // points.
        if (markerNodeHashmap.size() > 0) {
            final Node finalFirstNodeWithLatLong = firstNodeWithLatLong;
            // newLatLngBounds with padding needs a map view that has a size, so the camera waits
            // until the map has loaded.
            googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {

                    CameraUpdate cu;
                    // Bounds around a single point have no extent, so a lone marker gets a fixed
                    // zoom of 15 centred on it.
                    if (markerNodeHashmap.size() == 1) {
                        // Works out the point again from the node's coordinates, which already
                        // parsed once in onMapReady.
                        cu = CameraUpdateFactory.newLatLngZoom(getLatLngFromNode(finalFirstNodeWithLatLong), 15);
                    } else {
                        // A padding of 50 dp is turned into pixels so that markers are kept off
                        // the map's edges.
                        cu = CameraUpdateFactory.newLatLngBounds(bounds.build(), UI.convertDpToPixel(getActivity(), 50));
                    }
                    googleMap.animateCamera(cu);

                }
            });
        }

    }

    /**
     * Returns null if either value is empty. For example, latitude "48.2" with longitude "" gives
     * null. A value that is not a number throws NumberFormatException, which onMapReady catches.
     */
    private LatLng getLatLngFromNode(Node node) {
        String latitude = node.getValue(NodeKeys.NODE_KEY.LATITUDE);
        String longitude = node.getValue(NodeKeys.NODE_KEY.LONGITUDE);
        if (!Strings.isEmpty(latitude) && !Strings.isEmpty(longitude)) {
            double lat = Double.parseDouble(latitude);
            double lng = Double.parseDouble(longitude);
            return new LatLng(lat, lng);
        } else {
            return null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }
}
