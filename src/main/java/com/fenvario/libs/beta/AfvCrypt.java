package com.fenvario.libs.beta;

import com.fenvario.libs.AfvSys;
import com.chilkatsoft.CkByteData;
import com.chilkatsoft.CkCrypt2;
import com.chilkatsoft.chilkatJNI;

/**
 * Componente de codificação simplificado sobre o CkCrypt2 do Chilkat,
 * usado somente para Base64 e quoted-printable
 */
public class AfvCrypt {
	CkCrypt2 _crypt;
	static {
		chilkatJNI.load();
	}

	/**
	 * Inicializa as configuracoes necessarias do crypt
	 */
	public AfvCrypt() {
		inicializarComponente();
	}

	private void inicializarComponente() {
		try {
			if (_crypt == null) {
				_crypt = new CkCrypt2();
			}
			if (!_crypt.UnlockComponent("YOUR_CHILKAT_CRYPT_UNLOCK_CODE")) {
				throw new Exception("Componente não pode ser Inicializado!");
			}
			if (!_crypt.IsUnlocked()) {
				throw new Exception("Componente Bloqueado!");
			}
		} catch (Exception e) {
			onSalveLastError(e);
		}
	}

	private void onSalveLastError(Exception ex) {
		try {
			AfvSys.addLog(ex);
			AfvSys.addLog(_crypt.lastErrorText());
		} catch (Exception e) {
			AfvSys.addLog(e);
		}
	}

	private CkByteData getByteArrayToCkByteArray(byte[] byteArray) {
		try {
			CkByteData biteData = new CkByteData();
			biteData.appendByteArray(byteArray);
			return biteData;
		} catch (Exception e) {
			onSalveLastError(e);
		}
		return null;
	}

	private String encodeStringBase64(String string) {
		try {
			if (_crypt == null) {
				return string;
			}
			_crypt.put_CryptAlgorithm("none");
			_crypt.put_EncodingMode("base64");
			_crypt.put_Charset("utf-8");
			string = _crypt.encryptStringENC(string);
		} catch (Exception e) {
			onSalveLastError(e);
		}
		return string;
	}

	private String encodeStringBase64(byte[] byteArray) {
		try {
			if (_crypt == null) {
				return null;
			}
			_crypt.put_CryptAlgorithm("none");
			_crypt.put_EncodingMode("base64");
			_crypt.put_Charset("utf-8");
			return _crypt.encryptBytesENC(getByteArrayToCkByteArray(byteArray));
		} catch (Exception e) {
			onSalveLastError(e);
		}
		return null;
	}

	private String decodeStringBase64(String string) {
		try {
			if (_crypt == null) {
				return string;
			}
			_crypt.put_CryptAlgorithm("none");
			_crypt.put_EncodingMode("base64");
			_crypt.put_Charset("utf-8");
			string = _crypt.decryptStringENC(string);
		} catch (Exception e) {
			onSalveLastError(e);
		}
		return string;
	}

	private String quotedPrintableDecode(String text, String charSet) {
		try {
			if (_crypt == null) {
				return null;
			}
			_crypt.put_CryptAlgorithm("none");
			_crypt.put_EncodingMode("quoted-printable");
			_crypt.put_Charset(charSet);
			return _crypt.decryptStringENC(text);
		} catch (Exception e) {
			onSalveLastError(e);
		}
		return null;
	}

	/**
	 * Codifica uma String em Base64
	 * 
	 * @param text
	 * @return String codificada
	 * @throws Exception
	 */
	public static String onEncodeStringBase64(String text) throws Exception {
		try {
			return new AfvCrypt().encodeStringBase64(text);
		} catch (Exception e) {
			AfvSys.addLog(e);
		}
		return null;
	}

	/**
	 * Codifica uma ByteArray em Base64
	 * 
	 * @param byteArray
	 * @return String codificada
	 */
	public static String onEncodeStringBase64(byte[] byteArray) {
		try {
			return new AfvCrypt().encodeStringBase64(byteArray);
		} catch (Exception e) {
			AfvSys.addLog(e);
		}
		return null;
	}

	/**
	 * Decodifica uma String de Base64 para Normal
	 * 
	 * @param text
	 * @return String decodificada
	 * @throws Exception
	 */
	public static String onDecodeStringBase64(String text) throws Exception {
		try {
			return new AfvCrypt().decodeStringBase64(text);
		} catch (Exception e) {
			AfvSys.addLog(e);
		}
		return null;
	}

	/**
	 * Decodifica uma String codificada no padrão QuotePrintable/MIME
	 * 
	 * @param text
	 * @param charSet
	 *            inicial do texto
	 * @return String decodificada
	 */
	public static String onQuotedPrintableDecode(String text, String charSet) {
		try {
			return new AfvCrypt().quotedPrintableDecode(text, charSet);
		} catch (Exception e) {
			AfvSys.addLog(e);
		}
		return null;
	}
}
