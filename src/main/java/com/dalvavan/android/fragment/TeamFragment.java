package com.dalvavan.android.fragment;

import android.view.View;

import com.dalvavan.android.R;
import com.dalvavan.android.node.GameNode;
import com.dalvavan.android.node.TeamNode;

/**
 * TeamFragment will override onClick for the following:
 * - Team1
 * - Team2
 * so that clicking on either team sends you right to that team's info view
 */

public class TeamFragment extends BaseFragment implements View.OnClickListener {


    @Override
    public void onClick(View v) {

        // pass the clicked team's node on, so the listener can open that team's view
        int id = v.getId();
        // The image and the name of a team both lead to the same team.
        if (id == R.id.team1_image || id == R.id.team1_name) {
            // node must be a GameNode here; team numbers are 1 and 2.
            TeamNode teamNode = ((GameNode) node).getTeamNode(1);
            mListener.onFragmentInteraction(2, teamNode);
        } else if (id == R.id.team2_image || id == R.id.team2_name) {
            TeamNode teamNode = ((GameNode) node).getTeamNode(2);
            mListener.onFragmentInteraction(2, teamNode);

        } else {
            // for everything else use the default handling
            super.onClick(v);
        }
    }

}
