/*
 * For short-display cells, event nodes fill the grid cell's subtitle with a readable start and end
 * time.
 */
package com.dalvavan.android.node;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvavan.android.R;
import com.dalvavan.android.util.Dates;
import com.dalvavan.android.util.Strings;

import java.util.HashMap;

public class EventNode extends Node {

    public EventNode() {
    }
    public EventNode(Cursor c) {
        super(c);
    }
    public EventNode(String json) {
        super(json);
    }
    public EventNode(HashMap<String, Object> ns) {
        super(ns);
    }

    @Override
    public ViewGroup getGridView(Context con, boolean isListCurrentlyGrid) {
        ViewGroup vg = super.getGridView(con, isListCurrentlyGrid);

        // now show the subtitle text which is actually the start/end times
        String cellDisplay = getValue(
                        NodeKeys.NODE_KEY.CELL_DEFAULT_DISPLAY, DEFAULT_CELL_DISPLAY_TYPE.toString());

        if( CELL_DISPLAY_TYPES.SHORT.equals(cellDisplay)) {
            TextView tvSubtitle = (TextView) vg.findViewById(R.id.node_base_listview_style_one_subtitle);
            String times = Dates.getUserFriendlyStartAndEnd(this);
            // The subtitle stays as the base cell left it when the view is absent or the times
            // text is empty.
            if( tvSubtitle != null && Strings.isNotEmpty(times)) {
                tvSubtitle.setText( times);
                tvSubtitle.setVisibility(View.VISIBLE);
            }
        }

        return vg;
    }
}
