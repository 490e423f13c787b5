package com.fenvario.libs.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.fenvario.libs.AfvGpsParams;
import com.fenvario.libs.AfvSys;
import com.p.libs.Util;

/**
 * This is a Full screen dialog that has its width and height set to the display
 * width and display height, unless an action bar is added.
 */
public abstract class AfvFullScreenDialog extends AfvDialog {
    private RelativeLayout _rlParent;
    private boolean _isAddActionBar;
    
    public AfvFullScreenDialog() {
        this(android.R.style.Theme_NoTitleBar_Fullscreen);
    }
    
    public AfvFullScreenDialog(AfvDialog.AfvDialogParam afvDialogParms) {
        this(android.R.style.Theme_NoTitleBar_Fullscreen, afvDialogParms);
    }
    
    public AfvFullScreenDialog(int theme) {
        this(theme, new AfvDialog.AfvDialogParam.Builder().build());
    }
    
    public AfvFullScreenDialog(int theme, AfvDialog.AfvDialogParam afvDialogParms) {
        super(theme, afvDialogParms);
        init(afvDialogParms);
    }
    
    public AfvFullScreenDialog(boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        this(cancelable, cancelListener, new AfvDialog.AfvDialogParam.Builder().build());
    }
    
    public AfvFullScreenDialog(boolean cancelable, DialogInterface.OnCancelListener cancelListener, AfvDialog.AfvDialogParam afvDialogParms) {
        super(cancelable, cancelListener, afvDialogParms);
        setCancelable(cancelable);
        setOnCancelListener(cancelListener);
        init(afvDialogParms);
    }
    
    @Override
    public void setContentView(int layoutResID) {
        LayoutInflater factory = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating against the decor view's first child, without attaching, gives the root its
        // layout params. setContentView(View, LayoutParams) then reads them.
        View v = factory.inflate(layoutResID, (ViewGroup) ((ViewGroup) getWindow().getDecorView()).getChildAt(0), false);
        if (v.getLayoutParams() == null) {
            setContentView(v);
        } else {
            setContentView(v, v.getLayoutParams());
        }
    }

    @Override
    public void setContentView(View view) {
        // Get the parent and add the view to it. Then change the view set to be the parent, not the view itself

        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        // The content is centred in _rlParent, and the wrapper becomes the window content. Every
        // call replaces the content held by this same wrapper.
        _rlParent.removeAllViews();
        _rlParent.addView(view, rlParams);

        super.setContentView(_rlParent, _rlParent.getLayoutParams());
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // Get the parent and add the view to it. Then change the view set to be the parent, not the view itself

        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(params.width, params.height);
        rlParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        _rlParent.removeAllViews();
        _rlParent.addView(view, rlParams);

        super.setContentView(_rlParent, _rlParent.getLayoutParams());
    }

    @Override
    protected void onOrientationChanged(int orientation) {
        // Make sure that the parent layout is complete full screen
        _rlParent.setLayoutParams(getLayoutParamsFromDialog());
        super.onOrientationChanged(orientation);
    }

    @Override
    protected void startGps() {
        super.startGps(AfvGpsParams.getMinSatellitesUsedToFix(),
                AfvGpsParams.getMaxAllowedAcurrancyInMeters());
    }

    private void init(AfvDialog.AfvDialogParam afvDialogParms) {
        // requestFeature works only before content is set, so this runs in the constructor.
        // _isAddActionBar must be stored first, because getLayoutParamsFromDialog below reads it.
        if (!(_isAddActionBar = afvDialogParms.isAddActionBar)) {
            // Remove the title when you don't want any action bar to appear
            Window window = getWindow();
            if (window != null) {
                window.requestFeature(Window.FEATURE_NO_TITLE);
            }
        }
        
        _rlParent = new RelativeLayout(AfvSys.getMainContext());
        _rlParent.setLayoutParams(getLayoutParamsFromDialog());
        
        // Use the window background of the current theme
        TypedArray ta = AfvSys.getCurrentThemeStyledAttributes(new int[] { android.R.attr.windowBackground });
        _rlParent.setBackgroundDrawable(ta.getDrawable(0));
        ta.recycle();
    }
    
    public FrameLayout.LayoutParams getLayoutParamsFromDialog() {
        // MATCH_PARENT when an action bar is shown; otherwise the exact display size.
        int width = _isAddActionBar ? FrameLayout.LayoutParams.MATCH_PARENT : Util.getDisplayWidth();
        int height = _isAddActionBar ? FrameLayout.LayoutParams.MATCH_PARENT : Util.getDisplayHeight();

        return new FrameLayout.LayoutParams(width, height);
    }
}
