// Stand-in for the base library com.p.libs written for this project from its calls; not the original.
package com.p.libs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers working on the active context (AppCore).
 */
public class Util {

	/** Date-time text as stored in the database (SQLite form). */
	private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public Util() {
	}

	/** The default display of the active context. */
	public static Display getDisplay() {
		WindowManager wm = (WindowManager) AppCore.getActiveContext().getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay();
	}

	private static DisplayMetrics getMetrics() {
		DisplayMetrics dm = new DisplayMetrics();
		getDisplay().getMetrics(dm);
		return dm;
	}

	/** True if the context is an activity of this base library. */
	public static boolean isFrameworkActivity(Context ctx) {
		return ctx instanceof com.p.libs.ui.Activity;
	}

	/** Converts dp to px for the density of the active context. */
	public static int dpToPx(float dp) {
		float density = AppCore.getActiveContext().getResources().getDisplayMetrics().density;
		return Math.round(dp * density);
	}

	public static int getDisplayHeight() {
		return getMetrics().heightPixels;
	}

	public static int getDisplayWidth() {
		return getMetrics().widthPixels;
	}

	/** 0 when the display is portrait (height not smaller than width), 1 when landscape. */
	public static int getDisplayOrientation() {
		DisplayMetrics dm = getMetrics();
		return (dm.widthPixels > dm.heightPixels) ? 1 : 0;
	}

	/** The date as "yyyy-MM-dd HH:mm:ss". */
	public static String dateToStr(Date date) {
		return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).format(date);
	}

	/** Parses "yyyy-MM-dd HH:mm:ss"; null when the text is null or does not parse. */
	public static Date strToDate(String text) {
		if (text == null) {
			return null;
		}
		try {
			return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).parse(text.trim());
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Converts date text written in the given format into SQLite date-time text
	 * ("yyyy-MM-dd HH:mm:ss"). With no format the value is taken as already in SQLite form.
	 */
	public static String strToSQLiteDateFormat(String format, String value) throws ParseException {
		if (format == null || format.length() == 0) {
			return value;
		}
		return dateToStr(new SimpleDateFormat(format, Locale.getDefault()).parse(value));
	}

	/** The package name of the active context. */
	public static String getPackageName() {
		return AppCore.getActiveContext().getPackageName();
	}

	/** A new Calendar set to now. */
	public static Calendar getCurrentCalendar() {
		return Calendar.getInstance();
	}

	/** An alert with one OK button. */
	public static void showAlertDialog(String message, String title, DialogInterface.OnClickListener onOkClick) {
		showAlertDialog(message, title, "OK", null, null, onOkClick, null, null, android.R.drawable.ic_dialog_alert);
	}

	/** An alert with up to three buttons; a button whose text is null is left out. */
	public static void showAlertDialog(String message, String title, String positiveText, String negativeText,
			String neutralText, DialogInterface.OnClickListener onPositive, DialogInterface.OnClickListener onNegative,
			DialogInterface.OnClickListener onNeutral, int iconRes) {
		AlertDialog.Builder builder = new AlertDialog.Builder(AppCore.getActiveContext());
		builder.setMessage(message);
		builder.setTitle(title);
		if (iconRes != 0) {
			builder.setIcon(iconRes);
		}
		if (positiveText != null) {
			builder.setPositiveButton(positiveText, onPositive);
		}
		if (negativeText != null) {
			builder.setNegativeButton(negativeText, onNegative);
		}
		if (neutralText != null) {
			builder.setNeutralButton(neutralText, onNeutral);
		}
		builder.show();
	}

	/**
	 * Shows a Toast on the active context; long duration when longDuration is true.
	 * Called from another thread, the Toast is posted to the main thread.
	 */
	public static void showToastText(final String text, final boolean longDuration) {
		final Context ctx = AppCore.getActiveContext();
		Runnable show = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ctx, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			show.run();
		} else {
			new Handler(Looper.getMainLooper()).post(show);
		}
	}

	/** Vibrates for the given milliseconds. */
	public static void vibrate(int milliseconds) {
		Vibrator vibrator = (Vibrator) AppCore.getActiveContext().getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			vibrator.vibrate(milliseconds);
		}
	}
}
