/*
 * Shows a full-screen splash: an image from the app's assets, scaled to fit the display, plus an
 * optional title from getSystemTitle. A layout animation on the parent fades both in over 1.5
 * seconds. Two seconds after the fade ends, AfvSys's logo flag is set and onSplashAnimationFinish
 * runs; subclasses override that hook and getSystemTitle. configureControlsPositions must run
 * after the views exist and before they are added, and runs again on configuration changes.
 */
package com.fenvario.libs.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvario.libs.AfvSys;
import com.p.libs.Util;

import java.io.InputStream;

public class AfvStartupActivity extends Activity {

	/**
	 * Title size in dp, since it is applied with COMPLEX_UNIT_DIP.
	 */
	private static final int	SYSTEM_TITLE_FONT_SZ = 35;
	
	private ImageView			_imgvSplashImg;
	private TextView			_tvSystemText;
	private RelativeLayout		_rlParent;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		_rlParent = new RelativeLayout(this);
		_imgvSplashImg = new ImageView(this);
		
        _rlParent.setBackgroundColor(0xCF000000);
        
        _imgvSplashImg.setImageBitmap(getSplashScreenBitmap(this));
        // Keeps the low 16 bits of the hash and ORs them into 0x7f080000, giving a positive,
        // nonzero id. In the non-zero orientation branch of configureControlsPositions the title
        // is anchored RIGHT_OF this id.
        _imgvSplashImg.setId(_imgvSplashImg.hashCode() & 0x0000ffff | 0x7f080000);
        
        
        AlphaAnimation aa = new AlphaAnimation(0.0f,1.0f);
		LinearInterpolator li = new LinearInterpolator();
		
		aa.setDuration(1500);
		aa.setInterpolator(li);
		
		final Handler hDelay = new Handler();
		
		// The layout animation can report an end more than once, so the flag makes only the first
		// end schedule the finish step.
		aa.setAnimationListener(new Animation.AnimationListener() {
			private boolean _bAlreadyExecuted = false;
			
			public void onAnimationStart(Animation animation) { }
			public void onAnimationRepeat(Animation animation) { }
			
			public synchronized void onAnimationEnd(Animation animation) {
				if (!_bAlreadyExecuted) {
					_bAlreadyExecuted = true;
					
					hDelay.postDelayed(new Runnable() {
						@Override
						public void run() {
							AfvSys.setAlreadyValidatedLogo(true);
							onSplashAnimationFinish();
						}
					}, 2000);
				}
			}
		});
        
		// The logo flag is true only while getSystemTitle runs, then false until the delayed
		// runnable sets it true again.
		AfvSys.setAlreadyValidatedLogo(true);
        final String strSystemTitle = getSystemTitle();
        
        AfvSys.setAlreadyValidatedLogo(false);
        
        // A null title means no TextView is created, and the layout and addView code skip it.
        if (strSystemTitle != null) {
        	_tvSystemText = new TextView(this);
        	_tvSystemText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, SYSTEM_TITLE_FONT_SZ);
        	_tvSystemText.setTextColor(0xFFFFFEF0);
        	_tvSystemText.setText(strSystemTitle);
        	_tvSystemText.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        	
        
        // call it after has created _imgvSplashImg
        // and before use it (add child, set content view)       
        configureControlsPositions();
        
        // The controller applies the fade to each child of the parent as it is laid out.
        LayoutAnimationController lac = new LayoutAnimationController(aa);        
        _rlParent.setLayoutAnimation(lac);
        _rlParent.addView(_imgvSplashImg, _imgvSplashImg.getLayoutParams());
        
        if (_tvSystemText != null)
        	_rlParent.addView(_tvSystemText, _tvSystemText.getLayoutParams());
        
        setContentView(_rlParent);		
	}

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		configureControlsPositions();
		super.onConfigurationChanged(newConfig);
	}   
	
	
	@Override
	public void onBackPressed() {
	    // disable the back button
	}
	
	/**
	 * Decodes splash.png and shrinks it to at most 90% of the display in each dimension, keeping
	 * the aspect ratio. Any exception is logged and null is returned. Example: display 1000x2000
	 * gives limits 900x1800; a 1200x600 image gives fPerc 0.25, so it becomes 900x450 and the
	 * height check leaves it unchanged.
	 */
	public static Bitmap getSplashScreenBitmap(Context ctx) {
		Bitmap bmpParent = null;
		
		try {
			AssetManager assetManager = ctx.getAssets();
			InputStream istr = assetManager.open("splash.png");
			
			bmpParent = BitmapFactory.decodeStream(istr);
			istr.close();
			
			int iMaxImgW = (int) (Util.getDisplayWidth() * 0.9f);
			int iMaxImgH = (int) (Util.getDisplayHeight() * 0.9f);
			
			int iImgW = bmpParent.getWidth();
			int iImgH = bmpParent.getHeight();
			
			if (iImgW > iMaxImgW) {
				float fPerc = 1 - ((float) iMaxImgW / (float) iImgW);
				
				iImgW = iMaxImgW;
				iImgH -= (int) (iImgH * fPerc);
			}
			
			// Runs after the width step, so an image that is still too tall is shrunk again using
			// the already-reduced height.
			if (iImgH > iMaxImgH) {
				float fPerc = 1 - ((float) iMaxImgH / (float) iImgH);
				
				iImgH = iMaxImgH;
				iImgW -= (int) (iImgW * fPerc);
			}

			// The false flag turns off bilinear filtering when scaling.
			return Bitmap.createScaledBitmap(bmpParent, iImgW, iImgH, false);
		}
		catch (Exception ex) {
			AfvSys.addLog(ex);
		}
		
		return null;
	}
	
	
	/**
	 * Starts cls from this activity; showWindow uses request code 0.
	 */
	public void showWindowForResult(Class<? extends Activity> cls, int requestCode) {
		Intent intent = new Intent(this, cls);
            
		startActivityForResult(intent, requestCode);
	}

        
	public void showWindow(Class<? extends Activity> cls) {
		showWindowForResult(cls, 0);
	}       
        
        
    /**
     * Returning a non-null string adds the title under or beside the image.
     */
    protected String getSystemTitle() {
    	return null;
    }
	
	/**
	 * Called on the main thread 2 seconds after the fade-in ends, once the logo flag is set.
	 */
	protected void onSplashAnimationFinish() { }

	
	//
	//
	// ====================================== PRIVATE METHODS =======================================
	//
        
    private void configureControlsPositions() {
    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);	
    	RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    	
    	
        // When Util.getDisplayOrientation returns 0, the image is centred with a 20dp left margin
        // and the title sits centred 10dp above the bottom. Otherwise the image is at the left
        // edge, vertically centred, and the title is to its right.
        if (Util.getDisplayOrientation() == 0) {
        	lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
    		lp.addRule(RelativeLayout.CENTER_VERTICAL);
    		lp.setMargins(Util.dpToPx(20), 0, 0, 0);
    		
    		_imgvSplashImg.setLayoutParams(lp);
    		
    		if (_tvSystemText != null) {
    			lp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        		lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        		lp2.setMargins(0, 0, 0, Util.dpToPx(10));
        		
        		_tvSystemText.setLayoutParams(lp2);
    		}       		
        }
        else {
        	if (_tvSystemText != null) {
        		lp2.addRule(RelativeLayout.RIGHT_OF, _imgvSplashImg.getId());
        		lp2.addRule(RelativeLayout.CENTER_VERTICAL);
        		lp2.setMargins(Util.dpToPx(10), 0, 0, Util.dpToPx(30));
        		
        		_tvSystemText.setLayoutParams(lp2);
        	}   
    		
    		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    		lp.addRule(RelativeLayout.CENTER_VERTICAL);      		
    		
    		_imgvSplashImg.setLayoutParams(lp);
        } 
	}
	
}
