/*
 * Builds a labelled single-line field for whole-number input from the element model and checks
 * what the user typed. getView inflates the shared input wrapper, adds the EditText and records
 * its generated id in widgetViewId. isValidInput and getValue later find that EditText by this id
 * inside the root view they are given, so getView must run first. Validation reports problems
 * through updateInputWarning and clears the warning on success.
 */
package com.dalvavan.android.util.webforms;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvavan.android.R;
import com.dalvavan.android.util.JSONObject;
import com.dalvavan.android.util.Strings;
import com.dalvavan.android.util.UI.UI;

public class NumberFormElement extends FormElement {

	public NumberFormElement(JSONObject model) {
		super(model);
	}

	@Override
	public View getView(Context context, View.OnClickListener clickListener) {
		View mainView = View.inflate(context,
				R.layout.fragment_webform_input_wrapper, null);
		getAndSetMainViewId(mainView);
		ViewGroup wrapper = (ViewGroup) mainView
				.findViewById(R.id.inputwrapper);
		TextView labelView = ((TextView) mainView.findViewById(R.id.label));
		labelView.setText(this.label + (this.required ? " *" : ""));

		EditText input = UI.getEditText(context);

		this.widgetViewId = UI.generateViewId();
		input.setId(widgetViewId);
		input.setMaxLines(1);
		input.setSingleLine(true);
		// Raw input type only picks a numeric keyboard and does not filter typed or pasted text,
		// so isValidInput still has to check the digits.
		input.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		if (Strings.isNotEmpty(this.defaultValue)) {
			input.setText(this.defaultValue);
		}
		wrapper.addView(input);
		return mainView;
	}

	@Override
	public boolean isValidInput(View rootView) {
		String value = this.getValue(rootView);
		// The required check comes first, so an empty required field shows the "required" message,
		// not the "not numeric" one.
		if (this.required && Strings.isEmpty(value)) {
			this.updateInputWarning(
					rootView,
					true,
					rootView.getContext().getString(
							R.string.webform_input_required));
			return false;
		}
		// Only the digits 0-9 are allowed after trimming, so " 42 " passes but "-5", "1.5" and "4
		// 2" fail. An empty optional value matches the pattern and is valid.
		if (!value.trim().matches("^[0-9]*$")) {
			this.updateInputWarning(
					rootView,
					true,
					rootView.getContext().getString(
							R.string.webform_input_not_numeric));
			return false;
		}
		this.updateInputWarning(rootView, false, null);
		return true;
	}

	@Override
	public String getValue(View rootView) {
		// Returns the text untrimmed, so surrounding spaces that passed validation stay in the
		// value.
		EditText input = (EditText) rootView.findViewById(this.widgetViewId);
		return input.getText().toString();
	}

}
