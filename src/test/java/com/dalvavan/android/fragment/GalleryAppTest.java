package com.dalvavan.android.fragment;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.dalvavan.android.R;
import com.dalvavan.android.activity.AppTest;

import java.io.File;
import java.nio.file.Files;

/**
 * Feature node 20 and its three images (feature, location, event), opened by its deep link, and a
 * finger's gestures on its pagers. One app start per test class (a JVM each, as on a device).
 */
public abstract class GalleryAppTest extends AppTest {

	protected ViewPager openFeature() {
		host.launch();
		onboard();
		host.start(new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.deep_link_url) + "20/about-port-ardent/x")));
		host.waitFor("Published", 10000);
		return (ViewPager) host.top().findViewById(R.id.pager);
	}

	/** The full screen gallery, once the image on screen has loaded. */
	protected ViewPager fullScreen() {
		assertTrue(((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.fragment_wrapper) instanceof GalleryFragment);
		ViewPager pager = (ViewPager) host.top().findViewById(R.id.pager);
		// Polls for up to 10 s until the page on screen has a drawable; it returns either way.
		for (long end = System.currentTimeMillis() + 10000; page(pager).getDrawable() == null && System.currentTimeMillis() < end; ) {
			host.idle();
		}
		return pager;
	}

	/**
	 * The child whose left edge matches the scroll position is the page on screen; null
	 * mid-scroll, when none lines up.
	 */
	protected static ImageView page(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				return (ImageView) pager.getChildAt(i);
			}
		}
		return null;
	}

	protected byte[] saved(String image) throws Exception {
		// The saved file sits under the app's name followed by the image's full URL as a path;
		// null when nothing was saved.
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), app.getString(R.string.app_name) + "/" + cms.getUrl() + "/images/" + image);
		return file.exists() ? Files.readAllBytes(file.toPath()) : null;
	}

	protected void tap(View view) {
		long t = SystemClock.uptimeMillis();
		touch(view, t, t, MotionEvent.ACTION_DOWN);
		// Up comes 50 ms after down, quick enough to count as a tap.
		touch(view, t, t + 50, MotionEvent.ACTION_UP);
		host.idle();
	}

	/** A finger along the middle of the view from fromX to toX in 100 ms. */
	protected void drag(View view, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		dispatch(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		// Ten moves 10 ms apart; from 280 to 20 each step is 26 px.
		for (int i = 1; i <= 10; i++) {
			dispatch(view, MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, 0));
		}
		// Lifted 110 ms after the down.
		dispatch(view, MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, toX, y, 0));
		host.idle();
	}

	/** A touch at the view's centre. */
	protected static void touch(View view, long downTime, long time, int action) {
		dispatch(view, MotionEvent.obtain(downTime, time, action, view.getWidth() / 2f, view.getHeight() / 2f, 0));
	}

	private static void dispatch(View view, MotionEvent event) {
		view.dispatchTouchEvent(event);
		// Recycled after dispatch, so the event must not be used again.
		event.recycle();
	}
}
