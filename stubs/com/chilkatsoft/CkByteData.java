// Stand-in for the com.chilkatsoft library, written for this project from its calls; not the original.
package com.chilkatsoft;

import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Growable byte buffer.
 */
public class CkByteData {
	private final ByteArrayOutputStream _data = new ByteArrayOutputStream();

	public CkByteData() {
	}

	public void appendByteArray(byte[] bytes) {
		if (bytes != null) {
			_data.write(bytes, 0, bytes.length);
		}
	}

	/**
	 * The buffer in the given encoding. Only "base64" (one line, no breaks) is supported;
	 * any other name gives null.
	 */
	public String getEncoded(String encoding) {
		if ("base64".equalsIgnoreCase(encoding)) {
			return Base64.encodeToString(_data.toByteArray(), Base64.NO_WRAP);
		}
		return null;
	}

	/** A copy of the buffer (used by the other classes of this package). */
	byte[] toByteArray() {
		return _data.toByteArray();
	}

	void clear() {
		_data.reset();
	}
}
