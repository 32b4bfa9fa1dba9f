/*
 * Email input for a web form. getView builds a labelled single-line text box inside the shared
 * input wrapper and remembers the box's generated id. getValue uses that id to read the text back
 * from the form's root view, and isValidInput uses it to check the text. getView must therefore
 * run first, and the root view passed to the other methods must contain the view it returned.
 */
package com.dalvavan.android.util.webforms;

import android.content.Context;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvavan.android.R;
import com.dalvavan.android.util.JSONObject;
import com.dalvavan.android.util.Strings;
import com.dalvavan.android.util.UI.UI;

/** See doc in {@link FormElement}. */
public class EmailFormElement extends FormElement {

  public EmailFormElement(final JSONObject jsonFields) {
    super(jsonFields);
  }

  @Override
  public View getView(final Context context, final View.OnClickListener onClickListener) {
    View resultView = View.inflate(context, R.layout.fragment_webform_input_wrapper, null);
    // Records the wrapper's id so updateInputWarning can find this element's warning views within
    // the whole form.
    getAndSetMainViewId(resultView);

    final ViewGroup inputWrapper = (ViewGroup) resultView.findViewById(R.id.inputwrapper);
    final TextView labelTV = ((TextView) resultView.findViewById(R.id.label));
    // A trailing asterisk marks required fields, e.g. label "Email" becomes "Email *".
    labelTV.setText(this.label + (required ? " *" : ""));

    EditText editText = UI.getEditText(context);
    // A fresh id for each view keeps several email fields in one form from colliding when they are
    // looked up by id.
    widgetViewId = UI.generateViewId();
    editText.setId(widgetViewId);
    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    editText.setMaxLines(1);
    if (Strings.isNotEmpty(defaultValue)) {
      editText.setText(defaultValue);
    }
    inputWrapper.addView(editText);

    return resultView;
  }

  @Override
  public boolean isValidInput(final View rootView) {
    String enteredValue = getValue(rootView);
    // The pattern runs even when the field is empty; an empty string simply fails to match, which
    // matters only for required fields, while a filled field must match whether required or not.
    boolean isValidEmail = Patterns.EMAIL_ADDRESS.matcher(enteredValue).matches();
    if (required && Strings.isEmpty(enteredValue)) {
      // New Empty Value when required
      updateInputWarning(rootView, true,
              rootView.getContext().getString(R.string.webform_input_required));
      return false;
    } else if (Strings.isNotEmpty(enteredValue) && !isValidEmail) {
      // New Invalid Value
      updateInputWarning(rootView, true,
              rootView.getContext().getString(R.string.webform_input_invalid));
      return false;
    } else {
      updateInputWarning(rootView, false, null);
      return true;
    }
  }

  @Override
  public String getValue(final View rootView) {
    final EditText widgetText = (EditText) rootView.findViewById(widgetViewId);
    return widgetText.getText().toString();
  }
}
