/*
 * Scroll view that never takes touch gestures away from its children. It also skips the one scroll
 * call that comes right after a child asks for focus.
 */
package com.fenvario.libs.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.p.libs.ui.ScrollView;

public class AfvScrollView extends ScrollView {
    public AfvScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false always means child views get every touch event first.
        return false;
    }
    @Override
    public void requestChildFocus(View child, View focused) {
        // Sets the flag so the next scrollTo or scrollBy is skipped and the position stays put
        // when focus moves.
        _bLockScroll = true;
        super.requestChildFocus(child, focused);
    }
    @Override
    public void scrollTo(int x, int y) {
        // Each lock skips only one call; the flag is cleared here, and later scroll calls go
        // through.
        if(!_bLockScroll)
            super.scrollTo (x, y);
        else
            _bLockScroll = false;
    }
    @Override
    public void scrollBy(int x, int y) {
        if(!_bLockScroll)
            super.scrollBy (x, y);
        else
            _bLockScroll = false;
    }
    private boolean _bLockScroll = false;
}
