/*
 * Opens webform 120 by node id and submits it twice. The first try has a missing required name, a
 * malformed e-mail and a non-numeric count; it marks those three fields and sends nothing. The
 * second try is corrected, with a photo from a registered gallery and a point tapped on a map
 * opened at a simulated fix. The one submission the cms helper records is checked field by field,
 * including the photo's name and Base64 bytes, and OK then closes the screen.
 */
package com.dalvavan.android.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.dalvavan.android.R;
import com.dalvavan.android.activity.AppTest;
import com.dalvavan.android.activity.BaseActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.List;

/** A webform node (120: every kind of field that takes input) from the screen to the CMS stand-in. */
@Config(qualifiers = "h1400dp")
public class WebformTest extends AppTest {

	@Test
	public void wrongFieldsAreMarkedAndNothingIsSentThenTheFormSendsEachFieldItsFileAndTheTappedPoint() throws Exception {
		// With storage, camera and fine location granted ahead, no permission prompt stands
		// between the taps.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
				Manifest.permission.ACCESS_FINE_LOCATION);
		// A gallery on the device for the file field's picker.
		ResolveInfo gallery = new ResolveInfo();
		gallery.activityInfo = new ActivityInfo();
		gallery.activityInfo.packageName = "com.example.gallery";
		gallery.activityInfo.name = "com.example.gallery.Pick";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT), gallery);
		// Unlike WebformFilesTest, the form is looked up by node id, so it comes from the app's
		// data.
		host.start(new Intent(app, BaseActivity.class).putExtra(BaseActivity.EXTRA_NODE_ID, 120));
		host.waitFor("Submit", 10000);

		// The required name left empty, a malformed e-mail, letters in the number.
		host.type("Email *", "ada@");
		host.type("People affected", "2a");
		host.click("Litter");
		host.click("Submit");
		String screen = host.screen();
		// host.screen() lists each label, then a '!' error marker, the entered value and the
		// message, each indented by two spaces; the empty name has no value line.
		assertTrue(screen, screen.contains("Name *\n  !\n  " + app.getString(R.string.webform_input_required)));
		assertTrue(screen, screen.contains("Email *\n  !\n  ada@\n  " + app.getString(R.string.webform_input_invalid)));
		assertTrue(screen, screen.contains("People affected\n  !\n  2a\n  " + app.getString(R.string.webform_input_not_numeric)));
		// The required select was given "Litter", so it carries no marker.
		assertFalse(screen, screen.contains("What is it? *\n  !"));
		assertEquals(0, cms.getWebformSubmissions().size());

		host.type("Name *", "Ada");
		host.type("Email *", "ada@example.com");
		host.type("People affected", "2");
		// The gallery hands back a photo.
		host.click(app.getString(R.string.webform_pick_file));
		File photo = File.createTempFile("litter", ".png");
		Files.copy(new File("stubs/cms-data/images/deal.png").toPath(), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// The answer goes to the picker started by the click above.
		host.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// The map opens where the user is, and a tap there is the field's point.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(45.5088);
		here.setLongitude(-73.5625);
		here.setTime(System.currentTimeMillis());
		// The fix is set before the map opens, so the map starts at 45.5088, -73.5625.
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
		host.idle();
		host.top().findViewById(R.id.map).performClick();
		host.waitFor(app.getString(R.string.taptoselectlocation), 10000);
		// The asserts below expect this tap to give the simulated fix's coordinates as the field's
		// point.
		host.top().findViewById(R.id.map_view).performClick();
		host.idle();
		host.click("Submit");
		host.waitFor(app.getString(R.string.webform_post_success), 10000);

		List<JsonObject> sent = cms.getWebformSubmissions();
		assertEquals(1, sent.size());
		assertEquals(120, sent.get(0).get("nid").getAsInt());
		JsonObject fields = sent.get(0).getAsJsonObject("webform_fields");
		assertEquals("Ada", fields.get("name").getAsString());
		assertEquals("ada@example.com", fields.get("email").getAsString());
		assertEquals("2", fields.get("people").getAsString());
		// The select sends the item's key, not its label "Litter".
		assertEquals("litter", fields.get("kind").getAsString());
		// The test never types into 'source', so "app" comes from the form itself.
		assertEquals("app", fields.get("source").getAsString());
		// The point travels as strings, under gmap_lat and gmap_lon inside the 'where' field.
		assertEquals("45.5088", fields.getAsJsonObject("where").get("gmap_lat").getAsString());
		assertEquals("-73.5625", fields.getAsJsonObject("where").get("gmap_lon").getAsString());
		JsonObject file = sent.get(0).getAsJsonObject("files").getAsJsonObject("photo");
		assertEquals(photo.getName(), file.get("filename").getAsString());
		assertArrayEquals(Files.readAllBytes(photo.toPath()), Base64.getDecoder().decode(file.get("file").getAsString()));
		host.click("OK");
		// After OK no activity is left on top, so the form's screen has closed.
		assertEquals(null, host.top());
	}
}
