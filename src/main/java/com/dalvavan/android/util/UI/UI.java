/*
 * Static helpers for building and styling views in code: theme lookups, colour parsing and tinting
 * from the stored app colour, cached screen dimensions, dp and dimension conversion, view id
 * generation, and factories for common widgets with preset layout params. Screen size is measured
 * once from an Activity and cached in static fields, together with the orientation it was taken
 * in. Later reads swap width and height when the current orientation differs from that one.
 * Colours flow from the preference string through getColorIntFromString into drawables and state
 * lists.
 */
package com.dalvavan.android.util.UI;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalvavan.android.R;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.util.L;
import com.dalvavan.android.util.Prefs;
import com.dalvavan.android.util.Strings;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Misc utility functions for the UI
 */
public class UI {

    /**
     * Resolves the theme's selectableItemBackground to a resource id, which is 0 if the theme
     * lacks it, and sets that as the view's background to give the themed press feedback.
     */
    public static void setClickableAnimation(Context ctx, View v) {
        int[] attrs = new int[] { R.attr.selectableItemBackground };
        TypedArray ta = ctx.obtainStyledAttributes(attrs);
        int itemBkgd = ta.getResourceId(0, 0);
        v.setBackgroundResource(itemBkgd);
        // The TypedArray is recycled only after the id has been read from it.
        ta.recycle();
    }

    /**
     * Walks up from startView's parent, not from startView itself, and returns the first ancestor
     * whose id matches. maxDepth counts the ancestors checked: 1 checks only the direct parent and
     * 0 returns null at once. A negative value never reaches zero, so the walk goes on until a
     * parent that is null or not a View.
     */
    public static View findInParents(View startView, int viewId, int maxDepth) {
        if (maxDepth == 0) {
            return null;
        }
        ViewParent parent = startView.getParent(); // get the parent container of the current view
        if (parent == null) {
            return null;
        }
        if (!(parent instanceof View)) {
            return null;
        }
        View v = (View) parent;
        if (v.getId() == viewId) {
            return v;
        }
        return findInParents(v, viewId, --maxDepth);
    }


    public static ColorDrawable getActionBarColorDrawable() {
        return new ColorDrawable(getMainAppColor());
    }


    public static ColorStateList getColorStateListFromColor(int color) {
        int colorLight = lightenColor(color, 0.7f);
        // State sets are matched in order, so an unchecked view gets the base colour and a checked
        // one gets the lightened colour. The minus sign means the checked state must be absent.
        return new ColorStateList(
                new int[][] {
                        new int[] { -android.R.attr.state_checked },
                        new int[] { android.R.attr.state_checked }
                },
                new int[] {
                        color,
                        colorLight
                }
        );
    }

    public static int getMainAppColor() {
        // Reads the app colour stored under the config key's backend name; an empty value falls
        // back to dark gray.
        String str = Prefs.getString(ConfigDumpService.CMS_CONFIG.APP_COLOR.backendName());
        return getColorIntFromString(str, Color.DKGRAY);
    }

    /** Convert a string representation of a RGB hex colour to an argb int */
    public static int getColorIntFromString(String s, Integer alternative) {
        // c stays 0, which is transparent black, when the string has a length other than 8, 6 or 3
        // once any prefix is removed.
        int c = 0;
        if (Strings.isEmpty(s)) {
            return alternative;
        } else if (s.startsWith("#")) {
            s = s.substring(1);
        } else if (s.startsWith("0x")) {
            s = s.substring(2);
        }
        // Each pair gets a # prefix so Integer.decode reads it as hex; for example "80ff0000"
        // gives alpha 128 and red 255. A non-hex digit makes decode throw NumberFormatException.
        if (s.length() == 8) { // argb
            String a = "#" + s.substring(0, 2);
            String r = "#" + s.substring(2, 4);
            String g = "#" + s.substring(4, 6);
            String b = "#" + s.substring(6, 8);
            c = Color.argb(Integer.decode(a), Integer.decode(r), Integer.decode(g), Integer.decode(b));
        } else if (s.length() == 6) {
            String r = "#" + s.substring(0, 2);
            String g = "#" + s.substring(2, 4);
            String b = "#" + s.substring(4, 6);
            // Six digits carry no alpha, so the colour is made fully opaque.
            c = Color.argb(255, Integer.decode(r), Integer.decode(g), Integer.decode(b));
        } else if (s.length() == 3) {
            // Each digit stands for itself twice: "f" is "ff".
            String r = "#" + s.charAt(0) + s.charAt(0);
            String g = "#" + s.charAt(1) + s.charAt(1);
            String b = "#" + s.charAt(2) + s.charAt(2);
            c = Color.argb(255, Integer.decode(r), Integer.decode(g), Integer.decode(b));
        }
        return c;
    }


    private static int lightenColor(int color, float f) {
        // Mixes each channel toward white by the fraction f, which amounts to channel*(1-f)+255*f.
        // For red 100 and f 0.7: 100*0.3/255+0.7 is about 0.8176, and times 255 that truncates to
        // 208. The alpha is kept.
        int red = (int) ((Color.red(color) * (1 - f) / 255 + f) * 255);
        int green = (int) ((Color.green(color) * (1 - f) / 255 + f) * 255);
        int blue = (int) ((Color.blue(color) * (1 - f) / 255 + f) * 255);
        return Color.argb(Color.alpha(color), red, green, blue);
    }

    public static int darkenColor(int color, float f) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Scales only the HSV value, or brightness, so f 0.8 keeps hue and saturation and gives
        // 80% brightness. HSVToColor returns an opaque colour, so the input alpha is not carried
        // over.
        hsv[2] *= f;
        return Color.HSVToColor(hsv);
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    ////   scaling
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private static int measurementOrientation = -1;
    /**
     * These hold width and height as measured in measurementOrientation. Both stay 0 until
     * setupScreenSize runs, and the starting orientation of -1 matches no configuration value.
     */
    private static int screenWidth;
    private static int screenHeight;

    public static int getScreenHeight(Context ctx) {
        if (ctx == null) {
            // Without a context, a fixed fallback of 800 is returned until a measurement has been
            // cached.
            if (screenHeight == 0) {
                return 800;
            }
            return screenHeight;
        }
        // A width of 0 or 1 counts as not yet measured, so the first call with a context measures.
        // ctx must then be an Activity, since setupScreenSize casts it.
        if (screenWidth == 0 || screenWidth == 1) {
            setupScreenSize(ctx);
        }
        // Cached sizes belong to measurementOrientation, and in the other orientation the axes
        // swap. For example, a screen measured as 1080x1920 in portrait returns 1080 as its height
        // in landscape.
        if (ctx.getResources().getConfiguration().orientation == measurementOrientation) {
            return screenHeight;
        } else {
            return screenWidth;
        }
    }

    public static int getScreenHeightWithActionBar(Context ctx) {
        // ctx must be an AppCompatActivity whose layout contains R.id.toolbar. The toolbar's
        // current height is subtracted, and that height is 0 before the toolbar has been laid out.
        return getScreenHeight(ctx) - ((AppCompatActivity)ctx).findViewById(R.id.toolbar).getHeight();
    }

    public static int getScreenWidth(Context ctx) {
        if (ctx == null) {
            // Without a context, a fixed fallback of 600 is returned until a measurement has been
            // cached.
            if (screenWidth == 0) {
                return 600;
            }
            return screenWidth;
        }
        if (screenWidth == 0 || screenWidth == 1) {
            setupScreenSize(ctx);
        }
        if (ctx.getResources().getConfiguration().orientation == measurementOrientation) {
            return screenWidth;
        } else {
            return screenHeight;
        }
    }

    public static int getScreenWidthWithPadding(Context ctx, int paddingWidgets) {
        int screenWidth = UI.getScreenWidth(ctx);
        // Subtracts the activity_padding dimension once per padded widget, truncated to whole
        // pixels; for example, 1080 minus 2 x 48 gives 984.
        return screenWidth - (paddingWidgets * (int) ctx.getResources().getDimension(R.dimen.activity_padding));
    }


    public static boolean isPortrait(Context ctx) {
        return ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Measures through the Activity's default display, so any other context throws
     * ClassCastException. The orientation is stored alongside so the getters know which axis is
     * which.
     */
    private static void setupScreenSize(Context a) {
        int orientation = a.getResources().getConfiguration().orientation;
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity)a).getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        measurementOrientation = orientation;
    }




    /**
     * This method converts density independent pixels to device specific pixels.
     *
     * @param dp      A value in dp (density independent pixels) unit. Which we need to convert
     *                into pixels
     * @param context Context to get resources and device specific display metrics
     * @return An int value to represent px equivalent to dp depending on device density
     */
    public static int convertDpToPixel(Context context, int dp) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * metrics.density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 15dp at density 1.5 is 22.5,
        // which becomes 23.
        return (int) (px + .5F);
    }

    /**
     * This method converts density independent pixels to device specific pixels.
     *
     * @param dp      A value in dp (density independent pixels) unit. Which we need to convert
     *                into pixels
     * @param context Context to get resources and device specific display metrics
     * @return An int value to represent px equivalent to dp depending on device density
     */
    public static int convertDpToPixel(Context context, float dp) {
        // dp is truncated to an int before conversion, so 1.5dp is converted as 1dp.
        return convertDpToPixel(context, (int) dp);
    }


    public static int getPixelsFromResource(Context a, int id) {
        int ret;
        try {
            // getDimension scales by the display metrics and the result is truncated; any
            // exception, such as one from an unknown id, yields 0.
            ret = (int) a.getResources().getDimension(id);
        } catch (Exception e) {
            return 0;
        }
        return ret;
    }

    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Generates a view id, falling back to a local counter on API levels without View.generateViewId()
     */
    public static int generateViewId() {
        // API 17 and above use the platform generator, while older levels use the shared counter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return View.generateViewId();
        } else {
            for (; ; ) {
                final int result = sNextGeneratedId.get();
                // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
                int newValue = result + 1;
                if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
                // compareAndSet fails if another thread moved the counter after get, and the loop
                // then retries, so concurrent callers receive distinct values. The value before
                // the increment is returned, starting at 1.
                if (sNextGeneratedId.compareAndSet(result, newValue)) {
                    return result;
                }
            }
        }
    }

    public static ViewGroup.LayoutParams getLayoutParams() {
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        return lp;
    }

    public static LinearLayout getLinearLayoutVertical(Context a) {
        // Passing 0 as paddingId means no padding is applied.
        return getLinearLayoutVertical(a, 0);
    }
    public static LinearLayout getLinearLayout(Context a, int paddingId, boolean vertical) {
        LinearLayout l = new LinearLayout(a);
        l.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        if (vertical) {
            l.setOrientation(LinearLayout.VERTICAL);
        } else {
            l.setOrientation(LinearLayout.HORIZONTAL);
        }
        // Only positive ids are resolved; getDimension already returns pixels.
        if (paddingId > 0) {
            int padding = (int) a.getResources().getDimension(paddingId);
            l.setPadding(padding, padding, padding, padding);
        }
        return l;
    }

    public static LinearLayout getLinearLayoutHorizontal(Context a, int paddingId) {
        return getLinearLayout(a, paddingId, false);
    }

    public static LinearLayout getLinearLayoutVertical(Context a, int paddingId) {
        return getLinearLayout(a, paddingId, true);
    }

    public static ListView getListView(Context c) {
        ListView l = new ListView(c);
        l.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return l;
    }

    public static TextView getTextView(Context ctx, int textId, int alignment, int color) {
        TextView tv = new TextView(ctx);
        tv.setText(textId);
        tv.setTextAlignment(alignment);
        tv.setBackgroundColor(color);
        // Adds 15dp of padding on every side, converted for the device density.
        int i = convertDpToPixel(ctx, 15);
        tv.setPadding(i, i, i, i);
        tv.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return tv;
    }

    public static ScrollView getScrollViewWithLinearLayout(Context c, int paddingResId) {
        ScrollView s = new ScrollView(c);
        s.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // The inner vertical layout gets no padding of its own; padding goes on the ScrollView,
        // which holds this layout as its only child.
        LinearLayout ll = getLinearLayoutVertical(c);
        s.addView(ll);
        if (paddingResId > 0) {
            float f = c.getResources().getDimension(paddingResId);
            int padding = (int) f;
            s.setPadding(padding, padding, padding, padding);
        }
        return s;
    }

    public static EditText getEditText(Context c) {
        EditText t = new EditText(c);
        t.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return t;
    }

    public static RadioButton getRadioButton(Context c, String text, String id) {
        RadioButton rb = new RadioButton(c);
        rb.setText(text);
        // The string id is stored as the view's tag, and the numeric view id is left unset.
        rb.setTag(id);
        rb.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return rb;
    }

    public static CheckBox getCheckBox(Context c, String text, String id) {
        CheckBox cb = new CheckBox(c);
        cb.setText(text);
        // As with the radio button, the string id becomes the tag rather than the view id.
        cb.setTag(id);
        cb.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return cb;
    }

    public static RadioGroup getRadioGroup(Context c) {
        RadioGroup rg = new RadioGroup(c);
        rg.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return rg;
    }

    public static void warnIfOnUiThread() {
        StackTraceElement[] e = Thread.currentThread().getStackTrace();
        // The main thread is recognised by its name, compared ignoring case. On that thread the
        // method logs and then throws, so callers there fail rather than only receive a warning.
        if (Thread.currentThread().getName().equalsIgnoreCase("main")) {
            // e[0] is getStackTrace itself and e[1] this method, so e[2] is the calling method.
            L.p("Warning! Running method " + e[2]  + " on main thread!");
            throw new RuntimeException("Running method " + e[2] + " on the main thread!");
        }
    }

}
