/*
 * Shows a game node between two teams. Tapping either team's image or name passes that team's node
 * to the fragment listener with code 2. The submit button opens SubmitScoreUpdateFragment, a
 * dialog showing both teams. The dialog gets its context and game node from setValues, which must
 * run before show because onCreateDialog builds the view from those fields.
 */
package com.dalvavan.android.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvavan.android.R;
import com.dalvavan.android.node.GameNode;
import com.dalvavan.android.node.Node;
import com.dalvavan.android.node.TeamNode;
import com.dalvavan.android.util.DialogManager;
import com.dalvavan.android.util.Images;
import com.dalvavan.android.util.Strings;

public class GameFragment extends BaseFragment implements View.OnClickListener{
    @Override
    public void onClick(View v) {
        // Each team's image and name share a case, so either tap passes the same team node.
        switch (v.getId()) {
            case R.id.team1_image:
            case R.id.team1_name:
                TeamNode teamNode = ((GameNode) node).getTeamNode(1);
                mListener.onFragmentInteraction(2, teamNode);
                break;

            case R.id.team2_image:
            case R.id.team2_name:
                teamNode = ((GameNode) node).getTeamNode(2);
                mListener.onFragmentInteraction(2, teamNode);
                break;

            case R.id.node_game_submit_score_update_button:
                // Removes any earlier fragment tagged "dialog" so only one is on screen. show
                // commits this transaction, and addToBackStack lets Back pop it.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                // Create and show the dialog.
                SubmitScoreUpdateFragment submitScoreUpdate = new SubmitScoreUpdateFragment();
                submitScoreUpdate.setValues(getContext(), node);
                submitScoreUpdate.show(ft, "dialog");
                break;

            // Any other id goes to BaseFragment's handler.
            default:
                super.onClick(v);
        }
    }

    public static class SubmitScoreUpdateFragment extends DialogFragment{

        private Context context;
        private Node gameNode;
        private TeamNode team1;
        private TeamNode team2;


        /**
         * Casts the node to GameNode and fetches teams 1 and 2 up front for getScoreUpdateDialog.
         */
        public void setValues(Context context, Node gameNode) {
            this.context = context;
            this.gameNode = gameNode;
            this.team1 = ((GameNode) this.gameNode).getTeamNode(1);
            this.team2 = ((GameNode) this.gameNode).getTeamNode(2);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(getScoreUpdateDialog());


            // Create the AlertDialog object and return it
            return builder.create();
        }

        public View getScoreUpdateDialog(){
            View view = View.inflate(context, R.layout.node_game_enter_score_dialog, null);

            Button ok = (Button) view.findViewById(R.id.node_game_enter_score_dialog_button);
            // The OK button shows a fixed confirmation message and then dismisses this dialog.
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogManager.showOkDialog(context, "Scores sent", "Your score has been successfully sent!", true, null, null,null, null, true, false);
                    dismiss();
                }
            });

            ImageView team1Image = (ImageView) view.findViewById(R.id.team1_img);
            ImageView team2Image = (ImageView) view.findViewById(R.id.team2_img);
            TextView team1Text = (TextView) view.findViewById(R.id.team1_tv);
            TextView team2Text = (TextView) view.findViewById(R.id.team2_tv);

            String team1Image_url = team1.getMainImage();
            String team2Image_url = team2.getMainImage();

            // Each team shows its main image when it has one, otherwise its acronym. The unused
            // view is made INVISIBLE, so both slots keep their layout space.
            if (Strings.isEmpty(team1Image_url)) {
                team1Image.setVisibility(View.INVISIBLE);
                team1Text.setText(team1.getAcronym());
            } else {
                Images.loadCmsImage(context, team1Image, team1Image_url);
                team1Text.setVisibility(View.INVISIBLE);
            }

            if (Strings.isEmpty(team2Image_url)) {
                team2Image.setVisibility(View.INVISIBLE);
                team2Text.setText(team2.getAcronym());
            } else {
                Images.loadCmsImage(context, team2Image, team2Image_url);
                team2Text.setVisibility(View.INVISIBLE);
            }
            return view;
        }


    }
}
