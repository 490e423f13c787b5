/*
 * A paged, horizontally swiping catalog in which each page holds one Cell whose content view comes
 * from a listener, with a thumbnail strip along the bottom that fades out while a cell is pressed
 * and fades back in after release. setPageCount rebuilds every page container, draws up to the
 * first three pages and runs the page-changed handler for page 0. After a swipe settles, the
 * page-changed handler queues idle handlers on the current looper: a PageMgrQueueMessage frees
 * content behind the new page and draws content ahead of it, then the thumbnail is rebuilt and
 * touch is re-enabled. Pages flagged as covers in a sparse map never show the thumbnail. _iLastDir
 * carries the last swipe direction between idle handlers, and the catalog's setCurrentPage resets
 * it to 0.
 */
package com.fenvario.libs.ui;

import android.content.Context;
import android.os.Looper;
import android.os.MessageQueue;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class AfvHorizontalDigitalCatalog extends RelativeLayout {
    private static final int BROWSER_HEIGHT = 150;
    /**
     * One vertical container per page, each holding exactly one Cell as child 0. It is null when
     * the page count is zero.
     */
    private LinearLayout[] _llPages;
    private HorizontalCatalog _horizontalCatalog;
    private LinearLayout _llThumbnail;
    private int _iPageCount = 0;
    /**
     * Cells that received ACTION_DOWN in the current gesture. dispatchTouchEvent forwards a cancel
     * or up to them and then empties the list.
     */
    private final ArrayList<Cell> _arrCell = new ArrayList<Cell>();
    /**
     * Page-to-cover flags. A page with no entry reads as false, so it is not a cover.
     */
    private final SparseBooleanArray _mapCoverPages = new SparseBooleanArray();
    private AfvHorizontalDigitalCatalogListener _listener;
    /**
     * While false, dispatchTouchEvent consumes every event without passing it to the children.
     */
    private boolean _bEnableTouch = true;
    /**
     * 1 after a forward step, -1 after a backward step, 0 after an explicit setCurrentPage.
     * PageMgrQueueMessage uses it to detect a reversal.
     */
    private int _iLastDir = 0;
    /**
     * The page whose thumbnail was last rebuilt. An ACTION_UP fades the strip back in only if the
     * catalog still shows this page.
     */
    private int _iLastPage = 0;
    private AlphaAnimation _fadeIn, _fadeOut;
    /**
     * True from the start of a fade-out until it ends or a fade-in starts.
     */
    private boolean _bFadeOutInAction = false;

    /**
     * getHorizontalDigitalCatalogCellView receives the view now in the cell, or null, and may
     * return that same view to keep it. freeHorizontalDigitalCatalogView returns true to let the
     * cell be emptied.
     */
    public static interface AfvHorizontalDigitalCatalogListener {
        public View getHorizontalDigitalCatalogCellView(int page, View current, AfvHorizontalDigitalCatalog self);

        public boolean freeHorizontalDigitalCatalogView(View view);

        public void onHorizontalDigitalCatalogPageChanged(int page);

        public void onHorizontalDigitalCatalogCellClick(int page);

        public void onHorizontalDigitalCatalogCellLongClick(int page);

        /**
         * Receives the page's current cell content view so the thumbnail can be built from it,
         * plus the strip's current view for reuse.
         */
        public View getHorizontalDigitalCatalogThumbnailView(int page, View cellView, View current, AfvHorizontalDigitalCatalog self);
    }

    public AfvHorizontalDigitalCatalog(Context context) {
        super(context);
        init();
    }

    public AfvHorizontalDigitalCatalog(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AfvHorizontalDigitalCatalog(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int iAction = ev.getAction();

        if (iAction == MotionEvent.ACTION_MOVE || iAction == MotionEvent.ACTION_UP) {
            if (_arrCell.size() > 0) {
                // The copy is changed and handed to each pressed cell, then recycled. A move
                // becomes ACTION_CANCEL so a drag does not end as a click or long click on that
                // cell. This runs even while touch is disabled.
                MotionEvent cancelEvent = MotionEvent.obtain(ev);

                if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                } else {
                    cancelEvent.setAction(MotionEvent.ACTION_UP);
                }

                for (int i = 0; i < _arrCell.size(); i++) {
                    _arrCell.get(i).onTouchEvent(cancelEvent);
                }

                cancelEvent.recycle();
                _arrCell.clear();
            }

            // The catalog still shows the page whose thumbnail was last built, so the strip that
            // faded out on press is faded back in here.
            if (iAction == MotionEvent.ACTION_UP) {
                if (_iLastPage == _horizontalCatalog.getCurrentPage()) {
                    fadeInThumbnail();
                }
            }
        }

        // Returning true swallows the gesture until postEnableTouch's idle handler restores the
        // flag.
        if (_bEnableTouch) {
            return super.dispatchTouchEvent(ev);
        } else {
            return true;
        }
    }

    public void setHorizontalDigitalCatalogoListener(AfvHorizontalDigitalCatalogListener listener) {
        _listener = listener;
    }

    /**
     * Rebuilds all pages and resets to page 0. Cover flags are kept unless the count is zero.
     */
    public void setPageCount(int pageCount) {
        _iPageCount = pageCount;
        createPages();
    }

    public boolean isCover(int page) {
        return _mapCoverPages.get(page);
    }

    public void resetCoverCells() {
        _mapCoverPages.clear();
    }

    /**
     * True is stored only when the page has no entry. For example, setCoverCell(4, false) followed
     * by setCoverCell(4, true) leaves page 4 not a cover until resetCoverCells runs.
     */
    public void setCoverCell(int page, boolean isCover) {
        if (isCover) {
            if (_mapCoverPages.indexOfKey(page) < 0) {
                _mapCoverPages.put(page, true);
            }
        } else {
            _mapCoverPages.put(page, false);
        }
    }

    /**
     * Goes through HorizontalCatalog's override, which forces the page event. Landing on a cover
     * fades out a visible strip.
     */
    public void setCurrentPage(int curPage) {
        _horizontalCatalog.setCurrentPage(curPage);

        if (isCover(curPage) && _llThumbnail.getVisibility() == VISIBLE) {
            _llThumbnail.startAnimation(_fadeOut);
        }
    }

    public int getCurrentPage() {
        return _horizontalCatalog.getCurrentPage();
    }

    /**
     * It indexes _llPages by the current page, so it expects pages to exist whenever a listener is
     * set. On a cover page nothing changes.
     */
    public void redrawCurrentThumbnail() {
        int iCurrPage = _horizontalCatalog.getCurrentPage();

        if (isCover(iCurrPage) == false) {
            View existingView = _llThumbnail.getChildAt(0);
            View newView = callGetThumbnailViewListener(iCurrPage, existingView);

            if (newView != null) {
                // Same reuse rule as drawPage: returning the existing view keeps it, another view
                // replaces it, and null empties the strip.
                if (existingView == null || newView != existingView) {
                    _llThumbnail.removeAllViews();
                    _llThumbnail.addView(newView, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                }
            } else {
                _llThumbnail.removeAllViews();
            }

            _iLastPage = _horizontalCatalog.getCurrentPage();
            fadeInThumbnail();
        }
    }

    /**
     * Draws a window of up to three pages around the current one, shifted at the ends. With 5
     * pages: current 0 draws 0–2, current 2 draws 1–3, current 4 gives right 5 and left 2, and the
     * loop bound stops at 4. With 1 page, only page 0 is drawn.
     */
    public void redrawCurrentPage() {
        if (_iPageCount > 0) {
            int iCurrent = getCurrentPage();
            int iLeft = iCurrent - 1;
            int iRight = iCurrent + 1;

            if (iLeft < 0) {
                iLeft = 0;
                iRight++;
            }

            if (iRight >= _iPageCount) {
                iRight = _iPageCount;
                iLeft--;

                if (iLeft < 0) {
                    iLeft = 0;
                }
            }

            for (int iPage = iLeft; iPage <= iRight && iPage < _iPageCount; iPage++) {
                drawPage(iPage);
            }
        }
    }

    /**
     * On a cover page the strip is hidden at once without animating. Otherwise a fade-in starts
     * only if a fade-out is running or the strip is invisible.
     */
    private void fadeInThumbnail() {
        if (isCover(_horizontalCatalog.getCurrentPage()) == false) {
            if (_bFadeOutInAction || _llThumbnail.getVisibility() == INVISIBLE) {
                _llThumbnail.startAnimation(_fadeIn);
            }
        } else {
            _llThumbnail.setVisibility(INVISIBLE);
        }
    }

    /**
     * Runs on ACTION_DOWN in a cell. An invisible strip is made visible, and the fade-out's end
     * listener hides it again when the animation finishes.
     */
    private void fadeOutMniatures() {
        if (isCover(_horizontalCatalog.getCurrentPage()) == false) {
            _llThumbnail.startAnimation(_fadeOut);

            if (_llThumbnail.getVisibility() == INVISIBLE) {
                _llThumbnail.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Tears down the old pages before building new ones. With zero pages it also clears the cover
     * flags and leaves _llPages null.
     */
    private void createPages() {
        LinearLayout llCell;

        scrollTo(0, 0);

        _horizontalCatalog.removeAllPages();
        _llPages = null;

        _horizontalCatalog.setCurrentPage(0, false);
        _llThumbnail.removeAllViews();
        System.gc(); //force call GC

        if (_iPageCount == 0) {
            _mapCoverPages.clear();

            return;
        }

        _llPages = new LinearLayout[_iPageCount];

        for (int i = 0; i < _iPageCount; i++) {
            _llPages[i] = new LinearLayout(getContext());
        }

        for (int i = 0; i < _iPageCount; i++) {
            LinearLayout page = _llPages[i];

            page.setOrientation(LinearLayout.VERTICAL);
            page.setWeightSum(100); //weight the rows

            LinearLayout.LayoutParams llCellParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            llCell = new Cell(getContext());
            llCell.setOnClickListener(_onClickListener);
            llCell.setOnLongClickListener(_onLongClickListener);
            // The tag is the page index, which the click and long-click handlers report.
            llCell.setTag(i);
            page.addView(llCell, llCellParams);
            _horizontalCatalog.addPage(page);
        }

        _horizontalCatalog.addGhostPage();

        //draw initial screen
        for (int iPage2Draw = 0; iPage2Draw < _iPageCount && iPage2Draw < 3; iPage2Draw++) {
            drawPage(iPage2Draw);
        }

        if (_iPageCount > 0) {
            // Calling the handler directly with 0, 0 queues the thumbnail build, touch re-enable
            // and listener call for page 0. No recycling is queued because previous equals
            // current.
            _pageChangedListener.onPageChanged(false, 0, 0);
        }
    }

    /**
     * Idle handlers run in the order they were added, so touch comes back only after recycling and
     * the thumbnail rebuild have run. The application listener is called right away, before any of
     * them.
     */
    private final HorizontalPageView.OnPageChangedLitener _pageChangedListener = new HorizontalPageView.OnPageChangedLitener() {
        @Override
        public void onPageChanged(boolean bScrollingInAction, int iPrevious, int iCurrent) {
            // Acts only on release. Recycling is needed only with more than three pages; up to
            // three pages are all drawn by createPages and never recycled.
            if (!bScrollingInAction && _iPageCount > 3) {
                _bEnableTouch = false;

                if (iPrevious != iCurrent) {
                    // Queued only for a real page change. The window is captured now, so a later
                    // swipe gets its own message.
                    Looper.myQueue().addIdleHandler(new PageMgrQueueMessage(iPrevious, iCurrent));
                }
            }

            if (!bScrollingInAction) {
                postGetThumbnailView();
                postEnableTouch();
                callOnPageChangedListener(iCurrent);
            }
        }
    };

    private final View.OnClickListener _onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads the page index stored in the tag by createPages.
            callOnClickListener((Integer) v.getTag());
        }
    };

    private final View.OnLongClickListener _onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            callOnLongClickListener((Integer) v.getTag());
            // Returning true consumes the long click so no click follows it.
            return true;
        }
    };

    private void postEnableTouch() {
        // Returning false removes the handler after it runs once.
        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                _bEnableTouch = true;

                return false;
            }
        });
    }

    private void postGetThumbnailView() {
        // Runs once when the queue is idle, after any recycling handler queued before it.
        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                redrawCurrentThumbnail();

                return false;
            }
        });
    }

    /**
     * With no listener, null is returned and drawPage empties the cell.
     */
    private View callGetViewListener(int iPage, View convertView) {
        if (_listener != null) {
            return _listener.getHorizontalDigitalCatalogCellView(iPage, convertView, this);
        }

        return null;
    }

    private View callGetThumbnailViewListener(int iPage, View convertView) {
        if (_listener != null) {
            LinearLayout llPage = _llPages[iPage];
            Cell llCell = (Cell) llPage.getChildAt(0);
            View cellView = llCell.getChildAt(0);

            return _listener.getHorizontalDigitalCatalogThumbnailView(iPage, cellView, convertView, this);
        }

        return null;
    }

    private boolean callFreeViewListener(View view) {
        if (_listener != null) {
            return _listener.freeHorizontalDigitalCatalogView(view);
        }

        // With no listener, every view is released.
        return true; //free view
    }

    private void callOnClickListener(int page) {
        if (_listener != null) {
            _listener.onHorizontalDigitalCatalogCellClick(page);
        }
    }

    private void callOnLongClickListener(int page) {
        if (_listener != null) {
            _listener.onHorizontalDigitalCatalogCellLongClick(page);
        }
    }

    private void callOnPageChangedListener(int currentPage) {
        if (_listener != null) {
            _listener.onHorizontalDigitalCatalogPageChanged(currentPage);
        }
    }

    /**
     * Only a null or empty array is guarded, so callers keep iPage in [0, page count).
     */
    private void drawPage(int iPage) {
        if (_llPages != null && _llPages.length > 0) {
            LinearLayout llPage = _llPages[iPage];
            Cell llCell = (Cell) llPage.getChildAt(0);
            View existingView = llCell.getChildAt(0);
            View newView = callGetViewListener(iPage, existingView);

            // If the listener returns the view already in the cell, nothing is re-added; another
            // view replaces it. A null result empties the cell.
            if (newView != null) {
                if (existingView == null || newView != existingView) {
                    llCell.removeAllViews();
                    llCell.addView(newView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                }
            } else {
                llCell.removeAllViews();
            }

            llPage.invalidate();
        }
    }

    /**
     * Captures the window edges current−2 and current+2 when the message is created. Example with
     * 10 pages: after createPages, 0–2 are drawn. Step 0→1 (direction 0) draws 3 and frees
     * nothing. Step 1→2 frees 0 and draws 4. A steady forward run keeps current−1 to current+2
     * drawn. Only these edge pages are handled, so a jump of several pages is not fully covered
     * here.
     */
    private final class PageMgrQueueMessage implements MessageQueue.IdleHandler {
        private final int _iPrevious;
        private final int _iCurrent;
        private final int _iLeft;
        private final int _iRight;

        public PageMgrQueueMessage(int iPrevious, int iCurrent) {
            _iPrevious = iPrevious;
            _iCurrent = iCurrent;
            _iLeft = iCurrent - 2;
            _iRight = iCurrent + 2;
        }

        @Override
        public boolean queueIdle() {
            if (_iPrevious != _iCurrent) {
                if (_iPrevious < _iCurrent) {
                    if (_iLastDir == 1 && _iLeft >= 0) {
                        freeView(_llPages[_iLeft]);
                    }

                    if (_iRight >= _iPageCount) {
                        //do nothing
                    } else {
                        drawPage(_iRight);
                    }

                    // On a reversal, the page just ahead of the current one is drawn again.
                    if (_iLastDir == -1 && (_iRight - 1) < _iPageCount) {
                        drawPage(_iRight - 1);
                    }

                    _iLastDir = 1;
                } else {
                    if (_iRight < _iPageCount) {
                        freeView(_llPages[_iRight]);
                    }

                    if (_iLeft < 0) {
                        //do nothing
                    } else {
                        drawPage(_iLeft);
                    }

                    // Mirror of the forward case: after a forward run, the page just behind the
                    // current one is redrawn.
                    if (_iLastDir == 1 && (_iLeft + 1) >= 0) {
                        drawPage(_iLeft + 1);
                    }

                    _iLastDir = -1;
                }
            }

            return false;
        }
    }

    /**
     * The cell is emptied only when the listener allows it or no listener is set. Otherwise the
     * view stays attached.
     */
    private void freeView(LinearLayout llPage) {
        LinearLayout llCell = (LinearLayout) llPage.getChildAt(0);
        View cellView = llCell.getChildAt(0);

        if (callFreeViewListener(cellView)) {
            llCell.removeAllViews();
        }
    }

    /**
     * In the layout editor only a translucent background is set and no children exist, so the
     * other methods cannot run there. At runtime, a 135dp strip with a 7dp bottom margin sits over
     * the full-size catalog.
     */
    private void init() {
        if (!isInEditMode()) {
            int iMarginBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
            int iBrowserHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 135, getResources().getDisplayMetrics());
            RelativeLayout.LayoutParams lp, lp2;

            _horizontalCatalog = new HorizontalCatalog(getContext());
            _horizontalCatalog.setOnPageChangedListener(_pageChangedListener);

            lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            _llThumbnail = new LinearLayout(getContext());
            _llThumbnail.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

            lp2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, iBrowserHeight);
            lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp2.setMargins(0, 0, 0, iMarginBottom);

            addView(_horizontalCatalog, lp);
            addView(_llThumbnail, lp2);

            _fadeIn = new AlphaAnimation(0.0f, 1.0f);
            _fadeOut = new AlphaAnimation(1.0f, 0.0f);
            _fadeIn.setInterpolator(new LinearInterpolator());
            _fadeOut.setInterpolator(new LinearInterpolator());
            _fadeIn.setDuration(300);
            _fadeOut.setDuration(300);
            // Starting a fade-in clears the fade-out flag, so an interrupted fade-out does not
            // leave it set.
            _fadeIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    _bFadeOutInAction = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    _llThumbnail.setVisibility(VISIBLE);
                }
            });
            _fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    _bFadeOutInAction = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    _bFadeOutInAction = false;
                    _llThumbnail.setVisibility(INVISIBLE);
                }
            });

            // _iPageCount is 0 here, so this only resets state.
            createPages();
        } else {
            setBackgroundColor(0x33FFFFFF);
        }
    }

    /**
     * Records itself on press and fades out the strip. It passes every event to LinearLayout's
     * handling but returns false.
     */
    private class Cell extends LinearLayout {
        public Cell(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    _arrCell.add(this);
                    fadeOutMniatures();
                    break;
            }

            super.onTouchEvent(event);

            return false;
        }
    }

    /**
     * The one-argument setCurrentPage forces the page event. The two-argument one resets the
     * direction, frees the old window edges (old current ±2) that fall outside the new window,
     * then redraws around the new page.
     */
    private class HorizontalCatalog extends HorizontalPageView {
        public HorizontalCatalog(Context context) {
            super(context);
        }

        @Override
        public void setCurrentPage(int iPage) {
            setCurrentPage(iPage, true);
        }

        @Override
        public void setCurrentPage(int iPage, boolean bForceEvent) {
            int iCurrent = super.getCurrentPage();
            int iLeft = iCurrent - 2;
            int iRight = iCurrent + 2;

            _iLastDir = 0; //reset direction

            super.setCurrentPage(iPage, bForceEvent);

            // Example with 10 pages moving from 2 to 7: old left 0 is below 5 and not negative, so
            // page 0 is freed. Old right 4 passes the second test (4 < 9 and 4 < 5), so page 4 is
            // freed. redrawCurrentPage then draws 6–8.
            if ((iLeft < iPage - 2 && iLeft >= 0) || (iLeft > iPage - 2 && iLeft > iPage + 2)) {
                freeView(_llPages[iLeft]);
            }

            if ((iRight > iPage + 2 && iRight < _iPageCount) || (iRight < iPage + 2 && iRight < iPage - 2)) {
                freeView(_llPages[iRight]);
            }

            redrawCurrentPage();
        }
    }
}
