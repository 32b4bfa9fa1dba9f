/*
 * Builds a labelled single-line text field from the element model and validates it. getView
 * inflates the shared input wrapper, adds an EditText and stores its generated id. isValidInput
 * and getValue use that id to find the field inside the root view they receive. Subclasses such as
 * the text area reuse this view and change only the EditText settings.
 */
package com.dalvavan.android.util.webforms;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvavan.android.R;
import com.dalvavan.android.util.JSONObject;
import com.dalvavan.android.util.Strings;
import com.dalvavan.android.util.UI.UI;

public class TextfieldFormElement extends FormElement {

	public TextfieldFormElement(JSONObject model) {
		super(model);
	}

	@Override
	public View getView(Context context, View.OnClickListener clickListener) {
		View mainView = View.inflate(context,
				R.layout.fragment_webform_input_wrapper, null);
		this.getAndSetMainViewId(mainView);
		ViewGroup wrapper = (ViewGroup) mainView.findViewById(R.id.inputwrapper);
		TextView labelView = (TextView) mainView.findViewById(R.id.label);
		// Required fields get " *" after the label, e.g. "Name" becomes "Name *".
		labelView.setText(this.label + (this.required ? " *" : ""));
		
		EditText input = UI.getEditText(context);
		
		// The new id is kept so getValue can look the EditText up inside rootView. getView must be
		// called first.
		this.widgetViewId = UI.generateViewId();
		input.setId(this.widgetViewId);
		input.setMaxLines(1);
		input.setSingleLine(true);
		// The default is applied only when it is non-empty, so the field otherwise starts blank.
		if(Strings.isNotEmpty(this.defaultValue)){
			input.setText(this.defaultValue);
		}
		wrapper.addView(input);
		return mainView;
	}

	@Override
	public boolean isValidInput(View rootView) {
		// The only rule is that a required field is non-empty. Text made only of spaces counts as
		// filled.
		if (this.required && Strings.isEmpty(this.getValue(rootView))) {
			this.updateInputWarning(rootView, true,
					rootView.getContext().getString(R.string.webform_input_required));
			return false;
		}
		// Passing validation clears any warning left from an earlier failed check.
		this.updateInputWarning(rootView, false, null);
		return true;
	}	

	@Override
	public String getValue(View rootView) {
		EditText input = (EditText) rootView.findViewById(this.widgetViewId);
		return input.getText().toString();
	}

}
