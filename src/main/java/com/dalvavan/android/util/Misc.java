package com.dalvavan.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.dalvavan.android.R;
import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.service.ConfigDumpService;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is for miscellaneous methods not large enough to be worthy
 * of having their own class
 *
 */
public class Misc {

	/**
	 * Returns the empty string rather than null when the package lookup fails, so callers never
	 * get null from this method.
	 */
	static String getAppPackageName(Context context){
		PackageManager manager = context.getPackageManager();
		PackageInfo info = null;
		try {
			info = manager.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			//do nothing
		}
		return info == null ? "" : info.packageName;
	}

	/**
	 * 
	 * @param context
	 * @param url
	 * @return {@code true} if we determined if a URL points to one of the 
	 * available content servers, and that we managed to open an activity for 
	 * the node pointed to by the URL.  Otherwise, we return {@code false}.
	 */
	public static boolean tryToOpenUrlInApp(Context context, String url){
		try{
			url = url.trim();
			Uri uri = Uri.parse(url);

			/************************************************************************
			 * Check if a url points to one of the known servers. If so, parse out
			 * the node id from the path and start the base activity with that node.
			 ************************************************************************/

			ArrayList<String> hosts = new ArrayList<String>();
			// Drops one trailing slash from the deep link URL so that it can match URLs that have
			// no slash at that position.
			hosts.add(context.getString(R.string.deep_link_url).replaceAll("/$", ""));
			hosts.add(Prefs.getString(ConfigDumpService.CMS_CONFIG.CONTENT_SERVER));
			hosts.add(Prefs.getString(ConfigDumpService.CMS_CONFIG.CONFIG_SERVER));
			hosts.add(Prefs.getString(ConfigDumpService.CMS_CONFIG.BASE_SHARING_URL));
			
			// attempts to parse out what the prefix of the host is and use it as the host
			String configServer = Prefs.getString(ConfigDumpService.CMS_CONFIG.CONFIG_SERVER);
			Matcher matcher = Pattern.compile("https?://([a-z]+)([0-9]+)\\.cmshost\\.example").matcher(configServer);
			
			if(matcher.find()){
				String extHost = matcher.group(1) + ".cmshost.example";
				if(!hosts.contains(extHost))
					hosts.add(extHost);
			}

			for (String host : hosts) {

				// Prefs values are null or empty when never configured; those entries are skipped.
				if(Strings.isEmpty(host)) { continue; }

				// remove protocol (http://)
				host = Strings.removeProtocolFromUrl(host);

				// This is a substring match on the whole URL, not an exact host comparison, so a
				// host found anywhere in the URL (including the path or query) counts.
				if(url.contains(host)){
					List<String> segments = uri.getPathSegments();
					
					// A URL with no path cannot name a node, but a later host may still match, so
					// the loop continues instead of returning.
					if(segments.size() == 0) { continue; }
					
					String checkMe = segments.get(0);
					// A purely numeric first segment is taken as the node id; a value too large
					// for an int throws here and ends in the catch, returning false.
					if(checkMe.matches("\\d+")){
						/*
						 * url path was: /682
						 */
						BaseActivity.startWithNodeId(context, Integer.parseInt(checkMe), false);
						return true;
					} else if ((segments.size() > 1) && segments.get(1).matches("\\d+")){
						/*
						 * url path was: /node/584
						 */
						BaseActivity.startWithNodeId(context, Integer.parseInt(segments.get(1)), false);
						return true;
					}
				}
			}
		} catch (Exception e){
			// Not possible to parse uri, so probably an external url
		}
		// Reached when no host matched, no numeric segment was found, or any step threw (including
		// a null url).
		return false;
	}
	/**
	 * Get the current stack trace as a string.  """Could""" be useful for logging
	 *   
	 * @return The current stack trace as a string
	 */
	public static String getStackTrace() {
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		StringBuilder builder = new StringBuilder();
		builder.append("\n");
		// The countdown leaves out the first two frames, so the output starts at the caller of
		// this method.
		int start = 2;
		for (StackTraceElement stackTraceElement : stack) {
			start--;
			// skip the first two frames
			if (start < 0 ){
				builder.append(stackTraceElement);
				builder.append("\n");
			}
		}
		return builder.toString();
	}
}
