package com.fenvario.libs.test;

import android.app.Activity;
import android.app.ActivityThread;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * A finger on a view: taps, long presses and swipes as MotionEvents with their timing, the main
 * looper played on between them.
 */
public class Gestures {

	/** A plain activity on a screen in touch mode, as a finger on a device leaves it. */
	public static Activity screen() {
		((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Taps the middle of a view on its window. */
	public static void tap(View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		tap(v.getRootView(), at[0] + v.getWidth() / 2, at[1] + v.getHeight() / 2);
	}

	public static void tap(View v, float x, float y) {
		press(v, x, y, 50);
	}

	public static void longPress(View v, float x, float y) {
		press(v, x, y, 1000);
	}

	/** Drags from fromX to toX in ten steps at height y and lifts the finger. */
	public static void swipe(View v, float fromX, float toX, float y) {
		long down = SystemClock.uptimeMillis();
		send(v, down, MotionEvent.ACTION_DOWN, fromX, y);
		for (int i = 1; i <= 10; i++) {
			Looping.idle(10);
			send(v, down, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y);
		}
		send(v, down, MotionEvent.ACTION_UP, toX, y);
		Looping.idle(1000);
	}

	private static void press(View v, float x, float y, long ms) {
		long down = SystemClock.uptimeMillis();
		send(v, down, MotionEvent.ACTION_DOWN, x, y);
		Looping.idle(ms);
		send(v, down, MotionEvent.ACTION_UP, x, y);
		Looping.idle(1000);
	}

	private static void send(View v, long down, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}
}
