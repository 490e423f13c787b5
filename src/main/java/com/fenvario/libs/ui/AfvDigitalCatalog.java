/*
 * A horizontal pager that shows a set number of pages, each either a grid of rows by columns or
 * one full-page cover cell, and fills every cell with a view from a listener. createPages builds
 * every page's layout tree up front and records, for each absolute grid position, an offset so
 * that a cover uses only one listener position. drawPage asks the listener for views and tags each
 * cell with its listener position. Pages are filled around the current page: after a settled page
 * change, an idle handler draws pages entering that range and frees one leaving it, and touch
 * stays off until a later idle pass. Cells record touch-downs so that the next move or up clears
 * their pressed state.
 */
package com.fenvario.libs.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.MessageQueue;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class AfvDigitalCatalog extends HorizontalPageView
{
	public interface AfvDigitalCatalogListener
	{
		/**
		 * position is already shifted for cover pages, and viewConvert is the view the cell now
		 * holds, or null. Returning that same view leaves it in place; returning null empties the
		 * cell.
		 */
		View getDigitalCatalogCellView(int cellPosition, int page, View viewConvert, AfvDigitalCatalog parent);
		/**
		 * Receives the cell's first child, which may be null. Return true to let the cell remove
		 * it, or false to keep it attached.
		 */
		boolean freeDigitalCatalogView(View viewFree);

		void onDigitalCatalogCellClick(int cellPosition);
		void onDigitalCatalogCellLongClick(int cellPosition);
		/**
		 * Called only once scrolling has settled, not during a drag.
		 */
		void onDigitalCatalogPageChanged(int currentPage);
	}

	private int _iPageCount = 0;
	private LinearLayout[] _llPages;

	private AfvDigitalCatalogListener _listener;

	/* Cells that received a touch down; on the next move/up they get a cancel/up event so
	 * their pressed state is cleared while the pager handles the gesture */
	private final ArrayList<AfvDigitalCatalogCell> _arrCell = new ArrayList<AfvDigitalCatalogCell>();

	/**
	 * Keyed by page index and holds only pages marked as covers. Each offset is assigned when
	 * createPages runs.
	 */
	private final HashMap<Integer, AfvDigitalCatalogPageInfo> _mapCoverPages = new HashMap<Integer, AfvDigitalCatalogPageInfo>();
	/**
	 * Keyed by absolute grid position, which is page times rows times columns plus the cell index.
	 * The value is subtracted to get the listener position. With 3x2 and a cover on page 0, page
	 * 1's positions 6..11 get offset 5, so the listener sees 1..6.
	 */
	private final HashMap<Integer, AfvDigitalCatalogPageInfo> _mapCellsOffset = new HashMap<Integer, AfvDigitalCatalogPageInfo>();

	private int _iRowCount = 3;
	private int _iColCount = 2;

	/**
	 * 1 after a forward settled move, -1 after a backward one, and reset to 0 by setCurrentPage.
	 */
	private int _iLastDir = 0;
	/**
	 * False from a settled page change until the idle handlers have run. While it is false, every
	 * touch event is swallowed.
	 */
	private boolean _bEnableTouch = true;

	public AfvDigitalCatalog(Context context)
	{
		super(context);
		init();
	}

	public AfvDigitalCatalog(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

// Override ---------------------------------------------------------------------------------------------------
	@Override
	protected void onDraw(Canvas canvas)
	{
		AfvCtrlRender.stdOnDraw(this, canvas);
		super.onDraw(canvas);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		int iAction = ev.getAction();
		if ((iAction == MotionEvent.ACTION_MOVE || iAction == MotionEvent.ACTION_UP) && _arrCell.size() > 0)
		{
			// A copy is used so that the original event still reaches the pager unchanged. The
			// copy is recycled below.
			MotionEvent cancelEvent = MotionEvent.obtain(ev);
			if (ev.getAction() == MotionEvent.ACTION_MOVE)
			{
				cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
			}
			else
			{
				cancelEvent.setAction(MotionEvent.ACTION_UP);
			}

			for (int i = 0; i < _arrCell.size(); i++)
			{
				_arrCell.get(i).onTouchEvent(cancelEvent);
			}

			cancelEvent.recycle();
			// Cleared so each touch-down cell gets exactly one synthetic event.
			_arrCell.clear();
		}

		if (_bEnableTouch)
		{
			return super.dispatchTouchEvent(ev);
		}

		// Consumes the event without passing it on while page work is pending.
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if (_bEnableTouch)
		{
			return super.onInterceptTouchEvent(ev);
		}

		return true;
	}

	@Override
	public void setCurrentPage(int page)
	{
		int iCurrent = getCurrentPage();
		int iLeft = iCurrent - 2;
		int iRight = iCurrent + 2;
		// Resets direction so the next idle handler does not redraw the neighbour a previous move
		// freed.
		_iLastDir = 0;

		super.setCurrentPage(page);

		// Free unused views
		if (((iLeft < (page - 2)) && iLeft >= 0) || ((iLeft > (page - 2)) && (iLeft > (page + 2))))
		{
			freeView(_llPages[iLeft]);
		}

		if (((iRight > (page + 2)) && iRight < _iPageCount) || ((iRight < (page + 2)) && (iRight < (page - 2))))
		{
			freeView(_llPages[iRight]);
		}

		redrawCurrentPage();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		if (!this.isInEditMode())
		{
			// In the layout editor, init builds no pages, so there is nothing to redraw.
			redrawCurrentPage();
		}

		super.onLayout(changed, l, t, r, b);
	}

// Methods ----------------------------------------------------------------------------------------------------
	/**
	 * Reset all existing covers pages at once.
	 */
	public void resetCoverPages()
	{
		_mapCoverPages.clear();
	}

	/**
	 * Sets a page to contains a cover (one big view and not a list of rows/cols).
	 *
	 * @param page Page to be considered as a cover.
	 * @param value true=cover, false=not a cover.
	 */
	public void setCoverPage(int page, boolean value)
	{
		if (value)
		{
			if (!_mapCoverPages.containsKey(page))
			{
				// Stored with offset 0. The real offset, and the page's cover layout, only take
				// effect when createPages next runs through setPageCount or setDimensions.
				_mapCoverPages.put(page, new AfvDigitalCatalogPageInfo(true, 0));
			}
		}
		else
		{
			_mapCoverPages.remove(page);
		}
	}

	/**
	 * Check if a page is a cover page.
	 *
	 * @param page Page to be checked.
	 * @return true=page is a cover, false=page is not a cover.
	 */
	public boolean isCoverPage(int page)
	{
		AfvDigitalCatalogPageInfo pgi = _mapCoverPages.get(page);
		if (pgi != null)
		{
			return pgi.isCover();
		}

		return false;
	}

	/**
	 * Sets listener for pager and content of the pager.
	 *
	 * @param listener listener for pager and content of the pager.
	 */
	public void setDigitalCatalogListener(AfvDigitalCatalogListener listener)
	{
		_listener = listener;
	}

	/**
	 * Set total number of pages to be displayed in one time.
	 * Once set it creates the views to contains the pages.
	 * Only the first pages are populated.
	 *
	 * @param pageCount total number of pages to be displayed in one time.
	 */
	public void setPageCount(int pageCount)
	{
		// Rebuilds every page. A count of 0 also clears the cover settings.
		_iPageCount = pageCount;
		createPages();
	}

	/**
	 * Set row and col count. Once set create views contains the pages.
	 * Only the first pages are populated.
	 *
	 * @param rowCount rows count.
	 * @param colCount columns count.
	 */
	public void setDimensions(int rowCount, int colCount)
	{
		// Values are kept at 2 or more so a grid page always has more than one row child. drawPage
		// and freeView rely on that count to tell grids from covers.
		_iRowCount = (rowCount < 2 ? 2 : rowCount);
		_iColCount = (colCount < 2 ? 2 : colCount);

		createPages();
	}

	public int getRowCount()
	{
		return _iRowCount;
	}

	public int getColCount()
	{
		return _iColCount;
	}


// Listeners --------------------------------------------------------------------------------------------------
	private final HorizontalPageView.OnPageChangedLitener _pageChangedListener = new OnPageChangedLitener()
	{
		@Override
		public void onPageChanged(boolean bScrollingInAction, int iPrevious, int iCurrent)
		{
			// With 3 or fewer pages, createPages has already drawn them all, so no window
			// management is needed.
			if (!bScrollingInAction && _iPageCount > 3)
			{
				_bEnableTouch = false;
				// Runs once the message queue is idle, after pending layout and drawing.
				Looper.myQueue().addIdleHandler(new PageMgrQueueMessage(iPrevious, iCurrent));
			}

			if (!bScrollingInAction)
			{
				callOnPageChangedListener(iCurrent);
			}
		}
	};

	private final View.OnClickListener _onClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The tag is the listener position set in drawPage.
			callOnClickListener((Integer)v.getTag());
		}
	};

	private final View.OnLongClickListener _onLongClickListener = new View.OnLongClickListener()
	{
		@Override
		public boolean onLongClick(View v)
		{
			callOnLongClickListener((Integer)v.getTag());
			return true;
		}
	};

// Internal implementation ------------------------------------------------------------------------------------
	private void redrawCurrentPage()
	{
		// Draws the current page and one on each side, shifting the range at the ends. With 5
		// pages, current 0 draws 0..2 and current 4 draws 2..4.
		if (_iPageCount > 0)
		{
			int iCurrent = getCurrentPage();
			int iLeft = iCurrent - 1;
			int iRight = iCurrent + 1;

			if(iLeft < 0)
			{
				iLeft = 0;
				iRight++;
			}
			if(iRight >= _iPageCount)
			{
				iRight = _iPageCount;
				iLeft--;
				if(iLeft < 0) iLeft = 0;
			}

			for(int i = iLeft; i <= iRight && i < _iPageCount; i++)
			{
				drawPage(i);
			}
		}
	}

	private void drawPage(int page)
	{
		int iTotalPerPage = _iRowCount*_iColCount;
		LinearLayout llPage = _llPages[page];
		int iChildCount = llPage.getChildCount();
		// Absolute position of the page's first cell. Each cell subtracts its recorded offset from
		// it.
		int iPos = iTotalPerPage*page;	// Absolute cell position

		if(iChildCount > 1)	// Normal cell
		{
			for(int i = 0; i < iChildCount; i++)
			{
				LinearLayout llLine = (LinearLayout)llPage.getChildAt(i);
				int iLineChildCount = llLine.getChildCount();

				for(int j = 0; j < iLineChildCount; j++)
				{
					// createPages stores an entry for every grid cell position.
					AfvDigitalCatalogPageInfo pgi = _mapCellsOffset.get(iPos);
					LinearLayout llCol = (LinearLayout)llLine.getChildAt(j);
					View existingView = llCol.getChildAt(0);
					View newView = callGetViewListener(iPos - pgi.getOffset(), page, existingView);

					if(newView != null)
					{
						// A different view returned by the listener replaces the cell's view. The
						// same view returned again is left where it is.
						if(existingView == null || newView != existingView)
						{
							llCol.removeAllViews();
							llCol.addView(newView, -1, -1);
						}
					}
					else
					{
						llCol.removeAllViews();
					}

					llCol.setOnClickListener(_onClickListener);
					llCol.setOnLongClickListener(_onLongClickListener);
					// Uses the same shifted position the listener saw, so clicks report it.
					llCol.setTag(iPos - pgi.getOffset());

					iPos++;
				}
			}
		}
		else	// Cover page
		{
			// The offset equals the number of positions skipped by earlier covers. With a 3x2 grid
			// and no earlier cover, a cover on page 2 gets listener position 12.
			AfvDigitalCatalogPageInfo pgi = _mapCoverPages.get(page);

			LinearLayout llCell = (LinearLayout)llPage.getChildAt(0);
			View existingView = llCell.getChildAt(0);
			View newView = callGetViewListener(iPos - pgi.getOffset(), page, existingView);

			if(newView != null)
			{
				if(existingView == null || newView != existingView)
				{
					llCell.removeAllViews();
					llCell.addView(newView, -1, -1);
				}
			}
			else
			{
				llCell.removeAllViews();
			}

			llCell.setOnClickListener(_onClickListener);
			llCell.setOnLongClickListener(_onLongClickListener);
			llCell.setTag(iPos - pgi.getOffset());
		}

		// Requests a redraw of the page.
		llPage.invalidate();
	}

	private void callOnClickListener(int position)
	{
		if (_listener != null)
		{
			_listener.onDigitalCatalogCellClick(position);
		}
	}

	private void callOnLongClickListener(int position)
	{
		if (_listener != null)
		{
			_listener.onDigitalCatalogCellLongClick(position);
		}
	}

	private void callOnPageChangedListener(int currentPage)
	{
		if (_listener != null)
		{
			_listener.onDigitalCatalogPageChanged(currentPage);
		}
	}

	private View callGetViewListener(int position, int page, View convertView)
	{
		View v = null;
		if (_listener != null)
		{
			v = _listener.getDigitalCatalogCellView(position, page, convertView, this);
		}

		return v;
	}

	/**
	 * Hands each cell's view to the listener. The cell is emptied only when the listener agrees.
	 */
	private void freeView(LinearLayout page)
	{
		int iChildCount = page.getChildCount();

		if(iChildCount > 1)	// Normal cell
		{
			for(int i = 0; i < iChildCount; i++)
			{
				LinearLayout llLine = (LinearLayout)page.getChildAt(i);
				int iLineChildCount = llLine.getChildCount();

				for(int j = 0; j < iLineChildCount; j++)
				{
					LinearLayout llCol = (LinearLayout)llLine.getChildAt(j);

					if(callFreeViewListener(llCol.getChildAt(0)))
					{
						llCol.removeAllViews();
					}
				}
			}
		}
		else	// Cover page
		{
			LinearLayout llCell = (LinearLayout)page.getChildAt(0);

			if(callFreeViewListener(llCell.getChildAt(0)))
			{
				llCell.removeAllViews();
			}
		}
	}

	private boolean callFreeViewListener(View convertView)
	{
		// With no listener, cells are always emptied.
		boolean bResult = true;
		if (_listener != null)
		{
			bResult = _listener.freeDigitalCatalogView(convertView);
		}

		return bResult;
	}

	private void init()
	{
		if (!this.isInEditMode())
		{
			createPages();

			setOnPageChangedListener(_pageChangedListener);
		}
		else
		{
			// In the layout editor, only a translucent background is shown.
			setBackgroundColor(0x33FFFFFF);
		}
	}

	private void createPages()
	{
		this.scrollTo(0,0);

		removeAllPages();
		_llPages = null;
		System.gc();

		if(_iPageCount == 0)
		{
			_mapCoverPages.clear();
			// With no pages, both maps are cleared, so cover marks must be set again after the
			// pages are created.
			_mapCellsOffset.clear();
			return;
		}

		/* One layout per page, empty for now */
		_llPages = new LinearLayout[_iPageCount];
		for(int i=0; i<_iPageCount; i++)
		{
			_llPages[i] = new LinearLayout(getContext());
		}

		float fColWeight = 100.0f/_iColCount;
		float fRowWeight = 100.0f/_iRowCount;
		int iTotalPerPage = _iRowCount*_iColCount;
		// Running count of absolute positions that covers have skipped so far.
		int iOffset = 0;

		for(int i=0; i<_iPageCount; i++)
		{
			LinearLayout llPage = _llPages[i];
			llPage.setOrientation(LinearLayout.VERTICAL);
			llPage.setWeightSum(100.0f);
			int iPos = iTotalPerPage * i;
			AfvDigitalCatalogPageInfo pgi = _mapCoverPages.get(i);

			if(pgi == null || !pgi.isCover())	// Normal page
			{
				for(int j = 0; j < _iRowCount; j++)
				{
					LinearLayout llPageLine = new LinearLayout(getContext());
					LinearLayout.LayoutParams llPageLineParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					llPageLineParams.weight = fRowWeight;
					llPageLine.setWeightSum(100.0f);
					llPageLine.setOrientation(LinearLayout.HORIZONTAL);
					llPageLine.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

					for(int k = 0; k < _iColCount; k++)
					{
						LinearLayout llCellLine = new AfvDigitalCatalogCell(getContext());
						LinearLayout.LayoutParams llCellParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
						llCellParams.weight = fColWeight;
						llPageLine.addView(llCellLine, llCellParams);
						// Each grid cell records the offset built up from covers on earlier pages.
						_mapCellsOffset.put(iPos++, new AfvDigitalCatalogPageInfo(false, iOffset));
					}

					llPage.addView(llPageLine, llPageLineParams);
				}
			}
			else	// Cover page
			{
				AfvDigitalCatalogCell llCell = new AfvDigitalCatalogCell(getContext());
				LinearLayout.LayoutParams llCellParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				llPage.addView(llCell, llCellParams);
				pgi.setOffset(iOffset);
				// A cover spans a page's worth of absolute positions but uses one listener
				// position. Later positions therefore shift back by the total minus one, which is
				// 5 for a 3x2 grid.
				iOffset += iTotalPerPage - 1;
				iPos++;
			}

			addPage(llPage);
		}

		addGhostPage();

		// Fill first pages
		for(int i=0; i < _iPageCount && i < 3; i++)
		{
			drawPage(i);
		}
	}

// Internal classes -------------------------------------------------------------------------------------------
	private static class AfvDigitalCatalogPageInfo
	{
		/**
		 * True only for entries in the cover map. Grid entries use only the offset.
		 */
		private final boolean _bCover;
		private int _iOffset;

		public AfvDigitalCatalogPageInfo(boolean cover, int offset)
		{
			_bCover = cover;
			_iOffset = offset;
		}

		public boolean isCover()
		{
			return _bCover;
		}

		public void setOffset(int offset)
		{
			_iOffset = offset;
		}

		public int getOffset()
		{
			return _iOffset;
		}
	}

	/**
	 * A cell that adds itself to _arrCell on a touch-down. It returns false so that the pager gets
	 * the gesture.
	 */
	private class AfvDigitalCatalogCell extends LinearLayout
	{
		public AfvDigitalCatalogCell(Context context)
		{
			super(context);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				_arrCell.add(this);
			}

			super.onTouchEvent(event);
			return false;	// Ignore touch event, they will be handled by the parent view
		}
	}

	private final class PageMgrQueueMessage implements MessageQueue.IdleHandler
	{
		private final int _iPrevious;
		private final int _iCurrent;
		private final int _iLeft;
		private final int _iRight;

		public PageMgrQueueMessage(int previous, int current)
		{
			_iPrevious = previous;
			_iCurrent = current;
			// Edges of the ±2 range around the new page, used to decide what to free and what to
			// draw.
			_iLeft = current - 2;
			_iRight = current + 2;
		}

		@Override
		public boolean queueIdle()
		{
			if(_iPrevious != _iCurrent)
			{
				if(_iPrevious < _iCurrent)
				{
					// Moving forward frees the page two behind only if the previous move was also
					// forward, then draws the page two ahead. After a backward move, the page just
					// ahead is drawn too, because that move freed it. For example, going back 5→4
					// frees 6, then forward 4→5 draws 7 and 6.
					if(_iLastDir == 1 && _iLeft >= 0) freeView(_llPages[_iLeft]);
					if(_iRight < _iPageCount) drawPage(_iRight);
					if(_iLastDir == -1 && (_iRight-1) < _iPageCount) drawPage(_iRight-1);
					_iLastDir = 1;
				}
				else
				{
					// The mirror case: frees the page two ahead and draws the page two behind.
					// After a forward move, it also redraws the page behind that the forward move
					// freed.
					if(_iRight < _iPageCount) freeView(_llPages[_iRight]);
					if(_iLeft >= 0) drawPage(_iLeft);
					if(_iLastDir == 1 && (_iLeft + 1) >= 0) drawPage(_iLeft + 1);
					_iLastDir = -1;
				}
			}

			// Touch comes back on a later idle pass, after the drawing queued here.
			postEnableTouch();
			// Returning false removes this handler after one run.
			return false;
		}
	}

	private void postEnableTouch()
	{
		Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler()
		{
			public boolean queueIdle()
			{
				_bEnableTouch = true;
				return false;
			}
		});
	}
}
