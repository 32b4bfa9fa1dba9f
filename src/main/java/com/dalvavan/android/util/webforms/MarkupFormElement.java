package com.dalvavan.android.util.webforms;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dalvavan.android.R;
import com.dalvavan.android.util.JSONObject;
import com.dalvavan.android.util.Strings;

import im.delight.android.webview.AdvancedWebView;

/** Javascript and Markup elements on the form. */
public class MarkupFormElement extends FormElement {
  public MarkupFormElement(final JSONObject jsonFields) {
    super(jsonFields);
  }

  @Override
  public View getView(final Context context, final View.OnClickListener onClickListener) {
    View result;
    // With no markup text the element adds nothing to the form.
    if (Strings.isEmpty(defaultValue)) {
      result = null;
    } else {
      AdvancedWebView advancedWebView = (AdvancedWebView) TextView.inflate(context, R.layout.fragment_webform_markup, null);
      // The default value is the HTML content itself, not a prefilled input.
      advancedWebView.loadData(defaultValue, "text/html", "utf-8");
      result = advancedWebView;
    }
    return result;
  }

  @Override
  public boolean isValidInput(final View rootView) {
    // No value on a markup element; return true to satisfy the form validating code that loops through all elements
    return true;
  }
}
