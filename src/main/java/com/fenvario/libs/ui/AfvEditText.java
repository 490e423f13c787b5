/*
 * An EditText subclass whose constructors pass straight through, except the no-argument one.
 */
package com.fenvario.libs.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.fenvario.libs.AfvSys;
import com.p.libs.ui.EditText;

public class AfvEditText extends EditText {

    public AfvEditText() {
        // Uses the context from AfvSys.getMainContext().
        this(AfvSys.getMainContext());
    }

    public AfvEditText(Context context) {
        super(context);
    }

    public AfvEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AfvEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
