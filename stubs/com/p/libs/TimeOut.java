// Stand-in for the base library com.p.libs written for this project from its calls; not the original.
package com.p.libs;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicLong;

/**
 * One-shot timer on the main looper.
 */
public class TimeOut {

	private static final AtomicLong _nextId = new AtomicLong(1);
	private static Handler _handler;

	public TimeOut() {
	}

	/**
	 * Calls the listener once, on the main thread, after the given time.
	 *
	 * @param time milliseconds to wait
	 * @param listener called when the time has passed
	 * @return an id for this timeout
	 */
	public static long setTimeout(long time, final TimeOutListener listener) {
		long id = _nextId.getAndIncrement();
		getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onTimeOut();
				}
			}
		}, Math.max(0, time));
		return id;
	}

	private static synchronized Handler getHandler() {
		if (_handler == null) {
			_handler = new Handler(Looper.getMainLooper());
		}
		return _handler;
	}

	/**
	 * Called when the waiting time is over.
	 */
	public interface TimeOutListener {
		void onTimeOut();
	}
}
