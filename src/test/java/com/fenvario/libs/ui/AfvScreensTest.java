/*
 * Robolectric tests of behaviour shared by screens: tapping the up arrow in the action bar
 * finishes the screen, and startGps on a map-style screen passes its default limits on and
 * registers one GPS listener. Each test first lets the splash pass through TestSplash, then builds
 * a real activity with Robolectric. upArrow walks the decor view tree depth-first to find the
 * toolbar's navigation button.
 */
package com.fenvario.libs.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toolbar;

import com.fenvario.libs.test.TestScreen;
import com.fenvario.libs.test.TestSplash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AfvScreensTest {

	/**
	 * Empty subclass, so the page-based screen type can be built and checked like any other
	 * screen.
	 */
	public static class PagesScreen extends AfvPageActivity {
	}

	/**
	 * Records the limits startGps receives, then calls the real implementation, so the listener
	 * registration can still be checked.
	 */
	public static class MapScreen extends AfvActivity {
		int[] limits;

		@Override
		protected void startGps(int minSatellitesUsedToFix, int maxAllowedAccuracyInMeters) {
			// Captured before super runs, so the limits are recorded even if super throws.
			limits = new int[] { minSatellitesUsedToFix, maxAllowedAccuracyInMeters };
			super.startGps(minSatellitesUsedToFix, maxAllowedAccuracyInMeters);
		}
	}

	@Test
	public void screensShowTheUpArrowAndGoBackOnIt() {
		TestSplash.pass();
		// Each type is checked in turn, and its simple name labels which screen failed.
		for (Class<? extends Activity> type : new Class[] { TestScreen.class, PagesScreen.class }) {
			Activity screen = Robolectric.buildActivity(type).setup().get();
			ImageButton up = upArrow(screen.getWindow().getDecorView());
			assertTrue(type.getSimpleName(), up != null && up.isShown());
			assertFalse(screen.isFinishing());
			up.performClick();
			assertTrue(type.getSimpleName(), screen.isFinishing());
		}
	}

	@Test
	public void startGpsAsksForGpsUpdatesWithTheParamsLimits() {
		TestSplash.pass();
		MapScreen screen = Robolectric.buildActivity(MapScreen.class).setup().get();
		// The no-argument overload; the assertion below expects it to reach startGps(3, 150).
		screen.startGps();
		assertArrayEquals(new int[] { 3, 150 }, screen.limits);
		LocationManager lm = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
		// A single call to startGps must register exactly one GPS listener.
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
	}

	/** The navigation button of the screen's action bar. */
	private static ImageButton upArrow(View v) {
		// Inside a Toolbar only direct children are checked, and the first ImageButton is taken as
		// the navigation button; nested groups are not searched.
		if (v instanceof Toolbar) {
			for (int i = 0; i < ((Toolbar) v).getChildCount(); i++)
				if (((Toolbar) v).getChildAt(i) instanceof ImageButton)
					return (ImageButton) ((Toolbar) v).getChildAt(i);
		}
		else if (v instanceof ViewGroup) {
			// Depth-first over the children, so the first match in child order wins.
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ImageButton found = upArrow(((ViewGroup) v).getChildAt(i));
				if (found != null)
					return found;
			}
		}
		// Reached for a leaf that is not a toolbar, and for a toolbar with no ImageButton child.
		return null;
	}
}
