/*
 * Keeps two process-wide GPS thresholds in static fields, a minimum satellite count for a fix and
 * a maximum accuracy in meters; a setter call changes the value for every later reader.
 */
package com.fenvario.libs;

public class AfvGpsParams {

	/**
	 * Defaults are 3 satellites and 150 meters.
	 */
	private static int MIN_SATELLITES_USED_TO_FIX = 3;
	private static int MAX_ALLOWED_ACCURANCY_IN_METERS = 150;
	
	
	public static int getMinSatellitesUsedToFix() {
		return MIN_SATELLITES_USED_TO_FIX;
	}
	public static void setMinSatellitesUsedToFix(int minSatellitesUsedToFix) {
		MIN_SATELLITES_USED_TO_FIX = minSatellitesUsedToFix;
	}
	
	
	public static int getMaxAllowedAcurrancyInMeters() {
		return MAX_ALLOWED_ACCURANCY_IN_METERS;
	}
	public static void setMaxAllowedAcurrancyInMeters(
			int maxAllowedAcurrancyInMeters) {
		MAX_ALLOWED_ACCURANCY_IN_METERS = maxAllowedAcurrancyInMeters;
	}
	
	
	
	
	
}
