/*
 * A custom screen node that cannot be shared, and whose image or map field is chosen by the aspect
 * of the requested size.
 */
package com.dalvavan.android.node;

import android.database.Cursor;

import java.util.HashMap;

public class CustomPageNode extends Node {

    public static final String TYPE_STRING = "Custom Page";

    public CustomPageNode(Cursor c) {
        super(c);
    }

    public CustomPageNode(String json) {
        super(json);
    }

    public CustomPageNode(HashMap<String, Object> ns) {
        super(ns);
    }


    /**
     * A formatType of exactly "image" returns the image field. Any other value, including null,
     * returns the map field. For example, 1080x1920 gives CUSTOM_SCREEN_PORTRAIT, while 1920x1080
     * with "map" gives CUSTOM_SCREEN_LANDSCAPE_MAP.
     */
    public String getCustomScreenImageData(String formatType, int width, int height) {
        // height >= width counts as portrait, so a square size selects the portrait fields.
        boolean isPortrait = height >= width;

        if( isPortrait)
            return "image".equals(formatType) ? getValue(NodeKeys.NODE_KEY.CUSTOM_SCREEN_PORTRAIT) : getValue(NodeKeys.NODE_KEY.CUSTOM_SCREEN_PORTRAIT_MAP);
        else
            return "image".equals(formatType) ? getValue(NodeKeys.NODE_KEY.CUSTOM_SCREEN_LANDSCAPE) : getValue(NodeKeys.NODE_KEY.CUSTOM_SCREEN_LANDSCAPE_MAP);
    }


    @Override
    public boolean isShareable() {
        return false;
    }
}
