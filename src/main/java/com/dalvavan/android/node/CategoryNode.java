package com.dalvavan.android.node;

import android.content.Context;
import android.database.Cursor;

import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.util.Prefs;
import com.dalvavan.android.util.Sort;
import com.dalvavan.android.util.Strings;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Node of type "category"; parses content sorts specially and treats itself as located when any
 * child is.
 */
public class CategoryNode extends Node {
    /**
     * Blank category with ids of -1, marking it as not taken from stored data.
     */
    public CategoryNode() {
        super();
        this.setValue(NodeKeys.NODE_KEY.TYPE, CategoryNode.TYPE_STRING);
        this.setId(-1);
        this.setNodeId(-1);
    }

    public static final String TYPE_STRING = "category";

    private boolean shouldRefreshOnResume = false;


    public CategoryNode(Cursor c) {
        super(c);
    }

    public CategoryNode(String json) {
        super(json);
    }

    @Override
    protected void setupThisNodesVars() {
        setShouldFetchRelatedNodes(false);
    }


    /**
     * Skips super(ns), so this constructor must itself copy keys and call afterNodeCreated.
     */
    public CategoryNode(HashMap<String, Object> ns) {

        // the content_sorts field has to be set manually because it arrives as a map rather than as text
        // specifically here, we are looking to take the raw text used in the backend for the Content Sorts field
        // eg
        // { red_thing : Red
        //   blue_thing : Blue
        // }
        HashMap <String, String> updatedNS = new HashMap<>();

        for(Map.Entry<String, Object> entry : ns.entrySet() ) {
            String key = entry.getKey();

            if (NodeKeys.NODE_KEY.CONTENT_SORTS.getKey().equalsIgnoreCase(key)) {
                manuallyParseContentSortsField(entry, updatedNS);
                continue;
            }
            // Only keys known to NodeKeys are kept; null values are dropped rather than stored as
            // "null".
            if ( NodeKeys.keyExists(key)) {
                Object value = entry.getValue();
                if (value != null)
                    updatedNS.put( key, value.toString() );
            }
        }

        // putAll lets later entries replace earlier ones for the same key.
        this.nodeData.putAll(updatedNS);

        afterNodeCreated();
    }

    /**
     * Turns a map such as {red_thing: "Red"} into the text {red_thing:"Red"}; keys stay unquoted
     * and only values are JSON-quoted.
     */
    private void manuallyParseContentSortsField(Map.Entry<String,Object> entry, HashMap<String, String> updatedNs ) {
        // Gson puts json objects into a LinkedTreeMap
        Object value = entry.getValue();
        // Values that are not a LinkedTreeMap are dropped, so content sorts is left unset.
        if (value instanceof LinkedTreeMap) {
            LinkedTreeMap<String, String> sorts = (LinkedTreeMap<String, String>) value;

            // iterate through each key/value pair in the map in order to create the json blob
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            for(Map.Entry<String, String> sortEntry : sorts.entrySet() ) {
                String keyProp = sortEntry.getKey();
                String valueProp = sortEntry.getValue();

                // append key  -> : ->  value
                //     quoted   -> : -> quoted
                sb.append(keyProp).append(":").append( JSONObject.quote(valueProp) ).append(",");
            }

            // The length check keeps the opening brace when the map is empty, giving "{}".
            if (sb.length() > 1)
                sb.deleteCharAt( sb.length() - 1 ); // remove last comma
            sb.append("}");

            // now set the json blob to the content_sorts field
            updatedNs.put(NodeKeys.NODE_KEY.CONTENT_SORTS.getKey(), sb.toString());

        }

    }

    @Override
    public boolean shouldFetchRelatedNodes() {

        // Special logic for the side menu node:  Need to refresh this node if new nodes are added/removed
        int sideMenuNodeId = Prefs.getInt(ConfigDumpService.CMS_CONFIG.SIDE_MENU_NODE_ID.backendName(), Integer.MIN_VALUE);
        // Integer.MIN_VALUE is the default so that no real node id matches when the setting is
        // absent.
        if( this.getNodeId() == sideMenuNodeId)
            return true;

        // refresh if being shown as map
        String display = getValue(NodeKeys.NODE_KEY.SORT_DEFAULT_DISPLAY);
        if( Sort.SORT_ORDER.MAP.getJsonKey().equals(display) ) {
            return true;
        }

        // its banner and interstitial ads must be here when it shows
        if( Strings.isNotEmpty(getValue(NodeKeys.NODE_KEY.BANNER_AD_NODE_ID)) || Strings.isNotEmpty(getValue(NodeKeys.NODE_KEY.INTERSTITIAL_AD_NODE_ID)) ) {
            return true;
        }

        return super.shouldFetchRelatedNodes();
    }

    /**
     * The result is cached in hasLocations after the first call, so children added later are not
     * seen until it is reset.
     */
    @Override
    public boolean hasLocation() {
        // if any of our item has location, then this node will also be treated as having location
        if( hasLocations != null)
            return hasLocations;

        // Set to false before scanning so a list with no located children is cached as false.
        hasLocations = false;

        ArrayList <Node> contentNodes = getAllContentNodes();
        for(Node contentNode : contentNodes) {
            if( contentNode == null)
                continue;

            if( contentNode.hasLocation()) {
                hasLocations = true;
                break;
            }
        }

        return hasLocations;
    }

    @Override
    public ArrayList<Node> getAllContentNodes() {
        return super.getAllContentNodes();
    }

    @Override
    public ArrayList<Node> getNodesToShowOnMap(Context con) {
        // Keeps only non-null children that report a location; the result may be empty.
        ArrayList<Node> ret = new ArrayList<>();

        ArrayList<Node> contentNodes = getAllContentNodes();
        for(Node contentNode : contentNodes) {
            if( contentNode != null && contentNode.hasLocation())
                ret.add(contentNode);
        }

        return ret;
    }

    public void setShouldRefreshOnResume(boolean shouldRefresh) {
        shouldRefreshOnResume = shouldRefresh;
    }
    public boolean shouldRefreshOnResume() {
        return shouldRefreshOnResume;
    }

}
