package com.fenvario.libs.test;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The main looper played as a device plays it, and bounded waits for work on other threads.
 */
public class Looping {

	/** Plays the main looper until it is idle. */
	public static void idle() {
		idle(0);
	}

	/**
	 * Plays the main looper on for ms. A message is posted first: Robolectric runs idle handlers
	 * only after a message, where a device runs them whenever the queue falls idle.
	 */
	public static void idle(long ms) {
		new Handler(Looper.getMainLooper()).post(() -> { });
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Plays the main looper until done holds, for at most 30 s (work on other threads). */
	public static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			idle();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}
}
