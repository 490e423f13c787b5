// Stand-in for the base library com.p.libs written for this project from its calls; not the original.
package com.p.libs;

/**
 * Message sink handed to the database engine.
 */
public interface Log {

	void warning(String tag, String message);

	void info(String tag, String message);

	void error(String tag, Throwable exception);

	void error(String tag, String message);
}
