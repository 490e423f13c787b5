/*
 * Checks the splash gate. The activity shows an image and the title Vendas. AfvSys refuses access
 * to the data folder with "Acesso negado." until the fade-in has run for 2000 ms. After that the
 * activity finishes and the folders become available.
 */
package com.fenvario.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvario.libs.test.TestSplash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AfvSplashTest {

	@Test
	public void splashShowsImageAndTitleThenLetsTheAppIn() {
		TestSplash splash = Robolectric.buildActivity(TestSplash.class).setup().get();
		ViewGroup root = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
		ImageView image = (ImageView) root.getChildAt(0);
		assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
		assertEquals("Vendas", ((TextView) root.getChildAt(1)).getText().toString());
		assertDenied();

		splash.playFadeIn();
		// 1999 ms of main-looper time falls just short of the point where the splash lets the app
		// in, and the next millisecond crosses it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
		assertFalse(splash.finished);
		assertDenied();

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertTrue(splash.finished);
		assertNotNull(AfvSys.getDirDados());
	}

	/**
	 * Fails unless getDirDados throws a RuntimeException whose message is exactly the
	 * access-denied text.
	 */
	private static void assertDenied() {
		try {
			AfvSys.getDirDados();
			fail();
		}
		catch (RuntimeException e) {
			assertEquals("Acesso negado.", e.getMessage());
		}
	}
}
