/*
 * Geocodes a free-text address to a LatLng with the platform Geocoder, using the first of up to
 * five matches.
 */
package com.dalvavan.android.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;

public class Maps {

    public static LatLng getLocationFromAddress(Context context, String strAddress) {
        Geocoder coder = new Geocoder(context);
        List<Address> addresses;
        LatLng latLng = null;
        try {
            // May throw an IOException
            addresses = coder.getFromLocationName(strAddress, 5);
            if (addresses == null || addresses.isEmpty()) {
                return null;
            }
            Address location = addresses.get(0);

            latLng = new LatLng(location.getLatitude(), location.getLongitude());

        } catch (IOException ex) {
        }
        return latLng;
    }

}
