/*
 * Relays the date picker's change event to a caller's listener with this wrapper as the source,
 * registering itself on the base class and storing the caller's listener in a field.
 */
package com.fenvario.libs.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.fenvario.libs.AfvSys;
import com.p.libs.ui.DatePicker;

import java.util.Calendar;

public class AfvDatePicker extends DatePicker implements DatePicker.OnDateChangedListener {
	private OnDateChangedListener _dateChangedListener;

	public AfvDatePicker() {
		this(AfvSys.getMainContext());
		init(); 

	}

	public AfvDatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(); 

	}


	public AfvDatePicker(Context context) {
		super(context);
		init(); 
	}

	@Override public void onDateChanged(DatePicker datepicker, Calendar calendar) { 
		if (_dateChangedListener != null) { 
			_dateChangedListener.onDateChanged(this, calendar); 
		} 
	} 

	/**
	 * Only stores the listener; the base class keeps this instance registered, so passing null
	 * here just stops the forwarding.
	 */
	@Override public void setOnDateChangedListener(DatePicker.OnDateChangedListener listener) { 
		this._dateChangedListener = listener; 
	} 

	private void init() { 
		super.setOnDateChangedListener(this); 

	}
}
