// Stand-in for the base library com.p.libs written for this project from its calls; not the original.
package com.p.libs;

import android.content.Context;

/**
 * Holds the context of the activity in front and the validation key.
 */
public class AppCore {

	private static volatile Context _activeContext;
	private static volatile String _validationKey;

	/** The context stored last (the activity in front, or the one set by the app). */
	public static Context getActiveContext() {
		return _activeContext;
	}

	/** Stores the active context; the base Activity calls this when it comes to the front. */
	public static void setActiveContext(Context ctx) {
		_activeContext = ctx;
	}

	/** Only keeps the key; nothing is checked or generated here. */
	public static void setValidationKey(String key) {
		_validationKey = key;
	}
}
