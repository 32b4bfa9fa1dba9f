/*
 * Builds Runnables that launch another app or an in-app screen for an item held in a Node: email,
 * sharing, audio and video playback, calendar, social pages, web links, the dialer and maps, plus
 * a chooser for picking or capturing media. Most factories read one Node value when called and
 * return null if it is empty, so callers must check for null. When runOnUi is true the context is
 * cast to an Activity and the Runnable is run on its UI thread before being returned, so the
 * context must then be an Activity and the returned Runnable has already run or been queued. Many
 * actions also log an Analytics event.
 */
package com.dalvavan.android.util;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.dalvavan.android.R;
import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.node.HelperNodes;
import com.dalvavan.android.node.Node;
import com.dalvavan.android.node.NodeKeys;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.util.analytics.Analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Semi-generic common Intent creators
 *
 * TODO: We need to find a better name for this class
 *
 */
public class Intents {

    /**
     * Default filter for getSelectFileOrImageIntent; with it the photo camera apps can be offered
     * as well.
     */
    public static final String FILE_TYPE_IMAGE = "image/*";
    /**
     * Filter that makes the picker offer video capture instead of photo capture.
     */
    public static final String FILE_TYPE_VIDEO = "video/*";

    /**
     * Returns null without an EMAIL value. The address is read once here, so the Runnable keeps
     * that captured string even if the Node changes later.
     */
    public static Runnable getEmailRunnable(final Context context, final Node n, boolean runOnUi) {
        final String email = n.getValue(NodeKeys.NODE_KEY.EMAIL);
        if (Strings.isEmpty(email)) {
            return null;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                // The address is the mailto URI's scheme-specific part and is also passed as
                // EXTRA_EMAIL; createChooser shows the chooser even when only one mail app
                // matches.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", email, null));
                emailIntent.putExtra(Intent.EXTRA_EMAIL, email);
                context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.email_chooser_title)));
                Analytics.logEvent(context, Analytics.EVENTS.EMAIL, n.getLogString());
            }
        };
        // runOnUiThread runs the Runnable at once when already on the UI thread and otherwise
        // queues it; either way the same instance is returned, and running it again starts a
        // second chooser.
        if (runOnUi) {
            ((Activity)context).runOnUiThread(runnable);
        }
        return runnable;
    }

    /**
     * Requires SHARING_URL and builds the shared text from it: for title Menu and url u the text
     * becomes Menu - u, and Menu is also passed as the subject.
     */
    public static Runnable getShareNodeRunnable(Context context, Node n, boolean runOnUi) {
        String shareUrl = n.getValue(NodeKeys.NODE_KEY.SHARING_URL);
        if (Strings.isEmpty(shareUrl)) {
            return null;
        }
        // Prepend the title, if any, to the shared text.
        String title = n.getValue(NodeKeys.NODE_KEY.TITLE);
        shareUrl = Strings.isEmpty(title) ? shareUrl : title + " - " + shareUrl;
        return getShareTextRunnable(context, title, shareUrl, runOnUi);
    }
    /**
     * Returns null for empty text. Unlike the other factories, runOnUi here casts the context to
     * AppCompatActivity.
     */
    public static Runnable getShareTextRunnable(final Context context, final String title, final String text, boolean runOnUi) {
        if (Strings.isEmpty(text)) {
            return null;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                if (Strings.isNotEmpty(title)) {
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                }
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_chooser_title)));
            }
        };
        if (runOnUi) {
            ((AppCompatActivity)context).runOnUiThread(runnable);
        }
        return runnable;
    }

    /**
     * The stream URL is built at creation time from the content bucket base, a slash and the
     * node's AUDIO filename; there is no empty check and no runOnUi option, so the caller decides
     * when to run it.
     */
    public static Runnable getPlayAudioRunnable(final Context context, final Node n) {
        final String audioFilename = n.getValue(NodeKeys.NODE_KEY.AUDIO);
        final String audioUrl = Server.getContentBucketUrl(context) + "/" + audioFilename;
        return new Runnable() {
            @Override
            public void run() {
                Intent audioIntent = new Intent();
                audioIntent.setAction(Intent.ACTION_VIEW);
                audioIntent.setDataAndType(Uri.parse(audioUrl), "audio/*");
                L.p("Attempting to play video: " + audioUrl);
                context.startActivity(Intent.createChooser(audioIntent, context.getString(R.string.play_audio_chooser_title)));
                // The event records the filename after the node's log string and is logged only
                // after the chooser has been started.
                Analytics.logEvent(context, Analytics.EVENTS.AUDIO, n.getLogString() + ": " + audioFilename);
            }
        };
    }

    public static Runnable getPlayVideoRunnable(final Context context, final Node n) {
        final String videoFilename = n.getValue(NodeKeys.NODE_KEY.VIDEO);
        final String videoUrl = Server.getContentBucketUrl(context) + "/" + videoFilename;
        return new Runnable() {
            @Override
            public void run() {
                Intent videoIntent = new Intent();
                videoIntent.setAction(Intent.ACTION_VIEW);
                videoIntent.setDataAndType(Uri.parse(videoUrl), "video/*");
                L.p("Attempting to play video: " + videoUrl);
                context.startActivity(Intent.createChooser(videoIntent, context.getString(R.string.play_video_chooser_title)));
                Analytics.logEvent(context, Analytics.EVENTS.VIDEO, n.getLogString() + ": " + videoFilename);
            }
        };
    }

    /**
     * Defers Dates.addEventToCalendar until run; nothing is read from the node before then.
     */
    public static Runnable getAddToCalendarRunnable(final Context context, final Node eventNode) {
        return new Runnable() {
            @Override
            public void run() {
                Dates.addEventToCalendar(context, eventNode);
            }
        };
    }
    /**
     * TWITTER_ID is read now but the page URL is resolved inside run through getTwitterUrl; there
     * is no empty check, so an id yielding neither a handle nor a url opens an empty URL.
     */
    public static Runnable getOpenInTwitterRunnable(final Context context, final Node twitterNode, boolean runOnUi) {
        final String twitterId = twitterNode.getValue(NodeKeys.NODE_KEY.TWITTER_ID);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The event is logged before startActivity, so it is recorded even if starting the
                // activity then fails.
                Analytics.logEvent(context, Analytics.EVENTS.TWITTER, twitterNode.getLogString());

                Intent twitterIntent = new Intent(Intent.ACTION_VIEW);
                twitterIntent.setData(Uri.parse(getTwitterUrl(twitterId)));
                context.startActivity(twitterIntent);
            }
        };
        if (runOnUi) {
            ((Activity)context).runOnUiThread(runnable);
        }
        return runnable;
    }

    /**
     * The page of a twitter reference. A handle together with a list wins over an explicit
     * twitterurl; a handle alone also overrides it. Only without a handle is twitterurl used, and
     * if it is absent as well the url is an empty string.
     */
    public static String getTwitterUrl(String twitterId) {
        // The map from getTwitterParts is checked only for the presence of these three keys.
        final HashMap<String, String> twitterParts = HelperNodes.TwitterFeedNode.getTwitterParts(twitterId);
        final boolean hasHandle = twitterParts.containsKey("twitterhandle");
        final boolean hasList = twitterParts.containsKey("twitterlist");
        final boolean hasUrl = twitterParts.containsKey("twitterurl");
        final String twitterHandle = hasHandle ? twitterParts.get("twitterhandle") : "";
        final String twitterList = hasList ? twitterParts.get("twitterlist") : "";
        String url = hasUrl ? twitterParts.get("twitterurl") : "";
        // Handle a with list b gives the handle page path followed by /lists/b; a list without a
        // handle is ignored and the url entry, or an empty string, is returned.
        if (hasHandle && hasList) {
            url = "https://twitter.com/" + twitterHandle + "/lists/" + twitterList;
        } else if (hasHandle) {
            url = "https://twitter.com/" + twitterHandle;
        }
        return url;
    }

    public static Runnable getOpenInFacebookRunnable(final Context context, final Node fbNode, boolean runOnUi) {
        // FACEBOOK_PAGE defaults to an empty string, so a missing value also returns null.
        final String fbUrl = fbNode.getValue(NodeKeys.NODE_KEY.FACEBOOK_PAGE, "");
        if (Strings.isEmpty(fbUrl)) {
            return null;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String url = fbUrl.toLowerCase();
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "http://" + url;
                }

                Analytics.logEvent(context, Analytics.EVENTS.FB, fbNode.getLogString());
                // The page opens inside the app rather than in an external browser.
                BaseActivity.startWithUrl(context, url, null);
            }
        };
        if (runOnUi) {
            ((Activity)context).runOnUiThread(runnable);
        }
        return runnable;
    }

    public static Runnable getOpenInInstagramRunnable(final Context context, final Node instagramNode, boolean runOnUi) {
        String instagramId = instagramNode.getValue(NodeKeys.NODE_KEY.INSTAGRAM_ID);
        if (Strings.isEmpty(instagramId)) {
            return null;
        }
        // A value that already contains instagram.com is used as is; a bare id is appended to the
        // instagram.com/_u/ path.
        final String instagramUrl =
                instagramId.contains("instagram.com") ? instagramId :
                "http://instagram.com/_u/" + instagramId;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Analytics.logEvent(context, Analytics.EVENTS.INSTAGRAM, instagramNode.getLogString());
                try {
                    // getApplicationInfo throws NameNotFoundException when the Instagram app is
                    // not installed; a disabled app is sent to the same fallback by throwing it
                    // here.
                    if (!context.getPackageManager().getApplicationInfo("com.instagram.android", 0).enabled) {
                        throw new PackageManager.NameNotFoundException();
                    }
                    Uri uri = Uri.parse(instagramUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // A plain VIEW intent, so the system may hand the URL to the Instagram app.
                    context.startActivity(intent);
                } catch (PackageManager.NameNotFoundException e) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(instagramUrl));
                    // The fallback uses the same URL but forces a browser chooser.
                    context.startActivity(Intent.createChooser(intent, context.getString(R.string.show_in_browser_chooser_title)));
                }
            }
        };
        if (runOnUi) {
            ((Activity)context).runOnUiThread(runnable);
        }
        return runnable;
    }

    public static Runnable getOpenInYelpRunnable(final Context context, final Node yelpNode, boolean runOnUi) {
        // The YELP_ID value is parsed directly as the URI, so it has to be a full URL to open
        // anything.
        final String yelpUrl = yelpNode.getValue(NodeKeys.NODE_KEY.YELP_ID);
        if (Strings.isEmpty(yelpUrl)) {
            return null;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Analytics.logEvent(context, Analytics.EVENTS.YELP, yelpNode.getLogString());
                Intent yelpIntent = new Intent(Intent.ACTION_VIEW);
                yelpIntent.setData(Uri.parse(yelpUrl));
                context.startActivity(yelpIntent);
            }
        };
        if (runOnUi) {
            ((Activity)context).runOnUiThread(runnable);
        }
        return runnable;
    }
    /**
     * Reads the node's URL and logs it as a WEB event with the node's log string.
     */
    public static Runnable openUrlRunnable(final Context context, final Node n, boolean runOnUi) {
        final String url = n.getValue(NodeKeys.NODE_KEY.URL);
        if (Strings.isEmpty(url)) {
            return null;
        }
        return openUrlRunnable(context, url, Analytics.EVENTS.WEB, n.getLogString(), runOnUi);
    }
    /**
     * Convenience overload that never forces the external browser.
     */
    public static Runnable openUrlRunnable(final Context context, final String url, final Analytics.EVENTS logAsEvent, final String logAsEventString, boolean runOnUi) {
        return openUrlRunnable(context, url, logAsEvent, logAsEventString, false, runOnUi);
    }
    /**
     * Returns null for an empty url. The Analytics event is logged only when both logAsEvent and
     * logAsEventString are set.
     */
    public static Runnable openUrlRunnable(final Context context, final String url, final Analytics.EVENTS logAsEvent, final String logAsEventString, final boolean forceBrowser, boolean runOnUi) {
        if (Strings.isEmpty(url)) {
            return null;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Only the external-browser branch uses this scheme-prefixed copy. The in-app
                // attempt and the in-app page both get the original url.
                String browserUrl = url;
                String lowerCaseUrl = url.toLowerCase();
                if (!lowerCaseUrl.startsWith("http://") && !lowerCaseUrl.startsWith("https://")) {
                    browserUrl = "http://" + url;
                }
                // An in-app handler gets the first chance; only when Misc.tryToOpenUrlInApp
                // returns false does the code choose between the external browser and the in-app
                // page.
                if (!Misc.tryToOpenUrlInApp(context, url)) {

                    // A config value of 1 selects the external browser; any other value, including
                    // the default 0, keeps the page in the app unless forceBrowser is set.
                    boolean openInBrowserOrApp = Prefs.getInt(ConfigDumpService.CMS_CONFIG.OPEN_IN_BROWSER_OR_APP, 0) == 1;
                    if (forceBrowser || openInBrowserOrApp) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(browserUrl));
                        context.startActivity(Intent.createChooser(intent, context.getString(R.string.show_in_browser_chooser_title)));
                    } else {
                        // The suffix check is case-insensitive, so a url ending in .PDF is also
                        // shown through the Google Drive embedded viewer.
                        if (url.toLowerCase().endsWith(".pdf")) {
                            String newUrl = "http://drive.google.com/viewerng/viewer?embedded=true&url=" + url;
                            BaseActivity.startWithUrl(context, newUrl, null);
                        } else {
                            BaseActivity.startWithUrl(context, url, null);
                        }
                    }
                }
                // Runs after whichever branch opened the url, including the in-app handler.
                if (logAsEvent != null && Strings.isNotEmpty(logAsEventString)) {
                    Analytics.logEvent(context, logAsEvent, logAsEventString);
                }
            }
        };
        if (runOnUi) {
            ((Activity)context).runOnUiThread(runnable);
        }
        return runnable;
    }
    /**
     * Returns null without a PHONE value.
     */
    public static Runnable getCallPhoneRunnable(final Context context, final Node np, boolean runOnUi) {
        final String phone = np.getValue(NodeKeys.NODE_KEY.PHONE);
        if (Strings.isEmpty(phone)) {
            return null;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                final Intent intent = new Intent(Intent.ACTION_DIAL);
                // Hyphens and spaces are removed, so 555-12 34 becomes tel:5551234. ACTION_DIAL
                // only fills in the dialer; it does not place the call.
                intent.setData(Uri.parse("tel:" + phone.replace("-", "").replace(" ", "")));
                Analytics.logEvent(context, Analytics.EVENTS.CALL, np.getLogString());
                // Any failure to start the dialer is swallowed, so the user sees nothing and the
                // event has already been logged.
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                }
            }
        };
        if (runOnUi) {
            ((Activity)context).runOnUiThread(runnable);
        }
        return runnable;
    }

    /**
     * A non-empty locationToShowRoute starts navigation in Google Maps; otherwise the node itself
     * is opened in the app through startWithNodeId. Each path logs its own event with the node's
     * log string.
     */
    public static Runnable showMapRunnable(final Context context, final Node n, final String locationToShowRoute, boolean runOnUi) {
        Runnable runnable;
        if (Strings.isNotEmpty(locationToShowRoute)) {
            runnable = new Runnable() {
                @Override
                public void run() {
                    Uri gmmIntentUri = Uri.parse("google.navigation:q=" + locationToShowRoute);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    // Limiting the intent to the Maps package makes a missing Maps app raise
                    // ActivityNotFoundException, which is turned into a toast.
                    mapIntent.setPackage("com.google.android.apps.maps");
                    Analytics.logEvent(context, Analytics.EVENTS.SHOW_DRIVING, n.getLogString());
                    try {
                        context.startActivity(mapIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(context, R.string.no_map_app_found, Toast.LENGTH_LONG).show();
                    }

                }
            };
        } else {
            runnable = new Runnable() {
                @Override
                public void run() {
                    Analytics.logEvent(context, Analytics.EVENTS.SHOW_MAP, n.getLogString());
                    BaseActivity.startWithNodeId(context, n.getNodeId(), true);
                }
            };
        }

        if (runOnUi) {
            ((Activity)context).runOnUiThread(runnable);
        }
        return runnable;
    }
    /**
     * A null activity is tolerated; the Runnable then does nothing.
     */
    public static Runnable getEndActivityRunnable(final Activity activity) {
        return new Runnable() {
            @Override
            public void run() {
                if (activity != null) {
                    activity.finish();
                }
            }
        };
    }
    /**
     * Uses the image filter, so the photo camera apps may be included.
     */
    public static Intent getSelectFileOrImageIntent(Fragment fragment, int requestCode) {
        return getSelectFileOrImageIntent(fragment, FILE_TYPE_IMAGE, requestCode);
    }

    /**
     * Collects package-targeted intents, starts a chooser for result on the fragment with
     * requestCode and returns it; when nothing resolves, nothing is started and null is returned.
     */
    public static Intent getSelectFileOrImageIntent(Fragment fragment, String fileTypeFilter, int requestCode) {
        final List<Intent> cameraIntents = new ArrayList<Intent>();
        if (FILE_TYPE_VIDEO.equalsIgnoreCase(fileTypeFilter)) {
            // The video capture intent is added untargeted and ahead of the gallery entries.
            final Intent captureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            cameraIntents.add(captureIntent);
        }
        final Intent galleryIntent = new Intent();
            // An empty or null filter leaves the type unset.
            if (Strings.isNotEmpty(fileTypeFilter)) {
                galleryIntent.setType(fileTypeFilter);
        }

        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        // Asks pickers for content already on the device.
        galleryIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        // Add the file pickers, then the photo camera apps if the camera permission is granted
        // and no video is asked for.
        List<Intent> allIntents = addIntentsToList(fragment.getContext(), cameraIntents, galleryIntent);
        if (!FILE_TYPE_VIDEO.equalsIgnoreCase(fileTypeFilter) && ActivityCompat.checkSelfPermission(fragment.getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            allIntents = addIntentsToList(fragment.getContext(), allIntents, captureIntent);
        }
        Intent chooserIntent = null;
        if (allIntents.size() > 0) {
            // The last collected intent becomes the chooser's main target and is removed so it is
            // not listed again among the initial intents; the order built above therefore decides
            // which app that is.
            chooserIntent = Intent.createChooser(allIntents.remove(allIntents.size() -1), fragment.getContext().getString(R.string.selectfileorcamera));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, allIntents.toArray(new Parcelable[]{}));
            fragment.startActivityForResult(chooserIntent, requestCode);
        }
        return chooserIntent;
    }

    /**
     * Appends to and returns the same list it is given, adding one copy of the intent per
     * ResolveInfo, each limited to that activity's package; an app with several matching
     * activities therefore appears more than once.
     */
    private static List<Intent> addIntentsToList(Context context, List<Intent> list, Intent intent) {
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resInfo) {
            String packageName = resolveInfo.activityInfo.packageName;
            Intent targetedIntent = new Intent(intent);
            targetedIntent.setPackage(packageName);

            list.add(targetedIntent);
        }
        return list;
    }
}
