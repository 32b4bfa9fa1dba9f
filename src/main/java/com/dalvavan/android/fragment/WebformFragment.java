/*
 * Shows a webform node's fields and submits them. Every click goes through handleWebformClick,
 * which either closes the screen, validates and submits, or lets each FormElement react to it;
 * activity and permission results are likewise handed to every element of the node's form. A valid
 * form is packed into a JSON object plus multipart parts, and WebformSubmitter posts these off the
 * main thread, then shows a success or error dialog. The AdvancedWebView callbacks show a loading
 * dialog while url loads and close the screen with a dialog once a different address starts
 * loading. The web view gets resume, pause and destroy only when it exists.
 */
package com.dalvavan.android.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import com.dalvavan.android.R;
import com.dalvavan.android.node.WebformNode;
import com.dalvavan.android.util.Api;
import com.dalvavan.android.util.DialogManager;
import com.dalvavan.android.util.Intents;
import com.dalvavan.android.util.L;
import com.dalvavan.android.util.Regform;
import com.dalvavan.android.util.UI.UI;
import com.dalvavan.android.util.webforms.FormElement;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.delight.android.webview.AdvancedWebView;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import okhttp3.MultipartBody;

public class WebformFragment extends BaseFragment implements View.OnClickListener, AdvancedWebView.Listener {

	/**
	 * Root returned by BaseFragment; form elements read their inputs from it, and it is scrolled
	 * to the top when input is invalid.
	 */
	private ScrollView scrollView;

	protected AdvancedWebView webView;
	protected String url;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Setup the layouts
		scrollView = (ScrollView) super.onCreateView(inflater, container, savedInstanceState);

		if (container != null) container.setBackgroundColor(UI.getMainAppColor());

		// This layout is used only to reach the web view and hide its address field.
		ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fragment_webview, container, false);
		layout.findViewById(R.id.url).setVisibility(View.GONE);
		webView = (AdvancedWebView) layout.findViewById(R.id.webview);
		webView.setListener(getActivity(), this);

		return scrollView;
	}

	@Override
	public void onClick(View view) {
		handleWebformClick(this, scrollView, (WebformNode) node, view);
	}

	/**
	 * Works from its arguments: view is the root the elements read from, webform supplies the
	 * elements and node id, and fragment supplies the context and activity.
	 */
	public void handleWebformClick(Fragment fragment, View view, WebformNode webform, View clickedView) {
		int id = clickedView.getId();
		if (id == R.id.cancel) {
			fragment.getActivity().finish();

		} else if (id == R.id.submit) {
			ArrayList<FormElement> elements = webform.getAllFormElements();

			// If all the form inputs appear valid, then let's submit
			JsonObject submission = new JsonObject();
			ArrayList<MultipartBody.Part> parts = new ArrayList<>();
			boolean valid = true;
			// The loop does not stop at an invalid element, so every element is still validated
			// and collected.
			for (FormElement element : elements) {
				if (!element.isValidInput(view)) valid = false;

				// Such elements add only a multipart part and never a JSON property; a null part
				// is dropped.
				if (element.requiresOwnPartInMultipart()) {
					MultipartBody.Part part = element.getMultipart(fragment.getContext());
					if (part != null) parts.add(part);
					continue;
				}
				// Values are keyed by backend name; values of any other type, null included, are
				// left out, and a repeated backend name replaces the earlier value.
				Object value = element.getValue(view);
				if (value instanceof String) {
					submission.addProperty(element.getBackendname(), (String) (value));
				} else if (value instanceof JsonObject) {
					submission.add(element.getBackendname(), (JsonObject) value);
				} else if (value instanceof JsonArray) {
					submission.add(element.getBackendname(), (JsonArray) value);
				}
			}

			// Nothing is sent if any single element reported invalid input.
			if(valid) {
				// Done validating, ready to submit!
				WebformSubmitter task = new WebformSubmitter(fragment.getContext(), view, submission, parts, webform.getNodeId());
				task.execute();


			} else {
				if (view instanceof ScrollView) {
					((ScrollView) view).smoothScrollTo(0,0);
				}

				// Present warning to user!
				Toast.makeText(fragment.getContext(), R.string.webform_check_inputs, Toast.LENGTH_LONG).show();
			}

		} else {
			// Give the elements an opportunity to do something
			for (FormElement element : webform.getAllFormElements()) {
				// Any other click is offered to every element along with the fragment.
				element.processClick(fragment, clickedView);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored; otherwise every element receives the request
		// code and data.
		if (Activity.RESULT_OK == resultCode) {
			ArrayList<FormElement> elements = ((WebformNode) node).getAllFormElements();
			for (FormElement element : elements) {
				element.updateFromIntent(scrollView, getContext(), requestCode, data);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		ArrayList<FormElement> elements = ((WebformNode) node).getAllFormElements();
		for (FormElement element : elements) {
			// Permission results go to every element whether or not the permissions were granted.
			element.updateFromOnRequestPermissionsResult(this, requestCode, permissions, grantResults);
		}
	}

	////////////////////////////////////////
	////////////////////////////////////////
	// Following code deals with the webview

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
			// Paused before super.onPause and destroyed before super.onDestroy, the reverse of
			// onResume, where super runs first.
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
		L.p("onPageStarted! " + url);

		// The activity is held in a final local because the back stack is popped below, after
		// which this fragment may be detached and getActivity could return null inside the
		// runnable.
		final FragmentActivity fragmentActivity = getActivity();
		// Any address other than url is taken as leaving the form: this fragment is popped, and an
		// OK dialog finishes the activity; the dialog goes to the listener with code 6.
		if (!this.url.equalsIgnoreCase(url)) {

			// When we leave the webview, let's assume it was successful for UI reasons, just close down.
			// If it failed, we don't need to do anything else...
			getActivity().getSupportFragmentManager().popBackStack();
			Dialog dialog = DialogManager.showOkDialog(getActivity(), R.string.webform_submission_ok, false, new Runnable() {
				@Override
				public void run() {
					fragmentActivity.finish();
				}
			}, false);
			mListener.onFragmentInteraction(6, dialog);

		} else {
			// The loading dialog shown here is cleared in onPageFinished.
			DialogManager.showLoadingDialog(getActivity(), R.string.loading, true, true);
		}
	}

	@Override
	public void onPageFinished(String url) {
		L.p("onPageFinished! " + url);

		// Done loading, make the dialog go away
		DialogManager.removeAllDialogs();
	}

	@Override
	public void onPageError(int errorCode, String description, String failingUrl) {

		// Something has gone wrong. Might be a network error. Let's take them back, and inform them that something
		// went wrong, and that they should retry the registration.
		L.p("onPageError... " + errorCode + ". Desc: " + description + ". Failing url: " + failingUrl);
		Runnable r = new Runnable() {
			@Override
			public void run() {
				getActivity().finish();
			}
		};
		// Confirming the dialog finishes the activity; the dialog goes to the listener with code
		// 6.
		Dialog dialog = DialogManager.showOkDialog(getActivity(), R.string.webform_unable_to_open, false, r, false);
		mListener.onFragmentInteraction(6, dialog);
	}

	@Override
	public void onDownloadRequested(String url, String suggestedFilename, String mimeType, String userAgent, long contentLength) {
		// not used
	}

	@Override
	public void onExternalPageRequest(String url) {
		// not used
	}

	////////////////////////////////////////
	////////////////////////////////////////
	// Following code deals with submitting and presenting the results of webforms

	private class WebformSubmitter extends AsyncTask<Void, Void, Integer> {

		final Context context;
		final View wrapper;
		final JsonObject jsonData;
		final ArrayList<MultipartBody.Part> parts;
		final int nodeId;

		WebformSubmitter(Context context, View wrapper, JsonObject jsonData, ArrayList<MultipartBody.Part> parts, int nodeId) {
			this.context = context;
			this.wrapper = wrapper;
			this.jsonData = jsonData;
			this.parts = parts;
			this.nodeId = nodeId;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before doInBackground, so the loading dialog is up while the
			// post runs.
			DialogManager.showLoadingDialog(context, R.string.loading, true, true);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Submit json to backend
			JsonObject data = new JsonObject();
			data.addProperty("nid", this.nodeId);
			data.add("webform_fields", this.jsonData);
			// Blocks on the background thread; the body nests the fields under the node id, for
			// example {"nid": 12, "webform_fields": {...}}.
			Integer httpCode = Api.postWebformData(this.context, data, this.parts);

			L.p("Webform http result code: " + httpCode);

			return httpCode;
		}

		@Override
		protected void onPostExecute(Integer httpCode) {
			if (context == null) {
				return;
			}

			DialogManager.removeAllDialogs();

			// Only HTTP 200 counts as success; any other code, such as 201, shows the error
			// dialog.
			if (httpCode == HttpURLConnection.HTTP_OK) {
				// The server responded with good news!

				// Store that the user registered
				Regform.wasThisTheRegformSubmit(this.nodeId, null);

				// Confirming the success dialog ends the activity.
				DialogManager.showOkDialog(context, R.string.webform_post_success, true, Intents.getEndActivityRunnable(getActivity()), true);

			} else {
				// Woops
				DialogManager.showOkDialog(context, R.string.webform_post_error, true, (Runnable)null, true);
			}
		}
	}

}
