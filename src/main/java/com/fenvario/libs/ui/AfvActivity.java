package com.fenvario.libs.ui;

import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import com.fenvario.libs.AfvGpsParams;
import com.p.libs.ui.Activity;

public abstract class AfvActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every Afv activity shows the up arrow in its action bar, whichever onCreate overload is
		// used.
		super.addActionBarHomeAsUpEnabled(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState, int layoutId) {
		super.onCreate(savedInstanceState, layoutId);
		super.addActionBarHomeAsUpEnabled(this);
	}
	/**Starta o recurso do GPS com os parametros configutados nas configuração do sistema.*/
	protected void startGps(){
		// Both limits are read from AfvGpsParams on every call, so changed settings apply to the
		// next start.
		startGps(AfvGpsParams.getMinSatellitesUsedToFix(),AfvGpsParams.getMaxAllowedAcurrancyInMeters());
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
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		// The home item is only handled from KitKat on; after onClickHomeActionBar it still falls
		// through to the superclass handler.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && item != null && item.getItemId() == android.R.id.home)
			onClickHomeActionBar(this, item);

		return super.onOptionsItemSelected(item);
	}

	/**
	 * By default, up navigation behaves like the back button. Override this to navigate elsewhere.
	 */
	protected void onClickHomeActionBar(Activity activity, MenuItem item){
		if(activity != null)
			activity.onBackPressed();
	}

	@Override protected boolean isDisplayHome(){
		return super.isDisplayHome();
	}
}
