// Stand-in for the base library com.p.libs written for this project from its calls; not the original.
package com.p.libs;

import java.util.Calendar;

/**
 * Told when the database engine restores the database from a backup.
 */
public interface DatabaseBackupRestoreListener {

	void onDatabaseRestoreStarted();

	void onDatabaseRestoreFinished(Calendar dateTime);

	void onDatabaseRestoreError(String pathOfDataBase);
}
