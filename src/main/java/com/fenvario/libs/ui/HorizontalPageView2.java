package com.fenvario.libs.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Pager in which every page added, the last included, can be reached: HorizontalPageView widens
 * its last page and stops the scroll before it, so an empty page is kept after the others.
 */
public class HorizontalPageView2 extends HorizontalPageView {

	public HorizontalPageView2(Context context) {
		super(context);
	}

	public HorizontalPageView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void addPage(View v) {
		LinearLayout llPages = (LinearLayout) getChildAt(0);
		
		if (llPages.getChildCount() > 0)
			llPages.removeViewAt(llPages.getChildCount() - 1);
		
		super.addPage(v);
		addGhostPage();
	}
}
