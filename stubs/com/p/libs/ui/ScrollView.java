// Stand-in for the base library com.p.libs (ui package) written for this project from its calls;
// not the original.
package com.p.libs.ui;

import android.content.Context;
import android.util.AttributeSet;

public class ScrollView extends android.widget.ScrollView {
	public ScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
