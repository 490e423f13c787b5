// Stand-in for the base library com.p.libs (ui package) written for this project from its calls;
// not the original.
package com.p.libs.ui;

import android.content.ComponentCallbacks;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.Toast;

import com.p.libs.AppCore;

/**
 * Dialog built on AppCore's active context. Calls loadControls() then loadData() from onCreate,
 * and onOrientationChanged while attached to its window.
 */
public abstract class Dialog extends android.app.Dialog {
	private GpsFixListener _gps;
	private int _orientation;
	private final ComponentCallbacks _configCallbacks = new ComponentCallbacks() {
		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			if(newConfig.orientation != _orientation) {
				_orientation = newConfig.orientation;
				onOrientationChanged(_orientation);
			}
		}

		@Override
		public void onLowMemory() { }
	};

	public Dialog() {
		super(AppCore.getActiveContext());
	}

	public Dialog(int theme) {
		super(AppCore.getActiveContext(), theme);
	}

	public Dialog(boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(AppCore.getActiveContext(), cancelable, cancelListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadControls();
		loadData();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		_orientation = getContext().getResources().getConfiguration().orientation;
		getContext().registerComponentCallbacks(_configCallbacks);
	}

	@Override
	public void onDetachedFromWindow() {
		getContext().unregisterComponentCallbacks(_configCallbacks);
		stopGps();
		super.onDetachedFromWindow();
	}

	/** Builds the dialog's controls; called from onCreate. */
	public void loadControls() { }

	/** Fills the controls; called after loadControls. */
	public void loadData() { }

	/** Called when the screen orientation changes while the dialog is shown. */
	protected void onOrientationChanged(int newOrientation) { }

	/** Starts GPS updates, keeping only fixes with enough satellites and a small enough error. */
	protected void startGps(int minSatellitesUsedToFix, int maxAllowedAccuracyInMeters) {
		stopGps();
		_gps = GpsFixListener.start(getContext(), minSatellitesUsedToFix, maxAllowedAccuracyInMeters);
	}

	public void showToastText(String text) {
		Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
	}

	private void stopGps() {
		if(_gps != null) {
			_gps.stop();
			_gps = null;
		}
	}
}
