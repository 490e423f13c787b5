/*
 * Catches uncaught exceptions in the process and appends each stack trace, with a time stamp and a
 * device or custom header, to uncatch.log in the chosen folder. It then shows a blocking error
 * dialog and hands the crash to the handler that was default before. The constructors resolve the
 * folder, keep the application context, create the folder and optionally register. Header values
 * from setExtraHeaderInfo or setVersaoApp are read only when a crash is written.
 * setRecordUncatchExceptions installs or removes the handler as default.
 */
package com.fenvario.libs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.Log;

import com.fenvario.libs.stringutils.StringUtils;
import com.p.libs.Logger;
import com.p.libs.ui.AlertDialogBuilder;

import java.io.File;
import java.io.FileWriter;
import java.util.GregorianCalendar;

public class AfvLogUncatchExeptions implements Thread.UncaughtExceptionHandler {

	private static final String LOG_FILE_NAME = "uncatch.log";
	private String _strLogDir = "";
	private String _strExtraHeaderInfo = "";
	private String _strVersaoSistema = "";
	private String _strVersaoDesenvol = "";
	private Logger.EquipInfo _equipInfomation;
	private Thread.UncaughtExceptionHandler _exceptionsHandler = null;
	private Context _applicationContext = null;
	
	public AfvLogUncatchExeptions(Context contexto, int idRes, boolean createAsDefaultHandler) {
		// idRes names a string resource holding the folder; -1, or an empty string, falls back to
		// the app data directory.
		this(contexto, getDiretoryOfLogs(contexto, idRes), createAsDefaultHandler);
	}
	
	public AfvLogUncatchExeptions(Context contexto, String diratorio, boolean createAsDefaultHandler) {
		_equipInfomation = null;
		setAplicationContext(contexto);
		initClass(diratorio, createAsDefaultHandler);
        
    }
	
	private void setAplicationContext(Context contexto) {
		// The application context is kept when there is one, so the handler holds no activity that
		// was passed in.
		_applicationContext = 
			contexto != null && contexto.getApplicationContext() != null 
				? contexto.getApplicationContext() 
				: contexto;
	}
	
	private static String getDiretoryOfLogs(Context contexto, int idRes){
		String p_strDiretoryOfLogs = "";
		if(idRes != -1 && contexto.getResources() != null)
			p_strDiretoryOfLogs = contexto.getString(idRes);
		
		if(p_strDiretoryOfLogs == null || p_strDiretoryOfLogs.length() <= 0)
			return contexto.getApplicationInfo().dataDir;
		return p_strDiretoryOfLogs;
	}
	
	private void initClass(String diret, boolean pbCriarComoHandler){
		_strLogDir = diret;
		_equipInfomation = new Logger.EquipInfo(_applicationContext);
		File pathLogs = new File(_strLogDir);
		if(pathLogs != null){
			// mkdirs returns false when the folder already exists, so an error is logged only when
			// the path is still not a folder.
			if (!pathLogs.mkdirs()){
				if(!pathLogs.isDirectory()) //Se for diretório então já existe
					AfvSys.addLog("Erro ao criar diretorio");	
			}
		}
		// Registering comes last, after the folder and device info are ready.
		setRecordUncatchExceptions(pbCriarComoHandler);
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		/* Gravar o log do erro */
		FileWriter fw = null;
		final String strLogFilePath = getLogFilePath();
		try{
			Log.e("ERRO_FATAL" , Log.getStackTraceString(ex));
			// Opened in append mode, so each crash is added below earlier ones.
			fw = new FileWriter(strLogFilePath, true);
			if (fw != null){
				GregorianCalendar gc = new GregorianCalendar();
				// GregorianCalendar months are zero-based, hence the +1; the header reads
				// day/month/year then hour:minute:second.
				fw.write(String.format("######## Erro Fatal ocorrido em %02d/%02d/%d as %02d:%02d:%02d ########\n",
													gc.get(GregorianCalendar.DAY_OF_MONTH), gc.get(GregorianCalendar.MONTH)+1, gc.get(GregorianCalendar.YEAR),
													gc.get(GregorianCalendar.HOUR_OF_DAY), gc.get(GregorianCalendar.MINUTE), gc.get(GregorianCalendar.SECOND))
						  +(getExtraHeaderInfo().length() > 0 ? getExtraHeaderInfo() + "\n\n" : getStringEquipInfo() + "\n\n"));
				fw.write(Log.getStackTraceString(ex)+"\n\n\n");
			}
		} catch (RuntimeException rex){
			Log.e("ERRO_RUNTIME" , Log.getStackTraceString(rex));
		} catch (Exception e){
			Log.e("ERRO_FATAL" , Log.getStackTraceString(e));
		} finally{
			try{
				if(fw != null){
					fw.flush();
					fw.close();
				}
			} catch (Exception e){
				Log.e("ERRO" , Log.getStackTraceString(e));
			}
		}
		
		// The dialog runs on a new thread with its own prepared Looper, which showing a dialog
		// needs; the crashed thread only waits for it.
		Thread t = new Thread(){
			@Override
			public void run() {
				Looper.prepare();
				/* Mensagem para o usuário */
				try{				
					final AlertDialogBuilder alerta = new AlertDialogBuilder(AfvSys.getMainContext());
					alerta.setIcon(android.R.drawable.ic_dialog_alert);
					alerta.setTitle("Erro Fatal");
					alerta.setMessage("O sistema parou inesperadamente.\n" + strLogFilePath + " para mais informações.");
					alerta.setPositiveButton("Finalizar", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
			            	// Ends the process with status 1 at once, so on this path the previous
			            	// handler is not called.
			            	System.exit(1);
				        }
				      });
					alerta.setIcon(android.R.drawable.ic_dialog_alert);
					// Dismissing quits this thread's loop, so Looper.loop returns, the thread ends
					// and join releases the crashed thread.
					alerta.show().setOnDismissListener(new DialogInterface.OnDismissListener() {
												@Override
												public void onDismiss(DialogInterface dialog){
													Looper.myLooper().quit();
												}});
				} catch (Exception e){
					// If the dialog cannot be built the handler unregisters itself first, so the
					// exception thrown here does not re-enter it.
					setRecordUncatchExceptions(false);
					throw new RuntimeException(e.getMessage());
				} finally {
					try {
						// Runs right after show and before the loop starts, so the database engine
						// is closed while the dialog is still up.
						AfvDta.closeDatabaseEngine();
					} catch(Exception ex){
						AfvSys.addLog(ex);
					}
				}
				
				Looper.loop();
			}
		};
		t.start();
		try{
			// Blocks the crashing thread until the dialog thread ends.
			t.join();
		} catch (Exception e){
			// Interrupted while the dialog is up: the crash goes on at once.
		}
		// Once the dialog is gone, the crash goes on to the previous handler, which on a device
		// ends the process.
		if (_exceptionsHandler != null)
			_exceptionsHandler.uncaughtException(thread, ex);
	}
	
	private String getStringEquipInfo(){
		if(_equipInfomation != null){
			StringBuilder sb = new StringBuilder();
			// Labels are padded to 19 characters so values line up, followed by the lines from
			// Logger.EquipInfo.
			sb.append(StringUtils.rightPad("Versão AFV", 19)).append(getVersaoSistema()).append("\n");
			sb.append(StringUtils.rightPad("Versão Desenvolv", 19)).append(getVersaoDesenvolvedor()).append("\n");
			sb.append(_equipInfomation.getStringEquipInfo());
			return sb.toString();
		}
		return "";
	}

	/**
	 * Changes where later crashes are written; the folder is not created here.
	 */
	public void setDirLog(String dir){
		_strLogDir = dir;
	}
	
	public String getDirLog(){
		return _strLogDir;
	}
	
	public String getLogFilePath(){
		return _strLogDir + File.separator + LOG_FILE_NAME;
	}
	
	public void setExtraHeaderInfo(String strExtraHeaderInfo){
		this._strExtraHeaderInfo = strExtraHeaderInfo;
	}
	
	/**
	 * Define as versões do sistema e desenvolvedor
	 * 
	 * @param strVersaoSistema 		- Versão do sistema
	 * @param strVersaoDesenvolv 	- Versão desenvolvedor
	 * 
	 */
	public void setVersaoApp(String strVersaoSistema, String strVersaoDesenvolv){
		this._strVersaoSistema = strVersaoSistema;
		this._strVersaoDesenvol = strVersaoDesenvolv;
	}

	public String getExtraHeaderInfo(){
		// These getters never return null: null becomes empty and other values are trimmed, so a
		// blank extra header falls back to the device info.
		return _strExtraHeaderInfo == null ? "" : _strExtraHeaderInfo.trim();
	}
	
	public String getVersaoSistema(){
		return _strVersaoSistema == null ? "" : _strVersaoSistema.trim();
	}
	
	public String getVersaoDesenvolvedor() {
		return _strVersaoDesenvol == null ? "" : _strVersaoDesenvol.trim();
	}
	
	/**
	 * The previous handler is saved only if it is not this one, so registering twice never makes
	 * the handler its own fallback. Passing false restores the saved handler, which may be null,
	 * only while this one is the default; another default handler is left in place.
	 */
	public void setRecordUncatchExceptions(boolean pbRegistrar){
		if (pbRegistrar) {
			// Guarda o handler anterior para restaurar depois
			Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
			if (current != this)
				_exceptionsHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
		else if (Thread.getDefaultUncaughtExceptionHandler() == this)
			Thread.setDefaultUncaughtExceptionHandler(_exceptionsHandler);
	}
	
}
