/*
 * Lets the user type a search term and shows the results in a nested CategoryFragment. onClick
 * rejects empty text, or shows a loading dialog and starts SearchService with this fragment as its
 * Handler.Callback. The result comes back in handleMessage. It removes the dialogs and hides the
 * keyboard. With arg1 of 0 it reads the RESULT_NODE from the message bundle, then either clears
 * old results and says nothing was found, or puts a new CategoryFragment into the results frame.
 * Any other arg1 shows an error dialog.
 */
package com.dalvavan.android.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dalvavan.android.R;
import com.dalvavan.android.node.Node;
import com.dalvavan.android.node.NodeKeys;
import com.dalvavan.android.service.SearchService;
import com.dalvavan.android.util.DialogManager;
import com.dalvavan.android.util.L;
import com.dalvavan.android.util.Strings;
import com.dalvavan.android.util.UI.UI;
import com.dalvavan.android.util.analytics.Analytics;

public class SearchFragment extends BaseFragment implements View.OnClickListener, Handler.Callback {
    private EditText editText;
    private Button searchButton;
    private FrameLayout fragmentWrapper;

    /**
     * Screen name logged to analytics in onCreateView.
     */
    public final String FRAGMENT_NAME = "Search";

    // holds the results of the last search
    private CategoryFragment categoryFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mListener.onFragmentInteraction(1, getResources().getString(R.string.search_activity_title));
        LinearLayout searchLinearLayout = (LinearLayout) inflater.inflate(R.layout.fragment_search, container, false);
        searchLinearLayout.findViewById(R.id.separator).setBackgroundColor(UI.getMainAppColor());
        fragmentWrapper = (FrameLayout) searchLinearLayout.findViewById(R.id.fragment_search_wrapper);
        editText = (EditText) searchLinearLayout.findViewById(R.id.search_text);

        // Forces the soft keyboard open as the screen appears. handleMessage hides it again when a
        // search finishes.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        searchButton = (Button) searchLinearLayout.findViewById(R.id.search_button);
        searchButton.setOnClickListener(this);

        mListener.onFragmentInteraction(4, null);

        Analytics.logScreen(getActivity(), FRAGMENT_NAME);

        return searchLinearLayout;
    }

    @Override
    public boolean shouldHideToolbar() {
        return false;
    }

    @Override
    public void onClick(View v) {
        String searchText = editText.getText().toString();
        // Empty text starts no search and shows a dialog asking for input.
        if (Strings.isEmpty(searchText)) {
            DialogManager.showOkDialog(getActivity(), R.string.search_no_search_text, true, (DialogInterface.OnClickListener) null, true);
        } else {
            DialogManager.showLoadingDialog(getActivity(), R.string.loading, true, true);
            // Passing this as the callback sends the outcome to handleMessage.
            SearchService.start(getActivity(), this, searchText, 1);
            Analytics.logEvent(getContext(), Analytics.EVENTS.SEARCH, searchText);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {

        L.p("In SearchFragment handleMessage()");
        Bundle b = msg.getData();

        // Dialogs are removed before the attachment check, so the loading dialog goes away even if
        // the fragment has been detached.
        DialogManager.removeAllDialogs();
        Context context = getContext();
        if (context == null) {
            // the fragment is no longer attached
            return true;
        }
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard using the search field's window token.
        inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);

        // non-zero means there's an error here
        if (msg.arg1 == 0) {
            Node resultNode = (Node) b.getSerializable("RESULT_NODE");
            // An empty result also clears the last results, so old matches are not left showing
            // under the "nothing found" dialog.
            if (resultNode.getAllContentNodes().size() == 0) { // no results
                // let's remove the old fragment
                fragmentWrapper.removeAllViews();
                categoryFragment = null;

                DialogManager.showOkDialog(getActivity(), R.string.search_nothing_found, true, (DialogInterface.OnClickListener) null, true);
            } else {
                // A new CategoryFragment is made for every search, and replace swaps out the one
                // shown before.
                categoryFragment = new CategoryFragment();
                categoryFragment.setNode(resultNode);

                // not added to the back stack
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_search_wrapper, categoryFragment, resultNode.getValue(NodeKeys.NODE_KEY.TITLE)).commit();
            }
        } else {
            DialogManager.showOkDialog(getActivity(), R.string.search_error, true, (DialogInterface.OnClickListener) null, true);

        }
        // Returning true marks the message as handled, whatever the outcome.
        return true;
    }
}
