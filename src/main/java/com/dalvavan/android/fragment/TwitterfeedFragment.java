/*
 * Shows the set node's detail views inside the base layout, or an empty wrapper when no node has
 * been set.
 */
package com.dalvavan.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvavan.android.R;

public class TwitterfeedFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // inflate the base layout
        ViewGroup parentView = (ViewGroup) inflater.inflate(R.layout.fragment_base, container, false);

        // empty LinearLayout to hold all the views for the feed
        ViewGroup parentLinearLayout = (ViewGroup) parentView.findViewById(R.id.fragment_wrapper);

        // Without a node, the empty wrapper is returned as it is.
        if (node != null) {
            node.getDetailView(getActivity(), this, parentLinearLayout, this);
        }

        return parentView;
    }

}
