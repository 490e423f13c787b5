/*
 * Runs one round of data exchange between the device and a server, and reports each step in a
 * status box. It first reads the phone-configuration table to see which transport is configured:
 * SyncCli, FTP or POP/SMTP. If exactly one is configured, it skips the chooser view and opens the
 * form view for that transport. The Start button exports texts, builds a configuration from the
 * selected row and hands off work. SyncCli runs as a separate library process and reports back
 * through onActivityResult. FTP and POP/SMTP run on a worker thread that calls main. Worker
 * threads reach the views only by posting codes to _hMessages, and they share _iCommType,
 * _bImportText and the export and connection flags with the UI thread. After the transfer the
 * activity either finishes or restarts the system, sometimes only after the day password is
 * entered. Subclasses supply exporting, marking, directories and restarting through the abstract
 * hooks.
 */
package com.fenvario.libs.ui;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.text.InputType;
import android.text.format.Formatter;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.LayoutAnimationController;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import br.com.i2.synccli.biblioteca.SynccliBiblioteca;
import br.com.i2.synccli.biblioteca.SynccliConfiguracao;

import com.fenvario.libs.AfvDta;
import com.fenvario.libs.AfvPopSmtpMgr;
import com.fenvario.libs.AfvSmtpSender;
import com.fenvario.libs.AfvSys;
import com.fenvario.libs.AfvUtil;
import com.fenvario.libs.stringutils.ArrayUtils;
import com.fenvario.libs.stringutils.StringUtils;
import com.p.libs.FileSystem;
import com.p.libs.FtpMgr;
import com.p.libs.Util;
import com.p.libs.db.DatabaseCursor;
import com.p.libs.ui.AlertDialogBuilder;
import com.p.libs.ui.Spinner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.mail.event.ConnectionEvent;
import javax.mail.event.FolderEvent;
import javax.mail.event.MessageCountEvent;
import javax.mail.event.StoreEvent;
import javax.mail.event.TransportEvent;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.net.ftp.FTPFile;

public abstract class AfvComunicationActivity extends AfvCommActivity {
	/**
	 * SyncCli return codes at or above this value count as a failed transfer, and codes below it
	 * as a completed one. checkSynccliReturn also uses this value as the code when the result
	 * Intent is null.
	 */
	public static final int CODIGO_ERRO_SYNCCLI = 19;

	/**
	 * onActivityResult only reacts to results that carry this request code.
	 */
	private static final int SYNCCLI_REQUEST_CODE = 666;

	// Tipos de comunicação (combináveis como flags em getCommType)
	private static final class CommType {
		/**
		 * The values are single bits, so getCommType can OR together the types found across rows.
		 * A combination such as 3 (SyncCli plus FTP) matches no case in afirmarComunicacaoPadrao.
		 */
		static final int NOT_IDENTIFIED = 0;
		static final int SynCli = 1;
		static final int FTP = 2;
		static final int POP_SMTP = 4;
	}

	// Códigos das mensagens tratadas por _hMessages
	private static final class AfvMessagesType {
		/**
		 * Codes 0 to 5 drive view updates on the main thread. The progress codes below use distant
		 * values, so both kinds can be dispatched on msg.what in the same handler.
		 */
		static final int ADD_MESSAGE = 0;
		static final int CLEAR_MESSAGES = 1;
		static final int ENABLE_CONTROLS = 2;
		static final int POST_FINISH = 3;
		static final int POST_REINICIAR_SISTEMA = 4;
		static final int CONNECTIVITY = 5;
		/**
		 * In the OPEN_* progress messages, arg1 carries the total transfer size and arg2 the
		 * amount already transferred, as setStatusProgressBar reads them. FILE_SIZE_TRANSFER is
		 * never sent as a message; its string form is only a ContentValues key.
		 */
		static final int OPEN_PROGRESS_DIALOG_DOWNLOAD = 28688;
		static final int OPEN_PROGRESS_DIALOG_UPLOAD = 28693;
		static final int CLOSE_PROGRESS_DIALOG = 28704;
		static final int FILE_SIZE_TRANSFER = 28709;
	}

	/**
	 * Created lazily by getViewSwitcher. loadControls adds the chooser as child 0 and the
	 * communication form as child 1.
	 */
	private ViewSwitcher _vsViews = null;
	private Button _btnSynccli = null;
	private Button _btnFtp = null;
	private Button _btnPopSmtp = null;
	private EditText _edtStatus = null;
	private AfvSpinner _spnPhoneNumbers = null;
	private View _btnStart = null;
	private View _btnCancel = null;
	private CheckBox _cbxCheckBox = null;
	/**
	 * Holds one CommType flag, set by onClick from the chosen button. onStartComm, main and the
	 * SMTP listener read it, the listener from the worker thread.
	 */
	private int _iCommType = 0;
	/**
	 * Lets the default-type check run on the first resume only, even though onPostResume runs on
	 * every resume, including the return from SyncCli.
	 */
	private boolean _bAlreadyStarted = false;
	/**
	 * Set to false while a transfer runs. It then blocks the Start and Cancel clicks and the back
	 * button.
	 */
	private boolean _bEnableBackPressed = true;
	/**
	 * When true, the worker thread in onStartComm moves on to the next Configuration after a
	 * failure instead of stopping.
	 */
	private boolean _bTryAnotherFtpCftOnFailure = false;
	private ProgressDialog _pbdlg = null;
	/**
	 * Set to true when files or e-mails were received. postReiniciarSistema uses it to choose
	 * between plain close and restart, and executeNextOperations uses it to choose its branch. It
	 * is written from the worker thread and read on the main thread.
	 */
	private boolean _bImportText = false;
	/**
	 * Tells onBackPressed whether a non-cancelable activity may close without asking for the day
	 * password.
	 */
	private boolean _bConnectionPerformed = false;
	private boolean _isExporteFilesStatus = false;
	private boolean _bDebugPopSmtp = false;
	/**
	 * Stops the connectivity-polling thread in verificarConectividade at its next one-second
	 * check.
	 */
	private boolean _isCloseActivity = false;
	/**
	 * FIFO queue of outgoing mails. makeSmtpMessages refills it before each POP/SMTP transaction,
	 * and getNextMessage consumes it from the front.
	 */
	private final ArrayList<AfvSmtpSender.AfvSmtpMessage> _smtpMessages = new ArrayList<AfvSmtpSender.AfvSmtpMessage>();

	/**
	 * The content view is the still-empty ViewSwitcher. loadControls must run before any click,
	 * because onClick uses the buttons and the spinner that it creates.
	 */
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getViewSwitcher(), new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// One progress dialog is created here and reused for every transfer. openProgressBarDialog
		// only configures it while it is hidden.
		_pbdlg = new ProgressDialog(this);
	}

	private ViewSwitcher getViewSwitcher() {
		if (_vsViews == null)
			_vsViews = new ViewSwitcher(this);

		return _vsViews;
	}

	@Override
	protected void onPostResume() {
		// Only the first resume triggers the automatic type selection. Later resumes, such as the
		// return from SyncCli, skip it.
		if (!_bAlreadyStarted) {
			_bAlreadyStarted = true;
			afirmarComunicacaoPadrao();
		}

		super.onPostResume();
	}

	/**
	 * createView1 and createView2 assign the button, spinner and checkbox fields. The listeners
	 * can only be attached after both addView calls.
	 */
	public final void loadControls() {
		ViewSwitcher vsViews = getViewSwitcher();
		vsViews.addView(createView1(), ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		vsViews.addView(createView2(), ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		vsViews.setInAnimation(this, android.R.anim.fade_in);
		vsViews.setOutAnimation(this, android.R.anim.fade_out);

		_spnPhoneNumbers.setOnSelChangedListener(this);
		_btnSynccli.setOnClickListener(this);
		_btnFtp.setOnClickListener(this);
		_btnPopSmtp.setOnClickListener(this);
		_btnStart.setOnClickListener(this);
		_btnCancel.setOnClickListener(this);
		_cbxCheckBox.setOnCheckedChangeListener(this);

		_edtStatus.setText("Parado.");
	}

	public void loadData() {
	}

	/**
	 * Chooser buttons set _iCommType, show the form and reload the spinner. Start and Cancel are
	 * ignored while a transfer has disabled them through _bEnableBackPressed.
	 */
	@Override
	public final void onClick(View v) {

		if (v == _btnSynccli)
			_iCommType = CommType.SynCli;
		else if (v == _btnFtp)
			_iCommType = CommType.FTP;
		else if (v == _btnPopSmtp)
			_iCommType = CommType.POP_SMTP;
		else if (v == _btnStart && isEnableOnBackPressed())
			onStartComm();
		else if (v == _btnCancel && isEnableOnBackPressed())
			onBackPressed();

		// Every view other than Start and Cancel takes this path, including the simulated clicks
		// from afirmarComunicacaoPadrao.
		if (v != _btnStart && v != _btnCancel) {

			showNextViewInViewSwitcher();
			loadConfigurations();

			// Auto-start applies when the Intent asks for it (INICIAR_COMUNICACAO) and exactly one
			// configuration is listed. The idle handler returns true and stays registered on each
			// idle pass until Start becomes enabled, which happens after verificarConectividade
			// finds a connection. It then clicks Start, and because performClick returns true, the
			// handler returns false and is removed.
			if (isStartComm() && _spnPhoneNumbers.getCount() == 1) {

				Looper.myQueue().addIdleHandler(
						new MessageQueue.IdleHandler() {

							@Override
							public boolean queueIdle() {
								if (_btnStart.isEnabled())
									return !_btnStart.performClick();

								return true;
							}
						});
			}
		}
	}

	private void showNextViewInViewSwitcher() {
		ViewSwitcher viewSwitcher = getViewSwitcher();

		if (viewSwitcher != null)
			viewSwitcher.showNext();
	}

	/**
	 * Each new selection disables Start again and starts a new connectivity check for it.
	 */
	@Override
	public final void onSelChanged(Spinner ctrl, int selIndex) {
		if (ctrl == _spnPhoneNumbers)
			verificarConectividade();
	}

	/**
	 * The SyncCli result is processed once, when the main queue next becomes idle, rather than
	 * inside this callback. The idle handler returns false, so it runs only once.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		if (requestCode == SYNCCLI_REQUEST_CODE) {
			Looper.myQueue().addIdleHandler(
					new MessageQueue.IdleHandler() {
						@Override
						public boolean queueIdle() {
							checkSynccliReturn(data);
							return false;
						}
					});
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Does nothing while a transfer runs. Leaving requires the day password if the activity is
	 * non-cancelable and no connection has completed, or if validation was requested and
	 * validarComunicao() is not 1. Example: with BLOQUEAR_CANCELAMENTO set and nothing transferred
	 * yet, the password dialog opens instead of closing.
	 */
	@Override
	public void onBackPressed() {
		if (_bEnableBackPressed) {
			if ((!isCancelable() && !isConnectionPerformed())
					|| (isCheckTodayCommunication() && validarComunicao() != 1))
				requestTodayPassword(false);
			else {
				setResult(RESULT_OK);
				super.onBackPressed();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Setting the close flag ends any polling thread at its next check. The dialog is closed
		// through the handler, so the close runs on the main queue.
		setCloseActivity();
		closeProgressBarDialog();
	}

	private void setCloseActivity() {
		_isCloseActivity = true;		
	}

	public void setTryAnotherFtpCftOnFailure(boolean enable) {
		_bTryAnotherFtpCftOnFailure = enable;
	}

	public void setDebugPopSmtp(boolean debug) {
		_bDebugPopSmtp = debug;
	}

	/**
	 * The dataEnvio argument is appended verbatim as the whole WHERE condition, for example "
	 * DATAENVIO IS NULL " from makeSmtpMessages. IFNULL turns null columns into empty strings.
	 * DATA comes out formatted as dd/mm/yyyy - hh:mm:ss, and the raw value is returned as
	 * DATAFULL.
	 */
	public static StringBuilder getMailMessageQuery(String dataEnvio) {
		StringBuilder sbQuery = new StringBuilder("SELECT ");
		sbQuery.append("		IFNULL(CODIGO, '') 				AS CODIGO, ");
		sbQuery.append("		IFNULL(ORIGEMNOME, '') 			AS ORIGEMNOME, ");
		sbQuery.append("		IFNULL(ORIGEMENDERECO, '') 		AS ORIGEMENDERECO, ");
		sbQuery.append("		IFNULL(DESTINOENDERECO, '') 	AS DESTINOENDERECO, ");
		sbQuery.append("		IFNULL(DATA,'') 				AS DATAFULL, ");
		sbQuery.append("		IFNULL(COPIAPARA, '') 			AS COPIAPARA, ");
		sbQuery.append("		IFNULL(ASSUNTO, '') 			AS ASSUNTO, ");
		sbQuery.append("		STRFTIME('%d/%m/%Y - %H:%M:%S', IFNULL(DATA,'')) AS DATA, ");
		sbQuery.append("		IFNULL(CORPOTEXTOPURO, '') 		AS CORPOTEXTOPURO, ");
		sbQuery.append("		IFNULL(ANEXO, '') 				AS ANEXO ");
		sbQuery.append("FROM ");
		sbQuery.append("		T_MENSAGENSEMAIL ");
		sbQuery.append("WHERE ");
		sbQuery.append(dataEnvio);

		return sbQuery;
	}

	/**
	 * Without a company address, every attachment goes to the per-message folder under dirAnexos.
	 */
	public static boolean processPOP3Eml(String dirTemp, String dirAnexos, javax.mail.Message eml) {
		return processPOP3Eml(dirTemp, dirAnexos, eml, null);
	}

	/**
	 * Writes the message to a new .eml file in dirTemp, named with the current millisecond count,
	 * and then imports it. It returns false when writing or importing throws, after logging the
	 * exception, and true otherwise.
	 */
	public static boolean processPOP3Eml(String dirTemp, String dirAnexos, javax.mail.Message eml,
			String emailEmpresa) {
		try {
			String strEmlName = String.format("%s%spopEml%d.eml", dirTemp,
					File.separator, System.currentTimeMillis(), Locale.getDefault());
			FileOutputStream os = null;
			
			try {
				os = new FileOutputStream(strEmlName);
				
				if (os != null)
					eml.writeTo(os);
				
			} catch (Exception e) {
				// A mail not written whole is not imported; the outer catch logs it.
				throw e;
			} finally {
				
				// The stream is flushed and closed before importPOP3Eml opens the same file, so
				// the parser sees every byte written.
				if (os != null) {
					os.flush();
					os.close();
				}
			}
			
			importPOP3Eml(dirAnexos, strEmlName, emailEmpresa);
		} catch (Exception ex) {
			AfvSys.addLog(ex);
			return false;
		}
		
		return true;
	}

	public static void importPOP3Eml(String dirAnexos, String origem) throws Exception {
		importPOP3Eml(dirAnexos, origem, null);
	}

	/**
	 * Parses the .eml at origem with AfvUtil.analisarEmls and inserts one T_MENSAGENSEMAIL row per
	 * message found. For each message it reads the body files into strings, deletes them and moves
	 * the attachments. Exceptions from closing a reader, from moving files or from the path checks
	 * propagate to the caller.
	 */
	public static void importPOP3Eml(String dirAnexos, String origem, String emailEmpresa)
			throws Exception
	{
		AfvUtil.MailMessage[] msgs = AfvUtil.analisarEmls(origem);
		
		for (AfvUtil.MailMessage msg : msgs)
		{
			String strOrigemEndereco = msg.getOrigemEndereco();
			String strOrigemNome = msg.getOrigemNome();
			String strDestinoEndereco = msg.getDestinoEndereco();
			String strDestinoNome = msg.getDestinoNome();
			String strAssunto = msg.getAssunto();
			String strCopiaPara = msg.getCopiaPara();			
			String strCorpoHtml = "";
			String strCorpoTextoPuro = "";
			String strAnexo = msg.getAnexos();
			
			// An empty body-file path means the message has no plain-text part, and the column is
			// stored as SQL null.
			if (msg.getArquivoCorpoTextoPuro().length() > 0)
			{
				FileReader fr = null;

				StringBuffer sb = new StringBuffer();
				
				try
				{
					fr = new FileReader(msg.getArquivoCorpoTextoPuro());
					
					if (fr != null)
					{
						int iLn = -1;
						
						// The body is read one character at a time. A read error is logged, and
						// whatever was read up to that point is kept.
						while ((iLn = fr.read()) != -1)
							sb.append((char)(iLn & 0x000000FF));
					}
				}
				catch (Exception e)
				{
					AfvSys.addLog(e);
				}
				finally
				{
					if (fr != null)
						fr.close();
				}
				
				strCorpoTextoPuro = sb.toString();
				FileSystem.deleteFile(msg.getArquivoCorpoTextoPuro());
				// The plain text is stored Base64-encoded; makeSmtpMessages decodes it when it
				// sends stored mails.
				strCorpoTextoPuro = AfvUtil.encodeToBase64(strCorpoTextoPuro);
			}
			
			// The HTML body follows the same steps as the plain text and is stored in the CORPO
			// column.
			if (msg.getArquivoCorpoTextoHtml().length() > 0)
			{
				FileReader fr = null;
				
				StringBuffer sb = new StringBuffer();
				
				try
				{
					fr = new FileReader(msg.getArquivoCorpoTextoHtml());
					
					if (fr != null)
					{
						int iLn = -1;
						
						while ((iLn = fr.read()) != -1)
							sb.append((char)(iLn & 0x000000FF));
					}
				}
				catch (Exception e)
				{
					AfvSys.addLog(e);
				}
				finally
				{
					if (fr != null)
						fr.close();
				}
				
				strCorpoHtml = sb.toString();
				FileSystem.deleteFile(msg.getArquivoCorpoTextoHtml());
				strCorpoHtml = AfvUtil.encodeToBase64(strCorpoHtml);
			}
			
			msg.apagarDirCorpos();
			
			//Move os anexos para o diretório adequado
			if (strAnexo.length() > 0)
			{
				// Each message with attachments gets its own folder under dirAnexos, named by the
				// current millisecond count.
				String strDirAnexos = dirAnexos + File.separator
						+ System.currentTimeMillis();
				
				FileSystem.createDirRecursivety(strDirAnexos);
				
				String strAtualCaminho = "";
				String strNovoCaminho = "";

				// ANEXO holds paths joined by "|". It is rebuilt here with the new locations, for
				// example "t/a.pdf|t/b.txt" becomes "<dir>/a.pdf|<dir>/b.txt".
				String[] strAnexos = strAnexo.split("\\|");
				strAnexo = "";
				
				for (String anexo : strAnexos)
				{
					strAtualCaminho = anexo;
					strNovoCaminho = strDirAnexos + File.separator + FileSystem.getName(strAtualCaminho);
					String strCaminhoDados = AfvSys.getDirDados() + File.separator + FileSystem.getName(strAtualCaminho);

					// Both candidate targets must resolve inside their base directories, even
					// though only one of them is used. An attachment that fails either check is
					// left where it is and is dropped from ANEXO.
					if (!isInsideDir(strDirAnexos, strNovoCaminho)
							|| !isInsideDir(AfvSys.getDirDados(), strCaminhoDados))
						continue;

					// Attachments sent from the company address go straight into the data
					// directory; all others go into the per-message folder.
					if (emailEmpresa != null && StringUtils.equals(emailEmpresa, strOrigemEndereco)) {
						FileSystem.moveFile(strAtualCaminho, strCaminhoDados);
						strNovoCaminho = strCaminhoDados;
					} else {
						FileSystem.moveFile(strAtualCaminho, strNovoCaminho);
					}

					// The separator is added only before the second and later entries.
					strAnexo += strAnexo.length() == 0 ? ""	: "|";
					strAnexo += strNovoCaminho;
				}
			}
			
			msg.apagarDirAnexos();
			
			// Empty strings become SQL null, and other values are quoted with AfvUtil.aspas. DATA
			// and DATAENVIO are both set to the local time of the insert, and FLAGCONTROLE to 1.
			StringBuilder sb = new StringBuilder();
			sb.append("INSERT INTO T_MENSAGENSEMAIL (");
			sb.append("		CODIGO, ");
			sb.append("		ORIGEMNOME, ");
			sb.append("		ORIGEMENDERECO, ");
			sb.append("		DESTINONOME, ");
			sb.append("		DESTINOENDERECO, ");
			sb.append("		COPIAPARA, ");
			sb.append("		ASSUNTO, ");
			sb.append("		DATA, ");
			sb.append("		DATAENVIO, ");
			sb.append("		CORPO, ");
			sb.append("		ANEXO, ");
			sb.append("		CORPOTEXTOPURO, ");
			sb.append("		FLAGCONTROLE) ");
			sb.append("VALUES ( ");
			sb.append("		null, ");
			sb.append((strOrigemNome.length() == 0 ? "null" : AfvUtil.aspas(strOrigemNome)) + ", ");
			sb.append((strOrigemEndereco.length() == 0 ? "null" : AfvUtil.aspas(strOrigemEndereco)) + ", ");
			sb.append((strDestinoNome.length() == 0 ? "null" : AfvUtil.aspas(strDestinoNome)) + ", ");
			sb.append((strDestinoEndereco.length() == 0 ? "null" : AfvUtil.aspas(strDestinoEndereco)) + ", ");
			sb.append((strCopiaPara.length() == 0 ? "null" : AfvUtil.aspas(strCopiaPara)) + ", ");
			sb.append((strAssunto.length() == 0 ? "null" : AfvUtil.aspas(strAssunto)) + ", ");
			sb.append("		DATETIME('now', 'localtime'), ");
			sb.append("		DATETIME('now', 'localtime'), ");
			sb.append((strCorpoHtml.length() == 0 ? "null" : AfvUtil.aspas(strCorpoHtml)) + ", ");
			sb.append((strAnexo.length() == 0 ? "null" : AfvUtil.aspas(strAnexo)) + ", ");
			sb.append((strCorpoTextoPuro.length() == 0 ? "null" : AfvUtil.aspas(strCorpoTextoPuro)) + ", ");
			sb.append("		1)");
			
			// The source message is deleted only after a successful insert, so a message whose
			// insert fails is not deleted.
			if (AfvDta.sqlRunWithTransact(sb.toString()))
				msg.apagarMensagem();
		}
	}

	/**
	 * Canonical paths resolve ".." segments and links before the prefix test. A separator is
	 * appended to the base, so the base itself and siblings such as "/x/dados2" for a base
	 * "/x/dados" are rejected. Example: base "/d/x" and path "/d/x/../y/f" resolve to "/d/y/f",
	 * which does not start with "/d/x/", so the result is false.
	 */
	private static boolean isInsideDir(String baseDir, String path) throws IOException {
		String strBase = new File(baseDir).getCanonicalPath();
		String strTarget = new File(path).getCanonicalPath();
		String strPrefix = strBase.endsWith(File.separator) ? strBase : strBase + File.separator;

		return strTarget.startsWith(strPrefix);
	}

	protected int getTipoComunicacao() {
		return _iCommType;
	}

	/**
	 * onStartComm passes whether the database checkbox is checked. The return value becomes the
	 * export status, which gates every later call to marcarPedidos.
	 */
	protected abstract boolean exportarTextos(boolean exportarBancoDados);

	/**
	 * Path of the ZIP that criarEmailComArquivoZipEmAnexo attaches in POP/SMTP mode. An empty name
	 * throws there, and a missing file means no ZIP mail is queued.
	 */
	protected abstract String nomeArquivoZip();

	/**
	 * A non-empty code turns on the cleanup of leftover temporary uploads and forms the suffix of
	 * the temporary upload names.
	 */
	protected abstract String getCodigoVendedorAFV();

	/**
	 * Called only through marcarPedidosTransmitidos, and only when the export succeeded.
	 */
	protected abstract void marcarPedidos();
	
	/**
	 * Called after a successful SyncCli return whenever either the order flag or the other-tables
	 * flag in processSynccliReturn is set.
	 */
	protected void marcarDemaisTabelasSyncCli() { }

	/**
	 * Called from onPostCommunication when finishing with a restart, and from
	 * executeNextOperations.
	 */
	protected abstract void reiniciarSistema();

	/**
	 * Chooses which stored mails are sent. Null selects rows whose DATAENVIO is NULL; otherwise
	 * rows whose DATAENVIO equals the formatted date.
	 */
	protected abstract Date dataEnvio();

	/**
	 * Receives the ID of each mail reported as delivered. For stored mails this is the CODIGO
	 * column; for the ZIP mail it is the decimal string of Integer.MAX_VALUE.
	 */
	protected abstract void marcarMensagemEnviada(String codigoEmail);

	/**
	 * diretorioTemporario holds the intermediate .eml files, and diretorioAnexos is the root of
	 * the per-message attachment folders.
	 */
	protected abstract String diretorioTemporario();

	protected abstract String diretorioAnexos();

	/**
	 * Controls whether the database checkbox is visible.
	 */
	protected abstract boolean habilitarExportacaoBD();
	
	/**
	 * SPYMARKET switches every configuration query from T_TELEFONE to the T_LISTA_FONE column set.
	 */
	protected abstract AfvSystemStartupActivity.APPTYPE tipoAplicacao();

	/**
	 * These port and security defaults go into the PopSmtpConfigurations of every row that has
	 * POP/SMTP enabled in onStartComm. The table's own port is not used for mail.
	 */
	protected int smtpPort() { return 25; }

	protected int popPort() { return 110; }

	/**
	 * Receives the PORTA column as text together with the row's SEQTELEFONE. A null or empty
	 * result makes onStartComm fall back to port 21.
	 */
	protected String ftpPortDefault(String portDefault, int seqTelefone) { return portDefault; }

	protected boolean popTls() { return true; }

	protected boolean popSsl() { return false; }

	protected boolean popAuth() { return true; }

	protected boolean smtpTls() { return false; }

	protected boolean smtpSsl() { return false; }

	protected boolean smtpAuth() { return true; }
	
	/**
	 * For applications other than SPYMARKET it appends "/" and the T_EMPRESA code, for example
	 * "in" with code 7 becomes "in/7". onStartComm passes the result as the Configuration's
	 * sending dir, which receberArquivosFtp downloads from.
	 */
	protected String montarDirEnviaFtp(String dirEnvia) {
		if (tipoAplicacao() != AfvSystemStartupActivity.APPTYPE.SPYMARKET) {
			dirEnvia += "/" + AfvDta.sqlGet("SELECT IFNULL(CODIGO, '') FROM T_EMPRESA");
		}
		
		return dirEnvia;
	}

	/**
	 * Retorne somente o nome arquivo, sem extensões também
	 * */
	protected String nomeArquivoPontoOk() {
		// With the empty default, enviarArquivosFtp never creates or uploads the .ok control file.
		return "";
	}

	/**
	 * Passed to AfvUtil.getSenhaDoDia when requestTodayPassword checks the day password.
	 */
	protected int codigoVendedor() {
		return -1;
	}
	
	/**
	 * Copied into each FTP Configuration built in onStartComm and used for every put and get.
	 */
	protected boolean ftpInPassiveMode() { return true; }

	protected String getSenhaClientePadrao() {
		return "SENHA_PADRAO_PLACEHOLDER";
	}

	/**
	 * Example: rows with 'F' and 'F' give 2, and the FTP screen opens at once. Rows with 'F' and
	 * 'T' give 3, which matches no case, so the chooser stays on screen.
	 */
	private void afirmarComunicacaoPadrao() {
		int iCommType = getCommType();

		// Caso o programador defina apenas um tipo de comunicação na tabela, a
		// tela de configuração é ignorada
		switch (iCommType)
		{
		case CommType.NOT_IDENTIFIED: // Se não for definida, dá um aviso e fecha o formulário
			showWithoutCfgsAlert();
			break;
		case CommType.SynCli: // Com conectividade SynCli, vai logo iniciando
			onClick(_btnSynccli);
			break;
		case CommType.FTP: // Com conectividade FTP, vai logo iniciando
			onClick(_btnFtp);
			break;
		case CommType.POP_SMTP: // Com conectividade POP/SMTP, vai logo iniciando
			onClick(_btnPopSmtp);
			break;
		}
	}

	/**
	 * Shared by the SyncCli, SMTP-delivery and FTP-upload paths. None of them marks orders unless
	 * exportarTextos succeeded for this run.
	 */
	private void marcarPedidosTransmitidos()
	{
		if (isExportFilesSucess())
			marcarPedidos();
	}

	/**
	 * These helpers post to _hMessages, so worker threads never touch views directly. The handler
	 * then runs the matching case on the main thread.
	 */
	private void sendPostReiniciarSistema()
	{
		_hMessages.sendMessage(_hMessages.obtainMessage(AfvMessagesType.POST_REINICIAR_SISTEMA));
	}
	
	private void closeProgressBarDialog()
	{
		_hMessages.sendMessage(_hMessages.obtainMessage(AfvMessagesType.CLOSE_PROGRESS_DIALOG));
	}

	/**
	 * The controls change later, when the handler runs, but the back-press flag changes at once,
	 * on the calling thread.
	 */
	private void enableControls(boolean enable)
	{
		_hMessages.sendMessage(_hMessages.obtainMessage(AfvMessagesType.ENABLE_CONTROLS, enable ? 1 : 0, 0));
		setEnableOnBackPressed(enable);
	}

	private void setEnableOnBackPressed(boolean enable) {
		_bEnableBackPressed = enable;
	}

	private boolean isEnableOnBackPressed() {
		return _bEnableBackPressed;
	}

	private void addMessage(String msg) {
		_hMessages.sendMessage(_hMessages.obtainMessage(AfvMessagesType.ADD_MESSAGE, msg));
	}

	private void clearMessages()
	{
		_hMessages.sendMessage(_hMessages.obtainMessage(AfvMessagesType.CLEAR_MESSAGES));
	}

	/**
	 * Every error line in the status box carries the same prefix.
	 */
	private void addErrorMessage(String msg) {
		addMessage("Erro: " + msg);
	}
	
	
	/**
	 * A vendor code counts as valid when it is not empty. Both the remote cleanup and the
	 * temporary-name suffix depend on this check.
	 */
	private boolean isCodigoVendedorValido()
	{
		return !StringUtils.isEmpty(getCodigoVendedorAFV());
	}
	
	/**
	 * Built during field initialisation with the no-argument constructor, so it binds to the
	 * looper of the thread that creates the activity, and every case below runs there. It is the
	 * only route from the worker threads to the views.
	 */
	private final Handler _hMessages = new Handler()
	{
		// Remembers the total size last applied to the progress bar, so that setMax runs only when
		// a new size arrives.
		private final ContentValues infoSizeTransferFile = new ContentValues();
		
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case AfvMessagesType.ADD_MESSAGE:

					// Appends the text on a new line when the box already has content, then moves
					// the cursor to the end so the latest line stays in view.
					String strMsg = _edtStatus.getText().toString();
						strMsg += (strMsg.length() > 0 ? "\n" : "") + msg.obj.toString();
					_edtStatus.setTextKeepState(strMsg);
					_edtStatus.setSelection(strMsg.length());
				
					break;
				case AfvMessagesType.CLEAR_MESSAGES:

					_edtStatus.setSelection(0);
					_edtStatus.setText("");
				
					break;
				case AfvMessagesType.ENABLE_CONTROLS:

					// arg1 equal to 1 enables the four form controls; any other value disables
					// them.
					_btnStart.setEnabled(msg.arg1 == 1);
					_btnCancel.setEnabled(msg.arg1 == 1);
					_cbxCheckBox.setEnabled(msg.arg1 == 1);
					_spnPhoneNumbers.setEnabled(msg.arg1 == 1);
				
					break;
				case AfvMessagesType.POST_FINISH:
					
					postFinish();
					
					break;
				case AfvMessagesType.POST_REINICIAR_SISTEMA:
					
					postReiniciarSistema();
					
					break;
				case AfvMessagesType.CONNECTIVITY:

					// The polling thread only ever sends this code with arg1 set to 1, and it
					// touches only the Start button.
					_btnStart.setEnabled(msg.arg1 == 1);
					
					break;
				case AfvMessagesType.OPEN_PROGRESS_DIALOG_DOWNLOAD:
				case AfvMessagesType.OPEN_PROGRESS_DIALOG_UPLOAD:
					setStatusProgressBar(msg, infoSizeTransferFile);
					break;
				case AfvMessagesType.CLOSE_PROGRESS_DIALOG:
					
					// Forgetting the size means the next transfer sets its own maximum on its
					// first progress message.
					if (infoSizeTransferFile != null)
					{
						infoSizeTransferFile.clear();
					}
					
					if (_pbdlg != null && _pbdlg.isShowing())
						_pbdlg.dismiss();
				
					break;
			}
		}
	};

	private boolean isChechExportDataBase() {
		if (_cbxCheckBox != null && _cbxCheckBox.isChecked())
			return true;
		
		return false;
	}
	
	/**
	 * The SyncCli exchange directories "envia" and "recebe" are created under the app's private
	 * data directory.
	 */
	private String getDiretorioPrincipalApp()
	{
		return AfvSys.getMainContext().getApplicationInfo().dataDir;
	}
	
	private String getDiretorioSyncCliEnvia()
	{
		return getDiretorioPrincipalApp() + File.separator + "envia";
	}
	
	private String getDiretorioSyncCliRecebe()
	{
		return getDiretorioPrincipalApp() + File.separator + "recebe";
	}

	protected void onSyncCliStartProcess() { }

	protected void onSyncCliResponse(int codigo, String descricao) { }

	/**
	 * Runs on the main thread from the Start click. It disables the controls, exports the texts
	 * and reads the configuration rows. It then either starts SyncCli, which reports back through
	 * onActivityResult, or starts a worker thread for FTP and POP/SMTP. Any exception thrown here
	 * is shown in the status box and re-enables the controls.
	 */
	private void onStartComm()
	{
		enableControls(false);
		
		setConnectionPerformed(false);
		
		DatabaseCursor crTelefones = null;
		try
		{
			clearMessages();
			addMessage("Exportando textos" + (isChechExportDataBase() ? " e o Banco de Dados" : "") + "...\n");
			// A failed export does not stop the communication. It only keeps orders from being
			// marked as sent.
			setExportFilesSucess(exportarTextos(isChechExportDataBase()));
			
			if (!isExportFilesSucess())
				addErrorMessage("FALHA ao Gerar os Arquivos para Exportação! Contacte o Suporte!\n\nOs Registros NÃO serão marcados como Enviados !!!");
			else
				addMessage("Textos exportados.");

			addMessage("\nConfigurando Comunicação...");

			// Both table layouts are aliased to the same column names, so the rest of the method
			// reads them the same way. For SPYMARKET the FTP login reuses DS_USUARIO and DS_SENHA.
			StringBuffer sbQuery = new StringBuffer("SELECT ");
			
			if (tipoAplicacao() != AfvSystemStartupActivity.APPTYPE.SPYMARKET) {
				sbQuery.append("		IFNULL(SEQTELEFONE, '') 	AS SEQTELEFONE, ");
				sbQuery.append("		IFNULL(IPSYNCHRO1, '') 		AS IPSYNCHRO1, ");
				sbQuery.append("		IFNULL(IPSYNCHRO2, '') 		AS IPSYNCHRO2, ");
				sbQuery.append("		IFNULL(IPSYNCHRO3, '') 		AS IPSYNCHRO3, ");
				sbQuery.append("		IFNULL(DESCRICAO, '<Sem Descrição>') AS DESCRICAO, ");
				sbQuery.append("		IFNULL(USUARIOLOGIN, '') 	AS USUARIOLOGIN, ");
				sbQuery.append("		IFNULL(SENHALOGIN, '') 		AS SENHALOGIN, ");
				sbQuery.append("		IFNULL(HOSTFTP, '') 		AS HOSTFTP, ");
				sbQuery.append("		IFNULL(USUARIOFTP, '') 		AS USUARIOFTP, ");
				sbQuery.append("		IFNULL(SENHAFTP, '') 		AS SENHAFTP, ");
				sbQuery.append("		IFNULL(DIRRECEBEFTP, '')	AS DIRRECEBEFTP, ");
				sbQuery.append("		IFNULL(DIRENVIAFTP, '') 	AS DIRENVIAFTP, ");
				sbQuery.append("		IFNULL(PORTA, 0) 			AS PORTA, ");
				sbQuery.append("		IFNULL(SERVIDORPOP, '') 	AS SERVIDORPOP, ");
				sbQuery.append("		IFNULL(USUARIOPOP, '') 		AS USUARIOPOP, ");
				sbQuery.append("		IFNULL(SENHAPOP, '') 		AS SENHAPOP, ");
				sbQuery.append("		IFNULL(SERVIDORSMTP, '') 	AS SERVIDORSMTP, ");
				sbQuery.append("		IFNULL(EMAILDESTINO, '') 	AS EMAILDESTINO, ");
				// This tests the raw columns for NULL, so a column holding an empty string still
				// counts as present.
				sbQuery.append("		CASE WHEN SERVIDORPOP IS NOT NULL AND SERVIDORSMTP IS NOT NULL AND USUARIOPOP IS NOT NULL AND SENHAPOP IS NOT NULL THEN 1 ELSE 0 END AS HABILITA_POPSMTP ");
				sbQuery.append("FROM ");
				sbQuery.append("		T_TELEFONE ");

				// FTP loads every row, ordered by sequence, so that other servers are available as
				// fallbacks; the other types load only the selected row.
				if (_iCommType != CommType.FTP)
				{
					sbQuery.append("WHERE ");
					sbQuery.append("		SEQTELEFONE = " + _spnPhoneNumbers.getSelId().toString());
				}
				else
				{
					sbQuery.append("ORDER BY ");
					sbQuery.append("		SEQTELEFONE");
				}
			} else {
				sbQuery.append("		IFNULL(SQ_TELEFONE, '') 			AS SEQTELEFONE, ");
				sbQuery.append("		IFNULL(NR_IP1, '') 					AS IPSYNCHRO1, ");
				sbQuery.append("		IFNULL(NR_IP2, '') 					AS IPSYNCHRO2, ");
				sbQuery.append("		IFNULL(NR_IP3, '') 					AS IPSYNCHRO3, ");
				sbQuery.append("		IFNULL(DS_TELEFONE, '<Sem Descrição>') AS DESCRICAO, ");
				sbQuery.append("		IFNULL(DS_USUARIO, '') 				AS USUARIOLOGIN, ");
				sbQuery.append("		IFNULL(DS_SENHA, '') 				AS SENHALOGIN, ");
				sbQuery.append("		IFNULL(DS_SERVIDOR_FTP, '') 		AS HOSTFTP, ");
				sbQuery.append("		IFNULL(DS_USUARIO, '') 				AS USUARIOFTP, ");
				sbQuery.append("		IFNULL(DS_SENHA, '') 				AS SENHAFTP, ");
				sbQuery.append("		IFNULL(DS_DIRETORIO_DOWNLOAD, '') 	AS DIRRECEBEFTP, ");
				sbQuery.append("		IFNULL(DS_DIRETORIO_UPLOAD, '') 	AS DIRENVIAFTP, ");
				sbQuery.append("		IFNULL(NR_PORTA, NR_PORTA_FTP)		AS PORTA, ");
				sbQuery.append("		IFNULL(DS_SERVIDOR_POP, '') 		AS SERVIDORPOP, ");
				sbQuery.append("		IFNULL(DS_USR_POP, '') 				AS USUARIOPOP, ");
				sbQuery.append("		IFNULL(DS_SNH_POP, '') 				AS SENHAPOP, ");
				sbQuery.append("		IFNULL(DS_SERVIDOR_SMTP, '') 		AS SERVIDORSMTP, ");
				sbQuery.append("		IFNULL(DS_EMAIL, '') 				AS EMAILDESTINO, ");
				sbQuery.append("		CASE WHEN DS_SERVIDOR_POP IS NOT NULL AND DS_SERVIDOR_SMTP IS NOT NULL AND DS_USR_POP IS NOT NULL AND DS_SNH_POP IS NOT NULL THEN 1 ELSE 0 END AS HABILITA_POPSMTP ");
				sbQuery.append("FROM ");
				sbQuery.append("		T_LISTA_FONE ");
				sbQuery.append("WHERE ");

				if (_iCommType != CommType.FTP)
				{
					sbQuery.append("		SQ_TELEFONE = " + _spnPhoneNumbers.getSelId().toString());
				}
				else
				{
					// For SPYMARKET the FTP query keeps only rows whose TP_COMUNICACAO is 1 or 2.
					sbQuery.append("		TP_COMUNICACAO = 1 OR TP_COMUNICACAO = 2 ");
					sbQuery.append("ORDER BY");
					sbQuery.append("		SQ_TELEFONE");
				}
			}

			crTelefones = AfvDta.sqlExec(sbQuery.toString());

			if (crTelefones.moveToFirst())
			{
				if (_iCommType == CommType.SynCli)
				{
					// SyncCli can only run when its package is installed on the device; otherwise
					// the exception text below is shown.
					if (AfvUtil.isPackageExists("br.com.i2.synccli"))
					{
						String strIp1 = crTelefones.getString("IPSYNCHRO1");
						String strIp2 = crTelefones.getString("IPSYNCHRO2");
						String strIp3 = crTelefones.getString("IPSYNCHRO3");
						int iPort = crTelefones.getInt("PORTA");
						String strUser = crTelefones.getString("USUARIOLOGIN");
						String strPass = crTelefones.getString("SENHALOGIN");
						
						try
						{
							String diretorioPrincipalApp = getDiretorioPrincipalApp();
							String diretorioSyncCliEnvia = getDiretorioSyncCliEnvia();
							String diretorioSyncCliRecebe = getDiretorioSyncCliRecebe();
							FileSystem.createDir(diretorioSyncCliEnvia);
							FileSystem.createDir(diretorioSyncCliRecebe);
							
							SynccliConfiguracao synccliConfiguracao = new SynccliConfiguracao(getApplicationContext());
							synccliConfiguracao.setEndereco1(strIp1);
							synccliConfiguracao.setEndereco2(strIp2);
							synccliConfiguracao.setEndereco3(strIp3);
							synccliConfiguracao.setPorta(iPort);
							synccliConfiguracao.setUsuario(strUser);
							synccliConfiguracao.setSenha(strPass);
							synccliConfiguracao.setDiretorioPrincipal(diretorioPrincipalApp);
							synccliConfiguracao.setDiretorioUpload(diretorioSyncCliEnvia);
							synccliConfiguracao.setDiretorioDownload(diretorioSyncCliRecebe);
							
							try
							{
								// Both exchange folders are emptied, and then the exported files
								// are moved from AfvSys.getDirEnvia() into the upload folder. A
								// failure here is only logged, and the synchronisation is still
								// started.
								FileUtils.forceMkdir(new File(diretorioSyncCliEnvia));
								FileUtils.forceMkdir(new File(diretorioSyncCliRecebe));
								FileUtils.cleanDirectory(new File(synccliConfiguracao.getDiretorioDownload()));
								FileUtils.cleanDirectory(new File(synccliConfiguracao.getDiretorioUpload()));
								FileSystem.moveAllFiles(AfvSys.getDirEnvia(), synccliConfiguracao.getDiretorioUpload());
							}
							catch (Exception e)
							{
								AfvSys.addLog(e);
							}
							
							doSynchronization(synccliConfiguracao);
						}
						catch (Exception ex)
						{
							// Any failure while configuring or starting SyncCli is reported with
							// this single generic message.
							throw new Exception("Erro ao iniciar a Comunicação! Falha ao executar o SyncCli");
						}
					}
					else
					{
						throw new Exception("Você deve instalar o Synccli antes iniciar uma comunicação SynNet.");
					}
				}
				else if (_iCommType == CommType.FTP || _iCommType == CommType.POP_SMTP)
				{
					
					// The selected row goes to index 0, and the other rows fill indexes from 1
					// upward in query order. Example: rows 1, 2 and 3 with row 2 selected give
					// cfgs = [2, 1, 3]. This relies on exactly one row matching the selected id.
					Configuration[] cfgs = new Configuration[crTelefones.getCount()];
					int iIndex = 1;

					do
					{
						String strDescricao = crTelefones.getString("DESCRICAO");
						String strHostFTP = crTelefones.getString("HOSTFTP");
						String strUsuarioFTP = crTelefones.getString("USUARIOFTP");
						String strSenhaFTP = crTelefones.getString("SENHAFTP");
						String strDirRecebeFTP = crTelefones.getString("DIRRECEBEFTP");
						String strDirEnviaFTP = montarDirEnviaFtp(crTelefones.getString("DIRENVIAFTP"));
						String strPorta = ftpPortDefault(crTelefones.getString("PORTA"), AfvUtil.toInt32(crTelefones.getString("SEQTELEFONE")));
						int iCurrIndex;

						if (crTelefones.getString("SEQTELEFONE").equals(_spnPhoneNumbers.getSelId().toString()))
							iCurrIndex = 0;
						else
							iCurrIndex = iIndex++;

						// Each Configuration built here holds a single FTP entry; a null or empty
						// port becomes 21.
						cfgs[iCurrIndex] = new Configuration(strDescricao,
											strHostFTP, 
											(strPorta == null || strPorta.length() == 0 ? 21 : AfvUtil.toInt32(strPorta)), 
											strUsuarioFTP,
											strSenhaFTP,
											ftpInPassiveMode(),
											strDirEnviaFTP, 
											strDirRecebeFTP, null);
						
						// Mail settings are attached only when the row has all four POP/SMTP
						// columns. SMTP logs in with the POP user and password. stopOnFailure is
						// false, so main still runs the FTP phase after a failed mail transaction.
						if (crTelefones.getInt("HABILITA_POPSMTP") != 0) {
							PopSmtpConfigurations popSmtpCfg = new PopSmtpConfigurations(strDescricao,
									crTelefones.getString("SERVIDORPOP"), 
									popPort(),
									crTelefones.getString("USUARIOPOP"),
									crTelefones.getString("SENHAPOP"),
									diretorioAnexos(),
									crTelefones.getString("SERVIDORSMTP"), 
									smtpPort(),
									crTelefones.getString("USUARIOPOP"),
									crTelefones.getString("SENHAPOP"));

							popSmtpCfg.setPopTls(popTls());
							popSmtpCfg.setPopSsl(popSsl());
							popSmtpCfg.setPopAuth(popAuth());
							popSmtpCfg.setSmtpTls(smtpTls());
							popSmtpCfg.setSmtpSsl(smtpSsl());
							popSmtpCfg.setSmtpAuth(smtpAuth());
							popSmtpCfg.setStopOnFailure(false);
							popSmtpCfg.setDebug(_bDebugPopSmtp);
							popSmtpCfg.setEmailDestination(crTelefones.getString("EMAILDESTINO"));
							cfgs[iCurrIndex].setPopSmtpConfigurations(popSmtpCfg);
						}
					} while (crTelefones.moveToNext());

					Thread t = new Thread()
					{
						@Override
						public void run() {
							// The worker thread prepares a Looper of its own.
							Looper.prepare();
							int iCurrIndex = 0;

							_bImportText = false;

							// With retry off, the loop ends after the first attempt through one of
							// the breaks. With retry on, it tries each Configuration in order
							// until one succeeds or the last one fails. Example: with 3
							// configurations where the first two throw, indexes 0 and 1 fail, and
							// when index 2 also fails, iCurrIndex+1 equals 3, so the controls are
							// re-enabled and the loop stops.
							while (!_bTryAnotherFtpCftOnFailure || iCurrIndex < cfgs.length)
							{
								try
								{
									AfvComunicationActivity.this.enableControls(false);
									AfvComunicationActivity.this.main(cfgs[iCurrIndex]);
									break;
								}
								catch (Exception ex) {
									AfvSys.addLog(ex, false);
									addErrorMessage(ex.getMessage());

									// After a success the controls stay disabled; the
									// POST_REINICIAR_SISTEMA message that main posts closes the
									// screen.
									if (_bTryAnotherFtpCftOnFailure
										&& iCurrIndex + 1 != cfgs.length)

										iCurrIndex++;
									else
									{
										AfvComunicationActivity.this.enableControls(true);
										break;
									}
								}
							}
							
							// The progress dialog is closed whatever the outcome.
							AfvComunicationActivity.this.closeProgressBarDialog();

							// The thread was built without a Runnable, so super.run() does
							// nothing.
							super.run();
						}
					};

					t.setName("Thread_AfvCommActivity->Ftp");
					t.start();
					
					
				}
				else throw new Exception("Tipo de Comunicação não Identificada.");
			}

			// Only the cursor is released here; the worker thread keeps just the cfgs array.
			crTelefones.close();

			addMessage("Comunicação configurada. Em andamento...");
		}
		catch(Exception ex) {
			if (crTelefones != null)
				crTelefones.close();
			addErrorMessage(ex.getMessage() == null || ex.getMessage().length() <= 0 
					? "Desconhecido!!!" 
					: ex.getMessage());
			
			enableControls(true);
		}
	}

	private void setConnectionPerformed(boolean performed) {
		_bConnectionPerformed = performed;
	}

	private boolean isConnectionPerformed() {
		return _bConnectionPerformed;
	}

	private void setExportFilesSucess(boolean isExporteFilesSucess) {
		_isExporteFilesStatus = isExporteFilesSucess;
	}
	
	private boolean isExportFilesSucess() {
		return _isExporteFilesStatus;
	}

	/**
	 * Any SyncCli background process is killed before a new exchange is started.
	 */
	private void doSynchronization(SynccliConfiguracao config) throws Exception
	{
		stopSyncCliProcess();
		startSyncCliProcess(config);
	}

	/**
	 * A start failure is logged and rethrown, so onStartComm reports it. onSyncCliStartProcess
	 * runs only after a successful start.
	 */
	private void startSyncCliProcess(SynccliConfiguracao config) throws Exception
	{
		SynccliBiblioteca syncCli = new SynccliBiblioteca(this);
		syncCli.setSynccliConfiguracao(config);
		
		try
		{
			syncCli.iniciarComunicacao();
			
			onSyncCliStartProcess();
		}
		catch (Exception e)
		{
			AfvSys.addLog(e);
			throw e;
		}
	}

	/**
	 * A failure to kill the process, for example a missing permission, is only logged.
	 */
	private void stopSyncCliProcess()
	{
		try
		{
			ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
			activityManager.killBackgroundProcesses("br.com.i2.synccli");
		}
		catch (Exception e)
		{
			AfvSys.addLog(e);
		}
	}

	/**
	 * Without validation, the idle handler pauses the main thread for 2.5 s before closing with
	 * RESULT_OK, so the last status lines stay visible. With validation, the day password is
	 * required.
	 */
	@SuppressLint("HandlerLeak")
	private void postFinish()
	{
		if (!isCheckTodayCommunication())
		{
			Looper.myQueue().addIdleHandler(
					new MessageQueue.IdleHandler() {
						@Override
						public boolean queueIdle() {
							SystemClock.sleep(2500L);
							finish(RESULT_OK, EStatusEndComm.CLOSE_ACTIVITY);
							return false;
						}
					});
		}
		else
		{
			requestTodayPassword(false);
		}
	}
	
	/**
	 * Asks for the password, and restarts afterwards, when validation is required and
	 * validarComunicao() is not 1. Otherwise it waits 3 s on the main thread and then closes,
	 * restarting only if something was imported.
	 */
	private void postReiniciarSistema() {
		if (isCheckTodayCommunication()
				&& validarComunicao() != 1)
		{
			requestTodayPassword(true);
		}
		else {
			Looper.myQueue().addIdleHandler(
					new MessageQueue.IdleHandler() {
						@Override
						public boolean queueIdle() {
							SystemClock.sleep(3000L);
							finish(RESULT_OK, _bImportText ? EStatusEndComm.CLOSE_ACTIVITY_AND_RESTART : EStatusEndComm.CLOSE_ACTIVITY);
							return false;
						}
					});
		}
	}

	/**
	 * These three flags need the starting Intent to carry extras, because getExtras() returns null
	 * when there are none.
	 */
	private boolean isCheckTodayCommunication() {
		return getIntent().getExtras().getBoolean("VALIDAR_COMUNICACAO", false);
	}

	private boolean isCancelable() {
		return !getIntent().getExtras().getBoolean("BLOQUEAR_CANCELAMENTO", false);
	}

	private boolean isStartComm() {
		return getIntent().getExtras().getBoolean("INICIAR_COMUNICACAO", false);
	}

	/**
	 * Outcome of validarComunicao(): 0, or any result when the activity is not cancelable, opens
	 * the password dialog. -1 on a cancelable activity shows the invalid-date alert and closes
	 * with RESULT_DATAINVALIDA. Any other non-zero value on a cancelable activity does nothing.
	 */
	private void requestTodayPassword(final boolean restart) {
		int iResult = validarComunicao();
		
		if (iResult != 0 && isCancelable()) {
			if (iResult == -1 && !isFinishing())
				AfvUtil.showAlertDialog(
					"Data inválida. Impossível continuar!!!",
					"Comunicação",
					new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish(RESULT_DATAINVALIDA, EStatusEndComm.CLOSE_ACTIVITY);
					}
				});
		}
		else if (!isFinishing())
		{
			AfvUtil.showPswInputDialog("Entre com a Senha do Dia para Continuar.", new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					
					// The dialog is read when it is dismissed. A null text is treated as
					// cancelled. Any other text is accepted when it equals the fixed literal
					// checked below or the day password for codigoVendedor().
					AfvInputDlg dlg = (AfvInputDlg) dialog;
					String strText = dlg.getText();
					String strSenhaDia = AfvUtil.getSenhaDoDia(codigoVendedor());
					
					if (strText == null || (!strText.equals("SENHA_PADRAO_PLACEHOLDER") && !strText.equals(strSenhaDia))) {
						if (strText == null) {
							// A cancelled dialog closes the screen only when it is cancelable;
							// otherwise the screen stays open and nothing more happens.
							if (isCancelable())
								finish(RESULT_CANCELED, EStatusEndComm.CLOSE_ACTIVITY);
						} else {
							AfvUtil.showAlertDialog(
									"Senha incorreta!!!",
									"Comunicação",
									new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (isCancelable()) {
											finish(RESULT_SENHAINCORRETA, EStatusEndComm.CLOSE_ACTIVITY);
										}
									}
								});
						}
					}
					else {
						// A correct password records the communication through AfvUtil.setComCfg,
						// then closes, restarting if the caller asked for it.
						AfvUtil.setComCfg();
						finish(RESULT_OK, restart ? EStatusEndComm.CLOSE_ACTIVITY_AND_RESTART : EStatusEndComm.CLOSE_ACTIVITY);
					}
				}
			});
		}
	}

	/**
	 * Reads the "id" and "mensagem" extras from the SyncCli result. A null Intent is treated as
	 * code 19, which is a failure. processSynccliReturn marks tables and decides whether anything
	 * was imported, and executeNextOperations then closes, restarts or re-enables the controls.
	 */
	private void checkSynccliReturn(Intent data)
	{
		try
		{
			int iCode = (data != null ? AfvUtil.parseInt(StringUtils.defaultString(data.getStringExtra("id"))) : CODIGO_ERRO_SYNCCLI);
			String strDesc = (data != null ? StringUtils.defaultString(data.getStringExtra("mensagem")) : "O valor do Intent data retornado no onActivityResult está nulo!");
			String strMsg = processSynccliReturn(iCode);
			String diretorioDownloadSyncCli = getDiretorioSyncCliRecebe();
			onSyncCliResponse(iCode, strDesc);

			addMessage(iCode + " - " + strDesc);
			addMessage(strMsg);
			
			// Only codes below 19 count as a completed connection for onBackPressed.
			setConnectionPerformed(iCode < CODIGO_ERRO_SYNCCLI);
			
			executeNextOperations(iCode, diretorioDownloadSyncCli);
		}
		catch (Exception e)
		{
			AfvSys.addLog(e);
		}
	}
	
	/**
	 * In this flow, _bImportText has just been set by processSynccliReturn. When it is true, the
	 * downloaded files are moved into the data directory before the restart path runs. Without an
	 * import, success closes the screen and failure re-enables the controls so the user can retry.
	 */
	private void executeNextOperations(int iCode, String diretorioDownloadSyncCli)
	{
		if (_bImportText)
		{
			FileSystem.moveAllFiles(diretorioDownloadSyncCli, AfvSys.getDirDados());
			
			if (iCode < CODIGO_ERRO_SYNCCLI)
			{
				postReiniciarSistema();
			}
			else {
				reiniciarSistema();
			}
		}
		else if (iCode < CODIGO_ERRO_SYNCCLI)
		{
			postFinish();
		}
		else
		{
			enableControls(true);
		}
	}

	/**
	 * Maps a SyncCli return code to marking actions, a status text and the import flag. The flag
	 * is reset first, so a failure code always leaves it false.
	 */
	private String processSynccliReturn(int codigo)
	{
		String strRetorno = "";
		_bImportText = false;

		if (codigo >= CODIGO_ERRO_SYNCCLI)
		{
			strRetorno = "Problemas na Transmissão, \nTente Novamente ";
		}
		else
		{
			// Orders are marked for codes 0–3 and 12–15. Other tables are marked for even codes
			// (code % 4 equal to 0 or 2). Example: code 6 marks no orders, calls setComCfg and
			// marcarDemaisTabelasSyncCli, and imports. Code 13 marks orders and calls
			// marcarDemaisTabelasSyncCli without setComCfg.
			boolean flagMarcarTabelaPedidos = (codigo >= 0 && codigo <= 3) || (codigo >= 12 && codigo <= 15);
			boolean flagMarcarDemaisTabelas = codigo % 4 == 0 || codigo % 4 == 2;

			if (flagMarcarTabelaPedidos)
				marcarPedidosTransmitidos();

			if (flagMarcarDemaisTabelas)
				AfvUtil.setComCfg();

			if (flagMarcarTabelaPedidos || flagMarcarDemaisTabelas)
				marcarDemaisTabelasSyncCli();

			// Only these even codes bring files to import, and only they set _bImportText, which
			// later decides whether the system restarts.
			if (codigo == 0 || codigo == 2 || codigo == 4 || codigo == 6
					|| codigo == 12 || codigo == 14)
			{
				strRetorno = "Processo finalizado com sucesso(" + codigo + ")!!!";
				_bImportText = true;
			}
			else if (codigo == 1 || codigo == 3 || codigo == 7 || codigo == 13
					|| codigo == 15)
			{
				strRetorno = "Transmissão OK!!!\n\nNão recebeu Arquivos!";
			}
			else if (codigo == 5)
			{
				strRetorno = "Problemas na Comunicação!!!\n\nNão recebeu Arquivos!";
			}
			else
			{
				strRetorno = "\nConexão Finalizada com Erro!\n\nNão foi possível transmitir dados para Empresa!";
			}
		}
		
		return strRetorno;
	}

	/**
	 * Only checking the box does anything. It asks for confirmation and then the day password;
	 * "Não", a wrong password or a cancelled dialog unchecks the box again. That uncheck calls
	 * this listener once more with false, which does nothing.
	 */
	public void onCheckedChanged(final CompoundButton buttonView,
			boolean isChecked) {
		if (isChecked)
		{
			AlertDialogBuilder builder = new AlertDialogBuilder(this);
			
			builder.setMessage("Deseja Enviar o Banco de Dados para Empresa?")
			.setCancelable(false)
			.setPositiveButton("Sim",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int id) {
							AfvUtil.showPswInputDialog(
									"Entre com a Senha do Dia para Continuar.",
									new DialogInterface.OnDismissListener() {

										@Override
										public void onDismiss(
												DialogInterface dialog) {

											AfvInputDlg dlg = (AfvInputDlg) dialog;
											String strText = dlg.getText();

											// This day password is derived from the T_EMPRESA
											// code, or 0 for SPYMARKET, not from codigoVendedor().
											// Input equal to getSenhaClientePadrao() is accepted
											// as well.
											String strSenhaDia = AfvUtil.getSenhaDoDia(
													tipoAplicacao() != AfvSystemStartupActivity.APPTYPE.SPYMARKET 
													? AfvDta.sqlGetInt("SELECT IFNULL(CODIGO, -1) FROM T_EMPRESA LIMIT 1 ")
													: 0);
											
											// An empty or cancelled input unchecks the box without
											// an alert; other wrong input shows "Senha incorreta"
											// first.
											if (strText == null || (!strText.equals(getSenhaClientePadrao()) && !strText.equals(strSenhaDia))) {
												if (strText != null
														&& strText.length() > 0) {
													Util.showAlertDialog(
															"Senha incorreta!!!",
															"Comunicação",
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {

																}
															});
												}

												buttonView.setChecked(false);
											}

										}
									});
						}
					})
			.setNegativeButton("Não",
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog, int id) 
						{
							buttonView.setChecked(false);
							dialog.cancel();
						}
					});
			
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}
	
	/**
	 * Runs on the worker thread for a single Configuration. It does an optional POP/SMTP
	 * transaction first, then the FTP phase when the type is FTP. Exceptions propagate to the
	 * retry loop in onStartComm.
	 */
	private void main(final Configuration cfg) throws Exception
	{
		_bImportText = false;
		boolean bPopSmtpRet = true;
		PopSmtpConfigurations popSmtpCfg = cfg.getPopSmtpConfigurations();
		
		if (popSmtpCfg != null) {
			addMessage("Comunicação POP/SMTP ativada.");
			addMessage("Inicializando...");
			
			// The outgoing queue is filled before the manager starts, so smtpCreateMessage can
			// pull from it.
			makeSmtpMessages(cfg);

			// Each received message is stored through processPOP3Eml, and its boolean result goes
			// back to the manager. The counter is used for the summary line when the connection
			// closes.
			AfvPopSmtpMgr.Pop3TransactionListener popListener = new AfvPopSmtpMgr.Pop3TransactionListener() {
				private void log(String msg) {
					Log.i("AfvPopSmtpMgr.Pop3TransactionListener", msg);
				}

				private int _iMsgReceived = 0;
				private final boolean _bError = false;

				@Override
				public void pop3OnNotification(StoreEvent event) {
					log("pop3OnNotification");
				}

				@Override
				public void pop3OnMessagesRemoved(MessageCountEvent event) {
					log("pop3OnMessagesRemoved");
				}

				@Override
				public void pop3OnMessagesAdded(MessageCountEvent event) {
					log("pop3OnMessagesAdded");
				}

				@Override
				public boolean pop3OnMessageProcessing(
						javax.mail.Message msg) {
					log("pop3OnMessageProcessing " + (msg != null ? msg.toString() : ""));
					
					if (msg != null) {
						try {
							addMessage("Processando mensagem \"" + msg.getSubject() + "\"...");

							// The configured destination address is passed as the company address,
							// so attachments on mail from that address go to the data directory.
							boolean bRet = AfvComunicationActivity.processPOP3Eml(
									diretorioTemporario(), diretorioAnexos(), msg,
									cfg.getPopSmtpConfigurations().getEmailDestination());

							if (bRet) {
								addMessage("Mensagem processada.");
								_iMsgReceived++;
								// A single processed message is enough to make the closing step
								// restart the system.
								_bImportText = true;
							}
							else
								addMessage("Falha no processamento.");

							return bRet;
						} catch (Exception ex) {
							AfvSys.addLog(ex);
							addMessage("Erro grave durante o processamento.");
						}

						return false;
					}

					return false;
				}

				@Override
				public void pop3OnFolderRenamed(FolderEvent event) {
				}

				@Override
				public void pop3OnFolderDeleted(FolderEvent event) {
				}

				@Override
				public void pop3OnFolderCreated(FolderEvent event) {
				}

				@Override
				public void pop3OnConnectionOpened(ConnectionEvent event) {
					log("pop3OnConnectionOpened");
					
					addMessage("Conectado no servidor de recebimento.");
				}

				@Override
				public void pop3OnConnectionDisconnected(ConnectionEvent event) {
					log("pop3OnConnectionDisconnected");
					
					addMessage("Desconectado do servidor.");
				}

				@Override
				public void pop3OnConnectionClosed(ConnectionEvent event) {
					log("pop3OnConnectionClosed");
					
					addMessage("Conexão finalizada.\n"
							+ (_iMsgReceived > 0 ? _iMsgReceived + " mensagens recebidas."
									: "Sem mensagens para receber."));
				}

			};
			
			// SMTP works by pulling messages. smtpCreateMessage hands out the next queued mail, or
			// null when the queue is empty. Delivery events are attributed to the mail last handed
			// out, which is kept in _emailAux.
			AfvPopSmtpMgr.SmtpTransactionListener smtpListener = new AfvPopSmtpMgr.SmtpTransactionListener() {
				private void log(String msg) {
					Log.i("AfvPopSmtpMgr.SmtpTransactionListener", msg);
				}

				private int _iMsgsSent = 0;
				private boolean _bError = false;
				private AfvSmtpSender.AfvSmtpMessage _emailAux = null;

				@Override
				public void smtpOnMessagePartiallyDelivered(TransportEvent event) {
					log("smtpOnMessagePartiallyDelivered");
				}

				@Override
				public void smtpOnMessageNotDelivered(TransportEvent event) {
					// Clearing _emailAux means a later delivered event cannot mark this mail as
					// sent; the error flag changes the closing summary.
					log("smtpOnMessageNotDelivered");
					addMessage("Mensagem não enviada.");
					_bError = true;
					_emailAux = null;
				}

				@Override
				public void smtpOnMessageDelivered(TransportEvent event) {
					if (_emailAux != null) {
						log("smtpOnMessageDelivered");
						addMessage("Mensagem enviada.");

						marcarMensagemEnviada(_emailAux.getID());
						
						// When the mail is the ZIP mail in POP/SMTP mode, its delivery also marks
						// orders and records the communication.
						if (isCheckSmtpPedidoMensagem(_emailAux.getID())) {
							marcarPedidosTransmitidos();
							AfvUtil.setComCfg();
						}

						_iMsgsSent++;
					}

					_emailAux = null;
				}

				@Override
				public void smtpOnConnectionOpened(ConnectionEvent event) {
					log("smtpOnConnectionOpened");
					
					addMessage("Conectado no servidor de envio.");
				}

				@Override
				public void smtpOnConnectionDisconnected(ConnectionEvent event) {
					log("smtpOnConnectionDisconnected");
					
					addMessage("Desconectado do servidor.\n");
				}

				@Override
				public void smtpOnConnectionClosed(ConnectionEvent event) {
					log("smtpOnConnectionClosed");
					
					addMessage("Desconectado do servidor de envio.\n"
							+ (_iMsgsSent > 0 ? _iMsgsSent + " mensagen(s) enviada(s)."
									: _bError ? "Erro durante o processo." : "Sem mensagens para enviar."));
				}

				@Override
				public AfvSmtpSender.AfvSmtpMessage smtpCreateMessage() {				
					_emailAux = getNextMessage();
					
					log("smtpCreateMessage");
					
					if (_emailAux != null) {
						StringBuilder sbDestinatarios = new StringBuilder();
						
						if (_emailAux.getCc() != null) {
							for (String emailEmCopia : _emailAux.getCc()) {
								if (sbDestinatarios.length() > 0)
									sbDestinatarios.append(", ");
								
								sbDestinatarios.append(emailEmCopia);
							}
						
							sbDestinatarios.append(
								_emailAux.getTo() + ", ", 
								0, 
								(_emailAux.getTo() + ", ").length());
						}
						
						addMessage("Criando mensagem para envio...");
						addMessage("Mensagem criada.\nEnviando para " + sbDestinatarios.toString());
						
						return _emailAux;
					}
					
					// Returning null tells the manager there is nothing more to send.
					if (_iMsgsSent == 0)
						addMessage("Sem mensagens para enviar.");
					else if (_iMsgsSent > 0)
						addMessage("Envio finalizado.");
					
					return null;
				}
				
				// The ZIP mail carries the decimal string of Integer.MAX_VALUE as its ID, and it
				// is queued only in POP/SMTP mode.
				private boolean isCheckSmtpPedidoMensagem(String codigoEmail) {
					if (_iCommType == CommType.POP_SMTP && StringUtils.equals(codigoEmail, Integer.toString(Integer.MAX_VALUE)))
						return true;
					
					return false;
				}
			};
			
			AfvPopSmtpMgr popSmtpMgr = new AfvPopSmtpMgr(
					popSmtpCfg.getPopServer(),
					String.valueOf(popSmtpCfg.getPopPort()),
					popSmtpCfg.getSmtpServer(),
					String.valueOf(popSmtpCfg.getSmtpPort()),
					popListener,
					smtpListener);

			popSmtpMgr.setUsuarioPop(popSmtpCfg.getPopUser());
			popSmtpMgr.setSenhaPop(popSmtpCfg.getPopPsw());
			popSmtpMgr.setUsuarioSmtp(popSmtpCfg.getSmtpUser());
			popSmtpMgr.setSenhaSmtp(popSmtpCfg.getSmtpPsw());
			
			popSmtpMgr.setHabilitaAutenticacaoPop(popSmtpCfg.isPopAuth());
			popSmtpMgr.setHabilitaSslPop(popSmtpCfg.isPopSsl());
			popSmtpMgr.setHabilitaTlsPop(popSmtpCfg.isPopTls());
			
			popSmtpMgr.setHabilitaAutenticacaoSmtp(popSmtpCfg.isSmtpAuth());
			popSmtpMgr.setHabilitaSslSmtp(popSmtpCfg.isSmtpSsl());
			popSmtpMgr.setHabilitaTlsSmtp(popSmtpCfg.isSmtpTls());
			popSmtpMgr.setDebug(popSmtpCfg.isDebug());
			
			addMessage("Inicializado.");
			addMessage("Realizando transação de emails...");
			
			// startTransactions blocks the worker thread until both transactions finish. Its
			// result decides the status line and, together with isStopOnFailure, whether the FTP
			// phase runs.
			bPopSmtpRet = popSmtpMgr.startTransactions();
			popSmtpMgr = null;
			System.gc();
			
			if (bPopSmtpRet) {
				addMessage("Transação finalizada.\n");
			}
			else 
				addMessage("Falha no processo.\n");

			// In POP/SMTP mode the exchange ends here, and the finish or restart is posted to the
			// main thread.
			if (_iCommType == CommType.POP_SMTP) {
				addMessage("Comunicação POP/SMTP finalizada com exito.");
				sendPostReiniciarSistema();
			} else
				addMessage("\n");
		}
		
		// When no mail configuration exists, bPopSmtpRet stays true, so the condition is already
		// true and popSmtpCfg, which is null, is never read.
		if (_iCommType == CommType.FTP && (bPopSmtpRet || !popSmtpCfg.isStopOnFailure())) {
			// Walks the FTP entries of this Configuration; those built in onStartComm have exactly
			// one. Each entry logs in, uploads, downloads and logs out.
			if (cfg.moveToFirstPosition()) {
				while(true) {
					// The manager receives _hMessages, the same handler that runs the
					// progress-dialog cases.
					FtpMgr mgr = new FtpMgr(_hMessages);
					
					if (mgr != null) {
						
						// Percorre as configurações FTP; em caso de falha passa para a próxima
						try {
							// A successful upload marks orders and records the communication, and
							// a successful download flags the import that later triggers a
							// restart.
							if (iniciarTransacaoFtp(mgr, cfg)) {
								if (enviarArquivosFtp(mgr, cfg)) {
									marcarPedidosTransmitidos();
									AfvUtil.setComCfg();
								}
							
								if (receberArquivosFtp(mgr, cfg)) {
									_bImportText = true;
								}
							}
							
							mgr.disconnectAndLogout();
							System.gc();
							
							addMessage("\nDesconectando...");
							addMessage("\nDesconectado, comunicação FTP finalizada com exito.");
								
							if (!cfg.moveToNextPosition()) break;
						} catch (Exception e) {
							
							// The disconnect is attempted on a best-effort basis; its own failure
							// is only logged, so the original exception is the one kept.
							try {
								if (mgr != null)
									mgr.disconnect();
							} catch (Exception ex) {
								AfvSys.addLog(ex);
							}
							
							// Força a exceção ao último cfg fazendo o tratamento nela 
							if (!cfg.moveToNextPosition()) throw e;
						}
					}
				}
			}	
			// Reached only when no exception escaped the loop: the connection counts as performed,
			// and the closing step is posted.
			setConnectionPerformed(true);
			sendPostReiniciarSistema();
		}
	}

	/**
	 * Always returns true; connect or login failures are thrown instead.
	 */
	private boolean iniciarTransacaoFtp(FtpMgr mgr, Configuration cfg) throws Exception
	{
		addMessage("Iniciando Comunicação FTP...");
		addMessage("Conectando em \"" + cfg.getFtpHostName() + "\"...");
		
		mgr.connect(cfg.getFtpHostName(), cfg.getFtpPort());

		addMessage("Conectado, efetuando login com \""
				+ cfg.getFtpUser() + "\"...");

		mgr.login(cfg.getFtpUser(), cfg.getFtpPass());
		
		return true;
	}
	
	/**
	 * Uploads every file in AfvSys.getDirEnvia() matched by the pattern into the receiving dir.
	 * Each file is sent under a temporary name and then renamed. Example: PED.TXT with vendor code
	 * 12 is put as PED.TX_12 and renamed to PED.TXT. A transfer cut off midway leaves the
	 * temporary name behind, and the cleanup below removes it.
	 */
	private boolean enviarArquivosFtp(FtpMgr mgr, Configuration cfg) throws Exception {
		boolean bDataToSender = false;
		
		addMessage("\nAcessando o diretório \"" + cfg.getReceivingDir() + "\"...");
		mgr.changeDir(cfg.getReceivingDir());
		addMessage("Diretório acessado, verificando arquivos para envio...");
		File[] files = new File(AfvSys.getDirEnvia()).listFiles(new FileSystem.FileFilter(".*\\..*"));
		
		if (files != null && files.length > 0) {
			String strArq = (files.length > 1 ? "arquivos" : "arquivo");
			String strFound = (files.length > 1 ? "encontrados" : "encontrado");
			addMessage(files.length + " " + strFound + ", enviando " + strArq + "...");
			
			for (File file : files) {
				String strLocalFileName = file.getPath();
				String strRemoteName = file.getName();
				String strTmpRemoteName = getNovoNomeArquivoTemporario(strRemoteName);
				
				addMessage("Enviando \"" + strTmpRemoteName + "\"");
				
				mgr.putFile(strLocalFileName, strTmpRemoteName, cfg.isFtpInPassiveMode());
				
				addMessage("Enviado, renomeando para \"" + strRemoteName + "\"...");
				
				mgr.rename(strTmpRemoteName, strRemoteName);
				
				addMessage("Renomeado.");
			}
			
			// For SPYMARKET with a control name, an .ok file is created or overwritten locally and
			// uploaded under its own name, without the temporary rename. It is then deleted
			// locally, or scheduled for deletion on exit.
			if (tipoAplicacao() == AfvSystemStartupActivity.APPTYPE.SPYMARKET
				&& nomeArquivoPontoOk().length() > 0) {
				File f = new File(AfvSys.getDirEnvia(), nomeArquivoPontoOk() + ".ok");
				
				if (f != null && ((f.exists() && f.isFile()) || f.createNewFile())) {
					if (f.canWrite()) {
						FileWriter fileWriter = null;
						
						try {
							fileWriter = new FileWriter(f, false);
							fileWriter.write("Não deletar este arquivo ! Arquivo de controle gerado na comunicação FTP para aplicações do SpyMarket.");
						} catch (Exception e) {
							AfvSys.addLog(e);
						} finally {
							if (fileWriter != null) {
								fileWriter.flush();
								fileWriter.close();
							}
						}
					}
					
					mgr.putFile(f.getPath(), f.getName(), cfg.isFtpInPassiveMode());
		
					if (f.exists() && f.isFile() && !f.delete())
						f.deleteOnExit();
				}
			}

			if (files.length == 1)
				addMessage("Arquivo enviado.");
			else
				addMessage("Arquivos enviados.");
			
			// True only when at least one local file was uploaded; this result gates marking the
			// orders.
			bDataToSender = true;
		}
		else addMessage("Sem arquivos para enviar.");
		
		closeProgressBarDialog();
		
		// Lists the current remote directory and deletes every file whose extension ends with the
		// temporary suffix. Example: PED.TX_12 has the extension TX_12, which ends with "_12", so
		// it is deleted.
		if (isCodigoVendedorValido()) {
			addMessage("Listando arquivos enviados no Diretório...");
			
			FTPFile[] remoteFiles = mgr.list();
			if (remoteFiles != null && remoteFiles.length > 0) {
				addMessage(remoteFiles.length + " arquivos encontrados, analisando lista de arquivos...");
				addMessage("Classificando os arquivos corrompidos...");
				
				final String complExtensaoArquivoFtp = getComplExtensaoArquivoTemporario();
				ArrayList<Integer> arrFileIndex = new ArrayList<Integer>();
				String extensaoArquivoFtpCorrompido;
				
				for (int i = 0; i < remoteFiles.length; ++i)
					if (remoteFiles[i] != null)
					{
						extensaoArquivoFtpCorrompido = FilenameUtils.getExtension(remoteFiles[i].getName().toUpperCase(Locale.getDefault()));
						if (StringUtils.endsWithIgnoreCase(extensaoArquivoFtpCorrompido, complExtensaoArquivoFtp))
							arrFileIndex.add(Integer.valueOf(i));
					}
				
				if (arrFileIndex.size() > 0) {
					addMessage(arrFileIndex.size() + " arquivos corrompidos para excluir, excluindo arquivos...");
					
					int iIndex;
					for (int i = 0; i < arrFileIndex.size(); ++i) {
						iIndex = arrFileIndex.get(i).intValue();
						
						if (iIndex > -1 && iIndex < remoteFiles.length) {
							addMessage("Excluindo \"" + remoteFiles[iIndex].getName() + "\"...");
							mgr.deleteFile(remoteFiles[iIndex].getName());
						}
					}
					
					if (arrFileIndex.size() == 1)
						addMessage("Arquivo corrompido excluido.");
					else
						addMessage("Arquivos corrompidos excluidos.");
				}
				else
					addMessage("Sem arquivos corrompidos para excluir.");
			}
			else
				addMessage("Sem arquivos para excluir.");
			
			closeProgressBarDialog();
		}

		return bDataToSender;
	}
	
	/**
	 * Drops the last character of the name and appends the suffix, for example "A.TXT" with code 5
	 * becomes "A.TX_5".
	 */
	private String getNovoNomeArquivoTemporario(String nomeArquivo)
	{
		return StringUtils.substring(nomeArquivo, 0, nomeArquivo.length() - 1) + getComplExtensaoArquivoTemporario();
	}
	
	/**
	 * With no vendor code the suffix is just "_".
	 */
	private String getComplExtensaoArquivoTemporario() {
		return "_" + (isCodigoVendedorValido() ? getCodigoVendedorAFV() : "");
	}

	/**
	 * Downloads every file in the sending dir whose extension is listed in
	 * EXTENSOES_BAIXADAS_POR_FTP into the data directory, deleting each remote copy after
	 * download. bDataToReceive becomes true once the candidate list is non-empty.
	 */
	private boolean receberArquivosFtp(FtpMgr mgr, Configuration cfg) throws Exception
	{
		boolean bDataToReceive = false;
		
		addMessage("\nAcessando o diretório \"" + cfg.getSendingDir() + "\"...");
		mgr.changeDir(cfg.getSendingDir());
		addMessage("Diretório acessado, listando arquivos...");
		FTPFile[] files = mgr.list();
		
		if (files != null && files.length > 0)
		{
			addMessage(files.length + " arquivos encontrados, analisando lista de arquivos...");
			ArrayList<Integer> arrFileIndex = new ArrayList<Integer>();
			String extensaoArquivoFtp;
			
			for (int i = 0; i < files.length; ++i)
				if (files[i] != null) {
					// The extension is upper-cased before the lookup, so "dados.zip" is looked up
					// as "ZIP", and the list entries must be upper case.
					extensaoArquivoFtp = FilenameUtils.getExtension(files[i].getName().toUpperCase(Locale.getDefault()));
					
					if (ArrayUtils.indexOf(EXTENSOES_BAIXADAS_POR_FTP, extensaoArquivoFtp) != -1)
						arrFileIndex.add(Integer.valueOf(i));
				}
			
			if (arrFileIndex.size() > 0) {
				addMessage(arrFileIndex.size() + " arquivos para receber, baixando arquivos...");
				
				String strFileName = null;
				String strLocalFileName = null;
				int iIndex;
				
				for (int i = 0; i < arrFileIndex.size(); ++i) {
					iIndex = arrFileIndex.get(i).intValue();
					strFileName = files[iIndex].getName();
					strLocalFileName = AfvSys.getDirDados() + File.separator + strFileName;

					// A name that would resolve outside the data directory is skipped and stays on
					// the server.
					if (!isInsideDir(AfvSys.getDirDados(), strLocalFileName)) {
						addMessage("Ignorando \"" + strFileName + "\".");
						continue;
					}
					
					addMessage("Recebendo \"" + strFileName + "\"...");
					
					mgr.getFile(strLocalFileName, strFileName, cfg.isFtpInPassiveMode());
					mgr.deleteFile(strFileName);
					// After each file the session is closed and reopened in the sending dir, so
					// every download starts on a fresh connection.
					mgr.disconnectAndLogout();
					mgr.connect(cfg.getFtpHostName(), cfg.getFtpPort());

					mgr.login(cfg.getFtpUser(), cfg.getFtpPass());
					mgr.changeDir(cfg.getSendingDir());
				}
				
				if (arrFileIndex.size() == 1)
					addMessage("Arquivo recebido.");
				else
					addMessage("Arquivos recebidos.");
				
				bDataToReceive = true;
			}
			else addMessage("Sem arquivos para receber.");
		}
		else addMessage("Sem arquivos para receber.");
		closeProgressBarDialog();
		
		return bDataToReceive;
	}

	/**
	 * Fills the spinner with (id, description) pairs for the chosen type. Outside SPYMARKET, FTP
	 * takes rows typed 'F'; POP/SMTP takes rows typed 'P' with all four server fields set; SyncCli
	 * takes everything else. SPYMARKET takes type 0 for SyncCli and types 1 or 2 for both other
	 * modes. An empty result shows the no-configuration alert.
	 */
	private void loadConfigurations() {
		boolean bHasConfig = false;
		DatabaseCursor cr = null;
		
		if (tipoAplicacao() != AfvSystemStartupActivity.APPTYPE.SPYMARKET) {
			if (_iCommType == CommType.SynCli) {
				cr = AfvDta.sqlExec("SELECT IFNULL(SEQTELEFONE,'') "
						+ "AS SEQTELEFONE, IFNULL(DESCRICAO,'') "
						+ "AS DESCRICAO FROM T_TELEFONE "
						+ "WHERE TIPOCOMUNICACAO <> 'F' AND TIPOCOMUNICACAO <> 'P' ORDER BY 1 ");
			} else if (_iCommType == CommType.FTP) {
				cr = AfvDta.sqlExec("SELECT IFNULL(SEQTELEFONE,'') "
						+ "AS SEQTELEFONE, IFNULL(DESCRICAO,'') "
						+ "AS DESCRICAO FROM T_TELEFONE "
						+ "WHERE TIPOCOMUNICACAO = 'F' ORDER BY 1 ");
			} else if (_iCommType == CommType.POP_SMTP) {
				cr = AfvDta.sqlExec("SELECT IFNULL(SEQTELEFONE,'') "
						+ "AS SEQTELEFONE, IFNULL(DESCRICAO,'') "
						+ "AS DESCRICAO FROM T_TELEFONE "
						+ "WHERE TIPOCOMUNICACAO = 'P' AND SERVIDORPOP IS NOT NULL AND SERVIDORSMTP IS NOT NULL "
						+ "AND USUARIOPOP IS NOT NULL AND SENHAPOP IS NOT NULL ORDER BY 1 ");
			}
		} else {
			if (_iCommType == CommType.SynCli) {
				cr = AfvDta.sqlExec("SELECT IFNULL(SQ_TELEFONE,'') "
									+ "AS SQ_TELEFONE, IFNULL(NR_TELEFONE,'') "
									+ "AS NR_TELEFONE FROM T_LISTA_FONE "
									+ "WHERE TP_COMUNICACAO = 0 ORDER BY SQ_TELEFONE");
			} else {
				cr = AfvDta.sqlExec("SELECT IFNULL(SQ_TELEFONE,'') "
									+ "AS SQ_TELEFONE, IFNULL(NR_TELEFONE,'') "
									+ "AS NR_TELEFONE FROM T_LISTA_FONE "
									+ "WHERE TP_COMUNICACAO = 1 OR TP_COMUNICACAO = 2 ORDER BY SQ_TELEFONE");
			}
		}
		
		// The assignment inside the condition records whether the cursor has at least one row.
		if (bHasConfig = (cr != null && cr.moveToFirst()))
			_spnPhoneNumbers.fillList(cr, 0, 1, true);
		
		if (!bHasConfig)
			showWithoutCfgsAlert();
	}

	/**
	 * ORs together the flags of every configuration row; unknown or empty letters are ignored.
	 * SPYMARKET maps a TP_COMUNICACAO of 0 or null to 'T' and everything else to 'F', so it never
	 * yields POP_SMTP. A cursor error is printed, and the flags gathered so far are returned.
	 */
	private int getCommType()
	{
		DatabaseCursor cr = null;
		
		if (tipoAplicacao() == AfvSystemStartupActivity.APPTYPE.SPYMARKET) {
			cr = AfvDta.sqlExec("select case when IFNULL(TP_COMUNICACAO,0) = 0 then 'T' else 'F' end TIPOCOMUNICACAO from T_LISTA_FONE");
		} else {
			cr = AfvDta.sqlExec("select IFNULL(TIPOCOMUNICACAO,'') AS TIPOCOMUNICACAO from T_TELEFONE");
		}
		
		int iTipo = 0;

		try {
			if (cr.moveToFirst())
			{
				do {
					String strTipo = cr.getString(0);

					if (strTipo != null && strTipo.length() > 0) {
						if (strTipo.equalsIgnoreCase("F"))
							iTipo |= CommType.FTP;
						else if (strTipo.equalsIgnoreCase("T"))
							iTipo |= CommType.SynCli;
						else if(strTipo.equalsIgnoreCase("P"))
							iTipo |= CommType.POP_SMTP;
					}
				} while (cr.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cr != null)
				cr.close();
		}

		return iTipo;
	}

	/**
	 * OK goes through onBackPressed, so a blocked or validated activity may still ask for the day
	 * password instead of closing.
	 */
	private void showWithoutCfgsAlert() {
		AfvUtil.showAlertDialog(
				"Sem Configurações para a Comunicação com a Empresa.",
				"Comunicação Empresa",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,	int which) {
						onBackPressed();
					}
				});
	}

	/**
	 * Builds the chooser view: a title and three buttons with 80 dp side margins, faded in over
	 * 400 ms by a layout animation. It stores the buttons in the fields that onClick compares
	 * against.
	 */
	private LinearLayout createView1() {
		LinearLayout llParent = new LinearLayout(this);
		TextView tvInformation = new TextView(this);
		Button btnSyncnet = new Button(this);
		Button btnFtp = new Button(this);
		Button btnPopSmtp = new Button(this);

		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		// Margins are given in dp and converted to pixels for the current display density.
		float fLeftMargin = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 80, getResources()
						.getDisplayMetrics());
		float fRightMargin = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 80, getResources()
						.getDisplayMetrics());

		float fBottomMargin1 = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 20, getResources()
						.getDisplayMetrics());
		float fBottomMargin2 = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 2, getResources()
						.getDisplayMetrics());
		lp1.setMargins(0, 0, 0, (int) fBottomMargin1);
		lp2.setMargins((int) fLeftMargin, 0, (int) fRightMargin, (int) fBottomMargin2);
		lp3.setMargins((int) fLeftMargin, 0, (int) fRightMargin, (int) fBottomMargin2);
		lp4.setMargins((int) fLeftMargin, 0, (int) fRightMargin, (int) fBottomMargin2);

		llParent.setOrientation(LinearLayout.VERTICAL);

		AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
		alpha.setDuration(400);
		alpha.setInterpolator(new LinearInterpolator());
		LayoutAnimationController animController = new LayoutAnimationController(
				alpha);
		llParent.setLayoutAnimation(animController);

		tvInformation.setText("Escolha o Tipo de Comunicação");
		tvInformation.setGravity(Gravity.CENTER);

		btnSyncnet.setText("SyncNet");
		btnFtp.setText("FTP");
		btnPopSmtp.setText("POP/SMTP");

		llParent.addView(tvInformation, lp1);
		llParent.addView(btnSyncnet, lp2);
		llParent.addView(btnFtp, lp3);
		llParent.addView(btnPopSmtp, lp4);

		_btnSynccli = btnSyncnet;
		_btnFtp = btnFtp;
		_btnPopSmtp = btnPopSmtp;

		return llParent;
	}

	/**
	 * Delegates building the form to the overridable CustomLayout but keeps references to every
	 * control. The status box cannot take focus, so the user cannot edit it.
	 */
	private ViewGroup createView2() {
		CustomLayout customLayout = getCustomLayout();

		_edtStatus = customLayout.setStatusEditText(this);
		_edtStatus.setGravity(Gravity.TOP | Gravity.LEFT);
		_edtStatus.setFocusableInTouchMode(false);
		_edtStatus.setFocusable(false);

		_spnPhoneNumbers = customLayout.setPhoneNumberSpinner(this);

		_cbxCheckBox = customLayout.setSendDataBaseCheckBox(this);
		_cbxCheckBox.setVisibility(habilitarExportacaoBD() ? View.VISIBLE : View.GONE);

		_btnStart = customLayout.setStartButton(this);

		_btnCancel = customLayout.setCancelButton(this);

		return customLayout.addControlsInParent(this, _edtStatus,
				_spnPhoneNumbers, _cbxCheckBox, _btnStart, _btnCancel);
	}

	/**
	 * The default layout stacks the status box over a row holding the spinner and checkbox and a
	 * gray bar holding Start and Cancel. An override can rearrange them, but it must return
	 * controls of these types.
	 */
	protected CustomLayout getCustomLayout() {
		return new CustomLayout() {
			@Override
			public EditText setStatusEditText(Context context) {
				EditText edtStatus = new EditText(context);

				edtStatus.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				edtStatus
				.setLayoutParams(getFormLayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, 1));

				return edtStatus;
			}

			@Override
			public AfvSpinner setPhoneNumberSpinner(Context context) {
				AfvSpinner spnPhoneNumbers = new AfvSpinner(context);

				spnPhoneNumbers
				.setLayoutParams(getFormLayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, 1));

				return spnPhoneNumbers;
			}

			@Override
			public CheckBox setSendDataBaseCheckBox(Context context) {
				CheckBox cbxSendDataBase = new CheckBox(context);

				cbxSendDataBase
				.setLayoutParams(getFormLayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, 0));
				cbxSendDataBase.setText("Enviar B.D");
				cbxSendDataBase.setLines(1);

				return cbxSendDataBase;
			}

			@Override
			public View setStartButton(Context context) {
				return getButtonControl(context, "Iniciar", true);
			}

			@Override
			public View setCancelButton(Context context) {
				return getButtonControl(context, "Cancelar", false);
			}

			@Override
			public ViewGroup addControlsInParent(Context context,
					EditText status, AfvSpinner phoneNumber,
					CheckBox sendDataBase, View startButton,
					View cancelButton) {

				// Only the status box has weight 1 in the vertical parent, so it takes the space
				// the two rows leave.
				LinearLayout parent = new LinearLayout(context);

				parent
				.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT));
				parent.setOrientation(LinearLayout.VERTICAL);

				LinearLayout formControls = new LinearLayout(context);

				formControls
				.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));

				formControls.setOrientation(LinearLayout.HORIZONTAL);

				LinearLayout actionControls = new LinearLayout(context);

				actionControls
				.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));

				actionControls
				.setBackgroundColor(AfvSys
						.getColor(android.R.color.darker_gray));

				actionControls.setOrientation(LinearLayout.HORIZONTAL);

				formControls.addView(phoneNumber, phoneNumber.getLayoutParams());
				formControls.addView(sendDataBase, sendDataBase.getLayoutParams());

				actionControls.addView(startButton, startButton.getLayoutParams());
				actionControls.addView(cancelButton, cancelButton.getLayoutParams());

				parent.addView(status, status.getLayoutParams());
				parent.addView(formControls, formControls.getLayoutParams());
				parent.addView(actionControls, actionControls.getLayoutParams());

				return parent;
			}
		};
	}

	/**
	 * Weight 1 gives Start and Cancel equal widths. The outer side gets 60 dp and the inner side 5
	 * dp, so the left button has 60 on the left and 5 on the right, and the right button is
	 * mirrored.
	 */
	private View getButtonControl(Context context, String text, boolean left) {
		int fLeftRightMargin = (int) TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
						getResources().getDisplayMetrics());
		int fMiddleMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 5, getResources()
						.getDisplayMetrics());
		int fVerticalMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 2, getResources()
						.getDisplayMetrics());

		LinearLayout.LayoutParams btnControlLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1);

		btnControlLayoutParams.setMargins(left ? fLeftRightMargin
				: fMiddleMargin, fVerticalMargin, left ? fMiddleMargin
						: fLeftRightMargin, fVerticalMargin);

		Button btnControl = new Button(context);

		btnControl.setLayoutParams(btnControlLayoutParams);
		btnControl.setText(text);
		btnControl.setLines(1);

		return btnControl;
	}

	/**
	 * Every form control gets a 3 dp margin. A weight of 0 leaves the LayoutParams weight at its
	 * default.
	 */
	private LinearLayout.LayoutParams getFormLayoutParams(int width, int weight) {
		int margin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 3, getResources()
						.getDisplayMetrics());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				width, ViewGroup.LayoutParams.WRAP_CONTENT);

		layoutParams.setMargins(margin, margin, margin, margin);

		if (weight > 0)
			layoutParams.weight = weight;

		return layoutParams;
	}

	/**
	 * Disables Start and checks connectivity on a new thread. If the device is already online,
	 * Start is re-enabled at once. Otherwise the thread polls once a second until the device is
	 * online or the activity is destroyed. Exceptions from the check or the sleep are logged.
	 */
	private synchronized void verificarConectividade()
	{
		_btnStart.setEnabled(false);
		
		final Context ctxLastContext = this;
		
		// Thread criada para verificar se está com conexão ativa
		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					if (!AfvUtil.isOnline())
					{
						boolean bFinalize = false;
						
						while (!bFinalize && !_isCloseActivity)
						{
							// Start is re-enabled only while this activity is still AfvSys's main
							// context.
							if (ctxLastContext == AfvSys.getMainContext()
									&& AfvUtil.isOnline())
							{
								bFinalize = true;
								_hMessages.sendMessage(_hMessages.obtainMessage(AfvMessagesType.CONNECTIVITY, 1, 0));
								break;
							}
							
							sleep(1000L);
						}
					}
					else _hMessages.sendMessage(_hMessages.obtainMessage(AfvMessagesType.CONNECTIVITY, 1, 0));
				}
				catch (Exception ex)
				{
					AfvSys.addLog(ex);
				}

				super.run();
			}
		};

		t.setName("Thread_VerificandoConectividade");
		t.start();
	}

	/**
	 * Removes and returns the head of the queue, or null when the queue is empty.
	 */
	private AfvSmtpSender.AfvSmtpMessage getNextMessage()
	{
		return (_smtpMessages != null && _smtpMessages.size() > 0 ? _smtpMessages.remove(0) : null);
	}

	/**
	 * Rebuilds the outgoing queue. In POP/SMTP mode the ZIP mail, when its file exists, goes
	 * first; the stored mails selected by dataEnvio follow. Any exception is logged and leaves the
	 * queue as filled so far. A throw from criarEmailComArquivoZipEmAnexo therefore leaves it
	 * empty.
	 */
	private void makeSmtpMessages(Configuration cfg) {
		_smtpMessages.clear();
	
		try {
			if (_iCommType == CommType.POP_SMTP)
			{
				AfvSmtpSender.AfvSmtpMessage email = criarEmailComArquivoZipEmAnexo(cfg.getPopSmtpConfigurations());
				
				if (email != null)
					_smtpMessages.add(email);
			}

			// The WHERE text is " DATAENVIO IS NULL " when dataEnvio() is null, and otherwise "
			// DATAENVIO = " followed by the date quoted with AfvUtil.aspas.
			DatabaseCursor crEmails = AfvDta.sqlExec(AfvComunicationActivity.getMailMessageQuery(" DATAENVIO" +
					(dataEnvio() != null ? " = " + AfvUtil.aspas(Util.dateToStr(dataEnvio())) : " IS NULL "))
					.toString());
			
			if (crEmails != null)
			{
				if (crEmails.moveToNext())
				{
					do
					{
						String strOrigemNome = !crEmails.isNull("ORIGEMNOME") ? crEmails.getString("ORIGEMNOME") : "";
						String strCorpoTexto = !crEmails.isNull("CORPOTEXTOPURO") ? crEmails.getString("CORPOTEXTOPURO") : "";
						String strDestinoEmail = !crEmails.isNull("DESTINOENDERECO") ? crEmails.getString("DESTINOENDERECO") : "";
						String strAssuntoEmail = !crEmails.isNull("ASSUNTO") ? crEmails.getString("ASSUNTO") : "";
						String strCopiaPara = !crEmails.isNull("COPIAPARA") ? crEmails.getString("COPIAPARA") : "";
						String strOrigemEmail = !crEmails.isNull("ORIGEMENDERECO") ? crEmails.getString("ORIGEMENDERECO") : "";
						String strAnexoEmail = !crEmails.isNull("ANEXO") ? crEmails.getString("ANEXO") : "";
						String strCodigoEmail = !crEmails.isNull("CODIGO") ? crEmails.getString("CODIGO") : "";
						Calendar dtDataEmail = (Calendar) (Calendar.getInstance().clone());
						
						String textoPuro="";
						try
						{
							// The body was stored Base64-encoded by importPOP3Eml; if decoding
							// fails, the mail is sent with an empty body.
							textoPuro = AfvUtil.decodeFromBase64(strCorpoTexto);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
			
						AfvSmtpSender.AfvSmtpMessage afvSmtpMessage = new AfvSmtpSender.AfvSmtpMessage(
								strDestinoEmail,
								strAssuntoEmail,
								textoPuro);
			
						if (!strCopiaPara.equals(""))
						{
							// COPIAPARA is split on semicolons, and each part becomes one Cc
							// address.
							String[] strCc = strCopiaPara.split(";");
			
							for (String destino : strCc)
								afvSmtpMessage.addCc(destino);
						}
			
						if (!strAnexoEmail.equals(""))
						{
							// Attachment paths are separated by "|", and paths that no longer
							// exist are left out without notice.
							String[] arraySplitAnexos = strAnexoEmail.split("\\|");
							
							for (String strAnexo : arraySplitAnexos)
								if (FileSystem.fileExists(strAnexo))
									afvSmtpMessage.addAtach(new File(strAnexo));
						}
			
						afvSmtpMessage.setFrom(strOrigemEmail);
						// The ID is the row's CODIGO, which marcarMensagemEnviada later receives.
						afvSmtpMessage.setID(strCodigoEmail);
			
						_smtpMessages.add(afvSmtpMessage);
					}
					while (crEmails.moveToNext());
				}
				
				crEmails.close();
			}
		}
		catch (Exception ex) {
			AfvSys.addLog(ex);
		}
	}
	
	/**
	 * Throws when there is no mail configuration or no ZIP name, and returns null when the file
	 * does not exist. The subject carries the current millisecond count, and the fixed ID lets the
	 * SMTP listener recognise this mail.
	 */
	private AfvSmtpSender.AfvSmtpMessage criarEmailComArquivoZipEmAnexo(PopSmtpConfigurations cfg) throws FileNotFoundException {
		if (cfg == null)
			throw new RuntimeException("Sem arquivo de configuração!\nImpossivel continuar!");
		
		String nomeArquivoZip = nomeArquivoZip();
		
		if (StringUtils.isEmpty(nomeArquivoZip))
			throw new RuntimeException("O nome do arquivo ZIP para Comunicação POP/SMTP não foi definido!\nImpossivel continuar!");
		
		File fileZip = new File(nomeArquivoZip);
		
		if (fileZip == null || !fileZip.exists() || !fileZip.isFile())
			return null;
	 
		AfvSmtpSender.AfvSmtpMessage smtpMsg = new AfvSmtpSender.AfvSmtpMessage(cfg.getEmailDestination(),
				String.format("Transmissão Pedido - Sequencial %d.", System.currentTimeMillis()),
				"Pedido Anexado.");
		
		smtpMsg.setID(Integer.toString(Integer.MAX_VALUE));
		smtpMsg.addAtach(fileZip);
		
		return smtpMsg;
	}
	
	/**
	 * Carries the server, port, login and security settings for one POP/SMTP transaction. Tls, ssl
	 * and auth all default to false until set; onStartComm sets each one from the overridable
	 * hooks.
	 */
	public static class PopSmtpConfigurations {
		private String _strDescription = "";
		private String _strPopUser = "";
		private String _strPopPass = "";
		private String _strFolderAttach = "";
		private String _strFolderCxMaster = "";
		private String _strPopServer = "";
		private int _iPopPort = 0;
		private boolean _bPopTls = false;
		private boolean _bPopSsl = false;
		private boolean _bPopAuth = false;
		private String _strSmtpUser = "";
		private String _strSmtpPass = "";
		private String _strSmtpServer = "";
		private int _iSmtpPort = 0;
		private String _strEmailDestination = "";
		private boolean _bSmtpTls = false;
		private boolean _bSmtpSsl = false;
		private boolean _bSmtpAuth = false;
		/**
		 * Defaults to stopping after a failure; the 11-argument constructor or the setter can
		 * change it, and onStartComm always sets it to false.
		 */
		private boolean _bStopOnFailure = true;
		private boolean _bDebug = false;
		
		public PopSmtpConfigurations(String description,
									String popServer,
									int popPort,
									String popUser,
									String popPsw,
									String popFolderAttach,
									String smtpServer,
									int smtpPort,
									String smtpUser,
									String smtpPsw) {
			
			_strDescription = description;
			_strPopServer = popServer;
			_iPopPort = popPort;
			_strPopUser = popUser;
			_strPopPass = popPsw;
			_strFolderAttach = popFolderAttach;
			_strSmtpServer = smtpServer;
			_iSmtpPort = smtpPort;
			_strSmtpUser = smtpUser;
			_strSmtpPass = smtpPsw;
		}
		
		/**
		 * Same as the 10-argument constructor, but also sets whether a failed mail transaction
		 * blocks the FTP phase.
		 */
		public PopSmtpConfigurations(String description,
				String popServer,
				int popPort,
				String popUser,
				String popPsw,
				String popFolderAttach,
				String smtpServer,
				int smtpPort,
				String smtpUser,
				String smtpPsw,
				boolean stopOnFailure) {
			
			this(description,
				popServer,
				popPort,
				popUser,
				popPsw,
				popFolderAttach,
				smtpServer,
				smtpPort,
				smtpUser,
				smtpPsw);
			
			_bStopOnFailure = stopOnFailure;
		}
		
		public void setPopTls(boolean enable) {
			_bPopTls = enable;
		}
		
		public void setPopSsl(boolean enable) {
			_bPopSsl = enable;
		}
		
		public void setPopAuth(boolean enable) {
			_bPopAuth = enable;
		}
		
		public void setSmtpTls(boolean enable) {
			_bSmtpTls = enable;
		}
		
		public void setSmtpSsl(boolean enable) {
			_bSmtpSsl = enable;
		}
		
		public void setSmtpAuth(boolean enable) {
			_bSmtpAuth = enable;
		}

		public void setStopOnFailure(boolean stop) {
			_bStopOnFailure = stop;
		}
		
		public void setFolderAttach(String strFolderAttach) {
			// The string setters store "" in place of null, so the getters never return null for
			// these fields.
			_strFolderAttach = strFolderAttach == null ? "" : strFolderAttach;
		}
		
		public String getDescription() {
			return _strDescription;
		}
		
		public String getPopUser() {
			return _strPopUser;
		}
		
		public String getPopPsw() {
			return _strPopPass;
		}
		
		public String getPopServer() {
			return _strPopServer;
		}
		
		public int getPopPort() {
			return _iPopPort;
		}
		
		public boolean isPopAuth() {
			return _bPopAuth;
		}
		
		public boolean isPopSsl() {
			return _bPopSsl;
		}
		
		public boolean isPopTls() {
			return _bPopTls;
		}
		
		public String getSmtpUser()	{
			return _strSmtpUser;
		}
		
		public String getSmtpPsw() {
			return _strSmtpPass;
		}
		
		public String getSmtpServer() {
			return _strSmtpServer;
		}
		
		public int getSmtpPort() {
			return _iSmtpPort;
		}
		
		public void setEmailDestination(String emailDestination) {
			_strEmailDestination = emailDestination == null ? "" : emailDestination;
		}
		
		public String getEmailDestination() {
			return _strEmailDestination;
		}
		
		public boolean isSmtpAuth()	{
			return _bSmtpAuth;
		}
		
		public boolean isSmtpSsl() {
			return _bSmtpSsl;
		}
		
		public boolean isSmtpTls() {
			return _bSmtpTls;
		}
		
		public void setDebug(boolean enabled) {
			_bDebug = enabled;
		}
		
		public boolean isStopOnFailure() {
			return _bStopOnFailure;
		}
		
		public boolean isDebug() {
			return _bDebug;
		}

		public String getFolderAttach() {
			return _strFolderAttach;
		}

		public String getFolderAttachmentBoxMaster() {
			return _strFolderCxMaster;
		}

		public void setFolderAttachmentBoxMaster(String diretorioCaixaMaster) {
			_strFolderCxMaster = diretorioCaixaMaster == null ? "" : diretorioCaixaMaster;
		}
	}
	
	/**
	 * Holds a list of FTP entries with a cursor; each getter reads the entry at the cursor. Past
	 * the end, the getters read a blank entry with empty strings and port 0. The POP/SMTP settings
	 * are shared by all entries.
	 */
	public static class Configuration {
		private int _posConfiguration = 0;
		private PopSmtpConfigurations _popSmtpCfg;
		private final ArrayList<AfvFtpConfig> _afvFtpConfiguration = new ArrayList<AfvFtpConfig>();

		/**
		 * This shorter constructor always sets passive mode to false and no ApnCfg.
		 */
		public Configuration(String description, String ftpHostName,
				int ftpPort, String ftpUser, String ftpPass, String sendingDir,
				String receivingDir) {

			this(description, ftpHostName, ftpPort, ftpUser, ftpPass, false,
					sendingDir, receivingDir, null);
		}

		public Configuration(String description, String ftpHostName,
				int ftpPort, String ftpUser, String ftpPass, boolean ftpPassiveMode, String sendingDir,
				String receivingDir, AfvFtpDlg.ApnCfg apnCfg) {
			
			_afvFtpConfiguration.add(new AfvFtpConfig(description,
					ftpHostName, ftpPort, ftpUser, ftpPass, ftpPassiveMode, sendingDir, receivingDir, apnCfg));
		}
		
		/**
		 * Copies the list by cloning each entry. An entry whose clone fails is logged and left
		 * out; a null list gives an empty configuration.
		 */
		public Configuration(ArrayList<AfvFtpConfig> arrayList) {
			if (arrayList != null) {
				for (AfvFtpConfig afvFtpConfig : arrayList) {
					try {
						_afvFtpConfiguration.add((AfvFtpConfig) afvFtpConfig
								.clone());
					} catch (CloneNotSupportedException e) {
						e.printStackTrace();
						Log.e(AfvFtpConfig.class.getName(), e.getMessage());
					}
				}
			}
			
			return;
		}
		
		public void setPopSmtpConfigurations(PopSmtpConfigurations cfgs) {
			_popSmtpCfg = cfgs;
		}
		
		public PopSmtpConfigurations getPopSmtpConfigurations() {
			return _popSmtpCfg;
		}
		
		/**
		 * Resets the cursor and reports whether any entry exists.
		 */
		public boolean moveToFirstPosition() {
			_posConfiguration = 0;
			
			if (_afvFtpConfiguration != null
				&& _posConfiguration < _afvFtpConfiguration.size()) {
				
				return true;
			}

			return false;
		}
		
		public int getPosition() {
			return _posConfiguration;
		}
		
		/**
		 * The cursor is advanced before the check, so after the last entry it points past the end
		 * and the getters fall back to the blank entry.
		 */
		public boolean moveToNextPosition() {
			_posConfiguration++;
			
			if (_afvFtpConfiguration != null && _posConfiguration < _afvFtpConfiguration.size()) {
				return true;
			}

			return false;
		}
		
		/**
		 * A new blank entry is built on each call past the end, rather than throwing.
		 */
		private AfvFtpConfig getConfigurationAfvFtp() {
			if (_afvFtpConfiguration != null
					&& _posConfiguration < _afvFtpConfiguration.size()) {
				
				return _afvFtpConfiguration.get(_posConfiguration);
			}
			
			return new AfvFtpConfig();
		}
		
		public String getDescription() {
			return getConfigurationAfvFtp().getDescription();
		}

		public String getFtpHostName() {
			return getConfigurationAfvFtp().getFtpHostName();
		}

		public int getFtpPort() {
			return getConfigurationAfvFtp().getFtpPort();
		}

		public String getFtpUser() {
			return getConfigurationAfvFtp().getFtpUser();
		}

		public String getFtpPass() {
			return getConfigurationAfvFtp().getFtpPass();
		}

		public boolean isFtpInPassiveMode() {
			return getConfigurationAfvFtp().isFtpInPassiveMode();
		}
		
		public String getReceivingDir() {
			return getConfigurationAfvFtp().getReceivingDir();
		}

		public String getSendingDir() {
			return getConfigurationAfvFtp().getSendingDir();
		}

		public AfvFtpDlg.ApnCfg getApnCfg() {
			return getConfigurationAfvFtp().getApnCfg();
		}

		/**
		 * All fields are final, so an entry cannot change after construction. A clone shares the
		 * same strings and the same ApnCfg instance.
		 */
		public static class AfvFtpConfig implements Cloneable {

			private final String _strDescription;
			private final String _strFtpHostName;
			private final int _iFtpPort;
			private final String _strFtpUser;
			private final String _strFtpPass;
			private final boolean _bInFtpPassiveMode;
			private final String _strSendingDir;
			private final String _strReceivingDir;
			private final AfvFtpDlg.ApnCfg _apnCfg;

			public AfvFtpConfig(String description, String ftpHostName,
					int ftpPort, String ftpUser, String ftpPass, boolean ftpPassiveMode, String sendingDir,
					String receivingDir, AfvFtpDlg.ApnCfg apnCfg) {
				
				_strDescription = description;
				_strFtpHostName = ftpHostName;
				_iFtpPort = ftpPort;
				_strFtpUser = ftpUser;
				_strFtpPass = ftpPass;
				_bInFtpPassiveMode = ftpPassiveMode;
				_strSendingDir = sendingDir;
				_strReceivingDir = receivingDir;
				_apnCfg = apnCfg;
			}
			
			public AfvFtpConfig(String description, String ftpHostName, int ftpPort, String ftpUser,
					String ftpPass, boolean ftpPassiveMode, String sendingDir, String receivingDir) {
				
				this(description, ftpHostName, ftpPort, ftpUser, ftpPass, ftpPassiveMode, sendingDir, receivingDir, null);
			}
			
			/**
			 * Blank entry with empty strings, port 0, active mode and no ApnCfg.
			 */
			public AfvFtpConfig() {
				this(	 "", 
						"", 
						0, 
						"", 
						"", 
						false, 
						"", 
						"", 
						null);
			}
			
			public String getDescription() {
				return _strDescription;
			}

			public String getFtpHostName() {
				return _strFtpHostName;
			}

			public int getFtpPort() {
				return _iFtpPort;
			}

			public String getFtpUser() {
				return _strFtpUser;
			}

			public String getFtpPass() {
				return _strFtpPass;
			}

			public boolean isFtpInPassiveMode() {
				return _bInFtpPassiveMode;
			}
			
			public String getReceivingDir() {
				return _strReceivingDir;
			}

			public String getSendingDir() {
				return _strSendingDir;
			}

			public AfvFtpDlg.ApnCfg getApnCfg() {
				return _apnCfg;
			}
			
			@Override
			protected Object clone() throws CloneNotSupportedException {
				return super.clone();
			}
		}
	}
	
	/**
	 * Factory used by createView2. Each set* method builds and returns a new control, and
	 * addControlsInParent arranges them and returns the root that becomes the ViewSwitcher's
	 * second child.
	 */
	public static interface CustomLayout {

		EditText setStatusEditText(Context context);

		AfvSpinner setPhoneNumberSpinner(Context context);

		CheckBox setSendDataBaseCheckBox(Context context);

		View setStartButton(Context context);

		View setCancelButton(Context context);

		ViewGroup addControlsInParent(Context context, EditText status,
				AfvSpinner phoneNumber, CheckBox sendDataBase,
				View startButton, View cancelButton);
	}
	
	/**
	 * Opens the dialog with a title chosen by the transfer direction and applies a new maximum
	 * only when the total in arg1 changes. It then sets the progress from arg2 and shows the
	 * transferred amount formatted as a file size. While the activity is finishing, it closes the
	 * dialog instead.
	 */
	private void setStatusProgressBar(Message msg, ContentValues infoSizeFile) {
		if (!isFinishing()) {
			openProgressBarDialog(msg != null ? msg.what == AfvMessagesType.OPEN_PROGRESS_DIALOG_UPLOAD ? "Enviando os Arquivos..." : "Recebendo os Arquivos..." : "Transferindo...");
			
			if (msg != null) {
				// The remembered total is stored under the string form of FILE_SIZE_TRANSFER and
				// compared as a Long.
				if (!infoSizeFile.containsKey(Integer.toString(AfvMessagesType.FILE_SIZE_TRANSFER)) || Long.valueOf(msg.arg1).compareTo(infoSizeFile.getAsLong(Integer.toString(AfvMessagesType.FILE_SIZE_TRANSFER))) != 0) {					
					_pbdlg.setMax(msg.arg1);
					infoSizeFile.put(Integer.toString(AfvMessagesType.FILE_SIZE_TRANSFER), Long.valueOf(msg.arg1));
				}
				
				_pbdlg.setProgress(msg.arg2);
				_pbdlg.setMessage(String.format("Transferindo... %s", Formatter.formatFileSize(this, msg.arg2)));
			}
		} else {
			closeProgressBarDialog();
		}
	}
	
	/**
	 * The title and style are set only while the dialog is hidden, so they stay fixed for the
	 * whole transfer. The dialog cannot be dismissed by the user.
	 */
	private void openProgressBarDialog(String title) {
		if (!_pbdlg.isShowing()) {
			_pbdlg.setMessage("Aguarde...");
			_pbdlg.setTitle(title);
			_pbdlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			_pbdlg.setCancelable(false);
			_pbdlg.show();
		}
	}

	/**
	 * Sets the result and tells onPostCommunication that the communication succeeded only when the
	 * result is RESULT_OK.
	 */
	private void finish(int result, EStatusEndComm status) {
		setResult(result);
		onPostCommunication(status, (result == RESULT_OK ? true : false));
	}
	
	/**
	 * By default both statuses close the activity, and the restart status also calls
	 * reiniciarSistema after finish(). An override changes what happens at the end of every
	 * communication.
	 */
	protected void onPostCommunication(EStatusEndComm status, boolean commSucess) {
		if (status == EStatusEndComm.CLOSE_ACTIVITY || status == EStatusEndComm.CLOSE_ACTIVITY_AND_RESTART)
			finish();
		
		if (status == EStatusEndComm.CLOSE_ACTIVITY_AND_RESTART) {
			reiniciarSistema();
		}
	}
}
