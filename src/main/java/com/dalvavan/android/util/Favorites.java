/*
 * Drives the favorite star on a node's layout and keeps which node types may be favorites.
 * setupFavoriteButton sets the star's first image and stores, as the layout's tag, a Runnable that
 * flips the node's IS_FAVORITE value, redraws the star, saves the node, changes its Firebase topic
 * subscription and shows a toast. setFollowingStatusImage draws either CMS-supplied icons or
 * tinted default stars. The allowed types come from a pipe-separated CMS preference, which
 * clearFavoritesForUnlistedTypes also uses to clear the flag in the database for other types.
 */
package com.dalvavan.android.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalvavan.android.R;
import com.dalvavan.android.database.BarzDbAdapter;
import com.dalvavan.android.node.Node;
import com.dalvavan.android.node.NodeKeys.NODE_KEY;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.util.UI.UI;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class Favorites
{
   /**
    * Shared by every button and never reset here, so the hint dialog receives the total number of
    * star clicks in this process.
    */
   private static int followingCnt = 0;

   public static void setupFavoriteButton(final Context context, final Node node, final ViewGroup layout, final View.OnClickListener clickListener)
   {
      boolean hasIconUrls = false;
      final ImageView solid = (ImageView) layout.findViewById(R.id.favorite_star_solid);
      final ImageView hollow = (ImageView) layout.findViewById(R.id.favorite_star);
      ImageView glow = (ImageView) layout.findViewById(R.id.favorite_star_glow); //inner star
      final String favIconSelected = Prefs.getString(ConfigDumpService.CMS_CONFIG.FAV_ICON_SELECTED, "");
      final String favIconDeselected = Prefs.getString(ConfigDumpService.CMS_CONFIG.FAV_ICON_DESELECTED, "");

      // We've specified URLs for two custom icons
      if (Strings.isNotEmpty(favIconSelected))
      {
         // The selected icon loads into the hollow view and the deselected icon into the solid
         // view. setFollowingStatusImage shows the hollow view when following, so the selected
         // icon appears for favorites.
         Images.loadCmsImage(layout.getContext(), hollow, favIconSelected);
         hasIconUrls = true;
      }
      if (Strings.isNotEmpty(favIconDeselected))
      {
         Images.loadCmsImage(layout.getContext(), solid, favIconDeselected);
         hasIconUrls = true;
      }
      // We've specified at least one custom icon, bail on the Glow star. We only want to color basic grey or app color.
      if(hasIconUrls)
      {
         glow.setVisibility(View.GONE);
      }

      // Based on custom Logic, do something with the Favorite click
      final boolean isCustomIcon = hasIconUrls;
      // The Runnable is not run here. It is stored as the layout's tag, and the caller's click
      // listener is set beside it.
      final Runnable r = new Runnable()
      {
         @Override
         public void run()
         {
            followingCnt++;
            DialogManager.showFavoritesHintDialog(context, followingCnt);

            // this Node was already favorite'd???
            String title = node.getValue(NODE_KEY.TITLE);
            boolean isFollowing = Strings.isNotEmpty(node.getValue(NODE_KEY.IS_FAVORITE));

            // The star is redrawn to the new state before IS_FAVORITE is changed, using the
            // negated old value.
            setFollowingStatusImage(!isFollowing, hollow, solid, isCustomIcon);

            String message;
            // yes this was already favorite'd, so remove from favorites and db
            if (isFollowing)
            {
               node.setValue(NODE_KEY.IS_FAVORITE, "");
               message = context.getResources().getString(R.string.is_no_longer_favorite, title);
               // The topic name is the node id, so follow state is mirrored as push subscriptions.
               FirebaseMessaging.getInstance().unsubscribeFromTopic(String.valueOf(node.getNodeId()));
            }
            else
            {
               // no this is not a favorite, so mark it as one
               node.setValue(NODE_KEY.IS_FAVORITE, "1");
               message = context.getResources().getString(R.string.is_now_favorite, title);
               FirebaseMessaging.getInstance().subscribeToTopic(String.valueOf(node.getNodeId()));
            }

            // set follow state
            node.save(context);
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
         }
      };

      // initially set star status
      setFollowingStatusImage(Strings.isNotEmpty(node.getValue(NODE_KEY.IS_FAVORITE)), hollow, solid, isCustomIcon);
      layout.setTag(r);
      layout.setOnClickListener(clickListener);
   }

   /**
    * With custom icons only one view is visible at a time. Without them, following hides the
    * hollow star and shows the solid one in the full app color. Not following shows a tinted
    * hollow star over a darker solid star at 35% opacity.
    */
   private static void setFollowingStatusImage(boolean isFollowing, ImageView hollow, ImageView solid, boolean hasIconUrls)
   {
      if(hasIconUrls)
      {
         if (isFollowing)
         {
            hollow.setVisibility(View.VISIBLE);
            solid.setVisibility(View.INVISIBLE);
         }
         else
         {
            hollow.setVisibility(View.INVISIBLE);
            solid.setVisibility(View.VISIBLE);
         }
      }
      else
      {
         int starColor = UI.getMainAppColor();
         int starGlowColor = UI.darkenColor(starColor, 1.2f);

         if (isFollowing)
         {
            hollow.setVisibility(View.GONE);
            solid.setColorFilter(starColor);
            solid.setAlpha(1.0f);
         }
         else
         {
            hollow.setVisibility(View.VISIBLE);
            hollow.setColorFilter(starColor);
            solid.setColorFilter(starGlowColor);
            solid.setAlpha(.35f);
         }
      }
   }

   public static boolean canNodeBeMarkedAsFavorite(Node node)
   {
      String favoriteNodeTypes = Prefs.getString(ConfigDumpService.CMS_CONFIG.FAVORITE_NODE_TYPES, "");
      // An empty setting splits to a single empty string, so a node without a TYPE value matches
      // and can be marked as favorite.
      List<String> favoriteNodeTypesArray = Arrays.asList(favoriteNodeTypes.split("\\|"));

      String nodeType = node.getValue(NODE_KEY.TYPE, "");
      return favoriteNodeTypesArray.contains(nodeType);
   }

   public static void clearFavoritesForUnlistedTypes(Context context)
   {
      String favoriteNodeTypes = Prefs.getString(ConfigDumpService.CMS_CONFIG.FAVORITE_NODE_TYPES, "").trim();
      // Nothing is cleared when the setting is empty, which keeps an unset configuration from
      // wiping every favorite.
      if (Strings.isNotEmpty(favoriteNodeTypes))
      {
         List<String> favoriteNodeTypesArray = Arrays.asList(favoriteNodeTypes.split("\\|"));

         // quoted list of types, with embedded quotes doubled
         StringBuilder sb = new StringBuilder();
         Iterator<String> iter = favoriteNodeTypesArray.iterator();
         // Each type is wrapped in double quotes with embedded quotes doubled, so "event|bar"
         // becomes "event","bar" inside the not in list.
         sb.append('"').append(iter.next().replace("\"", "\"\"")).append('"');
         while (iter.hasNext())
         {
            sb.append(",\"").append(iter.next().replace("\"", "\"\"")).append('"');
         }

         String sqlQuery = "update nodes " +
               "set " + NODE_KEY.IS_FAVORITE + "= null " +
               "where " + NODE_KEY.TYPE + " not in (" + sb.toString() + ")";

         BarzDbAdapter.runSql(context, sqlQuery);
      }
   }
}
