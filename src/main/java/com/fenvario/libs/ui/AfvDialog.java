/*
 * Base dialog that, on KitKat and later, requests either an action bar or no title at construction
 * time, then fills in the up arrow, title and subtitle once attached to a window. All choices come
 * from an immutable AfvDialogParam made by its nested Builder; the constructors without params
 * build one with defaults, so no action bar, no dim flag and empty titles. GPS start calls run
 * through overloads that fill missing arguments from AfvGpsParams before reaching the base class.
 * Home taps on the action bar are turned into a back press.
 */
package com.fenvario.libs.ui;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.fenvario.libs.AfvGpsParams;
import com.p.libs.ui.Dialog;

public abstract class AfvDialog extends Dialog {
	private AfvDialogParam _afvDlgParams = null;
	public AfvDialog() {
		this(new AfvDialogParam.Builder().build());
	}
	public AfvDialog(int theme) {
		this(theme, new AfvDialogParam.Builder().build());
	}
	public AfvDialog(boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		this(cancelable, cancelListener, new AfvDialogParam.Builder().build());
	}

	/**
	 * The params must be stored before addFeatureActionBarOnDialog runs, because it reads
	 * isAddActionBar and isAddExtraFlags.
	 */
	public AfvDialog(AfvDialogParam afvDialogParam) {
		super();
		_afvDlgParams = afvDialogParam;
		addFeatureActionBarOnDialog();
	}
	public AfvDialog(int theme, AfvDialogParam afvDialogParam) {
		super(theme);
		_afvDlgParams = afvDialogParam;
		addFeatureActionBarOnDialog();
	}
	public AfvDialog(boolean cancelable, DialogInterface.OnCancelListener cancelListener,
			AfvDialogParam afvDialogParam) {
		super(cancelable, cancelListener);
		_afvDlgParams = afvDialogParam;
		addFeatureActionBarOnDialog();
	}

	/**
	 * The dialog has its action bar only once it is shown, so title and up arrow are set here.
	 */
	@Override public void onAttachedToWindow() {
		super.onAttachedToWindow();
		addActionBarAndCustomDialogTitle();
	}

	@Override public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Only the up arrow's id on KitKat or later is handled here; the event still goes on to
		// the base class afterward.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && item != null && item.getItemId() == android.R.id.home)
			onClickHomeActionBar(this, featureId, item);

		return super.onMenuItemSelected(featureId, item);
	}

	protected void onClickHomeActionBar(Dialog dialog, int featureId, MenuItem item){
		if(dialog != null)
			dialog.onBackPressed();
	}

	/**Starta o recurso do GPS com os parametros configutados nas configuração do sistema.*/
	protected void startGps(){
		// Fills the satellite count from AfvGpsParams, then the next overload fills the accuracy,
		// so all three overloads end in the base startGps.
		startGps(AfvGpsParams.getMinSatellitesUsedToFix());
	}
	/**Starta o recurso do GPS com os parametros configutados nas configuração do sistema.
	 * @param minSatellitesUsedToFix Sobrescreve o valor das configurações.*/
	protected void startGps(int minSatellitesUsedToFix){
		startGps(minSatellitesUsedToFix,AfvGpsParams.getMaxAllowedAcurrancyInMeters());
	}
	/**Starta o recurso do GPS com os parametros configutados nas configuração do sistema.
	 * @param minSatellitesUsedToFix Sobrescreve o valor das configurações.
	 * @param maxAllowedAccuracyInMeters Sobrescreve o valor das configurações.*/
	@Override protected void startGps(int minSatellitesUsedToFix,int maxAllowedAccuracyInMeters){
		super.startGps(minSatellitesUsedToFix,maxAllowedAccuracyInMeters);
	}

	private void addActionBarAndCustomDialogTitle(){
		addActionBarHomeAsUpEnabled();
		addCustomDialogTitle();
	}

	@TargetApi(Build.VERSION_CODES.KITKAT) public ActionBar getCustomActionBar(){
		try {
			// Null means no action bar: params absent, an action bar not requested, or a platform
			// below KitKat. Callers then fall back to the window title.
			if(_afvDlgParams == null || !_afvDlgParams.isAddActionBar || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return null;

			return getActionBar();
		} catch (NoClassDefFoundError e) {
			return null;
		} catch (Exception e){
			Log.w("getCustomActionBar", e.getMessage());
			return null;
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT) protected void addActionBarHomeAsUpEnabled() {
		try {
			ActionBar actionbar = getCustomActionBar();
			if(actionbar != null) actionbar.setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {
			Log.w("addActionBarHomeAsUpEnabled", e.getMessage());
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT) private void addFeatureActionBarOnDialog(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			try {
				// Window features have to be requested before the dialog's content is set, which
				// is why this runs from the constructors rather than on attach.
				requestWindowFeature(_afvDlgParams != null && _afvDlgParams.isAddActionBar ? Window.FEATURE_ACTION_BAR : Window.FEATURE_NO_TITLE);
				setExtraFlags();
			} catch (Exception e) {
				Log.e("addActionBarOnDialog", e.getMessage());
			}
	}

	private void setExtraFlags(){
		// Dims what lies behind the dialog only when the builder's addExtraFlag was called.
		if(_afvDlgParams.isAddExtraFlags){
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}
	}

	private void addCustomDialogTitle() {
		try {
			ActionBar actionbar = getCustomActionBar();
			if(actionbar != null){
				// Empty strings are skipped, so the Builder's default of an empty title leaves the
				// existing title unchanged.
				if(_afvDlgParams.stringDialogTitle != null && _afvDlgParams.stringDialogTitle.length() > 0) actionbar.setTitle(_afvDlgParams.stringDialogTitle);
				if(_afvDlgParams.stringDialogSubTitle != null && _afvDlgParams.stringDialogSubTitle.length() > 0) actionbar.setSubtitle(_afvDlgParams.stringDialogSubTitle);
			} else {
				// Without an action bar only the title is shown, through the dialog's own
				// setTitle; the subtitle is not used.
				if(_afvDlgParams.stringDialogTitle != null && _afvDlgParams.stringDialogTitle.length() > 0) setTitle(_afvDlgParams.stringDialogTitle);
			}
		} catch (Exception e) {
			Log.e("addCustomDialogTitle", e.getMessage());
		}
	}

	// Builder
	public static class AfvDialogParam {
		public static class Builder {
			/**
			 * Defaults give a dialog with no title bar, no dim flag and empty titles.
			 */
			private boolean isAddActionBar = false;
			private boolean isAddExtraFlags = false;
			private String stringDialogTitle = "";
			private String stringDialogSubTitle = "";

			public Builder(){}
			public Builder addActionBarOnDialog(){
				isAddActionBar = true;
				return this;
			}
			public Builder addExtraFlag(){
				isAddExtraFlags = true;
				return this;
			}
			public Builder setTitle(String titleDialog){
				stringDialogTitle = titleDialog;
				return this;
			}
			public Builder setSubTitle(String subTitleDialog){
				stringDialogSubTitle = subTitleDialog;
				return this;
			}
			public AfvDialogParam build() {
				return new AfvDialogParam(this);
			}
		}
		public final boolean isAddActionBar;
		public final boolean isAddExtraFlags;
		public final String stringDialogTitle;
		public final String stringDialogSubTitle;

		/**
		 * Private, so instances come only from Builder.build; the fields are copied once and are
		 * final.
		 */
		private AfvDialogParam(Builder builder){
			isAddActionBar = builder.isAddActionBar;
			isAddExtraFlags = builder.isAddExtraFlags;
			stringDialogTitle = builder.stringDialogTitle;
			stringDialogSubTitle = builder.stringDialogSubTitle;
		}
	}
}
