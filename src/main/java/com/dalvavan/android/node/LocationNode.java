/*
 * Renders a location node's detail screen as a fixed stack of sections inherited from Node, plus a
 * block that links to the loyalty cards whose nids this node lists. getRelatedLoyaltyCards
 * resolves those nids through NodeCache, so a card row appears only when a node with that nid is
 * already cached; tapping the row opens the first cached match.
 */
package com.dalvavan.android.node;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.dalvavan.android.R;
import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.util.Strings;
import com.dalvavan.android.util.UI.UI;

import java.util.ArrayList;
import java.util.HashMap;

public class LocationNode extends Node {

  public LocationNode(Cursor cursor) {
    super(cursor);
  }
  public LocationNode(HashMap<String, Object> hashMap){
    super(hashMap);
  }


  public LocationNode(String JSONObj){
    super(JSONObj);
  }


  /**
   * Every section is appended to the same container in this call order, as getRelatedLoyaltyCards
   * shows by adding its block to vg, so moving a line moves its section. The background is set
   * only when vg is non-null, and vg is returned as given.
   */
  @Override
  public View getDetailView(Context context, final Fragment frag, ViewGroup vg, View.OnClickListener ocl) {
    getDetailViewHeader(context,     vg, ocl, true);
    getTitleHeader(context,          vg, ocl, true);
    getSmallActionButtons(context,   vg, ocl, true);
    getTimeView(context,             vg,           true);
    getStaticMapView(context,        vg, ocl, true);
    getBodyView(context,             vg,           true);
    getPriceView(context,            vg,           true);
    getOpeningHoursView(context,     vg,           true);
    getAudioView(context,            vg, ocl, true);
    getVideoView(context,            vg, ocl, true);
    getRelatedLoyaltyCards(context,  vg, ocl, true);
    getSocialButtonsView(context,         ocl,    vg, true);
    getTwitterView(context,               ocl,    vg, false);
    getMightAlsoLike(context,             ocl,    vg, false);
    getRawJsonView(context, vg);
    if(null != vg){vg.setBackgroundColor(Color.WHITE);}
    return vg;
  }

  /**
   * Returns null when loyalty_cards is empty; otherwise it returns the new block. The block is
   * also added to vg, followed by a rule if addBorder is set, when vg is non-null.
   */
  public View getRelatedLoyaltyCards(
      final Context context,
      ViewGroup vg,
      View.OnClickListener ocl,
      boolean addBorder) {
    String cardNids = getValue(NodeKeys.NODE_KEY.LOYALTY_CARDS, "");
    if(Strings.isEmpty(cardNids)){ return null; }

    // "12|40" gives two nids and a header counted as 2, even if one of them is not cached. "|12"
    // gives an empty first entry, for which getNodesUsingNid(String) returns an empty list, so no
    // row is added for it.
    String[] cardNidArray = cardNids.split("\\|");
    ViewGroup vg2 = UI.getLinearLayoutVertical(context);

    if(cardNidArray.length > 0){
      int num = cardNidArray.length;
      String title = context.getResources().getQuantityString(R.plurals.locations_with_loyalty_cards, num, num);
      vg2.addView(getTitleDataView(context, title, null, false, null, null, null));
      for(String cardNid : cardNidArray){
        final ArrayList<Node> nodes = NodeCache.getNodesUsingNid(cardNid);
        if(nodes.size() > 0){
          Runnable r = new Runnable() {
            @Override
            public void run() {
              BaseActivity.startWithNode(context, nodes.get(0), false);
            }
          };
          vg2.addView(getTitleDataView(context, "", nodes.get(0).getValue(NodeKeys.NODE_KEY.TITLE), true, ocl, r, null));
        }
      }
    }
    if(vg != null){
      vg.addView(vg2);
      if(addBorder){ vg.addView(getHorizontalRule(context)); }
    }
    return vg2;
  }
}
