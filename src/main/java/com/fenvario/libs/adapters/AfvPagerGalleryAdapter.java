/*
 * Splits a flat list of count items into ViewPager pages, each a grid of rows by cols cells filled
 * by its own AfvPagerGalleryGridAdapter. Each page's grid is built when the pager asks for it,
 * registered in a grid-to-page map and tagged with its page number as a string. The map lets click
 * handlers turn a cell position back into a flat item index for the listener, and the tag lets
 * invalidateItemOfView find a live page. Load callbacks from the grid adapters pass straight
 * through to this adapter's listener. destroyItem and release free grid adapters so their cells
 * stop loading.
 */
package com.fenvario.libs.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.fenvario.libs.ui.AfvGridView;

import java.util.HashMap;
import java.util.Map;

public class AfvPagerGalleryAdapter extends PagerAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AfvPagerGalleryGridAdapter.AfvPagerGalleryGridAdapterListener {
    public interface AfvPagerGalleryAdapterListener {
        // Click item
        public void onAfvPagerGalleryAdapterItemClick (int iIndex);
        // Long click item
        public void onAfvPagerGalleryAdapterItemLongClick (int iIndex);
        // Event thrown before open/load data
        public void onAfvPagerGalleryAdapterLoadingData(int iPosition);
        // Event thrown after open/load data
        public void onAfvPagerGalleryAdapterLoadDataFinished(int iPosition, RelativeLayout rl);
        // Event to retrieve data for open/load
        public String onAfvPagerGalleryAdapterLoadingBitmap (int iPosition);
    }

    private final Context context;
    private final int rows;
    private final int cols;
    private final int verticalSpacing;
    private final int horizontalSpacing;
    private final int stretchMode;
    private final int count;
    private final int pageCount;
    private final int imageWidthPixels;
    private final int imageHeightPixels;
    private final String pathOfImageNotFound;
    /**
     * Holds only pages currently instantiated: entries are added in instantiateItem, removed in
     * destroyItem and cleared in release.
     */
    private final Map<GridView, Integer> gridViewPositions;
    private final AfvPagerGalleryAdapterListener listener;
    /**
     * Read only when a page is instantiated, so changing it affects pages created afterwards, not
     * live ones.
     */
    private boolean loadInParallel;

    public AfvPagerGalleryAdapter (Context context, int iRows, int iCols, int iCount, String pathOfImageNotFound, AfvPagerGalleryAdapterListener listener) {
        // Zero image sizes make the grid adapter derive a square size from the display instead.
        this(context, iRows, iCols, iCount, pathOfImageNotFound, 0, 0, listener);
    }

    public AfvPagerGalleryAdapter (Context context, int iRows, int iCols, int iCount, String pathOfImageNotFound,
                                   int imageWidthPixels, int imageHeightPixels, AfvPagerGalleryAdapterListener listener) {
        int perPageCount = iRows * iCols;

        this.context = context;
        this.rows = iRows;
        this.cols = iCols;
        // 20 dp converted to pixels for the current screen density; the same gap is used
        // horizontally.
        this.verticalSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());
        this.horizontalSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());
        this.stretchMode = GridView.STRETCH_COLUMN_WIDTH;
        this.count = iCount;
        this.pathOfImageNotFound = pathOfImageNotFound;
        // Ceiling division: 25 items on 3x3 pages gives 25 / 9 = 2, plus 1 for the remainder of 7,
        // so 3 pages. Zero rows or cols throw ArithmeticException here.
        this.pageCount = count / perPageCount + (count % perPageCount > 0 ? 1 : 0);
        this.gridViewPositions = new HashMap<GridView, Integer>();
        this.listener = listener;
        this.imageWidthPixels = imageWidthPixels;
        this.imageHeightPixels = imageHeightPixels;
        this.loadInParallel = false;
    }

    @Override
    public int getCount () {
        return this.pageCount;
    }

    @Override
    public Object instantiateItem (ViewGroup container, int page) {
        GridView gridView = new AfvGridView(container.getContext());

        gridView.setNumColumns(this.cols);
        gridView.setVerticalSpacing(this.verticalSpacing);
        gridView.setHorizontalSpacing(this.horizontalSpacing);
        gridView.setStretchMode(this.stretchMode);
        gridView.setLayoutParams(new ViewPager.LayoutParams());
        gridView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        gridView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

        int perPageItemsCount = cols * rows;
        // The last page gets the remainder: with 25 items and 9 per page, page 2 holds 25 - 18 = 7
        // cells. When count divides evenly, the last page holds a full page.
        AfvPagerGalleryGridAdapter adapter =
                new AfvPagerGalleryGridAdapter(this.context, this.rows, this.cols, page, (page == getCount() - 1
                        ? count - (page * perPageItemsCount) : perPageItemsCount), imageWidthPixels, imageHeightPixels, this);
        adapter.setLoadInParallel(loadInParallel);

        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);

        container.addView(gridView);

        // Needed by onItemClick and onItemLongClick to learn which page a grid shows.
        gridViewPositions.put(gridView, page);

        // The string tag is what invalidateItemOfView matches with findViewWithTag.
        gridView.setTag(String.valueOf(page));

        return gridView;
    }

    /**
     * iPosition is a page number, not an item index; only pages currently attached to the pager
     * are found, and nothing happens otherwise.
     */
    public void invalidateItemOfView (ViewPager viewPager, int iPosition) {
        if (viewPager != null) {
            GridView gridView = (GridView) viewPager.findViewWithTag(String.valueOf(iPosition));
            if (gridView != null) {
                AfvPagerGalleryGridAdapter galleryAdapter = (AfvPagerGalleryGridAdapter) gridView.getAdapter();

                if (galleryAdapter != null) {
                    galleryAdapter.notifyDataSetChanged();
                }

                gridView.invalidateViews();
            }
        }
    }

    @Override
    public void destroyItem (ViewGroup container, int position, Object object) {
        GridView gridView = (GridView) object;
        if (gridView != null) {
            AfvPagerGalleryGridAdapter adapter = (AfvPagerGalleryGridAdapter) gridView.getAdapter();
            if (adapter != null) {
                // The grid adapter is released before detaching, which resets its cells and stops
                // their loading.
                adapter.release();
            }

            gridView.setAdapter(null);
            container.removeView(gridView);

            gridViewPositions.remove(gridView);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        if (view == object)
            return true;

        return false;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager treat every page as stale on notifyDataSetChanged, so all
        // pages are destroyed and rebuilt.
        return POSITION_NONE;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The parent must still be in the map, otherwise get returns null and intValue throws. For
        // page 2, cell 4, with 3x3 pages, the flat index is 9 * 2 + 4 = 22.
        int page = gridViewPositions.get(parent).intValue();
        int currPosition = (getColsCount() * getRowsCount() * page) + position;

        this.listener.onAfvPagerGalleryAdapterItemClick(currPosition);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        int page = gridViewPositions.get(parent).intValue();
        int currPosition = (getColsCount() * getRowsCount() * page) + position;

        this.listener.onAfvPagerGalleryAdapterItemLongClick(currPosition);

        // Returning true consumes the long press, so no ordinary click is delivered for it.
        return true;
    }

    @Override
    public void onAfvPagerGalleryGridAdapterLoadingData (int iPosition) {
        this.listener.onAfvPagerGalleryAdapterLoadingData(iPosition);
    }

    @Override
    public void onAfvPageGalleryGridAdapterLoadDataFinished (int iPosition, RelativeLayout rl) {
        this.listener.onAfvPagerGalleryAdapterLoadDataFinished(iPosition, rl);
    }

    @Override
    public String onAfvPageGalleryGridAdapterLoadingBitmap (int iPosition) {
        return this.listener.onAfvPagerGalleryAdapterLoadingBitmap(iPosition);
    }

    /**
     * Frees any remaining grid adapters when this object is collected.
     */
    @Override
    protected void finalize() throws Throwable {
        this.release();

        super.finalize();
    }

    @Override
    public String onAfvPageGalleryGridAdapterPathOfImageNotFound() {
        return pathOfImageNotFound;
    }

    public int getColsCount () {
        return cols;
    }

    public int getRowsCount () {
        return rows;
    }

    /**
     * Releases every live page's grid adapter and detaches it, but leaves the grids in their
     * container; clearing the map means later click lookups for those grids find nothing.
     */
    public void release() {
        if (gridViewPositions != null) {
            for(Map.Entry<GridView, Integer> item : gridViewPositions.entrySet()){
                GridView gridView = item.getKey();
                if (gridView != null) {
                    AfvPagerGalleryGridAdapter adapter = (AfvPagerGalleryGridAdapter) gridView.getAdapter();
                    if (adapter != null) {
                        adapter.release();
                    }

                    gridView.setAdapter(null);
                }
            }

            gridViewPositions.clear();
        }
    }

    public void setLoadInParallel(boolean loadInParallel) {
        this.loadInParallel = loadInParallel;
    }
}
