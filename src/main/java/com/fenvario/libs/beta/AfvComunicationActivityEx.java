/*
 * Runs a two-screen Android activity that exchanges data files and e-mail messages with a server
 * through one of three channels: the external SyncCli app, FTP, or POP/SMTP. On the first resume
 * it reads the channel types configured in the phone table and, when only one is present, selects
 * it; the chosen type fills the phone spinner, and Start exports data through a subclass hook,
 * reads the selected phone row, then either hands a configuration to the SyncCli library or runs
 * POP/SMTP and FTP transfers on a worker thread. Worker code reports through _hMessages, which
 * appends status text, toggles controls, drives the progress dialog and triggers the close or
 * restart step. Flags such as _bImportText, _bEnableBackPressed and _bConnectionPerformed carry
 * transfer results to the closing logic, which may require the day password before the activity
 * returns its result. Subclasses supply export, marking, directories, ports and restart through
 * the abstract and overridable hooks.
 */
package com.fenvario.libs.beta;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.text.InputType;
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

import com.fenvario.libs.AfvCursor;
import com.fenvario.libs.AfvDta;
import com.fenvario.libs.AfvSys;
import com.fenvario.libs.AfvUtil;
import com.fenvario.libs.stringutils.StringUtils;
import com.fenvario.libs.ui.AfvCommActivity;
import com.fenvario.libs.ui.AfvInputDlg;
import com.fenvario.libs.ui.AfvSpinner;
import com.fenvario.libs.ui.AfvSystemStartupActivity;
import com.p.libs.FileSystem;
import com.p.libs.Util;
import com.p.libs.db.DatabaseCursor;
import com.p.libs.ui.AlertDialogBuilder;
import com.p.libs.ui.Spinner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * onCreate and onClick are final, so the screen layout and the start-up order are fixed here;
 * subclasses adjust behaviour only through the abstract and protected hooks and
 * onPostCommunication.
 */
@SuppressWarnings("JavaDoc")
public abstract class AfvComunicationActivityEx extends AfvCommActivity {

    /**
     * Threshold for SyncCli result codes: codes at or above it are treated as failures by
     * processSynccliReturn and executeNextOperations, and it is also the code used when the result
     * Intent is null.
     */
    public static final int CODIGO_ERRO_SYNCCLI = 19;
    /**
     * Created lazily by getViewSwitcher, so onCreate, loadControls and showNextViewInViewSwitcher
     * all work on the same instance.
     */
    private ViewSwitcher _vsViews = null;
    /**
     * The three channel buttons are set by createView1 and compared by identity in onClick;
     * afirmarComunicacaoPadrao passes them to onClick to make the choice without a tap.
     */
    private Button _btnSynccli = null;
    private Button _btnFtp = null;
    private Button _btnPopSmtp = null;
    /**
     * Read-only status log; its text is only appended or cleared through handler codes 0 and 1, so
     * worker threads never write it directly.
     */
    private EditText _edtStatus = null;
    /**
     * The selected id of this spinner is the phone sequence used in the queries of onStartComm and
     * passed to every per-phone hook.
     */
    private AfvSpinner _spnPhoneNumbers = null;
    /**
     * Start and Cancel are enabled or disabled together by handler code 2; code 5 enables Start
     * alone once the connectivity check succeeds.
     */
    private Button _btnStart = null;
    private Button _btnCancel = null;
    /**
     * Enviar B.D option: checking it asks for confirmation and the day password, and its state
     * decides whether exportarTextos also exports the database.
     */
    private CheckBox _cbxCheckBox = null;
    // 1 = SyncCli, 2 = FTP, 4 = POP/SMTP
    private int _iCommType = 0;
    /**
     * Makes onPostResume run afirmarComunicacaoPadrao only on the first resume, so coming back
     * from SyncCli or from a dialog does not choose the channel again.
     */
    private boolean _bAlreadyStarted = false;
    /**
     * False while a transfer runs; it gates Start, Cancel and onBackPressed so a second run cannot
     * start and the screen cannot be left mid-transfer. Changed only through enableControls.
     */
    private boolean _bEnableBackPressed = true;
    /**
     * When true, the worker loop in onStartComm moves to the next phone configuration after an
     * exception instead of stopping at the first one.
     */
    private boolean _bTryAnotherFtpCftOnFailure = false;
    /**
     * Created in onCreate; shown on the first transfer progress message and dismissed by handler
     * code MSG_CLEAR_VALUES.
     */
    private ProgressDialog _pbdlg = null;
    /**
     * Set when new data arrived (an FTP download, a processed POP message or a SyncCli success
     * code); decides whether closing also restarts the system.
     */
    private boolean _bImportText = false;
    /**
     * Set only after the FTP phase of main finishes; it lets onBackPressed close the activity even
     * when cancelling is blocked.
     */
    private boolean _bConnectionPerformed = false;
    /**
     * Result of exportarTextos for the current run; marcarPedidosTransmitidos marks orders only
     * when it is true.
     */
    private boolean _isExporteFilesStatus = false;
    /**
     * Copied into each PopSmtpConfigurations built by onStartComm, so changing it affects only
     * runs started afterwards.
     */
    private boolean _bDebugPopSmtp = false;
    /**
     * Set in onDestroy; the polling loop in verificarConectividade checks it each second and stops
     * once it is true.
     */
    private boolean _isCloseActivity = false;
    /**
     * FIFO queue of outgoing e-mails filled by makeSmtpMessages and drained by getNextMessage from
     * the SMTP listener on the worker thread.
     */
    private final ArrayList<AfvEmailObject> _smtpMessages = new ArrayList<AfvEmailObject>();

    /**
     * Mutable holder of one phone's POP and SMTP settings, built in onStartComm and read in main
     * to configure AfvPopSmtpMgr. Only the folder, master-folder and destination setters turn null
     * into an empty string; the other setters store whatever they receive.
     */
    public static class PopSmtpConfigurations {
        private String description = "";
        private String popUser = "";
        private String popPass = "";
        private String popFolderAttach = "";
        private String popFolderAttachBoxMaster = "";
        private String popServer = "";
        private int popPort = 0;
        private boolean popTls = false;
        private boolean popSsl = false;

        private String smtpUser = "";
        private String smtpPass = "";
        private String smtpServer = "";
        private int smtpPort = 0;
        private String emailDestination = "";
        private boolean smtpTls = false;
        private boolean smtpSsl = false;
        private boolean smtpAuth = false;

        private boolean stopOnFailure = true;
        private boolean debug = false;

        /**
         * Same as the ten-argument constructor, then overrides stopOnFailure, which that
         * constructor resets to true.
         */
        public PopSmtpConfigurations(String description,
                                     String popServer, int popPort, String popUser, String popPass, String popFolderAttach,
                                     String smtpServer, int smtpPort, String smtpUser, String smtpPass, boolean stopOnFailure) {
            this(description, popServer, popPort, popUser, popPass, popFolderAttach, smtpServer, smtpPort, smtpUser, smtpPass);
            this.stopOnFailure = stopOnFailure;
        }

        /**
         * Stores servers, ports, users, passwords and attachment folder; every TLS, SSL and auth
         * flag starts false, stopOnFailure starts true and the master folder and destination start
         * empty, so callers set those afterwards, as onStartComm does.
         */
        public PopSmtpConfigurations(String description,
                                     String popServer, int popPort, String popUser, String popPass, String popFolderAttach,
                                     String smtpServer, int smtpPort, String smtpUser, String smtpPass) {

            this.description = description;
            this.popUser = popUser;
            this.popPass = popPass;
            this.popFolderAttach = popFolderAttach;
            this.popServer = popServer;
            this.popPort = popPort;

            this.smtpUser = smtpUser;
            this.smtpPass = smtpPass;
            this.smtpServer = smtpServer;
            this.smtpPort = smtpPort;

            this.popFolderAttachBoxMaster = "";
            this.emailDestination = "";
            this.popTls = false;
            this.popSsl = false;
            this.smtpTls = false;
            this.smtpSsl = false;
            this.smtpAuth = false;
            this.stopOnFailure = true;
            this.debug = false;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getPopUser() {
            return popUser;
        }

        public void setPopUser(String popUser) {
            this.popUser = popUser;
        }

        public String getPopPass() {
            return popPass;
        }

        public void setPopPass(String popPass) {
            this.popPass = popPass;
        }

        public String getFolderAttach() {
            return this.popFolderAttach;
        }

        public void setFolderAttach(String folderAttach) {
            this.popFolderAttach = folderAttach == null ? "" : folderAttach;
        }

        public String getFolderAttachBoxMaster() {
            return this.popFolderAttachBoxMaster;
        }

        public void setFolderAttachBoxMaster(String folderCaixaMestre) {
            this.popFolderAttachBoxMaster = folderCaixaMestre == null ? "" : folderCaixaMestre;
        }

        public String getPopServer() {
            return popServer;
        }

        public void setPopServer(String popServer) {
            this.popServer = popServer;
        }

        public int getPopPort() {
            return popPort;
        }

        public void setPopPort(int popPort) {
            this.popPort = popPort;
        }

        public boolean isPopTls() {
            return popTls;
        }

        public void setPopTls(boolean popTls) {
            this.popTls = popTls;
        }

        public boolean isPopSsl() {
            return popSsl;
        }

        public void setPopSsl(boolean popSsl) {
            this.popSsl = popSsl;
        }

        public String getSmtpUser() {
            return smtpUser;
        }

        public void setSmtpUser(String smtpUser) {
            this.smtpUser = smtpUser;
        }

        public String getSmtpPass() {
            return smtpPass;
        }

        public void setSmtpPass(String smtpPass) {
            this.smtpPass = smtpPass;
        }

        public String getSmtpServer() {
            return smtpServer;
        }

        public void setSmtpServer(String smtpServer) {
            this.smtpServer = smtpServer;
        }

        public int getSmtpPort() {
            return smtpPort;
        }

        public void setSmtpPort(int smtpPort) {
            this.smtpPort = smtpPort;
        }

        public String getEmailDestination() {
            return this.emailDestination;
        }

        public void setEmailDestination(String emailDestination) {
            this.emailDestination = emailDestination == null ? "" : emailDestination;
        }

        public boolean isSmtpTls() {
            return smtpTls;
        }

        public void setSmtpTls(boolean smtpTls) {
            this.smtpTls = smtpTls;
        }

        public boolean isSmtpSsl() {
            return smtpSsl;
        }

        public void setSmtpSsl(boolean smtpSsl) {
            this.smtpSsl = smtpSsl;
        }

        public boolean isSmtpAuth() {
            return smtpAuth;
        }

        public void setSmtpAuth(boolean smtpAuth) {
            this.smtpAuth = smtpAuth;
        }

        public boolean isStopOnFailure() {
            return stopOnFailure;
        }

        public void setStopOnFailure(boolean stopOnFailure) {
            this.stopOnFailure = stopOnFailure;
        }

        public boolean isDebug() {
            return debug;
        }

        public void setDebug(boolean debug) {
            this.debug = debug;
        }
    }

    /**
     * Immutable APN name, access point, user and password carried by an FTP endpoint; onStartComm
     * builds every endpoint with null here.
     */
    public static class ApnCfg {
        private final String _strApnName;
        private final String _strApn;
        private final String _strUser;
        private final String _strPass;

        public ApnCfg(String name, String apn, String user, String pass) {
            this._strApnName = name;
            this._strApn = apn;
            this._strUser = user;
            this._strPass = pass;
        }

        public String getName() {
            return this._strApnName;
        }

        public String getApn() {
            return this._strApn;
        }

        public String getUser() {
            return this._strUser;
        }

        public String getPass() {
            return this._strPass;
        }
    }

    /**
     * Ordered list of FTP endpoints for one phone (primary first, optional secondary next) plus
     * optional POP/SMTP settings, with a cursor: moveToFirstPosition and moveToNextPosition select
     * the endpoint and the FTP getters read the endpoint at the cursor. Past the end the getters
     * read a fresh AfvFtpConfig with empty strings, port 0, active mode and no APN.
     */
    public static class Configuration {
        /**
         * Cursor index into _afvFtpConfiguration; starts at 0, so the getters read the primary
         * endpoint before any move.
         */
        private int _posConfiguration = 0;
        private PopSmtpConfigurations _popSmtpCfg;
        private final ArrayList<AfvFtpConfig> _afvFtpConfiguration = new ArrayList<AfvFtpConfig>();

        /**
         * Single-endpoint configuration in active mode with no APN.
         */
        public Configuration(String description, String ftpHostName, int ftpPort, String ftpUser, String ftpPass,
                             String sendingDir, String receivingDir) {
            this(description, ftpHostName, ftpPort, ftpUser, ftpPass, false, sendingDir, receivingDir, null);
        }

        public Configuration(String description, String ftpHostName, int ftpPort, String ftpUser, String ftpPass,
                             boolean ftpPassiveMode, String sendingDir, String receivingDir, ApnCfg apnCfg) {

            this._afvFtpConfiguration.add(new AfvFtpConfig(description, ftpHostName, ftpPort, ftpUser, ftpPass, ftpPassiveMode, sendingDir,
                    receivingDir, apnCfg));
        }

        /**
         * Copies each element with clone, so later changes to the caller's list do not affect this
         * one; Object.clone is shallow, so an ApnCfg is shared. A null list gives an empty
         * configuration whose getters return the empty default. Because AfvFtpConfig implements
         * Cloneable, the catch only logs.
         */
        public Configuration(ArrayList<AfvFtpConfig> arrayList) {
            if (arrayList != null) {
                for (AfvFtpConfig afvFtpConfig : arrayList) {
                    try {
                        this._afvFtpConfiguration.add((AfvFtpConfig) afvFtpConfig.clone());
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                        Log.e(AfvFtpConfig.class.getName(), e.getMessage());
                    }
                }
            }
        }

        public void setPopSmtpConfigurations(PopSmtpConfigurations cfgs) {
            this._popSmtpCfg = cfgs;
        }

        public PopSmtpConfigurations getPopSmtpConfigurations() {
            return this._popSmtpCfg;
        }

        /**
         * Resets the cursor to the first endpoint; returns false for an empty list, which makes
         * main skip the FTP loop.
         */
        public boolean moveToFirstPosition() {
            this._posConfiguration = 0;
            return this._afvFtpConfiguration != null && this._posConfiguration < this._afvFtpConfiguration.size();
        }

        public int getPosition() {
            return this._posConfiguration;
        }

        /**
         * Advances the cursor and reports whether it still points at an endpoint; with two
         * endpoints the first call returns true (index 1) and the second false (index 2).
         */
        public boolean moveToNextPosition() {
            this._posConfiguration += 1;
            return this._afvFtpConfiguration != null && this._posConfiguration < this._afvFtpConfiguration.size();
        }

        /**
         * Returns the endpoint at the cursor, or a new empty AfvFtpConfig when the cursor is past
         * the end, so the getters always have an object to read.
         */
        private AfvFtpConfig getConfigurationAfvFtp() {
            AfvFtpConfig retorno = null;
            if (this._afvFtpConfiguration != null && this._posConfiguration < this._afvFtpConfiguration.size()) {
                retorno = this._afvFtpConfiguration.get(this._posConfiguration);
            } else {
                retorno = new AfvFtpConfig();
            }
            return retorno;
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

        public ApnCfg getApnCfg() {
            return getConfigurationAfvFtp().getApnCfg();
        }

        /**
         * Immutable settings of one FTP endpoint. The sending directory is where
         * receberArquivosFtp downloads from, and the receiving directory is where
         * enviarArquivosFtp uploads to.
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
            private final ApnCfg _apnCfg;

            public AfvFtpConfig(String description, String ftpHostName, int ftpPort, String ftpUser, String ftpPass,
                                boolean ftpPassiveMode, String sendingDir, String receivingDir) {

                this(description, ftpHostName, ftpPort, ftpUser, ftpPass, ftpPassiveMode, sendingDir, receivingDir, null);
            }

            public AfvFtpConfig(String description, String ftpHostName, int ftpPort, String ftpUser, String ftpPass,
                                boolean ftpPassiveMode, String sendingDir, String receivingDir, ApnCfg apnCfg) {
                this._strDescription = description;
                this._strFtpHostName = ftpHostName;
                this._iFtpPort = ftpPort;
                this._strFtpUser = ftpUser;
                this._strFtpPass = ftpPass;
                this._bInFtpPassiveMode = ftpPassiveMode;
                this._strSendingDir = sendingDir;
                this._strReceivingDir = receivingDir;
                this._apnCfg = apnCfg;
            }

            /**
             * All-empty endpoint, port 0, active mode, used by getConfigurationAfvFtp past the end
             * of the list.
             */
            public AfvFtpConfig() {
                this("", "", 0, "", "", false, "", "", null);
            }

            public String getDescription() {
                return this._strDescription;
            }

            public String getFtpHostName() {
                return this._strFtpHostName;
            }

            public int getFtpPort() {
                return this._iFtpPort;
            }

            public String getFtpUser() {
                return this._strFtpUser;
            }

            public String getFtpPass() {
                return this._strFtpPass;
            }

            public boolean isFtpInPassiveMode() {
                return this._bInFtpPassiveMode;
            }

            public String getReceivingDir() {
                return this._strReceivingDir;
            }

            public String getSendingDir() {
                return this._strSendingDir;
            }

            public ApnCfg getApnCfg() {
                return this._apnCfg;
            }

            /**
             * Shallow Object.clone; the copy shares the same strings and ApnCfg reference.
             */
            @Override
            protected Object clone() throws CloneNotSupportedException {
                return super.clone();
            }
        }
    }

    /**
     * Sets the lazily created ViewSwitcher as the content view and configures the progress dialog;
     * the two screens are added by loadControls, not here.
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getViewSwitcher(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        initProgressDialog();
    }

    /**
     * Lazily creates the single ViewSwitcher shared by onCreate, loadControls and
     * showNextViewInViewSwitcher.
     */
    private ViewSwitcher getViewSwitcher() {
        if (this._vsViews == null) {
            this._vsViews = new ViewSwitcher(this);
        }
        return this._vsViews;
    }

    /**
     * Runs the automatic channel choice before delegating to super, and only once per instance
     * because of _bAlreadyStarted.
     */
    @Override
    protected void onPostResume() {
        if (!this._bAlreadyStarted) {
            this._bAlreadyStarted = true;
            afirmarComunicacaoPadrao();
        }

        super.onPostResume();
    }

    public void loadData() {
    }

    /**
     * Builds the channel-choice screen as the first child and the communication screen as the
     * second; showNext in onClick moves from the first to the second, with fade animations. Every
     * listener is this activity, which dispatches by comparing the view with the stored fields.
     */
    public void loadControls() {
        ViewSwitcher viewSwitcher = this.getViewSwitcher();
        viewSwitcher.addView(this.createView1(), ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        viewSwitcher.addView(this.createView2(), ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        viewSwitcher.setInAnimation(this, android.R.anim.fade_in);
        viewSwitcher.setOutAnimation(this, android.R.anim.fade_out);

        this._spnPhoneNumbers.setOnSelChangedListener(this);

        this._btnSynccli.setOnClickListener(this);
        this._btnFtp.setOnClickListener(this);
        this._btnPopSmtp.setOnClickListener(this);
        this._btnStart.setOnClickListener(this);
        this._btnCancel.setOnClickListener(this);
        this._cbxCheckBox.setOnCheckedChangeListener(this);

        // Initial status text; the first clearMessages in onStartComm replaces it.
        this._edtStatus.setText("Parado.");
    }

    /**
     * The three channel buttons store the type, then switch to the second screen and load the
     * matching phone list. Start and Cancel are ignored while _bEnableBackPressed is false, that
     * is during a transfer.
     */
    @Override
    public final void onClick(View v) {
        if (v == this._btnSynccli) {
            this._iCommType = COMMTYPE_SYNCNET;
        } else if (v == this._btnFtp) {
            this._iCommType = COMMTYPE_FTP;
        } else if (v == this._btnPopSmtp) {
            this._iCommType = COMMTYPE_POPSMTP;
        } else if (v == this._btnStart && isEnableOnBackPressed()) {
            onStartComm();
        } else if (v == this._btnCancel && isEnableOnBackPressed()) {
            this.onBackPressed();
        }

        // Any view other than Start and Cancel is treated as a channel button, including the calls
        // made by afirmarComunicacaoPadrao.
        if (v != this._btnStart && v != this._btnCancel) {
            this.showNextViewInViewSwitcher();
            this.loadConfigurations();

            // With the INICIAR_COMUNICACAO extra and exactly one phone, Start is pressed
            // automatically once the main queue is idle. The idle handler stays registered
            // (returns true) while Start is disabled, for example while verificarConectividade
            // waits for the network, and removes itself once performClick reports a handled click.
            if (isStartComm() && this._spnPhoneNumbers.getCount() == 1) {
                Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                    public boolean queueIdle() {
                        if (_btnStart.isEnabled()) {
                            return !_btnStart.performClick();
                        }
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Moves from the channel screen to the communication screen; called once per channel choice.
     */
    private void showNextViewInViewSwitcher() {
        ViewSwitcher viewSwitcher = this.getViewSwitcher();
        if (viewSwitcher != null) {
            viewSwitcher.showNext();
        }
    }

    /**
     * Every selection change in the phone spinner restarts the connectivity check, which disables
     * Start until the device is online.
     */
    @Override
    public final void onSelChanged(Spinner ctrl, int selIndex) {
        if (ctrl == this._spnPhoneNumbers) {
            verificarConectividade();
        }
    }

    /**
     * The result for request code 666 is processed in an idle handler, so checkSynccliReturn runs
     * after the main queue has drained rather than inside the result callback; a null Intent is
     * handled there.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (requestCode == 666) {
            Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                public boolean queueIdle() {
                    checkSynccliReturn(data);
                    return false;
                }
            });
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Ignored during a transfer. Closes with RESULT_OK only when validarComunicao() returns 1 and
     * either cancelling is allowed or a connection has run; every other case goes to
     * requestTodayPassword. Example: with BLOQUEAR_CANCELAMENTO set and no connection yet, the
     * password is always requested whatever validarComunicao returns.
     */
    @Override
    public void onBackPressed() {
        if (this.isEnableOnBackPressed()) {
            // se tem a chave de senha deve validar senha ou se a validação
            // diária estiver habilitada para esta aplicação.
            if (this.isCancelable() || this.isConnectionPerformed()) {
                if (this.isCheckTodayCommunication() && this.validarComunicao() != 1) {
                    this.requestTodayPassword(false);
                } else {
                    if (this.validarComunicao() == 1) {
                        setResult(RESULT_OK);
                        super.onBackPressed();
                    } else {
                        this.requestTodayPassword(false);
                    }
                }
            } else {
                this.requestTodayPassword(false);
            }
        }
    }

    /**
     * super runs first; the close flag then stops the connectivity polling thread, and the
     * progress dialog dismissal is posted to the handler rather than done directly.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.setCloseActivity();
        this.closeProgressBarDialog();
    }

    private void setCloseActivity() {
        this._isCloseActivity = true;
    }

    /**
     * Read by the worker loop in onStartComm on every iteration.
     */
    public void setTryAnotherFtpCftOnFailure(boolean enable) {
        this._bTryAnotherFtpCftOnFailure = enable;
    }

    /**
     * Affects only configurations built after the call, because onStartComm copies the flag into
     * each PopSmtpConfigurations.
     */
    public void setDebugPopSmtp(boolean debug) {
        this._bDebugPopSmtp = debug;
    }

    /**
     * Returns the channel chosen on the first screen, or 0 before any choice.
     */
    protected int getTipoComunicacao() {
        return this._iCommType;
    }

    /**
     * Called on the main thread at the start of onStartComm with the Enviar B.D state; its result
     * is kept in _isExporteFilesStatus and gates marking orders as sent.
     */
    protected abstract boolean exportarTextos(boolean bExportarBancoDados);

    /**
     * Path of the file attached to the POP/SMTP order e-mail; an empty value makes
     * criarEmailComArquivoZipEmAnexo throw, and a missing file means no order e-mail is queued.
     */
    protected abstract String nomeArquivoZip();

    /**
     * An empty code leaves the temporary upload name with a bare underscore suffix and skips the
     * cleanup of temporary files on the FTP server.
     */
    protected abstract String getCodigoVendedorAFV();

    /**
     * Called only through marcarPedidosTransmitidos, so only after a successful export.
     */
    protected abstract void marcarPedidos();

    /**
     * Optional hook called by processSynccliReturn when a success code marked orders or other
     * tables; the default does nothing.
     */
    protected void marcarDemaisTabelasSyncCli() {

    }

    /**
     * Called by onPostCommunication after finish() when closing with restart, and directly by
     * executeNextOperations for failed SyncCli codes with imported text.
     */
    protected abstract void reiniciarSistema();

    /**
     * Selects which T_MENSAGENSEMAIL rows are sent: a date matches rows whose DATAENVIO equals it,
     * null matches rows whose DATAENVIO is NULL.
     */
    protected abstract Date dataEnvio();

    /**
     * Receives the e-mail code as text after each delivered message, including Integer.MAX_VALUE
     * for the order e-mail.
     */
    protected abstract void marcarMensagemEnviada(String codigoMensagem);

    protected abstract String diretorioTemporario();

    /**
     * Folder given to the POP manager for saving attachments of received e-mails, both as the
     * constructor argument and through setFolderAttach.
     */
    protected abstract String diretorioAnexos();

    /**
     * Per-phone folder for the master mailbox passed to the POP manager; empty by default.
     */
    protected String diretorioDadosArquivosPOPSMTP(int sequenciaTelefone) {
        return "";
    }

    /**
     * Decides whether the Enviar B.D checkbox is visible on the communication screen.
     */
    protected abstract boolean habilitarExportacaoBD();

    /**
     * Per-phone POP/SMTP defaults; the argument is the selected phone's sequence, and onStartComm
     * copies each result into PopSmtpConfigurations.
     */
    protected int smtpPort(int sequenciaTelefone) {
        return 587;
    }

    protected int popPort(int sequenciaTelefone) {
        return 110;
    }

    protected boolean popTls(int sequenciaTelefone) {
        return true;
    }

    protected boolean popSsl(int sequenciaTelefone) {
        return false;
    }

    protected boolean smtpStartTls(int sequenciaTelefone) {
        return false;
    }

    protected boolean smtpSsl(int sequenciaTelefone) {
        return false;
    }

    protected boolean smtpAuthMethod(int sequenciaTelefone) {
        return true;
    }

    /**
     * A secondary FTP endpoint exists only when this host is non-empty and getPortaFtpSecundario
     * is positive, so these defaults disable it.
     */
    protected String getHostFtpSecundario(int sequenciaTelefone) {
        return "";
    }

    protected int getPortaFtpSecundario(int sequenciaTelefone) {
        return 0;
    }

    /**
     * Secondary endpoint values default to the primary's, so overriding only host and port reuses
     * the primary credentials, directories and mode.
     */
    protected String getDiretorioEnviaFtpSecundario(int sequenciaTelefone, String dirEnviaFtpPrimario) {
        return dirEnviaFtpPrimario;
    }

    protected String getDiretorioRecebeFtpSecundario(int sequenciaTelefone, String dirRecebeFtpPrimario) {
        return dirRecebeFtpPrimario;
    }

    /**
     * Checks host and port together; a host with port 0 still yields no secondary endpoint.
     */
    private boolean isFtpSecundarioValido(int sequenciaTelefone) {
        if (!StringUtils.isEmpty(this.getHostFtpSecundario(sequenciaTelefone)) && this.getPortaFtpSecundario(sequenciaTelefone) > 0) {
            return true;
        }
        return false;

    }

    protected boolean ftpInPassiveModeFtpSecundario(int sequenciaTelefone, boolean isftpInPassiveModeFtpPrimario) {
        return isftpInPassiveModeFtpPrimario;
    }

    protected String getSenhaFtpSecundario(int sequenciaTelefone, String senhaUsuarioFtpPrimario) {
        return senhaUsuarioFtpPrimario;
    }

    protected String getUsuarioFtpSecundario(int sequenciaTelefone, String loginUsuarioFtpPrimario) {
        return loginUsuarioFtpPrimario;
    }

    /**
     * Outside SpyMarket, turns backslashes into slashes, appends the company code and collapses
     * double slashes. Example: a value of \pedidos\ with code 12 becomes /pedidos/ + / + 12, then
     * /pedidos/12. SpyMarket paths are returned unchanged.
     */
    protected String montarDirEnviaFtp(String dirEnvia) {
        if (tipoAplicacao() != AfvSystemStartupActivity.APPTYPE.SPYMARKET) {
            return (dirEnvia.replace("\\\\", "/").replace("\\", "/") + "/" + AfvDta.sqlGet("SELECT IFNULL(CODIGO, '') FROM T_EMPRESA LIMIT 1"))
                    .replace("//", "/");
        } else {
            return dirEnvia;
        }
    }

    /**
     * Base name of the .ok control file uploaded after the data files in SpyMarket; empty skips
     * it.
     */
    protected String nomeArquivoPontoOk() {
        return "";
    }

    /**
     * Same slash normalisation as montarDirEnviaFtp, without the company code; a value of
     * \dados\in becomes /dados/in.
     */
    protected String montarDirRecebeFtp(String dirRecebe) {
        return dirRecebe.replace("\\\\", "/").replace("\\", "/").replace("//", "/");
    }

    /**
     * Passive mode for the primary endpoint; true for every phone by default.
     */
    protected boolean ftpInPassiveMode(int sequenciaTelefone) {
        return true;
    }

    /**
     * Used only when the PORTA column comes back empty; its result is parsed as the port.
     */
    protected String ftpPortDefault(String portDefault, int seqTelefone) {
        return portDefault;
    }

    /**
     * Fixed password accepted as the day password in requestTodayPassword and onCheckedChanged.
     */
    protected String getSenhaClientePadrao() {
        return "<SENHA_PADRAO>";
    }

    /**
     * SpyMarket switches tables (T_LISTA_FONE instead of T_TELEFONE, no T_EMPRESA lookup) and
     * several FTP details.
     */
    protected abstract AfvSystemStartupActivity.APPTYPE tipoAplicacao();

    /**
     * Application data directory; SyncCli's envia and recebe directories are created under it.
     */
    private String getDiretorioPrincipalApp() {
        return AfvSys.getMainContext().getApplicationInfo().dataDir;
    }

    private String getDiretorioSyncCliEnvia() {
        return this.getDiretorioPrincipalApp() + File.separator + "envia";
    }

    private String getDiretorioSyncCliRecebe() {
        return this.getDiretorioPrincipalApp() + File.separator + "recebe";
    }

    /**
     * Day password computed from the company code, or -1 when CODIGO is null; SpyMarket always
     * uses 0.
     */
    protected String getSenhaClienteCalculoPersonalizado() {
        return AfvUtil.getSenhaDoDia(tipoAplicacao() != AfvSystemStartupActivity.APPTYPE.SPYMARKET ? AfvDta.sqlGetInt("SELECT IFNULL(CODIGO, -1) FROM T_EMPRESA LIMIT 1 ") : 0);
    }

    /**
     * Hooks to adjust the POP and SMTP user names; onStartComm passes the USUARIOPOP column to
     * both.
     */
    protected String getUsuarioPOP3(String usuarioPOP) {
        return usuarioPOP;
    }

    protected String getUsuarioSMTP(String usuarioSMTP) {
        return usuarioSMTP;
    }

    /**
     * Called right after the SyncCli library accepts the start request; the default does nothing.
     */
    protected void onSyncCliStartProcess() {
    }

    /**
     * Called with the parsed SyncCli code and message before they are shown and acted upon.
     */
    protected void onSyncCliResponse(int codigo, String descricao) {
    }

    private boolean isCodigoVendedorValido() {
        return !StringUtils.isEmpty(this.getCodigoVendedorAFV());
    }

    /**
     * Keeps orders unmarked when exportarTextos failed, whichever channel reports success.
     */
    private void marcarPedidosTransmitidos() {
        if (this.isExportFilesSucess()) {
            this.marcarPedidos();
        }
    }

    /**
     * Intent extras read with default false: VALIDAR_COMUNICACAO requires the day-password check,
     * BLOQUEAR_CANCELAMENTO blocks cancelling, INICIAR_COMUNICACAO starts automatically when only
     * one phone exists.
     */
    private boolean isCheckTodayCommunication() {
        return this.getIntent().getExtras().getBoolean("VALIDAR_COMUNICACAO", false);
    }

    private boolean isCancelable() {
        return !this.getIntent().getExtras().getBoolean("BLOQUEAR_CANCELAMENTO", false);
    }

    private boolean isStartComm() {
        return this.getIntent().getExtras().getBoolean("INICIAR_COMUNICACAO", false);
    }

    /**
     * Posts code 4 so postReiniciarSistema runs on the main thread even when called from the
     * worker.
     */
    private void sendPostReiniciarSistema() {
        this._hMessages.sendMessage(this._hMessages.obtainMessage(4));
    }

    private void closeProgressBarDialog() {
        this._hMessages.sendMessage(this._hMessages.obtainMessage(FtpMgrNew.MSG_CLEAR_VALUES));
    }

    /**
     * Posts the UI change as code 2 but updates the back-press flag at once on the calling thread,
     * so Start, Cancel and back are blocked as soon as a transfer begins, before the handler runs.
     */
    private void enableControls(boolean enable) {
        this._hMessages.sendMessage(this._hMessages.obtainMessage(2, enable ? 1 : 0, 0));
        this.setEnableOnBackPressed(enable);
    }

    private void setEnableOnBackPressed(boolean enable) {
        this._bEnableBackPressed = enable;
    }

    private boolean isEnableOnBackPressed() {
        return this._bEnableBackPressed;
    }

    /**
     * Callable from worker threads because the text goes through handler code 0, which appends it
     * on a new line.
     */
    private void addMessage(String msg) {
        this._hMessages.sendMessage(this._hMessages.obtainMessage(0, msg));
    }

    private void clearMessages() {
        this._hMessages.sendMessage(this._hMessages.obtainMessage(1));
    }

    private void addErrorMessage(String msg) {
        this.addMessage("Erro: " + msg);
    }

    // =========================================================================
    // => Métodos que atualizem a UI.
    // =========================================================================
    private final Handler _hMessages = new Handler() {
        // Holds the size of the file being transferred so the progress bar resets only when a new
        // file starts; message MSG_CLEAR_VALUES clears it.
        private final ContentValues infoSizeTransferFile = new ContentValues();

        // The handler is created without a Looper argument, so it is bound to the thread that
        // builds the activity, the main thread; worker threads post here to touch views. The codes
        // are: 0 append text, 1 clear, 2 enable/disable controls (arg1 1 = enable), 3 finish, 4
        // restart, 5 enable Start only, FtpMgrNew.MSG_RECEIVING/MSG_SENDING receive/send progress,
        // FtpMgrNew.MSG_CLEAR_VALUES close the progress dialog.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    String strMsg = _edtStatus.getText().toString();
                    strMsg += (strMsg.length() > 0 ? "\n" : "") + msg.obj.toString();
                    _edtStatus.setTextKeepState(strMsg);
                    _edtStatus.setSelection(strMsg.length());
                    break;

                case 1:
                    _edtStatus.setSelection(0);
                    _edtStatus.setText("");
                    break;

                case 2:
                    _btnStart.setEnabled(msg.arg1 == 1);
                    _btnCancel.setEnabled(msg.arg1 == 1);
                    _cbxCheckBox.setEnabled(msg.arg1 == 1);
                    _spnPhoneNumbers.setEnabled(msg.arg1 == 1);
                    break;

                case 3:
                    postFinish();
                    break;

                case 4:
                    postReiniciarSistema();
                    break;

                case 5:
                    _btnStart.setEnabled(msg.arg1 == 1);
                    break;

                case FtpMgrNew.MSG_RECEIVING:
                case FtpMgrNew.MSG_SENDING:
                    setStatusProgressBar(msg, this.infoSizeTransferFile);
                    break;

                case FtpMgrNew.MSG_CLEAR_VALUES:
                    if (this.infoSizeTransferFile != null) {
                        this.infoSizeTransferFile.clear();
                    }

                    if (_pbdlg != null && _pbdlg.isShowing()) {
                        _pbdlg.dismiss();
                    }
                    break;
            }
        }
    };

    /**
     * True only when the checkbox exists and is checked.
     */
    private boolean isChechExportDataBase() {
        if (this._cbxCheckBox != null && this._cbxCheckBox.isChecked()) return true;
        return false;
    }

    // =========================================================================
    // => Métodos de controle.
    // =========================================================================
    private void onStartComm() {
        // Runs on the main thread from the Start click. Controls are disabled first; any exception
        // before the worker thread starts is shown and re-enables them. Export runs here,
        // synchronously, before the phone row is read.
        this.enableControls(false);
        this.setConnectionPerformed(false);

        AfvCursor crTelefones = null;
        try {
            this.clearMessages();
            this.addMessage("Exportando textos" + (this.isChechExportDataBase() ? " e o Banco de Dados" : "") + "...\n");
            // A failed export does not stop the run; data still goes out, but orders are not
            // marked as sent.
            this.setExportFilesSucess(exportarTextos(this.isChechExportDataBase()));
            if (!this.isExportFilesSucess()) {
                this.addErrorMessage("FALHA ao Gerar os Arquivos para Exportação! Contacte o Suporte!\n\nOs Registros NÃO serão marcados como Enviados !!!");
            } else {
                this.addMessage("Textos exportados.");
            }
            this.addMessage("\nConfigurando Comunicação...");
            // Both queries alias their columns to the same names, so the code below reads either
            // table alike. Except for FTP, only the selected phone row is read; for FTP all rows
            // are read (in SpyMarket only types 1 and 2), ordered by sequence, so the worker can
            // move to other phones when _bTryAnotherFtpCftOnFailure is set.
            StringBuffer sbQuery = new StringBuffer("SELECT ");
            if (tipoAplicacao() != AfvSystemStartupActivity.APPTYPE.SPYMARKET) {
                sbQuery.append("\t\tIFNULL(SEQTELEFONE, '') \tAS SEQTELEFONE, ");
                sbQuery.append("\t\tIFNULL(IPSYNCHRO1, '') \t\tAS IPSYNCHRO1, "); // IP1
                sbQuery.append("\t\tIFNULL(IPSYNCHRO2, '') \t\tAS IPSYNCHRO2, "); // IP2
                sbQuery.append("\t\tIFNULL(IPSYNCHRO3, '') \t\tAS IPSYNCHRO3, "); // IP3
                sbQuery.append("\t\tIFNULL(DESCRICAO, '<Sem Descrição>') AS DESCRICAO, "); // DS_TELEFONE
                sbQuery.append("\t\tIFNULL(USUARIOLOGIN, '') \tAS USUARIOLOGIN, "); // LOGIN
                sbQuery.append("\t\tIFNULL(SENHALOGIN, '') \t\tAS SENHALOGIN, "); // SENHA
                sbQuery.append("\t\tIFNULL(HOSTFTP, '') \t\tAS HOSTFTP, "); // FTP
                sbQuery.append("\t\tIFNULL(USUARIOFTP, '') \t\tAS USUARIOFTP, "); // FTPUSER
                sbQuery.append("\t\tIFNULL(SENHAFTP, '') \t\tAS SENHAFTP, "); // FTPPASS
                sbQuery.append("\t\tIFNULL(DIRRECEBEFTP, '')\tAS DIRRECEBEFTP, "); // DIR_ENVIA
                sbQuery.append("\t\tIFNULL(DIRENVIAFTP, '') \tAS DIRENVIAFTP, "); // DIR_RECEBE_DADOS
                sbQuery.append("\t\tIFNULL(PORTA, 0) \t\t\tAS PORTA, "); // NR_PORTA
                sbQuery.append("\t\tIFNULL(SERVIDORPOP, '') \tAS SERVIDORPOP, ");
                sbQuery.append("\t\tIFNULL(USUARIOPOP, '') \t\tAS USUARIOPOP, ");
                sbQuery.append("\t\tIFNULL(SENHAPOP, '') \t\tAS SENHAPOP, ");
                sbQuery.append("\t\tIFNULL(SERVIDORSMTP, '') \tAS SERVIDORSMTP, ");
                sbQuery.append("\t\tIFNULL(EMAILDESTINO, '') \tAS EMAILDESTINO, ");
                // HABILITA_POPSMTP is 1 only when all four POP/SMTP columns are non-null; empty
                // strings still count as present.
                sbQuery.append("\t\tCASE WHEN SERVIDORPOP IS NOT NULL AND SERVIDORSMTP IS NOT NULL AND USUARIOPOP IS NOT NULL AND SENHAPOP IS NOT NULL THEN 1 ELSE 0 END AS HABILITA_POPSMTP ");
                sbQuery.append("FROM ");
                sbQuery.append("\t\tT_TELEFONE ");
                if (this._iCommType != COMMTYPE_FTP) {
                    sbQuery.append("WHERE ");
                    sbQuery.append("\t\tSEQTELEFONE = " + this._spnPhoneNumbers.getSelId().toString());
                } else {
                    sbQuery.append("ORDER BY ");
                    sbQuery.append("\t\tSEQTELEFONE");
                }
            } else {
                sbQuery.append("\t\tIFNULL(SQ_TELEFONE, '') \t\t\tAS SEQTELEFONE, ");
                sbQuery.append("\t\tIFNULL(NR_IP1, '') \t\t\t\t\tAS IPSYNCHRO1, "); // IP1
                sbQuery.append("\t\tIFNULL(NR_IP2, '') \t\t\t\t\tAS IPSYNCHRO2, "); // IP2
                sbQuery.append("\t\tIFNULL(NR_IP3, '') \t\t\t\t\tAS IPSYNCHRO3, "); // IP3
                sbQuery.append("\t\tIFNULL(DS_TELEFONE, '<Sem Descrição>') AS DESCRICAO, "); // DS_TELEFONE
                sbQuery.append("\t\tIFNULL(DS_USUARIO, '') \t\t\t\tAS USUARIOLOGIN, "); // LOGIN
                sbQuery.append("\t\tIFNULL(DS_SENHA, '') \t\t\t\tAS SENHALOGIN, "); // SENHA
                sbQuery.append("\t\tIFNULL(DS_SERVIDOR_FTP, '') \t\tAS HOSTFTP, "); // FTP
                sbQuery.append("\t\tIFNULL(DS_USUARIO, '') \t\t\t\tAS USUARIOFTP, "); // FTPUSER
                sbQuery.append("\t\tIFNULL(DS_SENHA, '') \t\t\t\tAS SENHAFTP, "); // FTPPASS
                sbQuery.append("\t\tIFNULL(DS_DIRETORIO_DOWNLOAD, '') \tAS DIRRECEBEFTP, "); // DIR_ENVIA
                sbQuery.append("\t\tIFNULL(DS_DIRETORIO_UPLOAD, '') \tAS DIRENVIAFTP, "); // DIR_RECEBE_DADOS
                // NR_PORTA is used when present, otherwise NR_PORTA_FTP.
                sbQuery.append("\t\tIFNULL(NR_PORTA, NR_PORTA_FTP) \t\tAS PORTA, "); // NR_PORTA
                sbQuery.append("\t\tIFNULL(DS_SERVIDOR_POP, '') \t\tAS SERVIDORPOP, ");
                sbQuery.append("\t\tIFNULL(DS_USR_POP, '') \t\t\t\tAS USUARIOPOP, ");
                sbQuery.append("\t\tIFNULL(DS_SNH_POP, '') \t\t\t\tAS SENHAPOP, ");
                sbQuery.append("\t\tIFNULL(DS_SERVIDOR_SMTP, '') \t\tAS SERVIDORSMTP, ");
                sbQuery.append("\t\tIFNULL(DS_EMAIL, '') \t\t\t\tAS EMAILDESTINO, ");
                sbQuery.append("\t\tCASE WHEN DS_SERVIDOR_POP IS NOT NULL AND DS_SERVIDOR_SMTP IS NOT NULL AND DS_USR_POP IS NOT NULL AND DS_SNH_POP IS NOT NULL THEN 1 ELSE 0 END AS HABILITA_POPSMTP ");
                sbQuery.append("FROM ");
                sbQuery.append("\t\tT_LISTA_FONE ");
                sbQuery.append("WHERE ");
                if (this._iCommType != COMMTYPE_FTP) {
                    sbQuery.append("\t\tSQ_TELEFONE = " + this._spnPhoneNumbers.getSelId().toString());
                } else {
                    sbQuery.append("\t\tTP_COMUNICACAO = 1 OR TP_COMUNICACAO = 2 ");
                    sbQuery.append("ORDER BY");
                    sbQuery.append("\t\tSQ_TELEFONE");
                }
            }
            crTelefones = AfvDta.sqlExec(sbQuery.toString());
            if (crTelefones.moveToFirst()) {
                if (this._iCommType == COMMTYPE_SYNCNET) {
                    // SyncNet requires the br.com.i2.synccli package; without it the run stops
                    // with a message and the outer catch re-enables the controls.
                    if (!AfvUtil.isPackageExists("br.com.i2.synccli")) {
                        throw new Exception("Você deve instalar o Synccli antes iniciar uma comunicação SynNet.");
                    } else {
                        final String strIp1 = crTelefones.getString("IPSYNCHRO1"),
                                strIp2 = crTelefones.getString("IPSYNCHRO2"),
                                strIp3 = crTelefones.getString("IPSYNCHRO3");
                        final int iPort = crTelefones.getInt("PORTA");
                        final String strUser = crTelefones.getString("USUARIOLOGIN"),
                                strPass = crTelefones.getString("SENHALOGIN");

                        try {
                            final String diretorioPrincipalApp = this.getDiretorioPrincipalApp();
                            final String diretorioSyncCliEnvia = this.getDiretorioSyncCliEnvia();
                            final String diretorioSyncCliRecebe = this.getDiretorioSyncCliRecebe();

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

                            // Both SyncCli directories are created and emptied, then the files
                            // waiting in AfvSys.getDirEnvia are moved into the upload directory;
                            // failures here are only logged and synchronization still starts.
                            try {
                                FileUtils.forceMkdir(new File(diretorioSyncCliEnvia));
                                FileUtils.forceMkdir(new File(diretorioSyncCliRecebe));

                                FileUtils.cleanDirectory(new File(synccliConfiguracao.getDiretorioDownload()));
                                FileUtils.cleanDirectory(new File(synccliConfiguracao.getDiretorioUpload()));

                                FileSystem.moveAllFiles(AfvSys.getDirEnvia(), synccliConfiguracao.getDiretorioUpload());
                            } catch (Exception e) {
                                AfvSys.addLog(e);
                            }
                            // Any failure to start SyncCli is replaced by a generic message;
                            // startSyncCliProcess has already logged the exception.
                            this.doSynchronization(synccliConfiguracao);
                        } catch (Exception ex) {
                            throw new Exception("Erro ao iniciar a Comunicação! Falha ao executar o SyncCli");
                        }
                    }
                } else if (this._iCommType == COMMTYPE_FTP || this._iCommType == COMMTYPE_POPSMTP) {
                    // One Configuration per row; the selected phone goes to index 0 and the others
                    // follow in query order from index 1. Example: rows 3, 5 and 7 with 5 selected
                    // give index 1 for 3, 0 for 5 and 2 for 7.
                    final Configuration cfgs[] = new Configuration[crTelefones.getCount()];
                    int iIndex = 1;
                    do {
                        final String strDescricao = crTelefones.getString("DESCRICAO");
                        final String strHostFTP = crTelefones.getString("HOSTFTP");
                        final String strUsuarioFTP = crTelefones.getString("USUARIOFTP");
                        final String strSenhaFTP = crTelefones.getString("SENHAFTP");
                        final String strDirRecebeFTP = this.montarDirRecebeFtp(crTelefones.getString("DIRRECEBEFTP"));
                        final String strDirEnviaFTP = this.montarDirEnviaFtp(crTelefones.getString("DIRENVIAFTP"));
                        final String strPorta = crTelefones.getString("PORTA");
                        final String strEmailDestino = crTelefones.getString("EMAILDESTINO");
                        // Every per-phone hook below receives the selected phone's sequence, not
                        // the sequence of the row being read.
                        final int iSequencia = AfvUtil.parseInt(this._spnPhoneNumbers.getSelId().toString());

                        // o telefone selecionado fica sempre na primeira posição.
                        final int iCurrIndex = crTelefones.getString("SEQTELEFONE").equals(this._spnPhoneNumbers.getSelId().toString()) ? 0 : iIndex++;

                        ArrayList<Configuration.AfvFtpConfig> arrayConfigAfvFtp = new ArrayList<Configuration.AfvFtpConfig>();
                        // adiciona a configuração primária.
                        arrayConfigAfvFtp.add(new Configuration.AfvFtpConfig(strDescricao, strHostFTP, strPorta != null &&
                                strPorta.length() != 0 ? AfvUtil.parseInt(strPorta) : AfvUtil.parseInt(ftpPortDefault(strPorta,
                                iSequencia)), strUsuarioFTP, strSenhaFTP, ftpInPassiveMode(iSequencia), strDirEnviaFTP, strDirRecebeFTP, null));

                        // adiciona a configuração secundária.
                        if (isFtpSecundarioValido(iSequencia)) {
                            // The secondary endpoint is added after the primary, so main contacts
                            // it after the primary for this phone.
                            arrayConfigAfvFtp.add(new Configuration.AfvFtpConfig(strDescricao, getHostFtpSecundario(iSequencia),
                                    getPortaFtpSecundario(iSequencia), getUsuarioFtpSecundario(iSequencia, strUsuarioFTP),
                                    getSenhaFtpSecundario(iSequencia, strSenhaFTP), this.ftpInPassiveModeFtpSecundario(iSequencia,
                                    this.ftpInPassiveMode
                                            (iSequencia)),
                                    getDiretorioEnviaFtpSecundario(iSequencia, strDirEnviaFTP), getDiretorioRecebeFtpSecundario(iSequencia,
                                    strDirRecebeFTP), null));
                        }

                        cfgs[iCurrIndex] = new Configuration(arrayConfigAfvFtp);

                        // POP/SMTP settings are attached only when the row's HABILITA_POPSMTP is
                        // set; the SMTP login reuses USUARIOPOP and SENHAPOP.
                        if (crTelefones.getInt("HABILITA_POPSMTP") != 0) {
                            PopSmtpConfigurations popSmtpCfg = new PopSmtpConfigurations(strDescricao,
                                    crTelefones.getString("SERVIDORPOP"), popPort(iSequencia), getUsuarioPOP3(crTelefones.getString("USUARIOPOP")),
                                    crTelefones.getString("SENHAPOP"), this.diretorioAnexos(),
                                    crTelefones.getString("SERVIDORSMTP"), smtpPort(iSequencia), getUsuarioSMTP(crTelefones.getString("USUARIOPOP")), crTelefones.getString("SENHAPOP"));

                            popSmtpCfg.setPopTls(popTls(iSequencia));
                            popSmtpCfg.setPopSsl(popSsl(iSequencia));
                            popSmtpCfg.setSmtpTls(smtpStartTls(iSequencia));
                            popSmtpCfg.setSmtpSsl(smtpSsl(iSequencia));
                            popSmtpCfg.setSmtpAuth(smtpAuthMethod(iSequencia));
                            // With stopOnFailure false, main still runs the FTP phase after a
                            // failed POP/SMTP transaction.
                            popSmtpCfg.setStopOnFailure(false);
                            popSmtpCfg.setDebug(_bDebugPopSmtp);
                            popSmtpCfg.setEmailDestination(strEmailDestino);
                            popSmtpCfg.setFolderAttach(this.diretorioAnexos());
                            popSmtpCfg.setFolderAttachBoxMaster(this.diretorioDadosArquivosPOPSMTP(iSequencia));


                            cfgs[iCurrIndex].setPopSmtpConfigurations(popSmtpCfg);
                        }

                    } while (crTelefones.moveToNext());

                    // Transfers run off the main thread; the worker reports only through the
                    // handler and resets _bImportText before the first configuration.
                    Thread t = new Thread() {
                        @Override
                        public void run() {
                            Looper.prepare();

                            int iCurrIndex = 0;
                            _bImportText = false;
                            // Without the retry flag the first configuration runs once and the
                            // break ends the loop. With it, an exception moves to the next index
                            // unless it was the last. Example with three: failures at 0 and 1
                            // continue; a failure at 2 re-enables the controls and breaks.
                            while (!_bTryAnotherFtpCftOnFailure || iCurrIndex < cfgs.length) {
                                try {
                                    enableControls(false);
                                    main(cfgs[iCurrIndex]);
                                } catch (Exception ex) {
                                    AfvSys.addLog(ex, false);
                                    addErrorMessage(ex.getMessage());
                                    if (_bTryAnotherFtpCftOnFailure && (iCurrIndex + 1) != cfgs.length) {
                                        iCurrIndex++;
                                        continue;
                                    }
                                    enableControls(true);
                                }
                                break;
                            }

                            // Dismisses any progress dialog once the worker ends, on success or
                            // failure.
                            closeProgressBarDialog();

                            super.run();
                        }
                    };
                    t.setName("Thread_AfvCommActivity->Ftp");
                    t.start();
                }
            }
            // Reached on the main thread right after the worker starts, so this message may appear
            // before or after the worker's own messages.
            crTelefones.close();

            this.addMessage("Comunicação configurada. Em andamento...");
        } catch (Exception ex) {
            if (crTelefones != null) {
                crTelefones.close();
            }
            // Null or empty exception messages are shown as Desconhecido.
            this.addErrorMessage((ex.getMessage() != null && ex.getMessage().length() > 0) ? ex.getMessage() : "Desconhecido!!!");
            this.enableControls(true);
        }
    }

    /**
     * Kills any background SyncCli process first so a fresh one receives this configuration.
     */
    private void doSynchronization(SynccliConfiguracao config) throws Exception {
        this.stopSyncCliProcess();
        this.startSyncCliProcess(config);
    }

    /**
     * Rethrows after logging so onStartComm reports the failure; onSyncCliStartProcess is only
     * called when iniciarComunicacao returns normally.
     */
    private void startSyncCliProcess(SynccliConfiguracao config) throws Exception {
        SynccliBiblioteca syncCli = new SynccliBiblioteca(this);
        syncCli.setSynccliConfiguracao(config);

        try {
            syncCli.iniciarComunicacao();
            this.onSyncCliStartProcess();
        } catch (Exception e) {
            AfvSys.addLog(e);
            throw e;
        }
    }

    /**
     * Failures here are only logged; the start proceeds regardless.
     */
    private void stopSyncCliProcess() {
        try {
            ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.killBackgroundProcesses("br.com.i2.synccli");
        } catch (Exception e) {
            AfvSys.addLog(e);
        }
    }

    /**
     * Without the day check, waits until the main queue is idle, sleeps 2.5 s there on the main
     * thread and closes with RESULT_OK and no restart. With the check, asks for the day password
     * instead.
     */
    @SuppressLint("HandlerLeak")
    private void postFinish() {
        if (!this.isCheckTodayCommunication()) {
            Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                public boolean queueIdle() {
                    SystemClock.sleep(2500);
                    finish(RESULT_OK, EStatusEndComm.CLOSE_ACTIVITY);
                    return false;
                }
            });
        } else {
            this.requestTodayPassword(false);
        }
    }

    /**
     * With the day check required and validarComunicao not 1, asks for the password, closing with
     * restart if accepted. Otherwise waits until the main queue is idle, sleeps 3 s on the main
     * thread and closes with RESULT_OK, restarting only when _bImportText is set.
     */
    private void postReiniciarSistema() {
        // se tiver a chave de senha validar senha ou se a
        // validação diária estiver habilitada para esta aplicação.
        if (this.isCheckTodayCommunication() && this.validarComunicao() != 1) {
            this.requestTodayPassword(true);
        } else {
            Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                public boolean queueIdle() {
                    SystemClock.sleep(3000);
                    finish(RESULT_OK, _bImportText ? EStatusEndComm.CLOSE_ACTIVITY_AND_RESTART :
                            EStatusEndComm.CLOSE_ACTIVITY);
                    return false;
                }
            });
        }
    }

    /**
     * When validarComunicao() is non-zero and cancelling is allowed, only -1 shows a dialog, and
     * other values do nothing. Otherwise the day password is requested. The invalid-date result is
     * RESULT_DATAINVALIDA (3) and the wrong-password result is RESULT_SENHAINCORRETA (4).
     */
    private void requestTodayPassword(boolean restart) {
        final int iResult = this.validarComunicao();
        if ((iResult != 0) && this.isCancelable()) {
            if (iResult == -1 && !isFinishing()) {
                Util.showAlertDialog("Data inválida. Impossível continuar!!!", "Comunicação",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish(RESULT_DATAINVALIDA, EStatusEndComm.CLOSE_ACTIVITY);
                            }
                        });
            }
        } else {
            if (!isFinishing()) {
                final boolean finalRestart = restart;

                // The input dialog hands back its text on dismiss; either the fixed password of
                // getSenhaClientePadrao or the computed day password is accepted, after which
                // setComCfg runs and the activity closes with RESULT_OK, restarting when
                // requested.
                AfvUtil.showPswInputDialog("Entre com a Senha do Dia para Continuar.", new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        AfvInputDlg dlg = (AfvInputDlg) dialog;
                        String strText = dlg.getText(),
                                strSenhaDia = getSenhaClienteCalculoPersonalizado();

                        if (strText != null && (strText.equals(getSenhaClientePadrao()) ||
                                strText.equals(strSenhaDia))) {
                            AfvUtil.setComCfg();
                            finish(RESULT_OK, finalRestart ? EStatusEndComm.CLOSE_ACTIVITY_AND_RESTART : EStatusEndComm.CLOSE_ACTIVITY);
                        } else {
                            // A null text closes the activity with RESULT_CANCELED only when
                            // cancelling is blocked; otherwise the activity stays open and, as
                            // with a wrong password, gives its controls back.
                            if (isCancelable()) enableControls(true);
                            if (strText == null) {
                                if (!isCancelable()) {
                                    finish(RESULT_CANCELED, EStatusEndComm.CLOSE_ACTIVITY);
                                }
                            } else {
                                // With cancelling blocked, acknowledging the alert closes with
                                // RESULT_SENHAINCORRETA; otherwise the user stays on the screen.
                                Util.showAlertDialog("Senha incorreta!!!", "Comunicação", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (!isCancelable()) {
                                            finish(RESULT_SENHAINCORRETA, EStatusEndComm.CLOSE_ACTIVITY);
                                        }
                                    }
                                });
                            }
                        }

                    }
                });
            }
        }
    }

    /**
     * Turns the SyncCli result Intent into a code and message; a null Intent becomes
     * CODIGO_ERRO_SYNCCLI with a fixed text. processSynccliReturn runs before the hook and the
     * messages, so marking and _bImportText are settled before executeNextOperations reads them.
     * Any exception is only logged, which leaves the controls as they were.
     */
    private void checkSynccliReturn(Intent data) {
        try {
            int iCode = data != null ? AfvUtil.parseInt(StringUtils.defaultString(data.getStringExtra("id"))) : CODIGO_ERRO_SYNCCLI;
            String strDesc = data != null ? StringUtils.defaultString(data.getStringExtra("mensagem")) : "O valor do Intent data retornado no onActivityResult está nulo!";
            String strMsg = this.processSynccliReturn(iCode);
            String diretorioDownloadSyncCli = getDiretorioSyncCliRecebe();

            this.onSyncCliResponse(iCode, strDesc);

            this.addMessage(iCode + " - " + strDesc);
            this.addMessage(strMsg);

            this.executeNextOperations(iCode, diretorioDownloadSyncCli);

        } catch (Exception e) {
            AfvSys.addLog(e);
        }
    }

    /**
     * _bImportText is true here only for codes 0, 2, 4, 6, 12 and 14, as set by
     * processSynccliReturn; the received files are then moved into the data directory and the
     * close/restart step follows. Without imported text, codes below the threshold close the
     * activity and higher codes give the controls back.
     */
    private void executeNextOperations(int iCode, String diretorioDownloadSyncCli) {
        if (this._bImportText) {
            FileSystem.moveAllFiles(diretorioDownloadSyncCli, AfvSys.getDirDados());
            if (iCode < CODIGO_ERRO_SYNCCLI) {
                postReiniciarSistema();
            } else {
                reiniciarSistema();
            }
        } else {
            if (iCode < CODIGO_ERRO_SYNCCLI) {
                this.postFinish();
            } else {
                enableControls(true);
            }
        }
    }

    private void setConnectionPerformed(boolean performed) {
        this._bConnectionPerformed = performed;
    }

    private boolean isConnectionPerformed() {
        return this._bConnectionPerformed;
    }

    private void setExportFilesSucess(boolean isExporteFilesSucess) {
        this._isExporteFilesStatus = isExporteFilesSucess;
    }

    private boolean isExportFilesSucess() {
        return this._isExporteFilesStatus;
    }

    /**
     * Codes at or above 19 only return a retry text. Below it, orders are marked for codes 0 to 3
     * and 12 to 15, setComCfg runs for even codes, and marcarDemaisTabelasSyncCli runs if either
     * applies. Examples: 2 marks orders, runs setComCfg and sets _bImportText; 5 marks nothing and
     * reports a communication problem; 8 runs setComCfg but returns the error text.
     */
    private String processSynccliReturn(final int codigo) {
        String strRetorno = "";
        this._bImportText = false;
        if (codigo >= CODIGO_ERRO_SYNCCLI) {
            strRetorno = "Problemas na Transmissão, \nTente Novamente ";
        } else {
            final boolean flagMarcarTabelaPedidos = (codigo >= 0 && codigo <= 3) || (codigo >= 12 && codigo <= 15);
            final boolean flagMarcarDemaisTabelas = ((codigo % 4) == 0) || ((codigo % 4) == 2);
            if (flagMarcarTabelaPedidos) {
                this.marcarPedidosTransmitidos();
            }
            if (flagMarcarDemaisTabelas) {
                AfvUtil.setComCfg();
            }
            if (flagMarcarTabelaPedidos || flagMarcarDemaisTabelas) {
                this.marcarDemaisTabelasSyncCli();
            }
            if (codigo == 0 || codigo == 2 || codigo == 4 || codigo == 6 || codigo == 12 || codigo == 14) {
                strRetorno = "Processo finalizado com sucesso(" + codigo + ")!!!";
                this._bImportText = true;
            } else if (codigo == 1 || codigo == 3 || codigo == 7 || codigo == 13 || codigo == 15) {
                strRetorno = "Transmissão OK!!!\n\nNão recebeu Arquivos!";
            } else if (codigo == 5) {
                strRetorno = "Problemas na Comunicação!!!\n\nNão recebeu Arquivos!";
            } else {
                strRetorno = "\nConexão Finalizada com Erro!\n\nNão foi possível transmitir dados para Empresa!";
            }
        }
        return strRetorno;
    }

    /**
     * getCommType returns OR-ed channel flags; a single flag clicks that channel's button, 0 shows
     * the no-configuration alert, and any combination leaves the first screen to the user.
     * Example: rows of type F and P give FTP and POP/SMTP together, so no button is clicked.
     */
    protected void afirmarComunicacaoPadrao() {
        final int iCommType = this.getCommType();
        switch (iCommType) {
            case COMMTYPE_SYNCNET:
                this.onClick(this._btnSynccli);
                break;
            case COMMTYPE_FTP:
                this.onClick(this._btnFtp);
                break;
            case COMMTYPE_POPSMTP:
                this.onClick(this._btnPopSmtp);
                break;
            case 0:
                this.showWithoutCfgsAlert();
                break;
            case 6:
            case 7:// mais de um tipo.
            default:
                break;
        }
    }

    /**
     * Only checking reacts: a confirmation dialog that back cannot dismiss, then the day-password
     * dialog. The box is unchecked on No and on a null or wrong password; an alert appears only
     * for a non-empty wrong password. The resulting unchecked callback does nothing because
     * isChecked is false.
     */
    public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            AlertDialogBuilder builder = new AlertDialogBuilder(this);
            builder.setMessage("Deseja Enviar o Banco de Dados para Empresa?")
                    .setCancelable(false)
                    .setPositiveButton("Sim",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    AfvUtil.showPswInputDialog("Entre com a Senha do Dia para Continuar.",
                                            new DialogInterface.OnDismissListener() {
                                                public void onDismiss(DialogInterface dialog) {
                                                    AfvInputDlg dlg = (AfvInputDlg) dialog;
                                                    String strText = dlg.getText(),
                                                            strSenhaDia = getSenhaClienteCalculoPersonalizado();

                                                    if (strText == null ||
                                                            !strText.equals(getSenhaClientePadrao()) &&
                                                                    !strText.equals(strSenhaDia)) {
                                                        if (strText != null && strText.length() > 0) {
                                                            Util.showAlertDialog("Senha incorreta!!!", "Comunicação",
                                                                    new DialogInterface.OnClickListener() {
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                        }
                                                                    });
                                                        }

                                                        buttonView.setChecked(false);
                                                    }
                                                }
                                            });
                                }
                            })
                    .setNegativeButton("Não", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            buttonView.setChecked(false);
                            dialog.cancel();
                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Runs on the worker thread for one phone's Configuration: an optional POP/SMTP phase when
     * settings exist, then, in FTP mode, an FTP phase over every endpoint. Exceptions propagate to
     * the loop in onStartComm. _bImportText is reset here and set again by processed messages or
     * received files.
     */
    private void main(Configuration cfg) throws Exception {
        this._bImportText = false;
        boolean bPopSmtpRet = true;
        final PopSmtpConfigurations popSmtpCfg = cfg.getPopSmtpConfigurations();
        if (popSmtpCfg != null) {
            this.addMessage("Comunicação POP/SMTP ativada.");
            this.addMessage("Inicializando...");

            this.makeSmtpMessages(cfg); // carrega o pedido e outras mensagens.

            // Callbacks only post text through the handler and update _iMsgReceived and _bError,
            // the per-run state used for the closing summary.
            AfvPopSmtpMgr.Pop3TransactionListener popListener = new AfvPopSmtpMgr.Pop3TransactionListener() {
                private void log(String msg) {
                    Log.i("AfvPopSmtpMgr.Pop3TransactionListener", msg);
                }

                private void logError(String msg) {
                    AfvSys.addLog(msg);
                }

                private int _iMsgReceived = 0;
                private boolean _bError = false;

                // Stores each received message through onProcessarEml and counts it; the boolean
                // result is returned to the manager. An exception is logged and reported as false.
                public boolean pop3OnMessageProcessing(AfvEmailObject msg) {
                    log("pop3OnMessageProcessing " + (msg != null ? msg.toString() : ""));
                    if (msg != null) {
                        try {
                            addMessage("Processando mensagem \"" + msg.getAssunto() + "\"...");
                            boolean bRet = onProcessarEml(msg);
                            if (bRet) {
                                addMessage("Mensagem processada.");
                                _iMsgReceived++;
                                _bImportText = true;
                            } else {
                                addMessage("Falha no processamento.");
                            }

                            return bRet;
                        } catch (Exception ex) {
                            AfvSys.addLog(ex);
                            addMessage("Erro grave durante o processamento.");
                        }
                    }
                    return false;
                }

                public void pop3OnConnectionOpened() {
                    log("pop3OnConnectionOpened");
                    addMessage("\nConectando no servidor de Recebimento de Emails.");
                }

                // The summary depends on the error flag set by the two failure callbacks and on
                // how many messages were processed.
                public void pop3OnConnectionDisconnected() {
                    log("pop3OnConnectionDisconnected");
                    if (_bError) {
                        if (_iMsgReceived == 0) {
                            addMessage("Erro durante o processo.\nImpossivel receber as mensagens.");
                        } else {
                            addMessage("Desconectado do servidor.\n" + _iMsgReceived +
                                    " mensagens recebidas. Erro durante o processo, algumas mensagens não foram recebidas.");
                        }
                    }

                    if (!_bError) {
                        if (_iMsgReceived == 0) {
                            addMessage("Desconectado do servidor.\nSem mensagens para receber.");
                        } else {
                            addMessage("Desconectado do servidor.\n" + _iMsgReceived +
                                    " mensagens recebidas. Todas as mensagem foram recebidas.");
                        }
                    }
                }

                @Override
                public void pop3OnLogged() {
                    log("pop3OnLogged");
                    addMessage("Conectado com sucesso.");
                }

                @Override
                public void pop3OnMessageNotProcessing(String subject, String errorLog) {
                    log("pop3OnMessageNotProcessing");
                    logError(errorLog);
                    addMessage("Erro ao processar Mensagem. Assunto: " + subject);
                    _bError = true;
                }

                @Override
                public void pop3OnMessageStatusException(String message) {
                    log("pop3OnMessageStatusException");
                    addMessage(message);
                    _bError = true;
                }
            };

            // Supplies outgoing messages from _smtpMessages and tracks _iMsgsSent and _bError for
            // the closing summary; all user feedback goes through the handler.
            AfvPopSmtpMgr.SmtpTransactionListener smtpListener = new AfvPopSmtpMgr.SmtpTransactionListener() {
                private void log(String msg) {
                    Log.i("AfvPopSmtpMgr.SmtpTransactionListener", msg);
                }

                private void logError(String msg) {
                    AfvSys.addLog(msg);
                }

                private int _iMsgsSent = 0;
                private boolean _bError = false;

                // Pulls the next queued e-mail and lists its recipients separated by commas; once
                // the queue is empty it returns null, with a summary that depends on how many were
                // sent.
                public AfvEmailObject smtpCreateMessage() {
                    log("smtpCreateMessage");
                    AfvEmailObject emailObj = getNextMessage();
                    if (emailObj != null) {
                        StringBuilder sbDestinatarios = new StringBuilder();
                        if (emailObj.getDestinatario() != null) {
                            for (AfvEmailObject.DadosUsuario dadosDest : emailObj.getDestinatario()) {
                                if (sbDestinatarios.length() > 0) {
                                    sbDestinatarios.append(", ");
                                }
                                sbDestinatarios.append(dadosDest.getEmail());
                            }
                        }
                        addMessage("Criando mensagem para envio...");
                        addMessage("Mensagem criada.\nEnviando para " + sbDestinatarios.toString());
                        return emailObj;
                    } else {
                        if (_iMsgsSent == 0) {
                            addMessage("Sem mensagens para enviar.");
                        } else if (_iMsgsSent > 0) {
                            addMessage("Envio finalizado.");
                        }
                        return null;
                    }
                }

                public void smtpOnConnectionOpened() {
                    log("smtpOnConnectionOpened");
                    addMessage("\nConectando no servidor de Envio de Emails.");
                }

                public void smtpOnConnectionDisconnected() {
                    log("smtpOnConnectionDisconnected");
                    if (_bError) {
                        if (_iMsgsSent == 0) {
                            addMessage("Erro durante o processo.\nImpossivel enviar as mensagens.");
                        } else {
                            addMessage("Desconectado do servidor.\n" + _iMsgsSent +
                                    " mensagen(s) enviada(s). Erro durante o processo, algumas mensagens não foram enviadas.");
                        }
                    } else {
                        if (!_bError) {
                            if (_iMsgsSent == 0) {
                                addMessage("Desconectado do servidor.");
                            } else {
                                addMessage("Desconectado do servidor.\n" + _iMsgsSent +
                                        " mensagen(s) enviada(s). Todas as mensagem foram enviadas.");
                            }
                        }
                    }
                }

                // For the POP/SMTP order e-mail, the attachment files are deleted from disk when
                // delivery fails; other messages keep their attachments.
                @Override
                public void smtpOnMessageNotDelivered(AfvEmailObject afvEmailObj, String errorLog) {
                    log("smtpOnMessageNotDelivered");
                    logError(errorLog);
                    addMessage("Mensagem não enviada.");

                    if (isCheckSmtpPedidoMensagem(afvEmailObj.getCodigoEmail())) {
                        if (afvEmailObj.getAnexos() != null) {
                            for (String fileName : afvEmailObj.getAnexos()) {
                                FileUtils.deleteQuietly(new File(fileName));
                            }
                        }
                    }

                    _bError = true;
                }

                // Marks the stored e-mail as sent by its code; for the POP/SMTP order e-mail it
                // also marks orders, if export succeeded, and calls setComCfg. Increments the sent
                // count used by the summaries.
                @Override
                public void smtpOnMessageDelivered(AfvEmailObject afvEmailObj) {
                    log("smtpOnMessageDelivered");
                    addMessage("Mensagem enviada.");
                    marcarMensagemEnviada(Integer.toString(afvEmailObj.getCodigoEmail()));

                    if (isCheckSmtpPedidoMensagem(afvEmailObj.getCodigoEmail())) {
                        // se foi enviado o arquivo ZIP com
                        // sucesso, deve marcar a transação dos pedidos
                        // como enviado.
                        marcarPedidosTransmitidos();
                        AfvUtil.setComCfg();
                    }

                    _iMsgsSent++;
                }

                @Override
                public void smtpOnLogged() {
                    log("smtpOnConnectionLogged");
                    addMessage("Conectado com sucesso.");
                }

                @Override
                public void smtpOnMessageStatusException(String message) {
                    log("smtpOnMessageStatusException");
                    addMessage(message);
                    _bError = true;
                }

                // Identifies the order e-mail built by criarEmailComArquivoZipEmAnexo: its code is
                // Integer.MAX_VALUE and it is only queued in POP/SMTP mode.
                private boolean isCheckSmtpPedidoMensagem(int codigoEmail) {
                    if (_iCommType == COMMTYPE_POPSMTP && codigoEmail == Integer.MAX_VALUE) {
                        return true;
                    }
                    return false;
                }
            };

            // Both listeners go to the manager; startTransactions is called once and its result
            // decides the messages and, together with stopOnFailure, whether FTP runs.
            AfvPopSmtpMgr popSmtpMgr = new AfvPopSmtpMgr(
                    popSmtpCfg.getPopServer(),
                    popSmtpCfg.getPopPort(),
                    popSmtpCfg.getSmtpServer(),
                    popSmtpCfg.getSmtpPort(),
                    popListener,
                    smtpListener);

            if (popSmtpMgr != null) {
                popSmtpMgr.setUsuarioPop(popSmtpCfg.getPopUser());
                popSmtpMgr.setSenhaPop(popSmtpCfg.getPopPass());
                popSmtpMgr.setUsuarioSmtp(popSmtpCfg.getSmtpUser());
                popSmtpMgr.setSenhaSmtp(popSmtpCfg.getSmtpPass());
                popSmtpMgr.setHabilitaSslPop(popSmtpCfg.isPopSsl());
                popSmtpMgr.setHabilitaTlsPop(popSmtpCfg.isPopTls());
                popSmtpMgr.setHabilitaAuthMethodSmtp(popSmtpCfg.isSmtpAuth());
                popSmtpMgr.setHabilitaSslSmtp(popSmtpCfg.isSmtpSsl());
                popSmtpMgr.setHabilitaStartTLSSmtp(popSmtpCfg.isSmtpTls());
                popSmtpMgr.setDebug(popSmtpCfg.isDebug());

                popSmtpMgr.setDiretorioSalvaAnexosEmailPop(popSmtpCfg.getFolderAttach());
                popSmtpMgr.setDiretorioSalvarEmailsCaixaMestrePop(popSmtpCfg.getFolderAttachBoxMaster());
                popSmtpMgr.setEmailDestinoCaixaMestrePop(popSmtpCfg.getEmailDestination());

                this.addMessage("Inicializado.");
                this.addMessage("\nRealizando transação de emails...");

                bPopSmtpRet = popSmtpMgr.startTransactions();

                System.gc();

                if (bPopSmtpRet) {
                    this.addMessage("Transação finalizada.\n");
                } else {
                    this.addMessage("Falha no processo.\n");
                }

                // In POP/SMTP mode this ends the run by posting the close/restart step; in FTP
                // mode a blank line separates the FTP log that follows.
                if (_iCommType == COMMTYPE_POPSMTP) {
                    if (bPopSmtpRet) {
                        this.addMessage("Comunicação POP/SMTP finalizada com exito.");
                    } else {
                        this.addMessage("Comunicação POP/SMTP finalizada com ERRO !");
                    }

                    this.sendPostReiniciarSistema();
                } else {
                    this.addMessage("\n");
                }
            }
        }

        // popSmtpCfg is only dereferenced when bPopSmtpRet is false, which requires the POP/SMTP
        // block to have run, so a configuration without POP/SMTP settings goes straight to FTP.
        if (_iCommType == COMMTYPE_FTP && (bPopSmtpRet || !popSmtpCfg.isStopOnFailure())) {
            // Each endpoint gets a new FtpMgrNew bound to the handler, which receives its progress
            // messages. An empty endpoint list skips the loop but still posts the close step.
            if (cfg.moveToFirstPosition()) {
                int iTentativa = 1;
                do {
                    FtpMgrNew mgr = new FtpMgrNew(this._hMessages);
                    if (mgr != null) {
                        try {
                            // Orders are marked and setComCfg called only when files were
                            // uploaded; downloads run in either case.
                            if (this.iniciarTransacaoFtp(mgr, cfg, iTentativa)) {
                                if (this.enviarArquivosFtp(mgr, cfg)) {
                                    this.marcarPedidosTransmitidos();
                                    AfvUtil.setComCfg();
                                }
                                this.receberArquivosFtp(mgr, cfg);
                            }
                            mgr.disconnectAndLogout();
                            System.gc(); // força o coletor de lixo
                            this.addMessage("\nDesconectando...");
                            this.addMessage("\nDesconectado, comunicação FTP finalizada com exito.");

                            // Success also moves to the next endpoint, so with a primary and a
                            // secondary both are contacted in turn.
                            if(!cfg.moveToNextPosition()) {
                                break;
                            }
                        } catch (Exception e) {
                            try {
                                if (mgr != null) {
                                    mgr.disconnect();
                                }
                            } catch (Exception ex) {
                                AfvSys.addLog(ex);
                            }

                            // A failure is rethrown only when it happened on the last endpoint;
                            // the worker loop in onStartComm then reports it.
                            if(!cfg.moveToNextPosition()) {
                                throw e;
                            }
                        }
                    }

                    // One-second pause before the next endpoint; the attempt counter only changes
                    // the log text.
                    Thread.sleep(1000);
                    iTentativa += 1;
                } while (true);
            }

            // Reached only when no exception escaped the loop or the endpoint list was empty.
            this.setConnectionPerformed(true);
            this.sendPostReiniciarSistema();
        }
    }

    /**
     * Returns true or throws; connect, login and then the passive-mode setting, in that order, for
     * each endpoint.
     */
    private boolean iniciarTransacaoFtp(FtpMgrNew mgr, Configuration cfg, int iTentativa) throws Exception {
        this.addMessage(iTentativa > 1 ? "\nIniciando Comunicação com o " + iTentativa + "º FTP..." : "Iniciando Comunicação FTP...");
        this.addMessage("Conectando em \"" + cfg.getFtpHostName() + "\"...");
        mgr.connect(cfg.getFtpHostName(), cfg.getFtpPort());
        this.addMessage("Conectado, efetuando login com \"" + cfg.getFtpUser() + "\"...");
        mgr.login(cfg.getFtpUser(), cfg.getFtpPass());
        mgr.setPassiveMode(cfg.isFtpInPassiveMode());
        this.addMessage("Login efetuado.\nFtp em modo " + (cfg.isFtpInPassiveMode() ? "passivo." : "ativo."));

        return true;
    }

    /**
     * Uploads the pending local files into the endpoint's receiving directory, then, when a seller
     * code exists, deletes temporary-named files from that directory. Returns true only when at
     * least one local file was found; an exception from the FTP manager propagates to main.
     */
    private boolean enviarArquivosFtp(FtpMgrNew mgr, Configuration cfg) throws Exception {
        boolean bDataToSender = false;

        this.addMessage("\nAcessando o diretório \"" + cfg.getReceivingDir() + "\"...");
        mgr.changeDir(cfg.getReceivingDir());

        this.addMessage("Diretório acessado, verificando arquivos para envio...");

        // Every local file in the send directory accepted by the filter is uploaded; local copies
        // stay in place.
        File files[] = new File(AfvSys.getDirEnvia()).listFiles(new FileSystem.FileFilter(".*\\..*"));

        if (files != null && files.length > 0) {
            String strArq = files.length > 1 ? "arquivos" : "arquivo";
            String strFound = files.length > 1 ? "encontrados" : "encontrado";
            this.addMessage(files.length + " " + strFound + ", enviando " + strArq + "...");
            for (File file : files) {
                String strLocalFileName = file.getPath();
                String strRemoteName = file.getName();

                // coloca uma extensão temporária nos arquivos
                // sendo enviados até que o arquivo esteja todo no FTP
                // e depois ele é renomeado para a extensão correta.
                String strTmpRemoteName = this.getNovoNomeArquivoTemporario(strRemoteName);

                this.addMessage("Enviando \"" + strTmpRemoteName + "\"");
                mgr.putFile(strLocalFileName, strTmpRemoteName); // Envia com
                // extensão
                // temporária
                // até
                // que
                // o
                // arquivo
                // seja
                // transferido
                // por
                // completo.
                this.addMessage("Enviado, renomeando para \"" + strRemoteName + "\"...");
                mgr.rename(strTmpRemoteName, strRemoteName); // Executa o
                // rename para
                // restaurar a
                // extensão ao
                // arquivo.
                this.addMessage("Renomeado.");
            }

            // In SpyMarket with a non-empty name, a .ok control file is written and uploaded after
            // all data files.
            if (tipoAplicacao() == AfvSystemStartupActivity.APPTYPE.SPYMARKET &&
                    this.nomeArquivoPontoOk().length() > 0) {
                File f = new File(AfvSys.getDirEnvia(), this.nomeArquivoPontoOk() + ".ok");
                if (f != null && (
                        (f.exists() && f.isFile()) || (f.createNewFile()))
                        ) {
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

                    // The control file is uploaded under its own name, without the temporary-name
                    // step, then removed locally; if delete fails it is scheduled for deletion
                    // when the JVM exits.
                    mgr.putFile(f.getPath(), f.getName());
                    if (f.exists() && f.isFile() && !f.delete()) {
                        f.deleteOnExit();
                    }
                }
            }
            if (files.length == 1) {
                this.addMessage("Arquivo enviado.");
            } else {
                this.addMessage("Arquivos enviados.");
            }

            bDataToSender = true;
        } else {
            this.addMessage("Sem arquivos para enviar.");
        }

        this.closeProgressBarDialog();

        // Cleanup after the uploads: remote files that still carry the temporary suffix, for
        // example from an upload interrupted before its rename, are listed and deleted.
        if (isCodigoVendedorValido()) {
            this.addMessage("Listando arquivos enviados no Diretório...");
            List<String> remoteFiles = mgr.listFiles("*.*" + this.getComplExtensaoArquivoTemporario()); // Refaz
            // o
            // processo
            // de
            // listar
            // arquivos
            // AGORA
            // no
            // servidor
            // remoto.
            if (remoteFiles != null && remoteFiles.size() > 0) {
                this.addMessage(remoteFiles.size() + " arquivos encontrados, analisando lista de arquivos...");
                this.addMessage("Classificando os arquivos corrompidos...");
                String complExtensaoArquivoFtp = this.getComplExtensaoArquivoTemporario();
                ArrayList<Integer> arrFileIndex = new ArrayList<Integer>();
                for (int i = 0; i < remoteFiles.size(); i++) {
                    // Example: with code 123, PEDIDO.ZI_123 has the extension ZI_123, which ends
                    // with _123, so it is deleted.
                    String extensaoArquivoFtpCorrompido = FilenameUtils.getExtension(remoteFiles.get(i).toUpperCase(Locale.getDefault()));
                    if (StringUtils.endsWithIgnoreCase(extensaoArquivoFtpCorrompido, complExtensaoArquivoFtp)) {
                        arrFileIndex.add(i);
                    }
                }

                if (arrFileIndex.size() > 0) {
                    this.addMessage(arrFileIndex.size() + " arquivos corrompidos para excluir, excluindo arquivos...");
                    for (int i = 0; i < arrFileIndex.size(); i++) {
                        final int iIndex = arrFileIndex.get(i);
                        if (iIndex > -1 && iIndex < remoteFiles.size()) {
                            this.addMessage("Excluindo \"" + remoteFiles.get(iIndex) + "\"...");
                            mgr.deleteFile(remoteFiles.get(iIndex));
                        }
                    }
                    if(arrFileIndex.size() == 1) {
                        this.addMessage("Arquivo corrompido excluido.");
                    } else {
                        this.addMessage("Arquivos corrompidos excluidos.");
                    }
                } else {
                    this.addMessage("Sem arquivos corrompidos para excluir.");
                }
            } else {
                this.addMessage("Sem arquivos para excluir.");
            }

            this.closeProgressBarDialog();
        }

        return bDataToSender;
    }

    /**
     * Drops the last character of the name and appends the suffix. Example: pedido.zip with code
     * 123 becomes pedido.zi_123; with no code it becomes pedido.zi_.
     */
    private String getNovoNomeArquivoTemporario(String nomeArquivo) {
        return StringUtils.substring(nomeArquivo, 0, nomeArquivo.length() - 1)
                + this.getComplExtensaoArquivoTemporario();
    }

    private String getComplExtensaoArquivoTemporario() {
        return "_" + (this.isCodigoVendedorValido() ? this.getCodigoVendedorAFV() : "");
    }

    /**
     * Downloads each zip listed in the endpoint's sending directory into AfvSys.getDirDados,
     * deleting each remote file right after its download; names that resolve outside the data
     * directory are skipped and left on the server.
     */
    private void receberArquivosFtp(FtpMgrNew mgr, Configuration cfg) throws Exception {
        this.addMessage("\nAcessando o diretório \"" + cfg.getSendingDir() + "\"...");
        mgr.changeDir(cfg.getSendingDir());
        this.addMessage("Diretório acessado, listando arquivos...");

        List<String> files = mgr.listZipFiles();
        if (files != null && files.size() > 0) {
            this.addMessage(files.size() + " arquivos encontrados, analisando lista de arquivos...");
            if (files.size() > 0) {
                String strFileName;
                String strLocalFileName;
                this.addMessage(files.size() + " arquivos para receber, baixando arquivos...");
                for (int i = 0; i < files.size(); i++) {
                    strFileName = files.get(i);
                    strLocalFileName = AfvSys.getDirDados() + File.separator + strFileName;
                    // Rejects remote names that would be written outside the data directory; the
                    // loop continues with the next name.
                    if (!isInsideDir(new File(AfvSys.getDirDados()), new File(strLocalFileName))) {
                        this.addMessage("Nome de arquivo inválido \"" + strFileName + "\", ignorado.");
                        continue;
                    }
                    this.addMessage("Recebendo \"" + strFileName + "\"...");

                    mgr.getFile(strLocalFileName, strFileName);
                    mgr.deleteFile(strFileName);
                }

                if(files.size() == 1) {
                    this.addMessage("Arquivo recebido.");
                } else {
                    this.addMessage("Arquivos recebidos.");
                }
                // Set whenever the list was non-empty, even if every name was skipped, so closing
                // will restart.
                this._bImportText = true;
            } else {
                this.addMessage("Sem arquivos para receber.");
            }
        } else {
            this.addMessage("Sem arquivos para receber.");
        }

        this.closeProgressBarDialog();
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first; the
     * separator added to the base stops a sibling such as dados2 from matching dados. Example:
     * base /x/dados and name ../y.zip resolve to /x/y.zip, which is rejected.
     */
    private static boolean isInsideDir(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }

    /**
     * Fills the phone spinner for the chosen channel. Outside SpyMarket, SyncNet lists phones
     * whose type is neither F nor P, FTP lists F, and POP/SMTP lists P with all four POP/SMTP
     * columns set; in SpyMarket, SyncNet lists type 0 and the other two channels share types 1 and
     * 2.
     */
    private void loadConfigurations() {
        boolean bHasConfig = false;
        DatabaseCursor cr = null;

        if (this.tipoAplicacao() != AfvSystemStartupActivity.APPTYPE.SPYMARKET) {
            if (this._iCommType == COMMTYPE_SYNCNET) {
                cr = AfvDta
                        .sqlExec("SELECT IFNULL(SEQTELEFONE,'') AS SEQTELEFONE, IFNULL(DESCRICAO,'') AS DESCRICAO "
                                + "FROM T_TELEFONE "
                                + "WHERE TIPOCOMUNICACAO <> 'F' AND TIPOCOMUNICACAO <> 'P' "
                                + "ORDER BY 1 ");
            } else {
                if (this._iCommType == COMMTYPE_FTP) {
                    cr = AfvDta
                            .sqlExec("SELECT IFNULL(SEQTELEFONE,'') AS SEQTELEFONE, IFNULL(DESCRICAO,'') AS DESCRICAO "
                                    + "FROM T_TELEFONE "
                                    + "WHERE TIPOCOMUNICACAO = 'F' "
                                    + "ORDER BY 1 ");
                } else {
                    if (this._iCommType == COMMTYPE_POPSMTP) {
                        cr = AfvDta
                                .sqlExec("SELECT IFNULL(SEQTELEFONE,'') AS SEQTELEFONE, IFNULL(DESCRICAO,'') AS DESCRICAO "
                                        + "FROM T_TELEFONE "
                                        + "WHERE TIPOCOMUNICACAO = 'P' AND SERVIDORPOP IS NOT NULL AND SERVIDORSMTP IS NOT NULL AND USUARIOPOP IS NOT NULL AND SENHAPOP IS NOT NULL ORDER BY 1 ");
                    }
                }
            }
        } else {
            if (this._iCommType == COMMTYPE_SYNCNET) {
                cr = AfvDta
                        .sqlExec("SELECT IFNULL(SQ_TELEFONE,'') AS SQ_TELEFONE, IFNULL(NR_TELEFONE,'') AS NR_TELEFONE "
                                + "FROM T_LISTA_FONE "
                                + "WHERE TP_COMUNICACAO = 0 "
                                + "ORDER BY SQ_TELEFONE");
            } else {
                cr = AfvDta
                        .sqlExec("SELECT IFNULL(SQ_TELEFONE,'') AS SQ_TELEFONE, IFNULL(NR_TELEFONE,'') AS NR_TELEFONE "
                                + "FROM T_LISTA_FONE "
                                + "WHERE TP_COMUNICACAO = 1 OR TP_COMUNICACAO = 2 "
                                + "ORDER BY SQ_TELEFONE");
            }
        }
        // fillList takes column 0 as id and column 1 as text; a null or empty cursor shows the
        // no-configuration alert, whose button calls onBackPressed.
        if (bHasConfig = (cr != null && cr.moveToFirst())) {
            this._spnPhoneNumbers.fillList(cr, 0, 1, true);
        }
        if (!bHasConfig) {
            this.showWithoutCfgsAlert();
        }
    }

    /**
     * Reads every phone row and ORs one flag per non-empty type: F for FTP, T for SyncNet, P for
     * POP/SMTP; other values are ignored. In SpyMarket the query maps type 0 to T and anything
     * else to F, so POP/SMTP never appears there. Errors are printed, the flags collected so far
     * are returned, and the cursor is closed in finally.
     */
    private int getCommType() {
        DatabaseCursor cr = null;
        if (tipoAplicacao() == AfvSystemStartupActivity.APPTYPE.SPYMARKET) {
            cr = AfvDta.sqlExec("select case when IFNULL(TP_COMUNICACAO,0) = 0 then 'T' else 'F' end TIPOCOMUNICACAO from T_LISTA_FONE");
        } else {
            cr = AfvDta.sqlExec("select IFNULL(TIPOCOMUNICACAO,'') AS TIPOCOMUNICACAO from T_TELEFONE");
        }

        int iTipo = 0;
        try {
            if (cr.moveToFirst()) {
                do {
                    final String strTipo = cr.getString(0);
                    if (strTipo != null && strTipo.length() > 0) {
                        if (strTipo.equalsIgnoreCase("F")) {
                            iTipo |= COMMTYPE_FTP;
                        } else {
                            if (strTipo.equalsIgnoreCase("T")) {
                                //SynCli
                                iTipo |= COMMTYPE_SYNCNET;
                            } else {
                                if (strTipo.equalsIgnoreCase("P")) {
                                    iTipo |= COMMTYPE_POPSMTP;
                                }
                            }
                        }
                    }
                } while (cr.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cr != null) {
                cr.close();
                cr = null;
            }
        }

        return iTipo;
    }

    /**
     * Dismissing goes through onBackPressed, so the day-password rules still apply before leaving.
     */
    private void showWithoutCfgsAlert() {
        Util.showAlertDialog("Sem Configurações para a Comunicação com a Empresa.",
                "Comunicação Empresa", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onBackPressed();
                    }
                });
    }

    // =========================================================================
    // => Métodos construtores de Layouts.
    // =========================================================================
    private LinearLayout createView1() {
        //## declaração de elementos.
        LinearLayout llParent = new LinearLayout(this);
        // Builds the channel-choice screen: a heading and the SyncNet, FTP and POP/SMTP buttons
        // stacked vertically.
        TextView tvInformation = new TextView(this);
        Button btnSyncnet = new Button(this);
        Button btnFtp = new Button(this);
        Button btnPopSmtp = new Button(this);
        //## declaração de layouts paramentros.
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        //## declaração de variáveis.
        float fLeftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics()),
                fRightMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics()),
                fBottomMargin1 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()),
                fBottomMargin2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        //##bloco principal.
        lp1.setMargins(0, 0, 0, (int) fBottomMargin1);
        // Buttons are inset 80 dp on each side with 2 dp between them, and the heading has 20 dp
        // below it; dp values are converted to pixels with the display metrics and truncated to
        // int.
        lp2.setMargins((int) fLeftMargin, 0, (int) fRightMargin, (int) fBottomMargin2);
        lp3.setMargins((int) fLeftMargin, 0, (int) fRightMargin, (int) fBottomMargin2);
        lp4.setMargins((int) fLeftMargin, 0, (int) fRightMargin, (int) fBottomMargin2);
        llParent.setOrientation(LinearLayout.VERTICAL);
        // The layout animation fades each child in over 400 ms at a linear rate when the screen is
        // first laid out.
        AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
        alpha.setDuration(400);
        alpha.setInterpolator(new LinearInterpolator());
        LayoutAnimationController animController = new LayoutAnimationController(alpha);
        llParent.setLayoutAnimation(animController);
        //##bloco directions.
        tvInformation.setText("Escolha o Tipo de Comunicação");
        tvInformation.setGravity(Gravity.CENTER);
        btnSyncnet.setText("SyncNet");
        btnFtp.setText("FTP");
        btnPopSmtp.setText("POP/SMTP");
        //## adicionando elementos ao ViewGroup.
        llParent.addView(tvInformation, lp1);
        llParent.addView(btnSyncnet, lp2);
        llParent.addView(btnFtp, lp3);
        llParent.addView(btnPopSmtp, lp4);
        //## atualizando variáveis globais.
        this._btnSynccli = btnSyncnet;
        this._btnFtp = btnFtp;
        this._btnPopSmtp = btnPopSmtp;

        return llParent;
    }

    private LinearLayout createView2() {
        //## declaração de elementos.
        LinearLayout llParent = new LinearLayout(this);
        // Builds the communication screen: status log on top, phone spinner and database checkbox
        // below it, Start and Cancel at the bottom on a grey bar.
        LinearLayout llSpinner = new LinearLayout(this);
        LinearLayout llButtons = new LinearLayout(this);
        EditText edtStatus = new EditText(this);
        AfvSpinner spnPhoneNumbers = new AfvSpinner(this);
        Button btnStart = new Button(this);
        Button btnCancel = new Button(this);
        CheckBox cbxSendDataBase = new CheckBox(this);
        //## declaração de layouts paramentros.
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams lp5 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams lp6 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams lp7 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        //## declaração de variáveis.
        float fPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics()),
                fLeftRightMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()),
                fMiddleMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()),
                fBottomMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        //##bloco container
        lp1.weight = 100.0f;
        // Height 0 with weight 100 lets the status box take the vertical space left after the
        // other rows.
        lp1.setMargins((int) fPadding, (int) fPadding, (int) fPadding, 0);
        lp2.setMargins((int) fPadding, (int) fPadding, (int) fPadding, (int) fPadding);
        lp4.weight = 50.0f;
        // Start and Cancel split the bar 50/50, 60 dp from the outer edges and 5 dp apart.
        lp4.setMargins((int) fLeftRightMargin, (int) fBottomMargin, (int) fMiddleMargin, (int) fBottomMargin);
        lp5.weight = 50.0f;
        lp5.setMargins((int) fMiddleMargin, (int) fBottomMargin, (int) fLeftRightMargin, (int) fBottomMargin);
        //##bloco principal
        llParent.setWeightSum(100.0f);
        llParent.setOrientation(LinearLayout.VERTICAL);
        llSpinner.setWeightSum(100F);
        llSpinner.setOrientation(LinearLayout.HORIZONTAL);
        llButtons.setWeightSum(100.0f);
        llButtons.setOrientation(LinearLayout.HORIZONTAL);
        llButtons.setGravity(Gravity.CENTER_HORIZONTAL);
        llButtons.setBackgroundColor(AfvSys.getColor(android.R.color.darker_gray));
        //##bloco status.
        edtStatus.setGravity(Gravity.TOP | Gravity.LEFT);
        // Not focusable, so the keyboard does not open and the text cannot be edited; the
        // multi-line input type keeps the log wrapped.
        edtStatus.setFocusable(false);
        edtStatus.setFocusableInTouchMode(false);
        edtStatus.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        //##bloco buttons.
        btnStart.setText("Iniciar");
        btnStart.setLines(1);
        btnCancel.setText("Cancelar");
        btnCancel.setLines(1);
        cbxSendDataBase.setText("Enviar B.D");
        cbxSendDataBase.setLines(1);
        // Hidden rather than disabled when database export is off, so it takes no space in the
        // row.
        cbxSendDataBase.setVisibility(this.habilitarExportacaoBD() ? View.VISIBLE : View.GONE);
        lp2.weight = 30.0F;
        llSpinner.addView(spnPhoneNumbers, lp2);
        lp6.weight = 70.0F;
        llSpinner.addView(cbxSendDataBase, lp6);
        lp7.weight = 100.0F;
        llSpinner.setLayoutParams(lp7);
        llParent.addView(edtStatus, lp1);
        llParent.addView(llSpinner);
        llParent.addView(llButtons, lp3);
        llButtons.addView(btnStart, lp4);
        llButtons.addView(btnCancel, lp5);
        //## atualizando variáveis globais.
        this._edtStatus = edtStatus;
        this._spnPhoneNumbers = spnPhoneNumbers;
        this._btnStart = btnStart;
        this._btnCancel = btnCancel;
        this._cbxCheckBox = cbxSendDataBase;

        return llParent;
    }

    /**
     * Disables Start on the main thread, then a worker thread checks AfvUtil.isOnline: if online,
     * Start is re-enabled at once through handler code 5; if not, it polls every second until
     * online or until the activity is destroyed.
     */
    private synchronized void verificarConectividade() {
        this._btnStart.setEnabled(false);

        final Context ctxLastContext = this;
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    if (!AfvUtil.isOnline()) {
                        boolean bFinalize = false;
                        while (!bFinalize && !_isCloseActivity) {
                            // Start is re-enabled only if this activity is still the main context
                            // when the network returns; if the activity is destroyed first, the
                            // loop ends without enabling it.
                            if (ctxLastContext == AfvSys.getMainContext() && AfvUtil.isOnline()) {
                                bFinalize = true;
                                _hMessages.sendMessage(_hMessages.obtainMessage(5, 1, 0));
                                break;
                            }
                            Thread.sleep(1000);
                        }
                    } else {
                        _hMessages.sendMessage(_hMessages.obtainMessage(5, 1, 0));
                    }
                } catch (Exception ex) {
                    AfvSys.addLog(ex);
                }
                super.run();
            }
        };

        t.setName("Thread_VerificandoConectividade");
        t.start();
    }

    /**
     * Removes from the head, so the order e-mail added first by makeSmtpMessages is sent before
     * the stored messages; returns null once the queue is empty.
     */
    private AfvEmailObject getNextMessage() {
        return this._smtpMessages != null && this._smtpMessages.size() > 0 ? _smtpMessages.remove(0) : null;
    }

    /**
     * Rebuilds the outgoing queue before each POP/SMTP transaction: in POP/SMTP mode the order
     * e-mail goes first, then one AfvEmailObject per T_MENSAGENSEMAIL row matching dataEnvio().
     * Any exception, including the RuntimeException from criarEmailComArquivoZipEmAnexo, is logged
     * and leaves the queue with what was added before it.
     */
    private void makeSmtpMessages(Configuration cfg) {
        this._smtpMessages.clear();

        try {
            if (this._iCommType == COMMTYPE_POPSMTP) {
                AfvEmailObject email = criarEmailComArquivoZipEmAnexo(cfg.getPopSmtpConfigurations());
                if (email != null) {
                    this._smtpMessages.add(email);
                }
            }

            // dataEnvio() null gives " DATAENVIO IS NULL "; a date gives " DATAENVIO = " followed
            // by the quoted text from Util.dateToStr.
            String dataEnvio = " DATAENVIO"
                    + (this.dataEnvio() != null
                    ? " = " + AfvUtil.aspas(Util.dateToStr(this.dataEnvio())) : " IS NULL ");

            AfvCursor crEmails = AfvDta.sqlExec(getMailMessageQuery(dataEnvio).toString());
            if (crEmails != null) {
                if (crEmails.moveToNext()) {
                    do {
                        // Atribuição e conversão de valores dos campos da
                        // tabela T_MENSAGENSEMAIL:
                        String strOrigemNome = !crEmails.isNull("ORIGEMNOME") ? crEmails.getString("ORIGEMNOME") : "";
                        String strCorpoTexto = !crEmails.isNull("CORPOTEXTOPURO") ? crEmails.getString("CORPOTEXTOPURO") : "";
                        String strDestinoEmail = !crEmails.isNull("DESTINOENDERECO") ? crEmails.getString("DESTINOENDERECO") : "";
                        String strAssuntoEmail = !crEmails.isNull("ASSUNTO") ? crEmails.getString("ASSUNTO") : "";
                        String strCopiaPara = !crEmails.isNull("COPIAPARA") ? crEmails.getString("COPIAPARA") : "";
                        String strOrigemEmail = !crEmails.isNull("ORIGEMENDERECO") ? crEmails.getString("ORIGEMENDERECO") : "";
                        String strAnexoEmail = !crEmails.isNull("ANEXO") ? crEmails.getString("ANEXO") : "";
                        String strCodigoEmail = !crEmails.isNull("CODIGO") ? crEmails.getString("CODIGO") : "";
                        // The e-mail date is the current time, not the stored DATA column.
                        Calendar dtDataEmail = (Calendar) Calendar.getInstance().clone();

                        // Decodificação do corpo do e-mail:
                        String textoPuro = "";
                        try {
                            // A decoding failure leaves the body empty and the message is still
                            // queued.
                            textoPuro = AfvCrypt.onDecodeStringBase64(strCorpoTexto);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Verificação se é necessário preencher o campo de
                        // cópia
                        // carbono:
                        ArrayList<AfvEmailObject.DadosUsuario> arrayCC = new ArrayList<AfvEmailObject.DadosUsuario>();
                        // COPIAPARA is split on semicolons and each part is used as both name and
                        // address, without trimming.
                        if (!strCopiaPara.equals("")) {
                            String[] strCc = strCopiaPara.split(";");
                            for (String destino : strCc) {
                                arrayCC.add(new AfvEmailObject.DadosUsuario(destino, destino));
                            }
                        }

                        // Verificação se é necessário preencher o campo de
                        // anexos:
                        ArrayList<String> arrayAnexos = new ArrayList<String>();
                        // ANEXO holds paths separated by |; paths that do not exist on disk are
                        // dropped, and the message is sent without them.
                        if (!strAnexoEmail.equals("")) {
                            String[] arraySplitAnexos = strAnexoEmail.split("\\|");
                            for (String strAnexo : arraySplitAnexos) {
                                if (FileSystem.fileExists(strAnexo)) {
                                    arrayAnexos.add(strAnexo);
                                }
                            }
                        }

                        // Processamento da mensagem:
                        this._smtpMessages.add(new AfvEmailObject(
                                        AfvUtil.parseInt(strCodigoEmail), // codigo mensagem
                                        new AfvEmailObject.DadosUsuario(strOrigemNome, strOrigemEmail), // remetente
                                        Arrays
                                                .asList(new AfvEmailObject.DadosUsuario(strDestinoEmail, strDestinoEmail)), // destinatário
                                        // para
                                        arrayCC, // cópia carbono
                                        strAssuntoEmail, // assunto do e-mail
                                        dtDataEmail, // data do e-mail
                                        textoPuro, // corpo do e-mail sem tags
                                        "", // corpo do e-mail com tags html
                                        arrayAnexos // lista contendo o caminho dos anexos
                                )
                        );
                    } while (crEmails.moveToNext());
                }
                crEmails.close();
            }
        } catch (Exception ex) {
            AfvSys.addLog(ex);
        }
    }

    /**
     * Throws when there is no POP/SMTP configuration or nomeArquivoZip is empty; returns null when
     * the file does not exist. The e-mail goes from the SMTP user to the destination address with
     * the file as its only attachment; code Integer.MAX_VALUE marks it for the SMTP listener, and
     * the subject carries System.currentTimeMillis() so each run differs.
     */
    private AfvEmailObject criarEmailComArquivoZipEmAnexo(PopSmtpConfigurations cfg) throws FileNotFoundException {
        if (cfg == null) {
            throw new RuntimeException("Sem arquivo de configuração!\nImpossivel continuar!");
        }

        String nomeArquivoZip = this.nomeArquivoZip();
        if (StringUtils.isEmpty(nomeArquivoZip)) {
            throw new RuntimeException(
                    "O nome do arquivo ZIP para Comunicação POP/SMTP não foi definido!\nImpossivel continuar!");
        }

        File fileZip = new File(nomeArquivoZip);
        if (fileZip != null && fileZip.exists() && fileZip.isFile()) {
            AfvEmailObject.DadosUsuario dadoRemetente = new AfvEmailObject.DadosUsuario(cfg.getSmtpUser(), cfg.getSmtpUser());
            List<AfvEmailObject.DadosUsuario> dadosDestinatarios = Arrays.asList(new AfvEmailObject.DadosUsuario(cfg.getEmailDestination(), cfg.getEmailDestination()));
            List<String> filesToSend = Arrays.asList(fileZip.getAbsolutePath());
            return new AfvEmailObject(
                    Integer.MAX_VALUE,
                    dadoRemetente,
                    dadosDestinatarios,
                    null,
                    String.format("Transmissão Pedido - Sequencial %d.", System.currentTimeMillis()),
                    Calendar.getInstance(), "Pedido Anexado.", "Pedido Anexado.",
                    filesToSend);
        } else {
            return null;
        }
    }

    /**
     * Public builder of the T_MENSAGENSEMAIL query; the argument is appended after WHERE as it is,
     * so it must be a complete condition such as the one built in makeSmtpMessages.
     */
    public StringBuilder getMailMessageQuery(String dataEnvio) {
        final StringBuilder sbQuery = new StringBuilder("SELECT ");
        sbQuery.append("\t\tIFNULL(CODIGO, '') \t\t\t\tAS CODIGO, ");
        sbQuery.append("\t\tIFNULL(ORIGEMNOME, '') \t\t\tAS ORIGEMNOME, ");
        sbQuery.append("\t\tIFNULL(ORIGEMENDERECO, '') \t\tAS ORIGEMENDERECO, ");
        sbQuery.append("\t\tIFNULL(DESTINOENDERECO, '') \tAS DESTINOENDERECO, ");
        sbQuery.append("\t\tIFNULL(DATA,'') \t\t\t\tAS DATAFULL, ");
        sbQuery.append("\t\tIFNULL(COPIAPARA, '') \t\t\tAS COPIAPARA, ");
        sbQuery.append("\t\tIFNULL(ASSUNTO, '') \t\t\tAS ASSUNTO, ");
        // DATA is returned both raw as DATAFULL and formatted as day/month/year -
        // hour:minute:second.
        sbQuery.append("\t\tSTRFTIME('%d/%m/%Y - %H:%M:%S', IFNULL(DATA,'')) AS DATA, ");
        sbQuery.append("\t\tIFNULL(CORPOTEXTOPURO, '') \t\tAS CORPOTEXTOPURO, ");
        sbQuery.append("\t\tIFNULL(ANEXO, '') \t\t\t\tAS ANEXO ");
        sbQuery.append("FROM ");
        sbQuery.append("\t\tT_MENSAGENSEMAIL ");
        sbQuery.append("WHERE ");
        sbQuery.append(dataEnvio);
        return sbQuery;
    }

    /**
     * É executado em uma thread secundária, deve-se atualizar a UI através do
     * Handle ou Toast.
     *
     * @param eml Objeto EML processado.
     * @return Emite "true" se o objeto foi processado e retornado corretamente, caso contrário "false".
     */
    public boolean onProcessarEml(AfvEmailObject eml) {
        boolean bRetorno = false;
        try {
            if (eml != null) {
                //
                // Atribuição e conversão de valores dos objetos recebidos em
                // binários:
                //
                AfvEmailObject.DadosUsuario dadosOrigemEmail = eml.getRemetente();
                // getCopiaPara, getDestinatario and getAnexos are iterated directly, so each must
                // be non-null; an exception is caught below and yields false. Lists are flattened
                // with "; " after each item and attachments with |, so copies A and B give "A; B;
                // ".
                List<String> arrayAnexos = eml.getAnexos();
                List<AfvEmailObject.DadosUsuario> destinatarioEmail = eml.getDestinatario();
                List<AfvEmailObject.DadosUsuario> copiaParaEmail = eml.getCopiaPara();

                // Processamento dos dados da cópia para
                String strCopiaPara = "";
                for (AfvEmailObject.DadosUsuario dadosCopiaPara : copiaParaEmail) {
                    strCopiaPara += (dadosCopiaPara.getEmail() + "; ");
                }

                // Processamento dos dados do destinatário
                String strDestinoNome = "";
                String strDestinoEndereco = "";
                String strAnexos = "";

                for (AfvEmailObject.DadosUsuario dusr : destinatarioEmail) {
                    strDestinoNome += (dusr.getNome() + "; ");
                    strDestinoEndereco += (dusr.getEmail() + "; ");
                }

                // processamento dos dados dos anexos
                for (String nomeArquivo : arrayAnexos) {
                    strAnexos += (nomeArquivo + "|");
                }

                // Parameter 1 (CODIGO) is never bound, so after clearBindings it is inserted as
                // NULL. DATA and DATAENVIO both get the current time, so the stored row does not
                // match the DATAENVIO IS NULL filter used by makeSmtpMessages.
                final SQLiteStatement stmtInsert = AfvDta
                        .compileStatement("INSERT INTO T_MENSAGENSEMAIL (CODIGO, ORIGEMNOME, ORIGEMENDERECO, DESTINONOME, DESTINOENDERECO, COPIAPARA, ASSUNTO, DATA, DATAENVIO, CORPO, ANEXO, CORPOTEXTOPURO, FLAGCONTROLE ) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)");
                final String strDataAtual = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance()
                        .getTime());

                try {
                    stmtInsert.clearBindings(); // limpa bindings.
                    stmtInsert.bindString(2, dadosOrigemEmail.getNome().length() == 0 ? "" : dadosOrigemEmail.getNome()); // TIPO
                    // DE
                    // OBJETO:
                    // DADOSUSUARIO
                    stmtInsert.bindString(3, dadosOrigemEmail.getEmail().length() == 0 ? "" : dadosOrigemEmail.getEmail()); // TIPO
                    // DE
                    // OBJETO:
                    // DADOSUSUARIO
                    stmtInsert.bindString(4, strDestinoNome.length() == 0 ? "" : strDestinoNome); // TIPO
                    // DE
                    // OBJETO:
                    // LISTA
                    stmtInsert.bindString(5, strDestinoEndereco.length() == 0 ? "" : strDestinoEndereco); // TIPO
                    // DE
                    // OBJETO:
                    // LISTA
                    stmtInsert.bindString(6, strCopiaPara.length() == 0 ? "" : strCopiaPara); // TIPO
                    // DE
                    // OBJETO:
                    // DADOSUSUARIO
                    stmtInsert.bindString(7, eml.getAssunto().length() == 0 ? "" : eml.getAssunto());
                    stmtInsert.bindString(8, strDataAtual);
                    stmtInsert.bindString(9, strDataAtual);
                    stmtInsert.bindString(10, eml.getCorpoEmailHTML().length() == 0 ? "" : eml.getCorpoEmailHTML());
                    stmtInsert.bindString(11, strAnexos.length() == 0 ? "" : strAnexos); // TIPO
                    // DE
                    // OBJETO:
                    // LISTA
                    stmtInsert.bindString(12, eml.getCorpoEmailPlainText().length() == 0 ? "" : eml
                            .getCorpoEmailPlainText());
                    stmtInsert.bindLong(13, 1);

                    // The insert runs inside sqlRunAllWithTransact and the method returns its
                    // result; an exception while binding leaves false, and the statement is closed
                    // in every case.
                    bRetorno = AfvDta.sqlRunAllWithTransact(new AfvDta.AcaTransaction() {
                        @Override
                        public boolean onTransaction() {
                            if (stmtInsert.executeInsert() != -1) {
                                return true;
                            }
                            return false;
                        }
                    });
                } catch (Exception e) {
                    AfvSys.addLog(e);
                } finally {
                    if (stmtInsert != null) {
                        stmtInsert.close();
                    }
                }
            }
        } catch (RuntimeException ex) {
            AfvSys.addLog(ex);
        } catch (Exception e) {
            AfvSys.addLog(e);
        }

        return bRetorno;
    }

    /**
     * Horizontal, non-cancelable dialog; created once, reused for every transfer, and reconfigured
     * on each call.
     */
    private void initProgressDialog() {
        if (this._pbdlg == null) {
            this._pbdlg = new ProgressDialog(this);
        }
        //##messages
        this._pbdlg.setMessage("Aguarde...");
        this._pbdlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this._pbdlg.setCancelable(false);
    }

    /**
     * Runs on the main thread for handler codes MSG_RECEIVING and MSG_SENDING and does nothing
     * once the activity is finishing. The dialog is shown, titled by direction, on the first
     * progress message.
     */
    private void setStatusProgressBar(Message msg, ContentValues infoSizeFile) {
        if (!isFinishing()) {
            try {
                if (!this._pbdlg.isShowing()) {
                    this._pbdlg.setTitle(msg != null ? (msg.what == FtpMgrNew.MSG_SENDING ? "Enviando os Arquivos..." : "Recebendo os Arquivos...") : "Transferindo...");
                    this._pbdlg.show();
                }
                final Bundle data = msg != null ? msg.getData() : null;
                if (data != null) {
                    long lSize = data.containsKey("FILE_SIZE") ? data.getLong("FILE_SIZE") : 0;

                    // FILE_SIZE is remembered in the handler's ContentValues; a different size is
                    // taken as a new file, so progress restarts at 0 of 100. Two consecutive files
                    // of equal size share the bar without a reset.
                    if (!infoSizeFile.containsKey("FILE_SIZE")
                            || Long.valueOf(lSize).compareTo(infoSizeFile.getAsLong("FILE_SIZE")) != 0) {
                        infoSizeFile.put("FILE_SIZE", lSize);
                        this._pbdlg.setProgress(0);
                        this._pbdlg.setMax(100);
                    }
                    if (msg.what == FtpMgrNew.MSG_RECEIVING) { // Receive.
                        long iBytesReceive = data.containsKey("BYTES_RECEIVE") ? data.getLong("BYTES_RECEIVE") : 0;
                        // / transferencia em KB
                        int iTransferReceive = data.containsKey("TRANSFER_RECEIVE") ? data.getInt("TRANSFER_RECEIVE") : 0;

                        // Example: 512 of 2048 bytes gives 25; values above 100 are clamped. With
                        // FILE_SIZE 0 the double division gives infinity, cast to
                        // Integer.MAX_VALUE and shown as 100, or, with 0 bytes, NaN, cast to 0.
                        final int percentBytesReceive = (int) ((iBytesReceive * 100.0) / lSize);

                        this._pbdlg.setProgress(percentBytesReceive > 100 ? 100 : percentBytesReceive);
                        // Rate in KB/s with two decimals: a TRANSFER_RECEIVE of 1536 shows 1.50,
                        // with the decimal mark of the default locale.
                        this._pbdlg.setMessage("Recebendo à " + String.format("%.2f", iTransferReceive / 1024.0) + " KB/s ");
                    } else if (msg.what == FtpMgrNew.MSG_SENDING) { // Sending.
                        long iBytesSending = data.containsKey("BYTES_SENDING") ? data.getLong("BYTES_SENDING") : 0;
                        // / transferencia em KB
                        int iTransferSending = data.containsKey("TRANSFER_SENDING") ? data.getInt("TRANSFER_SENDING") : 0;

                        final int percentBytesSending = (int) ((iBytesSending * 100.0) / lSize);

                        this._pbdlg.setProgress(percentBytesSending > 100 ? 100 : percentBytesSending);
                        this._pbdlg.setMessage("Enviando à " + String.format("%.2f", iTransferSending / 1024.0) + " KB/s ");
                    }
                }
            } catch (Exception e) {
                AfvSys.addLog(e);
            }
        }
    }

    /**
     * Sets the result, then hands the status and whether the result is RESULT_OK to
     * onPostCommunication, which subclasses may override.
     */
    private void finish(int result, EStatusEndComm status) {
        this.setResult(result);
        this.onPostCommunication(status, result == RESULT_OK);
    }

    /**
     * Default: both close statuses finish the activity, and the restart status then calls
     * reiniciarSistema after finish().
     */
    protected void onPostCommunication(EStatusEndComm status, boolean commSucess) {
        if (status == EStatusEndComm.CLOSE_ACTIVITY
                || status == EStatusEndComm.CLOSE_ACTIVITY_AND_RESTART) {
            this.finish();
        }

        if (status == EStatusEndComm.CLOSE_ACTIVITY_AND_RESTART) {
            this.reiniciarSistema();
        }
    }
}
