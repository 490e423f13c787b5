/*
 * An empty subclass that exposes WaitCursor under this package.
 */
package com.fenvario.libs.ui;

import com.p.libs.ui.WaitCursor;

public final class AfvWaitCursor extends WaitCursor {
	
}
