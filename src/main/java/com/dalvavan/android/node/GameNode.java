/*
 * A sports game node, built from a JSON string, a cursor row or a map, that renders itself as a
 * list row and as a detail screen. Its home and visiting teams are looked up by node id in
 * NodeCache and kept in team1 and team2; an empty TeamNode stands in when none is found. The
 * detail screen stacks a header (names, logos, scores, period label, favorite star) and a score
 * table with one column per period, followed by sections from Node. Scores come from the explicit
 * score fields when set, otherwise from summing "|"-delimited per-period strings. The period or
 * final label depends on where the current time falls between the start and end fields.
 */
package com.dalvavan.android.node;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;

import com.dalvavan.android.R;
import com.dalvavan.android.node.NodeKeys.NODE_KEY;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.util.Dates;
import com.dalvavan.android.util.Favorites;
import com.dalvavan.android.util.Images;
import com.dalvavan.android.util.L;
import com.dalvavan.android.util.Prefs;
import com.dalvavan.android.util.Strings;
import com.dalvavan.android.util.UI.UI;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

public class GameNode extends Node {

	/**
	 * Each constructor hands its source data to Node unchanged.
	 */
	public GameNode(String jsonDataString) {
		super(jsonDataString);
	}

	public GameNode(Cursor nodeFromCursor) {
		super(nodeFromCursor);
	}

	public GameNode(HashMap<String,Object> dataMap) {
		super(dataMap);
	}

	/**
	 * Separates per-period scores, as in "1|0|3". Every split quotes it with Pattern.quote,
	 * because a bare "|" is regex alternation and would split between every character.
	 */
	public static final String GAME_PERIOD_DELIMITER = "|";

    /**
     * Type string used by the CMS to identify nodes of this type
     */
	public static final String TYPE_STRING = "game";
	
	/**
	 * Both team fields stay null until populateRelatedNodes fills them.
	 * populateViewGroupWithGameInfo resets both to null, so code that reads them directly must run
	 * after a fresh populateRelatedNodes or getTeamNode call.
	 */
	private TeamNode team1; // Home Team
	private TeamNode team2; // Visting
	
	/******************** OVERRIDES **********************/
	
	@Override
	protected void afterNodeCreated() {
		// Base setup runs first; populateRelatedNodes then reads the team ids through getValue.
		super.afterNodeCreated();		
		populateRelatedNodes();
		
	}
	
	/**
	 * Fills only fields that are still null, so repeated calls do not redo the lookups. The first
	 * cached node for the id is cast to TeamNode. An empty-map TeamNode is used when the cache has
	 * none, so later getValue and getAcronym calls have an object to work on.
	 */
	private void populateRelatedNodes() {
		// Setup the played teams
		if (team1 == null) {
			String team1Nid = getValue(NODE_KEY.HOME_TEAM);
			ArrayList<Node> team1Nodes = NodeCache.getNodesUsingNid(team1Nid);
			if (team1Nodes.size() == 0) {
				team1 = new TeamNode(new HashMap<String, Object>());
			} else {
				team1 = (TeamNode)team1Nodes.get(0);
			}
		}
		
		if (team2 == null) {
			String team2Nid = getValue(NODE_KEY.VISITING_TEAM);
			ArrayList<Node> team2Nodes = NodeCache.getNodesUsingNid(team2Nid);
			if (team2Nodes.size() == 0) {
				team2 = new TeamNode(new HashMap<String, Object>());
			} else {
				team2 = (TeamNode)team2Nodes.get(0);
			}
		}
	}
	
	@Override
	protected View getDetailViewHeader(Context context, ViewGroup detailViewContainer, OnClickListener onClickListener, boolean addHorizontalRulesBeneath) {

		populateRelatedNodes();

		
		LinearLayout linearLayout = (LinearLayout)LinearLayout.inflate(context, R.layout.node_game_detailview_top, null);

		populateViewGroupWithGameInfo(context, linearLayout);
		  
		// getTeamNode calls populateRelatedNodes again, which restores the teams that
		// populateViewGroupWithGameInfo just cleared. The team1 and team2 reads below, and the
		// later score table, depend on this.
		Runnable team1Runnable = getTeamNode(1).doWhenSelected(context);
		Runnable team2Runnable = getTeamNode(2).doWhenSelected(context);

		TextView team1NameText = (TextView)linearLayout.findViewById(R.id.team1_name);
		TextView team2NameText = (TextView)linearLayout.findViewById(R.id.team2_name);
		
		// A team's name color changes only when its primary color is non-empty, with black passed
		// as the fallback. Otherwise the layout's color stays.
		String team1PrimaryColor = team1.getValue(NODE_KEY.PRIMARY_COLOR);
		if (Strings.isNotEmpty(team1PrimaryColor)) {
			team1NameText.setTextColor(UI.getColorIntFromString(team1PrimaryColor, Color.BLACK));
		}
		String team2PrimaryColor = team2.getValue(NODE_KEY.PRIMARY_COLOR);
		if (Strings.isNotEmpty(team2PrimaryColor)) {
			team2NameText.setTextColor(UI.getColorIntFromString(team2PrimaryColor, Color.BLACK));
		}

        TextView team1ScoreText = (TextView)linearLayout.findViewById(R.id.team1_score);
        TextView team2ScoreText = (TextView)linearLayout.findViewById(R.id.team2_score);
        TextView gamePeriodText = (TextView)linearLayout.findViewById(R.id.game_period);
        TextView teamAtSymbolText = (TextView)linearLayout.findViewById(R.id.team_at_symbol);

		// Scores, period label and "@" are forced to dark gray in the header, overriding whatever
		// populateViewGroupWithGameInfo or the layout set.
		team1ScoreText.setTextColor(Color.DKGRAY);
		team2ScoreText.setTextColor(Color.DKGRAY);
		gamePeriodText.setTextColor(Color.DKGRAY);
		teamAtSymbolText.setTextColor(Color.DKGRAY);

		
		// Team 1
		linearLayout.findViewById(R.id.team1_image).setTag(team1Runnable);
		// A team's image and name carry the same Runnable from that team's doWhenSelected and
		// share the caller's listener, so tapping either view gives the listener the same tag.
		team1NameText.setTag(team1Runnable);
		
		linearLayout.findViewById(R.id.team1_image).setOnClickListener(onClickListener);
		team1NameText.setOnClickListener(onClickListener);
		
		// Team 2
		linearLayout.findViewById(R.id.team2_image).setTag(team2Runnable);
		team2NameText.setTag(team2Runnable);
		
		linearLayout.findViewById(R.id.team2_image).setOnClickListener(onClickListener);
		team2NameText.setOnClickListener(onClickListener);

		ViewGroup topDetailLeftFrame = (ViewGroup) linearLayout.findViewById(R.id.favoriteframelayout);

		if (shouldShowFavoriteStar()) {
		   // setup favoriting
		   Favorites.setupFavoriteButton(context, this, topDetailLeftFrame, onClickListener);
		} else {
	       // GONE rather than INVISIBLE, so the hidden favorite frame takes no space.
	       topDetailLeftFrame.setVisibility(View.GONE);
		}
		
		// With a null container, the header is only returned, not attached. The rule is added only
		// on request.
		if (detailViewContainer != null) {
			detailViewContainer.addView(linearLayout);
			if (addHorizontalRulesBeneath) detailViewContainer.addView(getHorizontalRule(context));
		} 		
		
		return linearLayout;

	}
    
	/**
	 * Sections are added in order. The header must come first: its getTeamNode calls restore team1
	 * and team2, which getGamePeriodInfo reads without refreshing them. The return value is the
	 * container itself, and may be null.
	 */
	@Override
	public View getDetailView(Context context, Fragment fragment, ViewGroup detailViewContainer, OnClickListener onClickListener) {

		// Header
		getDetailViewHeader(context, detailViewContainer, onClickListener, true);
		
		// Game Period (score card)
		getGamePeriodInfo(context, detailViewContainer, onClickListener, true);
		
		// Static map
		getStaticMapView(context, detailViewContainer, onClickListener, true);
		
		
		// The node body
		getBodyView(context, detailViewContainer, true);
		
		// Price
		getPriceView(context, detailViewContainer, true);

		getAudioView(context, detailViewContainer, onClickListener, true);
		getVideoView(context, detailViewContainer, onClickListener, true);
		
		getSocialButtonsView(context, onClickListener, detailViewContainer, true);

		getTwitterView(context, onClickListener, detailViewContainer, false);
		getMightAlsoLike(context, onClickListener, detailViewContainer, false);
		
		if (detailViewContainer != null) detailViewContainer.setBackgroundColor(Color.WHITE);
		
		return detailViewContainer;

	}

	/**
	 * Builds the score table. The top row holds a blank cell, the period numbers and a total or
	 * final label. Each team row holds a logo or acronym, one score per period and a total, with a
	 * 1dp separator after every cell. Example: home "1|0|3", visiting "0|2|1", minimum 2 gives
	 * three period columns, with totals 4 and 3 when no explicit scores are set.
	 */
	protected View getGamePeriodInfo(Context context, ViewGroup detailViewContainer, OnClickListener onClickListener, boolean addHorizontalRulesBeneath) {

		// Create the layout, get the game node layout
		Integer homeTeamFirst = Prefs.getInt(ConfigDumpService.CMS_CONFIG.HOME_TEAM_FIRST.backendName(), 1); 
		LinearLayout linearLayout = (LinearLayout)LinearLayout.inflate(context, R.layout.node_game_score, null);

		TableRow topRow = (TableRow)linearLayout.findViewById(R.id.game_overview_row_innings);
		TableRow bottomRow1 = null;
		TableRow bottomRow2 = null;
		// Row order depends on the HOME_TEAM_FIRST config
		if (homeTeamFirst > 0) {
			// HOME_TEAM_FIRST defaults to 1 when unset. Home data always goes into bottomRow1 and
			// visiting data into bottomRow2, so this choice only changes which layout row each
			// team lands in.
			bottomRow1 = (TableRow)linearLayout.findViewById(R.id.game_overview_row_team2);
			bottomRow2 = (TableRow)linearLayout.findViewById(R.id.game_overview_row_team1);
		} else {
			bottomRow1 = (TableRow)linearLayout.findViewById(R.id.game_overview_row_team1);
			bottomRow2 = (TableRow)linearLayout.findViewById(R.id.game_overview_row_team2);
		}

		LinearLayout vrLine1 = (LinearLayout)linearLayout.findViewById(R.id.game_overview_row_line_1);
		LinearLayout vrLine2 = (LinearLayout)linearLayout.findViewById(R.id.game_overview_row_line_2);
		LinearLayout vrLine3 = (LinearLayout)linearLayout.findViewById(R.id.game_overview_row_line_3);
		
		vrLine1.setBackgroundColor(UI.getMainAppColor());
		vrLine2.setBackgroundColor(UI.getMainAppColor());
		vrLine3.setBackgroundColor(UI.getMainAppColor());

		// Width 0 with weight 1 makes all cells share the row width equally. Separators are 1dp
		// wide and fill the row height.
		LayoutParams dynamicCellLayoutParams = new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
		LayoutParams defaultCellLayoutParams = new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
		LayoutParams defaultImageLayoutParams = new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
		LayoutParams vrLayoutParams = new TableRow.LayoutParams(UI.convertDpToPixel(context,1), LayoutParams.MATCH_PARENT);
		
		// A blank top-left cell keeps the period numbers above the score columns. The empty color
		// strings skip both color branches.
		createOverviewCell(context, "", topRow, defaultCellLayoutParams, "", "", false);
		
		String team1Acronym = team1.getAcronym();
		String team1Url = team1.getMainImage();
		// Without an image url, show the team's acronym instead
		if (Strings.isEmpty(team1Url)) {
			// The acronym fallback takes the team's primary color for text and its secondary color
			// for the drop shadow.
			createOverviewCell(context, team1Acronym, bottomRow1, defaultCellLayoutParams, team1.getValue(NODE_KEY.PRIMARY_COLOR), team1.getValue(NODE_KEY.SECONDARY_COLOR));
		} else {
			createOverviewCellWithImage(context, team1Url, bottomRow1, defaultImageLayoutParams);
		}
		
		String team2Acronym = team2.getAcronym();
		String team2Url = team2.getMainImage();
		// Without an image url, show the team's acronym instead
		if (Strings.isEmpty(team2Url)) {
			createOverviewCell(context, team2Acronym, bottomRow2, defaultCellLayoutParams, team2.getValue(NODE_KEY.PRIMARY_COLOR), team2.getValue(NODE_KEY.SECONDARY_COLOR));
		} else {
			createOverviewCellWithImage(context, team2Url, bottomRow2, defaultImageLayoutParams);
		}

		addVrCell(context, topRow, vrLayoutParams);
		addVrCell(context, bottomRow1, vrLayoutParams);
		addVrCell(context, bottomRow2, vrLayoutParams);
		
		// A missing minimum keeps one column. A non-numeric value throws here, outside the try
		// below, and ends the whole method.
		int minPeriods = 1;
		
		String min_periods = getValue(NODE_KEY.MINIMUM_PERIODS,2);
		if (Strings.isNotEmpty(min_periods)) {
			minPeriods = Integer.valueOf(min_periods);
		}
		
		String otherPeriodText = "";
		int homeTotal = 0;
		int visitingTotal = 0;
		// Any exception inside, such as a non-numeric score or a visiting list shorter than the
		// home list, ends the loop. Columns already added stay, and the totals keep only what was
		// summed so far.
		try {
			int periods = 0;
			String[] homePeriods = Strings.isEmpty(getValue(NODE_KEY.HOME_PERIODS)) ? new String[0] : getValue(NODE_KEY.HOME_PERIODS).split(Pattern.quote(GAME_PERIOD_DELIMITER));
			String[] visitingPeriods = Strings.isEmpty(getValue(NODE_KEY.VISITING_PERIODS)) ? new String[0] : getValue(NODE_KEY.VISITING_PERIODS).split(Pattern.quote(GAME_PERIOD_DELIMITER));
			
			// The column count follows the home list only. For example, home "2|1" with a minimum
			// of 4 gives four columns, the last two showing "-" in both rows.
			periods = Math.max(homePeriods.length, minPeriods); 
			
			for (int i=0; i<=periods-1; i++) {
		
				createOverviewCell(context, String.valueOf(i+1), topRow, dynamicCellLayoutParams, Color.LTGRAY,"");
				
				if (homePeriods.length > i) {
					homeTotal += Integer.valueOf(homePeriods[i]);
					// Visiting scores are read at the home index, so both lists are expected to be
					// equally long.
					visitingTotal += Integer.valueOf(visitingPeriods[i]);
					createOverviewCell(context, homePeriods[i], bottomRow1, dynamicCellLayoutParams, Color.DKGRAY,"");
					createOverviewCell(context, visitingPeriods[i], bottomRow2, dynamicCellLayoutParams, Color.DKGRAY,"");
				} else {
					createOverviewCell(context, "-", bottomRow1, dynamicCellLayoutParams, Color.DKGRAY,"");
					createOverviewCell(context, "-", bottomRow2, dynamicCellLayoutParams, Color.DKGRAY,"");
				}
		
				addVrCell(context, topRow, vrLayoutParams);
				addVrCell(context, bottomRow1, vrLayoutParams);
				addVrCell(context, bottomRow2, vrLayoutParams);
			
			}

		} catch (Exception e) {
			L.p(e.getMessage());
			e.printStackTrace();
		}
		
		// "Total" only while the game is ongoing. Past and future games both get the final label.
		if (isOngoingGame()) {
			otherPeriodText = context.getString(R.string.sports_total_label);
		} else {
			otherPeriodText = context.getString(R.string.sports_final_label);
		}
			
		createOverviewCell(context, otherPeriodText, topRow, defaultCellLayoutParams, Color.LTGRAY,"", true);
		// An explicit score field wins over the summed periods. For example, periods "1|2" with an
		// empty HOME_SCORE shows "3".
		String homeScore = Strings.isEmpty(getValue(NODE_KEY.HOME_SCORE)) ? String.valueOf(homeTotal) : getValue(NODE_KEY.HOME_SCORE);
		createOverviewCell(context, homeScore, bottomRow1, defaultCellLayoutParams, Color.DKGRAY,"");
		String visitingScore = Strings.isEmpty(getValue(NODE_KEY.VISITING_SCORE)) ? String.valueOf(visitingTotal) : getValue(NODE_KEY.VISITING_SCORE);
		createOverviewCell(context, visitingScore, bottomRow2, defaultCellLayoutParams, Color.DKGRAY,"");
			
		if (detailViewContainer != null) {
			detailViewContainer.addView(linearLayout);
			if (addHorizontalRulesBeneath) detailViewContainer.addView(getHorizontalRule(context));
		} 		
		
		return linearLayout;

	}
	
	/**
	 * Gets the ViewGroup used when this Node is shown in a ListView
	 */
	@Override
	public ViewGroup getListViewView(Context context) {

		populateRelatedNodes();
				
		// The root takes the main app color and each direct child is set white, so any space
		// between children shows the app color.
		LinearLayout linearLayout = (LinearLayout)LinearLayout.inflate(context, R.layout.node_game_listview, null);
		linearLayout.setBackgroundColor(UI.getMainAppColor());
		int childCount = linearLayout.getChildCount();
		for (int i=0; i<childCount; i++) {
			linearLayout.getChildAt(i).setBackgroundColor(Color.WHITE);
		}
		
		populateViewGroupWithGameInfo(context, linearLayout);

		// The row's tag is this game's own selection Runnable, unlike the header, where team views
		// carry team runnables.
		linearLayout.setTag(doWhenSelected(context));
			
		return linearLayout;
		
	}

	
	/**
	 * This is taken care of within getListViewView
	 */
	@Override
	public ViewGroup getGridView(Context context, boolean isListCurrentlyGrid) {
		
		// Grids reuse the list layout.
		return getListViewView(context);
		
	}
	
	
	/**
	 * Fills views by id, so it works for both the list layout and the detail header, since both
	 * use the same ids. Team names and images come from this node's own name and image fields, not
	 * from the TeamNode objects.
	 */
	private void populateViewGroupWithGameInfo(Context context, ViewGroup viewGroup) {
		// REUSE: For DetailView's top, and ListView
		
        TextView gameDateText = (TextView)viewGroup.findViewById(R.id.game_date);
        // Team #1
        ImageView team1Image = (ImageView)viewGroup.findViewById(R.id.team1_image);
        TextView team1Name = (TextView)viewGroup.findViewById(R.id.team1_name);

        // Team #2
        ImageView team2Image = (ImageView)viewGroup.findViewById(R.id.team2_image);
        TextView team2Name = (TextView)viewGroup.findViewById(R.id.team2_name);

        // Game info
        TextView gamePeriodText = (TextView)viewGroup.findViewById(R.id.game_period);
        TextView team1ScoreText = (TextView)viewGroup.findViewById(R.id.team1_score);
        TextView team2ScoreText = (TextView)viewGroup.findViewById(R.id.team2_score);
        TextView teamAtSymbolText = (TextView)viewGroup.findViewById(R.id.team_at_symbol);
		
		// Clears both cached teams. getListViewView does not refill them afterwards, while the
		// detail header does through getTeamNode.
		team1 = null;
        team2 = null;
        
		gameDateText.setText(Dates.getUserFriendlyStartDate(context, getValue(NODE_KEY.ONE_TIME_START)));
		
		team1Name.setText(getValue(NODE_KEY.HOME_TEAM_NAME));
		team2Name.setText(getValue(NODE_KEY.VISITING_TEAM_NAME));
		

		String team1Url = getValue(NODE_KEY.HOME_TEAM_IMAGE);
		String team2Url = getValue(NODE_KEY.VISITING_TEAM_IMAGE);
		
		// INVISIBLE keeps the empty logo's space so the row alignment does not shift.
		if (Strings.isEmpty(team1Url)) {
			team1Image.setVisibility(View.INVISIBLE);	
		} else {
	    	Images.loadCmsImage(context, team1Image, team1Url, null, false, true);			
		}

		if (Strings.isEmpty(team2Url)) {
			team2Image.setVisibility(View.INVISIBLE);	
		} else {
	    	Images.loadCmsImage(context, team2Image, team2Url, null, false, true);			
		}
		
		 team1ScoreText.setText(getTeamScore(1));
		 team2ScoreText.setText(getTeamScore(2));
		
		boolean isOngoingGame = isOngoingGame();
		String[] homePeriods = Strings.isEmpty(getValue(NODE_KEY.HOME_PERIODS)) ? new String[0] : getValue(NODE_KEY.HOME_PERIODS).split(Pattern.quote(GAME_PERIOD_DELIMITER));
		String[] visitingPeriods = Strings.isEmpty(getValue(NODE_KEY.VISITING_PERIODS)) ? new String[0] : getValue(NODE_KEY.VISITING_PERIODS).split(Pattern.quote(GAME_PERIOD_DELIMITER));
		if (isOngoingGame) {
			// While ongoing, the label is the ordinal of the longer period list. With three home
			// and two visiting periods, Strings.ordinal(3) is shown.
			int periods = Math.max(homePeriods.length, visitingPeriods.length);
			gamePeriodText.setText(Strings.ordinal((periods)));
		} else {
			// Set the textview to final score for past game (for list-views, for instance)
			if (isPastGame()) {
				// isPastGame also returns true when the end date is missing, so such games show
				// the final label. Future games hide the label.
				gamePeriodText.setText(R.string.sports_final_label);
			} else {
				// Otherwise, make sure it's not even visible
				gamePeriodText.setVisibility(View.INVISIBLE);
			}
		}
		
	}
	
	/**
	 * whichTeam 1 reads home fields and any other value reads visiting fields. An explicit score
	 * is returned as is. Otherwise the periods are summed, for example "7|0|3" gives "10", and an
	 * empty period string gives "0". A non-numeric period throws NumberFormatException to the
	 * caller.
	 */
	protected String getTeamScore(int whichTeam) {
		// First check if score is overriden in score field
		String score = whichTeam == 1 ? getValue(NODE_KEY.HOME_SCORE) : getValue(NODE_KEY.VISITING_SCORE);
		if (Strings.isNotEmpty(score)) {return score;}
		
		// If not, do calculation based on team quarters/innings
		String strScores = whichTeam == 1 ? getValue(NODE_KEY.HOME_PERIODS) : getValue(NODE_KEY.VISITING_PERIODS);			
		// Default Score
		int calcScore = 0;
	    score = "0";
		
		if (Strings.isEmpty(strScores)) {return score;}
		
		String[] saScores = strScores.split(Pattern.quote(GAME_PERIOD_DELIMITER));
		for (String strScore: saScores) {
			calcScore += Integer.valueOf(strScore);
		}
		
		return String.valueOf(calcScore);

	}	
	
	/**
	 * The shorter overloads pass no colors and, unless given, no bold.
	 */
	private void createOverviewCell(Context context, String str, TableRow tableRow, LayoutParams layoutParams, Object textColor, Object dropShadowColor) {
		createOverviewCell(context, str, tableRow, layoutParams, textColor, dropShadowColor, false);
	}

	private void createOverviewCell(Context context, String str, TableRow tableRow, LayoutParams layoutParams) {
		createOverviewCell(context, str, tableRow, layoutParams, null, null, false);
	}

	private void createOverviewCell(Context context, String str, TableRow tableRow, LayoutParams layoutParams, boolean makeBold) {
		createOverviewCell(context, str, tableRow, layoutParams, null, null, makeBold);
	}
	
	/**
	 * Each color may be an Integer color value or a hex string with or without "#". For example,
	 * "FF0000" becomes "#FF0000" before Color.parseColor, which throws IllegalArgumentException on
	 * text it cannot parse. Null or empty colors leave the TextView defaults.
	 */
	private void createOverviewCell(Context context, String str, TableRow tableRow, LayoutParams layoutParams, Object textColor, Object dropShadowColor, boolean makeBold) {
		
		TextView textView = new TextView(context);

		textView.setText(str);
		
		
		// Cell Text Color
		if (textColor instanceof Integer) {
			textView.setTextColor((Integer)textColor);
		} else {
			if (textColor instanceof String && Strings.isNotEmpty((String)textColor)) {
				String textColorString = (String)textColor; 
				if (!textColorString.startsWith("#")) {
					textColorString = "#" + textColor;  
				}
				textView.setTextColor(Color.parseColor(textColorString));
			}
		}
		if (makeBold) {
			textView.setTypeface(Typeface.DEFAULT_BOLD);
		}
		
		// Add drop-shadow to text
		if (dropShadowColor instanceof Integer) {
			// The shadow has radius 2 and is offset 2 pixels left and 2 pixels down.
			textView.setShadowLayer(2, -2, 2, (Integer)dropShadowColor);
		} else {
			if (dropShadowColor instanceof String && Strings.isNotEmpty((String)dropShadowColor)) {
				String dropShadowColorString = (String)dropShadowColor; 
				if (!dropShadowColorString.startsWith("#")) {
					dropShadowColorString = "#" + dropShadowColor;  
				}
				textView.setShadowLayer(2, -2, 2, Color.parseColor(dropShadowColorString));
			}
		}
		
		// Set alignment and position
		textView.setGravity(Gravity.CENTER);
		// Padding is 5 on the left, top and bottom and 0 on the right.
		textView.setPadding(5,5,0,5);		// add some padding to cells

	    // will fill vertically
		textView.setLayoutParams(layoutParams);

		//Add the view
		tableRow.addView(textView);
		
	}
	
	/**
	 * The weighted params go on a centering wrapper, so the cell keeps its equal share of width
	 * while the logo itself stays a fixed 20dp square.
	 */
	private void createOverviewCellWithImage(Context context, String url, TableRow tableRow, LayoutParams layoutParams) {
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setLayoutParams(layoutParams);
		linearLayout.setGravity(Gravity.CENTER);
		
		ImageView imageView = new ImageView(context);
		imageView.setLayoutParams(new LinearLayout.LayoutParams(UI.convertDpToPixel(context,20), UI.convertDpToPixel(context,20)));
		linearLayout.addView(imageView);
		tableRow.addView(linearLayout);
		
    	Images.loadCmsImage(context, imageView, url, null, false, true);

	}
	
	/**
	 * A 1dp separator in the main app color. The same LayoutParams object is passed to every
	 * separator.
	 */
	protected void addVrCell(Context context, TableRow tableRow, LayoutParams layoutParams) {
		LinearLayout line = new LinearLayout(context);
		line.setLayoutParams(layoutParams);
		line.setBackgroundColor(UI.getMainAppColor());
		
		tableRow.addView(line);

	}	
	
	/**
	 * Refreshes both teams first, so this restores them after populateViewGroupWithGameInfo has
	 * cleared them. 1 returns home, 2 returns visiting, and any other number returns null.
	 */
	public TeamNode getTeamNode(int whichTeamNumber) {
		populateRelatedNodes();
		
		if (whichTeamNumber == 1) {
			return team1;
		}
		if (whichTeamNumber == 2) {
			return team2;
		} else {
			return null;
		}
		
	}

	
	/**
	 * True only when both dates parse, now is strictly between them, and neither a winner nor a
	 * home score is set. Entering HOME_SCORE therefore ends ongoing status even before the end
	 * time.
	 */
	public boolean isOngoingGame() {

		Date startDate = Dates.getDateFromDateTime(getValue(NODE_KEY.ONE_TIME_START));
		Date endDate = Dates.getDateFromDateTime(getValue(NODE_KEY.ONE_TIME_END));
		Date now = new Date(System.currentTimeMillis());
		if (startDate != null && endDate != null && startDate.before(now) && now.before(endDate)
				&& Strings.isEmpty(getValue(NODE_KEY.WINNER))
				&& Strings.isEmpty(getValue(NODE_KEY.HOME_SCORE))) {
			return true;
			
		} else {
			return false;
		}
	}

	/**
	 * A missing or unparseable end date counts as past. Otherwise a game is past only once now is
	 * after the end.
	 */
	public boolean isPastGame() {
		Date endDate = Dates.getDateFromDateTime(getValue(NODE_KEY.ONE_TIME_END));
		final Date now = new Date(System.currentTimeMillis());
		if (endDate == null || now.after(endDate)) {
			return true;
		}
		
		return false;
	}

	
	@Override
	public boolean requiresItsOwnRowInListviews() {
		return true;
	}
	
	

}
