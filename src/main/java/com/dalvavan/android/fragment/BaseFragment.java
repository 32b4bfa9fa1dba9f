/*
 * Base fragment that shows one Node's detail view inside a shared layout and adds menu actions
 * that depend on the node. The host must implement OnFragmentInteractionListener: onAttach stores
 * it, signals it and sends the node title, and onCreateView signals it again. The title is only
 * sent if the node is set before attach. The node is kept across recreation through the
 * saved-state bundle as a Serializable. The fragment passes itself to Node.getDetailView as click
 * listener, and onClick runs any Runnable found in a clicked view's tag.
 */
package com.dalvavan.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvavan.android.R;
import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.database.BarzDbAdapter;
import com.dalvavan.android.interfaces.OnFragmentInteractionListener;
import com.dalvavan.android.node.LinkNode;
import com.dalvavan.android.node.Node;
import com.dalvavan.android.node.NodeCache;
import com.dalvavan.android.node.NodeKeys.NODE_KEY;
import com.dalvavan.android.service.TriggeringService;
import com.dalvavan.android.util.Dates;
import com.dalvavan.android.util.Intents;
import com.dalvavan.android.util.Prefs;
import com.dalvavan.android.util.Strings;
import com.dalvavan.android.util.analytics.Analytics;


public class BaseFragment
        extends Fragment
        implements View.OnClickListener {

    public static boolean isShowingInterstitial = false;

    protected OnFragmentInteractionListener mListener;
    public static final String FRAGMENT_BUNDLE = "fragment_bundle";
    private static final String NODE_INSTANCE = "nodeinstance";
    protected Node node;
    protected Bundle bundle;
    public final String FRAGMENT_NAME = "Base";
    protected MenuItem openSearch;
    protected MenuItem showAddToCalendarItem = null;
    /**
     * Menu ids for items added in code. onOptionsItemSelected matches the stored MenuItem objects,
     * not these ids.
     */
    protected final int showAddToCalendarItemId = 1001;
    protected MenuItem shareMenuItem = null;
    protected MenuItem refreshNodeMenuItem = null;
    protected final int refreshNodeMenuItemId = 1003;
    private int dataStatus = 0;

    public BaseFragment() {
    }

    public void setNode(Node node) {
        this.node = node;
    }

    /**
     * Loads the node from the database on the calling thread using the activity as context. An id
     * of -1 sets the node to null.
     */
    public void setNode(int nodeId){
        setNode(BarzDbAdapter.getNode(getActivity(), nodeId));
    }

    public void setDataStatus(int dataStatus) {
        this.dataStatus = dataStatus;
    }

    public int getDataStatus(){
        return dataStatus;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // A restored node replaces whatever setNode gave before recreation.
        if (null != savedInstanceState && savedInstanceState.containsKey(NODE_INSTANCE)){
            node = (Node) savedInstanceState.getSerializable(NODE_INSTANCE);
        }

        if (node != null) {
            Analytics.logScreen(getContext(), node.getLogString());
        }
    }

    public void setBundle(Bundle bundle){
        this.bundle = bundle;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(NODE_INSTANCE, node);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fragment_base, container, false);
        final ViewGroup container_wrapper = (ViewGroup) layout.findViewById(R.id.fragment_wrapper);

        if (null != node) {
            node.getDetailView(getActivity(), this, container_wrapper, this);
        }

        // This depends on onAttach having set mListener; onAttach throws if the host does not
        // implement the listener.
        mListener.onFragmentInteraction(4, null);

        return layout;
    }

    @Override
    public void onClick(View v) {
        final Object tag = v.getTag();
        if (null != tag) {
            if (tag instanceof Runnable){
                final Runnable runnable = (Runnable)tag;
                // post defers the Runnable to a later pass of the view's message queue instead of
                // running it inside the click callback.
                v.post(runnable);
            }
        }
    }

    public boolean shouldHideToolbar(){
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;

            mListener.onFragmentInteraction(3, true);

            if (null != node) {
                final String title = node.getValue(NODE_KEY.TITLE);
                if (Strings.isNotEmpty(title)) {
                    mListener.onFragmentInteraction(1, title);
                }
            }
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Hides the distance row when no user location is known. Otherwise it shows the row and fills
     * its text from TriggeringService for this node. It then invalidates the root content view so
     * it is redrawn.
     */
    public void updateDistances(Activity parentActivity) {
        if (null == parentActivity){
            return;
        }
        if (null == TriggeringService.getLastKnownUserLocation()){
            final View wrapper = parentActivity.findViewById(R.id.node_base_distance_wrapper);
            if (null != wrapper){
                wrapper.setVisibility(View.GONE);
            }
        } else {
            final View wrapper = parentActivity.findViewById(R.id.node_base_distance_wrapper);
            if (null != wrapper){
                wrapper.setVisibility(View.VISIBLE);

                final TextView textView = (TextView)wrapper.findViewById(R.id.node_base_distance_text);
                if (null != textView) {
                    final String distanceFromNode = TriggeringService.getDistanceInUserFriendlyString(parentActivity, node);
                    textView.setText(distanceFromNode);
                }
            }
        }
        final View content = parentActivity.findViewById(android.R.id.content);
        content.invalidate();
    }

    public String getTitle(){
        if (null != node){
            final String title = node.getValue(NODE_KEY.TITLE);
            if (Strings.isNotEmpty(title)) {
                return title;
            }
        }
        return "Unnamed Fragment";
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null; 
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The findItem checks keep a rebuilt menu from getting a second calendar or share item.
        if (null != node && node.isOccurrable() && null == menu.findItem(showAddToCalendarItemId)) {
            showAddToCalendarItem = menu.add(0, showAddToCalendarItemId, 0, R.string.add_to_calendar_menu);
        }

        // The search fragment gets no search item, so search cannot be opened from itself.
        if (!(this instanceof SearchFragment)) {
            inflater.inflate(R.menu.menu_list_search, menu);
            this.openSearch = menu.findItem(R.id.search);
        }

        if (null != node && node.isShareable() && null == menu.findItem(R.id.action_share)) {
            inflater.inflate(R.menu.menu_share, menu);
            shareMenuItem = menu.findItem(R.id.action_share);
        }

        if (Prefs.getBoolean(Prefs.KEYS.ENABLE_DEV_MODE)) {
            refreshNodeMenuItem = menu.add(0, refreshNodeMenuItemId, 0, R.string.refresh_node);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search branch starts the search screen without returning, so that item goes on to
        // the refresh check and then to super.
        if (item.equals(showAddToCalendarItem)){
            Dates.addEventToCalendar(getActivity(), node);
            return true;
        } else if (item.equals(shareMenuItem)){
            Intents.getShareNodeRunnable(getActivity(), node, true);
            return true;
        } else if (item.equals(openSearch)) {
            BaseActivity.startWithFragment(getActivity(), LinkNode.LINK_TYPES.SEARCH.name());
        }

        // Refresh is only added in developer mode. It drops the node from NodeCache and the
        // database, then reopens it by nodeId so the new screen cannot reuse the old copy, and
        // finishes the current activity.
        if (item.equals(refreshNodeMenuItem)){
            if (null != node) {
                NodeCache.removeNode(node);
                BarzDbAdapter.deleteNodeUsingNodeId(getContext(), node.getNodeId());
                BaseActivity.startWithNodeId(getContext(), node.getNodeId(), false);
            }
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }
}
