/*
 * A one-column GridView that serves as its own ListAdapter, with rows supplied by a subclass. The
 * grid measures itself, stores a row height of one third of its larger side, and then, in getView,
 * wraps each row view the subclass returns in a reusable LinearLayout and forces that view to this
 * height. The subclass supplies the data methods of ListAdapter, such as the item count, plus the
 * two-argument getView.
 */
package com.fenvario.libs.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public abstract class AfvDigitalCatalogShoppingCar extends GridView implements ListAdapter {
    /**
     * Row height in pixels, recomputed on every measure pass before the grid lays out its rows; 0
     * when the measured height is 0.
     */
    private int _iHCell = 0;

    public AfvDigitalCatalogShoppingCar(Context context) {
        super(context);
        init();
    }

    public AfvDigitalCatalogShoppingCar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public AfvDigitalCatalogShoppingCar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        AfvCtrlRender.stdOnDraw(this, canvas);
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int iH = MeasureSpec.getSize(heightMeasureSpec);
        int iW = MeasureSpec.getSize(widthMeasureSpec);

        if (iH > 0) {
            // Always divide by three
            _iHCell = (int) (Math.max(iH, iW) / 3.0f);
        } else {
            _iHCell = 0;
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setNumColumns(int numColumns) {
        // Ignore this method as we always need 1 column per row
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout ll = null;
        if (convertView != null && convertView instanceof LinearLayout) {
            ll = (LinearLayout) convertView;
        }

        if (ll == null) {
            ll = new LinearLayout(getContext());
        }

        // The subclass gets the wrapper's current child to reuse, or null when the wrapper is new.
        View v = getView(position, ll.getChildAt(0));

        // The new height should be applied to the view that we created
        if (v != null) {
            if (v.getLayoutParams() != null && v.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                // Existing LinearLayout params are changed in place; any other params are replaced
                // by full width and the row height.
                v.getLayoutParams().height = _iHCell;
            } else {
                v.setLayoutParams(new LinearLayout.LayoutParams(-1, _iHCell));
            }
        }

        // A recycled wrapper keeps the child it already holds, so only a new wrapper adds the
        // returned view.
        if (ll.getChildAt(0) == null) {
            ll.addView(v);
        }

        return ll;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Data set observers are not supported
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // Data set observers are not supported
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * Subclasses build or refill a row's content here; convertView is the view the wrapper already
     * holds, or null.
     */
    public abstract View getView(int position, View convertView);

    private void init() {
        if (!isInEditMode()) {
            // Set the number of columns to be one
            super.setNumColumns(1);

            // This view is its own adapter
            setAdapter(this);
        } else {
            // In the layout editor no adapter is set; the view only shows a translucent white
            // background.
            setBackgroundColor(0x33FFFFFF);
        }
    }
}
