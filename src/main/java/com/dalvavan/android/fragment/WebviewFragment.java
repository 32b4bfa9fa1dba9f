/*
 * Loads the address passed in the fragment bundle under URL_KEY into an AdvancedWebView with
 * JavaScript, DOM storage and databases enabled and caching off, and shows the current address
 * above it. A loading dialog covers the page until progress passes 90. Each page start updates url
 * and the address text, so the options menu item opens whichever page is current in an external
 * browser. Each finished page passes its title to the listener with code 1, and activity results
 * and lifecycle calls are passed on to the web view.
 */
package com.dalvavan.android.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalvavan.android.R;
import com.dalvavan.android.util.DialogManager;
import com.dalvavan.android.util.Intents;
import com.dalvavan.android.util.L;
import com.dalvavan.android.util.Strings;

import im.delight.android.webview.AdvancedWebView;

public class WebviewFragment extends BaseFragment implements AdvancedWebView.Listener {
	public static final String URL_KEY = "com.dalvavan.android.fragment.webviewfragment.urlkey";

	protected AdvancedWebView webView;
	protected String url;
	protected TextView urlTv;
	protected MenuItem openInBrowserMenuItem;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Setup the layouts
		url = bundle.getString(URL_KEY);

		// With an empty address a closing OK dialog is shown and null is returned, so the fragment
		// has no view.
		if (Strings.isEmpty(this.url)) {
			// Errornous
			DialogManager.removeAllDialogs();
			DialogManager.showOkDialogAndClose(getActivity(), R.string.webform_unable_to_open, false, true);
			return null;
		}

		DialogManager.showLoadingDialog(getContext(), false);
		L.p("Webform url is " + this.url);

		ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fragment_webview, container, false);
		urlTv = (TextView) layout.findViewById(R.id.url);
		webView = (AdvancedWebView) layout.findViewById(R.id.webview);
		webView.setListener(getActivity(), this);
		// A scale of 0 leaves the initial zoom to the WebView's default.
		webView.setInitialScale(0);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

		WebSettings ws = webView.getSettings();
		ws.setDefaultFontSize(16);
		ws.setJavaScriptEnabled(true);
		ws.setDatabaseEnabled(true);
		ws.setDomStorageEnabled(true);
		ws.setCacheMode(WebSettings.LOAD_NO_CACHE);

		ws.setBuiltInZoomControls(true);
		ws.setLoadWithOverviewMode(false);

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
				L.p("WebView console: " + cm.message());
				return super.onConsoleMessage(cm);
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				L.p("WebView Progress: " + newProgress);
				// Dialogs are removed once progress passes 90, for example at 91, not only when
				// loading completes.
				if (newProgress > 90) DialogManager.removeAllDialogs();
			}
		});
		webView.loadUrl(this.url);

		return layout;
	}

	@Override
	public boolean shouldHideToolbar() {
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Passed on so the web view can handle results of intents it started.
		webView.onActivityResult(requestCode, resultCode, intent);
	}

	////////////////////////////////////////
	////////////////////////////////////////
	// Following code deals with the WebView

	@Override
	public void onResume() {
		super.onResume();

		if (webView != null) {
			webView.onResume();
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onPause() {
		if (webView != null) {
			webView.onPause();
		}

		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (webView != null) {
			webView.onDestroy();
		}

		super.onDestroy();
	}

	@Override
	public void onPageStarted(String url, Bitmap favicon) {
		urlTv.setText(url);
		// Keeps url on the latest page, so the menu action opens the page the user is on, not only
		// the first one.
		this.url = url;
	}

	@Override
	public void onPageFinished(String url) {
		if (mListener != null) mListener.onFragmentInteraction(1, webView.getTitle());
	}

	@Override
	public void onPageError(int errorCode, String description, String failingUrl) {
	}

	@Override
	public void onDownloadRequested(String url, String suggestedFilename, String mimeType, String userAgent, long contentLength) {
		// not used
	}

	@Override
	public void onExternalPageRequest(String url) {
		// not used
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_open_in_external_browser, menu);
		openInBrowserMenuItem = menu.findItem(R.id.action_open_in_external_browser);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Matched against the item stored in onCreateOptionsMenu.
		if (item.equals(openInBrowserMenuItem)) {
			Intents.openUrlRunnable(getContext(), url, null, null, true, true);
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
}
