package com.dalvavan.android.util.webforms;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.dalvavan.android.R;
import com.dalvavan.android.util.JSONObject;
import com.dalvavan.android.util.L;
import com.dalvavan.android.util.UI.UI;

import java.io.File;
import java.io.Serializable;
import java.util.Comparator;

import okhttp3.MultipartBody;

import org.json.JSONException;

/**
 * This struct represents a single Form Element for CMS Webforms. Each element takes:
 * <ul>
 *   <li>The backend name so the App can pass the data that will be mapped to the proper form fields serverside</li>
 *   <li>The label for the form element, which is what the user will see before the form element's input widget</li>
 *   <li>The element's weight, to know in which order these elements have been defined</li>
 * </ul>
 * This class is responsible for:
 * <ul>
 *   <li>Creating a View for the form element, so it can be plugged into the form view before being submitted</li>
 *   <li>Validating form element input</li>
 *   <li>Retrieving the form element's input value</li>
 *   <li>Updating the input widget if the user uses some intent (e.g. to take a picture, pick a photo, a date,
 *   select GPS coordinates in a Map) to input the form element's value</li>
 * </ul>
 * Finally, there's some rigmarole about the file-type form inputs; as we need to upload Multipart data.
 */
public abstract class FormElement implements Serializable {

  /** Provides with a comparator facility to sort form elements by weight. */
  public static Comparator<FormElement> webformWeightComparator = new Comparator<FormElement>() {
    @Override
    public int compare(final FormElement formElement1, final FormElement formElement2) {
      float weightA = formElement1.getWeight();
      float weightB = formElement2.getWeight();
      // Orders by ascending weight; equal weights compare as 0, so their order depends on the
      // sorting algorithm's stability.
      return (weightA == weightB ) ? 0 : (weightA > weightB ) ? 1 : -1;
    }
  };

  protected String backendname = null;

  protected String label = null;

  protected float weight;

  protected boolean required = false;

  protected int mainViewId;

  protected int widgetViewId;

  protected String defaultValue = null;

  FormElement(final JSONObject jsonFields) {
    try {
      // Keys are read in this order and the first missing one aborts the rest, leaving later
      // fields at their defaults (for example weight stays 0).
      backendname = jsonFields.get("form_key").toString();
      // Only the string "1", in any case, marks the element required; any other value means
      // optional.
      required = "1".equalsIgnoreCase(jsonFields.get("required").toString());
      label = jsonFields.get("name").toString();
      defaultValue = jsonFields.get("value").toString();
      weight = Float.parseFloat(jsonFields.get("weight").toString());
    } catch (JSONException e) {}
  }

  FormElement() {}

  protected void getAndSetMainViewId(final View resultView) {
    mainViewId = resultView.getId();
    // -1 is the id of a view that has none; a generated id lets updateInputWarning find this
    // element's wrapper under the form's root view.
    if (mainViewId == View.NO_ID) {
      mainViewId = UI.generateViewId();
      resultView.setId(mainViewId);
    }
  }

  public float getWeight() {
    return weight;
  }

  public final String getBackendname() { return backendname; }

  public View getView(final Context context, final View.OnClickListener onClickListener) { return null; }

  /** Updates the status of the warning in the view. */
  protected void updateInputWarning(final View rootView, final boolean isExclamationMarkVisible, final String warningMsg) {
    // Works only after getAndSetMainViewId has run, since mainViewId is zero until getView is
    // called.
    View mainView = rootView.findViewById(mainViewId);
    try {
      if (isExclamationMarkVisible) {
        mainView.findViewById(R.id.exclamation_mark).setVisibility(View.VISIBLE);
        TextView tv = ((TextView) rootView.findViewById(mainViewId).findViewById(R.id.validation_message));
        tv.setText(warningMsg);
      } else {
        mainView.findViewById(R.id.exclamation_mark).setVisibility(View.INVISIBLE);
        TextView tv = ((TextView) rootView.findViewById(mainViewId).findViewById(R.id.validation_message));
        tv.setText("");
      }
      /// If the warning views can't be found, just don't show any warnings:
    } catch (NullPointerException npe) { L.p("NPE in updateInputWarning()"); }
  }

  /** Validates form element input. It's up to each form element to take care of its required status. */
  public boolean isValidInput(final View rootView) { return false; }

  public Object getValue(final View rootView) { return null; }

  public void updateFromIntent(final View rootView, final Context context, final int requestCode, final Intent data) {}

  public void updateFromOnRequestPermissionsResult(final Fragment fragment, final int requestCode,
                                            final String permissions[], final int[] grantResults) {}

  public void processClick(final Fragment fragment, final View view) {}

  public File getFile(final Context context) { return null; }

  public MultipartBody.Part getMultipart(final Context context) { return null; }

  /**
   * Subclasses return true when their value must go in a separate multipart part instead of with
   * the plain fields.
   */
  public boolean requiresOwnPartInMultipart() { return false; }
}
