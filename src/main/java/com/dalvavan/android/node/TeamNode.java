/*
 * Gives a team node an acronym, taken from its acronym value or built from its title.
 */
package com.dalvavan.android.node;

import android.database.Cursor;

import com.dalvavan.android.util.Strings;

import java.util.HashMap;

public class TeamNode extends Node {

  public TeamNode(Cursor cursor) {
    super(cursor);
    
  }

  public TeamNode(HashMap<String, Object> hashMap) {
    super(hashMap);
    
  }

  public TeamNode(String JSONObj) {
    super(JSONObj);
    
  }




  /**
   * The fallback takes the first character of each space-separated title word, skipping words that
   * start with a digit: "Real 2 Madrid" gives "RM".
   */
  public String getAcronym(){
		String ret = getValue(NodeKeys.NODE_KEY.ACRONYM);
		if(Strings.isNotEmpty(ret)){ return ret;}
	
		ret = getValue(NodeKeys.NODE_KEY.TITLE);
		if(Strings.isEmpty(ret)){ return ""; }
		
		String[] terms = ret.split(" ");		
		ret = "";
    for (String string : terms) {
      if(string.isEmpty()){ continue; }
      String s = string.substring(0,1);
      if(! s.matches("[0-9]")){
        ret += s;
      }
    }
		return ret;
	}




}
