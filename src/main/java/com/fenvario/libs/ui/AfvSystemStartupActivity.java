/*
 * Runs the app's startup screen: it builds a status line with animated dots and a progress bar,
 * does the startup work on a worker thread, then hands over to the main activity. onPostCreate
 * posts MSG_STARTPROC to the main-thread handler _hMessages, which starts a thread that validates
 * communication, picks the vendor database on START and runs initSys. That thread reports progress
 * and asks for the communication screen only by sending messages to _hMessages, because the
 * activity's views belong to the main thread. The worker waits inside Looper.loop twice: for the
 * vendor selection dialog, and for the communication activity, whose result in onActivityResult
 * quits that loop. Subclasses supply the application type, the table lists, the communication and
 * main activity classes, and optional hooks that initSys calls at fixed points.
 */
package com.fenvario.libs.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvario.libs.AfvCatalogUtil;
import com.fenvario.libs.AfvDta;
import com.fenvario.libs.AfvSys;
import com.fenvario.libs.AfvSysDb;
import com.fenvario.libs.AfvTable;
import com.fenvario.libs.AfvUtil;
import com.fenvario.libs.KlinCatalogUtil;
import com.fenvario.libs.stringutils.StringUtils;
import com.p.libs.FileSystem;
import com.p.libs.Util;
import com.p.libs.db.Database;
import com.p.libs.ui.WaitCursor;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

public abstract class AfvSystemStartupActivity extends AfvActivity {
    public static final int ID = 0x27030001;
    public static final String KEY_COD_VENDEDOR = "CODIGO_VENDEDOR";
    public static final String KEY_NOME_VENDEDOR = "NOME_VENDEDOR";
    /**
     * Operation read from the intent extra named by getKeyName in createView. START runs vendor
     * selection and opens the database before initSys. RESTART only reruns initSys, skipping
     * database opening and table creation. toString returns the Portuguese description rather than
     * the constant name.
     */
    public enum OPERATION {
        START(0x10) {
            @Override
            public String getDescription() {
                return "Operação para Inicializar o Sistema.";
            }
        },
        RESTART(0x15) {
            @Override
            public String getDescription() {
                return "Operação para Reiniciar o Sistema.";
            }
        };
        private final int _iValue;
        public abstract String getDescription();
        OPERATION(int value) {
            _iValue = value;
        }
        public int getValue() {
            return _iValue;
        }
        @Override
        public String toString() {
            return getDescription();
        }
        /**
         * Key of the intent extra that the launching code must set; createView throws a
         * RuntimeException when it is absent.
         */
        public static final String getKeyName() {
            return "OPERATION";
        }
    }

    /**
     * Application flavour returned by tipoAplicacao(). SPYMARKET maps to type 0, and both
     * FORCAVENDA and KLIN map to type 1. The type decides whether doStart checks vendors and which
     * base name stdDbPath uses. The constant itself chooses the catalog helper in
     * createProductsThumbnails.
     */
    public enum APPTYPE {
        SPYMARKET(APPTYPE_SPY),
        FORCAVENDA(APPTYPE_SALES),
        KLIN(APPTYPE_SALES); 

        private final int _iType;
        
        private APPTYPE(int type) {
        	_iType = type;
        }

        public int getType() {
        	return _iType;
        }
        
    }
    
    /**
     * Values returned by APPTYPE.getType(). Only APPTYPE_SALES is ever tested, so any other value
     * counts as non-sales.
     */
    private static final int APPTYPE_SALES = 1;
    private static final int APPTYPE_SPY   = 0;
    
    /**
     * what codes handled by _hMessages. The worker thread sends SETMAXPROGRESS, ADDPROGRESS,
     * STARTCOMM and FINISH. UPDATEDOTS and STARTPROC are posted from the main thread.
     */
    private static final int MSG_UPDATEDOTS = 0x10;
    private static final int MSG_STARTPROC = 0x15;
    private static final int MSG_STARTCOMM = 0x1a;
    private static final int MSG_SETMAXPROGRESS = 0x20;
    private static final int MSG_ADDPROGRESS = 0x25;
    private static final int MSG_FINISH = 0x2a;
    
	/**
	 * Milliseconds between dot updates. A full cycle of four states (empty, one, two, three dots)
	 * takes 1600 ms.
	 */
	private static final int DOTS_ANIM_DELAY = 400;
	
    /**
     * Full path of the database to open. checkVendors, doStart or the vendor dialog listener set
     * it before initSys reads it. Only its file name reaches AfvSys.openDatabase.
     */
    private String _strDbPath = "";
	private String _strVendorName = "";
	private String _strVendorCode = "";
    /**
     * Result of AfvCommActivity.validarComunicao(). -1 stops startup in doProcess, 0 makes initSys
     * open the communication activity at its end, and any other value skips that step.
     */
    private int _iCommValidate = -1;
    /**
     * Cleared by onDestroy, so a worker still running returns false from initSys and does not
     * launch the main activity for a destroyed screen.
     */
    private boolean _bCallMainActivity = true;
    /**
     * Set to false in onActivityResult when the communication activity returns anything but
     * RESULT_OK. initSys checks it after its wait ends.
     */
    private boolean _bIsCommResultOk = true;

    private TextView _tvStatus;
    private TextView _tvDots;
    private ProgressBar _pbProgress;

    /**
     * Looper of the worker thread while it waits for the communication activity. It is set just
     * before that wait and cleared by quitLoop.
     */
    private Looper _loopStartProcess = null;
    private OPERATION _enOperation;

    protected OPERATION getOperation() {
        return _enOperation;
    }

    /**
     * Subclass contract. In createTables, the import tables are appended to the list that
     * tabelasInternas returned, and every table is created there. The import tables also feed the
     * modal import in initSys.
     */
    protected abstract APPTYPE tipoAplicacao();
    protected abstract ArrayList<AfvTable> tabelasImportacao();
    protected abstract ArrayList<AfvTable> tabelasInternas();
    protected abstract Class<? extends AfvCommActivity> activityDeComunicacao();
    protected abstract Class<? extends AfvActivity> activityPrincipal();
    
    /**
     * Removing the mini.ok marker from the product image directory makes the next
     * createProductsThumbnails call on that directory do its work again.
     */
    public static void delOkProdutcsThumbnailsFile() {
    	FileSystem.deleteFile(AfvSys.getDirImagensProdutos() + File.separator + "mini.ok");
    }

    /**
     * Instance entry point that takes the new-method flag from the overridable
     * isUsingCreatingThumbnailEx().
     */
    public boolean createProductsThumbnails(String dirImgs, APPTYPE appType, ArrayList<String> arrImagensARemover) {
    	return createProductsThumbnails(dirImgs, appType, arrImagensARemover, isUsingCreatingThumbnailEx());
    }

    /**
     * Rebuilds thumbnails for one image directory unless its mini.ok marker exists. Without the
     * marker it deletes the thumbnails named in arrImagensARemover, then creates one for each
     * matching image, then writes the marker. Each phase has its own progress dialog, fed i + 1
     * per item. Returns true only when this call did the work and the marker exists afterwards, so
     * an already marked directory gives false. A null type picks KlinCatalogUtil, creates no
     * thumbnails and still gets the marker.
     */
    public static boolean createProductsThumbnails(String dirImgs, APPTYPE appType,
            ArrayList<String> arrImagensARemover, boolean isUsingNewMethodToProcess) {
        boolean isCreateFileMiniOK = false;
        // "mini.ok" marks the thumbnails of this directory as already generated
        File fileNameMini = new File(dirImgs + File.separator + "mini.ok");
        if (!fileNameMini.exists()) {
            boolean isAfvCatalog = appType == APPTYPE.FORCAVENDA || appType == APPTYPE.SPYMARKET;
            // The Klin helper is stored under the AfvCatalogUtil type and cast back below for its
            // item-catalog thumbnails.
            AfvCatalogUtil catalogUtil = isAfvCatalog ? AfvCatalogUtil.getInstance() : KlinCatalogUtil.getInstance();
            catalogUtil.setTempDir(dirImgs);
            if (isUsingNewMethodToProcess) {
                catalogUtil.setNewThumbnailProcessMethod();
            }
            int iSize = 0;
            // The size is captured in the condition so the dialog maximum equals the list length.
            // A null or empty list skips this phase without showing a dialog.
            if (arrImagensARemover != null && (iSize = arrImagensARemover.size()) > 0) {
                Handler progressStatus = createProgressDialog("Limpando miniaturas Antigas...", "processando....", iSize);
                progressStatus.sendMessage(progressStatus.obtainMessage(EnunProgressDlg.ON_SHOW_DIALOG.ordinal()));
                for (int i = 0; i < arrImagensARemover.size(); i++) {
                    catalogUtil.deleteThumbnail(arrImagensARemover.get(i));
                    progressStatus.sendMessage(progressStatus.obtainMessage(EnunProgressDlg.ON_SET_PROGRESS.ordinal(), i + 1, 0));
                }
                progressStatus.sendMessage(progressStatus.obtainMessage(EnunProgressDlg.ON_DISSMISS_DIALOG.ordinal()));
            }
            // Pattern: any name, a dot, any character, then one of p, n, g, then one of j, p, g.
            // Both a.png (p, n, g) and a.jpg (j, p, g) fit it.
            File[] fImagens = FileSystem.listFiles(dirImgs, ".*\\..[png][jpg]");
            if (fImagens != null && (iSize = fImagens.length) > 0) {
                Handler progressStatus = createProgressDialog("Criando miniaturas...", "processando....", iSize);
                progressStatus.sendMessage(progressStatus.obtainMessage(EnunProgressDlg.ON_SHOW_DIALOG.ordinal()));
                for (int i = 0; i < fImagens.length; i++) {
                    if (isAfvCatalog) {
                        catalogUtil.createThumbnail(fImagens[i].getPath());
                    } else if (appType == APPTYPE.KLIN) {
                        ((KlinCatalogUtil) catalogUtil).createItemsCatalogThumbnail(fImagens[i].getPath());
                    }
                    progressStatus.sendMessage(progressStatus.obtainMessage(EnunProgressDlg.ON_SET_PROGRESS.ordinal(), i + 1, 0));
                }
                progressStatus.sendMessage(progressStatus.obtainMessage(EnunProgressDlg.ON_DISSMISS_DIALOG.ordinal()));
            }
            // The marker is written only after both phases. If a call throws before this point,
            // the directory is processed again on the next call.
            try {
                isCreateFileMiniOK = fileNameMini.exists() || fileNameMini.createNewFile();
            } catch (IOException e) {
                AfvSys.addLog(e);
            }
        }
        System.gc();
        return isCreateFileMiniOK;
    }

    /**
     * Default loss percentage. getThumbnailQuality converts it to an int, which is 25 unless a
     * subclass overrides either method.
     */
    protected float getThumbnailPercLoss() {
    	return 25f;
    }
    
    protected boolean isUsingCreatingThumbnailEx() {
    	return false;
    }
    
    protected int getThumbnailQuality() {
    	return (int) getThumbnailPercLoss();
    }
    
    /**
     * Base path without extension, such as <db dir>/ForcaVenda for sales apps. Callers append the
     * vendor code and .db, so vendor 12 gives <db dir>/ForcaVenda12.db, while non-sales apps use
     * <db dir>/SpyMarket.db.
     */
    protected String stdDbPath() {
		return AfvSys.getDirDb() + File
				.separator + (tipoAplicacao().getType() == APPTYPE_SALES ? "ForcaVenda" : "SpyMarket");
    }

    /**
     * Passed to AfvSys.openDatabase as its second argument; true unless overridden.
     */
    protected boolean externalDb() {
        return true;
    }
    /**
     * Hook run in initSys when no apagar_fotos.txt marker exists. It may add image paths to
     * arrImgsProds, which becomes the thumbnail removal list. Returning true deletes the product
     * mini.ok marker, so the removals and a full rebuild actually happen.
     */
    protected boolean checkCatalogUpdates(ArrayList<String> arrImgsProds) {
    	return false;
    }
    /**
     * Hook run in initSys after both thumbnail passes and before the data directory is listed for
     * import.
     */
    protected void backupAndrestoreInitialFiles() {
    	return;
    }
    /**
     * Called on the worker thread with the data directory listing, only when that listing has at
     * least one file, before the modal table import. onDataImported receives the same array
     * afterwards.
     */
    protected void onStartImportData(File[] files) {
    	return;   
    }
    protected void onDataImported(File[] files) {
    	return;
    }
    /**
     * onProcessInitialized runs first in initSys. onProcessFinalized runs last, before the
     * two-second pause. Both run on the worker thread.
     */
    protected void onProcessInitialized() {
    	return;
    }
    protected void onProcessFinalized() {
    	return;
    }
    /**
     * onDatabaseOpened and onTablesCreated run only on START, right after AfvSys.openDatabase and
     * createTables respectively.
     */
    protected void onDatabaseOpened() {
    	return;
    }
    protected void onTablesCreated() {
    	return;
    }
    /**
     * Vendor code and name are filled by checkVendors or by the vendor dialog. They stay empty
     * strings when neither sets them.
     */
    protected String getCodigoVendedor() {
    	return _strVendorCode;    	
    }
    protected String getNomeVendedor() {
    	return _strVendorName;
    }
    /**
     * Returning false makes checkVendors skip the file scan and read the vendor from the default
     * database.
     */
    protected boolean enableVendorCheck() {
        return true;
    }
    
    /**
     * Both the communication activity and the main activity receive the vendor through these two
     * extras.
     */
    protected void setIntentProperties(Intent ie) {
    	ie.putExtra(KEY_COD_VENDEDOR, _strVendorCode);
    	ie.putExtra(KEY_NOME_VENDEDOR, _strVendorName);
    }
    
    protected AfvDta.AfvDatabaseBackupRestoreListener getBackupRestoreListener() {
    	return null;
    }

    /**
     * Runs on the main thread through MSG_STARTCOMM. onActivityResult matches the request code
     * AfvCommActivity.ID to release the waiting worker.
     */
    protected void showCommActivity() {
        Intent ie = new Intent(this, activityDeComunicacao());
        ie.putExtra("VALIDAR_COMUNICACAO", true);
        setIntentProperties(ie);
        startActivityForResult(ie, AfvCommActivity.ID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // createView reads the OPERATION extra, so a missing extra throws here before any work
        // starts.
        setContentView(createView());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Starting the dots here and deferring the work through MSG_STARTPROC lets the view be
        // shown before the worker is created.
        startTextViewAnimation();
        startProcess(true);
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // The order matters. Clearing the flag first makes a running initSys return false.
        // Removing the dot messages stops the self-rescheduling animation. Quitting the loop
        // releases a worker waiting for the communication activity.
        _bCallMainActivity = false;
        stopTextViewAnimation();
        quitLoop();
        super.onDestroy();
    }

    /**
     * Left empty, so the back key does nothing during startup.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The worker is blocked in Looper.loop inside initSys. This idle handler on the
        // main-thread queue calls quitLoop once the queue goes idle, and returning false removes
        // it so it runs once. The result flag below is set before the handler runs, so initSys
        // sees it when its loop returns.
        if (requestCode == AfvCommActivity.ID) {
            Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                @Override
                public boolean queueIdle() {
                    quitLoop();
                    return false;
                }
            });
            if (resultCode != RESULT_OK) {
                _bIsCommResultOk = false;
                // Exits without a message. The worker then returns false from initSys and finishes
                // this activity.
                AfvSys.sairDoSistema(null);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void loadData() {
    }

    public void loadControls() {
    }

    /**
     * Does nothing when no wait is active. Otherwise it quits the worker's looper so its
     * Looper.loop returns, and clears the field so a second call does nothing.
     */
    protected void quitLoop() {
        if (_loopStartProcess != null) {
            _loopStartProcess.quit();
            _loopStartProcess = null;
        }
    }


    /**
     * Created during construction on the main thread without an explicit Looper, so every message
     * is handled on the main thread. The worker reaches the views only through this handler.
     */
    private final Handler _hMessages = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATEDOTS:
                    startTextViewAnimation();
                    break;
                case MSG_STARTPROC:
                    startProcess(false);
                    break;
                case MSG_STARTCOMM:
                    showCommActivity();
                    break;
                case MSG_SETMAXPROGRESS:
                    // Progress is reset before the new maximum is set, so START (19 steps) and
                    // RESTART (16 steps) both begin from zero.
                    _pbProgress.setProgress(0);
                    _pbProgress.setMax(msg.arg1);
                    break;
                case MSG_ADDPROGRESS:
                    // One step per addProgress call. initSys makes exactly as many calls as the
                    // maximum it sets.
                    _pbProgress.incrementProgressBy(1);
                    break;
                case MSG_FINISH:
                    // CLEAR_TOP plus finish() leaves the main activity in place of this startup
                    // screen.
                    Intent ie = new Intent(AfvSystemStartupActivity.this, activityPrincipal());
                    ie.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    setIntentProperties(ie);
                    startActivity(ie);
                    finish();
                break;
            }
            super.handleMessage(msg);
        }
    };

    private void setMaxProgress(int max) {
        // Both helpers only post messages, so the worker thread can call them.
        _hMessages.sendMessage(_hMessages.obtainMessage(MSG_SETMAXPROGRESS, max, 0));
    }

    private void addProgress() {
        _hMessages.sendEmptyMessage(MSG_ADDPROGRESS);
    }
    

    /**
     * Cycles the dots: three dots become empty, otherwise one dot is appended, giving "", ".",
     * "..", "...", "". Each call posts the next one after DOTS_ANIM_DELAY, and only onDestroy
     * removes the pending message.
     */
    private void startTextViewAnimation() {
        if (_tvDots.getText().toString().equals("...")) {
            _tvDots.setText("");
        } else {
            _tvDots.append(".");
        }
        _hMessages.sendEmptyMessageDelayed(MSG_UPDATEDOTS, DOTS_ANIM_DELAY);
    }

    private void stopTextViewAnimation() {
        _hMessages.removeMessages(MSG_UPDATEDOTS);
    }

    
    /**
     * With true (from onPostCreate) it only posts MSG_STARTPROC, and the handler calls back with
     * false to start the worker. The worker prepares a Looper because doStart and initSys block in
     * Looper.loop while waiting for the vendor dialog and the communication activity. Success
     * posts MSG_FINISH; failure finishes this activity on the UI thread.
     */
    private void startProcess(boolean sendMessage) {
        if (sendMessage) {
            _hMessages.sendEmptyMessage(MSG_STARTPROC);
        } else {
            Thread t = new Thread() {
                public void run() {
                    Looper.prepare();
                    if (doProcess()) {
                        _hMessages.sendEmptyMessage(MSG_FINISH);
                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                finish();
                            }
                        });
                    }
                    super.run();
                }
            };
            t.setName("Thread_doProcess()");
            t.start();
        }
    }

    /**
     * Returns true only when communication validation passes and the operation succeeds. A -1
     * validation exits with an error message and returns false. Any operation other than START
     * takes the restart path.
     */
    private boolean doProcess() {
        boolean bRet = false;
        if ((_iCommValidate = AfvCommActivity.validarComunicao()) != -1) {
            if (_enOperation == OPERATION.START) {
                bRet = doStart();
            } else {
                bRet = doRestart();
            }
        } else {        	
            AfvSys.sairDoSistema("Data inválida. Impossível continuar!!!");
        }
        return bRet;
    }
    
    private boolean doStart() {
        // A one-element array lets the anonymous dialog listener store the result of initSys for
        // the return below.
        final Boolean[] bRet = {false};
        // The selection dialog appears only for sales apps whose checkVendors returns true.
        // Because && short-circuits, non-sales apps never run checkVendors.
        if ((tipoAplicacao().getType() == APPTYPE_SALES) && (checkVendors())) {
            AfvSysDb sysDb = AfvSysDb.getInstance();
            AfvSelecionaVendedorDlg dlg = new AfvSelecionaVendedorDlg(sysDb.getVendedores(),
                    new AfvSelecionaVendedorDlg.OnClickSelecionaVendedorDlgListener() {
                        @Override
                        public void onClick(AfvSysDb.Vendedor vnd) {
                            // Picking a vendor sets the database path to base + code + .db and
                            // runs the whole initialisation from inside the listener. A null
                            // choice exits the system.
                            if (vnd != null) {
                                _strVendorCode = vnd.getCodigo();
                                _strVendorName = vnd.getNome();
                                _strDbPath = stdDbPath() + _strVendorCode + ".db";
                                bRet[0] = initSys(false);
                            } else {
                                AfvSys.sairDoSistema(null);
                            }
                            Looper.myLooper().quit();
                        }
            });
            dlg.show();
            // blocks this thread until a vendor is chosen in the dialog
            Looper.loop();
        } else {
            // Sales apps keep the path that checkVendors chose; other apps use the base name with
            // .db.
            if (tipoAplicacao().getType() != APPTYPE_SALES) _strDbPath = stdDbPath() + ".db";
            bRet[0] = initSys(false);
        }
        return bRet[0];
    }

    private boolean doRestart() {
        return initSys(true);
    }

    /**
     * Runs the startup pipeline on the worker thread and returns whether the main activity should
     * open. The progress maximum equals the addProgress calls on each path. There are 16 shared
     * calls, and START adds three after opening the database, creating tables and setting temp
     * dirs, giving 19. A pending APK update, a failed communication result or onDestroy makes it
     * return false.
     */
    private boolean initSys(boolean restarting) {
        ArrayList<String> arrImgsProds = new ArrayList<String>();
        File[] fFiles;

        if (!restarting) {
            setMaxProgress(19);
        } else {
            setMaxProgress(16);
        }

        onProcessInitialized();

        addProgress();
        if (!restarting) {
            // Only the file name of _strDbPath is passed, e.g. ForcaVenda12.db.
            AfvSys.openDatabase(FileSystem.getName(_strDbPath),externalDb(),getBackupRestoreListener());
            onDatabaseOpened();
            addProgress();
            createTables();
            onTablesCreated();
            addProgress();
            // Both catalog helpers get the temp directory, except that KLIN apps skip the Klin
            // helper here.
            AfvCatalogUtil.getInstance().setTempDir(AfvSys.getDirTemp());
            if (tipoAplicacao() != APPTYPE.KLIN) KlinCatalogUtil.getInstance().setTempDir(AfvSys.getDirTemp());
            addProgress();
        }
        // Zips are extracted into the data directory before the APK scan, so APKs delivered inside
        // zips are found.
        unzipFiles();
        addProgress();

        List<String> pathsAPK = getExistsNewApplicationUpdate();
        // Each APK found opens the package installer, then the system exits and the remaining
        // steps do not run.
        if (pathsAPK != null && pathsAPK.size() > 0) {
        	for (String app : pathsAPK) {
        		executeUpdateApplication(app);
        	}
			AfvSys.sairDoSistema(null, true);
        	return false;
        }

        addProgress();
        boolean bDelOkProdutos = false;
        // The apagar_fotos.txt marker in the data directory wipes product and group images and
        // thumbnails, then is deleted so it acts once. Both branches add two progress steps to
        // keep the total fixed.
        if (FileSystem.fileExists(AfvSys.getDirDados() + File.separator + "apagar_fotos.txt")) {
            FileSystem.deleteAllFiles(AfvSys.getDirImagensProdutos());
            FileSystem.deleteAllFiles(AfvSys.getDirImagensGruposProdutos());
            FileSystem.deleteAllFiles(AfvSys.getDirMiniaturasProdutos());
            FileSystem.deleteAllFiles(AfvSys.getDirMiniaturasGruposProdutos());
            FileSystem.deleteFile(AfvSys.getDirDados() + File.separator + "apagar_fotos.txt");
            addProgress();
            addProgress();
        } else {
        	bDelOkProdutos = checkCatalogUpdates(arrImgsProds);
        	addProgress();
        	addProgress();
        }
        addProgress();
        
        if (bDelOkProdutos) delOkProdutcsThumbnailsFile();
        addProgress();
        // Product images use the removal list filled by checkCatalogUpdates. Group images use the
        // list of newly moved group photos, and that move also deletes the group marker.
        createProductsThumbnails(AfvSys.getDirImagensProdutos(), arrImgsProds);
        addProgress();
        createProductsThumbnails(AfvSys.getDirImagensGruposProdutos(), getArrayNovasFotosGrupos());
        addProgress();
        backupAndrestoreInitialFiles();
        // Files still in the data directory after the unzip, APK and photo moves are what the
        // import hooks receive.
        fFiles = FileSystem.listFiles(AfvSys.getDirDados(), ".*\\..*");
        if (fFiles.length > 0) onStartImportData(fFiles);
        addProgress();
        // Modal import of the subclass's import tables; it runs even when the listing is empty.
        AfvImportDlg.doModalImportData(tabelasImportacao());
        addProgress();
        if (fFiles.length > 0) onDataImported(fFiles);
        addProgress();
        // E-mails are imported before clearRemainingFiles, so .eml files that fail to import are
        // moved away with the other leftovers.
        importMessages();
        addProgress();
        clearRemainingFiles();
        addProgress();

        // A 0 from validarComunicao requests the communication screen. The worker then waits until
        // onActivityResult or onDestroy quits its looper.
        if (_iCommValidate == 0) {
            _hMessages.sendEmptyMessage(MSG_STARTCOMM);
            // waits here until the communication activity returns
            _loopStartProcess = Looper.myLooper();
            Looper.loop();
            // A non-OK result ends startup here, without the final hook.
            if (!_bIsCommResultOk) return false;
        }
        addProgress();
        onProcessFinalized();
        addProgress();
        // Holds the completed screen for two seconds before the main activity opens.
        SystemClock.sleep(2000);
        return _bCallMainActivity;
    }

    /**
     * Builds the layout in code: a centred row holding the status text and a fixed-width dots
     * view, with a half-width progress bar centred below it. It also reads the operation from the
     * intent and throws when it is missing, so it must run before the worker starts.
     */
    private View createView() {
    	RelativeLayout rlParent = new RelativeLayout(this);
    	LinearLayout llTextViews = new LinearLayout(this);
    	LinearLayout llProgress = new LinearLayout(this);
    	TextView tvStatus = new TextView(this, null, android.R.attr.textAppearanceLarge);
    	TextView tvDots = new TextView(this, null, android.R.attr.textAppearanceLarge);
    	ProgressBar pbProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        ViewGroup.LayoutParams lp0 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        RelativeLayout.LayoutParams lp01 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams lp02 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams lp011 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The dots get a fixed 50 dp width, so the status text does not shift as the dot count
        // changes.
        LinearLayout.LayoutParams lp012 = new LinearLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,50,getResources().getDisplayMetrics()), ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams lp021 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);

        // RelativeLayout.BELOW needs an id. The top 16 bits come from the constant and the low 16
        // from the hash code, e.g. hash 0x1234ABCD gives 0x2F02ABCD.
        llTextViews.setId(0x2f020000 | (llTextViews.hashCode() & 0xffff));
        llTextViews.setOrientation(LinearLayout.HORIZONTAL);
        // A weight sum of 100 and a bar weight of 50 make the bar take half of the row.
        llProgress.setWeightSum(100f);
        llProgress.setGravity(Gravity.CENTER_HORIZONTAL);

        if (getIntent().getSerializableExtra(OPERATION.getKeyName()) != null) {
            _enOperation = (OPERATION) getIntent().getSerializableExtra(OPERATION.getKeyName());

            if (_enOperation == OPERATION.START) {
                tvStatus.setText("Inicializando, aguarde");
            } else {
                tvStatus.setText("Reiniciando, aguarde");
            }
            // Starting at three dots makes the first animation tick clear them.
            tvDots.setText("...");
            lp01.setMargins(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()));
            lp01.addRule(RelativeLayout.CENTER_IN_PARENT);
            lp02.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lp02.addRule(RelativeLayout.BELOW, llTextViews.getId());
            lp012.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()), 0, 0, 0);
            lp021.weight = 50f;


            llTextViews.addView(tvStatus, lp011);
            llTextViews.addView(tvDots,lp012);

            llProgress.addView(pbProgress,lp021);

            rlParent.setLayoutParams(lp0);
            rlParent.addView(llTextViews, lp01);
            rlParent.addView(llProgress, lp02);

            _tvStatus = tvStatus;
            _tvDots = tvDots;
            _pbProgress = pbProgress;
        } else {
            throw new RuntimeException("As informações extras não foram especificadas.");
        }

    	rlParent.setKeepScreenOn(true);
        return rlParent;
    }

    /**
     * Finds the vendor databases, renames each to base + vendor code + .db, registers the vendors
     * in AfvSysDb and sets _strDbPath. Returns true only when more than one vendor is registered
     * and no remembered last vendor remains, which makes doStart show the selection dialog. With
     * enableVendorCheck false it reads the vendor from the default database and returns false.
     */
    private boolean checkVendors() {
    	AfvSysDb sysDb = AfvSysDb.getInstance();
        String name = null;
        String strCodUltimoVendedor = sysDb.getUltimoVendedor();
        String strDbPath = stdDbPath();
        String[] nomes;

        if (enableVendorCheck()) {
            // Lists database files whose names start with the base name, such as ForcaVenda.db,
            // ForcaVenda12.db or ForcaVenda12.db-journal.
            File[] fBancos = FileSystem.listFiles(FileSystem.getPath(strDbPath),
                FileSystem.getName(strDbPath) + ".*");
            String strArquivoComUltimoVendedor = AfvSys.getDirDados() +
                    File.separator + "ADDPARAMETROS.TXT";
            // ADDPARAMETROS.TXT is copied to Parametros.txt only when the latter is missing. The
            // original is read and deleted further down.
            if ((FileSystem.fileExists(strArquivoComUltimoVendedor)) && (!FileSystem.fileExists(FileSystem.getPath(strArquivoComUltimoVendedor)
                    + File.separator + "Parametros.txt"))) {
                FileSystem.copyFile(strArquivoComUltimoVendedor, FileSystem.getPath(strArquivoComUltimoVendedor)
                        + File.separator + "Parametros.txt");
            }
            if (fBancos != null) {
                // The vendor list is rebuilt from the files on every run.
                sysDb.remVendedores();
                // With zero or one database there is nothing to choose, so the remembered last
                // vendor is dropped.
                boolean bZerarUltimoVendedor = (fBancos.length == 0) || (fBancos.length == 1);
                if (bZerarUltimoVendedor) {
                    sysDb.remUltimoVendedor();
                    strCodUltimoVendedor = null;
                }
                if (fBancos.length == 0) {
                    _strDbPath = strDbPath + ".db";
                } else if (fBancos.length == 1) {
                    // The single database is renamed to carry its vendor code: ForcaVenda.db whose
                    // T_EMPRESA code is 12 becomes ForcaVenda12.db. If the target already exists,
                    // the file is not moved and the existing name is used.
                    _strDbPath = fBancos[0].getPath();
                    name = null;
                    Database dbMgr = null;
                    try {
                        // SQLite journal files share the prefix and are skipped.
                        if (fBancos[0].getName().indexOf("-journal") == -1) {
                            dbMgr = new Database(fBancos[0].getPath());
                            String strCodigoVendedor = dbMgr.sqlGet("SELECT CODIGO FROM T_EMPRESA LIMIT 1");
                            String strNomeVendedor = dbMgr.sqlGet("SELECT NOME FROM T_EMPRESA LIMIT 1");
                            name = fBancos[0].getParent() + File.separator +
                                    FileSystem.getName(strDbPath) + strCodigoVendedor + ".db";
                            dbMgr.close();
                            if (FileSystem.fileExists(name) || FileSystem.moveFile(fBancos[0].getPath(), name)) {
                                _strDbPath = name;
                                sysDb.addVendedor(strCodigoVendedor, strNomeVendedor);
                            }
                        }
                    } catch (Exception ex) {
                        // A file that cannot be read as a vendor database is renamed with a
                        // nao_afv_ prefix in lower case, so its name no longer starts with the
                        // base name.
                        if (dbMgr != null) {
                            dbMgr.close();
                        }
                        FileSystem.moveFile(fBancos[0].getPath(), fBancos[0].getParent() + File.separator + "nao_afv_" +
                        fBancos[0].getName().toLowerCase(Locale.getDefault()));
                        AfvSys.addLog(ex);
                    }
                } else {
                    // With several databases, the last vendor is kept only if one of them has its
                    // code in T_EMPRESA.
                    bZerarUltimoVendedor = true;
                    for (File fBanco : fBancos) {
                        Database dbMgr = null;
                        try {
                            if (fBanco.getName().indexOf("-journal") == -1) {
                                dbMgr = new Database(fBanco.getPath());
                                String strCodigoVendedor = dbMgr.sqlGet("SELECT CODIGO FROM T_EMPRESA LIMIT 1");
                                String strNomeVendedor = dbMgr.sqlGet("SELECT NOME FROM T_EMPRESA LIMIT 1");
                                name = fBanco.getParent() + File.separator + 
                                        FileSystem.getName(strDbPath) + strCodigoVendedor + ".db";
                                dbMgr.close();
                                dbMgr = null;
                                if (FileSystem.fileExists(name) || FileSystem.moveFile(fBanco.getPath(), name)) {
                                    sysDb.addVendedor(strCodigoVendedor, strNomeVendedor);
                                }
                                // The check reads the renamed path in name, which is where the
                                // database now lives.
                                if (isVendorExists(name, strCodUltimoVendedor)) {
                                    bZerarUltimoVendedor = false;
                                }
                            }
                        } catch (Exception ex) {
                            if (dbMgr != null) {
                                dbMgr.close();
                            }
                            FileSystem.moveFile(fBanco.getPath(), fBanco.getParent() + File.separator + "nao_afv_" +
                                    fBanco.getName().toLowerCase(Locale.getDefault()));
                            AfvSys.addLog(ex);
                        }
                    }
                    if (bZerarUltimoVendedor) {
                        sysDb.remUltimoVendedor();
                        strCodUltimoVendedor = null;
                    }
                }
                AfvSysDb.Vendedor[] vendedores = sysDb.getVendedores();
                try {
                    if (vendedores != null && vendedores.length >= 1) {
                        // With several vendors, each data file such as 12.DEL removes vendor 12
                        // (the name before the last dot), its database and the remembered last
                        // vendor. With exactly one vendor, that vendor becomes the current one.
                        if (vendedores.length > 1) {
                            File[] filedelvend = FileSystem.listFiles(AfvSys.getDirDados(), ".*\\.DE.*L");
                            for (File element : filedelvend) {
                                String strCodigoVend = element.getName().subSequence(0,
                                        element.getName().lastIndexOf("."))
                                        .toString();
    
                                sysDb.remVendedor(strCodigoVend);
                                sysDb.remUltimoVendedor();
    
                                FileSystem.deleteFile(strDbPath + strCodigoVend + ".db");
    
                                // If the delete fails, the file is removed when the VM exits.
                                if (!element.delete()) {
                                    element.deleteOnExit();
                                }
                            }
    
                        } else {
    
                            _strVendorCode = vendedores[0].getCodigo();
                            _strVendorName = vendedores[0].getNome();
                        }
                        // Each line "code|name" of ADDPARAMETROS.TXT adds a vendor, and lines
                        // without a "|" are ignored. The file is deleted after reading and the
                        // vendor list is re-read.
                        if (FileSystem.fileExists(strArquivoComUltimoVendedor)) {
                            RandomAccessFile raf = new RandomAccessFile(strArquivoComUltimoVendedor,"r");
                            String linha;
                            while ((linha = raf.readLine()) != null) {
                                nomes = linha.split("\\|");
                                if (nomes.length > 1) {
                                    sysDb.addVendedor(nomes[0], nomes[1]);
                                }
                            }
                            raf.close();
                            FileSystem.deleteFile(strArquivoComUltimoVendedor);
                            vendedores = sysDb.getVendedores();
                        }
                    }
                } catch (RuntimeException ex) {
                    AfvSys.addLog(ex);
                } catch (Exception ex) {
                    AfvSys.addLog(ex);
                }
                // Path choice: the remembered vendor first; then base + .db when no vendor is
                // registered; then the single vendor's file. With several vendors and none
                // remembered, the path stays as set above and the dialog decides.
                if (strCodUltimoVendedor != null) {
                    _strDbPath = strDbPath + strCodUltimoVendedor + ".db";
                } else if ((vendedores == null) || vendedores.length == 0) {
    
                    _strDbPath = strDbPath + ".db";
                } else if ((vendedores != null) && vendedores.length == 1) {
                    _strDbPath = strDbPath + vendedores[0].getCodigo() + ".db";
                }
                return strCodUltimoVendedor == null && vendedores != null && vendedores.length > 1;
            } else {
                // A null listing of the database directory stops startup with an exception.
                throw new RuntimeException("Erro ao tentar listar arquivos de \"" + AfvSys.getDirDados() + "\"...");
            }
        } else {
            // Vendor check disabled: code and name are read from the default database. An error
            // leaves them unchanged.
            Database dbMgr = null;
            try {
                _strDbPath = stdDbPath() + ".db";
                dbMgr = new Database(_strDbPath);
                String strCodigoVendedor = dbMgr.sqlGet("SELECT CODIGO FROM T_EMPRESA LIMIT 1");
                String strNomeVendedor = dbMgr.sqlGet("SELECT NOME FROM T_EMPRESA LIMIT 1");
                dbMgr.close();
                dbMgr = null;

                _strVendorCode = strCodigoVendedor;
                _strVendorName = strNomeVendedor;
            } catch (RuntimeException ex) {
            	AfvSys.addLog(ex);
                if (dbMgr != null) {
                    dbMgr.close();
                }
            } catch (Exception ex) {
                if (dbMgr != null) {
                    dbMgr.close();
                }
            }
        }
        return false;
    }

    /**
     * True when the database at db has a T_EMPRESA row with that code. A null code, a null result
     * or a count of 0 gives false.
     */
    private boolean isVendorExists(String db, String codigoVendedor) {
        if (codigoVendedor == null) return false;
        Database dbMgr = new Database(db);
        String strRet = dbMgr.sqlGet("SELECT count(CODIGO) FROM T_EMPRESA WHERE CODIGO = ? LIMIT 1", new String[] { codigoVendedor }, null);
        dbMgr.close();
        if ((strRet == null) || (AfvUtil.parseInt(strRet) == 0)) return false;
        return true;
    }

    	
    /**
     * Uses this subclass's type and its thumbnail method flag through the public overload.
     */
    private void createProductsThumbnails(String dirImgs, ArrayList<String> arrImagensARemover) {
    	createProductsThumbnails(dirImgs, tipoAplicacao(), arrImagensARemover);
    }

    /**
     * Moves each APK found in the data directory into the backup tree and returns the new paths
     * for installation. An APK named like this app (case ignored) goes to nova/, after any earlier
     * copy there has moved to antiga/. Every other APK goes to terceiros/, e.g.
     * <backup>/terceiros/tool.apk. Returns null when there are no APKs or on error, and leaves out
     * files that could not be moved.
     */
    public static List<String> getExistsNewApplicationUpdate() {
	  	try {
    		File[] fAPKs = FileSystem.listFiles(AfvSys.getDirDados(), ".*\\.ap.*k");
    		if (fAPKs != null && fAPKs.length > 0) {
    			String NEWS_APK = EnumAPKs.NOVA.getFullPath(AfvSys.getDirAppBackup());
    			String OLDS_APK = EnumAPKs.ANTIGA.getFullPath(AfvSys.getDirAppBackup());
    			String TERCEIROS_APK = EnumAPKs.TERCEIROS.getFullPath(AfvSys.getDirAppBackup());
    			
    			prepareSubDiretories();
        		List<String> pathsAPK = new ArrayList<String>();
        		
        		for (File file : fAPKs) {
        			String fName = file.getName();
        			boolean isNewAfvApk = StringUtils.equalsIgnoreCase(
        					fName, AfvSys.getApkName());
        			if (isNewAfvApk) moveIfNewApkExists(NEWS_APK, OLDS_APK, fName);
        		
        			addNewPathAPK(pathsAPK, file.getAbsolutePath(), 
    					(isNewAfvApk ? NEWS_APK : TERCEIROS_APK) + fName);
        		}
        		return pathsAPK;
            }
		} catch (Exception e) {
        	AfvSys.addLog(e);
		} return null;
	}

	/**
	 * Keeps one previous version: an existing nova/ copy with the same name replaces any antiga/
	 * copy before the new file arrives.
	 */
	private static void moveIfNewApkExists(String newAppDiretory,
		    String oldAppDiretory, String fName) {
		boolean isFileOrigemExists = FileSystem.fileExists(newAppDiretory + fName);
		boolean isFileDestineExists = FileSystem.fileExists(oldAppDiretory + fName);
		if (isFileOrigemExists) {
			if (isFileDestineExists) {
				FileSystem.deleteFile(oldAppDiretory + fName);
			}
            FileSystem.moveFile(newAppDiretory + fName, oldAppDiretory + fName);
		}
	}

	/**
	 * chmod is applied to the backup root on every call, but to a subdirectory only when
	 * createDirRecursivety reports success.
	 */
	private static void prepareSubDiretories() {
		executeChMod(AfvSys.getDirAppBackup());
    	for (EnumAPKs diretorios : EnumAPKs.values()) {
			if (FileSystem.createDirRecursivety(
				diretorios.getFullPath(AfvSys.getDirAppBackup()))) {
    			executeChMod(diretorios.getFullPath(AfvSys.getDirAppBackup()));
    		}
		}
	}

    /**
     * The chmod process is started but not waited for. A failure to start it is only logged.
     */
    private static void executeChMod(String file) {
    	try {
			// Readable (and, for folders, listable) by the package installer; writable only by
			// this app.
			Runtime.getRuntime().exec(new String[] { "chmod", "755", file });
		} catch (Exception e) {
			AfvSys.addLog(e);
		}
	}
	/**
	 * Only an existing regular file that moved successfully is made readable by everyone, chmod-ed
	 * and added to the list. Otherwise the list is unchanged.
	 */
	private static void addNewPathAPK(List<String> pathsAPK, String src, String dest) {
		try {
			File fileOrig = new File(src);
			File fileDest = new File(dest);
			if (fileOrig.exists() && fileOrig.isFile() && FileSystem.moveFile(fileOrig.getAbsolutePath(), fileDest.getAbsolutePath())) { 
				fileDest.setReadable(true, false);
				executeChMod(fileDest.getAbsolutePath());
				pathsAPK.add(fileDest.getAbsolutePath()); 
			}
		} catch (Exception e) {
			AfvSys.addLog(e);
		}
	}

    /**
     * Opens the package installer for an existing APK through the main context, which must be an
     * Activity for the cast. Returns false for a null or missing path.
     */
    public static boolean executeUpdateApplication(String nameOfFile) {
		if (nameOfFile != null) {
			File file = new File(nameOfFile);
			if (file != null && file.exists()) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
		    	intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        ((Activity)AfvSys.getMainContext())
		        	.startActivityForResult(intent, intent.hashCode());
		        return true;
			}
    	}
		return false;
	}
    /**
     * New group photos matching G_.*\.jp.*g, e.g. G_10.jpg, are moved from the data directory to
     * the group image directory. Their target paths are returned as the thumbnail removal list.
     * Deleting the group mini.ok forces those thumbnails to be rebuilt. Returns an empty list when
     * there are none.
     */
    private ArrayList<String> getArrayNovasFotosGrupos() {
    	String strEx = "G_.*\\.jp.*g";
    	boolean isNovasFotosGrupo = FileSystem.fileExists(AfvSys.getDirDados(), strEx);
    	ArrayList<String> arrImgsGrps = new ArrayList<String>();
    	File fls[];
        
        if (isNovasFotosGrupo) {
        	fls = FileSystem.listFiles(AfvSys.getDirDados(), strEx);
        	if (fls != null) for (File fl : fls) arrImgsGrps.add(new File(AfvSys.getDirImagensGruposProdutos(), fl.getName()).getPath());
    		
            FileSystem.moveFiles(AfvSys.getDirDados(), AfvSys.getDirImagensGruposProdutos(), strEx);
            FileSystem.deleteFile(AfvSys.getDirImagensGruposProdutos() + 
            		File.separator + "mini.ok");

        }
        return arrImgsGrps;
        
	}

	/**
	 * Extracts each zip in the data directory into that same directory and then deletes it. A zip
	 * that fails to extract is logged and kept. Returns early when the directory neither exists
	 * nor can be created.
	 */
	private void unzipFiles() {
        File fileDir = new File(AfvSys.getDirDados());
        if (fileDir == null || (!fileDir.mkdirs() && !fileDir.isDirectory())) {
            return;
        }
        File[] fZips = fileDir.listFiles(new AfvUtil.FileFilter(".*\\.zip"));

        if (fZips != null) {
            // The wait cursor appears only when there is at least one zip.
            if (fZips.length > 0)
                WaitCursor.begin("Descompactando...");
            for (File zip : fZips) {
                try {
                    if (zip.exists() && zip.isFile()) {
                        FileSystem.unzipFiles(zip.getPath(), fileDir.getAbsolutePath(), true);
                        FileSystem.deleteFile(zip.getAbsolutePath(), true);
                    }
                } catch (Exception e) {
                	AfvSys.addLog(e);
                }
            }
            if (fZips.length > 0)
                WaitCursor.end(true);
        }
    }

    /**
     * Creates the internal tables, then the import tables, in that order. The import list is
     * appended to the list that tabelasInternas returned. Either list being null skips all tables,
     * and the first failure is logged and stops the rest.
     */
    private void createTables() {
    	ArrayList<AfvTable> arrTbls = tabelasInternas();
    	if (arrTbls == null) return;
    	ArrayList<AfvTable> arrTblsImportacao = tabelasImportacao();
    	if (arrTblsImportacao == null) return;
    	arrTbls.addAll(arrTblsImportacao);
    	try {
	        for (int i = 0; i < arrTbls.size(); i++) {
	            arrTbls.get(i).createTable();
	        }
	    } catch (Exception ex) {
	    	AfvSys.addLog(ex);
	    }
    }
    
    /**
     * Deletes files ending in ..ok (e.g. carga..ok), then moves every other file with a dot in its
     * name to the management directory. The next start therefore finds none of this run's
     * leftovers in the data directory.
     */
    private void clearRemainingFiles() {
        FileSystem.deleteFiles(AfvSys.getDirDados(), ".*\\.\\.ok");
        FileSystem.moveFiles(AfvSys.getDirDados(), AfvSys.getDirGerencial(), ".*\\..*");
    }

    /**
     * Imports each .eml in dir into T_MENSAGENSEMAIL. It stores the sender, joined recipients, CC,
     * subject, the first MIME part as HTML or plain text (decoded, then Base64), and one
     * attachment named on an "Attach: " line. A message is deleted only when its INSERT succeeds.
     */
    private static void importSynccliEmls(String dir) {
        try {
            File[] mensagens = new File(dir).listFiles(new FileSystem.FileFilter(".*\\.eml"));
            for (File mensagen : mensagens) {
                FileInputStream is = new FileInputStream(mensagen);
                // An e-mail that cannot be read is logged and left, and the next one follows.
                try {
                MimeMessage mm = new MimeMessage((Session) null, is);
                String strOrigemEndereco = null;
                String strOrigemNome = null;
                String strDestinoEndereco = null;
                String strDestinoNome = null;
                String strAssunto = null;
                String strCopiaPara = null;
                String strCorpoHtml = null;
                String strCorpoTextoPuro = null;
                String strAnexos = null;

                // Only the first sender is kept.
                if (mm.getFrom() != null && mm.getFrom().length > 0) {
                    InternetAddress[] addrFrom = (InternetAddress[]) mm.getFrom();
                    strOrigemEndereco = addrFrom[0].getAddress();
                    strOrigemNome = addrFrom[0].getPersonal();
                }

                if (mm.getRecipients(javax.mail.Message.RecipientType.TO) != null
                        && mm.getRecipients(javax.mail.Message.RecipientType.TO).length > 0) {
                    // Addresses and names are joined with ";". A value of 127 characters or more
                    // is cut to 123 characters plus "...", giving 126.
                    InternetAddress[] addrTo = (InternetAddress[]) mm.getRecipients(javax.mail.Message.RecipientType.TO);
                    strDestinoNome = "";
                    strDestinoEndereco = "";
                    for (InternetAddress element : addrTo) {
                        if (element.getAddress() != null) {
                            strDestinoEndereco += (strDestinoEndereco.length() == 0 ?
                                "" : ";") + element.getAddress();
                        }
                        if (element.getPersonal() != null) {
                            strDestinoNome += (strDestinoNome.length() == 0 ?
                                "" : ";") + element.getPersonal();
                        }
                    }
                    if (strDestinoEndereco.length() >= 127) {
                        strDestinoEndereco = strDestinoEndereco.substring(0, 123) + "...";
                    }
                    if (strDestinoNome.length() >= 127) {
                        strDestinoNome = strDestinoNome.substring(0, 123) + "...";
                    }
                }

                if (mm.getRecipients(javax.mail.Message.RecipientType.CC) != null
                        && mm.getRecipients(javax.mail.Message.RecipientType.CC).length > 0) {
                    // CC addresses are joined the same way with a 256 limit: 252 characters plus
                    // "..." gives 255.
                    InternetAddress[] addrCc = (InternetAddress[]) mm.getRecipients(javax.mail.Message.RecipientType.CC);
                    strCopiaPara = "";
                    for (InternetAddress element : addrCc) {
                        strCopiaPara += (strCopiaPara.length() == 0 ?
                            "" : ";") + element.getAddress();
                    }
                    if (strCopiaPara.length() >= 256) {
                        strCopiaPara = strCopiaPara.substring(0, 252) + "...";
                    }
                }

                strAssunto = mm.getSubject();
                if ((strAssunto == null) || strAssunto.length() == 0) {
                    strAssunto = "(Sem Assunto)";
                }

                ArrayList<MimeBodyPart> partes = AfvUtil.getAllParts(mm);
                
                // Only the first part becomes the body. A content type containing /html makes it
                // HTML; any other type, or none, makes it plain text.
                MimeBodyPart mbp = partes.get(0);

                String strContentType = mbp.getContentType();
    
                InputStream isCorpo = mbp.getInputStream();
                if (isCorpo != null) {
                    DataInputStream dis = null;
                    StringBuilder sb = new StringBuilder();

                    try {
                        dis = new DataInputStream(isCorpo);
                        if (dis != null) {
                            String strLine = null;

                            while ((strLine = dis.readLine()) != null) {
                                sb.append(strLine);
                                sb.append('\n');
                            }
                        }
                    } catch (Exception e) {
                    	AfvSys.addLog(e);
                    } finally {
                        if (dis != null) {
                            dis.close();
                        }
                    }
                    isCorpo.close();
                    if (strContentType != null && strContentType.length() > 0) {
                        if (strContentType.indexOf("/html") != -1) {
                            strCorpoHtml = AfvUtil.decodeSynccliEML(sb.toString());
                        } else {
                            strCorpoTextoPuro = AfvUtil.decodeSynccliEML(sb.toString());
                        }
                    } else {
                        strCorpoTextoPuro = AfvUtil.decodeSynccliEML(sb.toString());
                    }
                }
                is.close();

                if (strCorpoHtml != null) {
                    strCorpoHtml = AfvUtil.encodeToBase64(strCorpoHtml);
                }
                if (strCorpoTextoPuro != null) {
                    strCorpoTextoPuro = AfvUtil.encodeToBase64(strCorpoTextoPuro);
                }

                // The raw file is read again, byte by byte into chars, and CRLF becomes LF, so
                // header lines can be searched with "\n".
                RandomAccessFile raf = new RandomAccessFile(mensagen, "r");
                if (raf != null) {
                    byte[] bytes = new byte[(int) raf.length()];
                    if (raf.read(bytes) > -1) {
                        raf.close();
                        char[] chars = new char[bytes.length];
                        for (int i = 0; i < chars.length; i++) {
                            chars[i] = (char) bytes[i];
                        }
                        
                        String strSynccliEml = String.valueOf(chars).replace("\r\n", "\n");
                        Calendar cal = Util.getCurrentCalendar();
                        // The attachment folder sits under the attachments directory. Its name is
                        // the day, Calendar month (0-based), year, hour, minute and second,
                        // concatenated without padding or separators.
                        String strSubDir = String.format("%s%d%d%d%d%d%d", AfvSys.getDirAnexos() + File.separator, 
                            cal.get(Calendar.DAY_OF_MONTH),
                            cal.get(Calendar.MONTH),
                            cal.get(Calendar.YEAR),
                            cal.get(Calendar.HOUR_OF_DAY),
                            cal.get(Calendar.MINUTE),
                            cal.get(Calendar.SECOND));
                        // Collapses the doubled slash that appears when the attachments directory
                        // already ends with one.
                        strSubDir = strSubDir.replace("//", "/");
                        FileSystem.createDirRecursivety(strSubDir);
                        final String strTkAssunto = "Subject: ";
                        final String strTkAnexo = "Attach: ";
                        // the attachment line must come right after the subject line
                        if ((strSynccliEml.indexOf(strTkAssunto) != -1) &&
                            (strSynccliEml.indexOf(strTkAnexo) == strSynccliEml.indexOf("\n",
                            strSynccliEml.indexOf(strTkAssunto)) + 1)) {
                            // The name runs from just after "Attach: " to the end of that line and
                            // is then read as a filename= value. A leading quote is dropped and
                            // the name ends at the next quote, so Attach: "rel.pdf" gives rel.pdf.
                            // Without quotes the whole rest of the line is used.
                            int iIni = strSynccliEml.indexOf(strTkAnexo) + strTkAnexo.length();
                            int iFim = strSynccliEml.indexOf("\n", iIni);
                            if (iFim > iIni) {
                                String strDisposition = "filename=" + strSynccliEml.substring(iIni, iFim);
                                if (strDisposition.length() > 0) {
                                    iIni = strDisposition.indexOf("filename=");
                                    iFim = 0;
                                    final String strTk = "filename=";
                                    iIni += strTk.length();
                                    if (strDisposition.charAt(iIni) == '"') {
                                        iIni++;
                                        iFim = strDisposition.indexOf("\"", iIni);
                                    } else {
                                        iFim = strDisposition.indexOf("\n", iIni);
                                        if (iFim == -1) {
                                            iFim = strDisposition.length();
                                        }
                                    }

                                    String strNomeAnexo = strDisposition.substring(iIni, iFim);
                                    String strFilePath = strSubDir + File.separator + strNomeAnexo;
                                    String strOrigemAnexo = AfvSys.getDirDados() +
                                        File.separator + strNomeAnexo;
                                    // The move is refused when the source in the data directory or
                                    // the target in the new folder would resolve outside its
                                    // directory, e.g. a name containing "..".
                                    if (isInsideDir(strSubDir, strFilePath)
                                            && isInsideDir(AfvSys.getDirDados(), strOrigemAnexo)) {
                                        FileSystem.moveFile(strOrigemAnexo, strFilePath);
                                        strAnexos = (strAnexos != null ? strAnexos + "|" : "") + strFilePath;
                                    }
                                }
                            }
                        }

                    }
                }
                // Values are quoted with AfvUtil.aspas. CODIGO is the null literal, both dates are
                // SQLite's current time, and FLAGCONTROLE is 1.
                StringBuilder sb = new StringBuilder();
                sb.append("INSERT INTO T_MENSAGENSEMAIL (");
                sb.append("\t\tCODIGO, ");
                sb.append("\t\tORIGEMNOME, ");
                sb.append("\t\tORIGEMENDERECO, ");
                sb.append("\t\tDESTINONOME, ");
                sb.append("\t\tDESTINOENDERECO, ");
                sb.append("\t\tCOPIAPARA, ");
                sb.append("\t\tASSUNTO, ");
                sb.append("\t\tDATA, ");
                sb.append("\t\tDATAENVIO, ");
                sb.append("\t\tCORPO, ");
                sb.append("\t\tANEXO, ");
                sb.append("\t\tCORPOTEXTOPURO, ");
                sb.append("\t\tFLAGCONTROLE) ");
                sb.append("VALUES ( ");
                sb.append("\t\tnull, ");
                sb.append((strOrigemNome == null ? "null" : AfvUtil.aspas(strOrigemNome)) + ", ");
                sb.append((strOrigemEndereco == null ? "null" : AfvUtil.aspas(strOrigemEndereco)) + ", ");
                sb.append((strDestinoNome == null ? "null" : AfvUtil.aspas(strDestinoNome)) + ", ");
                sb.append((strDestinoEndereco == null ? "null" : AfvUtil.aspas(strDestinoEndereco)) + ", ");
                sb.append((strCopiaPara == null ? "null" : AfvUtil.aspas(strCopiaPara)) + ", ");
                sb.append((strAssunto == null ? "null" : AfvUtil.aspas(strAssunto)) + ", ");
                sb.append("\t\tDATETIME('now'), ");
                sb.append("\t\tDATETIME('now'), ");
                sb.append((strCorpoHtml == null ? "null" : AfvUtil.aspas(strCorpoHtml)) + ", ");
                sb.append((strAnexos == null ? "null" : AfvUtil.aspas(strAnexos)) + ", ");
                sb.append((strCorpoTextoPuro == null ? "null" : AfvUtil.aspas(strCorpoTextoPuro)) + ", ");
                sb.append("\t\t1)");
                // Deleting only after a successful insert keeps a failed message in the data
                // directory, where clearRemainingFiles later moves it out.
                if (AfvDta.sqlRunWithTransact(sb.toString())) {
                    if (!mensagen.delete()) {
                        mensagen.deleteOnExit();
                    }
                }
                } catch (Exception ex) {
                    AfvSys.addLog(ex);
                } finally {
                    is.close();
                }
            }
        } catch (Exception ex) {
            AfvSys.addLog(ex);
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The separator added to the
     * prefix stops a sibling such as /data/dirX from passing for /data/dir. An I/O error counts as
     * outside.
     */
    private static boolean isInsideDir(String dir, String path) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            AfvSys.addLog(e);
            return false;
        }
    }

    /**
     * Scans first, so the wait cursor appears only when e-mails exist.
     */
    private void importMessages() {
        File[] mensagens = new File(AfvSys.getDirDados()).listFiles(new FileSystem.FileFilter(".*\\.eml"));
        if (mensagens != null && mensagens.length > 0) {
            WaitCursor.begin("Importando " + "e-mails...");
            try {
                importSynccliEmls(AfvSys.getDirDados());
            } catch (Exception ex) {
            	AfvSys.addLog(ex);
            }
            WaitCursor.end(true);
        }
    }
    
    /**
     * Subdirectories of the app backup directory. getFullPath joins them with a separator, and the
     * trailing slash lets a file name be appended directly, e.g. <backup>/nova/app.apk.
     */
    public enum EnumAPKs {
    	NOVA("nova/"),
    	ANTIGA("antiga/"),
    	TERCEIROS("terceiros/");
    	
    	private final String path;
    	
    	EnumAPKs(final String path) {
			this.path = path;
    	}
    	
    	public String getFullPath(String basePath) {
    		return basePath + File.separator + this.path;
    	}
    }
    
    
    /**
     * Message codes for the progress dialog handler, sent as ordinals and decoded with
     * values()[msg.what]. Senders and receiver share the enum, so both sides stay consistent.
     */
    enum EnunProgressDlg {
    	ON_SHOW_DIALOG,
    	ON_SET_PROGRESS,
    	ON_DISSMISS_DIALOG,
    	ON_QUIT_THREAD
    }
    
    /**
     * Starts a new HandlerThread for each dialog and returns a handler bound to it. Messages from
     * one sender are handled in order, so show, progress and dismiss follow the sending order.
     * Dismissal schedules ON_QUIT_THREAD 10 seconds later, which ends the thread. Progress sent
     * before show or after dismiss is ignored.
     */
    private static Handler createProgressDialog(final String title, final String message, final int iSize) {
	    final HandlerThread hThread = new HandlerThread("ProgressDialog");
	    hThread.start();
	    
	    return new Handler(hThread.getLooper()){
	    	ProgressDialog _dlg;
                
	        @Override
	        public void handleMessage(Message msg){
	        	final Handler self = this;
    			EnunProgressDlg enMessage = EnunProgressDlg.values()[msg.what];
    			switch (enMessage) {
    				case ON_SHOW_DIALOG:
    					// The dialog is built on this background looper thread, using the main
    					// context.
    					_dlg = new ProgressDialog(AfvSys.getMainContext());
    			        _dlg.setTitle(title);
    			        _dlg.setMessage(message);
    			        _dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    			        _dlg.setMax(iSize);
    			        _dlg.setProgress(0);
    					_dlg.setCancelable(false);
    					_dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							  self.sendMessageDelayed(self.obtainMessage(EnunProgressDlg.ON_QUIT_THREAD.ordinal()), 10000l);
						}
    			        });
    			        _dlg.show();
    			        _dlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    			        break;
    				case ON_SET_PROGRESS:
    					if (_dlg != null && _dlg.isShowing()) {
    				        _dlg.setProgress(msg.arg1);
    			        }
    			        break;
    				case ON_DISSMISS_DIALOG:
    			        if (_dlg != null && _dlg.isShowing()) {	
    			        	_dlg.dismiss();
    			        }
    			        break;
    				case ON_QUIT_THREAD:
    			        hThread.quit();
    			        break;
    				default: break;
    			}
	            super.handleMessage(msg);
	        }
	    };
    }
}
