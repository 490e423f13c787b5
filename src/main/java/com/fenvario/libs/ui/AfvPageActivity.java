/*
 * Base page activity that turns on the action bar's up arrow after each onCreate variant. A tap on
 * the home item goes to onClickHomeActionBar, which by default acts like Back.
 */
package com.fenvario.libs.ui;

import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import com.p.libs.ui.Activity;
import com.p.libs.ui.PageActivity;

public abstract class AfvPageActivity extends PageActivity {
    //Eventos
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addActionBarHomeAsUpEnabled(this);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState, int instanceLayoutID) {
        super.onCreate(savedInstanceState, instanceLayoutID);
        addActionBarHomeAsUpEnabled(this);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A home tap is only recognised on KitKat and later; on older versions the base handling
        // alone applies.
        boolean bClickOnHomeActionBar = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                                        item != null && item.getItemId() == android.R.id.home;
        // The base class handles the item first, and its result is returned unchanged even when
        // the home handler then runs.
        boolean bHandled = super.onOptionsItemSelected(item);
        if(bClickOnHomeActionBar) onClickHomeActionBar(this);
        return bHandled;
    }
    //Implementação Padrão
    protected void onClickHomeActionBar(Activity afvActivity) {
        if(afvActivity != null) afvActivity.onBackPressed();
    }
}
