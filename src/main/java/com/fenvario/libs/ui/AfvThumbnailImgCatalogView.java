/*
 * A horizontal strip of thumbnail images where exactly one is fully opaque and the rest are
 * dimmed, acting as a selection. Each thumbnail's tag holds its index, and clicks go through a
 * shared listener that re-dims the others and reports that index. The first thumbnail added is
 * selected at once. In the layout editor no content is built, only a translucent background.
 */
package com.fenvario.libs.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fenvario.libs.AfvLoadImage;

public class AfvThumbnailImgCatalogView extends HorizontalScrollView  {

	/**
	 * 255 * 0.3 = 76.5, truncated to 76.
	 */
	private static final	int		TRANSPARENCY = (int) (255 * ((float) 30 / 100)); // %30
	
	private LinearLayout				_llImages;
	
	
	public AfvThumbnailImgCatalogView(Context context) {
		super(context);
		
		init();
	}
	
	public AfvThumbnailImgCatalogView(Context context, AttributeSet attrs) {
		super(context, attrs);
	
		init();
	}
	
	public AfvThumbnailImgCatalogView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init();
	}			

	@Override
	protected void onDraw(Canvas canvas) {
		// The shared render helper draws before the scroll view's own drawing.
		AfvCtrlRender.stdOnDraw(this, canvas);
		
		super.onDraw(canvas);
	}

	
	
	public interface AfvThumbnailImgCatalogViewListener {
	  public abstract void onThumbnailClick(int iPosition);
	}
	
	public void addImage(String imgPath) {
		// Passes -1 for drawableNotFound, width and height.
		addThumbnail(imgPath, -1, -1, -1);
	}
	
	public void addImage(String imgPath, int drawableNotFound, int width, int height)  {
		addThumbnail(imgPath, drawableNotFound, width, height);
	}
	
	public void removeAllImages() {
		// After this the next added image counts as first again and is auto-selected.
		_llImages.removeAllViews();
	}
	
	private AfvThumbnailImgCatalogViewListener _listener;
	/**
	 * Set the listener before adding the first image, or the automatic selection of index 0 is not
	 * reported.
	 */
	public void setOnThumbnailClickListener(AfvThumbnailImgCatalogViewListener listener) {
		_listener = listener;
	}
	
	//
	//
	// ====================================== PRIVATE METHODS =======================================
	//
	
	@SuppressWarnings("deprecation")
	private void addThumbnail(String imgPath, int drawableNotFound, int width, int height) {
		boolean bFirstImg = _llImages.getChildCount() == 0;
		
		// The first thumbnail gets a 5dp left margin and later ones 10dp, so adjacent items are
		// 15dp apart (10dp plus the previous one's 5dp right margin).
		int iLeftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bFirstImg ? 5 : 10, getResources().getDisplayMetrics());
		int iMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 
	    		android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
	
	    ImageView imgv = new ImageView(getContext());

	    AfvLoadImage.getInstance().load(getContext(), imgv, imgPath, drawableNotFound, width, height);
	    
	    // The child count before adding equals this view's position, so the first gets 0, the
	    // second 1, and so on.
	    imgv.setTag(_llImages.getChildCount());
	    
	    imgv.setAlpha(TRANSPARENCY);
	    
	    lp.setMargins(iLeftMargin, iMargin, iMargin, iMargin);
	    
	    imgv.setLayoutParams(lp);
	    imgv.setOnClickListener(_onClick);
	    
	    _llImages.addView(imgv);
	    
	    // The first image is selected as soon as it is added, which also notifies the listener
	    // with 0.
	    if (bFirstImg)
	    	_onClick.onClick(imgv);
	}
	
	private void init() {
		if (!isInEditMode()) {
			FrameLayout.LayoutParams lpRl = new FrameLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			
			RelativeLayout.LayoutParams lpLl = new RelativeLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			
			// Builds HorizontalScrollView → RelativeLayout → horizontal LinearLayout; every
			// thumbnail goes into the LinearLayout.
			RelativeLayout rl = new RelativeLayout(getContext());
			LinearLayout llImages = new LinearLayout(getContext());
			
			rl.setLayoutParams(lpRl);
			llImages.setLayoutParams(lpLl);
			
			llImages.setOrientation(LinearLayout.HORIZONTAL);
			llImages.setGravity(Gravity.CENTER_HORIZONTAL);
			
			rl.addView(llImages);
			addView(rl);
			
			_llImages = llImages;
		}
		else {
			setBackgroundColor(0x33FFFFFF);
		}
	}
	
	/**
	 * Sets every other child to alpha 76 and the clicked view to 255, then parses the tag back to
	 * an int for the listener.
	 */
	private final OnClickListener _onClick = new OnClickListener() {
		@SuppressWarnings("deprecation")
		public void onClick(View v) {
			LinearLayout ll = (LinearLayout) v.getParent();
			
			for (int i =  0; i < ll.getChildCount(); i++)
				if (ll.getChildAt(i) != v)
					((ImageView) ll.getChildAt(i)).setAlpha(TRANSPARENCY);
	
			
			if (v != null && v instanceof ImageView) {
				
				((ImageView) v).setAlpha(255);
			
				
				if (_listener != null)
					_listener.onThumbnailClick(Integer.parseInt(v.getTag().toString()));
			}
		}
	};
	
}
