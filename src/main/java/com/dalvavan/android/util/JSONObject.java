/*
 * org.json.JSONObject with the Serializable marker added; both constructors just pass through to
 * the parent.
 */
package com.dalvavan.android.util;

import java.io.Serializable;

import org.json.JSONException;

public class JSONObject extends org.json.JSONObject implements Serializable {
    public JSONObject(String json) throws JSONException {
        super(json);
    }

    public JSONObject() {
        super();
    }
}
