/*
 * Builds a webform's input elements from the node's webform_fields JSON array and lays them out as
 * the node's detail view. getAllFormElements parses each field and asks Reflection for a
 * FormElement matching its type. It caches the sorted list, so the views built in getDetailView
 * and any later reader share the same element objects. getDetailView stacks the title header, the
 * body, each element's view and a submit/cancel button row into the given ViewGroup, and routes
 * all clicks to one listener.
 */
package com.dalvavan.android.node;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.dalvavan.android.R;
import com.dalvavan.android.util.JSONObject;
import com.dalvavan.android.util.L;
import com.dalvavan.android.util.Reflection;
import com.dalvavan.android.util.webforms.FormElement;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * A CMS webform: one form element per entry of its webform_fields JSON array.
 */
public class WebformNode extends Node {

  /**
   * Made once: the elements keep the ids of the views they built, and WebformFragment finds the
   * inputs through them.
   */
  private ArrayList<FormElement> formElements;

  public WebformNode(Cursor c) {
    super(c);
  }

  public WebformNode(String json) {
    super(json);
  }

  public WebformNode(HashMap<String, Object> ns) {
    super(ns);
  }

  /**
   * Lazily built on the first call and returned as the same list afterwards, so later calls see
   * the same elements whose view ids were recorded.
   */
  public ArrayList<FormElement> getAllFormElements() {
    if (formElements == null) {
      formElements = new ArrayList<>();
      try {
        // A node without the field parses as "[]" and yields an empty list rather than an
        // exception.
        JSONArray fields = new JSONArray(getValue(NodeKeys.NODE_KEY.WEBFORM_FIELDS, "[]"));
        for (int i = 0; i < fields.length(); i++) {
          // Round-trips through toString to turn the org.json object into the app's own JSONObject
          // type that Reflection.getFormElement takes.
          JSONObject field = new JSONObject(fields.getJSONObject(i).toString());
          FormElement element = Reflection.getFormElement(field.optString("type"), field);
          // Reflection returns null for a type it has no element for; such fields are left out of
          // the form.
          if (element != null) {
            formElements.add(element);
          }
        }
      } catch (JSONException e) {
        // Elements parsed before the failing entry stay in the list and are still sorted below.
        L.p("Could not parse webform fields of " + getLogString());
      }
      // Runs on every build, including after a parse error, so the list order is by
      // FormElement.webformWeightComparator rather than by position in the JSON array.
      Collections.sort(formElements, FormElement.webformWeightComparator);
    }
    return formElements;
  }

  /**
   * The form's inputs, then submit and cancel; every click goes to ocl.
   */
  @Override
  public View getDetailView(Context ctx, Fragment frag, ViewGroup vg, View.OnClickListener ocl) {
    // Title and body go into vg first, so the form inputs appear beneath them.
    getTitleHeader(ctx, vg, ocl, true);
    getBodyView(ctx, vg, true);
    for (FormElement element : getAllFormElements()) {
      // An element may build no view; only non-null views are added.
      View view = element.getView(ctx, ocl);
      if (view != null) {
        vg.addView(view);
      }
    }
    // Inflated without a parent and then added, so the buttons always come last, after every
    // element view.
    View buttons = View.inflate(ctx, R.layout.node_webform_buttons, null);
    buttons.findViewById(R.id.submit).setOnClickListener(ocl);
    buttons.findViewById(R.id.cancel).setOnClickListener(ocl);
    vg.addView(buttons);
    vg.setBackgroundColor(Color.WHITE);
    return vg;
  }
}
