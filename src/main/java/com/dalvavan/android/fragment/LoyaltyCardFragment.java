/*
 * Shows a loyalty card node and lets the user stamp it by scanning a QR code with the camera. The
 * stamp button checks the camera permission. If it is missing, the button asks for it, first
 * through an explanation dialog when the platform wants a rationale. If it is granted, the button
 * starts a ZXing scan, whose result arrives in onActivityResult. A scanned string goes to
 * processLoyaltyCardAsynchronously, and so does a code waiting under the UNPROCESSED_QR_CODE
 * preference when the view is created. That method stamps the card on a worker thread, then on the
 * main thread shows the matching dialog and redraws the stamp and reward views.
 */
package com.dalvavan.android.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvavan.android.R;
import com.dalvavan.android.node.LoyaltyCardNode;
import com.dalvavan.android.node.Node;
import com.dalvavan.android.node.NodeKeys;
import com.dalvavan.android.util.DialogManager;
import com.dalvavan.android.util.Intents;
import com.dalvavan.android.util.Prefs;
import com.dalvavan.android.util.Strings;
import com.dalvavan.android.util.analytics.Analytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.HashMap;

public class LoyaltyCardFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Request code for the camera permission. onRequestPermissionsResult ignores any other code.
     */
    private final int REQUEST_CAMERA_PERMISSION = 15381;
    /**
     * Preference key for a scanned code that still waits to be stamped. onCreateView clears it,
     * then processes the code.
     */
    public static final String UNPROCESSED_QR_CODE = "UNPROCESSED_QR_CODE";

    /**
     * Set in onCreateView. After a stamp, the stamps view, the progress text and the reward views
     * are looked up inside it and redrawn.
     */
    private LinearLayout parentLinearLayout = null;

    /**
     * Fragments are created by the framework through a public constructor with no arguments.
     */
    public LoyaltyCardFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // inflate the base layout
        ViewGroup parentView = (ViewGroup) inflater.inflate(R.layout.fragment_base, container, false);

        // empty LinearLayout to hold all the views for the loyalty card
        parentLinearLayout = (LinearLayout) parentView.findViewById(R.id.fragment_wrapper);

        // Must run before the stamp button lookup below, which searches only the views inside
        // parentLinearLayout.
        node.getDetailView(getActivity(), this, parentLinearLayout, this);
        parentLinearLayout.findViewById(R.id.loyalty_card_stamp_button).setOnClickListener(this);

        mListener.onFragmentInteraction(4, null);

        String unprocessedQRCode = Prefs.getString(UNPROCESSED_QR_CODE);
        if (Strings.isNotEmpty(unprocessedQRCode)) {
            // The preference is cleared before processing, so a later onCreateView does not stamp
            // the same code a second time.
            Prefs.setPref(UNPROCESSED_QR_CODE, "", true);
            processLoyaltyCardAsynchronously(unprocessedQRCode);
        }

        return parentView;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.loyalty_card_stamp_button) {
            // The permission is checked again on each tap, so a permission taken away in settings
            // leads back to the request path.
            int permissionCheck = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // we might have denied it before with "never ask again", or we may have never been asked
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                    // user denied before
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            // Runs from the explanation dialog and asks again under
                            // REQUEST_CAMERA_PERMISSION.
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                        }
                    };
                    DialogManager.showOkDialog(getActivity(), R.string.permissions_explanation_camera_qr, true, runnable, true, true);
                } else {
                    // no rationale needed, ask directly
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                }
            } else {
                // will throw this to onActivityResult()
                getActivity().startActivityForResult(IntentIntegrator.forSupportFragment(this).createScanIntent(), IntentIntegrator.REQUEST_CODE);
            }
        } else {
            // Clicks on any view other than the stamp button get the base fragment's handling.
            super.onClick(v);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed scans are ignored.
        if (Activity.RESULT_OK == resultCode) {
            // An empty or null scan is dropped without any dialog.
            String qrString = getQrResult(requestCode, resultCode, data);
            if (Strings.isNotEmpty(qrString)) {
                processLoyaltyCardAsynchronously(qrString);
            }
        }
    }

    /**
     * Static so that it can be called without a fragment instance. It returns the scanned text, or
     * null when ZXing does not recognise the request code as its own scan result.
     */
    public static String getQrResult(int requestCode, int resultCode, Intent data) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            return result.getContents();
        } else {
            return null;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // only the camera permission is requested here
        if (REQUEST_CAMERA_PERMISSION == requestCode && permissions.length > 0 && grantResults.length > 0
                && Manifest.permission.CAMERA.equals(permissions[0])) {
            // When the permission is denied nothing starts, and the user has to tap the stamp
            // button again.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                IntentIntegrator.forSupportFragment(this).initiateScan();
            }
        }
    }

    /**
     * When processing a scan for a loyalty card, we need to:
     * 1. show a loading dialog
     * 2. do stuff in the background (no UI) (can be slow - on the order of seconds)
     * 3. process the Loyalty Card state
     * 4. update the UI and show dialogs based on that state
     */
    private void processLoyaltyCardAsynchronously(final String qrString) {
        // onPreExecute and onPostExecute run on the main thread and doInBackground runs on a
        // worker thread. The loading dialog therefore covers the slow stamping step, and views are
        // touched only after it finishes.
        AsyncTask<Void, Void, HashMap<String, Object>> task = new AsyncTask<Void, Void, HashMap<String, Object>>() {
            @Override
            protected void onPreExecute() {
                // The loading dialog is removed in onPostExecute before any result is handled.
                DialogManager.showLoadingDialog(getActivity(), R.string.loyalty_card_processing_scan, false, true);
            }

            @Override
            protected void onPostExecute(HashMap<String, Object> responses) {
                DialogManager.removeAllDialogs();
                final Context context = getContext();
                // Left (or rotated) while the scan was processed: the stamp is saved, and the
                // screen shown next reads it.
                if (null == context) {
                    return;
                }
                // The result code picks the outcome: STAMPED, or one error message each. Any other
                // code shows nothing, but the loading dialog is still removed.
                int checkInResponse = (int) responses.get(LoyaltyCardNode.KEY_RESULT);
                switch (checkInResponse) {
                    case LoyaltyCardNode.STAMPED:
                        Node locationNode = (Node) responses.get(LoyaltyCardNode.KEY_LOCATION_NODE);
                        int numStamps = (int) responses.get(LoyaltyCardNode.KEY_STAMPS);
                        // On STAMPED the map must also hold the location node, the stamp count and
                        // the reward flag.
                        boolean wonReward = (boolean) responses.get(LoyaltyCardNode.KEY_WON_REWARD);

                        // numStamps is placed into the message. For example, 3 puts the number 3
                        // into the loyalty_card_stamped_dialog text.
                        final String stampMessage = getString(R.string.loyalty_card_stamped_dialog, numStamps);
                        // The share action posts a text naming the stamped location. It is given
                        // to the dialog's second button.
                        Runnable shareRunnable = Intents.getShareTextRunnable(context, null, getString(R.string.loyalty_card_stamped_share, locationNode.getValue(NodeKeys.NODE_KEY.TITLE)), false);
                        Dialog stampDialog = DialogManager.showTwoOptionDialog(context, getString(R.string.loyalty_card_congrats)
                                , stampMessage, true, getString(android.R.string.ok), getString(R.string.share), null
                                , shareRunnable, true);
                        Analytics.logEvent(context, Analytics.EVENTS.PASSPORT_STAMPED, node.getLogString() + ": " + locationNode.getLogString());
                        // The reward dialog is put off until the stamp dialog is dismissed, so the
                        // two never show at the same time.
                        if (wonReward) {
                            Analytics.logEvent(context, Analytics.EVENTS.PASSPORT_COMPLETE, node.getLogString());
                            stampDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    DialogManager.showOkDialog(context, R.string.loyalty_card_reward_title
                                            , R.string.loyalty_card_reward_dialog, true, (Runnable) null, true);
                                }
                            });
                        }
                        ((LoyaltyCardNode) node).populateEarnedStamps(context, ((LinearLayout) parentLinearLayout.findViewById(R.id.loyalty_card_stamps)));
                        ((LoyaltyCardNode) node).populateProgressText(context, ((TextView) parentLinearLayout.findViewById(R.id.loyalty_card_stamp_progress)));
                        ((LoyaltyCardNode) node).getAvailableRewardsView(context, parentLinearLayout, LoyaltyCardFragment.this, true);
                        ((LoyaltyCardNode) node).getAlreadyRedeemedRewardsView(context, parentLinearLayout, LoyaltyCardFragment.this, true);
                        break;
                    // Each error code has its own message, shown in a single OK dialog with no
                    // action.
                    case LoyaltyCardNode.ERROR:
                        DialogManager.showOkDialog(getActivity(), R.string.loyalty_card_error_general, true, (DialogInterface.OnClickListener) null, true);
                        break;
                    case LoyaltyCardNode.INVALID_LOCATION:
                        DialogManager.showOkDialog(getActivity(), R.string.loyalty_card_error_invalid_location, true, (DialogInterface.OnClickListener) null, true);
                        break;
                    case LoyaltyCardNode.CODE_FOR_ANOTHER_CARD:
                        DialogManager.showOkDialog(getActivity(), R.string.loyalty_card_error_code_for_another_card, true, (DialogInterface.OnClickListener) null, true);
                        break;
                    case LoyaltyCardNode.NO_GPS_FIX:
                        DialogManager.showOkDialog(getActivity(), R.string.loyalty_card_error_no_gps_fix, true, (DialogInterface.OnClickListener) null, true);
                        break;
                    case LoyaltyCardNode.NOT_AT_LOCATION:
                        DialogManager.showOkDialog(getActivity(), R.string.loyalty_card_error_user_not_at_location, true, (DialogInterface.OnClickListener) null, true);
                        break;
                    case LoyaltyCardNode.STAMPING_DISABLED:
                        DialogManager.showOkDialog(getActivity(), R.string.loyalty_card_error_stamping_disabled, true, (DialogInterface.OnClickListener) null, true);
                        break;
                    case LoyaltyCardNode.TOO_FREQUENT:
                        DialogManager.showOkDialog(getActivity(), R.string.loyalty_card_error_stamp_frequency, true, (DialogInterface.OnClickListener) null, true);
                        break;
                }
            }

            @Override
            protected HashMap<String, Object> doInBackground(Void... params) {
                // Runs on the worker thread. node must be a LoyaltyCardNode, and the map it
                // returns drives onPostExecute.
                return ((LoyaltyCardNode) node).processNewStamp(getActivity(), qrString);
            }
        };
        // Started without parameters. The QR string reaches doInBackground through the final
        // captured qrString.
        task.execute();
    }
}
