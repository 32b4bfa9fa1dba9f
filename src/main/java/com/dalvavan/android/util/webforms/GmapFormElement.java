/*
 * Location field for a web form, kept as latitude and longitude strings that start empty and may
 * be preset from the JSON lat and lon keys. getView shows a static map image of the current point.
 * Clicking the image opens a map screen for result under this instance's request code.
 * updateFromIntent takes the chosen point back as a "lat,lon" string extra and reloads the image.
 * Validation needs only a non-empty latitude, and getValue reports both coordinates with a fixed
 * zoom.
 */
package com.dalvavan.android.util.webforms;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvavan.android.R;
import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.fragment.WebformMapFragment;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.service.TriggeringService;
import com.dalvavan.android.util.Images;
import com.dalvavan.android.util.JSONObject;
import com.dalvavan.android.util.Prefs;
import com.dalvavan.android.util.Strings;
import com.dalvavan.android.util.UI.UI;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;

/** See doc in {@link FormElement}. */
public class GmapFormElement extends FormElement {

  public static final String FORM_ELEMENT_MAP_KEY = "formelementmapkey";
  public static final String JSON_LAT_KEY = "lat";
  public static final String JSON_LON_KEY = "lon";
  /**
   * Shared by all instances; each constructor takes the next value, so results for several map
   * fields in one form reach the right one.
   */
  private static AtomicInteger FORM_ELEMENT_INTENT_REQUEST_CODE = new AtomicInteger(345);
  /**
   * An empty string, not null, means no point has been chosen; validation, processClick and
   * getMiniMapUrl test for emptiness.
   */
  private String latitude = "";
  private String longitude = "";
  private final int MY_UNIQUE_FORM_ELEMENT_INTENT_REQUEST_CODE;

  public GmapFormElement(final JSONObject jsonFields) {
    super(jsonFields);
    try {
      String latitudeStr = jsonFields.get(JSON_LAT_KEY).toString();
      String longitudeStr = jsonFields.get(JSON_LON_KEY).toString();
      // Only non-empty JSON values replace the empty defaults.
      if (Strings.isNotEmpty(latitudeStr)) latitude = latitudeStr;
      if (Strings.isNotEmpty(longitudeStr)) longitude = longitudeStr;
    } catch (JSONException e) {}
    MY_UNIQUE_FORM_ELEMENT_INTENT_REQUEST_CODE = FORM_ELEMENT_INTENT_REQUEST_CODE.getAndAdd(1);
  }

  @Override
  public View getView(final Context context, final View.OnClickListener onClickListener) {
    View resultView = View.inflate(context, R.layout.fragment_webform_input_wrapper, null);
    getAndSetMainViewId(resultView);

    ViewGroup inputWrapper = (ViewGroup) resultView.findViewById(R.id.inputwrapper);
    TextView labelTV = ((TextView) resultView.findViewById(R.id.label));
    labelTV.setText(this.label + (required ? " *" : ""));

    View mapView = View.inflate(context, R.layout.fragment_webform_map, inputWrapper);
    ImageView map = (ImageView) mapView.findViewById(R.id.map);
    // The map image itself is the clickable widget, recognised in processClick by this id.
    widgetViewId = map.getId();

    if (onClickListener != null) map.setOnClickListener(onClickListener);

    // Update Map picture
    Images.loadCmsImage(context, map, getMiniMapUrl(context, latitude, longitude), true);

    return resultView;
  }

  @Override
  public boolean isValidInput(final View rootView) {
    if (required && Strings.isEmpty(latitude)) {
      updateInputWarning(rootView, true, rootView.getContext().getString(R.string.webform_input_required));
      return false;
    } else {
      updateInputWarning(rootView, false, null);
      return true;
    }
  }

  @Override
  public Object getValue(final View rootView) {
    JsonObject jsonObject = new JsonObject();
    jsonObject.addProperty("gmap_lat", latitude);
    jsonObject.addProperty("gmap_lon", longitude);
    // The zoom sent is the constant 4, independent of the zoom used for the preview.
    jsonObject.addProperty("gmap_zoom", 4);
    return jsonObject;
  }

  @Override
  public void updateFromIntent(final View rootView, final Context context, final int requestCode, final Intent data) {
    if (MY_UNIQUE_FORM_ELEMENT_INTENT_REQUEST_CODE == requestCode) {
      // A cancelled or empty result leaves the stored point unchanged.
      if (data == null) return;
      Serializable latLonAsSerializable = data.getSerializableExtra(FORM_ELEMENT_MAP_KEY);
      if (latLonAsSerializable != null) {
        try {
          // The extra is split at the comma, e.g. "12.5,-70.25" gives latitude "12.5" and
          // longitude "-70.25"; any exception here is ignored.
          String[] latlon = latLonAsSerializable.toString().split(",");
          latitude = latlon[0];
          longitude = latlon[1];
          // The image is looked up under this element's own view, as there may be several maps.
          Images.loadCmsImage(context, (ImageView) rootView.findViewById(mainViewId).findViewById(R.id.map),
                  getMiniMapUrl(context, latitude, longitude), true);
        } catch (Exception ignored) {}
      }
    }
  }

  /** Google widget mini-map URL.
   * @param latitude Latitude as String
   * @param longitude Longitude as String */
  private String getMiniMapUrl(final Context context, String latitude, String longitude) {
    // When no key is stored, an empty key is used.
    String apiKey = Prefs.getString(ConfigDumpService.CMS_CONFIG.GOOGLE_MAPS_API_KEY.backendName(), "");
    String url = "http://maps.googleapis.com/maps/api/staticmap?key=" + apiKey;
    // The fields start as empty strings, so an empty one means no location chosen yet.
    if (Strings.isNotEmpty(latitude) && Strings.isNotEmpty(longitude)) {
      url += "&zoom=14";
      url += "&markers=color:blue|" + latitude + "," + longitude;
    } else {
      // With no chosen point, the preview falls back to the last known user location, else to a
      // fixed point at a wider zoom. The parameters shadow the fields, so this fallback only
      // shapes the URL and leaves the stored point empty.
      Location mostAccuratePreviousLocation = TriggeringService.getLastKnownUserLocation();
      if (mostAccuratePreviousLocation != null) {
        latitude = String.valueOf(mostAccuratePreviousLocation.getLatitude());
        longitude = String.valueOf(mostAccuratePreviousLocation.getLongitude());
        url += "&markers=color:blue|" + latitude + "," + longitude;
        url += "&zoom=14";
      } else {
        // We're totally in the dark; Center of Costa Rica
        latitude = "9.9328081";
        longitude = "-84.0796131";
        url += "&zoom=9";
      }
    }
    // The center is set after every branch above has filled latitude and longitude.
    url += "&center=" + latitude + "," + longitude;
    int screenWidth = UI.getScreenWidthWithPadding(context, 2);
    int mapHeightInDp = 100;
    int mapHeightInPixels = UI.convertDpToPixel(context, mapHeightInDp);
    // Width is capped at 640 pixels, and height is divided by the same ratio to keep the aspect,
    // e.g. width 1080 and height 300 give factor 1.6875, so height becomes 177 and the size
    // 640x177.
    if (screenWidth > 640) {
      float scaleFactor = screenWidth / 640f;
      mapHeightInPixels = (int) (mapHeightInPixels / scaleFactor);
      screenWidth = 640;
    }
    url += "&size=" + screenWidth + "x" + mapHeightInPixels;
    return url;
  }

  @Override
  public void processClick(final Fragment fragment, final View view) {
    // Only a click on this element's map image is handled.
    if (widgetViewId == view.getId()) {
      Bundle bundle = new Bundle();
      // A chosen point is passed together with a marker flag; otherwise the last known location,
      // if any, is passed without one, and with neither the bundle stays empty.
      if (Strings.isNotEmpty(latitude)) {
        bundle.putString(WebformMapFragment.LATITUDE_BUNDLE_KEY, latitude);
        bundle.putString(WebformMapFragment.LONGITUDE_BUNDLE_KEY, longitude);
        bundle.putBoolean(WebformMapFragment.SHOULD_SHOW_MARKER_BUNDLE_KEY, true);
      } else {
        Location mostAccuratePreviousLocation = TriggeringService.getLastKnownUserLocation();
        if (mostAccuratePreviousLocation != null) {
          String lastLatitude = String.valueOf(mostAccuratePreviousLocation.getLatitude());
          String lastLongitude = String.valueOf(mostAccuratePreviousLocation.getLongitude());
          bundle.putString(WebformMapFragment.LATITUDE_BUNDLE_KEY, lastLatitude);
          bundle.putString(WebformMapFragment.LONGITUDE_BUNDLE_KEY, lastLongitude);
        }
      }
      // The result comes back through updateFromIntent under this instance's request code.
      BaseActivity.startWithFragmentForResult(fragment.getActivity(), "Webform Map",
              MY_UNIQUE_FORM_ELEMENT_INTENT_REQUEST_CODE, bundle);
    }
  }
}
