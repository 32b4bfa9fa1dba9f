/*
 * Finds the nodes whose trigger radius covers the user's last known location and publishes them in
 * a shared static list for other screens to read. A caller stores a location with
 * setLastKnownUserLocation, then calls start with a callback. onHandleIntent loads candidate nodes
 * inside a box around that location from the database and keeps those whose own radius reaches the
 * user. Unless the callback action is 1, it then sends a Message back through the passed
 * Messenger. getCount, getCategoryNodeWithTriggeringNodes and updateTheToolbarIcon read the list
 * for display, and the distance helpers use a flat-earth approximation.
 */
package com.dalvavan.android.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvavan.android.R;
import com.dalvavan.android.database.BarzDbAdapter;
import com.dalvavan.android.node.CategoryNode;
import com.dalvavan.android.node.Node;
import com.dalvavan.android.node.NodeCache;
import com.dalvavan.android.node.NodeKeys;
import com.dalvavan.android.util.L;
import com.dalvavan.android.util.Prefs;
import com.dalvavan.android.util.Sort;
import com.dalvavan.android.util.UI.UI;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;

public class TriggeringService extends BaseService {
    /**
     * Marks a node whose distance has not been computed or could not be parsed. triggersAt
     * recomputes the distance when it sees this value. Double.MIN_VALUE is the smallest positive
     * double, not a negative number.
     */
    public static final double INVALID_DISTANCE_FROM_USER = Double.MIN_VALUE;
    /**
     * Radius value meaning the node never triggers. Both radius-taking triggersAt forms return
     * false on it before doing any distance work.
     */
    public static final int DO_NOT_TRIGGER_RADIUS = -1;
    /**
     * Radius string, 20,000,000 m or 20,000 km, that the query matches by exact text, so such
     * nodes are loaded wherever they are.
     */
    private static final String UNLIMITED_TRIGGERING_DISTANCE = "20000000";
    /**
     * Together with MIN_TIME_MS (15 s), this is passed to every requestLocationUpdates call in
     * addLocationListener.
     */
    private static final int MIN_DISTANCE_METERS = 5;
    /**
     * Half-width of the query box. A node beyond about 30 km is loaded only if it carries
     * UNLIMITED_TRIGGERING_DISTANCE.
     */
    private static final int MAX_TRIGGERING_DISTANCE_METERS = 30000;
    private static final int MIN_TIME_MS = 1000 * 15;
    private static final String CONFIG_KM = "km";
    /**
     * Shared list, replaced whole (never changed in place) on every onHandleIntent, so readers see
     * one list throughout; readers such as getCount see it empty while a rebuild runs.
     */
    private static volatile ArrayList<Node> triggeringNodes = new ArrayList<>();
    /**
     * Provider names, with duplicates ignored by addLocationProvider. No method here uses the list
     * beyond keeping and counting it.
     */
    private static ArrayList<String> locationProviders = new ArrayList<>();

    /**
     * Only stored and returned here; callers decide when to set and read it.
     */
    private static boolean forceTriggeringNodeCalc = false;
    private static Location lastKnownUserLocation;
    /**
     * Toolbar navigation icon captured on the first updateTheToolbarIcon call. It serves as the
     * base for the badge and as the icon restored when the count is zero.
     */
    private static Drawable originalNavIcon;

    @Override
    protected synchronized void onHandleIntent(Intent intent) {
        // Empties the list before anything else, so readers see zero while a rebuild runs, and the
        // list stays empty when there is no location.
        triggeringNodes = new ArrayList<>();

        if (null == lastKnownUserLocation) {
            stopSelf();
            return;
        }

        triggeringNodes = getTriggeringNodes(this, lastKnownUserLocation);
        L.p("In TriggeringService, count is " + triggeringNodes.size());

        Bundle resultBundle = new Bundle();
        // Action 1 is also the default when the extra is absent; in that case the list is rebuilt
        // but no reply is sent.
        int callbackAction = intent.getIntExtra("PARAM_CALLBACK_ACTION", 1);
        if (1 == callbackAction) {
            stopSelf();
            return;
        }
        resultBundle.putInt("RESULT_CALLBACK_ACTION", callbackAction);
        Message message = Message.obtain();
        // The receiving Handler.Callback gets arg1 0 and the echoed action under
        // RESULT_CALLBACK_ACTION.
        message.arg1 = 0;
        message.setData(resultBundle);
        try {
            // Fails if no messenger was passed; this service should not be started without one.
            Messenger messenger = intent.getParcelableExtra("PARAM_MESSENGER");
            messenger.send(message);
        } catch (RemoteException e) {
            L.p("In TriggeringService's onHandleIntent RemoteException");
        }
        stopSelf();
    }

    public static void addLocationProvider(String locationProvider) {
        if (!locationProviders.contains(locationProvider)) {
            locationProviders.add(locationProvider);
        }
    }

    public static void removeLocationProvider(String locationProvider) {
        locationProviders.remove(locationProvider);
    }

    public static int getLocationProviderCount() {
        return locationProviders.size();
    }

    /**
     * Static synchronized methods lock the class object, whereas onHandleIntent locks the service
     * instance, so they do not wait on each other.
     */
    public static synchronized boolean shouldForceTriggeringNodeCalc() {
        return forceTriggeringNodeCalc;
    }

    public static synchronized void setForceTriggeringNodeCalc(boolean forceCalculation) {
        forceTriggeringNodeCalc = forceCalculation;
    }

    public static synchronized Location getLastKnownUserLocation() {
        return lastKnownUserLocation;
    }

    public static synchronized void setLastKnownUserLocation(Location lastUserLocation) {
        lastKnownUserLocation = lastUserLocation;
    }

    /**
     * Reads whichever list is current, so it returns 0 while onHandleIntent is rebuilding.
     */
    public static int getCount() {
        return triggeringNodes.size();
    }

    /**
     * Wraps the current list in a non-persisted category titled with the nearby-locations string.
     * Its contents are the node ids joined by "|", so ids 4 and 9 give "4|9". The category is
     * sorted by distance by default and has ads turned off.
     */
    public static CategoryNode getCategoryNodeWithTriggeringNodes(Context context) {
        CategoryNode categoryNode = new CategoryNode();
        categoryNode.setValue(NodeKeys.NODE_KEY.TITLE, context.getString(R.string.nearby_locations));

        String nodeIdsWithPipe = "";
        for (Node node : triggeringNodes) {
            nodeIdsWithPipe += node.getNodeId() + "|";
        }
        // Drops the trailing pipe; an empty list gives "".
        String nodesAsContents = nodeIdsWithPipe.isEmpty() ? "" : nodeIdsWithPipe.substring(0, nodeIdsWithPipe.length() - 1);
        categoryNode.setValue(NodeKeys.NODE_KEY.CONTENTS, nodesAsContents);
        categoryNode.setValue(NodeKeys.NODE_KEY.SORT_DEFAULT_DISPLAY, Sort.SORT_ORDER.DISTANCE.getJsonKey());
        categoryNode.setAllowAds(false);
        return categoryNode;
    }

    /**
     * Registers the listener with the GPS, network and passive providers, each in its own try, so
     * a missing permission or an absent provider only skips that one. The cast throws
     * ClassCastException if the listener is not a Context.
     */
    public static void addLocationListener(LocationListener listener) {

        // The listener is expected to also be a Context.
        LocationManager locationManager = (LocationManager) ((Context) listener).getSystemService(Context.LOCATION_SERVICE);
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_METERS, listener);
        } catch (SecurityException e) {
            L.p("Permission for location with GPS_PROVIDER not granted!");
        } catch (IllegalArgumentException e) {
            L.p("IllegalArgumentException while adding GPS_PROVIDER listeners!");
        }

        try {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_METERS, listener);
        } catch (SecurityException e) {
            L.p("Permission for location with NETWORK_PROVIDER not granted!");
        } catch (IllegalArgumentException e) {
            L.p("IllegalArgumentException while adding NETWORK_PROVIDER listeners!");
        }

        try {
            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_METERS, listener);
        } catch (SecurityException e) {
            L.p("Permission for location with PASSIVE_PROVIDER not granted!");
        } catch (IllegalArgumentException e) {
            L.p("IllegalArgumentException while adding PASSIVE_PROVIDER listeners!");
        }
    }

    public static void removeLocationListener(LocationListener listener) {

        // The listener is expected to also be a Context.
        LocationManager locationManager = (LocationManager) ((Context) listener).getSystemService(Context.LOCATION_SERVICE);
        try {
            // One removeUpdates call drops the listener from all providers it was registered with.
            locationManager.removeUpdates(listener);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Flat-earth approximation in miles, converted to km. 69.1 miles per degree; longitude is
     * scaled by cos(lat), with 57.3 close to degrees per radian. Example: 0.1° of latitude gives
     * 6.91 mi, about 11.1 km.
     */
    public static double kmDistanceBetween(Location location1, double latitude2, double longitude2) {
        // A float literal widened to double, so it carries float precision rather than exactly
        // 1.609344.
        double kilometersPerMile = 1.609344f;
        double latitude1 = location1.getLatitude();
        double longitude1 = location1.getLongitude();
        double latitudeDelta = (latitude1 - latitude2) * 69.1; // 69.1 is ~ the miles distance for 1* of lat/lng, approximately.
        // The cosine uses the second point's latitude, so swapping the two points gives slightly
        // different results away from the equator.
        double longitudeDelta = (longitude1 - longitude2) * 69.1 * Math.cos(latitude2 / 57.3);
        return kilometersPerMile * (Math.sqrt(latitudeDelta * latitudeDelta + longitudeDelta * longitudeDelta));
    }

    /**
     * Any failure while parsing the node's latitude or longitude, or a null location, returns
     * INVALID_DISTANCE_FROM_USER instead of throwing.
     */
    public static double kmDistanceBetween(Location location1, Node node2) {
        try {
            double nodeLatitude = Double.valueOf(node2.getValue(NodeKeys.NODE_KEY.LATITUDE));
            double nodeLongitude = Double.valueOf(node2.getValue(NodeKeys.NODE_KEY.LONGITUDE));
            return kmDistanceBetween(location1, nodeLatitude, nodeLongitude);
        } catch (Exception e) {
            return INVALID_DISTANCE_FROM_USER;
        }
    }

    public static void updateTheToolbarIcon(Context context) {
        // The context must be an AppCompatActivity whose layout has R.id.toolbar.
        Toolbar toolbar = (Toolbar) ((AppCompatActivity) context).findViewById(R.id.toolbar);

        if (null == originalNavIcon) {
            originalNavIcon = toolbar.getNavigationIcon();
            // The tint is applied only once, on API 21 and later, to the shared icon captured
            // here.
            if (null != originalNavIcon && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                originalNavIcon.setTint(UI.getMainAppColor());
            }
        }
        // With no navigation icon there is nothing to badge, so the toolbar is left unchanged.
        if (null == originalNavIcon) {
            return;
        }

        FrameLayout frameLayout = (FrameLayout) FrameLayout.inflate(context, R.layout.nav_drawer_triggering_button, null);
        ImageView imageView = (ImageView) frameLayout.findViewById(R.id.navigation_drawer_triggering_button);
        TextView textView = (TextView) frameLayout.findViewById(R.id.navigation_drawer_triggering_count);

        imageView.setImageDrawable(originalNavIcon);
        int triggeringCount = getCount();
        if (triggeringCount > 0) {
            textView.setText(String.valueOf(triggeringCount));
            // Counts of 100 or more get 8sp text so three digits fit inside the icon.
            if (triggeringCount >= 100) {
                textView.setTextSize(8);
                textView.invalidate();
            }
            textView.setVisibility(View.VISIBLE);
            // Lay the detached view out manually so its drawing cache can be turned into a bitmap:
            frameLayout.setDrawingCacheEnabled(true);
            // The inflated view is never attached, so it is measured as a square using the icon's
            // intrinsic width for both sides, then laid out by hand.
            frameLayout.measure(View.MeasureSpec.makeMeasureSpec(originalNavIcon.getIntrinsicWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(originalNavIcon.getIntrinsicWidth(), View.MeasureSpec.EXACTLY));
            frameLayout.layout(0, 0, frameLayout.getMeasuredWidth(), frameLayout.getMeasuredHeight());
            frameLayout.buildDrawingCache();
            // Copies the drawing cache into its own bitmap before the cache is disabled below.
            Bitmap bitmap = Bitmap.createBitmap(frameLayout.getDrawingCache());
            toolbar.setNavigationIcon(new BitmapDrawable(context.getResources(), bitmap));
            frameLayout.setDrawingCacheEnabled(false);
        } else {
            toolbar.setNavigationIcon(originalNavIcon);
        }
    }

    /**
     * new Handler(callback) binds to the calling thread's Looper, so this must be called from a
     * thread that has one, such as the main thread.
     */
    public static void start(Context context, Handler.Callback callback, int callbackAction) {
        Intent intent = new Intent(context, TriggeringService.class);
        intent.putExtra("PARAM_MESSENGER", new Messenger(new Handler(callback)));
        intent.putExtra("PARAM_CALLBACK_ACTION", callbackAction);
        context.startService(intent);
    }

    /**
     * Converts the radius from meters to km, for example 500 becomes 0.5, and triggers when the
     * distance is at or below it. The distance is computed once and cached on the node, so later
     * calls with a different userLocation reuse the first result.
     */
    public static boolean triggersAt(Node nodeToCheck, Location userLocation, int distanceMeters) {

        if (DO_NOT_TRIGGER_RADIUS == distanceMeters) {
            return false;
        }

        double maxTriggerRadiusKm = distanceMeters / 1000d;

        if (nodeToCheck.getDistanceKmFromUser() == INVALID_DISTANCE_FROM_USER) {
            double distanceBetween = kmDistanceBetween(userLocation, Double.parseDouble(nodeToCheck.getValue(NodeKeys.NODE_KEY.LATITUDE)), Double.parseDouble(nodeToCheck.getValue(NodeKeys.NODE_KEY.LONGITUDE)));
            nodeToCheck.setDistanceKmFromUser(distanceBetween);
        }

        if (nodeToCheck.getDistanceKmFromUser() <= maxTriggerRadiusKm) {
            return true;
        }
        return false;
    }

    public static boolean triggersAt(Node nodeToCheck, Location userLocation) {
        // Integer.valueOf throws NumberFormatException on an empty or non-numeric radius. The
        // query excludes empty radii only for nodes inside the box.
        int distanceMeters = Integer.valueOf(nodeToCheck.getValue(NodeKeys.NODE_KEY.TRIGGER_RADIUS));
        return triggersAt(nodeToCheck, userLocation, distanceMeters);
    }

    /**
     * Uses lastKnownUserLocation and neither reads nor caches a node distance, and returns false
     * before any location is known.
     */
    public static boolean triggersAt(String nodeLatitudeString, String nodeLongitudeString, String nodeTriggerRadiusMetersInput) {
        Location userLocation = lastKnownUserLocation;
        if (null == userLocation) {
            return false;
        }

        Location nodeLocation = new Location("");
        nodeLocation.setLatitude(Double.parseDouble(nodeLatitudeString));
        nodeLocation.setLongitude(Double.parseDouble(nodeLongitudeString));
        int maxTriggerRadiusMeters = Integer.valueOf(nodeTriggerRadiusMetersInput);
        if (DO_NOT_TRIGGER_RADIUS == maxTriggerRadiusMeters) {
            return false;
        }
        double maxTriggerRadiusKm = maxTriggerRadiusMeters / 1000d;

        // The node is the first point here, so the cosine uses the user's latitude, unlike the
        // Node form of triggersAt.
        double distanceBetween = kmDistanceBetween(nodeLocation, userLocation.getLatitude(), userLocation.getLongitude());
        if (distanceBetween <= maxTriggerRadiusKm) {
            return true;
        }
        return false;
    }

    /**
     * With the km unit, a distance under 1 km is shown as rounded meters (0.4567 becomes 457).
     * Above 10 km it is rounded to whole km (12.6 becomes 13), and in between up to two decimals
     * are kept (3.456 becomes 3.46). With miles, up to two decimals are shown below 50 and whole
     * miles from 50 up.
     */
    public static String getDistanceInUserFriendlyString(Context context, Node node) {
        String distanceString;
        double kmDistance = kmDistanceBetween(lastKnownUserLocation, node);
        // The unit setting defaults to km; any other stored value selects miles.
        if (Prefs.getString(ConfigDumpService.CMS_CONFIG.DISTANCE_UNIT.backendName(), CONFIG_KM).equalsIgnoreCase(CONFIG_KM)) {
            if (kmDistance < 1) {
                double meterDistance = kmDistance * 1000;
                meterDistance = Math.round(meterDistance);
                kmDistance = meterDistance;
                distanceString = context.getString(R.string.distance_meters, new DecimalFormat("#.##").format(kmDistance));
            } else if (kmDistance > 10) {
                kmDistance = Math.round(kmDistance);

                distanceString = context.getString(R.string.distance_km, new DecimalFormat("#.##").format(kmDistance));
            } else {
                distanceString = context.getString(R.string.distance_km, new DecimalFormat("#.##").format(kmDistance));
            }
        } else {
            // Roughly the number of miles in one km.
            double mileDistance = kmDistance * 0.621271014213562;
            if (mileDistance < 50) {
                distanceString = context.getString(R.string.distance_miles, new DecimalFormat("#.##").format(mileDistance));
            } else {
                distanceString = context.getString(R.string.distance_miles, new DecimalFormat("#").format(mileDistance));
            }
        }
        return distanceString;
    }

    private static ArrayList<Node> getTriggeringNodes(Context context, Location userLocation) {
        double latitude = userLocation.getLatitude();
        double longitude = userLocation.getLongitude();

        // Finds candidates with a cheap latitude/longitude box in SQL, then keeps only the nodes
        // whose own radius reaches the user.
        int triggerRadiusMeters = MAX_TRIGGERING_DISTANCE_METERS;

        // Approximate length of one degree at this latitude; the values are in meters.
        double latitudeRadians = Math.toRadians(latitude);
        // At latitude 0 this gives 111132.954 − 559.822 + 1.175 = 110574.307 m per degree. A
        // 30,000 m radius is therefore about 0.2713° of latitude and, with cos 0 = 1, about
        // 0.2700° of longitude.
        double metersPerLatitudeDegree = 111132.954 - 559.822 * Math.cos(2 * latitudeRadians) + 1.175 * Math.cos(2 * 2 * latitudeRadians);
        double metersPerLongitudeDegree = Math.cos(latitudeRadians) * 111132.954;

        double latitudeShift = (1 / metersPerLatitudeDegree) * triggerRadiusMeters;
        double longitudeShift = (1 / metersPerLongitudeDegree) * triggerRadiusMeters;

        double lowestLatitude = latitude - latitudeShift;
        double highestLatitude = latitude + latitudeShift;
        double lowestLongitude = longitude - longitudeShift;
        double highestLongitude = longitude + longitudeShift;

        // Coordinates are cast to REAL because they are compared as numbers. The query selects
        // rows inside the box that have a non-empty radius, or any row whose radius is exactly the
        // unlimited string.
        String queryForTriggeringNodes =
                "SELECT * " +
                        "FROM nodes " +
                        "WHERE (" + "CAST(" + NodeKeys.NODE_KEY.LATITUDE.getKey() + " AS REAL) " + ">= " + Math.min(lowestLatitude, highestLatitude) + " AND " + "CAST(" + NodeKeys.NODE_KEY.LATITUDE.getKey() + " AS REAL) " + "<= " + Math.max(lowestLatitude, highestLatitude) + " " + "AND " + "CAST(" + NodeKeys.NODE_KEY.LONGITUDE.getKey() + " AS REAL) " + ">= " + Math.min(lowestLongitude, highestLongitude) + " AND " + "CAST(" + NodeKeys.NODE_KEY.LONGITUDE.getKey() + " AS REAL) " + "<= " + Math.max(lowestLongitude, highestLongitude) + " " + "AND " + NodeKeys.NODE_KEY.TRIGGER_RADIUS.getKey() + " != '')" + " OR " + "(" + NodeKeys.NODE_KEY.TRIGGER_RADIUS.getKey() + " == " + "'" + UNLIMITED_TRIGGERING_DISTANCE + "'" + ")";

        L.p("In getTriggeringNodes(), about to execute: " + queryForTriggeringNodes);

        ArrayList<Node> possibleTriggeringNodes = BarzDbAdapter.getNodesViaSql(context, queryForTriggeringNodes);

        // Every candidate is cached, including the ones dropped by the filter below.
        for (Node node : possibleTriggeringNodes) {
            NodeCache.saveNode(context, node);
        }

        // An event has a row per occurrence; each node counts once.
        ArrayList<Integer> nodeIds = new ArrayList<>();
        // Iterator.remove deletes during the loop without a ConcurrentModificationException. The
        // first row seen for each id is kept and later rows with that id are dropped.
        Iterator<Node> nodeIterator = possibleTriggeringNodes.iterator();
        while (nodeIterator.hasNext()) {
            Node node = nodeIterator.next();
            if (!triggersAt(node, userLocation) || nodeIds.contains(node.getNodeId())) {
                nodeIterator.remove();
            } else {
                nodeIds.add(node.getNodeId());
            }
        }

        return possibleTriggeringNodes;
    }
}
