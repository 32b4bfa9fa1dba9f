/*
 * Resolves server addresses by preferring values stored in preferences and falling back to string
 * resources, which are saved to preferences when non-empty.
 */
package com.dalvavan.android.util;

import android.content.Context;

import com.dalvavan.android.R;
import com.dalvavan.android.service.ConfigDumpService;

public class Server {
	
	public static String getConfigServerUrl(final Context pContext){
		String server = Prefs.getString(ConfigDumpService.CMS_CONFIG.CONFIG_SERVER);
		if (Strings.isEmpty(server)){
			server = pContext.getString(R.string.config_server);
			if (!Strings.isEmpty(server)){
				Prefs.setPref(ConfigDumpService.CMS_CONFIG.CONFIG_SERVER, server, false);
			}
		}
		if (!server.startsWith("http")){
			server = "http://" + server;
		}
		return server;
	}
	
	public static String getContentServerUrl(final Context pContext){
		String server = Prefs.getString(ConfigDumpService.CMS_CONFIG.CONTENT_SERVER);
		if (Strings.isEmpty(server)){
			server = pContext.getString(R.string.content_server);
			if (!Strings.isEmpty(server)){
				Prefs.setPref(ConfigDumpService.CMS_CONFIG.CONTENT_SERVER, server, false);
			}
		}
		// Same scheme rule as getConfigServerUrl.
		if (!server.startsWith("http")){
			server = "http://" + server;
		}
		return server;
	}
	
	private static String getContentBucket(final Context pContext){
		String bucket = Prefs.getString(ConfigDumpService.CMS_CONFIG.CONTENT_BUCKET.backendName());
		if (Strings.isEmpty(bucket)){
			bucket = pContext.getString(R.string.content_bucket);
			if (!Strings.isEmpty(bucket)){
				Prefs.setPref(ConfigDumpService.CMS_CONFIG.CONTENT_BUCKET.backendName(), bucket, false);
			}
		}
		return bucket;
	}
	
	public static String getContentBucketUrl(final Context pContext){
		return "http://" + getContentBucket(pContext) + ".s3.amazonaws.com";
	}
}
