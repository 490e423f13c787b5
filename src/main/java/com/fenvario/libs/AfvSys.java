package com.fenvario.libs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvario.libs.stringutils.StringUtils;
import com.fenvario.libs.ui.AfvSystemStartupActivity;
import com.p.libs.AppCore;
import com.p.libs.FileSystem;
import com.p.libs.Logger;
import com.p.libs.Util;

import java.io.File;

/**
 * Classe responsï¿½vel pelo controle bï¿½sicos das atividades e permissï¿½es do sistema
 * 
 * 
 */
public class AfvSys {

	private final static String LOG_TAG = "com.fenvario.libs.Sys";

	/** Nome do APK */
	private static String _strApkName = "";
	/** Nome do diretï¿½rio principal do sistemas, dentro do CSD */
	private static String _strDirSistema = "Acacia";
	/** Nome do diretï¿½rio que guarda todos os arquivos de dados */
	private static String _strDirDados = "arquivos"; 
	/** Nome do diretï¿½rio com arquivos a serem enviados atravï¿½s da Web */ 
	private static String _strDirEnvia = _strDirDados + "/envia";
	/**
	 * These start as paths relative to the system directory. They become absolute only in startUp,
	 * which prefixes each one in place.
	 */
	private static String _strDirGerencial = _strDirDados + "/gerencial";
	private static String _strDirTmp = _strDirDados + "/tmp";
	private static String _strDirTmpDadosApi = _strDirTmp + "/dadosApi";
	/** Diretï¿½rio dados bakup do sistema */
	private static String _strDirBackup = _strDirDados + "/backup";
	/** Diretï¿½rio de imagens do sistema */
	private static String _strDirImagens = _strDirDados + "/imagens";
	/** Diretï¿½rio de fotos do sistema */
	private static String _strDirFotos = _strDirImagens + "/fotos";
	/** Diretï¿½rio de imagens dos produtos */
	private static String _strDirImagensProdutos = _strDirImagens + "/produtos";
	/** Diretï¿½rio de miniaturas das imagens dos produtos */
	private static String _strDirMinProdutos = _strDirImagensProdutos + "/miniaturas";
	/** Diretï¿½rio de imagens dos grupos de produtos */
	private static String _strDirImagensGruposProdutos = _strDirImagens + "/grupos";
	/** Diretï¿½rio de imagens dos catï¿½logos */
	private static String _strDirImagensCatalogos = _strDirImagens + "/catalogos";
	/** Diretï¿½rio de miniaturas das imagens dos grupos produtos */
	private static String _strDirMinGruposProdutos = _strDirImagensGruposProdutos + "/miniaturas";
	/** Diretï¿½rio de anexos do sistema */
	private static String _strDirAnexos = _strDirDados + "/anexos";
	/** Diretï¿½rio de arquivos de mï¿½dia do sistema */
	private static String _strDirMidias = _strDirDados + "/midia";
	/** Nome do diretï¿½rio com arquivos de backup do aplicativo */
	private static String _strDirAppBackup = "backup";
	/** Nome do diretï¿½rio com arquivos de Log */
	private static String _strDirLogs = "logs";
	/** Nome do diretï¿½rio com arquivos do banco de dados */
	private static String _strDirDB = "sys";
	/** Nome do banco de dados aberto */
	private static String _strDbName = null;
	/** Habilita a visualizaï¿½ï¿½o dos logs dentro da janela da atividades */
	private static boolean _bToastOnError = false;
	/**
	 * Set only at the end of startUp, after every directory has been created. assertStartup checks
	 * it together with _bAlreadyValidatedLogo.
	 */
	private static boolean _bAlreadyStarted = false;
	/** Indica se o logotipo já foi validado */
	protected static boolean _bAlreadyValidatedLogo = false;

	/**
	 * Configura os diretï¿½rios onde as imagens, arquivos de log, banco de dados,
	 * etc serï¿½o guardados. </br> Essa configuraï¿½ï¿½o ï¿½ obrigatï¿½ria.
	 */
	public static void startUp() {
		startUp(false, "");
	}

	/**
	 * Must run once, after setApplicationContext. Each path field is prefixed in place, so a
	 * second call would nest the prefix again. Example with storage at /sdcard and
	 * addPkgNameAtPaths false: the system directory becomes /sdcard/Acacia and the send directory
	 * becomes /sdcard/Acacia/arquivos/envia.
	 */
	public static void startUp(boolean addPkgNameAtPaths, String apkName) {

		// Guarda o diretï¿½rio atual do cartï¿½o SD
		String strExternalSD = "mounted".equals(Environment.getExternalStorageState()) ? Environment.getExternalStorageDirectory().getPath()
				: null;

		// Validaï¿½ï¿½o do Cartï¿½o SD
		if (strExternalSD == null) {
			// When storage is not mounted nothing is created, and _bAlreadyStarted stays false, so
			// every getter keeps throwing.
			throw new RuntimeException("O Cart\u00e3o SD ainda n\u00e3o est\u00e1 pronto ou n\u00e3o ex\u00edste.");
		}

		// Define o nome do APK
		_strApkName = apkName;

		// Monta os caminhos de todos os subdiretórios que serão usados pelo sistema
		_strDirSistema = strExternalSD + File.separator + _strDirSistema + (addPkgNameAtPaths ? File.separator + Util.getPackageName() : "");
		// Each field still holds its own relative suffix. The lines below depend only on
		// _strDirSistema being set first, not on each other's order.
		_strDirDados = _strDirSistema + File.separator + _strDirDados;
		_strDirEnvia = _strDirSistema + File.separator + _strDirEnvia;
		_strDirGerencial = _strDirSistema + File.separator + _strDirGerencial;
		_strDirTmp = _strDirSistema + File.separator + _strDirTmp;
		_strDirTmpDadosApi = _strDirSistema + File.separator + _strDirTmpDadosApi;
		_strDirBackup = _strDirSistema + File.separator + _strDirBackup;
		_strDirImagens = _strDirSistema + File.separator + _strDirImagens;
		_strDirFotos = _strDirSistema + File.separator + _strDirFotos;
		_strDirImagensProdutos = _strDirSistema + File.separator + _strDirImagensProdutos;
		_strDirMinProdutos = _strDirSistema + File.separator + _strDirMinProdutos;
		_strDirImagensGruposProdutos = _strDirSistema + File.separator + _strDirImagensGruposProdutos;
		_strDirMinGruposProdutos = _strDirSistema + File.separator + _strDirMinGruposProdutos;
		_strDirImagensCatalogos = _strDirSistema + File.separator + _strDirImagensCatalogos;
		_strDirMidias = _strDirSistema + File.separator + _strDirMidias;
		_strDirAnexos = _strDirSistema + File.separator + _strDirAnexos;
		_strDirLogs = _strDirSistema + File.separator + _strDirLogs;
		_strDirDB = _strDirSistema + File.separator + _strDirDB;
		// The app backup directory lives in private internal storage, not under the external
		// system directory. It is null if it could not be created.
		_strDirAppBackup = createAppBackupDiretory(_strDirAppBackup);

		// Cria os diretórios montados acima
		FileSystem.createDirRecursivety(_strDirSistema);
		FileSystem.createDirRecursivety(_strDirDados);
		FileSystem.createDirRecursivety(_strDirEnvia);
		FileSystem.createDirRecursivety(_strDirGerencial);
		FileSystem.createDirRecursivety(_strDirTmp);
		FileSystem.createDirRecursivety(_strDirTmpDadosApi);
		FileSystem.createDirRecursivety(_strDirBackup);
		FileSystem.createDirRecursivety(_strDirImagens);
		FileSystem.createDirRecursivety(_strDirFotos);
		FileSystem.createDirRecursivety(_strDirImagensProdutos);
		FileSystem.createDirRecursivety(_strDirMinProdutos);
		FileSystem.createDirRecursivety(_strDirImagensGruposProdutos);
		FileSystem.createDirRecursivety(_strDirMinGruposProdutos);
		FileSystem.createDirRecursivety(_strDirImagensCatalogos);
		FileSystem.createDirRecursivety(_strDirMidias);
		FileSystem.createDirRecursivety(_strDirAnexos);
		FileSystem.createDirRecursivety(_strDirLogs);
		FileSystem.createDirRecursivety(_strDirDB);

		// Inicializa o logger
		startLogger(_strDirLogs);

		_bAlreadyStarted = true;

	}

	private static String createAppBackupDiretory(String diretory) {
		// Prefers the database context. The fallback calls getMainContext, which throws here
		// because startup has not finished, so a context must already be set.
		ContextWrapper context = new ContextWrapper(((AfvDta.getDataBaseContext() == null) ? getMainContext() : AfvDta.getDataBaseContext()));
		File backupDirectory = context.getDir(diretory, android.content.Context.MODE_PRIVATE);

		// mkdirs returns false for an existing directory, so null comes back only when the
		// directory neither exists nor could be made.
		if ((!backupDirectory.mkdirs() && !backupDirectory.isDirectory())) {
			return null;
		} else {
			return backupDirectory.getAbsolutePath();
		}
	}

	private static void startLogger(String diretoryOfLogs) {
		Logger.startUp(diretoryOfLogs, ((AfvDta.getDataBaseContext() == null) ? getMainContext() : AfvDta.getDataBaseContext()));
	}

	/**
	 * Abre o banco de dados
	 * 
	 * @param dbName
	 *            Nome do banco de dados a ser aberto
	 */
	public static void openDatabase(String dbName, boolean externalDb) {
		openDatabase(dbName, externalDb, null);
	}

	public static void openDatabase(String dbName, boolean externalDb, AfvDta.AfvDatabaseBackupRestoreListener backupRestoreListener) {

		// With externalDb the name goes under the database directory; otherwise it is passed bare
		// to the engine. There is no startup check here, so before startUp the prefix is the
		// relative "sys".
		dbName = ((externalDb) ? _strDirDB + File.separator : "") + dbName;
		AfvDta.initDatabaseEngine(((AfvDta.getDataBaseContext() == null) ? getMainContext() : AfvDta.getDataBaseContext()), dbName,
				backupRestoreListener);

		// Stored with the prefix applied. getDbName returns this full name, or null before any
		// open.
		_strDbName = dbName;

	}

	/**
	 * Abre o banco de dados
	 * 
	 * @param dbName
	 *            Nome do banco de dados a ser aberto
	 */
	public static void openDatabase(String dbName) {
		openDatabase(dbName, true);

	}

	/**
	 * Retorna o nome do banco de dados aberto
	 * 
	 * @return
	 */
	public static String getDbName() {
		return _strDbName;
	}

	/**
	 * Retorna o nome do APK
	 * 
	 * @return O nome do APK
	 */
	public static String getApkName() {
		// Every getter throws until startUp has completed and the logo flag has been set to true.
		assertStartup();

		return _strApkName;
	}

	/**
	 * Retorna o diretï¿½rio de anexos do sistema
	 * 
	 * @return
	 */
	public static String getDirAnexos() {
		assertStartup();

		return _strDirAnexos;
	}

	/**
	 * Retorna o diretï¿½rio com arquivos do banco de dados
	 * 
	 * @return
	 */
	public static String getDirDb() {
		assertStartup();

		return _strDirDB;
	}

	/**
	 * Retorna o diretï¿½rio do Afv
	 * 
	 * @return O nome do diretï¿½rio do Afv
	 */
	public static String getDirSistema() {
		assertStartup();

		return _strDirSistema;
	}

	/**
	 * Retorna o diretï¿½rio de dados
	 * 
	 * @return O nome do diretï¿½rio com arquivos de dados
	 */
	public static String getDirDados() {
		assertStartup();

		return _strDirDados;
	}

	/**
	 * Retorna o caminho absoluto do diretï¿½rio com imagens do sistema
	 * 
	 * @return O caminho absoluto do diretï¿½rio com imagens do sistema
	 */
	public static String getDirImagens() {
		assertStartup();

		return _strDirImagens;
	}

	/**
	 * Retorna o caminho absoluto do diretï¿½rio com fotos
	 * 
	 * @return
	 */
	public static String getDirFotos() {
		assertStartup();

		return _strDirFotos;
	}

	/**
	 * Retorna o diretï¿½rio das imagens dos produtos
	 * 
	 * @return
	 */
	public static String getDirImagensProdutos() {
		assertStartup();

		return _strDirImagensProdutos;
	}

	/**
	 * Retorna o diretï¿½rio das miniaturas das imagens dos produtos
	 * 
	 * @return
	 */
	public static String getDirMiniaturasProdutos() {
		assertStartup();

		return _strDirMinProdutos;
	}

	/**
	 * Retorna o diretï¿½rio das imagens dos grupos de produtos
	 * 
	 * @return
	 */
	public static String getDirImagensGruposProdutos() {
		assertStartup();

		return _strDirImagensGruposProdutos;
	}

	/**
	 * Retorna o diretï¿½rio das miniaturas das imagens dos grupos produtos
	 * 
	 * @return
	 */
	public static String getDirMiniaturasGruposProdutos() {
		assertStartup();

		return _strDirMinGruposProdutos;
	}

	/**
	 * Retorna o diretï¿½rio das imagens dos catï¿½logos
	 * 
	 * @return
	 */
	public static String getDirImagensCatalogos() {
		assertStartup();

		return _strDirImagensCatalogos;
	}

	/**
	 * Retorna o caminho absoluto do diretï¿½rio de arquivos de mï¿½dia do sistema
	 * 
	 * @return
	 */
	public static String getDirMidias() {
		assertStartup();

		return _strDirMidias;
	}

	/**
	 * Retorna o diretï¿½rio de arquivos a enviar
	 * 
	 * @return
	 */
	public static String getDirEnvia() {
		assertStartup();

		return _strDirEnvia;
	}

	/**
	 * Retorna o caminho do diretï¿½rio dos dados gerenciais locais
	 * 
	 * @return
	 */
	public static String getDirGerencial() {
		assertStartup();

		return _strDirGerencial;
	}

	/**
	 * Retorna o caminho do diretï¿½rio temporï¿½rio
	 * 
	 * @return
	 */
	public static String getDirTemp() {
		assertStartup();

		return _strDirTmp;
	}

	/**
	 * Retorna o caminho do diretï¿½rio temporï¿½rio para dados vindo da API
	 * 
	 * @return
	 */
	public static String getDirTempDadosApi() {
		assertStartup();

		return _strDirTmpDadosApi;
	}

	/**
	 * Retorna o caminho do diretï¿½rio de backup
	 * 
	 * @return
	 */
	public static String getDirBackup() {
		assertStartup();

		return _strDirBackup;
	}

	/**
	 * Retorna o nome diretï¿½rio com arquivos de log do sistema
	 * 
	 * @return
	 */
	public static String getDirLogs() {
		assertStartup();

		return _strDirLogs;
	}

	/**
	 * Retorna o nome do diretï¿½rio de arquivos de backup do aplicativo
	 * 
	 * @return
	 */
	public static String getDirAppBackup() {
		assertStartup();

		return _strDirAppBackup;
	}

	/**
	 * Chame esse mï¿½todo no seu construtor para ter acesso ao contexto do aplicativo a partir de qualquer atividade.<br/>
	 * ï¿½ recomendavel que se chame esse mï¿½todo imediatamente apï¿½s a chamada do super().<br/>
	 * Para extrair o contexto salvo chame o mï¿½todo getMainContext()
	 * 
	 * @param contexto
	 *            Contexto do aplicativo
	 */
	public static void setApplicationContext(Context contexto) {
		// Both contexts are set from the same object. startUp relies on one of them being present
		// for the backup directory and the logger.
		AfvDta.setDataBaseContext(contexto);
		setMainContext(contexto);

	}

	public static void setMainContext(Context ctx) {

		AppCore.setActiveContext(ctx);
		AppCore.setValidationKey("VALIDATION_KEY_PLACEHOLDER");

	}

	/**
	 * Retorna o contexto principal configurado no construtor do aplicativo
	 * 
	 * @return
	 */
	public static Context getMainContext() {

		// Also guarded, so the resource, color, string and theme helpers below all fail before
		// startUp and logo validation.
		assertStartup();

		return AppCore.getActiveContext();
	}

	/**
	 * Habilita a visualizaï¿½ï¿½o dos logs dentro da janela da atividades
	 * 
	 * @param enable
	 *            Habilitar?
	 */
	public void setEnableToastTextOnError(boolean enable) {
		_bToastOnError = enable;
	}

	/**
	 * Adiciona uma nova mensagem no arquivo de log
	 * 
	 * @param txt
	 *            Mensagem a ser adicionado ao arquivo de log
	 * @param showToast
	 *            Habilita/Desabilita a mensagem a ser exibida no Toast
	 */
	public static void addLog(String txt, boolean showToast) {

		// Wrapping the text in an Exception records the caller's stack trace along with the
		// message.
		addLog(new Exception(txt), showToast);

	}

	/**
	 * Adiciona uma nova mensagem de exceï¿½ï¿½o no arquivo de log
	 * 
	 * @param ex
	 *            Exceï¿½ï¿½o a ser adicionado ao arquivo de log
	 * @param showToast
	 *            Habilita/Desabilita a mensagem a ser exibida no Toast
	 */
	@SuppressWarnings("unused")
	public static void addLog(Exception ex, boolean showToast) {
		// The shared flag is swapped only for this call and then restored, so a one-off toast
		// choice does not persist.
		boolean bAnterior = _bToastOnError;
		_bToastOnError = showToast;
		addLog(ex);
		_bToastOnError = bAnterior;
	}

	/**
	 * Adiciona uma nova mensagem de exceï¿½ï¿½o no arquivo de log
	 * 
	 * @param ex
	 *            Exceï¿½ï¿½o a ser adicionado ao arquivo de log
	 */
	public static void addLog(Exception ex) {

		Logger.e(LOG_TAG, ex);
		if (_bToastOnError)
			Util.showToastText(Log.getStackTraceString(ex), true);

	}

	/**
	 * Adiciona uma nova mensagem no arquivo de log
	 * 
	 * @param txt
	 *            Mensagem a ser adicionado ao arquivo de log
	 */
	public static void addLog(String txt) {
		Logger.i(LOG_TAG, txt);
	}

	/**
	 * Extrai a cor de acordo com o identificador passado.
	 * 
	 * @param id
	 *            Lista de cores dentro da pasta "R.color"
	 * @return Valor da cor
	 */
	public static int getColor(int id) {
		return getMainContext().getResources().getColor(id);
	}

	/**
	 * Extrai a string de acordo com o identificador passado.
	 * 
	 * @param id
	 *            Lista de cores dentro da pasta "R.string"
	 * @return Valor da string
	 */
	public static String getString(int id) {
		return getMainContext().getResources().getString(id);
	}

	/**
	 * Extrai o elemento drawable passado aos parï¿½metros.
	 * 
	 * @param id
	 *            Id do drawable
	 * @return
	 */
	public static Drawable getDrawable(int id) {
		return getMainContext().getResources().getDrawable(id);
	}

	/**
	 * Extrai o tema atual do aplicativo.
	 * 
	 * @return ï¿½ndice do tema registrado no Manifest do aplicativo
	 */
	public static int getCurrentTheme() {

		return getMainContext().getApplicationInfo().theme;
	}

	/**
	 * Extrai o tema atual selecionado para a activity atual
	 * 
	 * @return ï¿½ndice do tema registrado no Manifest do aplicativo
	 */
	public static int getActivityCurrentTheme() {
		int theme = 0;

		try {
			// Requires the main context to be an Activity. A cast failure or unknown component is
			// logged and 0 is returned.
			theme = getMainContext().getPackageManager().getActivityInfo(((Activity) getMainContext()).getComponentName(), 0).theme;

		} catch (PackageManager.NameNotFoundException e) {
			Logger.e(LOG_TAG, e);
		} catch (Exception ex) {
			Logger.e(LOG_TAG, ex);
		}

		return theme;

	}

	/**
	 * Usado para recuperar atributos de estilos.
	 * 
	 * @param theme
	 *            Id do Tema
	 * @param attr
	 *            lista de atributance
	 * @return
	 */
	public static TypedArray getThemeStyledAttributes(int theme, int[] attr) {

		return getMainContext().getTheme().obtainStyledAttributes(theme, attr);
	}

	/**
	 * Usado para recuperar atributos de estilos do tema atual configurado no activity atual.
	 * 
	 * @param attr
	 *            lista de atributance
	 * @return
	 */
	public static TypedArray getCurrentThemeStyledAttributes(int[] attr) {
		return getThemeStyledAttributes(getActivityCurrentTheme(), attr);
	}

	/**
	 * Built entirely in code, so no layout resource is needed. It stays on screen while the
	 * database engine shuts down.
	 */
	private static class DialogFinalizandoSistema extends Dialog {

		/**
		 * Informa que estï¿½ finalizando o sistema para que o usuï¿½rio nï¿½o fecheou-o antes de todo o processamento do botï¿½o SAIR
		 */
		public DialogFinalizandoSistema(String msgToExit) {

			super(getMainContext(), android.R.style.Theme_Panel);

			// Define as views
			ProgressBar pb = new ProgressBar(getContext());
			// Keeps the low 16 bits of the hash under a fixed high part, e.g. hash 0x12345678
			// gives id 0x7f095678. The text view needs this positive id to be placed RIGHT_OF the
			// bar.
			pb.setId(pb.hashCode() & 0x0000FFFF | 0x7f090000);

			TextView tv = new TextView(getContext());
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			tv.setId(tv.hashCode() & 0x0000FFFF | 0x7f090000);
			tv.setText(msgToExit + "\nFinalizando sistema...");

			RelativeLayout rl = new RelativeLayout(getContext());

			RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			// Reads the progress bar id, so setId above must run first.
			lp2.addRule(RelativeLayout.RIGHT_OF, pb.getId());
			lp2.setMargins(Util.dpToPx(7), 0, 0, 0);

			pb.setLayoutParams(lp1);
			tv.setLayoutParams(lp2);

			rl.addView(pb);
			rl.addView(tv);

			rl.setPadding(Util.dpToPx(5), Util.dpToPx(5), Util.dpToPx(5), Util.dpToPx(5));
			rl.setBackgroundColor(0xaa000000);
			tv.setTextColor(0xffdddddd);

			setContentView(rl);

		}

	}

	static class ThreadFinalizandoSistema extends Thread {

		private volatile Handler _hMsgs;
		private final String _strUltimaMensagem;
		private final boolean _forceFinishApplication;

		public ThreadFinalizandoSistema(String ultimaMensagem, boolean isforceFinishApplication) {
			_strUltimaMensagem = ultimaMensagem;
			_forceFinishApplication = isforceFinishApplication;
		}

		@SuppressLint("HandlerLeak")
		@Override
		public void run() {

			// A looper on this worker thread lets the dialog and the handler be created and run
			// here.
			Looper.prepare();

			// With a null message no dialog is shown and the database is finalized immediately.
			DialogFinalizandoSistema dlg = null;
			if (_strUltimaMensagem != null) {

				dlg = new AfvSys.DialogFinalizandoSistema(_strUltimaMensagem);
				dlg.show();

				_hMsgs = new Handler() {
					@Override
					public void handleMessage(Message msg) {

						// Any message ends the loop below, letting run continue to finalizeSystem.
						Looper.myLooper().quit();

						super.handleMessage(msg);
					}
				};

				Looper.loop();
			}

			AfvSys.finalizeSystem(_forceFinishApplication);

			// The dialog stays up while the database is finalized, and closes once that is done.
			if (dlg != null)
				dlg.dismiss();

			super.run();
		}

		/**
		 * Polls every second until run has created the handler, then ends that thread's loop. Stops
		 * without a signal once that thread has ended with no handler (a null message).
		 */
		public void sendSignal() {
			while (_hMsgs == null && isAlive()) {
				SystemClock.sleep(1000);
			}
			if (_hMsgs != null)
				_hMsgs.sendEmptyMessage(0);
		}
	}

	/**
	 * Finaliza todas as conexï¿½es do banco de dados abridas e exibe uma mensagem que o sistema estï¿½ sendo finalizado antes de sair.
	 * 
	 * @param causa
	 *            String que representa o motivo de estï¿½ saÃ­ndo do sistema, serï¿½ exibido juntamente com a mensagem que informa que o
	 *            sistema estï¿½ saindo.
	 */
	public static void sairDoSistema(String causa) {
		sairDoSistema(causa, false);
	}

	/**
	 * Finaliza todas as conexï¿½es do banco de dados abridas e exibe uma mensagem que o sistema estï¿½ sendo finalizado antes de sair.
	 * 
	 * @param causa
	 *            String que representa o motivo de estï¿½ saÃ­ndo do sistema, serï¿½ exibido juntamente com a mensagem que informa que o
	 *            sistema estï¿½ saindo.
	 */
	public static void sairDoSistema(String causa, boolean isForcarEncerramento) {

		Log.i(LOG_TAG, "Saindo do sistema...");

		// One thread shows the dialog. The other waits 7 seconds and then signals it to close, so
		// the dialog stays up at least that long.
		final ThreadFinalizandoSistema thrdSystemFinalizingThread = new ThreadFinalizandoSistema(causa, isForcarEncerramento);
		Thread t = new Thread() {
			@Override
			public void run() {
				SystemClock.sleep(7 * 1000);
				thrdSystemFinalizingThread.sendSignal();
				super.run();
			}
		};

		thrdSystemFinalizingThread.start();
		t.start();

		try {
			// Blocks the caller until the database is finalized and, if forced, the process exits.
			thrdSystemFinalizingThread.join();
		} catch (InterruptedException e) {

			e.printStackTrace();
		}

	}

	/**
	 * Ativa flag que informa que o logotipo ja foi validado
	 */
	public static synchronized void setAlreadyValidatedLogo(boolean alreadyValidated) {
		_bAlreadyValidatedLogo = alreadyValidated;
	}

	private static void finalizeSystem(boolean isForceFinishApplication) {
		AfvDta.finalizeDatabaseEngine();

		if (isForceFinishApplication) {
			// Exits only when forced; otherwise the process keeps running with the database engine
			// finalized.
			System.runFinalizersOnExit(true);
			System.exit(0);
		}
	}

	private static void assertStartup() {

		if (!_bAlreadyStarted) {
			throw new RuntimeException("O m\u00e9todo com.fenvario.libs.Sys.startUp() ainda n\u00e3o foi chamado.");
		}

		if (!_bAlreadyValidatedLogo) {
			throw new RuntimeException("Acesso negado.");
		}
	}

	public static void lastVersionReceive(String apkName, AfvVersionListener afvVersionListener) {

		// Goes through the guarded getter, so this throws before startUp and logo validation even
		// when no listener is given.
		String dirBackupInternal = getDirAppBackup();

		// The listener fires only when the name is non-empty, a listener is given and the file
		// exists; otherwise nothing is reported.
		if (!StringUtils.isEmpty(apkName) && afvVersionListener != null) {

			String apkPath = AfvSystemStartupActivity.EnumAPKs.NOVA.getFullPath(dirBackupInternal) + apkName;

			if (FileSystem.fileExists(apkPath)) {
				// The version passed on may be null if the archive cannot be parsed.
				afvVersionListener.onLastVersion(apkPath, getAPKVersionName(apkPath));
			}
		}

	}

	/**
	 * Interface para notificar as ultimas versï¿½es que foram recebidas.
	 * 
	 */
	public interface AfvVersionListener {
		/**
		 * Noticia a ultima apk recebida.
		 * 
		 * @param fullPathOfNewAPK
		 *            Full path da apk recebida.
		 * @param apkVersion
		 *            Versï¿½o da apk recebida.
		 */
		void onLastVersion(String fullPathOfNewAPK, String apkVersion);
	}

	private static String getAPKVersionName(String apkPath) {

		Context context = (AfvDta.getDataBaseContext() == null) ? AfvSys.getMainContext() : AfvDta.getDataBaseContext();
		PackageInfo apkInfo = context.getApplicationContext().getPackageManager().getPackageArchiveInfo(apkPath, 0);

		// getPackageArchiveInfo returns null for a file that is not a readable package.
		return (apkInfo == null) ? null : apkInfo.versionName;
	}

}
