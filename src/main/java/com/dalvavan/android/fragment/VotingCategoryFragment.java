/*
 * Shows a category's content nodes as a shuffled list in which the user picks one entry by tapping
 * its checkmark. onCreateView wires the vote and cancel buttons and starts DataFetchService with
 * this fragment as its Handler.Callback. handleMessage unpacks the single returned category node,
 * and updateAdapterData filters and shuffles its content nodes before giving them to the inner
 * adapter. The chosen node id is kept in selectedNid, and the adapter reads it while drawing each
 * row, so a checkmark tap only has to change that id and notify the adapter. Tapping elsewhere on
 * a row opens that row's node.
 */
package com.dalvavan.android.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvavan.android.R;
import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.node.CategoryNode;
import com.dalvavan.android.node.Node;
import com.dalvavan.android.node.NodeKeys;
import com.dalvavan.android.service.DataFetchService;
import com.dalvavan.android.util.Intents;
import com.dalvavan.android.util.L;
import com.dalvavan.android.util.Sort;
import com.dalvavan.android.util.UI.UI;

import java.util.ArrayList;
import java.util.Iterator;

public class VotingCategoryFragment extends BaseFragment implements Handler.Callback, View.OnClickListener {

	private ListView listview;
	private VotingCategoryAdapter adapter;

	/**
	 * Id of the node chosen with a checkmark; -1 means nothing is chosen yet, and while it stays
	 * -1 getView applies no vote styling at all.
	 */
	private int selectedNid = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_votingcategory, null);

		listview = (ListView) rootView.findViewById(R.id.list);
		listview.setBackgroundColor(UI.getMainAppColor());
		listview.setDividerHeight(0);

		// The voting category should always show a vote and cancel button
		rootView.findViewById(R.id.btn_vote).setOnClickListener(this);
		rootView.findViewById(R.id.btn_cancel).setOnClickListener(this);

		// Get the nodes that we will display
		String contents = node.getValue(NodeKeys.NODE_KEY.CONTENTS);
		// The list stays without an adapter until handleMessage receives the fetched data.
		DataFetchService.start(getContext(), this, contents);

		return rootView;
	}

	/**
	 * Changes the passed list in place: entries whose TYPE equals "ad" in any letter case are
	 * removed, and a missing TYPE counts as "" so it is kept. The first call creates the adapter
	 * and attaches it; later calls replace the adapter's copy of the nodes.
	 */
	private void updateAdapterData(final ArrayList<Node> nodes) {
		// Remove any ads from the list
		Iterator<Node> iter = nodes.iterator();
		// Removal goes through the iterator because removing from the list while looping over it
		// would throw ConcurrentModificationException.
		while (iter.hasNext()) {
			Node n = iter.next();
			if (n.getValue(NodeKeys.NODE_KEY.TYPE, "").equalsIgnoreCase("ad")) {
				iter.remove();
			}
		}

		// Order is random on every update, so each refetch shows the entries in a new order.
		Sort.sort(getContext(), nodes, Sort.SORT_ORDER.RANDOM);

		if (adapter == null) {
			adapter = new VotingCategoryAdapter(getActivity(), this, nodes);
			listview.setAdapter(adapter);
		} else {
			adapter.updateDisplayNodes(nodes);
		}

		listview.invalidateViews();
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean handleMessage(Message message) {
		L.p("In VotingCategoryFragment handle message!");
		Bundle data = message.getData();
		@SuppressWarnings("unchecked") ArrayList<Node> nodes = (ArrayList<Node>) data.getSerializable("RESULT_NODE");
		// Exactly one result node is expected, and it must be a CategoryNode for the cast below;
		// any other count only logs an error.
		if (nodes.size() == 1) {
			Node n = nodes.get(0);
			CategoryNode cn = (CategoryNode) n;
			ArrayList<Node> displayNodes = cn.getAllContentNodes();
			// An empty content list leaves whatever the list already shows.
			if (displayNodes.size() > 0) {
				updateAdapterData(displayNodes);
			}
		} else {
			L.p("Error while getting node data!");
		}

		// End the loading screen
		if (mListener != null) mListener.onFragmentInteraction(4, null);
		return false;
	}

	/**
	 * Holds its own copy of the nodes, so later changes to the list passed in do not reach the
	 * rows.
	 */
	private class VotingCategoryAdapter extends BaseAdapter {

		final ArrayList<Node> nodes = new ArrayList<>();
		final Context context;
		final View.OnClickListener listener;
		final LayoutInflater inflater;

		VotingCategoryAdapter(Context context, View.OnClickListener listener, ArrayList<Node> originalDisplayNodes) {
			this.context = context;
			this.listener = listener;
			this.nodes.addAll(originalDisplayNodes);
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		private void updateDisplayNodes(ArrayList<Node> newDisplayNodes) {
			this.nodes.clear();
			this.nodes.addAll(newDisplayNodes);
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return nodes.size();
		}

		@Override
		public Object getItem(int i) {
			return nodes.get(i);
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int index, View oldView, ViewGroup viewGroup) {
			Node n = nodes.get(index);
			// The node builds its own row view and may reuse oldView.
			View view = n.getVoteListview(context, oldView);

			// Add so we know which node this list item represents
			view.setOnClickListener(listener);
			// The tag is how onClick finds the node behind a tapped row or checkmark.
			view.setTag(n);

			// Handle if this item was 'voted' for!
			ImageView checkmark = (ImageView) view.findViewById(R.id.node_base_vote_checkmark);
			checkmark.setOnClickListener(listener);
			// Rows are recycled, so once a selection exists each branch sets the typeface,
			// subtitle, colours and checkmark image again, and no style from an earlier row
			// carries over.
			if (selectedNid != -1) {
				TextView titleTv = (TextView) view.findViewById(R.id.node_base_vote_title);
				TextView selectedVoteTv = (TextView) view.findViewById(R.id.node_base_vote_subtitle);
				if (selectedNid == n.getNodeId()) {
					titleTv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
					selectedVoteTv.setText(R.string.voting_selected);
					selectedVoteTv.setBackgroundColor(Color.YELLOW);
					selectedVoteTv.setTextColor(UI.getMainAppColor());
					titleTv.setTextColor(Color.BLACK);

					checkmark.setImageResource(R.drawable.ic_check_checked);
				} else {
					titleTv.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
					selectedVoteTv.setText("");
					selectedVoteTv.setBackgroundColor(Color.WHITE);

					checkmark.setImageResource(R.drawable.ic_check_unchecked);
					titleTv.setTextColor(Color.GRAY);
					selectedVoteTv.setText("");
				}
			}

			return view;
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.btn_vote) {
			Toast.makeText(getContext(), "Code to send vote goes here!", Toast.LENGTH_SHORT).show();

		} else if (id == R.id.btn_cancel) {
			getActivity().runOnUiThread(Intents.getEndActivityRunnable(getActivity()));

		} else if (id == R.id.node_base_vote_checkmark) {
			// The checkmark's direct parent must be the row view that getView tagged with its
			// node.
			View base = (View) view.getParent();
			Node n = (Node) base.getTag();
			selectedNid = n.getNodeId();

			Toast.makeText(getContext(), "Selected " + n.toString() + "! Click Vote to send your vote!", Toast.LENGTH_SHORT).show();
			listview.invalidate();
			// Redraws the visible rows, so the previous choice loses its bold yellow styling and
			// the new one gains it.
			adapter.notifyDataSetChanged();

		} else {
			// Any other click comes from a row view itself, which carries its node as its tag.
			Node n = (Node) view.getTag();
			BaseActivity.startWithNode(getContext(), n, false);
		}
	}


}
