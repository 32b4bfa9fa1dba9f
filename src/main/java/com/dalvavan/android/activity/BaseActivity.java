package com.dalvavan.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dalvavan.android.R;
import com.dalvavan.android.app.BarzApplication;
import com.dalvavan.android.fragment.BaseFragment;
import com.dalvavan.android.fragment.GoogleMapsFragment;
import com.dalvavan.android.fragment.WebviewFragment;
import com.dalvavan.android.interfaces.OnFragmentInteractionListener;
import com.dalvavan.android.node.AdNode;
import com.dalvavan.android.node.CategoryNode;
import com.dalvavan.android.node.LinkNode;
import com.dalvavan.android.node.Node;
import com.dalvavan.android.node.NodeCache;
import com.dalvavan.android.node.NodeKeys.NODE_KEY;
import com.dalvavan.android.node.TeamNode;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.service.DataFetchService;
import com.dalvavan.android.service.TriggeringNodeFetchService;
import com.dalvavan.android.service.TriggeringService;
import com.dalvavan.android.service.UpdatedNodeService;
import com.dalvavan.android.util.AppUpdate;
import com.dalvavan.android.util.DialogManager;
import com.dalvavan.android.util.Intents;
import com.dalvavan.android.util.NavigationDrawer;
import com.dalvavan.android.util.Permissions;
import com.dalvavan.android.util.Prefs;
import com.dalvavan.android.util.Rate;
import com.dalvavan.android.util.Reflection;
import com.dalvavan.android.util.Regform;
import com.dalvavan.android.util.UI.UI;

import java.util.ArrayList;

/**
 * Shows one node, or one named fragment, per activity instance; the static starters below build
 * the Intent that says which.
 */
public class BaseActivity extends AppCompatActivity implements OnFragmentInteractionListener, View.OnClickListener, Handler.Callback, LocationListener {

	public static final String EXTRA_NODE_ID = "extra_node_id";
	public static final String EXTRA_ID = "extra_id";
	/** The Node itself, as a Serializable extra, for nodes built in memory. */
	public static final String EXTRA_NODE = "extra_node";
	public static final String EXTRA_FRAGMENT_NAME = "extra_fragment_name";
	public static final String EXTRA_SHOW_MAP = "extra_show_map";
	/** True only when Splash opens the home (or pushed) node on app launch. */
	public static final String EXTRA_APP_LAUNCH = "extra_app_launch";
	/** The node was opened out of the hierarchy, so Back should lead to the home node. */
	public static final String EXTRA_LOAD_BACK_STACK = "extra_load_back_stack";

	/**
	 * Every starter goes through here, so each screen is this same class and only its extras
	 * differ.
	 */
	private static Intent newIntent(Context context) {
		Intent intent = new Intent(context, BaseActivity.class);
		// Services, the application and other plain contexts can only start an activity in a new task.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}

	/**
	 * The nid is required; the local row id goes on only through startWithIdOrNodeId.
	 */
	private static Intent getNodeIdIntent(Context context, int nid, boolean showMap) {
		return newIntent(context).putExtra(EXTRA_NODE_ID, nid).putExtra(EXTRA_SHOW_MAP, showMap);
	}

	/**
	 * The bundle is optional. When it is given, showFragment hands it to the fragment, and so does
	 * onCreate after a restore.
	 */
	private static Intent getFragmentIntent(Context context, String fragmentName, Bundle bundle) {
		Intent intent = newIntent(context).putExtra(EXTRA_FRAGMENT_NAME, fragmentName);
		if (bundle != null) {
			intent.putExtra(BaseFragment.FRAGMENT_BUNDLE, bundle);
		}
		return intent;
	}

	public static void startWithNodeId(Context context, int nid, boolean showMap) {
		startWithNodeId(context, nid, showMap, false);
	}

	public static void startWithNodeId(Context context, int nid, boolean showMap, boolean appLaunch) {
		startWithNodeId(context, nid, showMap, appLaunch, false, false);
	}

	/**
	 * Only appLaunch and loadBackStack reach the Intent. fromEntryPoint is accepted but not
	 * stored.
	 */
	public static void startWithNodeId(Context context, int nid, boolean showMap, boolean appLaunch, boolean fromEntryPoint, boolean loadBackStack) {
		context.startActivity(getNodeIdIntent(context, nid, showMap)
				.putExtra(EXTRA_APP_LAUNCH, appLaunch)
				.putExtra(EXTRA_LOAD_BACK_STACK, loadBackStack));
	}

	/**
	 * The result comes back to this activity's onActivityResult, which passes it on to the shown
	 * fragment.
	 */
	public static void startWithNodeIdForResult(Activity activity, int nid, int requestCode) {
		activity.startActivityForResult(getNodeIdIntent(activity, nid, false), requestCode);
	}

	/**
	 * The node goes whole as a Serializable extra, so it must serialize. onCreate shows it without
	 * reading it from the DB.
	 */
	public static void startWithNode(Context context, Node node, boolean showMap) {
		context.startActivity(newIntent(context).putExtra(EXTRA_NODE, node).putExtra(EXTRA_SHOW_MAP, showMap));
	}

	/** The local row id is tried first, then the node id, since occurrences of one nid are separate rows. */
	public static void startWithIdOrNodeId(Context context, int _id, int nid, boolean showMap) {
		context.startActivity(getNodeIdIntent(context, nid, showMap).putExtra(EXTRA_ID, _id));
	}

	public static void startWithFragment(Context context, String fragmentName) {
		context.startActivity(getFragmentIntent(context, fragmentName, null));
	}

	public static void startWithFragment(Context context, String fragmentName, Node node) {
		startWithFragment(context, fragmentName, node, null);
	}

	/**
	 * The node may be null. showFragment then shows no ads.
	 */
	public static void startWithFragment(Context context, String fragmentName, Node node, Bundle bundle) {
		context.startActivity(getFragmentIntent(context, fragmentName, bundle).putExtra(EXTRA_NODE, node));
	}

	public static void startWithFragmentForResult(Activity activity, String fragmentName, int requestCode, Bundle bundle) {
		activity.startActivityForResult(getFragmentIntent(activity, fragmentName, bundle), requestCode);
	}

	/** Opens the url in the in-app web view; the title, when given, goes with it for the toolbar. */
	public static void startWithUrl(Context context, String url, String title) {
		Bundle bundle = new Bundle();
		bundle.putString(WebviewFragment.URL_KEY, url);
		// "Webview" is the name Reflection.getFragment resolves, just as a node's TYPE is.
		Intent intent = getFragmentIntent(context, "Webview", bundle);
		if (title != null) {
			intent.putExtra(Intent.EXTRA_TITLE, title);
		}
		context.startActivity(intent);
	}

	/** DataFetchService's callback action for this screen's own node; 3 is the side menu's. */
	private static final int NODE_LOADED_ACTION = 4;
	private static final int SIDE_MENU_LOADED_ACTION = 3;
	/** TriggeringNodeFetchService has DataFetchService reply with 5 once the nodes that trigger here are saved. */
	private static final int TRIGGERING_NODES_FETCHED_ACTION = 5;
	private static final int TRIGGERING_NODES_COUNTED_ACTION = 7;
	private static final int REQUEST_LOCATION_PERMISSION_CODE = 12347;

	private Node node;
	private BaseFragment currentFragment;
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle toggle;
	private Dialog loadingDialog;
	/** A dialog a fragment hands over (code 6), dismissed with this screen. */
	private Dialog fragmentDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_node);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setBackgroundColor(UI.getMainAppColor());
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		setToggle(NavigationDrawer.setupNavigationDrawer(this, this));

		Intent intent = getIntent();
		// The title from the Intent comes first; a fragment may replace it later through
		// interaction 1.
		if (intent.hasExtra(Intent.EXTRA_TITLE)) {
			setTitle(intent.getStringExtra(Intent.EXTRA_TITLE));
		}
		// There are three starts: a restore keeps the fragment it had, a named fragment is shown
		// at once, and anything else waits for its node in handleMessage.
		if (savedInstanceState != null) {
			// The fragment came back with the activity, but not its bundle.
			currentFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_wrapper);
			if (currentFragment != null) {
				currentFragment.setBundle(intent.getBundleExtra(BaseFragment.FRAGMENT_BUNDLE));
			}
		} else if (intent.hasExtra(EXTRA_FRAGMENT_NAME)) {
			showFragment(Reflection.getFragment(intent.getStringExtra(EXTRA_FRAGMENT_NAME)), (Node) intent.getSerializableExtra(EXTRA_NODE));
		} else {
			// The loading dialog is closed in handleMessage, or earlier by a fragment through
			// interaction 4.
			loadingDialog = DialogManager.showLoadingDialog(this, R.string.loading, true, false);
			// A node built in memory is shown as it is; DataFetchService only tops up its related nodes.
			if (intent.hasExtra(EXTRA_NODE)) {
				DataFetchService.start(this, this, (Node) intent.getSerializableExtra(EXTRA_NODE), NODE_LOADED_ACTION);
			} else {
				// A missing extra reads as -1. With only the nid given, the service looks up by
				// nid alone.
				DataFetchService.start(this, this, intent.getIntExtra(EXTRA_ID, -1), intent.getIntExtra(EXTRA_NODE_ID, -1), NODE_LOADED_ACTION);
			}
		}

		// Once per launch: the prompts, which stay quiet right after onboarding, one at a time.
		if (savedInstanceState == null && intent.getBooleanExtra(EXTRA_APP_LAUNCH, false)) {
			BarzApplication.sendErrorReportIfExists(getApplicationContext());
			UpdatedNodeService.start(this);
			// Only the first prompt that shows runs: the update options, then the registration
			// form, then the rating sequence.
			if (!AppUpdate.showUpdateOptions(this) && !Regform.show(this)) {
				Rate.showAppRateSequence(this);
			}
			Permissions.requestLocationPermissions(this, REQUEST_LOCATION_PERMISSION_CODE);
			Prefs.setPref(Prefs.KEYS.BASE_ACTIVITY_AFTER_WELCOME_SCREEN, false);
		}
	}

	/**
	 * A null toggle leaves the current one in place, so a failed drawer setup keeps the last
	 * working one.
	 */
	private void setToggle(ActionBarDrawerToggle toggle) {
		if (toggle != null) {
			this.toggle = toggle;
			drawerLayout.addDrawerListener(toggle);
			toggle.syncState();
		}
	}

	/**
	 * The fragment gets its node and the bundle the starter passed, and replaces the current one.
	 */
	private void showFragment(BaseFragment fragment, Node node) {
		this.node = node;
		currentFragment = fragment;
		// The node and bundle are set before the commit, so the fragment has them when it builds
		// its view.
		fragment.setNode(node);
		fragment.setBundle(getIntent().getBundleExtra(BaseFragment.FRAGMENT_BUNDLE));
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_wrapper, fragment).commit();
		// A named fragment started without a node gets no ads.
		if (node != null) {
			showAds(node);
		}
	}

	/**
	 * The node's banner ad along the bottom, and its interstitial ad over the screen unless one is
	 * already showing; a tap on either opens the ad's target.
	 */
	private void showAds(Node node) {
		ViewGroup bannerFrame = (ViewGroup) findViewById(R.id.banner_ad);
		// The frame is cleared first, so reloadWithNode does not stack a second banner.
		bannerFrame.removeAllViews();
		View banner = getAdView(node.getValue(NODE_KEY.BANNER_AD_NODE_ID));
		if (banner != null) {
			banner.setOnClickListener(this);
			bannerFrame.addView(banner, ViewGroup.LayoutParams.MATCH_PARENT, UI.convertDpToPixel(this, 50));
		}
		View interstitial = getAdView(node.getValue(NODE_KEY.INTERSTITIAL_AD_NODE_ID));
		// The flag is static on BaseFragment, so at most one interstitial is up across all screens
		// until it is dismissed.
		if (interstitial != null && !BaseFragment.isShowingInterstitial) {
			BaseFragment.isShowingInterstitial = true;
			final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			dialog.setContentView(interstitial);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface d) {
					BaseFragment.isShowingInterstitial = false;
				}
			});
			interstitial.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tap runs the ad's Runnable tag through onClick, then closes the dialog.
					// Closing it clears the flag.
					BaseActivity.this.onClick(v);
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}

	/** The banner or interstitial view of the ad node with this nid, or null. */
	private View getAdView(String nid) {
		// Only the first cached node with that nid counts, and only if it is an AdNode. An unknown
		// nid gives no view.
		ArrayList<Node> ads = NodeCache.getNodesUsingNid(nid);
		return ads.isEmpty() || !(ads.get(0) instanceof AdNode) ? null : ((AdNode) ads.get(0)).getBannerOrInterstitialView(this);
	}

	/**
	 * Shows another node in this screen, without a new back stack entry.
	 */
	public void reloadWithNode(Node node) {
		// The old node's dialogs go first. The Intent stays the same, so Back still leaves this
		// screen and does not return to the previous node.
		DialogManager.removeAllDialogs();
		showFragment(Reflection.getFragment(node.getValue(NODE_KEY.TYPE)), node);
	}

	@Override
	public boolean handleMessage(Message msg) {
		Bundle data = msg.getData();
		@SuppressWarnings("unchecked") ArrayList<Node> nodes = (ArrayList<Node>) data.getSerializable("RESULT_NODE");
		int action = data.getInt("RESULT_CALLBACK_ACTION");
		// arg1 is 0 on success, and nodes.get(0) is then the menu node.
		if (action == SIDE_MENU_LOADED_ACTION) {
			if (msg.arg1 == 0) {
				setToggle(NavigationDrawer.setupNavigationDrawer(this, this, nodes.get(0).getAllContentNodes()));
			} else {
				// Tries once more, or locks the drawer.
				setToggle(NavigationDrawer.setupNavigationDrawer(this, this));
			}
			return true;
		}
		// The triggering replies come before the loading dialog is dismissed, because they are not
		// this screen's node and must not close it.
		if (action == TRIGGERING_NODES_FETCHED_ACTION) {
			// The count runs only when a recount was asked for. The flag is cleared first, so the
			// same fetch result causes at most one recount.
			if (TriggeringService.shouldForceTriggeringNodeCalc()) {
				TriggeringService.setForceTriggeringNodeCalc(false);
				TriggeringService.start(this, this, TRIGGERING_NODES_COUNTED_ACTION);
			}
			return true;
		}
		if (action == TRIGGERING_NODES_COUNTED_ACTION) {
			NavigationDrawer.setupTheNavDrawerTriggeringButton(this, this);
			TriggeringService.updateTheToolbarIcon(this);
			return true;
		}

		dismissLoadingDialog();
		// The user may have left while the node loaded. A fragment commit then would be useless.
		if (isFinishing()) {
			return true;
		}
		if (msg.arg1 != 0) {
			// The failure dialog's runnable ends this screen, so a node that never loaded shows
			// nothing behind it.
			DialogManager.showOkDialog(this, R.string.could_not_load_content, false, Intents.getEndActivityRunnable(this), true);
			return true;
		}
		// On success the service's result holds at least the requested node, first.
		Node node = nodes.get(0);
		BaseFragment fragment;
		// The map extra overrides the node's own type fragment.
		if (getIntent().getBooleanExtra(EXTRA_SHOW_MAP, false)) {
			GoogleMapsFragment googleMapsFragment = new GoogleMapsFragment();
			googleMapsFragment.addLocations(node.getNodesToShowOnMap(this));
			fragment = googleMapsFragment;
		} else {
			fragment = Reflection.getFragment(node.getValue(NODE_KEY.TYPE));
		}
		// 1 when related nodes are missing (offline).
		fragment.setDataStatus(msg.arg2);
		showFragment(fragment, node);
		return true;
	}

	private void dismissLoadingDialog() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	@Override
	public void onFragmentInteraction(int action, Object data) {
		switch (action) {
			case 1:
				setTitle((String) data);
				break;
			case 2:
				// A game without that team's node gives an empty one.
				TeamNode teamNode = (TeamNode) data;
				// A nid of -1 marks the empty team, which has no screen to open.
				if (teamNode.getNodeId() != -1) {
					startWithNode(this, teamNode, false);
				}
				break;
			case 4:
				dismissLoadingDialog();
				break;
			case 6:
				// Only the last dialog handed over is kept. onDestroy dismisses it.
				fragmentDialog = (Dialog) data;
				break;
			default:
				// 3: a fragment is attached; the loading dialog is gone once its node is here.
				break;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getTag() instanceof Runnable) {
			// Posting lets the tap finish before the Runnable starts another screen or dialog.
			v.post((Runnable) v.getTag());
		} else if (v.getId() == R.id.navigation_drawer_info_button) {
			LinkNode.openInfoNode(this);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// After a restore the toggle's indicator is synced here, once the drawer's state is back.
		if (toggle != null) {
			toggle.syncState();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (toggle != null) {
			toggle.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (toggle != null && toggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		if (drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawer(Gravity.START);
			return;
		}
		// A node opened out of the hierarchy (push, deep link) leads back to home rather than out of the app.
		if (isTaskRoot() && getIntent().getBooleanExtra(EXTRA_LOAD_BACK_STACK, false)) {
			startWithNodeId(this, Prefs.getInt(ConfigDumpService.CMS_CONFIG.HOME_NODE_ID), false);
		}
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Favorites can change while this screen is hidden.
		if (node instanceof CategoryNode && ((CategoryNode) node).shouldRefreshOnResume()) {
			// The bookmarks fetch runs only when the category asks for it.
			new LinkNode.BookmarksFetcher(this, true).execute();
		}
		// The listener is added only with permission and only while this screen is in front;
		// onPause removes it.
		if (Permissions.hasLocationPermission(this)) {
			TriggeringService.addLocationListener(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		TriggeringService.removeLocationListener(this);
	}

	@Override
	protected void onDestroy() {
		// Any dialog still up when the activity goes would leak its window, so both are closed
		// here.
		dismissLoadingDialog();
		if (fragmentDialog != null) {
			fragmentDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (currentFragment != null) {
			// Fragments start their screens through this activity, so the result arrives here and
			// is passed on.
			currentFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (currentFragment != null) {
			currentFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// The location is stored first, so the fetch and the count below both use it.
		TriggeringService.setLastKnownUserLocation(location);
		// The fetch runs at most once a minute; the count in between comes from the nodes saved.
		TriggeringNodeFetchService.start(this, this);
		TriggeringService.start(this, this, TRIGGERING_NODES_COUNTED_ACTION);
		if (currentFragment != null) {
			// The fragment may re-sort by distance. CategoryFragment does so only in distance
			// order.
			currentFragment.updateDistances(this);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
		// TriggeringService keeps the providers in step with the system, so it listens only on the
		// enabled ones.
		TriggeringService.addLocationProvider(provider);
	}

	@Override
	public void onProviderDisabled(String provider) {
		TriggeringService.removeLocationProvider(provider);
	}
}
