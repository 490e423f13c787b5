// Stand-in for the base library com.p.libs (database engine) written for this project from its calls;
// not the original. The work is done by android.database.sqlite.SQLiteDatabase.
package com.p.libs.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.p.libs.DatabaseBackupRestoreListener;
import com.p.libs.Log;

import java.io.File;

/**
 * One SQLite database file. Errors of the sql and row methods go to the Log (or android.util.Log when
 * none was given) and give false, -1 or the default value; sqlExec's are thrown to the caller.
 */
public class Database {

	private static final String TAG = "Database";

	private SQLiteDatabase _db;
	private final String _strPath;
	private final boolean _bNewDb;
	private final Log _log;
	/**
	 * Kept only: this stand-in has no backup/restore engine (that engine belongs to the outside
	 * library), so no event is ever raised to it.
	 */
	@SuppressWarnings("unused")
	private final DatabaseBackupRestoreListener _backupRestoreListener;

	/**
	 * Opens or creates the database. A bare name goes to the context's database folder; a name with
	 * '/' is a file path, whose folders are created when missing. Throws if it cannot be opened.
	 * The listener and log may be null.
	 */
	public Database(Context context, String nameOrPath, DatabaseBackupRestoreListener listener, Log log) {
		_backupRestoreListener = listener;
		_log = log;
		File file;
		if (nameOrPath.indexOf('/') < 0) {
			file = context.getDatabasePath(nameOrPath);
		} else {
			file = new File(nameOrPath);
			if (!file.isAbsolute()) {
				// A relative path (e.g. "sys/<name>" before the system folders are set) goes under
				// the context's database folder, not the process's working directory.
				file = new File(context.getDatabasePath("x").getParentFile(), nameOrPath);
			}
		}
		_strPath = file.getAbsolutePath();
		_bNewDb = isMissing(file);
		open();
	}

	/**
	 * Opens the database file at this absolute path. The file (and its folders) is created when
	 * missing, as the system database is on first start (isNewDb() is then true). Throws if the file
	 * cannot be opened, e.g. when it is not a database.
	 */
	public Database(String dbFilePath) {
		_backupRestoreListener = null;
		_log = null;
		File file = new File(dbFilePath);
		_strPath = file.getAbsolutePath();
		_bNewDb = isMissing(file);
		open();
	}

	/** A missing or empty file holds no database yet. */
	private static boolean isMissing(File file) {
		return !file.isFile() || file.length() == 0;
	}

	private void open() {
		File parent = new File(_strPath).getParentFile();
		if (parent != null && !parent.isDirectory()) {
			parent.mkdirs();
		}
		// The error handler keeps a damaged or foreign file instead of deleting it (the platform
		// default); the open then fails and the caller decides what to do with the file.
		_db = SQLiteDatabase.openDatabase(_strPath, null,
			SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY,
			new DatabaseErrorHandler() {
				@Override
				public void onCorruption(SQLiteDatabase dbObj) {
					logError("Database file is damaged or not a database: " + _strPath);
				}
			});
		// Keeps the database in its one file (no -wal/-shm beside it), since the library copies,
		// moves and zips the .db files themselves.
		_db.disableWriteAheadLogging();
	}

	private void checkOpen() {
		if (_db == null || !_db.isOpen()) {
			open();
		}
	}

	private void logError(Throwable e) {
		if (_log != null) {
			_log.error(TAG, e);
		} else {
			android.util.Log.e(TAG, e.getMessage(), e);
		}
	}

	private void logError(String msg) {
		if (_log != null) {
			_log.error(TAG, msg);
		} else {
			android.util.Log.e(TAG, msg);
		}
	}

	/** True if the file did not exist (or was empty) before this object opened it. */
	public boolean isNewDb() {
		return _bNewDb;
	}

	public boolean isConnected() {
		return _db != null && _db.isOpen();
	}

	public String getPath() {
		return _strPath;
	}

	public void close() {
		try {
			if (_db != null && _db.isOpen()) {
				_db.close();
			}
		} catch (Exception e) {
			logError(e);
		}
	}

	public boolean beginTransact() {
		try {
			_db.beginTransaction();
			return true;
		} catch (Exception e) {
			logError(e);
		}
		return false;
	}

	public boolean setTransactSucess() {
		try {
			_db.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			logError(e);
		}
		return false;
	}

	/** Commits if marked successful, else rolls back. */
	public boolean endTransact() {
		try {
			_db.endTransaction();
			return true;
		} catch (Exception e) {
			logError(e);
		}
		return false;
	}

	public boolean inTransact() {
		try {
			return _db != null && _db.isOpen() && _db.inTransaction();
		} catch (Exception e) {
			logError(e);
		}
		return false;
	}

	/** Runs a statement that returns no rows. */
	public boolean sqlRun(String sql) {
		try {
			_db.execSQL(sql);
			return true;
		} catch (Exception e) {
			logError(e);
		}
		return false;
	}

	public DatabaseCursor sqlExec(String sql) {
		return sqlExec(sql, null);
	}

	/** Runs a query; errors are thrown to the caller. */
	public DatabaseCursor sqlExec(String sql, String[] args) {
		return new DatabaseCursor(_db.rawQuery(sql, args));
	}

	/**
	 * How this differed from sqlExec in the outside library is unknown (the callers use both the
	 * same way), so it does the same.
	 */
	public DatabaseCursor sqlExec2(String sql, String[] args) {
		return sqlExec(sql, args);
	}

	/** First column of the first row as text; null when there is no row, the value is NULL or on error. */
	public String sqlGet(String sql) {
		return sqlGet(sql, null, null);
	}

	public String sqlGet(String sql, String def) {
		return sqlGet(sql, null, def);
	}

	/** First column of the first row as text; def when there is no row, the value is NULL or on error. */
	public String sqlGet(String sql, String[] args, String def) {
		return first(sql, args, def, new Column<String>() {
			public String get(Cursor c) {
				return c.getString(0);
			}
		});
	}

	public int sqlGetInt(String sql, int def) {
		return sqlGetInt(sql, null, def);
	}

	/** First column of the first row as int; def when there is no row, the value is NULL or on error. */
	public int sqlGetInt(String sql, String[] args, int def) {
		return first(sql, args, def, new Column<Integer>() {
			public Integer get(Cursor c) {
				return c.getInt(0);
			}
		});
	}

	public double sqlGetDouble(String sql, double def) {
		return sqlGetDouble(sql, null, def);
	}

	/** First column of the first row as double; def when there is no row, the value is NULL or on error. */
	public double sqlGetDouble(String sql, String[] args, double def) {
		return first(sql, args, def, new Column<Double>() {
			public Double get(Cursor c) {
				return c.getDouble(0);
			}
		});
	}

	private interface Column<T> {
		T get(Cursor c);
	}

	private <T> T first(String sql, String[] args, T def, Column<T> column) {
		Cursor c = null;
		try {
			c = _db.rawQuery(sql, args);
			if (c.moveToFirst() && !c.isNull(0)) {
				return column.get(c);
			}
		} catch (Exception e) {
			logError(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return def;
	}

	/** Inserts a row: its row id, or -1. With checkOpen a closed database is reopened first. */
	public long insert(boolean checkOpen, String table, ContentValues values, String nullColumnHack) {
		try {
			if (checkOpen) {
				checkOpen();
			}
			return _db.insertOrThrow(table, nullColumnHack, values);
		} catch (Exception e) {
			logError(e);
		}
		return -1;
	}

	/** Updates rows: their count, or -1 on error. */
	public int update(boolean checkOpen, String table, ContentValues values, String where, String[] whereArgs) {
		try {
			if (checkOpen) {
				checkOpen();
			}
			return _db.update(table, values, where, whereArgs);
		} catch (Exception e) {
			logError(e);
		}
		return -1;
	}

	/** Deletes rows: their count, or -1 on error. */
	public int delete(boolean checkOpen, String table, String where, String[] args) {
		try {
			if (checkOpen) {
				checkOpen();
			}
			return _db.delete(table, where, args);
		} catch (Exception e) {
			logError(e);
		}
		return -1;
	}

	/** Errors are thrown to the caller. */
	@SuppressWarnings("deprecation")
	public DatabaseUtils.InsertHelper newInsertHelper(String table) {
		return new DatabaseUtils.InsertHelper(_db, table);
	}

	/** Errors are thrown to the caller. */
	public SQLiteStatement compileStatement(String sql) {
		return _db.compileStatement(sql);
	}
}
