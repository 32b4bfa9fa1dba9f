package com.dalvavan.android.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dalvavan.android.R;
import com.dalvavan.android.node.Node;
import com.dalvavan.android.node.NodeKeys.NODE_KEY;
import com.dalvavan.android.service.DataFetchService;
import com.dalvavan.android.service.WeatherService;
import com.dalvavan.android.util.Sort;
import com.dalvavan.android.util.Strings;
import com.dalvavan.android.util.UI.UI;

import java.util.ArrayList;

/**
 * Shows a category's content nodes in the order of its display, with the section titles Sort
 * adds: one cell a row, or two a row in landscape (a grid) unless a node needs its own row. Each
 * cell runs its Runnable tag when tapped. The map display shows the nodes in a GoogleMapsFragment
 * instead, and the menu offers the category's other displays.
 */
public class CategoryFragment extends BaseFragment implements Handler.Callback {

    protected final int sortMenuItemId = 1004;
    private Sort.SORT_ORDER sortOrder;
    private View scrollView;
    private LinearLayout list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.fragment_category, container, false);
        scrollView = layout.findViewById(R.id.category_scroll);
        list = (LinearLayout) layout.findViewById(R.id.category_list);

        // The order is kept when the view is made again, so a user's choice outlives a rotation;
        // only the first view takes the category's default.
        if (null == sortOrder) {
            sortOrder = Sort.getSortOrderFromDefaultDisplayValue(node.getValue(NODE_KEY.SORT_DEFAULT_DISPLAY));
        }
        showNodes();

        // The content nodes come with the category only for the map; otherwise they are fetched
        // now, and shown again when they are all here.
        final String contents = node.getValue(NODE_KEY.CONTENTS);
        if (Strings.isNotEmpty(contents) && !node.shouldFetchRelatedNodes()) {
            DataFetchService.start(getContext(), this, contents);
        } else {
            // Interaction 4 closes the activity's loading dialog here, because no fetch will reply
            // to handleMessage.
            mListener.onFragmentInteraction(4, null);
        }
        return layout;
    }

    /** Weather rows show what WeatherService has stored, so the rows are shown again when it has more. */
    private final BroadcastReceiver weatherReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showNodes();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        final IntentFilter filter = new IntentFilter(WeatherService.WEATHER_REFRESH_INTENT);
        // The app's own broadcast: from Android 14 its receiver must say it is not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getContext().registerReceiver(weatherReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(weatherReceiver, filter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // This unregister pairs with the register in onResume, so the receiver is registered
        // exactly while the fragment is resumed.
        getContext().unregisterReceiver(weatherReceiver);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // A reply that arrives after the fragment has detached is dropped.
        if (null != mListener) {
            showNodes();
            mListener.onFragmentInteraction(4, null);
        }
        return true;
    }

    private void showNodes() {
        // Any map left from an earlier map order is found here, so leaving that order removes it.
        final Fragment mapFragment = getChildFragmentManager().findFragmentById(R.id.category_wrapper);
        if (Sort.SORT_ORDER.MAP == sortOrder) {
            final GoogleMapsFragment googleMapsFragment = new GoogleMapsFragment();
            googleMapsFragment.setNode(node);
            // This fragment's menu is already there.
            googleMapsFragment.setMenuVisibility(false);
            googleMapsFragment.addLocations(node.getNodesToShowOnMap(getContext()));
            getChildFragmentManager().beginTransaction().replace(R.id.category_wrapper, googleMapsFragment).commit();
            scrollView.setVisibility(View.GONE);
            return;
        }
        // Switching from the map to a list removes the map child and shows the list again.
        if (null != mapFragment) {
            getChildFragmentManager().beginTransaction().remove(mapFragment).commit();
        }
        scrollView.setVisibility(View.VISIBLE);

        final ArrayList<Node> nodes = node.getAllContentNodes();
        Sort.sort(getContext(), nodes, sortOrder);

        // The list is rebuilt from scratch on every call: sort change, weather update, distance
        // change, fetch reply.
        list.removeAllViews();
        final boolean grid = !UI.isPortrait(getContext());
        LinearLayout row = null;
        for (Node n : nodes) {
            final ViewGroup cell = grid ? n.getGridView(getContext(), true) : n.getListViewView(getContext());
            // Ads of a kind that shows no cell give none.
            if (null == cell) {
                continue;
            }
            cell.setOnClickListener(this);
            if (!grid || n.requiresItsOwnRowInListviews()) {
                list.addView(cell);
                // A full-width node ends the open row. For example, A, B, Title, C gives the rows
                // [A,B], Title and [C].
                row = null;
            } else {
                if (null == row) {
                    row = UI.getLinearLayoutHorizontal(getContext(), 0);
                    // Each cell has weight 1 and width 0 in a weight sum of 2, so it takes half
                    // the row. A lone last cell stays half width.
                    row.setWeightSum(2);
                    list.addView(row);
                }
                cell.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                row.addView(cell);
                // A row holds exactly two cells; the next cell opens a new one.
                if (row.getChildCount() == 2) {
                    row = null;
                }
            }
        }
    }

    /**
     * Only the distance order changes when the user moves.
     */
    @Override
    public void updateDistances(Activity parentActivity) {
        // list is null until the view exists, so an early location fix is ignored.
        if (Sort.SORT_ORDER.DISTANCE == sortOrder && null != list) {
            showNodes();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        final String[] sortMethods = Sort.getSortMethodStringArray(getContext(), node, false);
        // The menu can be built again, and the id check keeps the submenu from being added twice.
        // A single sort method gets no submenu.
        if (sortMethods.length > 1 && null == menu.findItem(sortMenuItemId)) {
            final SubMenu sortMenu = menu.addSubMenu(0, sortMenuItemId, 0, R.string.category_sort);
            for (int i = 0; i < sortMethods.length; i++) {
                // Each item's id is its index into the methods array, and the item is in the
                // submenu's group. onOptionsItemSelected relies on both.
                sortMenu.add(sortMenuItemId, i, i, sortMethods[i]);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getGroupId() == sortMenuItemId) {
            // The English label maps back to the order whatever the device's language.
            final String englishSortMethod = Sort.getSortMethodStringArray(getContext(), node, true)[item.getItemId()];
            sortOrder = Sort.getSortOrderFromEnglishStringResource(getContext(), englishSortMethod);
            showNodes();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
