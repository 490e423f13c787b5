// Stand-in for the base library com.p.libs (ui package) written for this project from its calls;
// not the original.
package com.p.libs.ui;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

/**
 * GPS updates shared by Activity, Dialog and PageView: keeps the last fix that meets the limits.
 */
final class GpsFixListener implements LocationListener {
	private static final String LOG_TAG = "GpsFixListener";

	private final LocationManager _locationManager;
	private final int _minSatellitesUsedToFix;
	private final int _maxAllowedAccuracyInMeters;
	/** Last fix within the limits, or null. */
	private Location _lastFix;

	private GpsFixListener(LocationManager lm, int minSatellitesUsedToFix, int maxAllowedAccuracyInMeters) {
		_locationManager = lm;
		_minSatellitesUsedToFix = minSatellitesUsedToFix;
		_maxAllowedAccuracyInMeters = maxAllowedAccuracyInMeters;
	}

	/** Requests GPS updates on the main looper; null when there is no GPS or no permission. */
	static GpsFixListener start(Context ctx, int minSatellitesUsedToFix, int maxAllowedAccuracyInMeters) {
		if(ctx == null) return null;
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		if(lm == null) return null;
		GpsFixListener l = new GpsFixListener(lm, minSatellitesUsedToFix, maxAllowedAccuracyInMeters);
		try {
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, l, Looper.getMainLooper());
		} catch(SecurityException e) {
			Log.w(LOG_TAG, "No location permission: " + e.getMessage());
			return null;
		} catch(IllegalArgumentException e) {
			Log.w(LOG_TAG, "No GPS provider: " + e.getMessage());
			return null;
		}
		return l;
	}

	void stop() {
		_locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		if(location == null || !location.hasAccuracy() || location.getAccuracy() > _maxAllowedAccuracyInMeters)
			return;
		Bundle extras = location.getExtras();
		int satellites = extras != null ? extras.getInt("satellites", 0) : 0;
		if(satellites >= _minSatellitesUsedToFix)
			_lastFix = location;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { }

	@Override
	public void onProviderEnabled(String provider) { }

	@Override
	public void onProviderDisabled(String provider) { }
}
