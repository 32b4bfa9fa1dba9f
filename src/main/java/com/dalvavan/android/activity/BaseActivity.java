package com.dalvavan.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dalvavan.android.fragment.BaseFragment;
import com.dalvavan.android.fragment.WebviewFragment;
import com.dalvavan.android.node.Node;

/**
 * Shows one node, or one named fragment, per activity instance; the static starters below build
 * the Intent that says which.
 */
public class BaseActivity extends AppCompatActivity {

	// onCreate, the fragment handling and the rest of the activity come with issue 5.

	public static final String EXTRA_NODE_ID = "extra_node_id";
	public static final String EXTRA_ID = "extra_id";
	/** The Node itself, as a Serializable extra, for nodes built in memory. */
	public static final String EXTRA_NODE = "extra_node";
	public static final String EXTRA_FRAGMENT_NAME = "extra_fragment_name";
	public static final String EXTRA_SHOW_MAP = "extra_show_map";
	/** True only when Splash opens the home (or pushed) node on app launch. */
	public static final String EXTRA_APP_LAUNCH = "extra_app_launch";
	/** True when an entry point (Splash, deep link) opens the node and finishes itself. */
	public static final String EXTRA_FROM_ENTRY_POINT = "extra_from_entry_point";
	/** The node was opened out of the hierarchy, so Back should lead to the home node. */
	public static final String EXTRA_LOAD_BACK_STACK = "extra_load_back_stack";

	private static Intent newIntent(Context context) {
		Intent intent = new Intent(context, BaseActivity.class);
		// Services, the application and other plain contexts can only start an activity in a new task.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}

	private static Intent getNodeIdIntent(Context context, int nid, boolean showMap) {
		return newIntent(context).putExtra(EXTRA_NODE_ID, nid).putExtra(EXTRA_SHOW_MAP, showMap);
	}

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

	public static void startWithNodeId(Context context, int nid, boolean showMap, boolean appLaunch, boolean fromEntryPoint, boolean loadBackStack) {
		context.startActivity(getNodeIdIntent(context, nid, showMap)
				.putExtra(EXTRA_APP_LAUNCH, appLaunch)
				.putExtra(EXTRA_FROM_ENTRY_POINT, fromEntryPoint)
				.putExtra(EXTRA_LOAD_BACK_STACK, loadBackStack));
	}

	public static void startWithNodeIdForResult(Activity activity, int nid, int requestCode) {
		activity.startActivityForResult(getNodeIdIntent(activity, nid, false), requestCode);
	}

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
		context.startActivity(getFragmentIntent(context, fragmentName, null).putExtra(EXTRA_NODE, node));
	}

	public static void startWithFragmentForResult(Activity activity, String fragmentName, int requestCode, Bundle bundle) {
		activity.startActivityForResult(getFragmentIntent(activity, fragmentName, bundle), requestCode);
	}

	/** Opens the url in the in-app web view; the title, when given, goes with it for the toolbar. */
	public static void startWithUrl(Context context, String url, String title) {
		Bundle bundle = new Bundle();
		bundle.putString(WebviewFragment.URL_KEY, url);
		Intent intent = getFragmentIntent(context, "Webview", bundle);
		if (title != null) {
			intent.putExtra(Intent.EXTRA_TITLE, title);
		}
		context.startActivity(intent);
	}

	public void reloadWithNode(Node node) {
	}
}
