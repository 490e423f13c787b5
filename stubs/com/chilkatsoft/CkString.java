// Stand-in for the com.chilkatsoft library, written for this project from its calls; not the original.
package com.chilkatsoft;

/**
 * Mutable text holder used for out-parameters. Never holds null: it starts as "".
 */
public class CkString {
	private String _value = "";

	public CkString() {
	}

	public String getString() {
		return _value;
	}

	public void setString(String value) {
		_value = value == null ? "" : value;
	}

	/** Replaces every literal occurrence of find by repl, in place. */
	public void replaceAll(CkString find, CkString repl) {
		if (find == null || find.getString().length() == 0) {
			return;
		}
		_value = _value.replace(find.getString(), repl == null ? "" : repl.getString());
	}
}
