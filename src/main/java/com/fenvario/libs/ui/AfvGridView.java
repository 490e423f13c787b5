/*
 * A GridView that keeps its own copy of the spacing values passed to its setters, so its getters
 * return the last values set.
 */
package com.fenvario.libs.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class AfvGridView extends GridView {

    /**
     * Both fields stay 0 until the matching setter runs, and each setter stores the value before
     * passing it on to GridView.
     */
    private int _horizontalSpacing;
    private int _verticalSpacing;

    public AfvGridView(Context context) {
        super(context);
    }

    public AfvGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AfvGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setHorizontalSpacing(int horizontalSpacing) {
        _horizontalSpacing = horizontalSpacing;
        super.setHorizontalSpacing(horizontalSpacing);
    }

    @Override
    public void setVerticalSpacing(int verticalSpacing) {
        _verticalSpacing = verticalSpacing;
        super.setVerticalSpacing(verticalSpacing);
    }

    public int getHorizontalSpacing() {
        return _horizontalSpacing;
    }

    public int getVerticalSpacing() {
        return _verticalSpacing;
    }
}
