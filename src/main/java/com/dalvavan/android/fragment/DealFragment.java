/*
 * Shows a deal node and handles its redeem button. A click on the redeem wrapper asks the node for
 * its redemption status. A redeemable deal goes through a confirm dialog in redeemDeal, while the
 * expired, error and too-soon states only show a message. Confirming generates a code, records the
 * use time on the node, saves it and rebuilds the button through updateRedeemed.
 */
package com.dalvavan.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvavan.android.R;
import com.dalvavan.android.node.DealNode;
import com.dalvavan.android.node.NodeKeys;
import com.dalvavan.android.util.DialogManager;
import com.dalvavan.android.util.analytics.Analytics;

import java.util.UUID;

public class DealFragment extends BaseFragment {

    private ViewGroup redeemButtonWrapper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        redeemButtonWrapper = (ViewGroup)rootView.findViewById(R.id.redeem_now_wrapper);
        // The layout may lack the wrapper; then no listener is set here.
        if(redeemButtonWrapper!=null) {
            redeemButtonWrapper.setOnClickListener(this);
        }

        return rootView;

    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.redeem_now_wrapper) {
            DealNode dealNode = (DealNode) node;

            DealNode.DEAL_REDEMPTION_STATUS status = dealNode.getRedemptionStatus();

            // A status not listed in these branches leaves the click without effect.
            if(status == DealNode.DEAL_REDEMPTION_STATUS.CAN_BE_REDEEMED) {
                redeemDeal(getActivity());
            }
            else if(status == DealNode.DEAL_REDEMPTION_STATUS.HAS_EXPIRED) {
                DialogManager.showOkDialog(getActivity(), R.string.deal_has_expired, true, (Runnable) null, true);
            }
            else if(status == DealNode.DEAL_REDEMPTION_STATUS.ERROR) {
                DialogManager.showOkDialog(getActivity(), R.string.deal_error, true, (Runnable) null, true);
            }
            else if(status == DealNode.DEAL_REDEMPTION_STATUS.TOO_SOON) {

                String title = getActivity().getString(R.string.deal_cannot_redeem_title);

                DialogManager.showOkDialog(getActivity(), title, dealNode.getTooSoonMessage(getActivity()), true, null, null, null, null, true, false);
            }

        }
        else {
            super.onClick(v);
        }
    }

    /**
     * Replaces the wrapper's children with a new button view from the node, built after the use
     * time was saved.
     */
    private void updateRedeemed() {
        redeemButtonWrapper.removeAllViews();
        View dealButtonView = ((DealNode)node).getDealButtonView(getContext(), null, false);
        redeemButtonWrapper.addView(dealButtonView);
    }

    protected void redeemDeal(final Context context) {

        // Runs only when the user confirms the OK/cancel dialog shown at the end of this method.
        final Runnable onClick = new Runnable() {
            @Override
            public void run() {

                String dealCode = UUID.randomUUID().toString();

                // A UUID string starts with eight hex digits, so the code is eight uppercase hex
                // characters such as "3F2A9C01". It is shown to the user but not stored on the
                // node.
                dealCode = dealCode.substring(0, 8).toUpperCase();

                node.setValue(NodeKeys.NODE_KEY.DEAL_LAST_USE, String.valueOf(System.currentTimeMillis()));
                node.save(context, false, false);

                String title = getString(R.string.deal_alert_redeem_title, node.getValue(NodeKeys.NODE_KEY.TITLE));

                String confirmation = "Code: " + dealCode + "\n\n" + getString(R.string.deal_alert_redeem_msg);

                // Posted rather than called directly, so the button rebuild runs on a later pass
                // of the looper, after this callback returns.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        updateRedeemed();
                    }
                });

                Analytics.logEvent(context, Analytics.EVENTS.DEAL_REDEEMED, node.getLogString());

                DialogManager.showOkDialog(context, title, confirmation, false, null, null, null, null, true, false);


            }
        };

        DialogManager.showOkCancelDialog(context, R.string.deal_redeem, R.string.deal_redeem_now, true, android.R.string.cancel, onClick, true);

    }



}
