package com.dalvavan.android.util;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvavan.android.R;
import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.activity.ConfigActivity;
import com.dalvavan.android.node.Node;
import com.dalvavan.android.node.NodeKeys;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.service.DataFetchService;
import com.dalvavan.android.service.TriggeringService;
import com.dalvavan.android.util.UI.UI;
import com.squareup.picasso.Callback;

import java.util.ArrayList;
import java.util.List;

public class NavigationDrawer {

	public static List<Node> navigationDrawerNodes;
	/**
	 * Limits how many times a missing node list triggers a fetch; it is static and shared by all
	 * activities and is never reset here.
	 */
	private static int reloadCountdown = 2;

	public static ActionBarDrawerToggle setupNavigationDrawer(final Context context, Handler.Callback onNetworkRequestComplete, List<Node> nodes){
		addNavigationDrawerItems(nodes);
		// Stores the nodes first so that the overload below sees a non-null list; an empty or null
		// list leaves the previous nodes in place.
		return setupNavigationDrawer(context, onNetworkRequestComplete);
	}

	/************************************************************************
	 * Sets up the left navigation drawer of the activity. If the drawer nodes
	 * are not known yet, they are fetched (a limited number of times) and
	 * null is returned; once no more fetches are allowed, or if there are no
	 * nodes, the drawer is locked closed.
	 ************************************************************************/
	public static ActionBarDrawerToggle setupNavigationDrawer(final Context context, Handler.Callback onNetworkRequestComplete){
		if(navigationDrawerNodes == null){
			if(reloadCountdown > 0){
				reloadCountdown--;
				DataFetchService.start(context, onNetworkRequestComplete, null, 
					Prefs.getInt(ConfigDumpService.CMS_CONFIG.SIDE_MENU_NODE_ID.backendName()), 3);
			} else {
				// Assumes the context is an AppCompatActivity; once the retries are used up the
				// drawer stays locked closed.
				hideNavigationDrawer((AppCompatActivity) context);
			}
			// Null means no drawer toggle, both while a fetch is pending and when the drawer is
			// hidden; callers must handle it.
			return null;
		}

		AppCompatActivity activity = (AppCompatActivity)context;
		
		View decorView = activity.findViewById(android.R.id.content);
		final DrawerLayout drawerLayout = (DrawerLayout)decorView.findViewById(R.id.drawer_layout);
		if(navigationDrawerNodes.size() == 0){
			hideNavigationDrawer(activity);
			return null;
		}

		//Set up the App Logo
		final ImageView appLogoIv = (ImageView)drawerLayout.findViewById(R.id.applogo);	
		final String appLogo = Prefs.getString(ConfigDumpService.CMS_CONFIG.APP_LOGO, "");
		
		// A logo value of "0" is treated the same as having no logo.
		if(Strings.isNotEmpty(appLogo) && (!"0".equalsIgnoreCase(appLogo))){
			
			Images.loadCmsImage(context, appLogoIv, appLogo, new Callback(){
				@Override
				public void onError() {
					//hide the logo view if there is an error
					appLogoIv.setVisibility(View.INVISIBLE);
				}
	
				@Override
				public void onSuccess() {
					//the logo will be visible by default 
				}
			}, false, true);
		} else {
			appLogoIv.setVisibility(View.INVISIBLE);
		}
		
		//Set up the navigation items
		LinearLayout drawer = (LinearLayout)decorView.findViewById(R.id.left_drawer);

		final ListView drawerListView = (ListView)drawer.findViewById(R.id.drawer_listview);

		// paints the background the same thing as the app
		drawer.setBackgroundColor(UI.getMainAppColor());

		ActionBar supportActionBar = activity.getSupportActionBar();
		if(supportActionBar != null)
			supportActionBar.setDisplayHomeAsUpEnabled(true);

		// The context must also implement View.OnClickListener, otherwise this cast throws
		// ClassCastException.
		final View.OnClickListener onClickListener = (android.view.View.OnClickListener) context;
		drawer.setOnClickListener(onClickListener);

		//add in the config buttons
		ImageView configButton = (ImageView)drawer.findViewById(R.id.navigation_drawer_config_button);
		ImageView infoButton = (ImageView)drawer.findViewById(R.id.navigation_drawer_info_button);

		configButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ConfigActivity.showConfigDialog(context, true);
			}
		});	

		
		infoButton.setOnClickListener(onClickListener);
		
		//add in the triggering node button
		setupTheNavDrawerTriggeringButton(context, onClickListener);
		

		// show the nodes in the menu drawer
		// we do not send a valid node number to the nav drawer adapt so that it does not
		// think that any are already selected
		final NavigationDrawerAdapter ndAdapt = new NavigationDrawerAdapter(context, -1);
		// The adapter reads the static node list on every call, so changes to that list show up in
		// the drawer without replacing the adapter.
		drawerListView.setAdapter(ndAdapt);

		// this view onclick method only gets called when the item in the list is touched
		// it is not called if the menu button is pressed.
		AdapterView.OnItemClickListener drawerItemOnClickListener = new NavigationDrawerOnClickListener(context);
		drawerListView.setOnItemClickListener(drawerItemOnClickListener); 

		ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, 
				R.string.app_name, 
				R.string.app_name);

		// Syncs the indicator with the drawer's current open or closed state.
		actionBarDrawerToggle.syncState();

		return actionBarDrawerToggle;
	}

	/**
	 * Sets up the triggering button on the navigation and enables an event
	 * handler that is a Runnable object with either a toast or an intent with
	 * the context that is passed in.
	 * 
	 * @param context a handle to the parent context
	 * @param onClickListener the onClickListener event handler to associate
	 * 							with the triggering button
	 */
	public static void setupTheNavDrawerTriggeringButton(
			final Context context, View.OnClickListener onClickListener) {
		AppCompatActivity activity = (AppCompatActivity)context;
		
		// handle the nodes that are triggered
		ImageView triggeringButton = (ImageView)activity.findViewById(R.id.navigation_drawer_triggering_button);
		TextView triggeringCount = (TextView)activity.findViewById(R.id.navigation_drawer_triggering_count);

		// The shared listener is expected to read the Runnable stored in the button's tag and run
		// it.
		triggeringButton.setOnClickListener(onClickListener);

		Runnable clickAction = null;
		
		if(TriggeringService.getCount() > 0){
			//show the active triggering button
			triggeringCount.setVisibility(View.VISIBLE);
			// The count and click action are captured now; they do not change until this method is
			// called again.
			triggeringCount.setText(String.valueOf(TriggeringService.getCount()));
			
			clickAction = new Runnable(){
				@Override
				public void run() {
					BaseActivity.startWithNode(context, 
							TriggeringService.getCategoryNodeWithTriggeringNodes(context), false);
				}
			};

		} else {
			// show the disabled triggering button
			triggeringCount.setVisibility(View.INVISIBLE);
			clickAction = new Runnable(){
				@Override
				public void run() {
					Toast.makeText(context, 
							R.string.triggering_no_nodes, Toast.LENGTH_SHORT).show();
				}
			};
		}
		
		// sets the event handler on the onClick 
		triggeringButton.setTag(clickAction);
	}

	public static void addNavigationDrawerItems(List<Node> items){
		// Null or empty input is ignored, so this can never set an empty list; the size-zero check
		// in setup only sees an empty list if it is cleared elsewhere.
		if((items == null) || (items.size() == 0)){
			return;
		}

		if(navigationDrawerNodes == null){
			navigationDrawerNodes = new ArrayList<Node>();
		}

		// The existing list object is reused, so adapters that hold the static reference see the
		// new contents.
		navigationDrawerNodes.clear();
		navigationDrawerNodes.addAll(items);



	}
	
	public static void hideNavigationDrawer(AppCompatActivity activity){
		View decorView = activity.findViewById(android.R.id.content);
		DrawerLayout drawerLayout = (DrawerLayout)decorView.findViewById(R.id.drawer_layout);
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	public static class NavigationDrawerOnClickListener implements
		AdapterView.OnItemClickListener {

		final Context context;
		
		public NavigationDrawerOnClickListener(Context context) {
			this.context = context;
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Positions map directly onto the static list, which must not change between binding
			// and the click.
			view.post(navigationDrawerNodes.get(position).doWhenSelected(context));
			
			//close the navigation drawer
			DrawerLayout drawerLayout = (DrawerLayout)((Activity)context).findViewById(R.id.drawer_layout);
			drawerLayout.closeDrawer(Gravity.START);
		}

	}

	/**
	 * Class that populates the ListView in the navigation drawer for the
	 * interaction with the user.
	 * 
	 * The currently selected node, or its node id, is passed to the
	 * constructor so that it can be highlighted. If none of the nodes in this
	 * nav drawer is current, pass -1 as the node id.
	 */
	public static class NavigationDrawerAdapter implements ListAdapter {

		Node currentNode = null;
		Integer currentNodeId = null;

		final Context context;

		/**
		 * Constructor for the adapter for the navigation drawer
		 * 
		 * @param context
		 * @param selected the current {@link Node} or its node id as an Integer
		 */
		public NavigationDrawerAdapter(Context context, Object selected) {
			this.context = context;

			if(selected instanceof Node)
				currentNode = ((Node)selected);
			else if (selected instanceof Integer)
				currentNodeId = ((Integer)selected);
		}

		@Override
		public int getCount() {
			return navigationDrawerNodes.size();
		}

		@Override
		public Object getItem(int index) {
			return navigationDrawerNodes.get(index);
		}

		@Override
		public long getItemId(int index) {
			return 0L;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public View getView(int index, View view, ViewGroup parent) {
			Node node = navigationDrawerNodes.get(index);

			if(node == null){
				// Returning null from getView is not allowed by ListView and will fail if a list
				// entry is null.
				return null;
			}

			final int nid = node.getId();

			if(view == null){
				view = View.inflate(context, R.layout.nav_drawer_item, null);	
			}

			//a hr tag below the text in the navigation drawer
			LinearLayout navigationDrawerLine = (LinearLayout)view.findViewById(R.id.navigation_drawer_hr);
			navigationDrawerLine.setBackgroundColor(UI.getMainAppColor());

			// create the link to where the user will go when the menu
			// item is selected
			TextView textView = (TextView)view.findViewById(R.id.nav_menu_textview);
			textView.setText(node.getValue(NodeKeys.NODE_KEY.TITLE));
			// A Node given to the constructor takes precedence; otherwise the id is compared, and
			// -1 never matches any node.
			boolean nodeIsCurrent = (currentNode != null ? currentNode.equals(node)
					: ((currentNodeId != null) && (currentNodeId == nid) && currentNodeId != -1));

			if(nodeIsCurrent){
				view.findViewById(R.id.nav_menu_caret).setVisibility(View.VISIBLE);
				textView.setTypeface(null, Typeface.BOLD);
			} else {
				view.findViewById(R.id.nav_menu_caret).setVisibility(View.INVISIBLE);
				textView.setTypeface(null, Typeface.NORMAL);
			}

			return view;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isEmpty() {
			// Always reports non-empty, even when the node list has no entries.
			return false;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

	}



}
