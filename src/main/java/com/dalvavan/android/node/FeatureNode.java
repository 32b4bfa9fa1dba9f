/*
 * Builds the detail page for feature nodes from the shared node sections, adding a publication
 * date and opening hours. The date row appears only when the app config enables it and the node
 * has a publish date.
 */
package com.dalvavan.android.node;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvavan.android.R;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.util.Dates;
import com.dalvavan.android.util.Prefs;
import com.dalvavan.android.util.Strings;

import java.util.HashMap;

public class FeatureNode extends Node {

    public FeatureNode() {
    }

    public FeatureNode(Cursor c) {
        super(c);
    }

    public FeatureNode(String json) {
        super(json);
    }

    public FeatureNode(HashMap<String, Object> ns) {
        super(ns);
    }


    public static final String TYPE_STRING = "feature";

    /**
     * Sections are appended to vg in this order, with the publication date right after the action
     * buttons. Twitter and might-also-like pass false, so no rule follows them.
     */
    @Override
    public View getDetailView(Context con, Fragment frag, ViewGroup vg, View.OnClickListener onClickListener) {
        getDetailViewHeader(con, vg, onClickListener, true);
        getTitleHeader(con, vg, onClickListener, true);
        getSmallActionButtons(con, vg, onClickListener, true);

        getPubDateView(con, vg, true);
        getTimeView(con, vg, true);
        getStaticMapView(con, vg, onClickListener, true);
        getBodyView(con, vg, true);

        getPriceView(con, vg, true);
        getOpeningHoursView(con, vg, true);
        getAudioView(con, vg, onClickListener, true);
        getVideoView(con, vg, onClickListener, true);

        getSocialButtonsView(con, onClickListener, vg, true);
        getTwitterView(con, onClickListener, vg, false);
        getMightAlsoLike(con, onClickListener, vg, false);
        getRawJsonView(con, vg);

        if( vg != null)
            vg.setBackgroundColor(Color.WHITE);

        return vg;
    }

    /**
     * The row is shown only if the SHOW_PUBLICATION_DATE setting is non-zero and PUBLISH_ON is
     * non-empty. If either check fails, it returns null and adds nothing to vg.
     */
    protected View getPubDateView(Context con, ViewGroup vg, boolean addRules) {

        long displayPubDate = Prefs.getLong(ConfigDumpService.CMS_CONFIG.SHOW_PUBLICATION_DATE.backendName(), 0L);
        String feat_pub = getValue(NodeKeys.NODE_KEY.PUBLISH_ON);

        if( displayPubDate == 0  || Strings.isEmpty(feat_pub))
            return null;

        String pubDate = Dates.getUserFriendlyStartDate(con, feat_pub);

        // The single-item layout gets a fixed publication label as its title, and its time field
        // holds the formatted date.
        LinearLayout ll = (LinearLayout) TextView.inflate(con, R.layout.node_base_single_item, null);

        TextView tvTitle = (TextView) ll.findViewById(R.id.title);
        tvTitle.setText( R.string.node_feature_publication_date);

        TextView tvBody = (TextView) ll.findViewById(R.id.time);
        tvBody.setText( pubDate);

        // The row is returned even when vg is null, so a caller can place it itself.
        if( vg != null) {
            vg.addView(ll);
            if( addRules)
                vg.addView( getHorizontalRule(con));
        }

        return ll;
    }
}
