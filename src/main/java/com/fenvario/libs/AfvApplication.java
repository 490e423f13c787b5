/*
 * Sets itself as the AfvSys application context, then starts AfvSys with the two overridable
 * hooks, before Application's own onCreate.
 */
package com.fenvario.libs;

import android.app.Application;

public class AfvApplication extends Application {
	
	@Override
	public void onCreate(){
		AfvSys.setApplicationContext(this);
		AfvSys.startUp(addPkgNameAtPaths(), addPkName());
		super.onCreate();
		

	}
	protected boolean addPkgNameAtPaths(){
		return false;
	}
	protected String addPkName(){
		return "";
	}

}
