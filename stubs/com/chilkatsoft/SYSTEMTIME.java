// Stand-in for the com.chilkatsoft library, written for this project from its calls; not the original.
package com.chilkatsoft;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Date and time holder in local time. The month is 1-based (January = 1).
 */
public class SYSTEMTIME {
	private int _year;
	private int _month;
	private int _day;
	private int _hour;
	private int _minute;
	private int _second;
	private int _milliseconds;

	public SYSTEMTIME() {
	}

	public int getWYear() {
		return _year;
	}

	public int getWMonth() {
		return _month;
	}

	public int getWDay() {
		return _day;
	}

	public int getWHour() {
		return _hour;
	}

	public int getWMinute() {
		return _minute;
	}

	public int getWSecond() {
		return _second;
	}

	public void setWYear(int year) {
		_year = year;
	}

	public void setWMonth(int month) {
		_month = month;
	}

	public void setWDay(int day) {
		_day = day;
	}

	public void setWHour(int hour) {
		_hour = hour;
	}

	public void setWMinute(int minute) {
		_minute = minute;
	}

	public void setWSecond(int second) {
		_second = second;
	}

	public void setWMilliseconds(int milliseconds) {
		_milliseconds = milliseconds;
	}

	/** Fills the fields from a date, in the default time zone. */
	void fromDate(Date date) {
		Calendar cal = new GregorianCalendar();
		cal.setTime(date);
		_year = cal.get(Calendar.YEAR);
		_month = cal.get(Calendar.MONTH) + 1;
		_day = cal.get(Calendar.DAY_OF_MONTH);
		_hour = cal.get(Calendar.HOUR_OF_DAY);
		_minute = cal.get(Calendar.MINUTE);
		_second = cal.get(Calendar.SECOND);
		_milliseconds = cal.get(Calendar.MILLISECOND);
	}

	/** The fields as a date, in the default time zone. */
	Date toDate() {
		Calendar cal = new GregorianCalendar();
		cal.clear();
		cal.set(_year, _month - 1, _day, _hour, _minute, _second);
		cal.set(Calendar.MILLISECOND, _milliseconds);
		return cal.getTime();
	}
}
