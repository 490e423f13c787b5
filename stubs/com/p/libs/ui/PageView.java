// Stand-in for the base library com.p.libs (ui package) written for this project from its calls;
// not the original.
package com.p.libs.ui;

import com.p.libs.AppCore;

/**
 * A page of a paged screen: its key, title and layout resource. Not a View.
 */
public class PageView {
	private final String _key;
	private final String _title;
	private final int _layoutRes;
	private GpsFixListener _gps;

	public PageView(String key, String title, int layoutRes) {
		_key = key;
		_title = title;
		_layoutRes = layoutRes;
	}

	/** Starts GPS updates on AppCore's active context, keeping only fixes within the limits. */
	protected void startGps(int minSatellitesUsedToFix, int maxAllowedAccuracyInMeters) {
		if(_gps != null) _gps.stop();
		_gps = GpsFixListener.start(AppCore.getActiveContext(), minSatellitesUsedToFix, maxAllowedAccuracyInMeters);
	}
}
