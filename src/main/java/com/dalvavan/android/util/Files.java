/*
 * Keeps a local cache of remote images in the app's private files directory and hands full
 * downloads to the system DownloadManager. Every check, store and delete goes through
 * getLocalFilename, so they all agree on one cache file per remote name. storeFile writes a Bitmap
 * as PNG and converts a Drawable to a Bitmap first. saveImageResource starts a load through Images
 * only when no cached copy is found, and that load is what later writes the cache.
 */
package com.dalvavan.android.util;

import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import com.dalvavan.android.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Files
{
   public static void downloadFileToDevice(Context context, String uri) {

      // Resolves uri against the content bucket, or keeps it if it already starts with http, with
      // spaces escaped; false asks for the plain path rather than the styled 1024x1024 one.
      final String fullImagePath = Images.getFullImagePath(context, uri, false);
      DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
      DownloadManager.Request req = new DownloadManager.Request(Uri.parse(fullImagePath));
      // Saves into a folder named after the app in the public Download folder (Android 10 on takes
      // only the standard public folders), using the uri string as given for the file name.
      req.setTitle(uri).setDescription(context.getString(R.string.app_name) + " " + context.getString(R.string.file_download)).setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED).setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "/" + context.getString(R.string.app_name) + "/" + uri).setVisibleInDownloadsUi( true );
      downloadManager.enqueue(req);
   }

   /**
    * Signals a missing file by throwing instead of returning null, so Images.loadCmsImage can use
    * the catch to switch to a network load.
    */
   public static File getLocalFileAndCheckIfExists(final Context ctx, final String remoteFilename) throws FileNotFoundException {

      File file = new File(getLocalFilename(ctx, remoteFilename));

      if (!file.exists()) {
         throw new FileNotFoundException();
      }

      return file;
   }

   public static boolean doesFileExistLocally(final Context ctx, final String remoteFilename) {

      return new File(getLocalFilename(ctx, remoteFilename)).exists();
   }

   /**
    * Builds filesDir + "/" + the decimal hashCode of the remote name, so "a" (hash 97) maps to
    * ".../files/97". Returns null when there is no context or no files directory.
    */
   private static String getLocalFilename(final Context ctx, final String remoteFilename)
   {
      String localFilename = null;
      if (ctx == null) {
         return localFilename;
      }

      final File filesDir = ctx.getFilesDir();
      if (filesDir != null) {
         localFilename = filesDir.getPath() + "/" + String.valueOf(remoteFilename.hashCode());
      }
      return localFilename;
   }

   public static void storeFile(final Context ctx, Object toStore, final String remoteFilename) throws IOException
   {
      if (ctx == null) {
         return;
      }

      String localFilename = getLocalFilename(ctx, remoteFilename);

      if (Strings.isEmpty(localFilename)) {
         return;
      }

      File file = new File(localFilename);

      // A cached file is never overwritten here; removeImageFromCache must run first to replace
      // it.
      if (file.exists()) {
         L.p("File " + file + " already exists in filesystem!");
      }
      else {
         L.p("Attempting to store: " + file);

         if (toStore instanceof Bitmap) {
            FileOutputStream out = new FileOutputStream(file);
            Bitmap bitmap = (Bitmap)toStore;
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
         }
         // Recurses with the converted bitmap; the file is still absent, so the second pass
         // reaches the Bitmap branch and writes it.
         if (toStore instanceof Drawable) {
            storeFile(ctx, Images.drawableToBitmap((Drawable)toStore), remoteFilename);
         }
      }
   }

   public static void saveImageResource(Context context, final String remoteFileName) {

      try {
         getLocalFileAndCheckIfExists(context, remoteFileName);
      }
      catch (FileNotFoundException ex) {
         // Loads into a throwaway ImageView; on a network success the default callback in
         // loadCmsImage stores the result in the cache.
         Images.loadCmsImage(context, new ImageView(context), remoteFileName);
      }
   }

   public static void removeImageFromCache(Context context, final String remoteFileName) {

      // The delete result is ignored, so removing a name that was never cached has no effect.
      new File(getLocalFilename(context, remoteFileName)).delete();
   }
}
