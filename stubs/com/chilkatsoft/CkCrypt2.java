// Stand-in for the com.chilkatsoft library, written for this project from its calls; not the original.
// Licensing is not emulated beyond refusing unlock: UnlockComponent/IsUnlocked return false, the rest works.
package com.chilkatsoft;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import javax.mail.internet.MimeUtility;

/**
 * Encoder only: the crypt algorithm must be "none". Encoding modes "base64" (one line, no
 * breaks) and "quoted-printable" (javax.mail's codec); text is turned into bytes and back with
 * the charset given by put_Charset (UTF-8 when none is set).
 */
public class CkCrypt2 {
	private String _lastError = "";
	private String _algorithm = "none";
	private String _encodingMode = "base64";
	private String _charset = "utf-8";

	public CkCrypt2() {
	}

	/** Licence check: this stand-in holds no key, so every code is refused. */
	public boolean UnlockComponent(String unlockCode) {
		_lastError = "UnlockComponent: the component was not unlocked (no licence available).";
		return false;
	}

	public boolean IsUnlocked() {
		return false;
	}

	public String lastErrorText() {
		return _lastError;
	}

	public void put_CryptAlgorithm(String algorithm) {
		_algorithm = algorithm;
	}

	public void put_EncodingMode(String encodingMode) {
		_encodingMode = encodingMode;
	}

	public void put_Charset(String charset) {
		_charset = charset;
	}

	/** The text's bytes (in the charset) encoded; null on failure. */
	public String encryptStringENC(String text) {
		try {
			checkAlgorithm();
			if (text == null) {
				throw new IllegalArgumentException("no text given");
			}
			return encode(text.getBytes(charset()));
		} catch (Exception e) {
			return fail("encryptStringENC", e);
		}
	}

	/** The bytes encoded; null on failure. */
	public String encryptBytesENC(CkByteData data) {
		try {
			checkAlgorithm();
			if (data == null) {
				throw new IllegalArgumentException("no data given");
			}
			return encode(data.toByteArray());
		} catch (Exception e) {
			return fail("encryptBytesENC", e);
		}
	}

	/** Decodes the text and reads the bytes back in the charset; null on failure. */
	public String decryptStringENC(String encoded) {
		try {
			checkAlgorithm();
			if (encoded == null) {
				throw new IllegalArgumentException("no text given");
			}
			Charset cs = charset();
			byte[] bytes;
			if (isBase64()) {
				bytes = Base64.decode(encoded, Base64.DEFAULT);
			} else {
				// Quoted-printable text is ASCII; any other character is kept as its charset bytes.
				InputStream in = MimeUtility.decode(new ByteArrayInputStream(encoded.getBytes(cs)), "quoted-printable");
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
				bytes = out.toByteArray();
			}
			return new String(bytes, cs);
		} catch (Exception e) {
			return fail("decryptStringENC", e);
		}
	}

	private String encode(byte[] bytes) throws Exception {
		if (isBase64()) {
			return Base64.encodeToString(bytes, Base64.NO_WRAP);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		OutputStream qp = MimeUtility.encode(out, "quoted-printable");
		qp.write(bytes);
		qp.close();
		return new String(out.toByteArray(), "US-ASCII");
	}

	private boolean isBase64() throws Exception {
		if ("base64".equalsIgnoreCase(_encodingMode)) {
			return true;
		}
		if ("quoted-printable".equalsIgnoreCase(_encodingMode)) {
			return false;
		}
		throw new IllegalArgumentException("encoding mode not supported: " + _encodingMode);
	}

	private void checkAlgorithm() {
		if (_algorithm != null && !"none".equalsIgnoreCase(_algorithm)) {
			throw new IllegalArgumentException("crypt algorithm not supported (only \"none\"): " + _algorithm);
		}
	}

	/** The charset set by put_Charset, MIME names mapped to Java ones; UTF-8 when none is set. */
	private Charset charset() {
		if (_charset == null || _charset.trim().length() == 0) {
			return Charset.forName("UTF-8");
		}
		return Charset.forName(MimeUtility.javaCharset(_charset.trim()));
	}

	private String fail(String method, Exception e) {
		_lastError = method + ": " + e;
		return null;
	}
}
