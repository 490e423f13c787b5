// Stand-in for the base library com.p.libs (ui package) written for this project from its calls;
// not the original.
package com.p.libs.ui;

import android.app.ActionBar;
import android.os.Bundle;

import com.p.libs.AppCore;

/**
 * Base screen: becomes AppCore's active context when created or resumed, and calls
 * loadControls() then loadData() once the subclass's onCreate has finished (in onPostCreate).
 */
public abstract class Activity extends android.app.Activity {
	private GpsFixListener _gps;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppCore.setActiveContext(this);
	}

	/** onCreate that also installs the layout layoutId. */
	protected void onCreate(Bundle savedInstanceState, int layoutId) {
		// The framework's onCreate, not this.onCreate(Bundle): a subclass's onCreate(Bundle) may
		// be the one calling here.
		super.onCreate(savedInstanceState);
		AppCore.setActiveContext(this);
		setContentView(layoutId);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		loadControls();
		loadData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppCore.setActiveContext(this);
	}

	@Override
	protected void onDestroy() {
		stopGps();
		super.onDestroy();
	}

	/** Builds the screen's controls; called after onCreate. */
	public void loadControls() { }

	/** Fills the controls; called after loadControls. */
	public void loadData() { }

	/** Shows the up arrow in a's action bar, if it has one. */
	protected void addActionBarHomeAsUpEnabled(android.app.Activity a) {
		ActionBar ab = a != null ? a.getActionBar() : null;
		if(ab != null) ab.setDisplayHomeAsUpEnabled(true);
	}

	/** Whether the action bar shows home as up. */
	protected boolean isDisplayHome() {
		ActionBar ab = getActionBar();
		return ab != null && (ab.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
	}

	/** Starts GPS updates, keeping only fixes with enough satellites and a small enough error. */
	protected void startGps(int minSatellitesUsedToFix, int maxAllowedAccuracyInMeters) {
		stopGps();
		_gps = GpsFixListener.start(this, minSatellitesUsedToFix, maxAllowedAccuracyInMeters);
	}

	private void stopGps() {
		if(_gps != null) {
			_gps.stop();
			_gps = null;
		}
	}
}
