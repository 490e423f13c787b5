/*
 * Wraps an Android Cursor as a DatabaseCursor, adding no behavior.
 */
package com.fenvario.libs;

import android.database.Cursor;

import com.p.libs.db.DatabaseCursor;

public class AfvCursor extends DatabaseCursor{

	public AfvCursor(Cursor cr) {
		super(cr);
	}

}
