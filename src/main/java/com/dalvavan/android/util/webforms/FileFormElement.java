/*
 * Lets the user attach a file, photo or video to a web form and uploads it as a separate multipart
 * part. Clicking the pick button checks storage and camera permissions and asks for them when
 * needed. It then launches a picker whose result returns through updateFromIntent under this
 * instance's request code. The chosen file is read and Base64-encoded on a background task that
 * also builds a preview thumbnail. encodedFile and pickedFile, written there, are what validation,
 * getFile, getMultipart and getValue read afterwards, and the remove button clears the encoding
 * again.
 */
package com.dalvavan.android.util.webforms;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvavan.android.R;
import com.dalvavan.android.util.DialogManager;
import com.dalvavan.android.util.FileUtils;
import com.dalvavan.android.util.Images;
import com.dalvavan.android.util.Intents;
import com.dalvavan.android.util.JSONObject;
import com.dalvavan.android.util.L;
import com.dalvavan.android.util.Strings;
import com.dalvavan.android.util.UI.UI;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;

/** Form element that lets the user pick a file, photo or video and sends it as its own multipart part. */
public class FileFormElement extends FormElement {

  private final String FORM_IMAGE = "photo";
  private final String FORM_VIDEO = "video";
  /**
   * Shared by all instances; each constructor takes the next value, so two file fields in one form
   * get distinct codes, e.g. the first 123 and the second 124.
   */
  private static AtomicInteger FORM_ELEMENT_INTENT_REQUEST_CODE = new AtomicInteger(123);
  /**
   * Base64 text of the picked file, null until a file has been read and null again after removal;
   * its emptiness is what marks the field as filled.
   */
  private String encodedFile;
  /**
   * Raw form_key value, used only to tell video fields from others.
   */
  private String formKey;
  private String filename;
  /**
   * Returned by getFile only while encodedFile is non-empty.
   */
  private File pickedFile;
  private final int MY_UNIQUE_FORM_ELEMENT_INTENT_REQUEST_CODE;
  private final int MY_UNIQUE_PERMISSIONS_REQUEST_CODE;

  public FileFormElement(final JSONObject jsonFields) {
    super(jsonFields);

    MY_UNIQUE_FORM_ELEMENT_INTENT_REQUEST_CODE = FORM_ELEMENT_INTENT_REQUEST_CODE.getAndAdd(1);
    // One number serves as request code for both the picker and the permission request, since each
    // answer arrives through a different callback.
    MY_UNIQUE_PERMISSIONS_REQUEST_CODE = MY_UNIQUE_FORM_ELEMENT_INTENT_REQUEST_CODE;

    try {
      // If reading the key throws, formKey stays null, which openPicker and the thumbnail step
      // treat as a non-video field.
      formKey = jsonFields.get("form_key").toString();
    } catch (JSONException e) {}
  }

  @Override
  public View getView(final Context context, final View.OnClickListener onClickListener) {
    View resultView = View.inflate(context, R.layout.fragment_webform_input_wrapper, null);
    getAndSetMainViewId(resultView);

    final ViewGroup inputWrapper = (ViewGroup) resultView.findViewById(R.id.inputwrapper);
    final TextView labelTV = ((TextView) resultView.findViewById(R.id.label));
    labelTV.setText(this.label + (required ? " *" : ""));

    // Inflating with inputWrapper as parent attaches the file layout to it and returns the
    // wrapper, in which both buttons are then found.
    View fileWidget = View.inflate(context, R.layout.fragment_webform_file, inputWrapper);
    Button pickFileBtn = (Button) fileWidget.findViewById(R.id.pickfilebtn);
    widgetViewId = UI.generateViewId();
    // The pick button gets a generated id so processClick can recognise this element's button; the
    // remove button keeps its layout id and is matched by view identity instead.
    pickFileBtn.setId(widgetViewId);

    Button removeFileBtn = (Button) fileWidget.findViewById(R.id.removefilebtn);
    // Without a listener the buttons get no click handling at all.
    if (onClickListener != null) {
      pickFileBtn.setOnClickListener(onClickListener);
      removeFileBtn.setOnClickListener(onClickListener);
    }
    return resultView;
  }

  @Override
  public boolean isValidInput(final View rootView) {
    // Emptiness of encodedFile, not of pickedFile, decides whether a file is attached, so a file
    // that failed to read counts as missing.
    if (required && Strings.isEmpty(encodedFile)) {
      updateInputWarning(rootView, true,
              rootView.getContext().getString(R.string.webform_input_required));
      return false;
    }
    updateInputWarning(rootView, false, null);
    return true;
  }

  @Override
  public void updateFromIntent(final View rootView, final Context context, final int requestCode, final Intent data) {
    // Results under other request codes belong to other elements and are ignored.
    if (MY_UNIQUE_FORM_ELEMENT_INTENT_REQUEST_CODE == requestCode) {
      if (data == null) {
        // If there was no data or we couldn't open it
        Toast.makeText(context, R.string.could_not_open_from_intent, Toast.LENGTH_SHORT).show();
      } else {
        Uri uri = data.getData();
        if (uri != null) {
          // Only the file name is taken from the URI path here; the full path is resolved again on
          // the background task.
          String path = uri.getPath();
          File mFile = new File(path);
          filename = mFile.getName();
        } else {
          // With no URI, the result is read as a camera bitmap in the data extra. That bitmap is
          // written to a temp file whose URI is then processed like a picked one.
          Bitmap image = (Bitmap) data.getExtras().get("data");
          File tmpFile = Images.saveBitmapToTempFile(context, image, "CameraPhoto");
          uri = Uri.fromFile(tmpFile);
        }
        // The image view is looked up inside this element's own wrapper, since each file field has
        // its own preview.
        ImageView imageView = (ImageView) rootView.findViewById(mainViewId).findViewById(R.id.fileimageview);
        // Reading runs off the main thread; the URI is passed as a string and parsed again there.
        new ParseFileToString(context, imageView, uri.toString()).execute();
      }
    }
  }

  @Override
  public void updateFromOnRequestPermissionsResult(
          final Fragment fragment,
          final int requestCode,
          final String permissions[],
          final int[] grantResults) {
    // Any single granted permission is enough to open the picker; if all are denied nothing
    // happens.
    if (requestCode == MY_UNIQUE_PERMISSIONS_REQUEST_CODE) {
      // As soon as one of the requested permissions has been granted, open the picker.
      for (int grantResult : grantResults) {
        if (grantResult == PackageManager.PERMISSION_GRANTED) {
          openPicker(fragment);
          return;
        }
      }
    }
  }

  @Override
  public MultipartBody.Part getMultipart(final Context context) {
    File file = getFile(context);
    // The part is named by backendname and carries the raw file bytes, not the Base64 text; a null
    // part means no file is attached.
    return file == null ? null : MultipartBody.Part.createFormData(backendname, file.getName(),
            RequestBody.create(MediaType.parse("application/octet-stream"), file));
  }

  /** The picked file once it has been read, until the remove button clears it. */
  @Override
  public File getFile(final Context context) {
    return Strings.isEmpty(encodedFile) ? null : pickedFile;
  }

  @Override
  public Object getValue(final View rootView) {
    // Gson object with the file name and Base64 text; either may be null when no file has been
    // read.
    JsonObject jsonObject = new JsonObject();
    jsonObject.addProperty("filename", filename);
    jsonObject.addProperty("file", encodedFile);
    return jsonObject;
  }

  @Override
  public boolean requiresOwnPartInMultipart() {
    // Marks this element as sent through getMultipart as its own part.
    return true;
  }

  /** Opens the video picker for a video field, else the image picker. */
  private void openPicker(final Fragment fragment) {
    // A null formKey compares unequal here, so it gets the image picker.
    if (FORM_VIDEO.equalsIgnoreCase(formKey)) {
      Intents.getSelectFileOrImageIntent(fragment, Intents.FILE_TYPE_VIDEO, MY_UNIQUE_FORM_ELEMENT_INTENT_REQUEST_CODE);
    } else {
      Intents.getSelectFileOrImageIntent(fragment, MY_UNIQUE_FORM_ELEMENT_INTENT_REQUEST_CODE);
    }
  }

  @Override
  public void processClick(final Fragment fragment, final View view) {
    // Pick button: the id generated in getView singles out this element's button among several
    // file fields.
    if (widgetViewId == view.getId()) {
      // READ_EXTERNAL_STORAGE was introduced in Jelly Bean, so permissions are checked only from
      // that release on; earlier releases open the picker directly.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        int readExternalStoragePermissionCheck = ActivityCompat.checkSelfPermission(fragment.getContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE);
        int cameraPermissionCheck = ActivityCompat.checkSelfPermission(fragment.getContext(),
                Manifest.permission.CAMERA);
        // Both permissions must already be granted to skip the request.
        if (readExternalStoragePermissionCheck == PackageManager.PERMISSION_GRANTED
                && cameraPermissionCheck == PackageManager.PERMISSION_GRANTED ) {
          openPicker(fragment);
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(fragment.getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE)
                || ActivityCompat.shouldShowRequestPermissionRationale(fragment.getActivity(),
                Manifest.permission.CAMERA)) {
          // When a rationale should be shown for either permission, the request is wrapped in a
          // Runnable handed to the explanation dialog instead of being made straight away.
          Runnable runnable = new Runnable() {
            @Override
            public void run() {
              ActivityCompat.requestPermissions(fragment.getActivity(), new String[]{
                      Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                      MY_UNIQUE_PERMISSIONS_REQUEST_CODE);
            }
          };
          DialogManager.showOkDialog(fragment.getContext(),
                  R.string.permissions_explanation_camera_and_external_storage, true, runnable, true, true);
        } else {
          // No rationale is needed, so the request is made at once; the answer arrives in
          // updateFromOnRequestPermissionsResult under the same code.
          ActivityCompat.requestPermissions(fragment.getActivity(), new String[]{
                  Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                  MY_UNIQUE_PERMISSIONS_REQUEST_CODE);
        }
      } else {
        openPicker(fragment);
      }
    } else if (R.id.removefilebtn == view.getId()
            && view == fragment.getView().findViewById(mainViewId).findViewById(R.id.removefilebtn)) {
      // The remove button's layout id is the same in every file field, so the clicked view is also
      // compared with the one inside this element's wrapper. Clearing encodedFile makes getFile
      // and getMultipart report no file and makes required validation fail; the preview is hidden
      // and its bitmap released.
      encodedFile = null;
      ImageView imageView = (ImageView) fragment.getView().findViewById(mainViewId).findViewById(R.id.fileimageview);
      imageView.setVisibility(View.GONE);
      imageView.setImageBitmap(null);
    }
  }

  /**
   * Reads the picked file into encodedFile on a background thread and returns a preview bitmap, or
   * null when none could be made. successfullyParsed is written in doInBackground and read in
   * onPostExecute to tell a read failure apart from a missing preview.
   */
  private class ParseFileToString extends AsyncTask<Void, Void, Bitmap> {

    final Context context;

    final ImageView imageView;

    final String uriStr;

    boolean successfullyParsed = false;

    ParseFileToString(final Context context, final ImageView imageView, final String uriStr) {
      this.context = context;
      this.imageView = imageView;
      this.uriStr = uriStr;
    }

    @Override
    protected void onPreExecute() {
      DialogManager.showLoadingDialog(context, R.string.webform_processing_file, false, true);
    }

    @Override
    protected Bitmap doInBackground(final Void... params) {
      Uri uri = Uri.parse(uriStr);
      File file = null;
      try {
        // Any exception while resolving or reading is caught below, leaving encodedFile and
        // pickedFile as they were and successfullyParsed false.
        String path = FileUtils.getPath(context, uri);
        file = new File(path);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream inputStream = new BufferedInputStream(new FileInputStream(file))) {
          int nRead;
          // The read buffer is sized to the whole file, so a typical file is copied in one read; a
          // zero-length file gets a one-byte buffer, reads nothing and gives an empty encoding.
          byte[] data = new byte[Math.max(1, (int) file.length())];
          while ((nRead = inputStream.read(data)) != -1) {
            buffer.write(data, 0, nRead);
          }
        }
        // encodedFile and pickedFile are set together only after the whole file has been read, so
        // a failed read never shows as an attached file.
        encodedFile = Base64.encodeToString(buffer.toByteArray(), Base64.DEFAULT);
        pickedFile = file;
        successfullyParsed = true;
      } catch (Exception e) {
        L.p("Exception: " + e.getMessage());
      }
      Bitmap thumbImage = null;
      // A thumbnail is attempted only once encoding succeeded; a file that has none is still sent.
      if (successfullyParsed && (uri != null)) {
        // Video fields try a frame thumbnail first; if that yields null, or for other fields, the
        // URI is decoded as an image.
        if (FORM_VIDEO.equalsIgnoreCase(formKey) && (file != null)) {
          thumbImage = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Images.Thumbnails.MICRO_KIND);
        }
        if (thumbImage == null) {
          try {
            thumbImage = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
          } catch (IOException e) {
            L.p("Exception: " + e.getMessage());
          }
        }
      }
      return thumbImage;
    }

    @Override
    protected void onPostExecute(final Bitmap thumbImage) {
      /// Must manage both dialogs (loading and confirmation) gracefully. For now killing them both.
      DialogManager.removeAllDialogs();

      // On failure only a toast is shown; a successful read with no preview leaves the image view
      // as it was.
      if (!successfullyParsed) {
        Toast.makeText(context, R.string.webform_file_processing_failed, Toast.LENGTH_SHORT).show();
      } else if (thumbImage != null) {
        imageView.setImageBitmap(thumbImage);
        imageView.setVisibility(View.VISIBLE);
      }
    }
  }
}
