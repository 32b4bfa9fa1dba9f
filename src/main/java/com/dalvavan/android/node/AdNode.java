/*
 * Models an ad node and builds its views and click action. After the node data is loaded, the
 * stored ad-type text is matched against the inline, banner and interstitial kinds. Inline ads
 * become list or grid rows, while banners and interstitials become a single image view. Each view
 * stores in its tag the runnable from doWhenSelected. That runnable picks a click event by kind,
 * builds a log string, and opens the node's URL through openAd. Impressions are logged when a view
 * is built, except for grid rows.
 */
package com.dalvavan.android.node;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalvavan.android.R;
import com.dalvavan.android.util.Images;
import com.dalvavan.android.util.Intents;
import com.dalvavan.android.util.L;
import com.dalvavan.android.util.Strings;
import com.dalvavan.android.util.UI.UI;
import com.dalvavan.android.util.analytics.Analytics;
import com.squareup.picasso.Callback;

import java.util.HashMap;

public class AdNode extends Node {

    public static final String TYPE_STRING = "ad";

    /**
     * Each kind keeps its backend name. toString returns that name, and the String overload of
     * equals compares against it ignoring case, so "Banner" matches BANNER. When equals is called
     * with an AD_TYPE argument, the inherited identity comparison runs instead.
     */
    enum AD_TYPE {
        INLINE("inline"),
        BANNER("banner"),
        INTERSTITIAL("interstitial");

        private final String backendName;

        AD_TYPE(String backendName) {
            this.backendName = backendName;
        }

        @Override
        public String toString() {
            return backendName;
        }

        public boolean equals(String otherName) {
            return backendName.equalsIgnoreCase(otherName);
        }
    }

    /**
     * Stays null until afterNodeCreated finds a matching kind, and stays null if the type text is
     * missing or unknown.
     */
    private AD_TYPE adType;

    public AdNode(Cursor c) {
        super(c);
    }

    public AdNode(String json) {
        super(json);
    }

    public AdNode(HashMap<String, Object> ns) {
        super(ns);
    }

    @Override
    protected void afterNodeCreated() {
        super.afterNodeCreated();
        // A missing type reads as "", which matches no kind, so adType stays null.
        String adType = getValue(NodeKeys.NODE_KEY.ADS_TYPE, "");
        for(AD_TYPE type : AD_TYPE.values()) {
            // Here adType is the local String, so this call uses the case-insensitive overload and
            // not enum identity.
            if(type.equals(adType)) {
                this.adType = type;
                break;
            }
        }
    }

    public static void openAd(Context con, String url, Analytics.EVENTS event, String eventString) {
        Intents.openUrlRunnable(con, url, event, eventString, true);
    }

    @Override
    public Runnable doWhenSelected(final Context context) {
        // A new runnable is made on each call, and it reads adType and the URL when it runs rather
        // than when it is created.
        return new Runnable() {
            @Override
            public void run() {
                // log it
                Analytics.EVENTS eventType;
                // A null or unrecognised adType falls through to the interstitial click event.
                if (AD_TYPE.INLINE.equals(adType))
                    eventType = Analytics.EVENTS.AD_INLINE_CLICKED;
                else if (AD_TYPE.BANNER.equals(adType))
                    eventType = Analytics.EVENTS.AD_BANNER_CLICKED;
                else
                    eventType = Analytics.EVENTS.AD_INTERSTITIAL_CLICKED;

                String value = getKindValue(UI.isPortrait(context));

                String logString = getLogString() + " : " + value;

                String url = getValue(NodeKeys.NODE_KEY.URL);
                // With an empty URL the runnable returns after L.p, so openAd is not called.
                if (Strings.isEmpty(url)) {
                    L.p("Trying to open ad but URL is empty");
                    return;
                }
                AdNode.openAd(context, url, eventType, logString);
            }
        };
    }

    /**
     * The ad kind's value for the orientation (anything not inline or banner counts as
     * interstitial): its image, which the click log names too.
     */
    private String getKindValue(boolean isPortrait) {
        if (AD_TYPE.INLINE.equals(adType))
            return isPortrait ? getValue(NodeKeys.NODE_KEY.ADS_INLINE_PORTRAIT) : getValue(NodeKeys.NODE_KEY.ADS_INLINE_LANDSCAPE);
        else if (AD_TYPE.BANNER.equals(adType))
            return isPortrait ? getValue(NodeKeys.NODE_KEY.ADS_BANNER_PORTRAIT) : getValue(NodeKeys.NODE_KEY.ADS_BANNER_LANDSCAPE);
        else
            return isPortrait ? getValue(NodeKeys.NODE_KEY.ADS_INTERSTITIAL_PORTRAIT) : getValue(NodeKeys.NODE_KEY.ADS_INTERSTITIAL_LANDSCAPE);
    }

    @Override
    public ViewGroup getListViewView(final Context context, boolean isGrid) {
        boolean isPortrait = UI.isPortrait(context);

        // Only inline ads build a row here; banners, interstitials and unknown kinds return null.
        if (AD_TYPE.INLINE.equals(adType)) {


            // Impressions are logged only on the list path. getGridView passes true, so grid rows
            // log none.
            if (!isGrid)
                Analytics.logEvent(context, Analytics.EVENTS.IMPRESSION, getLogString());

            ViewGroup vg = (ViewGroup) LinearLayout.inflate(context, R.layout.node_ad_inline_listview, null);
            final ImageView imageView = (ImageView) vg.getChildAt(0);

            // The row image comes from the general portrait or landscape image field, chosen by
            // the current orientation.
            String image = isPortrait ? getValue(NodeKeys.NODE_KEY.PORTRAIT_IMAGE) : getValue(NodeKeys.NODE_KEY.LANDSCAPE_IMAGE);

            // On success the image is made visible and replaced by the square bitmap from
            // Images.makeSquareBitmap. On error the view is hidden, so a failed ad takes no space
            // in the row.
            Images.loadCmsImage(context, imageView, image, new Callback() {
                @Override
                public void onSuccess() {
                    imageView.setVisibility(View.VISIBLE);
                    Bitmap b = Images.makeSquareBitmap(context, imageView);
                    imageView.setImageBitmap(b);
                }

                @Override
                public void onError() {
                    imageView.setVisibility(View.GONE);
                }
            }, false, false);

            // The tag holds the click runnable for whatever handles the row's click.
            vg.setTag(doWhenSelected(context));
            return vg;
        }
        return null;
    }

    /**
     * A banner or interstitial: the kind's image for the orientation, carrying the click runnable
     * in its tag, with an impression logged. Inline and unknown kinds, or a kind without its
     * image, give null.
     */
    public ImageView getBannerOrInterstitialView(Context context) {
        if (!AD_TYPE.BANNER.equals(adType) && !AD_TYPE.INTERSTITIAL.equals(adType))
            return null;
        String image = getKindValue(UI.isPortrait(context));
        if (Strings.isEmpty(image))
            return null;

        Analytics.logEvent(context, Analytics.EVENTS.IMPRESSION, getLogString());
        ImageView imageView = new ImageView(context);
        imageView.setAdjustViewBounds(true);
        imageView.setContentDescription(getValue(NodeKeys.NODE_KEY.TITLE));
        Images.loadCmsImage(context, imageView, image, false);
        imageView.setTag(doWhenSelected(context));
        return imageView;
    }

    @Override
    public ViewGroup getGridView(Context context, boolean isListCurrentlyGrid) {
        // Grid cells reuse the inline row layout, with isGrid set so no impression is logged.
        return getListViewView(context, true);
    }

    @Override
    public boolean requiresItsOwnRowInListviews() {
        return true;
    }
}
