package com.dalvavan.android.util.webforms;

import android.content.Context;
import android.view.View;

import com.dalvavan.android.util.JSONObject;

/** Hidden Form Element. Will set its value to the default value sent over from the backend. */
public class HiddenFormElement extends FormElement {
  public HiddenFormElement(final JSONObject jsonFields) {super(jsonFields);}

  @Override
  public View getView(final Context context, final View.OnClickListener onClickListener) {
    // No view is built, so the value cannot be changed from the form.
    return null;
  }

  @Override
  public boolean isValidInput(final View rootView) {
    return true;
  }

  @Override
  public String getValue(final View rootView) {
    // Always the backend's default value, which may be null if the "value" key was missing.
    return defaultValue;
  }
}
