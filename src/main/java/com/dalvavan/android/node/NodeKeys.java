/*
 * Defines the fixed set of keys under which node values are read and written, each tied to a
 * lowercase key string, plus a check for whether a given string is one of those keys. toString
 * returns that string, so a NODE_KEY can be used wherever the key text is needed.
 */
package com.dalvavan.android.node;

import java.util.HashMap;

public class NodeKeys {
    /**
     * The NODE_KEY constructor fills this map, so it holds entries only once the enum has been
     * initialized; until then, keyExists returns false for every string.
     */
    private static HashMap<String, NODE_KEY> allKeys = new HashMap();

    /**
     * The match is case-sensitive on the key string: keyExists("link_type") is true, and
     * keyExists("LINK_TYPE") is false.
     */
    public static boolean keyExists(String key){
      return allKeys.containsKey(key);
    }

    public static final String STICKY_FALSE = "false";

    /**
     * LinkNode reads link_type and external_url through these constants, LocationNode reads
     * loyalty_cards as a "|"-separated list of nids, and TeamNode falls back from acronym to
     * title.
     */
    public enum NODE_KEY {

    	/**
    	 * nid is kept apart from the local _id below: FeedDownloader sets both on each RSS item,
    	 * and NodeCache keys one map by each.
    	 */
    	NODE_ID("nid"),
      TITLE("title"),
      NODE_SUBTITLE("subtitle"),
      TYPE("type"),
      ADDRESS("address"),
      BODY("body"),
      EMAIL("email"),
      IMAGES("images"),
      LANGUAGE("language"),
      LATITUDE("latitude"),
      LONGITUDE("longitude"),
      NODE_UUID("node_uuid"),
      /**
       * Several constant names differ from their strings, for example REWARD_NID is "reward",
       * YELP_ID is "yelp", ADS_TYPE is "ad_type" and STAMP_IMAGE_MISSING is "missing_stamp_image";
       * lookups by string must use the string.
       */
      REWARD_NID("reward"),
      BANNER_AD_NODE_ID("banner_ad_node_id"),

      LANDSCAPE_IMAGE("landscape_image"),
      PORTRAIT_IMAGE("portrait_image"),
      INTERSTITIAL_AD_NODE_ID("interstitial_ad_node_id"),
      CUSTOM_SCREEN_PORTRAIT("custom_screen_portrait"),
      CUSTOM_SCREEN_PORTRAIT_MAP("custom_screen_portrait_map"),
      CUSTOM_SCREEN_LANDSCAPE("custom_screen_landscape"),
      CUSTOM_SCREEN_LANDSCAPE_MAP("custom_screen_landscape_map"),
      AVAILABLE_DISPLAYS("available_displays"),

      NOMINATION_PERIOD_START("nomination_period_start"),
      NOMINATION_PERIOD_END("nomination_period_end"),
      VOTING_PERIOD_START("voting_period_start"),
      VOTING_PERIOD_END("voting_period_end"),
      REPORTING_PERIOD_START("reporting_period_start"),
      REPORTING_PERIOD_END("reporting_period_end"),

      PHONE("phone"),
      TWITTER_ID("twitter_id"),
      URL("url"),
      SHARING_URL("sharing_url"),
      TRANSLATION_SET_NODE_ID("translation_set_node_id"),
      TRANSLATION_STATUS("translation_status"),
      AUDIO("audio"),
      VIDEO("video"),
      CELL_DEFAULT_DISPLAY("cell_default_display"),
      BODY_CLEAN("body_clean"),
      DAYS_BETWEEN_REUSE("days_between_reuse"),
      PRICE("price"),
      TIME("time"),
      TRIGGER_RADIUS("trigger_radius"),
      RELATIONSHIPS("relationships"),

      FACEBOOK_PAGE("facebook_page"),
      YELP_ID("yelp"),
      INSTAGRAM_ID("instagram"),

      PUBLISH_ON("publish_on"),
      UNPUBLISH_ON("unpublish_on"),
      CONTENTS("contents"),
      CONTENT_SORTS("content_sorts"),
      CONTENT_NODES("content_nodes"),

      HOME_OVERTIME("home_overtime"),
      HOME_PERIODS("home_periods"),
      HOME_SCORE("home_score"),
      HOME_TEAM("home_team_nid"),
      HOME_TEAM_NAME("home_team_name"),
      HOME_TEAM_IMAGE("home_team_image"),
      /**
       * The VISITING_ constants map to strings starting with "visitor_", and the team itself is
       * "visitor_team_nid".
       */
      VISITING_TEAM("visitor_team_nid"),
      VISITING_OVERTIME("visitor_overtime"),
      VISITING_PERIODS("visitor_periods"),
      VISITING_SCORE("visitor_score"),
      VISITING_TEAM_NAME("visitor_team_name"),
      VISITING_TEAM_IMAGE("visitor_team_image"),
      WINNER("winner"),
      UPDATED_DATE("updated_date"),
      POST_DATE("post_date"),
      PARENTS("parents"),
      ACRONYM("acronym"),
      STICKY("sticky"),
      INCL_SUGGESTED_ORDER("incl_suggested_order"),

      SORT_DEFAULT_DISPLAY("default_display"),

      HAS_OPENING_HOURS("has_opening_hours"),
      REDEMPTION_INSTRUCTIONS("redemption_instructions"),
      FREQUENCY("frequency"),
      FREQUENCY_PER("frequency_per"),
      LOCATIONS("locations"),
      LOYALTY_CARDS("loyalty_cards"),
      REQUIRED_STAMPS("required_stamps"),
      REWARD_DESCRIPTION("reward_description"),
      STAMP_IMAGE("stamp_image"),
      STAMP_IMAGE_MISSING("missing_stamp_image"),
      AUTHOR_NAME("author_name"),
      AUTHOR_UUID("author_uuid"),
      LINK_TYPE("link_type"),
      EXTERNAL_URL("external_url"),

      SPORT("sport"),
      CALCULATE_TOTAL("calculate_total"),
      GENDER("gender"),
      MINIMUM_PERIODS("minimum_periods"),
      YEAR("year"),
      IMAGE("image"),
      SECONDARY_IMAGES("secondary_images"),
      FLAT_CATS("flat_cats"),
      TAGS("tags"),
      CAMPAIGN("campaign"),
      VOTES("votes"),
      OPENING_HOURS("opening_hours"),

      LOYALTY_CODES("loyalty_codes"),

      PRIMARY_COLOR("primary_color"),
      SECONDARY_COLOR("secondary_color"),
      GAME_TYPE("game_type"),
      WEBFORM_FIELDS("webform_fields"),
      ADS_TYPE("ad_type"),
      ADS_INLINE_PORTRAIT("ads_inline_portrait"),
      ADS_INLINE_LANDSCAPE("ads_inline_landscape"),
      ADS_BANNER_PORTRAIT("ads_banner_portrait"),
      ADS_BANNER_LANDSCAPE("ads_banner_landscape"),
      ADS_BANNER_URL("ads_banner_url"),
      ADS_BANNER_CODE("ads_banner_android"),
      ADS_INTERSTITIAL_LANDSCAPE("ads_interstitial_landscape"),
      ADS_INTERSTITIAL_PORTRAIT("ads_interstitial_portrait"),
      ADS_INTERSTITIAL_URL("ads_interstitial_url"),
      ADS_INTERSTITIAL_CODE("ads_interstitial_android"),
      ADS_INTERSTITIAL_AUTODISMISS("ads_interstitial_auto_dismiss"),
      ADS_INTERSTITIAL_FIT_OR_FILL("ads_interstitial_image_ratio"),
      ADS_SPONSORSHIP("sponsorship"),



      //local variables
      _ID("_id"),
      DEAL_LAST_USE("deal_last_use"),
      IS_FAVORITE("is_favorite"),
      DOWNLOADED_TIMESTAMP("downloaded_timestamp"),
      ONE_TIME_START("one_time_start"),
      ONE_TIME_END("one_time_end"),
      ALREADY_TIMEZONED("alreadytimezoned"),
      CELL_DISPLAY_ORIGINAL_VALUE("cell_display_original_value");

      private String jsonKey;
      private String key;

      public String getKey() {
			  return key;
			}

      /**
       * Returning the key means concatenation and String.valueOf give "link_type" for LINK_TYPE,
       * not the constant name.
       */
      @Override
      public String toString(){
        return getKey();
      }

      /**
       * Registers each constant under its string; if two constants shared a string, allKeys would
       * keep only the later one.
       */
      NODE_KEY(String key) {
          this.key = key;
          allKeys.put(this.key, this);
      }
    }
}
