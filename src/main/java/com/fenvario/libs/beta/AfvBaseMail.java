/*
 * Imports e-mail messages from .eml files in a folder using the Chilkat CkMailMan it extends, and
 * holds mail server and folder settings for subclasses. The static block loads the Chilkat native
 * library before any instance exists, and the constructor unlocks the component, logging rather
 * than throwing when that fails. importarMensagensEML lists the .eml files and loads each one. It
 * copies sender, recipients, subject and date, inlines related items into the HTML body,
 * Base64-encodes both bodies through AfvCrypt, and saves attachments, falling back to an "Attach:
 * " line in the raw file when none were saved. Folder getters resolve unset or missing folders to
 * external storage or the root.
 */
package com.fenvario.libs.beta;

import android.os.Environment;

import com.fenvario.libs.AfvSys;
import com.fenvario.libs.stringutils.StringUtils;
import com.chilkatsoft.CkByteData;
import com.chilkatsoft.CkEmail;
import com.chilkatsoft.CkMailMan;
import com.chilkatsoft.CkString;
import com.chilkatsoft.SYSTEMTIME;
import com.chilkatsoft.chilkatJNI;

import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Scanner;
import java.util.regex.Pattern;

/**
 * Classe super usada para enviar emails via Chilkat
 */
class AfvBaseMail extends CkMailMan {
	/**
	 * Connection settings. Within this class they are only stored by the constructor or setters
	 * and returned by the accessors.
	 */
	private String _strServerHost = "";
	private int _iServerPort;
	private boolean _bDeleteOnDisconect;
	private boolean _bOnlyGenerateEMLFiles;
	private boolean _bDebug;
	private boolean _isPopSsl;
	private boolean _isPopTLS;
	private boolean _isSmtpStartTLS;
	private boolean _isSmtpSsl;
	private boolean _isSmtpAuthMethod;
	private String _strEmailDestinoCxMaster = "";
	/**
	 * The folder fields hold "" instead of null because the setters normalise null. isFolder then
	 * reports "" as missing, so the getters fall back to a default folder.
	 */
	private String _strFolderForSaveEML = "";
	private String _strFolderForSaveAttachment = "";
	private String _strFolderForSaveEmlCxMaster = "";
	static {
		// Runs once when the class is loaded, so the native library is in place before the
		// CkMailMan constructor or any native method is reached.
		chilkatJNI.load();
	}
	public final static String EML_EXTENSION = ".eml";
	/**
	 * Marks the line in a raw .eml file that lists attachment names separated by ';'.
	 * onExtractAnexosFileNamesSyncCli uses it.
	 */
	public final static Pattern EML_SYNCCLI_ATTACH = Pattern.compile("Attach: ");
	/**
	 * Loop bounds are written as index <= count - UM, which is the same as index < count. With
	 * count 0 the test is 0 <= -1, so the loop body never runs.
	 */
	public final static int UM = 1;

	/**
	 * @param strServerHost
	 *            - Servidor
	 * @param iServerPort
	 *            - Porta da conexão TCP/IP
	 * @throws Exception
	 */
	public AfvBaseMail(String strServerHost, int iServerPort) throws Exception {
		// A null host is stored as "", so getServerHost never returns null.
		this._strServerHost = strServerHost == null ? "" : strServerHost;
		this._iServerPort = iServerPort;
		// Unlock failures are caught and logged inside init, so the constructor completes even
		// when the component stays locked.
		init();
	}

	public final void setPopSsl(boolean isPopSsl) {
		this._isPopSsl = isPopSsl;
	}

	public final void setPopTLS(boolean isPopTLS) {
		this._isPopTLS = isPopTLS;
	}

	public final void setSmtpStartTLS(boolean isSmtpStartTLS) {
		this._isSmtpStartTLS = isSmtpStartTLS;
	}

	public final void setSmtpSsl(boolean isSmtpSsl) {
		this._isSmtpSsl = isSmtpSsl;
	}

	public final void setSmtpAuthMethod(boolean isSmtpAuthMethod) {
		this._isSmtpAuthMethod = isSmtpAuthMethod;
	}

	public final void setDebug(boolean bDebug) {
		this._bDebug = bDebug;
	}

	public final void setDeleteOnDisconect(boolean bDeleteOnDisconect) {
		this._bDeleteOnDisconect = bDeleteOnDisconect;
	}

	public final void setFolderForSaveEml(String strDirForSaveEml) {
		this._strFolderForSaveEML = strDirForSaveEml == null ? "" : strDirForSaveEml;
	}

	public final void setFolderForSaveAttachment(String strDirForSaveAttachment) {
		this._strFolderForSaveAttachment = strDirForSaveAttachment == null ? "" : strDirForSaveAttachment;
	}

	public final void setFolderForSaveEmlCxMaster(String strDirForSaveCxMaster) {
		this._strFolderForSaveEmlCxMaster = strDirForSaveCxMaster == null ? "" : strDirForSaveCxMaster;
	}

	public final void setEmailDestineBoxMaster(String strEmailDestinoCxMaster) {
		this._strEmailDestinoCxMaster = strEmailDestinoCxMaster == null ? "" : strEmailDestinoCxMaster;
	}

	public final void setOnlyGenerateEMLFiles(boolean bOnlyGenerateEMLFiles) {
		this._bOnlyGenerateEMLFiles = bOnlyGenerateEMLFiles;
	}

	public final String getServerHost() {
		return _strServerHost;
	}

	public final int getServerPort() {
		return _iServerPort;
	}

	public final boolean isPopSsl() {
		return _isPopSsl;
	}

	public final boolean isPopTLS() {
		return _isPopTLS;
	}

	public final boolean isSmtpStartTLS() {
		return _isSmtpStartTLS;
	}

	public final boolean isSmtpSsl() {
		return _isSmtpSsl;
	}

	public final boolean isSmtpAuthMethod() {
		return _isSmtpAuthMethod;
	}

	public final boolean isDebug() {
		return _bDebug;
	}

	public final boolean isOnlyGenerateEMLFiles() {
		return _bOnlyGenerateEMLFiles;
	}

	public final boolean isDeleteOnDisconect() {
		return _bDeleteOnDisconect;
	}

	protected final String getEmailDestinoBoxMaster() {
		return _strEmailDestinoCxMaster;
	}

	/**
	 * Resolves the .eml folder. The configured folder is used only if it exists and is a
	 * directory. Otherwise the external storage root is used when the storage state is
	 * MEDIA_MOUNTED, and "/" is used as the last choice.
	 */
	protected final String getFolderForSaveEml() {
		return isFolder(_strFolderForSaveEML) ? _strFolderForSaveEML
				: Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? Environment
						.getExternalStorageDirectory().getAbsolutePath() : "/";
	}

	/**
	 * Falls back to getFolderSaveAttachment, which goes through the same chain: configured
	 * attachment folder, then external storage, then "/".
	 */
	protected final String getFolderSaveEmlBoxMaster() {
		return isFolder(_strFolderForSaveEmlCxMaster) ? _strFolderForSaveEmlCxMaster : getFolderSaveAttachment();
	}

	protected final String getFolderSaveAttachment() {
		return isFolder(_strFolderForSaveAttachment) ? _strFolderForSaveAttachment
				: Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? Environment
						.getExternalStorageDirectory().getAbsolutePath() : "/";
	}

	/**
	 * Builds a name of the form popEml<current millis>.eml inside getFolderForSaveEml(). Two calls
	 * within the same millisecond give the same path.
	 */
	protected final String getNomeArquivoEmlTemporario() {
		return new File(getFolderForSaveEml(), String.format("popEml%d.eml", System.currentTimeMillis())).getPath();
	}

	/**
	 * SYSTEMTIME months run from 1 and Calendar months from 0, hence the - 1. For example, wMonth
	 * 3 becomes Calendar.MARCH (2). A null argument returns the current time. Milliseconds are
	 * never set here, so they keep the value from the moment the calendar was created.
	 */
	protected final Calendar convertSYSTEMTIMEtoCalendar(SYSTEMTIME stDataEmail) {
		Calendar dtCalcEmail = new GregorianCalendar();
		try {
			if (stDataEmail != null) {
				dtCalcEmail.set(stDataEmail.getWYear(), stDataEmail.getWMonth() - 1, stDataEmail.getWDay(),
						stDataEmail.getWHour(), stDataEmail.getWMinute(), stDataEmail.getWSecond());
			}
		} catch (Exception e) {
			AfvSys.addLog(e);
		}
		return dtCalcEmail;
	}

	/**
	 * Reverse of convertSYSTEMTIMEtoCalendar. MONTH gets + 1 (Calendar.JANUARY 0 becomes 1) and
	 * milliseconds are copied as well. For null input the new SYSTEMTIME is returned without any
	 * field set here.
	 */
	protected final SYSTEMTIME convertEmailToSYSTEMTIME(Calendar calendarDtEmail) {
		SYSTEMTIME stDataEmail = new SYSTEMTIME();
		try {
			if (calendarDtEmail != null) {
				stDataEmail.setWDay(calendarDtEmail.get(Calendar.DAY_OF_MONTH));
				stDataEmail.setWMonth(calendarDtEmail.get(Calendar.MONTH) + 1);
				stDataEmail.setWYear(calendarDtEmail.get(Calendar.YEAR));
				stDataEmail.setWHour(calendarDtEmail.get(Calendar.HOUR_OF_DAY));
				stDataEmail.setWMinute(calendarDtEmail.get(Calendar.MINUTE));
				stDataEmail.setWSecond(calendarDtEmail.get(Calendar.SECOND));
				stDataEmail.setWMilliseconds(calendarDtEmail.get(Calendar.MILLISECOND));
			}
		} catch (Exception e) {
			AfvSys.addLog(e);
		}
		return stDataEmail;
	}

	/**
	 * Calls UnlockComponent first and then checks IsUnlocked. Each failure throws into the local
	 * catch, which only logs, so callers are never told about the failure.
	 */
	private final void init() throws Exception {
		try {
			if (!super.UnlockComponent("YOUR_CHILKAT_MAIL_UNLOCK_CODE")) {
				throw new Exception("Componente não pode ser Inicializado!");
			}
			if (!super.IsUnlocked()) {
				throw new Exception("Componente Bloqueado!");
			}
		} catch (Exception e) {
			onSalveLastError(e);
		}
	}

	/**
	 * Logs the Java exception and then the inherited lastErrorText, which carries the Chilkat-side
	 * detail of the failed call.
	 */
	private void onSalveLastError(Exception ex) {
		try {
			AfvSys.addLog(ex);
			AfvSys.addLog(super.lastErrorText());
		} catch (Exception e) {
			AfvSys.addLog(e);
		}
	}

	/**
	 * new File("") does not exist, so the "" stored by the setters counts as no folder.
	 */
	private final boolean isFolder(String strFolder) {
		File folder = new File(strFolder);
		if (folder != null && folder.exists() && folder.isDirectory()) {
			return true;
		}
		return false;
	}

	/**
	 * Matches only the all-lowercase or all-uppercase form of the extension. With ".eml", "a.eml"
	 * and "A.EML" match but "a.Eml" does not. listFiles returns null when dirName is missing or is
	 * not a directory.
	 */
	public File[] fileFinder(String dirName, final String extension) {
		File dir = new File(dirName);
		return dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				if (filename.endsWith(extension.toLowerCase()) || filename.endsWith(extension.toUpperCase())) {
					return true;
				} else {
					return false;
				}
			}
		});
	}

	/**
	 * Saves every attachment into folderToSaveAttachments. A path (folder + separator + attachment
	 * filename) is recorded only when SaveAttachedFile succeeds. Returns null if an exception is
	 * caught.
	 */
	private ArrayList<String> onSalvarAnexosOnCkEmail(File file, CkEmail email, String emailRemetente,
			String folderToSaveAttachments) {
		try {
			ArrayList<String> anexosNome = new ArrayList<String>();
			if (email != null) {
				final int iNumeroDeAnexos = email.get_NumAttachments();
				for (int attachIndex = 0; attachIndex <= iNumeroDeAnexos - UM; attachIndex++) {
					if (email.SaveAttachedFile(attachIndex, folderToSaveAttachments)) {
						anexosNome.add(new StringBuilder(folderToSaveAttachments)
								.append(File.separator + email.getAttachmentFilename(attachIndex)).toString());
					}
				}
			}
			// When nothing was saved, including when email is null or has no attachments, the
			// names come from the raw file's "Attach: " line instead.
			return anexosNome.size() == 0 ? onExtractAnexosFileNamesSyncCli(file, folderToSaveAttachments) : anexosNome;
		} catch (Exception e) {
			AfvSys.addLog(e);
		}
		return null;
	}

	/**
	 * Scans the whole file (horizon 0 means no limit) for the first "Attach: " and splits the rest
	 * of that line on ';'. Empty entries are skipped. For example, "Attach: a.pdf;b.png" gives
	 * folder/a.pdf and folder/b.png. The listed files are not checked for existence. An empty list
	 * means the file is missing or has no such line.
	 */
	private ArrayList<String> onExtractAnexosFileNamesSyncCli(File file, String folderToSaveAttachments) {
		try {
			ArrayList<String> anexosNome = new ArrayList<String>();
			if (file != null && file.exists()) {
				FileReader fr = null;
				Scanner in = null;
				try {
					fr = new FileReader(file);
					in = new Scanner(fr);
					if (in.findWithinHorizon(EML_SYNCCLI_ATTACH, 0) != null && in.hasNext()) {
						Scanner scannerString = new Scanner(in.nextLine());
						if (scannerString != null) {
							scannerString.useDelimiter(";");
							while (scannerString.hasNext()) {
								String nameFile = scannerString.next();
								if (nameFile != null && nameFile.length() > 0) {
									anexosNome.add(new StringBuilder(folderToSaveAttachments).append(File.separator)
											.append(nameFile).toString());
								}
							}
							try {
								if (scannerString != null) {
									scannerString.close();
								}
							} catch (Exception e) {
							}
						}
					}
				} catch (IOException ioe) {
					// An unreadable file ends here, and the method still returns the list gathered
					// so far, which may be empty.
					ioe.printStackTrace();
				} finally {
					try {
						if (fr != null) {
							fr.close();
						}
					} catch (Exception e) {
					}
					try {
						if (in != null) {
							in.close();
						}
					} catch (Exception e) {
					}
				}
			}
			return anexosNome;
		} catch (Exception e) {
			AfvSys.addLog(e);
		}
		return null;
	}

	/**
	 * Returns true as soon as text contains any one of chars, and false when chars is null or none
	 * is found.
	 */
	private boolean isUsingSpecialChars(String text, char... chars) {
		if (chars != null) {
			for (char c : chars) {
				if (StringUtils.contains(text, c)) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Returns one AfvEmailObject per .eml file that loads. Files that fail are logged and skipped,
	 * and the returned list is never null.
	 */
	public ArrayList<AfvEmailObject> importarMensagensEML(String folderToImportEmlsFiles,
			String folderForSaveAttachments, boolean decodeQuotePrintable, boolean saveBackupEML) {
		ArrayList<AfvEmailObject> arrayEmls = new ArrayList<AfvEmailObject>();
		try {
			// A missing folder makes files null, and the method returns an empty list.
			File files[] = fileFinder(folderToImportEmlsFiles, EML_EXTENSION);
			if (files != null) {
				// Counts only messages that were added, so the ids run 0..n-1 in list order.
				int iCount = 0;
				for (File file : files) {
					try {
						// A file that LoadEml cannot parse gives null. It is neither counted nor
						// deleted.
						CkEmail email = super.LoadEml(file.getAbsolutePath());
						if (email != null) {
							CkString charSetEmail = new CkString();
							CkString nomeRemetente = new CkString();
							CkString emailRemetente = new CkString();
							CkString assuntoEmail = new CkString();
							CkString corpoHtml = new CkString();
							CkString corpoPlainText = new CkString();
							SYSTEMTIME dataEmail = new SYSTEMTIME();
							ArrayList<AfvEmailObject.DadosUsuario> destinatarioEmail = new ArrayList<AfvEmailObject.DadosUsuario>();
							ArrayList<AfvEmailObject.DadosUsuario> copiaParaEmail = new ArrayList<AfvEmailObject.DadosUsuario>();
							email.get_FromName(nomeRemetente);
							email.get_FromAddress(emailRemetente);
							email.get_Subject(assuntoEmail);
							email.get_LocalDate(dataEmail);
							email.get_Charset(charSetEmail);
							if (email.HasHtmlBody()) {
								email.GetHtmlBody(corpoHtml);
							}
							if (email.HasPlainTextBody()) {
								email.GetPlainTextBody(corpoPlainText);
							}
							final int numTo = email.get_NumTo();
							if (numTo > 0) {
								for (int toIndex = 0; toIndex <= numTo - UM; toIndex++) {
									destinatarioEmail.add(new AfvEmailObject.DadosUsuario(email.getToName(toIndex), email
											.getToAddr(toIndex)));
								}
							}
							final int numCC = email.get_NumCC();
							if (numCC > 0) {
								for (int ccIndex = 0; ccIndex <= numCC - UM; ccIndex++) {
									copiaParaEmail.add(new AfvEmailObject.DadosUsuario(email.getCcName(ccIndex), email
											.getCcAddr(ccIndex)));
								}
							}
							// Substitui as referencias "cid:" do HTML pelo conteudo embutido em base64
							for (int relatedIndex = 0; relatedIndex <= email.get_NumRelatedItems() - UM; relatedIndex++) {
								// For example, content ID img1 with type image/png turns
								// "cid:img1" in the HTML into "data:image/png;base64,<encoded
								// bytes>". Only the HTML body is changed, and an item whose data
								// cannot be read is left as a cid: reference.
								CkByteData ckByteData = new CkByteData();
								if (email.GetRelatedData(relatedIndex, ckByteData)) {
									CkString conteudoAntigo = new CkString();
									conteudoAntigo.setString(new StringBuilder("cid:").append(
											email.getRelatedContentID(relatedIndex)).toString());
									CkString conteudoNovo = new CkString();
									conteudoNovo.setString(new StringBuilder("data:")
											.append(email.getRelatedContentType(relatedIndex)).append(";base64,")
											.append(ckByteData.getEncoded("base64")).toString());
									corpoHtml.replaceAll(conteudoAntigo, conteudoNovo);
								}
							}
							String corpoHTML = null;
							String corpoTextoPuro = null;
							// First decodes with the message's own charset. If the result contains
							// any of the listed characters, that charset is treated as wrong and
							// the raw body is decoded again as utf-8. The HTML body and the
							// plain-text body are handled separately.
							if (decodeQuotePrintable) {
								String corpoHTMLTemp = AfvCrypt.onQuotedPrintableDecode(corpoHtml.getString(),
										charSetEmail.getString());
								if (isUsingSpecialChars(corpoHTMLTemp, '£', '€', 'â', '¡', '§', '©', '³', '¢', 'µ')) {
									corpoHTMLTemp = AfvCrypt
											.onQuotedPrintableDecode(corpoHtml.getString(), "utf-8");
								}
								String corpoTextoPuroTemp = AfvCrypt.onQuotedPrintableDecode(
										corpoPlainText.getString(), charSetEmail.getString());
								if (isUsingSpecialChars(corpoTextoPuroTemp, '£', '€', 'â', '¡', '§', '©', '³', '¢', 'µ')) {
									corpoTextoPuroTemp = AfvCrypt.onQuotedPrintableDecode(corpoPlainText.getString(),
											"utf-8");
								}
								// Both bodies are stored Base64-encoded whether or not decoding
								// was requested, so readers of AfvEmailObject must decode them.
								corpoHTML = AfvCrypt.onEncodeStringBase64(corpoHTMLTemp);
								corpoTextoPuro = AfvCrypt.onEncodeStringBase64(corpoTextoPuroTemp);
							} else {
								corpoHTML = AfvCrypt.onEncodeStringBase64(corpoHtml.getString());
								corpoTextoPuro = AfvCrypt.onEncodeStringBase64(corpoPlainText.getString());
							}
							// Attachments are written to disk while this object is built. The
							// attachment list can be null if saving threw.
							arrayEmls.add(new AfvEmailObject(iCount, new AfvEmailObject.DadosUsuario(nomeRemetente.getString(),
									emailRemetente.getString()), destinatarioEmail, copiaParaEmail,
									assuntoEmail.getString(), convertSYSTEMTIMEtoCalendar(dataEmail), corpoHTML,
									corpoTextoPuro, onSalvarAnexosOnCkEmail(file, email, emailRemetente.getString(),
											folderForSaveAttachments)));
							++iCount;
							// The .eml file is removed only after its object was added. If delete
							// fails, deleteOnExit retries when the JVM exits, and a file whose
							// processing threw is kept.
							if (!saveBackupEML) {
								if (!file.delete()) {
									file.deleteOnExit();
								}
							}
						}
					} catch (Exception ex) {
						// The error is confined to this file, so the loop continues with the next
						// one.
						AfvSys.addLog(ex);
					}
				}
			}
		} catch (Exception ex) {
			AfvSys.addLog(ex);
		}
		return arrayEmls;
	}
}
