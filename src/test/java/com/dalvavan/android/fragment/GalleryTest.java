package com.dalvavan.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalvavan.android.R;

import org.junit.Test;

public class GalleryTest extends GalleryAppTest {

	@Test
	public void theHeaderShowsEachImageATapOpensItFullScreenAndAZoomedImagePansBeforeTheSwipe() {
		ViewPager header = openFeature();
		assertEquals(3, header.getAdapter().getCount());
		// One indicator dot per image.
		assertEquals(3, ((ViewGroup) host.top().findViewById(R.id.pager_indicator)).getChildCount());

		// The header shows the second image (after a swipe or its auto scroll); a tap opens it full screen.
		header.setCurrentItem(1, false);
		tap(header);
		ViewPager full = fullScreen();
		assertEquals(1, full.getCurrentItem());
		assertEquals(3, ((ViewGroup) host.top().findViewById(R.id.pager_indicator)).getChildCount());
		// A leftward drag turns to the next page, index 2.
		drag(full, 280, 20);
		assertEquals(2, full.getCurrentItem());

		// Zoomed by a double tap, the image pans to its left edge and the page stays; the next swipe turns it.
		ImageView page = page(full);
		// Two taps 150 ms apart form a double tap.
		long t = SystemClock.uptimeMillis();
		touch(full, t, t, MotionEvent.ACTION_DOWN);
		touch(full, t, t + 50, MotionEvent.ACTION_UP);
		touch(full, t + 150, t + 150, MotionEvent.ACTION_DOWN);
		touch(full, t + 150, t + 200, MotionEvent.ACTION_UP);
		host.idle();
		// Zoomed in, the image can scroll left.
		assertTrue(page.canScrollHorizontally(-1));
		// The rightward drag pans the image to its edge instead of turning the page.
		drag(full, 40, 300);
		assertEquals(2, full.getCurrentItem());
		assertFalse(page.canScrollHorizontally(-1));
		assertTrue(page.canScrollHorizontally(1));
		// At its edge now, the same drag turns back to page 1.
		drag(full, 40, 300);
		assertEquals(1, full.getCurrentItem());
	}
}
