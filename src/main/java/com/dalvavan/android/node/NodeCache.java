/*
 * Keeps nodes in memory in two static maps: one from local _id to node, and one from nid to the
 * _ids saved under it, since several nodes may share a nid. saveNode fills both maps,
 * getNodesUsingNid goes from nid to _ids to nodes, and removeNode and clear drop entries from
 * both.
 */
package com.dalvavan.android.node;

import android.content.Context;

import com.dalvavan.android.util.L;
import com.dalvavan.android.util.Strings;

import java.util.ArrayList;
import java.util.HashMap;

public class NodeCache {
  private static HashMap<Integer, ArrayList<Integer>> nIdToIdNodeCache = new HashMap();

  public static ArrayList<Node> getNodesUsingNid(int nid){
    return getNodesUsingNid(Integer.valueOf(nid));
  }
  /**
   * A null or unknown nid gives an empty list, never null; _ids whose node is no longer in cache
   * are skipped.
   */
  public static ArrayList<Node> getNodesUsingNid(Integer nid){
    ArrayList<Node> ret = new ArrayList<Node>();
    if(nid == null){ return ret; }
    ArrayList<Integer> ids = nIdToIdNodeCache.get(nid);
    if(ids == null){ return ret; }
    for(Integer id : ids){
      Node node = getNodeUsingId(id);
      if(node != null){ ret.add(node); }
    }
    return ret;
  }

  public static ArrayList<Node> getNodesUsingNid(String nid){
    ArrayList<Node> ret = new ArrayList<Node>();
    if(Strings.isNotEmpty(nid)){
      try {
        ret.addAll(getNodesUsingNid(Integer.valueOf(nid)));
      } catch (NumberFormatException e) {
        L.p("NumberFormatException when parsing " + nid + " to int");
      }
    }
    return ret;
  }

  private static HashMap<Integer, Node> cache = new HashMap<Integer, Node>();
  public static Node getNodeUsingId(Integer id){
    return cache.get(id);
  }
  /**
   * Unlike the nid lookups, a non-numeric id throws NumberFormatException from Integer.valueOf.
   */
  public static Node getNodeUsingId(String id){
    if(id == null){
      return null;
    }
    return cache.get(Integer.valueOf(id));
  }

  public static void saveNodes(Context context, ArrayList<Node> nodes){
    for (Node node : nodes) {
      saveNode(context, node);
      // saveNode has already called moreToDosWithContext, so each node here gets that call a
      // second time.
      node.moreToDosWithContext(context.getApplicationContext());
    }
  }

  /**
   * moreToDosWithContext runs for every non-null node, even one that is then left uncached because
   * its _id is -1.
   */
  public static void saveNode(Context context, Node n){
    if (n == null){
      return;
    } else {
      n.moreToDosWithContext(context.getApplicationContext());
    }
    int _id = n.getId();
    if(-1 == _id){
      //no id: not cached
    }else {
      cache.put(_id, n);
      int nid = n.getNodeId();
      if(-1 == nid){
        //no nid generated for it, okay
      }
      else {
        ArrayList<Integer> ids = nIdToIdNodeCache.get(nid);
        if(ids == null){ ids = new ArrayList<Integer>(); }

        // Saving the same node again does not duplicate its _id in the nid list; a node with an
        // existing _id replaces the earlier one in cache.
        if(! ids.contains(_id)){ ids.add(_id); }
        nIdToIdNodeCache.put(nid, ids);
      }
    }


  }

  public static boolean containsNId(String nid) {
    try{
      // Null or non-numeric input returns false, because Integer.valueOf throws
      // NumberFormatException for both.
      return containsNId(Integer.valueOf(nid));
    } catch (NumberFormatException e) {
      return false;
    }
  }

  public static boolean containsNId(Integer nid) {
    return nIdToIdNodeCache.containsKey(nid);
  }

  public static void removeNode(Node node) {
    cache.remove(node.getId());
    // The whole nid entry is dropped, so other nodes saved under the same nid stay findable by _id
    // but not by nid.
    nIdToIdNodeCache.remove(node.getNodeId());
  }

  public static void clear() {
    cache.clear();
    nIdToIdNodeCache.clear();
  }
}
