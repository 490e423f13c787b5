/*
 * A horizontal scroll view that pages its children, snapping the scroll position to whole-page
 * widths and reporting page changes to a listener. Pages sit in an inner horizontal LinearLayout;
 * on each measure every page is sized to the view's width, and the last to the larger of width and
 * height. Several shared flags coordinate touch, measure, layout and programmatic moves: _bFix
 * permits snapping, _bEnablePageChangeChecker is off between measure and layout,
 * _bLockComputeScroll pauses scroller updates after a measure, and _iFromSetCurrentPage marks a
 * setCurrentPage target until the next touch.
 */
package com.fenvario.libs.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.p.libs.Util;

class HorizontalPageView extends HorizontalScrollView {

	private LinearLayout		_llParent;
	
	private int					_iCurrentPage = 0;
	private int					_iPreviousPage = 0;
	private boolean				_bFix = false;
	private boolean				_bEnablePageChangeChecker = true;
	private boolean				_bLockComputeScroll = false;
	private boolean				_bScrollingInAction = false;
	private int					_iFromSetCurrentPage = -1;
	private boolean				_bEnableScrollChanged = true;
	private OnPageChangedLitener	_onPageChangedListener = null;
	
	private int					_iTouchableTopMargin = -1;
	
	public interface OnPageChangedLitener {
		public void onPageChanged(boolean bProgrammaticChange, int iPrevPage, int iCurrentPage);
	}
	
	public HorizontalPageView(Context context) {
		super(context);
		
		init();
	}
	
	public HorizontalPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
	}
	
	public HorizontalPageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init();
	}	
	
	/**
	 * Never intercepts touches. It only records whether a gesture is under way: it clears _bFix on
	 * down and sets it on up or cancel, so onScrollChanged snaps only after the finger lifts.
	 */
	public boolean onInterceptTouchEvent(MotionEvent ev) {		
	    int iAction = ev.getAction();

	    if (iAction == MotionEvent.ACTION_DOWN)
			_bFix = false;
		else if (iAction == MotionEvent.ACTION_UP || iAction == MotionEvent.ACTION_CANCEL)
			_bFix = true;
	    
		return false;
	}
	
	@Override
    public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) {
        return true;
    }
	
	@Override
    public boolean requestRectangleOnScreen(Rect rectangle, boolean immediate) {
        return true;
    }
	
	@Override
    public boolean requestRectangleOnScreen(Rect rectangle) {
        return true;
    }

	@Override
	public void computeScroll() {
		// Skipped from onMeasure until the next touch or setCurrentPage, so a pending scroller
		// does not move the view after a relayout.
		if (!_bLockComputeScroll)
			super.computeScroll();
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// Also runs on the second-to-last page, because the last page is wider than the view.
		if (_bEnableScrollChanged || _iCurrentPage == _llParent.getChildCount() - 2) {
			int iW = getMeasuredWidth();
			int iH = getMeasuredHeight();
			int iMax = Math.max(iW, iH);
			
			// Example: a 480x800 view with pages 480, 480 and 800 wide gives 1760 - (480 + 800) =
			// 480, so the scroll stops at page 1.
			iMax = _llParent.getMeasuredWidth() - (getMeasuredWidth() + iMax);
			
			// limit the scroll (for ex. when scroll a image in landscape)
			if (l > iMax) {
				scrollTo(iMax, 0);
				
				return;
			}
			
			int iScrollX = l;
			int iPageWidth = getMeasuredWidth();
			// Rounds to the nearest page: l=700, width 480 gives (700 + 240) / 480 = 1, so the
			// snap target is 480.
			int iActivePage = (iScrollX + iPageWidth / 2) / iPageWidth;
			int iScrollTo = iActivePage * iPageWidth;
			
			if (l != iScrollTo && _bFix) {
				scrollTo(iScrollTo, 0);
				
				_bFix = false;
			}
			checkPageChanged();
		}
		super.onScrollChanged(l, t, oldl, oldt);
	}
	
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		_bLockComputeScroll = false;
		
		int iAction = event.getAction();
		
		if ((iAction == MotionEvent.ACTION_CANCEL) || (iAction == MotionEvent.ACTION_UP)) {
			int scrollTo;
			// A listener call is forced only if a drag was under way and it ends on a page other
			// than _iPreviousPage.
			boolean bForceCall = _bScrollingInAction;
			int iActivePage;
			
			_bScrollingInAction = false;
			_bEnableScrollChanged = false;
			
			iActivePage = getActivePage();
			scrollTo = iActivePage * getMeasuredWidth();
			
			
			// if the scroll to another destination then active page, this must fire the event
			bForceCall = bForceCall && _iPreviousPage != iActivePage;
			
			// Sends a synthetic cancel to the superclass so the scroll view starts no fling;
			// smoothScrollTo then settles on the page.
			event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
			
			super.onTouchEvent(event);
			event.recycle();
			
			_bFix = false;
			
			smoothScrollTo(scrollTo, 0);
			
			checkPageChanged(bForceCall);
			
			return true;
		}

		_bScrollingInAction = true;
		_iFromSetCurrentPage = -1;
		
		if (iAction == MotionEvent.ACTION_DOWN)
			_bEnableScrollChanged = true;
	
		// Once a top margin is set, any touch at or below touchableArea() is turned into a cancel
		// and rerouted through the release branch above, which snaps to the nearest page.
		if (_iTouchableTopMargin >= 0 && !(event.getY() < touchableArea())) { 
			event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
			
			return onTouchEvent(event);
		}
		else {
			return super.onTouchEvent(event);
		}
	}
	
	@SuppressLint("DrawAllocation")
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int iRight = 0;
		
		if (!isInEditMode()) {
			_bLockComputeScroll = true;
			
			int iW = MeasureSpec.getSize(widthMeasureSpec);
			int iH = MeasureSpec.getSize(heightMeasureSpec);
			
			for (int i = 0; i < _llParent.getChildCount(); i++) {
				View v = _llParent.getChildAt(i);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
				
				// every page gets the view width, the last one the larger side of the view
				lp.width = (i < _llParent.getChildCount() - 1) ? iW : Math.max(iW, iH);
	
				v.setLayoutParams(new LinearLayout.LayoutParams(lp));
				v.requestLayout();
				
				iRight += lp.width;
			}
			
			// Lays out the page row right away only when the size changed after a previous layout.
			if (getWidth() > 0 && getHeight() > 0 && (getWidth() != iW || getHeight() != iH))
				_llParent.layout(_llParent.getLeft(), _llParent.getTop(),
								 iRight, _llParent.getBottom());
			
			// Scrolls back to the setCurrentPage target if one is pending, else to _iCurrentPage,
			// at the new width. onLayout turns page-change checks and snapping back on.
			int iScrollPos = getFixedScrollPos(-1, iW);
			
			_bFix = false;
			_bEnablePageChangeChecker = false;
			
			scrollTo(iScrollPos, 0);
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec); 
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		_bFix = true;
		_bEnablePageChangeChecker = true;
    }
	
	
	//
	//
	// ================================ PUBLIC HORIZONTAL SCROLL PAGER METHODS ======================
	//
	
	public void setTouchableTopMargin(int touchableMargin) {
		_iTouchableTopMargin = touchableMargin;
	}
	
	public int getActivePage() {
		return getActivePage(-1, -1);
	}
	
	public void addPage(View v) {
		addPage(v, -1);
	}
	
	public void addPage(View v, int topMargin) {
		// The width is the view's current measured width (0 before the first measure); onMeasure
		// resizes it later. A topMargin of -1 means no margin.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(getMeasuredWidth(), 
	    		android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        
		v.setLayoutParams(lp);

		if (topMargin != -1)
			lp.setMargins(0, topMargin, 0, 0);
		
	    _llParent.addView(v);
	}
	
	public void addGhostPage() {
		// An empty page; added last, onMeasure gives it the larger side's width.
		LinearLayout ll = new LinearLayout(getContext());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(getMeasuredWidth(), 
	    		android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		
		ll.setLayoutParams(lp);
		
		_llParent.addView(ll);
	}
	
	public void removeAllPages() {
		_llParent.removeAllViews();
		
		// Scroll-change handling is off during the reset scroll, so no snap or page-change check
		// runs.
		_bEnableScrollChanged = false;
		scrollTo(0, 0);
		_bEnableScrollChanged = true;
		
		_iCurrentPage = 0;
		_iPreviousPage = 0;
		_bFix = false;
		_bEnablePageChangeChecker = true;
		_bLockComputeScroll = false;
		_bScrollingInAction = false;
		
	}
	
	public void setCurrentPage(int page) {
		setCurrentPage(page, true);
	}
	
	/**
	 * Example: with callEvent true, on reaching the page the listener is called twice, first with
	 * bProgrammaticChange true and then with false. With callEvent false only the first call
	 * happens.
	 */
	public void setCurrentPage(int page, boolean callEvent) {
		
		_iFromSetCurrentPage = page;
		_bScrollingInAction = !callEvent;
		
		_bLockComputeScroll = false;
		_bEnableScrollChanged = true;
		
		scrollTo(getFixedScrollPos(page), 0);
	}
	
	public int getCurrentPage() {
		return _iCurrentPage;
	}
	
	public void setOnPageChangedListener(OnPageChangedLitener listener) {
		_onPageChangedListener = listener;
	}
	
	//
	//
	// ====================================== PROTECTED METHODS =====================================
	//

	public void fixPagePos() {
		fixPagePos(-1);
	}
	
	protected int touchableArea() {
		return Util.dpToPx(200);
	}
	
	
	//
	//
	// ======================================= PRIVATE METHODS ======================================
	//
	
	private void fixPagePos(int scrollX) {
		fixPagePos(scrollX, -1);
	}
	
	private void fixPagePos(int scrollX, int pageWidth) {
		int iPageWidth, iActivePage, iScrollTo;
		
		iPageWidth = pageWidth != -1 ? pageWidth : getMeasuredWidth();
		// getActivePage gets the raw pageWidth, so -1 is resolved there too.
		iActivePage = getActivePage(scrollX, pageWidth);
		iScrollTo = getFixedScrollPos(iActivePage, iPageWidth);
		
		scrollTo(iScrollTo, 0);
	}
	
	private int getActivePage(int scrollX, int pageWidth) {
		// -1 in either argument means use the current scroll offset or measured width. Example:
		// scrollX 250, width 480 gives (250 + 240) / 480 = 1.
		scrollX = scrollX != -1 ? scrollX : getScrollX();
		pageWidth = pageWidth != -1 ? pageWidth : getMeasuredWidth();
		
		return (scrollX + pageWidth / 2) / pageWidth;
	}
	
	private int getFixedScrollPos(int activePage) {
		return getFixedScrollPos(activePage, -1);
	}
	
	private int getFixedScrollPos(int activePage, int pageWidth) {	
		// Page -1 picks the pending setCurrentPage target, or _iCurrentPage if none. Example: page
		// 2 at width 480 gives 960.
		return (activePage != -1 ? activePage : (_iFromSetCurrentPage == -1 ? _iCurrentPage : _iFromSetCurrentPage)) * (pageWidth != -1 ? pageWidth : getMeasuredWidth());
	}
	
	private void checkPageChanged() {
		checkPageChanged(false);
	}
	
	private void checkPageChanged(boolean forceCallEventListener) {
		
		if (!_bEnablePageChangeChecker)
			return;
		
		int iActivePage = getActivePage();
        
		if (forceCallEventListener || iActivePage != _iCurrentPage) {
			int iPrev = _iCurrentPage;
			int iCurr = iActivePage;

			// On a drag, _iPreviousPage stays fixed and iPrev is the old current page. After a
			// release, iPrev is the older _iPreviousPage and _iPreviousPage moves up to the old
			// current page. For a setCurrentPage move, _iPreviousPage becomes the new page.
			if (!_bScrollingInAction || _iFromSetCurrentPage != -1) {
				if (_iFromSetCurrentPage == -1) {
					iPrev = _iPreviousPage;
					_iPreviousPage = _iCurrentPage;
				}
				else {
					_iPreviousPage = iActivePage;
				}
			}
			
			_iCurrentPage = iActivePage;

			
			if (_onPageChangedListener != null) {
				_onPageChangedListener.onPageChanged(_bScrollingInAction || _iFromSetCurrentPage != -1, iPrev, iCurr);
				
				// Second call for a programmatic move with callEvent true, once the target page is
				// reached.
				if (_iFromSetCurrentPage == iActivePage && !_bScrollingInAction)
					_onPageChangedListener.onPageChanged(false, iPrev, iCurr);
				
			}
		}
	}	

	private void init() {
		if (!isInEditMode()) {
			setFadingEdgeLength(0);
			setHorizontalScrollBarEnabled(false);
			
			// All pages are added to this row, which is the scroll view's only child.
			_llParent = new LinearLayout(getContext());
			_llParent.setOrientation(LinearLayout.HORIZONTAL);		
			
			addView(_llParent);
		}
	}
	
}
