/*
 * Runs one FTP exchange against a server picked from a list of configurations. It first uploads
 * the files found in the local send directory, then downloads the server's zip files into the
 * local data directory. Pressing start spawns a worker thread that runs main(). Status text,
 * control enabling and transfer progress reach the views through _hMessagesHandler, which is bound
 * to the thread that builds the dialog. The spinner's item ids are indexes into _configurations,
 * so labels and list must stay in step. main() calls the optional listeners on the worker thread.
 */
package com.fenvario.libs.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.LayoutAnimationController;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvario.libs.AfvSys;
import com.p.libs.FileSystem;
import com.p.libs.FtpMgr;
import com.p.libs.Util;
import com.p.libs.ui.Spinner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTPFile;

/**
 * Abstract base that builds its layout in code and serves as click listener for both buttons and
 * selection listener for the spinner; it declares no abstract methods, so subclasses extend it
 * through the overridable hooks.
 */
public abstract class AfvFtpDlg extends AfvDialog implements View.OnClickListener, Spinner.OnSingleChoiceSelChanged {

    /**
     * Message codes for _hMessagesHandler; each helper below sets Message.what to one of these,
     * and the switch must keep them distinct from the two transfer-progress codes it also accepts.
     */
    private static final int MSG_ADDMSG = 16;
    private static final int MSG_ADDERRORMSG = 21;
    private static final int MSG_CLEARMSGS = 26;
    private static final int MSG_ENABLECONTROLS = 31;

    /**
     * Undecorated, non-cancelable window holding a horizontal progress bar; the message handler
     * shows it on the first progress message and closeProgressBarDlg hides it.
     */
    protected static class ProgressDlg extends Dialog {

        private ProgressBar _pbMain;

        public ProgressDlg(Context ctx) {
            super(ctx, android.R.style.Theme_Panel);

            final RelativeLayout rlParent = new RelativeLayout(ctx);
            // Width is a third of the display and height 30 dp, so on a 1080 px wide display the
            // bar area is 360 px wide.
            final int iW = (Util.getDisplayWidth() / 3);
            final int iH = Util.dpToPx(30);
            rlParent.setLayoutParams(new LinearLayout.LayoutParams(iW, iH));
            // Alpha 51 of 255 gives a black backdrop at about 20% opacity.
            rlParent.setBackgroundColor(Color.argb(51, 0, 0, 0));

            _pbMain = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
            _pbMain.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            ((RelativeLayout.LayoutParams) _pbMain.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
            final int iMargin = Util.dpToPx(3.0f);
            ((RelativeLayout.LayoutParams) _pbMain.getLayoutParams()).setMargins(iMargin, iMargin, iMargin, iMargin);

            // The layout animation fades the children in over 100 ms at a constant rate when the
            // layout is first laid out.
            final AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
            alpha.setDuration(100);
            alpha.setInterpolator(new LinearInterpolator());
            final LayoutAnimationController lac = new LayoutAnimationController(alpha);
            rlParent.setLayoutAnimation(lac);

            rlParent.addView(_pbMain);

            // Not cancelable, so Back does not hide the bar mid-transfer; dismiss() in
            // closeProgressBarDlg closes it.
            setCancelable(false);

            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(rlParent, rlParent.getLayoutParams());

        }

        /**
         * Progress is cleared before the new maximum is applied, so a new total starts from an
         * empty bar instead of showing the old count against it; the handler calls this only when
         * the total changes, since it would otherwise reset progress on every update.
         */
        public void setMax(int max) {
            setProgress(0);
            _pbMain.setMax(max);
        }

        /**
         * invalidate() requests a redraw after the value changes.
         */
        public void setProgress(int progress) {
            _pbMain.setProgress(progress);
            _pbMain.invalidate();
        }

    }

    /**
     * Immutable holder for an APN name, APN, user and password; in this file it is only stored
     * inside a Configuration.
     */
    public static class ApnCfg {

        private final String _strApnName;
        private final String _strApn;
        private final String _strUser;
        private final String _strPass;

        public ApnCfg(String name, String apn, String user, String pass) {
            _strApnName = name;
            _strApn = apn;
            _strUser = user;
            _strPass = pass;
        }

        public String getName() {
            return _strApnName;
        }

        public String getApn() {
            return _strApn;
        }

        public String getUser() {
            return _strUser;
        }

        public String getPass() {
            return _strPass;
        }

    }

    /**
     * Immutable description of one FTP server: host, port, credentials, passive flag and two
     * remote directories; main() uploads into receivingDir and downloads from sendingDir.
     */
    public static class Configuration {

        private final String _strDescription;
        private final String _strFtpHostName;
        private final int _iFtpPort;
        private final String _strFtpUser;
        private final String _strFtpPass;
        private final boolean _bInFtpPassiveMode;
        private final String _strSendingDir;
        private final String _strReceivingDir;
        private final ApnCfg _apnCfg;

        /**
         * Short form with passive mode off and no APN settings.
         */
        public Configuration(String description, String ftpHostName, int ftpPort, String ftpUser, String ftpPass, String sendingDir, String receivingDir) {
            this(description, ftpHostName, ftpPort, ftpUser, ftpPass, false, sendingDir, receivingDir, null);
        }

        public Configuration(String description, String ftpHostName, int ftpPort, String ftpUser, String ftpPass, final boolean ftpPassiveMode, String sendingDir, String receivingDir, ApnCfg apnCfg) {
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

        public ApnCfg getApnCfg() {
            return _apnCfg;
        }

    }

    /**
     * Created once per dialog and reused by every run, whether opened by the message handler or
     * closed from the worker.
     */
    private final ProgressDlg _pbdlg;

    private final TextView _tvStatus;
    private final AfvSpinner _spnPhoneNumbers;
    private final Button _btnStart;
    private final Button _btnCancel;

    /**
     * Backing list for the spinner: the label put with id i belongs to the entry at index i, and
     * main() picks its server by parsing the selected id back into an index.
     */
    private ArrayList<Configuration> _configurations;

    /**
     * Starts with no servers; add them later with addConfiguration.
     */
    public AfvFtpDlg() {
        this(null);
    }

    /**
     * Builds the whole view tree in code: a vertical parent of 90% display width and 70% height
     * holding the status area above a 50 dp button bar. The array is copied into a fresh list, a
     * null or empty array gives an empty list, and spinner labels are only filled in onCreate.
     */
    public AfvFtpDlg(final Configuration[] configurations) {
        super();

        _pbdlg = new ProgressDlg(this.getContext());

        LinearLayout llParent = null;
        LinearLayout llStatusParent = null;
        LinearLayout llStatus = null;

        RelativeLayout rlNumbers = null;
        RelativeLayout rlButtonsLl = null;

        LinearLayout llButtons = null;

        TextView tvStatus = null;
        AfvSpinner spnNumbers = null;

        Button btnIniciar = null;
        Button btnCancelar = null;

        // Carrego o layout.
        final int iW = (int) (Util.getDisplayWidth() * 0.9f);
        // Example: on a 1080 x 1920 display the dialog is 972 x 1344 px, and the status area gets
        // 1344 px minus the 50 dp bar.
        final int iH = (int) (Util.getDisplayHeight() * 0.7f);
        final int iHButtons = Util.dpToPx(50);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(iW, iH);
        {
            llParent = new LinearLayout(getContext());
            llParent.setLayoutParams(lp);
            llParent.setOrientation(LinearLayout.VERTICAL);

            // lp is reassigned for each child, so each view takes its params before lp is
            // replaced.
            lp = new LinearLayout.LayoutParams(iW, iH - iHButtons);
            final int iMargins = Util.dpToPx(3);
            lp.setMargins(iMargins, iMargins, iMargins, iMargins);
            {
                llStatusParent = new LinearLayout(getContext());
                llStatusParent.setLayoutParams(lp);
                llStatusParent.setOrientation(LinearLayout.VERTICAL);

                lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                // Status text and spinner row share the status area by weights 0.2 and 0.8, both
                // with MATCH_PARENT height.
                lp.weight = 0.2f;
                {
                    llStatus = new LinearLayout(getContext());
                    llStatus.setLayoutParams(lp);
                    {
                        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        {
                            tvStatus = new TextView(getContext());
                            tvStatus.setLayoutParams(lp);
                            // The scrolling movement method lets goToLastLine and the user scroll
                            // the log inside the fixed-height view; ellipsize is cleared so long
                            // lines get no ellipsis.
                            tvStatus.setMovementMethod(new ScrollingMovementMethod());
                            tvStatus.setText("Parado.");
                            tvStatus.setTextColor(0xff222222);
                            tvStatus.setEllipsize(null);

                            final ShapeDrawable dw1 = new ShapeDrawable(new RectShape());
                            // Vertical gradient from y 0 to y iW, with stops at 1%, 5% and 10% and
                            // fading to fully transparent white at the end; CLAMP holds the end
                            // colour past that point.
                            dw1.getPaint().setShader(new LinearGradient(0, 0, 0, iW, new int[]{0xffaaaaaa, 0xffbbbbbb, 0xffcccccc, 0x00ffffff}, new float[]{
                                        0.01f, 0.05f, 0.1f, 1.0f}, Shader.TileMode.CLAMP));
                            tvStatus.setBackgroundDrawable(dw1);

                            llStatus.addView(tvStatus, tvStatus.getLayoutParams());

                        }

                    }

                    llStatusParent.addView(llStatus, llStatus.getLayoutParams());

                }

                lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                lp.weight = 0.8f;
                {
                    rlNumbers = new RelativeLayout(getContext());
                    rlNumbers.setLayoutParams(lp);
                    {
                        RelativeLayout.LayoutParams lp00 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        // The spinner sits on the bottom edge of its row.
                        lp00.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        {
                            spnNumbers = new AfvSpinner(getContext());
                            spnNumbers.setLayoutParams(lp00);

                            rlNumbers.addView(spnNumbers, spnNumbers.getLayoutParams());

                        }

                    }

                    llStatusParent.addView(rlNumbers, rlNumbers.getLayoutParams());

                }

                llParent.addView(llStatusParent, llStatusParent.getLayoutParams());

            }

            // Fixed 50 dp bar, the height already subtracted from the status area above.
            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, iHButtons);
            lp.gravity = Gravity.CENTER;
            {
                rlButtonsLl = new RelativeLayout(getContext());
                rlButtonsLl.setLayoutParams(lp);
                rlButtonsLl.setBackgroundColor(AfvSys.getColor(android.R.color.darker_gray));
                {
                    RelativeLayout.LayoutParams lp00 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    lp00.addRule(RelativeLayout.CENTER_IN_PARENT);
                    {
                        llButtons = new LinearLayout(getContext());
                        llButtons.setLayoutParams(lp00);
                        llButtons.setBackgroundColor(AfvSys.getColor(android.R.color.darker_gray));
                        llButtons.setOrientation(LinearLayout.HORIZONTAL);

                        // Each button is a third of the dialog width, with a 5 dp gap right of the
                        // start button.
                        lp = new LinearLayout.LayoutParams(iW / 3, LinearLayout.LayoutParams.MATCH_PARENT);
                        lp.rightMargin = Util.dpToPx(5);
                        {
                            btnIniciar = new Button(getContext());
                            btnIniciar.setText("Iniciar");
                            btnIniciar.setLayoutParams(lp);

                            lp = new LinearLayout.LayoutParams(iW / 3, LinearLayout.LayoutParams.MATCH_PARENT);
                            {
                                btnCancelar = new Button(getContext());
                                btnCancelar.setText("Fechar");
                                btnCancelar.setLayoutParams(lp);

                                llButtons.addView(btnIniciar, btnIniciar.getLayoutParams());
                                llButtons.addView(btnCancelar, btnCancelar.getLayoutParams());

                            }

                        }

                        rlButtonsLl.addView(llButtons, llButtons.getLayoutParams());

                    }

                    llParent.addView(rlButtonsLl, rlButtonsLl.getLayoutParams());

                }

            }

        }

        // Final fields can be assigned only once, so the views are built into locals and copied
        // here after the tree is complete.
        _tvStatus = tvStatus;
        _spnPhoneNumbers = spnNumbers;
        _btnStart = btnIniciar;
        _btnCancel = btnCancelar;

        _configurations = new ArrayList<Configuration>();

        if (configurations != null && configurations.length > 0) {

            for (final Configuration configuration : configurations) {
                _configurations.add(configuration);
            }

        }

        // requestWindowFeature must precede setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Keeps the display on while this dialog's window is shown, so it does not turn off during
        // a long transfer.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(llParent);

        _btnStart.setOnClickListener(this);
        _btnCancel.setOnClickListener(this);

        _spnPhoneNumbers.setOnSelChangedListener(this);

    }

    /**
     * Empty hook; subclasses may override it.
     */
    public void loadControls() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Adds one label per configuration, using the description or, when it is null or empty,
        // the host name, with the list index as the label id.
        if (_configurations != null && _configurations.size() > 0) {

            for (int i = 0; i < _configurations.size(); i++) {
                _spnPhoneNumbers.putLabel(_configurations.get(i).getDescription() == null || _configurations.get(i).getDescription().length() == 0 ? _configurations.get(i).getFtpHostName() : _configurations.get(i).getDescription(), i);
            }

            // The first server is selected by default, so main() has a selection to parse without
            // user action.
            _spnPhoneNumbers.setSel(0);
            _spnPhoneNumbers.setShowSelOnSelChanged(true);

        }

    }

    /**
     * Selection changes need no action here; main() reads the current selection when a run starts.
     */
    @Override
    public void onSelChanged(Spinner ctrl, int selIndex) {
    }

    /**
     * The start button launches a run on a new thread; any other clicked view closes the dialog.
     */
    @Override
    public void onClick(View v) {

        if (v == _btnStart) {

            try {

                // With no servers a toast is shown and no thread starts.
                if (_configurations == null || _configurations.size() == 0) {
                    this.showToastText("Sem servidores para efetuar a transação.");
                } else {

                    // Order matters: messages are cleared and controls disabled before main()
                    // runs, and controls are re-enabled and the progress dialog closed whether
                    // main() returned or threw an Exception.
                    final Thread thread = new Thread() {

                        @Override
                        public void run() {

                            try {

                                // Gives this worker thread a Looper so code on it that needs one
                                // for the current thread finds it; loop() is not called, so the
                                // thread still ends when run() returns.
                                Looper.prepare();

                                // Limpo mensagens.
                                clearMsgs();

                                // Desabilito controles.
                                enableControls(false);

                                // Efetuo operação.
                                main();

                            } catch (final Exception e) {
                                AfvSys.addLog(e, false);
                                // main() has already closed the connection before rethrowing, so
                                // here the error is only logged and shown in the status text.
                                addErrorMsg(e.getMessage());
                            }

                            // Habilito controles
                            enableControls();

                            // Fecho dialogo de progresso.
                            closeProgressBarDlg();

                        }

                    };

                    // Atribuo o handler de falhas.
                    thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

                                // Runs for throwables that escape run(), for instance an Error
                                // from main() that the Exception catch does not take.
                                @Override
                                public void uncaughtException(Thread thread, Throwable ex) {

                                    try {

                                        // Example: a throwable whose message and localized message
                                        // are both "x" gives "Fatal - x(x)."; with both null it
                                        // gives "Fatal - Sem Descrição."
                                        final String strMsg = "Fatal - " + (ex.getMessage() == null ? "Sem Descrição" : ex.getMessage()) + (ex.getLocalizedMessage() == null ? "." : "(" + ex.getLocalizedMessage() + ").");

                                        AfvSys.addLog(new Exception(strMsg), false);

                                        addErrorMsg(strMsg);

                                        // Habilito controles
                                        enableControls();

                                    } catch (RuntimeException e) {
                                        AfvSys.addLog(e);
                                    } catch (Exception e) {
                                        AfvSys.addLog(e);
                                    }

                                    // On this failure path the finalize listener is notified
                                    // before the progress dialog closes.
                                    onFtpFinalized();

                                    // Fecho dialogo de progresso.
                                    closeProgressBarDlg();

                                }

                            });

                    // The name identifies the worker in thread dumps and logs.
                    thread.setName("Thread_AfvFtpDlg");
                    thread.start();

                }

            } catch (Exception ex) {

                try {
                    AfvSys.addLog(ex, false);
                    addErrorMsg(ex.getMessage());
                } catch (Exception e) {
                    AfvSys.addLog(e);
                }

                // Covers failures while creating or starting the thread: the listener is told the
                // run is over and the progress dialog is closed.
                onFtpFinalized();

                // Fecho dialogo de progresso.
                closeProgressBarDlg();

            }

        } else {
            this.dismiss();
        }

    }

    /**
     * Called on the worker thread right after connecting; returning false aborts the run with an
     * error before login.
     */
    public static interface OnFtpStartListener {

        boolean onFtpStarted();

    }

    private OnFtpStartListener _ftpStartListener;

    public void setOnFtpStartListener(OnFtpStartListener listener) {
        _ftpStartListener = listener;
    }

    /**
     * main() calls these on the worker thread: send completion with whether any file was uploaded,
     * receive completion with whether any file was downloaded, then the end of both phases.
     */
    public static interface OnFtpConnectedListener {

        void onFtpSendCompleted(boolean hadData);

        void onFtpReceivingCompleted(boolean hadData);

        void onFtpIOProccessCompleted();

    }

    private OnFtpConnectedListener _ftpConnectedListener;

    public void setOnFtpConnectedListener(OnFtpConnectedListener listener) {
        _ftpConnectedListener = listener;
    }

    /**
     * Invoked after a successful disconnect in main(), and also from the failure paths in onClick
     * and the uncaught-exception handler.
     */
    public static interface OnFtpFinalizeListener {

        void onFtpFinalized();

    }

    private OnFtpFinalizeListener _ftpFinalizeListener;

    public void setOnFtpFinalizeListener(OnFtpFinalizeListener listener) {
        _ftpFinalizeListener = listener;
    }

    /**
     * A null array is ignored; each element goes through the single-item overload.
     */
    public void addConfiguration(Configuration[] configurations) {

        if (configurations != null) {

            for (final Configuration configuration : configurations) {
                addConfiguration(configuration);
            }

        }

    }

    /**
     * Appends to the list; if the dialog is visible the label is added at once, otherwise
     * waitToShow adds it once the dialog appears. The new label's id is the spinner's current
     * count, which equals the new entry's index while list and spinner have held the same entries.
     */
    public void addConfiguration(Configuration configuration) {

        if (_configurations == null) {
            _configurations = new ArrayList<Configuration>();
        }

        _configurations.add(configuration);

        if (isShowing()) {
            _spnPhoneNumbers.putLabel(configuration.getDescription() == null || configuration.getDescription().length() == 0 ? configuration.getFtpHostName() : configuration.getDescription(), _spnPhoneNumbers.getCount());
        } else {
            waitToShow();
        }

    }

    /**
     * Empties only the list; labels already in the spinner are left in place.
     */
    public void clearConfigurations() {
        if (_configurations != null) {
            _configurations.clear();
        }
    }

    /**
     * Pending poll from waitToShow; non-null while one is scheduled, so a second call does not
     * start another.
     */
    private Runnable _rnblWaitToShow;

    /**
     * Runs the poll at once on the calling thread, then every 100 ms on a Handler bound to that
     * thread's Looper until the dialog shows. It then adds labels for entries from the spinner's
     * count up to the list size, so entries already labelled by onCreate are not added twice.
     */
    private void waitToShow() {

        if (_rnblWaitToShow == null) {

            final Handler h = new Handler();
            _rnblWaitToShow = new Runnable() {

                // Captures the main context when the poll is created; if AfvSys later reports a
                // different one, the poll stops rescheduling without adding labels.
                private final Context _ctx = AfvSys.getMainContext();

                @Override
                public void run() {

                    if (_ctx == AfvSys.getMainContext()) {

                        if (isShowing()) {

                            for (int i = _spnPhoneNumbers.getCount(); i < _configurations.size(); i++) {
                                _spnPhoneNumbers.putLabel(_configurations.get(i).getDescription() == null || _configurations.get(i).getDescription().length() == 0 ? _configurations.get(i).getFtpHostName() : _configurations.get(i).getDescription(), _spnPhoneNumbers.getCount());
                            }

                            _rnblWaitToShow = null;

                        } else {
                            h.postDelayed(this, 100);
                        }

                    }

                }

            };

            _rnblWaitToShow.run();

        }

    }

    /**
     * Runs on the worker thread: connect, ask the start listener, log in, upload local files into
     * the receiving directory, download matching zip files from the sending directory, then
     * disconnect. Any exception closes the connection and is rethrown to run().
     */
    private void main() throws Exception {

        // The selected id is the list index given to putLabel, so it is parsed back to pick the
        // configuration.
        final Configuration cfg = _configurations.get(Integer.parseInt(_spnPhoneNumbers.getSelId().toString()));

        // FtpMgr is given the same handler that drives the status text, so any message it sends
        // there goes through the same switch.
        final FtpMgr mgr = new FtpMgr(_hMessagesHandler);

        // Conexão.
        try {

            addMsg("Iniciando Comunicação FTP...");

            addMsg("Conectando em \"" + cfg.getFtpHostName() + "\"...");
            mgr.connect(cfg.getFtpHostName(), cfg.getFtpPort());

            // The start listener is consulted after connecting but before login; a false result
            // becomes an exception, which the catch below turns into a disconnect.
            if (_ftpStartListener != null && !_ftpStartListener.onFtpStarted()) {
                throw new Exception("Falha na preparação dos dados para a transação.");
            }

            addMsg("Conectado, efetuando login com \"" + cfg.getFtpUser() + "\"...");
            mgr.login(cfg.getFtpUser(), cfg.getFtpPass());

            addMsg("Login efetuado, acessando o diretório \"" + cfg.getReceivingDir() + "\"...");
            mgr.changeDir(cfg.getReceivingDir());

            addMsg("Diretório acessado, verificando arquivos para envio...");

            // Local candidates are the files in AfvSys.getDirEnvia() accepted by the FileSystem
            // filter built from ".*\\..*"; a null result, as listFiles gives for an unreadable
            // directory, is treated like an empty list.
            final File[] files = new File(AfvSys.getDirEnvia()).listFiles(new FileSystem.FileFilter(".*\\..*"));

            boolean bDataSent = false;

            if (files != null && files.length > 0) {

                final String strArq = files.length > 1 ? "arquivos" : "arquivo";
                final String strFound = files.length > 1 ? "encontrados" : "encontrado";

                addMsg(files.length + " " + strFound + ", enviando " + strArq + "...");

                for (final File file : files) {

                    final String strLocalFileName = file.getPath();

                    final String strRemoteName = file.getName();
                    // The temporary remote name replaces the last character with an underscore, so
                    // "dados.txt" is uploaded as "dados.tx_".
                    final String strTmpRemoteName = strRemoteName.substring(0, strRemoteName.length() - 1) + "_";

                    addMsg("Enviando \"" + strTmpRemoteName + "\"");
                    mgr.putFile(strLocalFileName, strTmpRemoteName, cfg.isFtpInPassiveMode());

                    addMsg("Enviado, renomeando para \"" + strRemoteName + "\"...");
                    // The rename follows putFile, so the final name appears on the server only
                    // after the upload call has finished.
                    mgr.rename(strTmpRemoteName, strRemoteName);

                    addMsg("Renomeado.\n");

                }

                if (files.length == 1) {
                    addMsg("Arquivo enviado.");
                } else {
                    addMsg("Arquivos enviados.");
                }

                bDataSent = true;

            } else {
                addMsg("Sem arquivos para enviar.");
            }

            // The send listener learns whether anything was uploaded before the receive phase
            // begins; the upload's progress dialog is then closed.
            onFtpSentCompleted(bDataSent);

            // Fecho dialogo de progresso.
            closeProgressBarDlg();

            // Recebimento.
            {

                addMsg("Acessando o diretório \"" + cfg.getSendingDir() + "\"...");
                // Downloads come from the sending directory, the other of the two configured
                // remote directories.
                mgr.changeDir(cfg.getSendingDir());

                addMsg("Diretório acessado, listando arquivos...");
                FTPFile[] remoteFiles = mgr.list();

                boolean bDataReceived = false;

                if (remoteFiles != null && remoteFiles.length > 0) {

                    addMsg(remoteFiles.length + " arquivos encontrados, analisando lista de arquivos...");

                    final ArrayList<Integer> arrFileIndex = new ArrayList<Integer>();

                    for (int i = 0; i < remoteFiles.length; i++) {

                        final String strName = remoteFiles[i].getName();

                        // A remote entry qualifies when it is not a directory, has a non-empty
                        // name ending in "zip" (with or without a dot before it), and resolves
                        // inside the data directory.
                        if (!remoteFiles[i].isDirectory()) {

                            if (strName != null && strName.length() > 0) {

                                // isInsideDir rejects names such as "../x.zip" whose canonical
                                // local path would leave the data directory.
                                if (strName.endsWith("zip") && isInsideDir(AfvSys.getDirDados(), AfvSys.getDirDados() + File.separator + strName)) {
                                    arrFileIndex.add(i);
                                }

                            }

                        }

                    }

                    // Indexes are collected first and files fetched afterwards, so the count in
                    // the status message is known before downloading starts.
                    if (arrFileIndex.size() > 0) {

                        addMsg(arrFileIndex.size() + " arquivos para receber, baixando arquivos...");

                        for (int i = 0; i < arrFileIndex.size(); i++) {

                            final int iIndex = arrFileIndex.get(i);

                            final String strFileName = remoteFiles[iIndex].getName();
                            final String strLocalFileName = AfvSys.getDirDados() + File.separator + strFileName;

                            addMsg("Recebendo \"" + strFileName + "\"...");
                            // Each file is saved under its remote name in the data directory and
                            // deleted on the server only after getFile returns without throwing.
                            mgr.getFile(strLocalFileName, strFileName, cfg.isFtpInPassiveMode());

                            mgr.deleteFile(strFileName);

                            // Each download ends with a new connection that is logged in and back
                            // in the sending dir. The indexes stay valid because remoteFiles is listed
                            // once, before this loop. The last session opened here is the one
                            // closed at the end of main.
                            mgr.disconnect();
                            mgr.connect(cfg.getFtpHostName(), cfg.getFtpPort());
                            mgr.login(cfg.getFtpUser(), cfg.getFtpPass());
                            mgr.changeDir(cfg.getSendingDir());

                        }

                        if (arrFileIndex.size() == 1) {
                            addMsg("Arquivo recebido.");
                        } else {
                            addMsg("Arquivos recebidos.");
                        }

                        bDataReceived = true;

                    } else {
                        addMsg("Sem arquivos para receber.");
                    }

                } else {
                    addMsg("Sem arquivos para receber.");
                }

                // The receive listener and then the I/O-complete listener run before the final
                // disconnect.
                onFtpReceivingCompleted(bDataReceived);

                onFtpIOProccessCompleted();

            }

        } catch (final Exception e) {
            // A failed step closes the control connection before the error is reported.
            try {
                mgr.disconnect();
            } catch (final Exception ex) {
                // The failed step's error is the one reported.
            }
            throw e;
        }

        addMsg("Desconectando...");
        // Success path: closes the session opened last in the download loop, or the first one if
        // nothing was downloaded, then notifies the finalize listener.
        mgr.disconnect();

        onFtpFinalized();

        addMsg("Desconectado, comunicação FTP finalizada com exito.");

    }

    /**
     * Canonical paths resolve ".." and symbolic links, and the base is made to end with a
     * separator, so "/data/dadosX/a.zip" does not match base "/data/dados". Example:
     * "/data/dados/../a.zip" resolves to "/data/a.zip" and fails the prefix test against
     * "/data/dados/". An IOException from resolution ends main().
     */
    private static boolean isInsideDir(final String dir, final String localFileName) throws IOException {

        String strBase = new File(dir + File.separator).getCanonicalPath();

        if (!strBase.endsWith(File.separator)) {
            strBase += File.separator;
        }

        return new File(localFileName).getCanonicalPath().startsWith(strBase);

    }

    /**
     * Dismisses only when showing, so repeated calls after it closed do nothing.
     */
    private void closeProgressBarDlg() {

        if (_pbdlg.isShowing()) {
            _pbdlg.dismiss();
        }

    }

    /**
     * Each listener helper skips the call when no listener is set.
     */
    private void onFtpFinalized() {

        if (_ftpFinalizeListener != null) {
            _ftpFinalizeListener.onFtpFinalized();
        }

    }

    private void onFtpSentCompleted(final boolean hadData) {

        if (_ftpConnectedListener != null) {
            _ftpConnectedListener.onFtpSendCompleted(hadData);
        }

    }

    private void onFtpReceivingCompleted(final boolean hadData) {

        if (_ftpConnectedListener != null) {
            _ftpConnectedListener.onFtpReceivingCompleted(hadData);
        }

    }

    private void onFtpIOProccessCompleted() {

        if (_ftpConnectedListener != null) {
            _ftpConnectedListener.onFtpIOProccessCompleted();
        }

    }

    /**
     * Created during field initialisation, so it is bound to the Looper of the thread that
     * constructs the dialog; messages posted from the worker are handled there, where the views
     * can be touched.
     */
    private final Handler _hMessagesHandler = new Handler() {

        // Starts at -1, so the first progress message with any non-negative total sets the max;
        // the value is kept across runs.
        private int _iLastMax = -1;

        @Override
        public void handleMessage(android.os.Message msg) {

            switch (msg.what) {
                case MSG_ADDMSG:
                    // Appends by rebuilding the whole text, then scrolls so the newest line is
                    // visible.
                    _tvStatus.setText(_tvStatus.getText().toString() + msg.obj.toString() + "\n");
                    goToLastLine();
                    break;
                case MSG_ADDERRORMSG:
                    // Wraps the error and reposts it as an ordinary message through addMsg; a
                    // blank line separates it from earlier output only when the view already has
                    // more than one line.
                    addMsg((_tvStatus.getLineCount() > 1 ? "\n" : "") + "Erro:\n" + msg.obj.toString());
                    break;
                case MSG_CLEARMSGS:
                    _tvStatus.setText("");
                    break;
                case MSG_ENABLECONTROLS:
                    // arg1 of 1 enables, any other value disables, start, close and spinner
                    // together, so during a run the user can neither close the dialog nor change
                    // server.
                    _btnStart.setEnabled(msg.arg1 == 1);
                    _btnCancel.setEnabled(msg.arg1 == 1);
                    _spnPhoneNumbers.setEnabled(msg.arg1 == 1);
                    break;
                // Progresso da transferência: arg1 é o total, arg2 o andamento.
                case 28688:
                case 28693:

                    // The first progress message shows the progress dialog; later ones only update
                    // it.
                    if (!_pbdlg.isShowing()) {
                        _pbdlg.show();
                    }

                    // setMax resets progress to zero, so it is called only when the total differs
                    // from the last one.
                    if (_iLastMax != msg.arg1) {
                        _pbdlg.setMax(msg.arg1);
                        _iLastMax = msg.arg1;
                    }

                    _pbdlg.setProgress(msg.arg2);
                    break;
            }

            // Every message, handled above or not, is passed on to the base Handler.
            super.handleMessage(msg);
        }

    };

    /**
     * Each message helper builds a Message and sends it to _hMessagesHandler, so it can be called
     * from the worker thread.
     */
    private void clearMsgs() {

        final android.os.Message msg = new Message();
        msg.what = MSG_CLEARMSGS;

        _hMessagesHandler.sendMessage(msg);

    }

    private void addErrorMsg(final String err) {

        final android.os.Message msg = new Message();
        msg.what = MSG_ADDERRORMSG;
        // An exception without a message gives a null err, shown as the uncaught handler shows it.
        msg.obj = err == null ? "Sem Descrição" : err;

        _hMessagesHandler.sendMessage(msg);

    }

    private void addMsg(final String str) {

        final android.os.Message msg = new Message();
        msg.what = MSG_ADDMSG;
        msg.obj = str;

        _hMessagesHandler.sendMessage(msg);

    }

    private void goToLastLine() {

        // Example: 12 lines of 20 px are 240 px of text in a 200 px view, so the view scrolls to y
        // 40; when the text fits, the scroll position is left as it is.
        final int iTextHeight = _tvStatus.getLineHeight() * _tvStatus.getLineCount();
        final int iViewHeight = _tvStatus.getMeasuredHeight();

        if (iTextHeight > iViewHeight) {
            _tvStatus.scrollTo(0, iTextHeight - iViewHeight);
        }

    }

    private void enableControls() {
        enableControls(true);
    }

    /**
     * Posted rather than applied directly because the worker thread calls it.
     */
    private void enableControls(final boolean flag) {

        final Message msg = new Message();
        msg.what = MSG_ENABLECONTROLS;
        msg.arg1 = flag ? 1 : 0;

        _hMessagesHandler.sendMessage(msg);

    }

}
