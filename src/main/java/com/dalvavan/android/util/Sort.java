/*
 * Orders a list of nodes in place for a chosen display mode, and maps between a mode's data key,
 * its localized label and its English label. A node's AVAILABLE_DISPLAYS value lists the mode keys
 * it allows, and getSortMethodStringArray turns those keys into labels. The two lookup methods
 * turn a chosen English label or a default display key back into a SORT_ORDER for sort. sort first
 * strips header nodes left by an earlier run. It then either reorders the list with one of the
 * private comparators or splits the nodes into date buckets, each sorted and led by a TitleNode
 * header. Callers must pass a mutable ArrayList, since nodes are removed and re-added.
 */
package com.dalvavan.android.util;

import android.content.Context;
import android.content.res.Configuration;

import com.dalvavan.android.R;
import com.dalvavan.android.node.HelperNodes;
import com.dalvavan.android.node.Node;
import com.dalvavan.android.node.NodeCache;
import com.dalvavan.android.node.NodeKeys;
import com.dalvavan.android.service.TriggeringService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class Sort {

    /**
     * A regex, since String.split takes a pattern; the escaped bar splits a value such as
     * "date|geo" into its two keys.
     */
    public static final String AVAILABLE_DISPLAY_SEPARATOR = "\\|";

    /**
     * Each constant pairs the key used in node data with the string resource for its label;
     * declaration order also sets the order of labels in getSortMethodStringArray.
     */
    public enum SORT_ORDER {
        ALPHABETICAL("alphabetical", R.string.sort_string_alphabetical),
        AUTHORED("authored", R.string.sort_string_authored),
        SCHEDULES("schedules", R.string.sort_string_schedules),
        SCORES("scores", R.string.sort_string_scores),
        DISTANCE("geo", R.string.sort_string_distance),
        DATE("date", R.string.sort_string_date),
        SUGGESTED("suggested", R.string.sort_string_suggested),
        RANDOM("random", R.string.sort_string_random),
        MAP("map", R.string.sort_string_map);


        private String jsonKey;
        private int stringResourceId;

        public String getJsonKey() {
            return jsonKey;
        }
        public int getStringResourceId() {
            return stringResourceId;
        }

        /**
         * Overload taking a String rather than an Object, so it compares against a data key
         * ignoring case; passing a SORT_ORDER calls the ordinary enum equality instead.
         */
        public boolean equals(String jsonKey) {
            return this.jsonKey.equalsIgnoreCase(jsonKey);
        }

        SORT_ORDER(String jsonKey, int stringResourceId) {
            this.jsonKey = jsonKey;
            this.stringResourceId = stringResourceId;
        }

    }

    /**
     * Orders by title ignoring case and breaks ties by subtitle; a missing value reads as an empty
     * string and so sorts ahead of any non-empty one.
     */
    private static Comparator<Node> azComparator = new Comparator<Node>() {
        @Override
        public int compare(Node o1, Node o2) {

            int result = o1.getValue(NodeKeys.NODE_KEY.TITLE, "").compareToIgnoreCase(o2.getValue(NodeKeys.NODE_KEY.TITLE, ""));

            if (result == 0) {
                return o1.getValue(NodeKeys.NODE_KEY.NODE_SUBTITLE, "").compareToIgnoreCase(o2.getValue(NodeKeys.NODE_KEY.NODE_SUBTITLE, ""));
            }

            return result;
        }
    };

    /**
     * Puts nodes that occur ahead of those that don't, then orders occurring nodes by parsed
     * one-time start, earliest first, with unparseable starts after all dated ones.
     */
    private static Comparator<Node> dateComparator = new Comparator<Node>() {
        @Override
        public int compare(Node o1, Node o2) {

            boolean n1Occurs = o1.isOccurrable();
            boolean n2Occurs = o2.isOccurrable();
            if (n1Occurs == false && n2Occurs == false) {
                return 0;
            }
            if (n1Occurs == true && n2Occurs == false) {
                // nodes that happen are considered more important than nodes that don't
                return -1;
            }
            if (n1Occurs == false && n2Occurs == true) {
                // nodes that happen are considered more important than nodes that don't
                return 1;
            }

            Date n1Date = Dates.getDateFromDateTime(o1.getValue(NodeKeys.NODE_KEY.ONE_TIME_START));
            Date n2Date = Dates.getDateFromDateTime(o2.getValue(NodeKeys.NODE_KEY.ONE_TIME_START));

            if (n1Date == null && n2Date == null) {
                // Two nodes with no parseable start date count as equal, so the stable sort keeps
                // their order.
                return 0;
            }
            if (n1Date != null && n2Date == null) {
                return -1;
            }
            if (n1Date == null && n2Date != null) {
                return 1;
            }

            if (n1Date.before(n2Date)) {
                return -1;
            }

            if (n2Date.before(n1Date)) {
                return 1;
            }

            return 0;
        }
    };

    /**
     * With no last known user location every pair ties, so the stable sort leaves the list as
     * given; otherwise located nodes come first, nearest first, and nodes without a location keep
     * their relative order at the end.
     */
    private static Comparator<Node> distanceComparator = new Comparator<Node>() {
        @Override
        public int compare(Node o1, Node o2) {

            if (TriggeringService.getLastKnownUserLocation() == null) {
                return 0;
            }

            boolean o1Location = o1.hasLocation();
            boolean o2Location = o2.hasLocation();
            if (o1Location == false && o2Location == false) {
                return 0;
            }
            if (o1Location == true && o2Location == false) {
                // nodes with a known location come first
                return -1;
            }
            if (o1Location == false && o2Location == true) {
                // nodes with a known location come first
                return 1;
            }
            return Double.compare(o1.calculateAndReturnDistanceFromUser(), o2.calculateAndReturnDistanceFromUser());
        }
    };

    /**
     * Sorts ascending with missing or unparseable post dates first; sort() then reverses the
     * result, so the list ends up newest first with undated nodes last, e.g. [undated, older,
     * newer] becomes [newer, older, undated].
     */
    private static Comparator<Node> authoredDateComparator = new Comparator<Node>() {
        @Override
        public int compare(Node n1, Node n2) {

            String n1Date = n1.getValue(NodeKeys.NODE_KEY.POST_DATE, null);
            String n2Date = n2.getValue(NodeKeys.NODE_KEY.POST_DATE, null);

            if (Strings.isEmpty(n1Date) && Strings.isEmpty(n2Date)) {
                return 0;
            }
            if (Strings.isEmpty(n1Date)) {
                return -1;
            }
            if (Strings.isEmpty(n2Date)) {
                return 1;
            }

            Date date1 = Dates.getDateFromDateTime(n1Date);
            Date date2 = Dates.getDateFromDateTime(n2Date);

            // A post date the parser rejects counts as no post date.
            if (date1 == null || date2 == null) {
                return date1 == date2 ? 0 : (date1 == null ? -1 : 1);
            }
            return date1.compareTo(date2);
        }
    };

    private static Comparator<Node> stickyComparator = new Comparator<Node>() {
        @Override
        public int compare(Node n1, Node n2) {

            String n1Sticky = n1.getValue(NodeKeys.NODE_KEY.STICKY, "0");
            String n2Sticky = n2.getValue(NodeKeys.NODE_KEY.STICKY, "0");

            if (n1Sticky.equals(n2Sticky)) {
                return 0;
            }
            if ("1".equals(n1Sticky)) {
                return -1;
            }
            return 1;
        }
    };

    /**
     * Builds labels for the modes a node allows, in enum declaration order rather than the order
     * in the node's value, so "date|geo" yields the distance label and then the date label. Keys
     * are trimmed and matched ignoring case; unknown keys are skipped, and a key listed twice
     * yields its label twice. With english set, labels come from an English-configured context so
     * they can be mapped back through getSortOrderFromEnglishStringResource whatever the device
     * language.
     */
    public static String[] getSortMethodStringArray(Context context, Node node, boolean english) {

        List<String> possibleSortMethods = new ArrayList<>();

        String jsonSortMethods = node.getValue(NodeKeys.NODE_KEY.AVAILABLE_DISPLAYS, "");

        if (Strings.isNotEmpty(jsonSortMethods)) {
            String[] sortMethods = jsonSortMethods.split(AVAILABLE_DISPLAY_SEPARATOR);
            if (sortMethods.length > 0) {

                // Copies the current configuration so that setting the English locale leaves the
                // app's own resources unchanged.
                Configuration engConf = new Configuration(context.getResources().getConfiguration());
                engConf.setLocale(Locale.ENGLISH);

                for (SORT_ORDER sortOrder : SORT_ORDER.values()) {
                    for (String sortMethod:sortMethods) {
                        if (sortMethod.trim().equalsIgnoreCase(sortOrder.getJsonKey())) {
                            possibleSortMethods.add(english ? context.createConfigurationContext(engConf).getText(sortOrder.getStringResourceId()).toString() : context.getResources().getString(sortOrder.getStringResourceId()));
                        }
                    }
                }
            }
        }

        // Returns an empty array, not null, when the node lists no display modes or none of them
        // match.
        return possibleSortMethods.toArray(new String[possibleSortMethods.size()]);
    }

    /**
     * Inverse of the English labels: compares the given text to each mode's English label ignoring
     * case and returns the first match, or null when none matches; a zero resource id is skipped.
     */
    public static SORT_ORDER getSortOrderFromEnglishStringResource(Context context, String englishString) {

        Configuration engConf = new Configuration(context.getResources().getConfiguration());
        engConf.setLocale(Locale.ENGLISH);

        for (SORT_ORDER sortMethod : SORT_ORDER.values()) {

            int stringResource = sortMethod.getStringResourceId();
            if (stringResource != 0) {
                if (context.createConfigurationContext(engConf).getText(stringResource).toString().equalsIgnoreCase(englishString)) {
                    return sortMethod;
                }
            }
        }
        return null;
    }

    /**
     * Maps a data key such as "geo" to DISTANCE ignoring case; it returns null for an unknown key,
     * and sort() treats a null order as a no-op.
     */
    public static SORT_ORDER getSortOrderFromDefaultDisplayValue(String defaultDisplay) {
        for (SORT_ORDER sortMethod : SORT_ORDER.values()) {
            if (sortMethod.getJsonKey().equalsIgnoreCase(defaultDisplay)) {
                return sortMethod;
            }
        }
        return null;
    }

    /**
     * Defaults respectSticky to true, so in DATE order sticky nodes are grouped under the featured
     * header.
     */
    public static void sort(Context context, ArrayList<Node> nodes, SORT_ORDER sortOrder) {
        sort(context, nodes, sortOrder, true);
    }

    /**
     * Reorders nodes in place and may also change the entries. SCHEDULES and SCORES drop non-game
     * and out-of-range nodes, and SCHEDULES, SCORES and DATE insert header nodes. respectSticky
     * only affects DATE.
     */
    public static void sort(Context context, ArrayList<Node> nodes, SORT_ORDER sortOrder, boolean respectSticky) {
        if (sortOrder == null || nodes == null || nodes.size() == 0) {
            return;
        }

        // Removing old headers first keeps repeated sorts of the same list from stacking headers
        // or passing them to the comparators.
        pruneOffHelperNodes(nodes); // prune off existing title nodes

        if (SORT_ORDER.AUTHORED.equals(sortOrder)) {
            Collections.sort(nodes, authoredDateComparator);
            Collections.reverse(nodes);
        } else if (SORT_ORDER.SCHEDULES.equals(sortOrder)) {

            // prune off non-game nodes:
            Iterator<Node> i = nodes.iterator();
            // Removal through the iterator avoids a ConcurrentModificationException; nodes with no
            // type fail the match and are dropped too.
            while (i.hasNext()) {
                String nodeType = i.next().getValue(NodeKeys.NODE_KEY.TYPE);
                if (!"game".equalsIgnoreCase(nodeType)) {
                    i.remove();
                }
            }

            ArrayList<Node> todayNodes = new ArrayList<>();
            ArrayList<Node> laterNodes = new ArrayList<>();
            // Games that are neither today nor after today fall into no bucket and are lost when
            // the list is cleared below.
            for (Node n : nodes) {
                if (Dates.isHappeningToday(n)) {
                    todayNodes.add(n);
                } else if (Dates.isHappeningAfterToday(n)) {
                    laterNodes.add(n);
                }
            }
            Collections.sort(todayNodes, dateComparator);
            Collections.sort(laterNodes, dateComparator);
            nodes.clear();
            if (todayNodes.size() > 0) {
                // Headers here are built directly, without the fresh id and NodeCache save that
                // createTitleNode adds in the DATE branch.
                todayNodes.add(0, new HelperNodes.TitleNode(context, R.string.happening_today));
                nodes.addAll(todayNodes);
            }
            if (laterNodes.size() > 0) {
                laterNodes.add(0, new HelperNodes.TitleNode(context, R.string.happening_later));
                nodes.addAll(laterNodes);
            }

        } else if (SORT_ORDER.SCORES.equals(sortOrder)) {

            // prune off non-game nodes:
            Iterator<Node> i = nodes.iterator();
            while (i.hasNext()) {
                String nodeType = i.next().getValue(NodeKeys.NODE_KEY.TYPE);
                if (!"game".equalsIgnoreCase(nodeType)) {
                    i.remove();
                }
            }

            ArrayList<Node> currentNodes = new ArrayList<>();
            ArrayList<Node> todayNodes = new ArrayList<>();
            // isHappeningNow is tested first, so a game in progress goes to currentNodes even if
            // it is also today; games in neither bucket are dropped.
            for (Node n : nodes) {
                if (Dates.isHappeningNow(n)) {
                    currentNodes.add(n);
                } else if (Dates.isHappeningToday(n)) {
                    todayNodes.add(n);
                }
            }
            Collections.sort(currentNodes, dateComparator);
            Collections.sort(todayNodes, dateComparator);
            nodes.clear();
            // Games in progress come first among today's.
            todayNodes.addAll(0, currentNodes);
            // One header covers both groups; e.g. one live game and two later today give [header,
            // live, today1, today2], and with neither the list is left empty.
            if (todayNodes.size() > 0) {
                todayNodes.add(0, new HelperNodes.TitleNode(context, R.string.happening_today));
                nodes.addAll(todayNodes);
            }

        } else if (SORT_ORDER.SUGGESTED.equals(sortOrder)) {
            // suggested order keeps the nodes as they are
        } else if (SORT_ORDER.ALPHABETICAL.equals(sortOrder)) {
            Collections.sort(nodes, azComparator);
        } else if (SORT_ORDER.RANDOM.equals(sortOrder)) {
            // Seeding with nanoTime gives a different order on each call.
            Collections.shuffle(nodes, new Random(System.nanoTime()));
        } else if (SORT_ORDER.DISTANCE.equals(sortOrder) || SORT_ORDER.MAP.equals(sortOrder)) {
            // The map mode shares the distance order.
            Collections.sort(nodes, distanceComparator);
        } else if (SORT_ORDER.DATE.equals(sortOrder)) {

            ArrayList<Node> currentNodes = new ArrayList<>();
            ArrayList<Node> laterNodes = new ArrayList<>();
            ArrayList<Node> pastNodes = new ArrayList<>();
            ArrayList<Node> stickyNodes = new ArrayList<>();
            // chunk the nodes into the 4 categories of featured, current, later, and past:
            for (Node n : nodes) {

                // Sticky is checked first, so a featured node stays in that group whatever its
                // dates; with respectSticky false it falls into its date bucket.
                if (respectSticky && n.isSticky()) {
                    stickyNodes.add(n);
                } else if (Dates.isHappeningNow(n) || Dates.isHappeningToday(n)) {
                    currentNodes.add(n);
                } else if (Dates.isHappeningAfterToday(n)) {
                    laterNodes.add(n);
                } else {
                    // Anything that is neither current nor later lands here.
                    pastNodes.add(n);
                }
            }

            // Sticky nodes are not sorted and keep their input order.
            Collections.sort(currentNodes, dateComparator);
            Collections.sort(laterNodes, dateComparator);
            Collections.sort(pastNodes, dateComparator);

            // Empty buckets get no header; e.g. two current nodes and one past node give [today
            // header, c1, c2, past header, p1].
            nodes.clear();
            if (stickyNodes.size() > 0) {
                stickyNodes.add(0, createTitleNode(context, R.string.featured));
                nodes.addAll(stickyNodes);
            }
            if (currentNodes.size() > 0) {
                currentNodes.add(0, createTitleNode(context, R.string.happening_today));
                nodes.addAll(currentNodes);
            }
            if (laterNodes.size() > 0) {
                laterNodes.add(0, createTitleNode(context, R.string.happening_later));
                nodes.addAll(laterNodes);
            }
            if (pastNodes.size() > 0) {
                pastNodes.add(0, createTitleNode(context, R.string.happening_past));
                nodes.addAll(pastNodes);
            }
        }

    }



    /**
     * Creates a header with a fresh helper id set as both id and nodeId, and saves it to NodeCache
     * before returning it.
     */
    private static HelperNodes.TitleNode createTitleNode(Context context, int titleRes) {
        HelperNodes.TitleNode titleNode = new HelperNodes.TitleNode(context, titleRes);
        int newId = HelperNodes.getIdForHelperNode();
        titleNode.setId(newId);
        titleNode.setNodeId(newId);
        NodeCache.saveNode(context, titleNode);
        return titleNode;
    }

    /**
     * Removes every TitleNode through the iterator so the list can be edited while it is walked.
     */
    private static void pruneOffHelperNodes(List<Node> nodes) {
        Iterator<Node> i = nodes.iterator();
        while (i.hasNext()) {
            Node n = i.next();
            if (n instanceof HelperNodes.TitleNode) {
                i.remove();
            }
        }
    }

}
