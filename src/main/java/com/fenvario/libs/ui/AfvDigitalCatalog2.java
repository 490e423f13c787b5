package com.fenvario.libs.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.MessageQueue;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Paged catalog view that keeps only the cells of the pages near the current one populated.
 * Touch input is disabled while neighbouring pages are loaded or freed on an idle message queue.
 */
public class AfvDigitalCatalog2 extends HorizontalPageView2  {
    /**
     * Zero means no pages exist and _llPages is null, so drawing is skipped.
     */
    private int _iPageCount = 0;

    // Listener
    private AfvDigitalCatalogListener _listener;

    // List of touched cells
    private final ArrayList<AfvDigitalCatalogCell> _arrCell = new ArrayList<AfvDigitalCatalogCell>();

    // Cover pages
    private final SparseArray<AfvDigitalCatalogPageInfo> _mapCoverPages = new SparseArray<AfvDigitalCatalogPageInfo>();

    // Cells offset
    private final SparseArray<AfvDigitalCatalogPageInfo> _mapCellsOffset = new SparseArray<AfvDigitalCatalogPageInfo>();

    // Rows/Cols count per page
    private int _iRowCount = 3;
    private int _iColCount = 2;

    // Last moving direction
    private int _iLastDir = 0;

    // Enable touch events
    private boolean _bEnableTouch = true;

    // Page objects
    private LinearLayout[] _llPages;

    public AfvDigitalCatalog2(Context context) {
        super(context);
        init();
    }

    public AfvDigitalCatalog2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        AfvCtrlRender.stdOnDraw(this, canvas);
        super.onDraw(canvas);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Cells record themselves on ACTION_DOWN but return false, so normal dispatch sends them
        // nothing more. Here the first MOVE reaches them as CANCEL and an UP as UP. The list is
        // then emptied, so each gesture is forwarded only once.
        int iAction = ev.getAction();
        if ((iAction == MotionEvent.ACTION_MOVE || iAction == MotionEvent.ACTION_UP) && _arrCell.size() > 0) {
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

        // Ignore touch input while pages are being loaded
        if (_bEnableTouch) {
            return super.dispatchTouchEvent(ev);
        }

        // Returning true consumes the event, so neither this view nor its pages react while touch
        // is off.
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        // Ignore touch input while pages are being loaded
        if (_bEnableTouch) {
            return super.onInterceptTouchEvent(ev);
        }

        // Intercepting keeps every event away from the cells until touch is enabled again.
        return true;
    }

    @Override
    public void setCurrentPage(int page) {
        // Read before super changes it, because freeOutsidePages needs the old page. _iLastDir is
        // reset since a jump is no step in either direction.
        int iCurrent = getCurrentPage();
        _iLastDir = 0;
        super.setCurrentPage(page);
        freeOutsidePages(iCurrent, page);
        redrawCurrentPage();
    }

    /**
     * Releases the page two to the left or right of currentPage when it lies outside the two-page
     * window around newPage. With equal arguments nothing is freed.
     */
    private void freeOutsidePages(int currentPage, int newPage) {
        int iLeft = currentPage - 2;
        int iRight = currentPage + 2;
        if ((iLeft < newPage - 2 && iLeft >= 0) || (iLeft > newPage - 2 && iLeft > newPage + 2)) {
            freeView(_llPages[iLeft]);
        }

        if ((iRight > newPage + 2 && iRight < _iPageCount) || (iRight < newPage + 2 && iRight < newPage - 2)) {
            freeView(_llPages[iRight]);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Don't draw the pages in the layout editor
        if (!isInEditMode()) redrawCurrentPage();
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Reset/clear all cover pages
     */
    public void resetCoverPages() {
        _mapCoverPages.clear();
    }

    /**
     * Set the specified page as cover page (single cell)
     * @param index (the index of the cover page [0 based])
     */
    public void setCoverPage(int index, boolean isCover) {
        // Only records the flag, because the layout is built in createPages. Call this before
        // setPageCount or setDimensions. drawPage reads this map for pages built as covers, so it
        // must match the last build.
        if (isCover) {
            // An existing entry is kept, so its offset from the last build survives.
            if (_mapCoverPages.indexOfKey(index) < 0) {
                _mapCoverPages.put(index, new AfvDigitalCatalogPageInfo(true, 0));
            }
        } else {
            _mapCoverPages.remove(index);
        }
    }

    public boolean isCoverPage(int index) {
        AfvDigitalCatalogPageInfo pgi = _mapCoverPages.get(index);
        if (pgi != null) {
            return pgi.isCover();
        }
        return false;
    }

    public void setDigitalCatalogListener(AfvDigitalCatalogListener listener) {
        _listener = listener;
    }

    public void setPageCount(int pageCount) {
        _iPageCount = pageCount;
        createPages();
    }

    public void setDimensions(int rowCount, int colCount) {
        // At least two rows, so a grid page always has more than one child. drawPage and freeView
        // treat a single child as a cover page.
        _iRowCount = rowCount < 2 ? 2 : rowCount;
        _iColCount = colCount < 2 ? 2 : colCount;
        createPages();
    }

    public int getRowCount() {
        return _iRowCount;
    }

    public int getColCount() {
        return _iColCount;
    }

    private void postEnableTouch() {
        // Enable the touch again once the message queue is idle
        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                _bEnableTouch = true;
                // Returning false drops the handler after one run.
                return false;
            }
        });
    }

    // Page changed event
    private final OnPageChangedLitener _pageChangedListener = new OnPageChangedLitener() {
        @Override
        public void onPageChanged(boolean scrollingInAction, int previous, int current) {
            // Ignored while a swipe is still moving. With three pages or fewer, createPages drew
            // all of them.
            if (!scrollingInAction && _iPageCount > 3) {
                // Touch stays off until PageMgrQueueMessage has run and a later idle pass enables
                // it.
                _bEnableTouch = false;

                // When movement has ended
                Looper.myQueue().addIdleHandler(new PageMgrQueueMessage(previous, current));
            }

            // Call the listener
            if (!scrollingInAction) {
                callOnPageChangedListener(current);
            }
        }
    };

    // Click & Long Click events
    private final OnClickListener _onClickListener = new OnClickListener() {
        public void onClick(View v) {
            // The tag is the listener position stored by drawPage.
            callOnClickListener((Integer) v.getTag());
        }
    };

    private final OnLongClickListener _onLongClickListener = new OnLongClickListener() {
        public boolean onLongClick(View v) {
            callOnLongClickListener((Integer) v.getTag());
            // Returning true marks the long click as handled, so no click follows.
            return true;
        }
    };

    private void redrawCurrentPage() {
        if (_iPageCount > 0) {
            int iCurrent = getCurrentPage();

            // Correct the index of the two neighbors pages
            int iLeft = iCurrent - 1;
            int iRight = iCurrent + 1;

            // Draws the current page and its neighbours, at most three pages, shifting the window
            // at either end. With 5 pages, current 0 draws 0..2 and current 4 draws 2..4.
            if (iLeft < 0) {
                iLeft = 0;
                iRight = iRight + 1;
            }

            if (iRight >= _iPageCount) {
                // iRight may equal _iPageCount here; the loop bound keeps it off the end.
                iRight = _iPageCount;
                if (--iLeft < 0) {
                    iLeft = 0;
                }
            }

            for (int i = iLeft; i <= iRight && i < _iPageCount; i++) {
                drawPage(i);
            }
        }
    }

    // Draw a page on the screen
    private void drawPage(int page) {
        // Cell positions run page by page: with 3x2 cells, page 2 starts at 12. Subtracting the
        // stored offset gives the listener position, which skips the cells a cover page lacks.
        int iTotalPerPage = _iRowCount * _iColCount;
        LinearLayout llPage = _llPages[page];
        int iChildCount = llPage.getChildCount();
        int iPos = iTotalPerPage * page;

        if (iChildCount > 1) {
            for (int i = 0; i < iChildCount; i++) {
                LinearLayout llLine = (LinearLayout) llPage.getChildAt(i);
                int iLineChildCount = llLine.getChildCount();

                for (int j = 0; j < iLineChildCount; j++) {
                    AfvDigitalCatalogPageInfo pgi = _mapCellsOffset.get(iPos);
                    LinearLayout llCol = (LinearLayout) llLine.getChildAt(j);
                    View existingView = llCol.getChildAt(0);
                    // Needs an offset entry for this cell position; createPages adds one for every
                    // grid cell.
                    View newView = callGetViewListener(iPos - pgi.getOffset(), page, existingView);

                    // The view should be changed only when the "newView" is not null
                    if (newView != null) {
                        if (existingView == null || newView != existingView) {
                            // The new view replaces the old one; -1, -1 makes it fill the cell in
                            // both directions.
                            llCol.removeAllViews();
                            llCol.addView(newView, -1, -1);
                        }
                    } else {
                        // If view is null then don't change any thing except empty the LinearLayout
                        llCol.removeAllViews();
                    }

                    llCol.setOnClickListener(_onClickListener);
                    llCol.setOnLongClickListener(_onLongClickListener);
                    // The click handlers read this position back.
                    llCol.setTag(iPos - pgi.getOffset());
                    iPos += 1;
                }
            }
        } else {
            // A cover page has a single cell and uses the page's entry in _mapCoverPages.
            AfvDigitalCatalogPageInfo pgi = _mapCoverPages.get(page);
            LinearLayout llCell = (LinearLayout) llPage.getChildAt(0);
            View existingView = llCell.getChildAt(0);
            View newView = callGetViewListener(iPos - pgi.getOffset(), page, existingView);

            // The view should be changed only when the "newView" is not null
            if (newView != null) {
                if (existingView == null || newView != existingView) {
                    llCell.removeAllViews();
                    llCell.addView(newView, -1, -1);
                }
            } else {
                // If view is null then don't change any thing except empty the LinearLayout
                llCell.removeAllViews();
            }

            llCell.setOnClickListener(_onClickListener);
            llCell.setOnLongClickListener(_onLongClickListener);
            llCell.setTag(iPos - pgi.getOffset());
        }

        llPage.invalidate();
    }

    private void callOnClickListener(int position) {
        if (_listener != null) {
            _listener.onDigitalCatalogCellClick(position);
        }
    }

    private void callOnLongClickListener(int position) {
        if (_listener != null) {
            _listener.onDigitalCatalogCellLongClick(position);
        }
    }

    private void callOnPageChangedListener(int page) {
        if (_listener != null) {
            _listener.onDigitalCatalogPageChanged(page);
        }
    }

    private View callGetViewListener(final int position, final int page, final View convertView) {
        if (_listener != null) {
            return _listener.getDigitalCatalogCellView(position, page, convertView, this);
        }

        return null;
    }

    // Free the views of a page
    private void freeView(LinearLayout page) {
        int iChildCount = page.getChildCount();
        if (iChildCount > 1) {
            // If we have more than one child, this means that this object
            // does not represent a cell, (it represents a page instead), so
            // we need to release the children
            for (int i = 0; i < iChildCount; i++) {
                LinearLayout llLine = (LinearLayout) page.getChildAt(i);
                int iLineChildCount = llLine.getChildCount();

                for (int j = 0; j < iLineChildCount; j++) {
                    LinearLayout llCol = (LinearLayout) llLine.getChildAt(j);
                    // A listener returning false keeps its view in the cell; without a listener
                    // the view is always removed.
                    if (callFreeViewListener(llCol.getChildAt(0))) {
                        // Remove all views
                        llCol.removeAllViews();
                    }
                }
            }

            return;
        }
        // If we have only one child, this means that this object represents a cell so we need
        // to call the "callFreeViewListener" method and (maybe) remove all the views
        LinearLayout llCell = (LinearLayout) page.getChildAt(0);
        if (callFreeViewListener(llCell.getChildAt(0))) {
            // Remove all views
            llCell.removeAllViews();
        }
    }

    private boolean callFreeViewListener(final View convertView) {
        if (_listener != null) {
            return _listener.freeDigitalCatalogView(convertView);
        }

        return true;
    }

    // Init the control
    private void init() {
        if (!isInEditMode()) {
            createPages();
            setOnPageChangedListener(_pageChangedListener);
        } else {
            setBackgroundColor(0x33FFFFFF);
        }
    }

    /**
     * Rebuilds all pages from the page count, dimensions and cover set. Old pages are removed
     * first. With zero pages both maps are cleared and nothing is built.
     */
    private void createPages() {
        // Reset the scrolling
        scrollTo(0, 0);

        // Free views outside pages
        int iCurrentPage = getCurrentPage();
        freeOutsidePages(iCurrentPage, iCurrentPage);

        removeAllPages();
        _llPages = null;

        // Run GC to reclaim memory
        System.gc();

        if (_iPageCount == 0) {
            // Cover flags are dropped too, so they must be set again once there are pages.
            _mapCoverPages.clear();
            _mapCellsOffset.clear();
            return;
        }

        // Create the needed objects
        _llPages = new LinearLayout[_iPageCount];

        for (int i = 0; i < _iPageCount; i++) {
            _llPages[i] = new LinearLayout(getContext());
        }

        // Weights split a sum of 100: 2 columns get 50 each, 3 rows about 33.3 each.
        float fColWeight = 100f / _iColCount;
        float fRowWeight = 100f / _iRowCount;
        int iPos = 0;
        int iTotalPerPage = _iRowCount * _iColCount;
        int iOffset = 0;

        for (int i = 0; i < _iPageCount; i++) {
            LinearLayout llPage = _llPages[i];
            llPage.setOrientation(LinearLayout.VERTICAL);
            llPage.setWeightSum(100f);
            iPos = iTotalPerPage * i;

            // Read the cover page info
            AfvDigitalCatalogPageInfo pgi = _mapCoverPages.get(i);
            if (pgi != null && pgi.isCover()) {
                // This is a cover page, so we should create a single cell
                AfvDigitalCatalogCell llCell = new AfvDigitalCatalogCell(getContext());
                LinearLayout.LayoutParams llCellParams = new LinearLayout.LayoutParams(-1, -1);
                llPage.addView(llCell, llCellParams);
                // Example with 3x2 cells and page 0 as cover: the cover shows position 0 and
                // iOffset becomes 5. The cells of page 1, keyed 6..11, then show positions 1..6.
                pgi.setOffset(iOffset);
                iOffset = iOffset + iTotalPerPage - 1;
                iPos = iPos + 1;
            } else {
                for (int j = 0; j < _iRowCount; j++) {
                    LinearLayout llPageLine = new LinearLayout(getContext());
                    LinearLayout.LayoutParams llPageLineParams = new LinearLayout.LayoutParams(-1, -1);
                    llPageLineParams.weight = fRowWeight;
                    llPageLine.setWeightSum(100f);
                    llPageLine.setOrientation(LinearLayout.HORIZONTAL);
                    llPageLine.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));

                    for (int k = 0; k < _iColCount; k++) {
                        AfvDigitalCatalogCell llCellLine = new AfvDigitalCatalogCell(getContext());
                        LinearLayout.LayoutParams llCellParams = new LinearLayout.LayoutParams(-1, -1);
                        llCellParams.weight = fColWeight;
                        llPageLine.addView(llCellLine, llCellParams);
                        // Put the info into the cells map
                        _mapCellsOffset.put(iPos++, new AfvDigitalCatalogPageInfo(false, iOffset));
                    }

                    llPage.addView(llPageLine, llPageLineParams);
                }
            }

            addPage(llPage);
        }

        // Only the first three pages are filled here; later pages are drawn when paging reaches
        // them.
        for (int i = 0; i < _iPageCount && i < 3; i++) {
            // Draw the first three pages
            drawPage(i);
        }
    }

    private class AfvDigitalCatalogCell extends LinearLayout {
        public AfvDigitalCatalogCell(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Recorded so dispatchTouchEvent can end the press once the gesture moves.
                _arrCell.add(this);
            }

            super.onTouchEvent(event);

            // Returning false leaves the gesture to the catalog; the cell gets further events only
            // through dispatchTouchEvent.
            return false;
        }
    }

    public interface AfvDigitalCatalogListener {
        View getDigitalCatalogCellView(int position, int page, View convertView, AfvDigitalCatalog2 parent);
        boolean freeDigitalCatalogView(View convertView);
        void onDigitalCatalogCellClick(int position);
        void onDigitalCatalogCellLongClick(int position);
        void onDigitalCatalogPageChanged(int currentPage);
    }

    private static class AfvDigitalCatalogPageInfo {
        private final boolean _bCover;
        private int _iOffset;

        /**
         * offset is how far a cell's absolute position runs ahead of the listener position;
         * createPages sets it again for cover pages.
         */
        public AfvDigitalCatalogPageInfo(boolean cover, int offset) {
            _bCover = cover;
            _iOffset = offset;
        }

        public boolean isCover() {
            return _bCover;
        }

        public void setOffset(int offset) {
            _iOffset = offset;
        }

        public int getOffset() {
            return _iOffset;
        }
    }

    /**
     * Runs once the queue is idle after a page change. It draws the page two ahead in the
     * direction of travel and frees the one two behind, then re-enables touch.
     */
    private final class PageMgrQueueMessage implements MessageQueue.IdleHandler {
        private final int _iPrevious;
        private final int _iCurrent;
        private final int _iLeft;
        private final int _iRight;

        public PageMgrQueueMessage(int previous, int current) {
            _iPrevious = previous;
            _iCurrent = current;
            _iLeft = current - 2;
            _iRight = current + 2;
        }

        @Override
        public boolean queueIdle() {
            if (_iPrevious != _iCurrent) {
                if (_iPrevious < _iCurrent) {
                    // The page two behind is freed only when the last move went the same way.
                    if (_iLastDir == 1 && _iLeft >= 0) {
                        // The left page is out of range now
                        freeView(_llPages[_iLeft]);
                    }

                    if (_iRight < _iPageCount) {
                        drawPage(_iRight);
                    }

                    if (_iLastDir == -1 && (_iRight - 1) < _iPageCount) {
                        // The page next (not by one) to the current page is already hidden
                        drawPage(_iRight - 1);
                    }

                    _iLastDir = 1;
                } else {
                    if (_iRight < _iPageCount) {
                        freeView(_llPages[_iRight]);
                    }

                    if (_iLeft >= 0) {
                        drawPage(_iLeft);
                    }

                    if (_iLastDir == 1 && (_iLeft + 1) >= 0) {
                        // The page next (not by one) to the current page is already hidden
                        drawPage(_iLeft + 1);
                    }

                    _iLastDir = -1;
                }
            }

            // Touch comes back on a later idle pass, not in this one.
            postEnableTouch();
            // Returning false removes this handler after one run.
            return false;
        }
    }
}
