/*
 * Renders a choice list from the model as checkboxes (multiple choice) or a radio group (single
 * choice) and tracks the user's picks. The constructor reads the options and flags from the JSON
 * model. getView builds one view per option and pre-selects defaults. processClick, which must
 * receive clicks from those views, keeps selectedValues in step with the UI. isValidInput and
 * getValue then read only selectedValues, never the widgets themselves.
 */
package com.dalvavan.android.util.webforms;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dalvavan.android.R;
import com.dalvavan.android.util.JSONObject;
import com.dalvavan.android.util.Strings;
import com.dalvavan.android.util.UI.UI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class SelectFormElement extends FormElement {
	public static String JSON_SELECT_ITEMS = "items";
	public static String JSON_SELECT_OPTRAND = "optrand";
	public static String JSON_SELECT_MULTIPLE = "multiple";

	/**
	 * Raw option lines in "value|label" form, one per line of the model's items text.
	 */
	private final ArrayList<String> items = new ArrayList<String>();
	/**
	 * 1 shuffles the options each time getView runs; any other value keeps model order.
	 */
	private int optrand = 0;
	/**
	 * 1 means checkboxes with any number selected; any other value means a radio group with one
	 * selection.
	 */
	private int multiple = 0;
	private String emptyOption = "";
	/**
	 * Selected option values in click order. This list, not the widgets' checked state, is the
	 * source for validation and the submitted value.
	 */
	private ArrayList<String> selectedValues = new ArrayList<String>();
	/**
	 * Ids of every option view, used by processClick to ignore clicks that belong to other
	 * elements.
	 */
	private final ArrayList<Integer> selectOptionViewIds = new ArrayList<Integer>();

	public SelectFormElement(JSONObject model) {
		super(model);

		// If reading items throws, the outer catch skips the remaining fields, so optrand and
		// multiple stay 0.
		try {
			// Options are separated by CRLF only, so "a|A\r\nb|B" gives two items.
			Collections.addAll(this.items,
					model.get(JSON_SELECT_ITEMS).toString().split("\r\n"));
			try {
				// Parsed as a float then truncated, so "1" and "1.0" both give 1. A missing or
				// unparsable value keeps 0.
				this.optrand = (int) Float.parseFloat(model
						.get(JSON_SELECT_OPTRAND).toString());
			} catch (Exception e) {
			}
			try {
				this.multiple = (int) Float.parseFloat(model
						.get(JSON_SELECT_MULTIPLE).toString());
			} catch (Exception e) {
			}
			this.emptyOption = model.get(JSON_SELECT_MULTIPLE).toString();
		} catch (Exception e) {
		}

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

		if (this.optrand == 1) {
			// Shuffles the stored list in place, so the order also changes between repeated
			// getView calls.
			Collections.shuffle(this.items);
		}

		if (this.multiple == 1) {
			// For multiple choice the default is a comma-separated list of values, e.g. "a,c"
			// pre-checks options a and c.
			ArrayList<String> defaultValues = Strings
					.isNotEmpty(defaultValue) ? new ArrayList<String>(
					Arrays.asList(this.defaultValue.split(","))) : new ArrayList<String>();
			for (String item : this.items) {
				// An item "r|Red" gives value "r" and label "Red".
				String[] itemSplit = item.split("\\|");
				String itemValue = itemSplit[0];
				// An item with no '|' is its own label.
				CheckBox cb = UI.getCheckBox(context, itemSplit.length > 1 ? itemSplit[1] : itemValue, itemValue);
				// Pre-checked defaults are recorded in selectedValues so validation and getValue
				// see them without any click.
				if (defaultValues.contains(itemValue)) {
					if(selectedValues.contains(itemValue)) selectedValues.remove(itemValue);
					else selectedValues.add(itemValue);
					cb.setChecked(true);
				}
				int viewId = UI.generateViewId();
				cb.setId(viewId);
				this.selectOptionViewIds.add(viewId);
				wrapper.addView(cb);
				if (clickListener != null)
					cb.setOnClickListener(clickListener);
			}
		} else {
			RadioGroup rg = UI.getRadioGroup(context);
			for (String item : this.items) {
				String[] itemSplit = item.split("\\|");
				String itemValue = itemSplit[0];
				RadioButton rb = UI.getRadioButton(context, itemSplit.length > 1 ? itemSplit[1] : itemValue,
						itemValue);
				// The single-choice default matches an option value case-insensitively. Clearing
				// first keeps at most one selection.
				if (Strings.isNotEmpty(this.defaultValue)
						&& this.defaultValue.equalsIgnoreCase(itemValue)) {
					selectedValues.clear();
					selectedValues.add(itemValue);
					rb.setChecked(true);
				}
				int viewId = UI.generateViewId();
				rb.setId(viewId);
				this.selectOptionViewIds.add(viewId);
				rg.addView(rb);
				if (clickListener != null)
					rb.setOnClickListener(clickListener);
			}

			wrapper.addView(rg);
		}
		return mainView;
	}

	@Override
	public void processClick(Fragment fragment, View selectedView) {
		// The view's tag is read as the option value.
		if (this.selectOptionViewIds.contains(selectedView.getId())) {
			String selectedValue = selectedView.getTag().toString();
			if (this.multiple == 1) {
				if (this.selectedValues.contains(selectedValue))
					this.selectedValues.remove(selectedValue);
				else
					this.selectedValues.add(selectedValue);
			} else {
				this.selectedValues.clear();
				this.selectedValues.add(selectedValue);
			}
		}	
	}

	@Override
	public boolean isValidInput(View rootView) {
		// An empty selection fails only when the element is required.
		if (this.required && selectedValues.isEmpty()) {
			this.updateInputWarning(
					rootView,
					true,
					rootView.getContext().getString(
							R.string.webform_input_required));
			return false;
		}
		this.updateInputWarning(rootView, false, null);
		return true;
	}

	@Override
	public Object getValue(View rootView) {
		// Values are joined with "|", e.g. ["a","c"] gives "a|c". No selection gives an empty
		// string.
		return TextUtils.join("|", this.selectedValues);
	}

}
