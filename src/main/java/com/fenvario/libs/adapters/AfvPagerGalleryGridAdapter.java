/*
 * Fills one pager page with cells, each a FrameLayout whose child 0 is a progress "wait" view and
 * child 1 an AfvAsyncRelativeLayout that loads the item's image asynchronously. getView sizes each
 * cell to an equal share of the grid, then binds it by asking the async layout to load the item at
 * its flat index across all pages. The async layout reports load start, finish and image paths
 * back through this adapter to the page-level listener. Finishing a load hides the wait view.
 * Every cell created is kept in a list so release can reset and empty them all.
 */
package com.fenvario.libs.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvario.libs.ui.AfvAsyncRelativeLayout;
import com.fenvario.libs.ui.AfvGridView;

import java.util.ArrayList;
import java.util.List;

public class AfvPagerGalleryGridAdapter extends BaseAdapter implements AfvAsyncRelativeLayout.AsyncRelativeLayoutListener {
    public interface AfvPagerGalleryGridAdapterListener {
        // Event thrown before open/load data
        public void onAfvPagerGalleryGridAdapterLoadingData (int iPosition);
        // Event thrown after open/load data
        public void onAfvPageGalleryGridAdapterLoadDataFinished (int iPosition, RelativeLayout rl);
        // Event to retrieve data for open/load
        public String onAfvPageGalleryGridAdapterLoadingBitmap (int iPosition);
        // Event to retrieve data for open/load when file not found
        public String onAfvPageGalleryGridAdapterPathOfImageNotFound();
    }

    private final Context context;
    private final int rows;
    private final int cols;
    /**
     * The page index inside the pager, used to convert a cell position into a flat item index.
     */
    private final int position;
    private final int count;
    /**
     * Every cell created by newView, in creation order; recycled cells are not added twice.
     */
    private final List<ViewGroup> views;
    private final AfvPagerGalleryGridAdapterListener listener;
    private final int imgWidthPixels;
    private final int imgHeightPixels;
    private boolean loadInParallel;

    public AfvPagerGalleryGridAdapter (Context context, int iRows, int iCols, int iPosition, int iCount, int imgWidthPixels, int imgHeightPixels, AfvPagerGalleryGridAdapterListener listener) {
        this.context = context;
        this.rows = iRows;
        this.cols = iCols;
        this.position = iPosition;
        this.count = iCount;
        this.views = new ArrayList<ViewGroup>();
        this.listener = listener;
        this.imgWidthPixels = imgWidthPixels;
        this.imgHeightPixels = imgHeightPixels;
        this.loadInParallel = false;
    }

    /**
     * The size is recomputed on every call, reused cells included, because the grid's measured
     * size may have changed since the cell was made.
     */
    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        ViewGroup view = null;

        if (convertView == null) {
            view = newView(this.context, parent);
        } else {
            view = (ViewGroup) convertView;
        }

        configureLayout((FrameLayout) view, parent);

        bindView(view, position);

        return view;
    }

    @Override
    public int getCount () {
        return this.count;
    }

    @Override
    public Object getItem (int position) {
        // Item and id are just the cell's position within this page.
        return position;
    }

    @Override
    public long getItemId (int position) {
        return position;
    }

    @Override
    public void onAsyncRelativeLayoutLoadingData (int iPosition) {
        this.listener.onAfvPagerGalleryGridAdapterLoadingData(iPosition);
    }

    /**
     * The cell is reached as rl's grandparent, and its child 0, the wait view, is hidden. The
     * listener is notified whenever rl is non-null, even if that parent chain is missing; a null
     * rl produces no callback at all.
     */
    @Override
    public void onAsyncRelativeLayoutLoadDataFinished (int iPosition, RelativeLayout rl) {

        if (rl != null) {
            if (rl.getParent() != null) {
                ViewGroup viewGroup = (ViewGroup)rl.getParent().getParent();
                if (viewGroup != null) {
                    View waitView = viewGroup.getChildAt(0);
                    if (waitView != null) {
                        waitView.setVisibility(View.GONE);
                    }
                }
            }

            this.listener.onAfvPageGalleryGridAdapterLoadDataFinished(iPosition, rl);
        }
    }

    @Override
    public String onAsyncRelativeLayoutLoadingBitmap (int iPosition) {
        return this.listener.onAfvPageGalleryGridAdapterLoadingBitmap(iPosition);
    }

    /**
     * Shows each wait view again, releases and empties its async layout, then empties the cell.
     * Afterwards getChildAt(1) returns null for these cells, so bindView skips loading if one is
     * bound again.
     */
    public void release () {
        if (views != null) {
            int sz = views.size();
            for (int i=0 ; i<sz ; i++) {
                ViewGroup viewGroup = views.get(i);
                if (viewGroup != null) {
                    View waitView = viewGroup.getChildAt(0);
                    if (waitView != null) {
                        waitView.setVisibility(View.VISIBLE);
                    }
                    AfvAsyncRelativeLayout devView = (AfvAsyncRelativeLayout) viewGroup.getChildAt(1);
                    if (devView != null) {
                        devView.release();
                        devView.removeAllViews();
                    }
                    viewGroup.removeAllViews();
                }
            }

            views.clear();
        }
    }

    public void setLoadInParallel(boolean loadInParallel) {
        this.loadInParallel = loadInParallel;
    }

    private void bindView (View view, int position) {
        ViewGroup viewGroup = (ViewGroup) view;
        if (viewGroup != null) {
            AfvAsyncRelativeLayout devView = (AfvAsyncRelativeLayout) viewGroup.getChildAt(1);

            int w = imgWidthPixels;
            int h = imgHeightPixels;

            // Falls back to half a cell of the display, made square: 1080x1920 with 3 cols and 4
            // rows gives w = 180 and h = 240, so both become 180.
            if (w == 0 || h == 0) {
                w = view.getContext().getResources().getDisplayMetrics().widthPixels/cols/2;
                h = view.getContext().getResources().getDisplayMetrics().heightPixels/rows/2;

                w = h = Math.min(w, h);
            }

            // The flat index across pages: page 2 of 3x3 pages, cell 4, gives 9 * 2 + 4 = 22.
            int currPosition = (rows * cols * this.position) + position;

            if (devView != null)
                devView.load(currPosition, w, h, this);
        }
    }

    private ViewGroup newView (Context context, ViewGroup parent) {
        // The wait view is centered at its natural size while the async layout fills the cell.
        FrameLayout.LayoutParams waitViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        FrameLayout.LayoutParams devViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        FrameLayout result = createLayout(context, parent);
        View waitView = createWaitView(context);
        View devView = createDevView(context);

        waitViewLayoutParams.gravity = Gravity.CENTER;

        // The order of these adds fixes the child indices that bindView, release and the finish
        // callback rely on: 0 is the wait view and 1 is the async layout.
        result.addView(waitView, waitViewLayoutParams);
        result.addView(devView, devViewLayoutParams);

        // Tracked so release can reach cells that the grid may still hold.
        views.add(result);

        return result;
    }

    private FrameLayout createLayout (Context context, ViewGroup parent) {
        return new FrameLayout(context);
    }

    private void configureLayout (FrameLayout layout, ViewGroup parent) {
        // Existing params are reused when present; the cast assumes any params set on the cell are
        // AbsListView params.
        AbsListView.LayoutParams currLayoutParams = (AbsListView.LayoutParams) layout.getLayoutParams();
        AbsListView.LayoutParams newLayoutParams = (currLayoutParams == null ? new AbsListView.LayoutParams(0, 0) : currLayoutParams);

        // Each cell gets an equal share after the gaps: a 1000 px wide grid with 60 px spacing and
        // 3 columns gives (1000 - 120) / 3 = 293 px. The parent must be an AfvGridView for the
        // spacing getters.
        newLayoutParams.width = (parent.getMeasuredWidth() - (((AfvGridView)parent).getHorizontalSpacing() * (cols-1))) / cols;
        newLayoutParams.height = (parent.getMeasuredHeight() - (((AfvGridView)parent).getVerticalSpacing() * (rows-1))) / rows;

        layout.setLayoutParams(newLayoutParams);
    }

    /**
     * A large progress bar stacked above a text label, centered horizontally.
     */
    private View createWaitView (Context context) {
        LinearLayout linearLayout = new LinearLayout(context);
        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        TextView textView = new TextView(context, null, android.R.attr.textAppearanceMedium);

        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        textView.setText(" Aguarde...");
        textView.setTypeface(Typeface.MONOSPACE);

        linearLayout.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        return linearLayout;
    }

    /**
     * The parallel-loading flag is copied into the cell when it is created, so later calls to
     * setLoadInParallel do not change existing cells.
     */
    private View createDevView (Context context) {
        AfvAsyncRelativeLayout result = new AfvAsyncRelativeLayout(context);

        result.setLoadInParallel(loadInParallel);

        return result;
    }

    /**
     * Supplies the image path the async layout uses when an item's image is not found.
     */
    @Override
    public String onAsyncRelativeLayoutLoadingBitmapNotFound() {
        return listener.onAfvPageGalleryGridAdapterPathOfImageNotFound();
    }
}
