/*
 * onCreateView creates the MapView, passes the tap-to-select prompt to the listener with code 1,
 * requests the map asynchronously and then sends code 4 with no data, before the map is ready.
 * onMapReady may center the map on coordinates taken from the fragment bundle, then installs a tap
 * handler that returns the tapped point as the activity's result and finishes it. The lifecycle
 * and low-memory calls are passed on to mapView, which the MapView API needs from its host.
 */
package com.dalvavan.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dalvavan.android.R;
import com.dalvavan.android.util.webforms.GmapFormElement;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Pops up when a user selects a map field from a form. Adds a marker for them
 * where they click, and sends that location back to the webform that displayed it.
 */

public class WebformMapFragment extends BaseFragment implements OnMapReadyCallback {

	private MapView mapView;

	/**
	 * Bundle keys: latitude and longitude are read as strings and parsed, and the marker flag is a
	 * boolean that defaults to false.
	 */
	public static final String LATITUDE_BUNDLE_KEY = "latitudebundlekey";
	public static final String LONGITUDE_BUNDLE_KEY = "longitudebundlekey";
	public static final String SHOULD_SHOW_MARKER_BUNDLE_KEY = "shouldshowmarkerbundlekey";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_maps, container, false);
		mListener.onFragmentInteraction(1, getString(R.string.taptoselectlocation));

		mapView = (MapView) rootView.findViewById(R.id.map_view);
		// MapView must get onCreate with the saved state before use and must then receive the
		// lifecycle calls below.
		mapView.onCreate(savedInstanceState);
		mapView.getMapAsync(this);

        // Done loading
		mListener.onFragmentInteraction(4, null);
        
        return rootView;
	}

	@Override
	public void onMapReady(final GoogleMap googleMap) {
		// Without a bundle the camera stays where the map starts, but the tap handler is still
		// installed.
		if (bundle != null) {
			try {
				// Focus the map on the position passed in the bundle
				final String latstr = bundle.getString(LATITUDE_BUNDLE_KEY);
				final String lonstr = bundle.getString(LONGITUDE_BUNDLE_KEY);
				boolean showMarker = bundle.getBoolean(SHOULD_SHOW_MARKER_BUNDLE_KEY, false);
				
				// parseDouble throws on a null or non-numeric string, which the catch below
				// absorbs, so both the marker and the camera move are skipped.
				double lat = Double.parseDouble(latstr);
				double lon = Double.parseDouble(lonstr);
				
				if (showMarker) {
					// Add a marker
					LatLng loc = new LatLng(lat, lon);
					MarkerOptions options = new MarkerOptions()
		                .position(loc)
		                .title("Selected!");
					googleMap.addMarker(options);      
				}
				
		        // The center is moved at once, and the zoom to level 9 is then animated.
		        CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(lat, lon));
		        CameraUpdate zoom = CameraUpdateFactory.zoomTo(9);

		        googleMap.moveCamera(center);
		        googleMap.animateCamera(zoom);
	        
	       } catch (Exception e) { 
	       	// Missing or invalid coordinates; leave the camera as it is
	       }
		}

		// when tapping the map, select the location they clicked!
		googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
		  @Override
		  public void onMapClick(LatLng latLng) {

				// Add a marker
	            MarkerOptions options = new MarkerOptions()
	                .position(latLng)
	                .title("Selected!");
	            googleMap.addMarker(options);
	            
	            Toast.makeText(getContext(), R.string.location_selected, Toast.LENGTH_SHORT).show();
	            
	            Intent data = new Intent();
	            // Sent as "latitude,longitude" using Double's text form, for example 52.5 and 13.4
	            // give "52.5,13.4".
	            data.putExtra(GmapFormElement.FORM_ELEMENT_MAP_KEY, latLng.latitude + "," + latLng.longitude);
	            getActivity().setResult(Activity.RESULT_OK, data);
	            getActivity().finish();
	        }
		});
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
