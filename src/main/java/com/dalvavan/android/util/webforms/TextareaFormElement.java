/*
 * Turns the single-line text field into a multi-line text area by adjusting the EditText that
 * TextfieldFormElement.getView creates.
 */
package com.dalvavan.android.util.webforms;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.dalvavan.android.util.JSONObject;

public class TextareaFormElement extends TextfieldFormElement {

	public TextareaFormElement(JSONObject model) {
		super(model);
	}

	@Override
	public View getView(Context context, View.OnClickListener clickListener) {
		View mainView = super.getView(context, clickListener);

		// widgetViewId was set by super.getView, so the lookup finds the EditText just built.
		EditText input = (EditText) mainView.findViewById(this.widgetViewId);

		input.setSingleLine(false);
		// Set after setSingleLine(false), because clearing single-line mode resets the line limit.
		input.setMaxLines(3);

		return mainView;
	}
}
