// Stand-in for the base library com.p.libs (ui package) written for this project from its calls;
// not the original.
package com.p.libs.ui;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Calendar;

/**
 * DatePicker that reports a changed date as a Calendar (at midnight).
 */
public class DatePicker extends android.widget.DatePicker {
	/** The new date. */
	public interface OnDateChangedListener {
		void onDateChanged(DatePicker picker, Calendar date);
	}

	private OnDateChangedListener _dateListener;

	public DatePicker(Context context) {
		super(context);
		listenToDate();
	}

	public DatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		listenToDate();
	}

	public void setOnDateChangedListener(OnDateChangedListener l) {
		_dateListener = l;
	}

	private void listenToDate() {
		// init() is the framework's own way to set its listener, on every API level.
		init(getYear(), getMonth(), getDayOfMonth(), new android.widget.DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(android.widget.DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				if(_dateListener == null) return;
				Calendar date = Calendar.getInstance();
				date.clear();
				date.set(year, monthOfYear, dayOfMonth);
				_dateListener.onDateChanged(DatePicker.this, date);
			}
		});
	}
}
