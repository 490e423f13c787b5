/*
 * Base page view whose shorter startGps overloads fill in the minimum satellite count and maximum
 * accuracy from AfvGpsParams. Both end in the base three-argument call.
 */
package com.fenvario.libs.ui;

import com.fenvario.libs.AfvGpsParams;
import com.p.libs.ui.PageView;

public abstract class AfvPageView extends PageView {
    //Construtores
    public AfvPageView(String strKey, String strTitle, int resourcePageViewLayoutID) {
        super(strKey, strTitle, resourcePageViewLayoutID);
    }
    //Tratamento de GPS
    protected void startGps() { startGps(AfvGpsParams.getMinSatellitesUsedToFix()); }
    protected void startGps(int minSatellitesUsedToFix) {
        startGps(minSatellitesUsedToFix, AfvGpsParams.getMaxAllowedAcurrancyInMeters());
    }
    @Override
    protected void startGps(int minSatellitesUsedToFix, int maxAllowedAccuracyInMeters) {
        super.startGps(minSatellitesUsedToFix, maxAllowedAccuracyInMeters);
    }
}
