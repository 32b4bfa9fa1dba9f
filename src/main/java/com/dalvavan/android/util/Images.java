/*
 * Loads CMS images into ImageViews with Picasso, trying the local cache kept by Files first and
 * falling back to the network. After a network load, a default callback writes the downloaded
 * drawable back to that cache. getFullImagePath turns relative names into bucket URLs, and the
 * cache is keyed by that full path, so loads and cache checks must use the same string. Other
 * helpers convert drawables to bitmaps, encode bitmaps as Base64, scale and crop a view's bitmap
 * to cover the screen or a square, and write a bitmap to a temporary PNG.
 */
package com.dalvavan.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.widget.ImageView;

import com.dalvavan.android.R;
import com.dalvavan.android.util.UI.UI;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Images
{
   public static void loadSmallCmsImage(final Context context, final ImageView view, String imageUri, Boolean fit) {

      // small=true asks for the styled 1024x1024 variant whenever the plain path is not cached.
      loadCmsImage(context, view, imageUri, null, fit, true);
   }

   public static void loadCmsImage(final Context context, final ImageView view, String imageUri) {

      loadCmsImage(context, view, imageUri, null, Boolean.valueOf(true), false);
   }

   public static void loadCmsImage(final Context context, final ImageView view, String imageUri, Boolean fit) {

      loadCmsImage(context, view, imageUri, null, fit, false);
   }

   public static void loadCmsImage(final Context context, final ImageView view, final String imageUri, Callback cb, Boolean fit, boolean small) {

      // An empty uri returns without touching the view.
      if (Strings.isEmpty(imageUri)) {
         return;
      }

      final String fullImagePath = getFullImagePath(context, imageUri, small);
      // A null view is replaced by a detached ImageView, so the load still runs and a network
      // result can still be cached.
      final ImageView image = view != null ? view : new ImageView(context);

      try {
         L.p("Attempting to load a local version of " + fullImagePath);
         // getLocalFileAndCheckIfExists throws when the cached file is missing, which jumps to the
         // network branch below.
         RequestCreator creator = Picasso
            .with(context)
            .load(Files.getLocalFileAndCheckIfExists(context, fullImagePath))
            .error(R.drawable.listview_placeholder);
         // fit() is applied only for Boolean TRUE; a null fit counts as false.
         if (fit != null && fit) {
            creator.fit();
         }
         creator.into(image, cb);
      }
      catch (FileNotFoundException ex) {

         L.p("Unable to load a local version of " + fullImagePath + ", will try loading from the network.");
         RequestCreator creator = Picasso.with(context).load(fullImagePath);

         if (fit != null && fit) {
            creator.fit();
         }
         // The cache-saving callback is installed only when the caller passes none, so loads given
         // their own callback are not cached here.
         if (cb == null) {
            cb = new Callback() {
               @Override
               public void onSuccess() {

                  L.p("onSuccess retrieving " + fullImagePath);
                  saveToCache(context, fullImagePath, image);
               }

               @Override
               public void onError() {

                  L.p("Error retrieving " + fullImagePath);
               }
            };
         }
         creator.into(image, cb);
      }
   }

   // Uses the 1024x1024 styled version when requested and the plain path is not cached locally.
   static String getFullImagePath(final Context context, final String imageUri, boolean useStyledVersion) {

      String fullImagePath;

      // Absolute URLs are used as given apart from escaping spaces; a relative "a b.png" becomes
      // bucket + "/a%20b.png".
      if (imageUri.startsWith("http")) {
         fullImagePath = imageUri.replace(" ", "%20");
      }
      else {
         String bucketPartialUrl = Server.getContentBucketUrl(context);
         fullImagePath = bucketPartialUrl + "/" + imageUri.replace(" ", "%20");

         // The styled path is chosen only when requested and only when the plain full path has no
         // cached copy.
         if (!Files.doesFileExistLocally(context, fullImagePath) && useStyledVersion) {
            fullImagePath = bucketPartialUrl + "/styles/1024x1024/s3/" + imageUri.replace(" ", "%20");
         }
      }
      return fullImagePath;
   }

   private static void saveToCache(Context ctx, String fileUri, ImageView imageView) {

      // After Picasso reports success, the view's drawable is the loaded image; storeFile converts
      // it to a bitmap before writing.
      Drawable toStore = imageView.getDrawable();

      try {

         L.p("In saveToCache, retrieved and saving " + fileUri);
         Files.storeFile(ctx, toStore, fileUri);
      }
      catch (IOException ex) {
         L.p("Error saving image to cache: " + fileUri);
      }
   }

   public static void removeImageFromCache(Context context, final String remoteFileName) {

      Files.removeImageFromCache(context, remoteFileName);
   }

   public static Bitmap drawableToBitmap (Drawable drawable) {

      if (drawable instanceof BitmapDrawable) {
         return ((BitmapDrawable)drawable).getBitmap();
      }

      // Drawables without an intrinsic size report -1, so sizes are clamped to 1 to give
      // createBitmap valid dimensions.
      int width = drawable.getIntrinsicWidth();
      width = width > 0 ? width : 1;
      int height = drawable.getIntrinsicHeight();
      height = height > 0 ? height : 1;

      Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
      drawable.draw(canvas);

      return bitmap;
   }

   public static String encodeToBase64(Bitmap image, Bitmap.CompressFormat compressFormat, int quality)
   {
      ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
      image.compress(compressFormat, quality, byteArrayOS);
      // Base64.DEFAULT inserts line breaks into long output.
      return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
   }

   // Scales the image to cover a square as wide as the padded screen, cropping the excess.
   public static Bitmap makeSquareBitmap(Context context, ImageView img) {

      boolean shouldCrop = false;
      Bitmap resizedBitmap = null;

      // The square's side is the padded screen width, used for both dimensions.
      int screenWidth = UI.getScreenWidthWithPadding(context, 2);
      int screenHeight = screenWidth;
      float newWidth = screenWidth;
      float newHeight = screenHeight;

      Bitmap bmp = ((BitmapDrawable)img.getDrawable()).getBitmap();
      float origWidth = bmp.getWidth();
      float origHeight = bmp.getHeight();

      float scaleFactor;
      float scaleMultiplier;
      float widthRatio = newWidth / origWidth;
      float heightRatio = newHeight / origHeight;
      // Scaling by the larger ratio makes the image cover the square. For a 1000 target and a
      // 500x250 image, the ratios are 2 and 4; scaling by 4 gives 2000x1000 and sets shouldCrop. A
      // 250x500 image scales by 4 to 1000x2000 instead, and its top 1000x1000 is kept.
      scaleFactor = Math.max(widthRatio, heightRatio);
      shouldCrop = scaleFactor != widthRatio;
      // Rounds the factor up to three decimals, so 1000/750 = 1.3333 becomes 1.334 and 750 * 1.334
      // truncates to 1000 rather than falling a pixel short.
      scaleMultiplier = (float)(Math.ceil(scaleFactor * 1000) / 1000);

      resizedBitmap = Bitmap.createScaledBitmap(bmp, (int)(origWidth * scaleMultiplier), (int)(origHeight * scaleMultiplier), true);

      if (!shouldCrop) {
         return Bitmap.createBitmap(resizedBitmap, 0, 0, screenWidth, screenHeight, null, true);
      }
      else {
         // Centers the crop horizontally; for the 2000x1000 case this gives x = 500, keeping
         // columns 500 to 1499.
         int fillWidth = Math.abs((screenWidth - resizedBitmap.getWidth()) / 2);
         // Shortens the crop height when the scaled bitmap is shorter than the target, keeping the
         // crop within the bitmap.
         int fillHeight = screenWidth > resizedBitmap.getHeight() ? screenWidth - resizedBitmap.getHeight() : 0;

         return Bitmap.createBitmap(resizedBitmap, fillWidth, 0, screenWidth, screenHeight - fillHeight, null, true);
      }
   }

   public static Bitmap resizeAndCropToCoverScreen(Context context, ImageView img) {

      return resizeAndCropToCoverScreen(context, img, true);
   }

   /**
    * Same scale-and-crop steps as makeSquareBitmap, but aimed at the full screen width and the
    * screen height with or without the action bar.
    */
   public static Bitmap resizeAndCropToCoverScreen(Context context, ImageView img, boolean includeActionBar) {

      boolean shouldCrop = false;
      Bitmap resizedBitmap = null;

      int newWidth = UI.getScreenWidth(context);
      int newHeight = includeActionBar ? UI.getScreenHeightWithActionBar(context) : UI.getScreenHeight(context);

      Bitmap bmp = ((BitmapDrawable)img.getDrawable()).getBitmap();
      float origWidth = bmp.getWidth();
      float origHeight = bmp.getHeight();

      float scaleFactor;
      float scaleMultiplier;
      float widthRatio = newWidth / origWidth;
      float heightRatio = newHeight / origHeight;
      scaleFactor = Math.max(widthRatio, heightRatio);
      // The crop branch runs when height drives the scale. On a 1080x1920 screen, a 1000x1000
      // image has ratios 1.08 and 1.92, scales to 1920x1920, and the crop starts at x = 420.
      shouldCrop = scaleFactor != widthRatio;
      scaleMultiplier = (float)(Math.ceil(scaleFactor * 1000) / 1000);

      resizedBitmap = Bitmap.createScaledBitmap(bmp, (int)(origWidth * scaleMultiplier), (int)(origHeight * scaleMultiplier), true);

      if (!shouldCrop) {
         return Bitmap.createBitmap(resizedBitmap, 0, 0, newWidth, newHeight, null, true);
      }
      else {
         int fillWidth = Math.abs((newWidth - resizedBitmap.getWidth()) / 2);
         int fillHeight = newHeight > resizedBitmap.getHeight() ? newHeight - resizedBitmap.getHeight() : 0;

         return Bitmap.createBitmap(resizedBitmap, fillWidth, 0, newWidth, newHeight - fillHeight, null, true);
      }
   }

   public static File saveBitmapToTempFile(Context context, Bitmap from, String filename)
   {
      File toReturn;

      try {
         // createTempFile puts a random part between filename and ".png" in the cache dir, and
         // rejects a filename shorter than three characters; an IOException returns null.
         toReturn = File.createTempFile(filename, ".png", context.getCacheDir());
      }
      catch (IOException e) {
         return null;
      }

      // createTempFile has already made an empty file; FileOutputStream recreates it at the same
      // path.
      if (toReturn.exists()) {
         toReturn.delete();
      }

      try (OutputStream out = new FileOutputStream(toReturn)) {
         // PNG is lossless, so compress ignores the quality value 75.
         from.compress(Bitmap.CompressFormat.PNG, 75, out);
         out.flush();
      }
      catch (Exception e) {}

      return toReturn;
   }
}
