// Stand-in for the base library com.p.libs (ui package) written for this project from its calls;
// not the original.
package com.p.libs.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;

import com.p.libs.AppCore;

/**
 * Busy indicator: a ProgressDialog on AppCore's active context. May be called from any thread;
 * the dialog is shown and dismissed on the main thread, in call order.
 */
public class WaitCursor {
	private static final String LOG_TAG = "WaitCursor";
	private static ProgressDialog _dlg;

	public WaitCursor() { }

	/** Shows message in the busy dialog; if one is already shown, only its message changes. */
	public static void begin(final String message) {
		final Context ctx = AppCore.getActiveContext();
		if(ctx == null) return;
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if(_dlg != null && _dlg.isShowing()) {
					_dlg.setMessage(message);
					return;
				}
				try {
					_dlg = ProgressDialog.show(ctx, null, message, true, false);
				} catch(WindowManager.BadTokenException e) {
					// The active context is not a running activity.
					Log.w(LOG_TAG, e.getMessage());
					_dlg = null;
				}
			}
		});
	}

	/** Hides the busy dialog. The flag (every caller passes true) does not change anything here. */
	public static void end(boolean flag) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if(_dlg == null) return;
				try {
					_dlg.dismiss();
				} catch(IllegalArgumentException e) {
					// Its activity's window is already gone.
					Log.w(LOG_TAG, e.getMessage());
				}
				_dlg = null;
			}
		});
	}

	private static void runOnMainThread(Runnable r) {
		Looper main = Looper.getMainLooper();
		if(Looper.myLooper() == main)
			r.run();
		else
			new Handler(main).post(r);
	}
}
