// Stand-in for the base library com.p.libs (ui package) written for this project from its calls;
// not the original.
package com.p.libs.ui;

import android.content.Context;
import android.util.AttributeSet;

public class EditText extends android.widget.EditText {
	public EditText(Context context) {
		super(context);
	}

	public EditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
