// Stand-in for the base library com.p.libs written for this project from its calls; not the original.
package com.p.libs.db;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * A Cursor that also reads columns by name.
 */
public class DatabaseCursor extends CursorWrapper {

	/**
	 * A plain DatabaseCursor passed in is not wrapped twice: its own cursor is taken instead, so
	 * that a subclass such as AfvCursor built on a query result wraps the SQLite cursor directly.
	 */
	public DatabaseCursor(Cursor cursor) {
		super(unwrap(cursor));
	}

	private static Cursor unwrap(Cursor cursor) {
		while (cursor != null && cursor.getClass() == DatabaseCursor.class) {
			cursor = ((DatabaseCursor) cursor).getWrappedCursor();
		}
		return cursor;
	}

	/** The wrapped cursor. */
	public Cursor getCursor() {
		return getWrappedCursor();
	}

	public String getString(String column) {
		return getString(getColumnIndexOrThrow(column));
	}

	public int getInt(String column) {
		return getInt(getColumnIndexOrThrow(column));
	}

	public boolean isNull(String column) {
		return isNull(getColumnIndexOrThrow(column));
	}
}
