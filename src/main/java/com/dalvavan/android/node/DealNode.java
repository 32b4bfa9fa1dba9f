/*
 * Handles deal nodes whose reuse is limited to a number of days after the last use.
 * getRedemptionStatus first checks whether the deal is in its active window. If it is, the status
 * depends on the DAYS_BETWEEN_REUSE field and the last-use timestamp. getDealButtonView uses the
 * same status to choose its label, and getTooSoonMessage turns the time left into a plural-aware
 * message. getDetailView puts the deal button among the shared node sections, in a fixed order.
 */
package com.dalvavan.android.node;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvavan.android.R;
import com.dalvavan.android.util.Dates;
import com.dalvavan.android.util.Strings;
import com.dalvavan.android.util.UI.UI;

import java.util.HashMap;

public class DealNode extends Node {

    public DealNode(Cursor c) {
        super(c);
    }
    public DealNode(String json) {
        super(json);
    }
    public DealNode(HashMap<String, Object> ns) {
        super(ns);
    }

    /**
     * A missing or empty last-use field reads as 0, which the callers treat as never used.
     * Non-numeric text makes Long.valueOf throw NumberFormatException.
     */
    protected long getDealLastUse() {
        String s = this.getValue(NodeKeys.NODE_KEY.DEAL_LAST_USE);

        if( Strings.isEmpty(s))
            return 0;
        return Long.valueOf(s);
    }

    public enum DEAL_REDEMPTION_STATUS {CAN_BE_REDEEMED, HAS_EXPIRED, TOO_SOON, ERROR};

    /**
     * Expiry comes first: a deal outside its window is HAS_EXPIRED whatever its reuse state. A
     * reuse period of zero or less means it can always be redeemed while active.
     */
    public DEAL_REDEMPTION_STATUS getRedemptionStatus() {
        DEAL_REDEMPTION_STATUS ret = DEAL_REDEMPTION_STATUS.CAN_BE_REDEEMED;

        // Quick check for expired
        boolean isHappeningNow = Dates.isHappeningNow(this);
        if( !isHappeningNow)
            ret = DEAL_REDEMPTION_STATUS.HAS_EXPIRED;
        else {
            // if there is "days between reuse" present in node && last usage > 0 then we have to check if the scan is too soon

            int daysBetweenReuse = Integer.valueOf( getValue(NodeKeys.NODE_KEY.DAYS_BETWEEN_REUSE, "0"));
            if( daysBetweenReuse <= 0)
                ret = DEAL_REDEMPTION_STATUS.CAN_BE_REDEEMED;
            else {
                long lastUse = getDealLastUse();
                // Example: with 7 reuse days and a last use 3 days ago, lastUse plus 7 days is
                // still in the future, so the result is TOO_SOON. With a last use 8 days ago the
                // deal can be redeemed again.
                if( lastUse <= 0 || ( lastUse + (daysBetweenReuse * DAYS_TO_MS_CONSTANT) < System.currentTimeMillis() ))
                    ret = DEAL_REDEMPTION_STATUS.CAN_BE_REDEEMED;
                else
                    ret = DEAL_REDEMPTION_STATUS.TOO_SOON;
            }
        }
        return ret;
    }

    /**
     * 86,400,000 ms per day, which fits in an int. The field is a long, so daysBetweenReuse times
     * this constant is computed in long arithmetic.
     */
    private final long DAYS_TO_MS_CONSTANT = 24 *60 * 60 * 1000;
    private final long HOURS_TO_MS_CONSTANT = 60 * 60 * 1000;
    private final long MINUTES_TO_MS_CONSTANT = 60 * 1000;
    /**
     * Measures the gap between now and the end of the reuse window, with Math.abs keeping it
     * non-negative. It then splits the gap into whole days, hours and minutes and picks one
     * message form.
     */
    public String getTooSoonMessage(Context con) {
        // get how long until scannable again
        long lastUse = getDealLastUse();
        int daysBetweenReuse = Integer.valueOf( getValue(NodeKeys.NODE_KEY.DAYS_BETWEEN_REUSE));
        long timeUntil = Math.abs( System.currentTimeMillis() - (lastUse + ( daysBetweenReuse *DAYS_TO_MS_CONSTANT)) );

        // Each unit is removed before the next is computed. For example, 2h 30m gives 0 days, 2
        // hours and 30 minutes.
        int daysMsgNum = (int) (timeUntil / DAYS_TO_MS_CONSTANT);
        timeUntil -= daysMsgNum * DAYS_TO_MS_CONSTANT;
        int hoursMsgNum = (int) (timeUntil / HOURS_TO_MS_CONSTANT);
        timeUntil -= hoursMsgNum * HOURS_TO_MS_CONSTANT;
        int minutesMsgNum = (int) ((timeUntil) / MINUTES_TO_MS_CONSTANT);

        String ret;
        // Any whole day shows days only. More than 3 hours shows hours only (5h 10m reads as 5
        // hours). 1 to 3 hours shows hours and minutes. Anything under an hour shows minutes only.
        if( daysMsgNum > 0 ) {
            String daysMsg = con.getResources().getQuantityString(R.plurals.deal_day, daysMsgNum, daysMsgNum);
            ret = con.getString(R.string.deal_redeemed_too_soon, daysMsg);
        } else if( hoursMsgNum > 3) {
            String hourMsg = con.getResources().getQuantityString(R.plurals.deal_hour, hoursMsgNum, hoursMsgNum);
            ret = con.getString(R.string.deal_redeemed_too_soon, hourMsg);
        } else if( hoursMsgNum <= 3 && hoursMsgNum > 0){
            String hourMsg = con.getResources().getQuantityString(R.plurals.deal_hour, hoursMsgNum, hoursMsgNum);
            String minuteMsg = con.getResources().getQuantityString(R.plurals.deal_minute, minutesMsgNum, minutesMsgNum);
            String andString = con.getResources().getString(R.string.and);
            ret = con.getString(R.string.deal_redeemed_too_soon, hourMsg + " " + andString + " " + minuteMsg);
        } else {
            String minuteMsg = con.getResources().getQuantityString(R.plurals.deal_minute, minutesMsgNum, minutesMsgNum);
            ret = con.getString(R.string.deal_redeemed_too_soon, minuteMsg);
        }
        return ret;
    }

    @Override
    public View getDetailView(Context con, Fragment frag, ViewGroup vg, View.OnClickListener onClickListener) {
        // Sections are appended to vg in this order. Every section except Twitter and
        // might-also-like passes true, so each of those is followed by a rule.
        getDetailViewHeader(con, vg, onClickListener, true);
        getTitleHeader(con, vg, onClickListener, true);
        getSmallActionButtons(con, vg, onClickListener, true);

        getTimeView(con, vg, true);
        getStaticMapView(con, vg, onClickListener, true);
        getDealButtonView(con, vg, true);
        getBodyView(con, vg, true);

        getPriceView(con, vg, true);
        getAudioView(con, vg, onClickListener, true);
        getVideoView(con, vg, onClickListener, true);

        getSocialButtonsView(con, onClickListener, vg, true);
        getTwitterView(con, onClickListener, vg, false);
        getMightAlsoLike(con, onClickListener, vg, false);
        getRawJsonView(con, vg);

        if( vg != null)
            vg.setBackgroundColor(Color.WHITE);

        return vg;
    }

    /**
     * Returns null, with nothing added, when the deal is outside its active window. Otherwise the
     * "redeemable every" line uses the reuse days as the plural count, with 0 when the field is
     * missing.
     */
    public View getDealButtonView(final Context con, ViewGroup vg, boolean addRules) {

        if( !Dates.isHappeningNow( this))
            return null;

        // Show either redemption particulars OR redeem now label if can be redeemed again
        RelativeLayout rl = (RelativeLayout) RelativeLayout.inflate(con, R.layout.node_deal_redeem_button, null);

        TextView tvRedeemableEvery = (TextView) rl.findViewById(R.id.redeemable_every);
        tvRedeemableEvery.setTextColor(UI.getMainAppColor());

        String reuseDays = getValue(NodeKeys.NODE_KEY.DAYS_BETWEEN_REUSE);
        int daysBetweenReuse = 0;
        if( Strings.isNotEmpty(reuseDays))
            daysBetweenReuse = Integer.valueOf(reuseDays);
        String redeemEvery = con.getResources().getQuantityString(R.plurals.redeemable_every, daysBetweenReuse, daysBetweenReuse);

        // top label
        TextView tvRedeemNow = (TextView) rl.findViewById(R.id.redeem_now);
        tvRedeemNow.setTextColor(UI.getMainAppColor());

        // if node can't be redeemed, show message appropriate
        if( getRedemptionStatus() != DEAL_REDEMPTION_STATUS.CAN_BE_REDEEMED) {
            // it's possible that node has never been used
            long lastUse = getDealLastUse();
            if( lastUse > 0) {
                String date = Dates.getDateFromTimestamp(lastUse);
                if( Strings.isNotEmpty(date))
                    tvRedeemNow.setText( con.getString(R.string.deal_redeemed_when, date));
            }
        }


        tvRedeemableEvery.setText(redeemEvery);

        // The layout is returned whether or not vg is null, so a caller can place it itself.
        if( vg != null) {
            vg.addView(rl);
            if (addRules)
                vg.addView( getHorizontalRule(con));
        }

        return rl;
    }
}
