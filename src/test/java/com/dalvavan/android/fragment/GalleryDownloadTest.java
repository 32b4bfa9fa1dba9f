/*
 * Opens the second image of feature 20 full screen with storage access denied. Choosing download
 * requests the write permission and saves nothing. Once the permission is granted, the image saved
 * under Downloads matches the stub file byte for byte. After a swipe, a second download saves the
 * next image without asking again.
 */
package com.dalvavan.android.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v4.view.ViewPager;

import com.dalvavan.android.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class GalleryDownloadTest extends GalleryAppTest {

	@Test
	public void downloadingAsksForStorageAccessThenSavesTheImageOnScreen() throws Exception {
		// Storage access is denied first, so the download has to ask for it.
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ViewPager header = openFeature();
		// The header jumps straight to the location image, with no scroll animation.
		header.setCurrentItem(1, false);
		tap(header);
		ViewPager full = fullScreen();

		host.menu(app.getString(R.string.menu_download_image));
		assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, shadowOf(host.top()).getLastRequestedPermission().requestedPermissions);
		// Nothing is written while the request is still unanswered.
		assertNull(saved("location.png"));
		// Allowed in the system's dialog: the answer reaches the gallery through its activity.
		host.answerPermissions(true);
		assertArrayEquals(Files.readAllBytes(new File("stubs/cms-data/images/location.png").toPath()), saved("location.png"));

		// A leftward drag turns to the third page, the event image.
		drag(full, 280, 20);
		host.menu(app.getString(R.string.menu_download_image));
		assertArrayEquals(Files.readAllBytes(new File("stubs/cms-data/images/event.png").toPath()), saved("event.png"));
	}
}
