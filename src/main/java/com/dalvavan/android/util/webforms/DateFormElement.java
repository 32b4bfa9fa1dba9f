/*
 * Placeholder for date fields. It keeps the JSON fields parsed by FormElement but gives no widget,
 * always passes validation and yields a null value, so a form effectively skips it.
 */
package com.dalvavan.android.util.webforms;

import android.content.Context;
import android.view.View;

import com.dalvavan.android.util.JSONObject;

/** Not implemented: renders no view, has no value and always passes validation. */
public class DateFormElement extends FormElement {

    public DateFormElement(JSONObject jsonFields) { super(jsonFields); }

    @Override
    public View getView(final Context context, final View.OnClickListener onClickListener) {
        return null;
    }

    @Override
    public boolean isValidInput(final View rootView) {
        return true;
    }

    @Override
    public String getValue(final View rootView) {
        return null;
    }
}
