/*
 * Checks two small helpers under Robolectric. The first is a timeout whose listener runs on the
 * main looper once its delay has passed. The second is a cache that computes the value for a key
 * once and then hands back the stored value.
 */
package com.fenvario.libs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AfvHelpersTest {

	@Test
	public void timeOutFiresItsListenerAfterTheDelay() {
		final int[] fired = new int[1];
		AfvTimeOut.setTimeout(500, new AfvTimeOut.TimeOutListener() {
			@Override
			public void onTimeOut() {
				fired[0]++;
			}
		});
		// Moving the paused main looper on by 499 ms leaves the 500 ms timeout pending, and one
		// more millisecond reaches it exactly.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
		assertEquals(0, fired[0]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(1, fired[0]);
	}

	@Test
	public void cacheComputesAValueOnceAndServesItFromThenOn() {
		final int[] computed = new int[1];
		AfvCache<String, String> names = new AfvCache<String, String>() {
			@Override
			protected String onNewValue(String key) {
				computed[0]++;
				return key.toUpperCase();
			}
		};
		assertEquals("ANA", names.get("ana"));
		assertEquals("ANA", names.get("ana"));
		// Two gets of the same key lead to one computation, so the second value comes from the
		// cache.
		assertEquals(1, computed[0]);
	}
}
