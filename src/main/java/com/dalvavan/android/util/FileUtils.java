/*
 * Resolves a picked file's Uri to a filesystem path. file: Uris return their path directly, and
 * other non-content schemes give null. Document Uris from the external-storage, downloads and
 * media providers are first mapped to a plain path or a queryable content Uri. getDataColumn then
 * reads the _data column of the first matching row, or returns null.
 */
package com.dalvavan.android.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class FileUtils {

	/**
	 * The file path behind a picked file's uri: file:// gives its path, content:// the media
	 * store's _data column (documents from the storage, downloads and media providers resolved
	 * first). Null when there is none.
	 */
	public static String getPath(Context context, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		if (!"content".equalsIgnoreCase(uri.getScheme())) {
			return null;
		}
		if (DocumentsContract.isDocumentUri(context, uri)) {
			String docId = DocumentsContract.getDocumentId(uri);
			// A document id has the form "type:rest", for example "primary:Download/a.pdf" splits
			// into "primary" and "Download/a.pdf".
			String[] split = docId.split(":");
			String authority = uri.getAuthority();
			if ("com.android.externalstorage.documents".equals(authority)) {
				// Only the primary volume is resolved; the example above gives the external
				// storage directory plus "/Download/a.pdf", and any other volume gives null.
				return "primary".equalsIgnoreCase(split[0]) && split.length > 1
						? Environment.getExternalStorageDirectory() + "/" + split[1] : null;
			} else if ("com.android.providers.downloads.documents".equals(authority)) {
				// A "raw:" id already carries the path after its four-character prefix.
				if (docId.startsWith("raw:")) return docId.substring(4);
				Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
				return getDataColumn(context, contentUri, null, null);
			} else if ("com.android.providers.media.documents".equals(authority)) {
				// "image" and "video" pick their media tables; any other type falls back to audio.
				Uri contentUri = "image".equals(split[0]) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
						: "video".equals(split[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
						: MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				// The part after the colon is the row id, bound as the selection argument.
				return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
			}
			return null;
		}
		return getDataColumn(context, uri, null, null);
	}

	private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, selection, selectionArgs, null);
		if (cursor == null) return null;
		try {
			// Reads only the first row, and an empty cursor gives null; the finally closes the
			// cursor on every path.
			return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow("_data")) : null;
		} finally {
			cursor.close();
		}
	}
}
