/*
 * Builds webform 120 from an inline JSON map and opens it without a lookup by id. It fills both
 * file fields through a registered gallery, removes the first field's file and submits. The
 * submission recorded by the cms helper must carry the plan's bytes and no photo entry. The
 * select's last item, which has no label, must still show.
 */
package com.dalvavan.android.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.dalvavan.android.R;
import com.dalvavan.android.activity.AppTest;
import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.node.Node;
import com.dalvavan.android.util.Reflection;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.HashMap;

/** A form with a select whose last item has no label and two file fields, sent to the CMS stand-in as webform 120. */
@Config(qualifiers = "h1400dp")
public class WebformFilesTest extends AppTest {
	/**
	 * Gson accepts the single quotes. The items string reaches the form as two lines joined by
	 * CRLF: the first splits at '|' into key 'litter' and label 'Litter', and the second has no
	 * '|'. Weights 0, 1 and 2 set the field order.
	 */
	private static final String FORM = "{'nid':'120','type':'webform','title':'Report a problem','webform_fields':["
			+ "{'type':'select','form_key':'kind','name':'What is it?','required':'0','value':'','weight':'0','items':'litter|Litter\\r\\nOther','optrand':'0','multiple':'0'},"
			+ "{'type':'file','form_key':'photo','name':'Photo','required':'0','value':'','weight':'1'},"
			+ "{'type':'file','form_key':'plan','name':'Plan','required':'0','value':'','weight':'2'}]}";

	/** Picks the file in the last file field, as the device's gallery would, and waits for it to be read. */
	private void pick(File file) throws InterruptedException {
		host.click(app.getString(R.string.webform_pick_file));
		host.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		String processing = app.getString(R.string.webform_processing_file);
		for (int i = 0; i < 50 && host.screen().contains(processing); i++) {
			Thread.sleep(100);
			host.idle();
		}
		assertFalse(host.screen(), host.screen().contains(processing));
	}

	@Test
	public void anEmptyFileIsReadAtOnceAndRemovingOneFieldsFileKeepsTheOthers() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		ResolveInfo gallery = new ResolveInfo();
		gallery.activityInfo = new ActivityInfo();
		gallery.activityInfo.packageName = "com.example.gallery";
		gallery.activityInfo.name = "com.example.gallery.Pick";
		// Registers an activity for ACTION_GET_CONTENT so the pick button's intent resolves and
		// answer() can return a result to it.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT), gallery);
		HashMap<String, Object> map = new Gson().fromJson(FORM, new TypeToken<HashMap<String, Object>>() { }.getType());
		// The same map serves as both arguments, as in NodeTest.node(), and the form goes to the
		// activity as a Node extra.
		Node form = Reflection.getNode(map, map);
		host.start(new Intent(app, BaseActivity.class).putExtra(BaseActivity.EXTRA_NODE, form));
		host.waitFor("Submit", 10000);
		// The unlabeled item still shows, as its raw text.
		assertTrue(host.screen(), host.screen().contains("Other"));

		// Even an empty file must clear the processing text within pick()'s wait.
		pick(File.createTempFile("empty", ".txt"));
		File plan = File.createTempFile("plan", ".png");
		// The source path is relative to the directory the tests run in.
		Files.copy(new File("stubs/cms-data/images/deal.png").toPath(), plan.toPath(), StandardCopyOption.REPLACE_EXISTING);
		pick(plan);
		// Remove, under the photo field (the first), leaves the plan's file.
		host.top().findViewById(R.id.removefilebtn).performClick();
		// Lets the removal's queued work run before Submit reads the fields.
		host.idle();
		host.click("Submit");
		host.waitFor(app.getString(R.string.webform_post_success), 10000);

		// Files are keyed by form_key. With the photo field's file removed, only the plan is sent,
		// its contents Base64 encoded.
		JsonObject files = cms.getWebformSubmissions().get(0).getAsJsonObject("files");
		assertFalse(files.toString(), files.has("photo"));
		assertArrayEquals(Files.readAllBytes(plan.toPath()), Base64.getDecoder().decode(files.getAsJsonObject("plan").get("file").getAsString()));
	}
}
