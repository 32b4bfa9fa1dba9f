/*
 * Runs an onboarding pager of up to four screens (location permission, push topic subscriptions,
 * registration form, get started), each pairing text and image resources with an action that its
 * button runs. onCreate builds the full list, then removes screens that are not configured,
 * already satisfied or previously completed, and goes straight to the app when only the final
 * screen is left. The pager adapter reads the same screens list, so any removal made after the
 * adapter exists must call notifyDataSetChanged. Permission and activity results remove more
 * screens and advance the pager, and the final screen records that onboarding is complete before
 * opening Splash.
 */
package com.dalvavan.android.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvavan.android.R;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.util.Permissions;
import com.dalvavan.android.util.Prefs;
import com.dalvavan.android.util.Regform;
import com.dalvavan.android.util.Strings;
import com.dalvavan.android.util.UI.UI;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class WelcomeActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request codes let onActivityResult tell which launched activity is returning; the location
     * code is passed to the permission request.
     */
    private final int REQUEST_LOCATION_PERMISSION_CODE = 12345;
    private final int PUSH_NOTIF_SUBS_CODE = 54321;
    private final int REGFORM_REQUEST_CODE = 12121;

    /**
     * Screen identifiers are matched case-insensitively by getPositionOfScreen and
     * removeFromScreenList.
     */
    private final String LOCATION_SCREEN = "keylocation";
    private final String PUSH_NOTIF_SCREEN = "keypushnotif";
    private final String REGFORM_SCREEN = "keyregform";
    private final String GET_STARTED_SCREEN = "keygetstarted";

    /**
     * These preference flags persist across launches, so a later onCreate drops the push and
     * regform screens once they have been completed.
     */
    private final String ALREADY_VIEWED_NOTIFIC = "WELCOME_ALREADY_VIEWED_NOTIFIC";
    private final String ALREADY_VIEWED_REGFORM = "WELCOME_ALREADY_VIEWED_REGFORM";

    /**
     * Insertion order is page order, and this same list instance is handed to the adapter, so a
     * removal here changes the pages.
     */
    private final ArrayList<WelcomeScreen> screens = new ArrayList<>();

    /**
     * A value of -1 means no registration form is configured. It is assigned after the runnables
     * are built, which works because regformRunnable only reads it when its button is tapped.
     */
    private int regformNId;
    private PagerAdapter pagerAdapter;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        viewPager = (ViewPager) findViewById(R.id.pager);

        // onClick runs each of these runnables when the button on that screen's page is tapped.
        final Runnable locationRunnable = new Runnable() {
            @Override
            public void run() {
                Permissions.requestLocationPermissions(WelcomeActivity.this, REQUEST_LOCATION_PERMISSION_CODE);
            }
        };

        final Runnable pushNotifRunnable = new Runnable() {
            @Override
            public void run() {
                PushByTopicConfig.startForResult(WelcomeActivity.this,PUSH_NOTIF_SUBS_CODE);
            }
        };

        final Runnable regformRunnable = new Runnable() {
            @Override
            public void run() {
                BaseActivity.startWithNodeIdForResult(WelcomeActivity.this, regformNId, REGFORM_REQUEST_CODE);
            }
        };

        final Runnable getStartedRunnable = new Runnable() {
            @Override
            public void run() {
                startAppAfterWelcomeScreens();
            }
        };

        // All four screens are added first, and the checks below then remove the ones that do not
        // apply.
        screens.add(new WelcomeScreen(LOCATION_SCREEN, R.string.welcome_location_title, R.string.welcome_location, R.string.welcome_location_button, R.drawable.welcome_0, locationRunnable));
        screens.add(new WelcomeScreen(PUSH_NOTIF_SCREEN, R.string.welcome_push_subscriptions_title, R.string.welcome_push_subscriptions, R.string.welcome_push_subscriptions_button, R.drawable.welcome_1, pushNotifRunnable));
        screens.add(new WelcomeScreen(REGFORM_SCREEN, R.string.welcome_regform_title, R.string.welcome_regform, R.string.welcome_regform_button, R.drawable.welcome_2, regformRunnable));
        screens.add(new WelcomeScreen(GET_STARTED_SCREEN, R.string.welcome_get_started_title, R.string.welcome_get_started, R.string.welcome_get_started_button, R.drawable.welcome_3, getStartedRunnable));


        // Pruning happens before pagerAdapter is created, so removeFromScreenList skips the notify
        // call here.
        regformNId = Prefs.getInt(ConfigDumpService.CMS_CONFIG.REGFORM_NODE_ID, -1);
        if (regformNId == -1) {
            removeFromScreenList(REGFORM_SCREEN);
        }

        if (Strings.isEmpty(Prefs.getString(ConfigDumpService.CMS_CONFIG.PUSH_BY_SUBJECT))) {
            removeFromScreenList(PUSH_NOTIF_SCREEN);
        }

        if (Permissions.hasLocationPermission(this)) {
            removeFromScreenList(LOCATION_SCREEN);
        }

        // The push screen may already be gone from the check above; a second removal finds no
        // match and changes nothing.
        if (Prefs.getBoolean(ALREADY_VIEWED_NOTIFIC, false)) {
            removeFromScreenList(PUSH_NOTIF_SCREEN);
        }

        if (Prefs.getBoolean(ALREADY_VIEWED_REGFORM, false)) {
            removeFromScreenList(REGFORM_SCREEN);
        }

        // if we just say get started, then there isn't much point in showing anything
        if (screens.size() == 1) {
            startAppAfterWelcomeScreens();
        }

        pagerAdapter = new BarzWelcomePagerAdapter(this, screens);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(0);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // A skip moves one page forward; the last page hides its skip view, so a skip tap always
        // comes from an earlier page. The button indexes screens with the pager position, which
        // works because both use the same list.
        final int currentItem = viewPager.getCurrentItem();
        if (id == R.id.welcome_skip_tv) {
            viewPager.setCurrentItem(currentItem + 1);
        } else if (id == R.id.welcome_button) {
            final WelcomeScreen screen = screens.get(currentItem);
            screen.runnable.run();
        }
    }

    private void startAppAfterWelcomeScreens() {
        // Both flags are written before Splash starts and this activity finishes, so Splash sees
        // them.
        Prefs.setPref(Prefs.KEYS.BASE_ACTIVITY_AFTER_WELCOME_SCREEN, true);
        setHasCompletedOnboarding();
        startActivity(new Intent(this, Splash.class));
        finish();
    }

    /**
     * Builds one page view per screen and holds the context weakly. Click listeners are the
     * context cast to OnClickListener, so the context must be this activity.
     */
    private class BarzWelcomePagerAdapter extends PagerAdapter {

        final WeakReference<Context> contextRef;
        final ArrayList<WelcomeScreen> screens;

        BarzWelcomePagerAdapter(Context context, ArrayList<WelcomeScreen> screens) {
            this.contextRef = new WeakReference<Context>(context);
            this.screens = screens;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final Context context = contextRef.get();
            if (context == null) {
                // If the context has been collected, no page is built.
                return null;
            }

            final ViewGroup layout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.activity_welcome_steps, container, false);
            TextView title = (TextView) layout.findViewById(R.id.welcome_title);
            TextView description = (TextView) layout.findViewById(R.id.welcome_description);
            TextView skipTV = (TextView) layout.findViewById(R.id.welcome_skip_tv);
            Button button = (Button) layout.findViewById(R.id.welcome_button);
            ImageView image = (ImageView) layout.findViewById(R.id.welcome_image);

            int mainAppColor = UI.getMainAppColor();

            title.setText(screens.get(position).titleText);
            description.setText(screens.get(position).descriptionText);
            button.setText(screens.get(position).buttonText);
            image.setImageResource(screens.get(position).image);
            image.setColorFilter(mainAppColor);

            // The cast works because WelcomeActivity implements OnClickListener, so both taps
            // reach onClick.
            View.OnClickListener viewOnClickListener = (View.OnClickListener) context;
            skipTV.setOnClickListener(viewOnClickListener);
            button.setOnClickListener(viewOnClickListener);

            LinearLayout progressHolder = (LinearLayout) layout.findViewById(R.id.welcome_pager_progress);
            // Adds one dot per remaining screen, using the black drawable at the current position;
            // for example, with three screens on page 1 the dots are white, black, white.
            for (int i = 0; i < screens.size(); i++) {
                ImageView dot = new ImageView(context);
                if (position == i) {
                    dot.setImageResource(R.drawable.ic_progress_black);
                } else {
                    dot.setImageResource(R.drawable.ic_progress_white);
                }
                dot.setColorFilter(mainAppColor);
                progressHolder.addView(dot);
            }
            // INVISIBLE rather than GONE keeps the skip view's space, so the layout stays the same
            // on the last page.
            if (position == (screens.size() - 1)) {
                skipTV.setVisibility(View.INVISIBLE);
            }

            //apply brandings
            button.setBackgroundColor(UI.getMainAppColor());
            title.setTextColor(UI.getMainAppColor());
            description.setTextColor(UI.getMainAppColor());

            // The page view itself is returned as the key object, which isViewFromObject matches
            // by identity.
            container.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }

        @Override
        public int getCount() {
            return screens.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager rebuild every page after notifyDataSetChanged, so
            // removed screens disappear and the dot counts update.
            return POSITION_NONE;
        }
    }

    /**
     * Returns the index of the first screen with a matching identifier, or -1 if there is none.
     */
    private int getPositionOfScreen(String screen) {
        for (int i=0; i<screens.size(); i++) {
            if (screens.get(i).identifier.equalsIgnoreCase(screen)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes only the first match and then notifies the adapter if it already exists.
     */
    private void removeFromScreenList(String screen) {
        final Iterator<WelcomeScreen> iterator = screens.iterator();
        while (iterator.hasNext()) {
            final WelcomeScreen next = iterator.next();
            if (next.identifier.equalsIgnoreCase(screen)) {
                iterator.remove();
                break;
            }
        }
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Looks for the fine-location entry; if it was granted, removes that page's view and its
        // screen, and it stops after the first such entry either way.
        for (int i=0; i<=permissions.length-1; i++) {
            if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    int p = getPositionOfScreen(LOCATION_SCREEN);
                    if (p >= 0) {
                        viewPager.removeViewAt(p);
                    }
                    removeFromScreenList(LOCATION_SCREEN);
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The pager advances after 500 ms whatever the result is, but the screen is only marked
        // viewed when the result is RESULT_OK.
        if (requestCode == PUSH_NOTIF_SUBS_CODE) {
            // Advance to the next page after a short delay
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                }
            }, 500);

            if (resultCode == RESULT_OK) {
                Prefs.setPref(ALREADY_VIEWED_NOTIFIC, true);
            }
        } else if (requestCode == REGFORM_REQUEST_CODE && Regform.regformHasBeenSubmitted()) {
            removeFromScreenList(REGFORM_SCREEN);

            // Advance to the next page after a short delay
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                }
            }, 500);
            Prefs.setPref(ALREADY_VIEWED_REGFORM, true);
        }
    }

    /**
     * Static, so other code can check onboarding status without an instance of this activity.
     */
    public static boolean hasCompletedOnboarding(){
        return Prefs.getBoolean(Prefs.KEYS.COMPLETED_ONBOARDING, false);
    }

    protected void setHasCompletedOnboarding() {
        Prefs.setPref(Prefs.KEYS.COMPLETED_ONBOARDING, true, true);
    }

    /**
     * Holds resource ids for one page, its identifier and the action run by its button.
     */
    private class WelcomeScreen {
        final Integer titleText;
        final Integer descriptionText;
        final Integer buttonText;
        final Integer image;
        final Runnable runnable;
        final String identifier;

        WelcomeScreen(String identifier, Integer titleText, Integer descriptionText, Integer buttonText, Integer image, Runnable runnable) {
            this.titleText = titleText;
            this.identifier = identifier;
            this.descriptionText = descriptionText;
            this.buttonText = buttonText;
            this.image = image;
            this.runnable = runnable;
        }
    }
}
