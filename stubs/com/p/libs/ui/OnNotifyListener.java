// Stand-in for the base library com.p.libs (ui package) written for this project from its calls;
// not the original.
package com.p.libs.ui;

/**
 * Told when a control has finished loading its data.
 */
public interface OnNotifyListener {
	void onNotify(Object sender);
}
