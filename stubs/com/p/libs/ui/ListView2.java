// Stand-in for the base library com.p.libs (ui package) written for this project from its calls;
// not the original.
package com.p.libs.ui;

import android.content.Context;
import android.util.AttributeSet;

public class ListView2 extends android.widget.ListView {
	public ListView2(Context context) {
		super(context);
	}

	public ListView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
