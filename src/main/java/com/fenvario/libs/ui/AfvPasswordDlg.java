/*
 * Modal password prompt built in code. It shows a text line, a masked field and Confirmar/Cancelar
 * buttons. Confirmar compares the typed text with each accepted password and stores OK or FAILED;
 * Cancelar and Back store CANCEL. The caller reads the result with getPasswordResult after
 * dismissal. An optional OnPostCreatedListener can restyle the finished views once the message
 * queue first goes idle after onCreate.
 */
package com.fenvario.libs.ui;

import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvario.libs.AfvSys;
import com.p.libs.Util;

public class AfvPasswordDlg extends AfvDialog {
    //Enums
    public static final int RESULT_PASSWORD_OK = 0x10;
    public static final int RESULT_PASSWORD_FAILED = 0x20;
    public static final int RESULT_CANCEL = 0x30;
    //Construtores
    public AfvPasswordDlg(String strPrompt, String strPasswordSrc) {
        // A single accepted password is wrapped as a one-item array for the varargs constructor.
        this(strPrompt, new String[] { strPasswordSrc});
    }
    public AfvPasswordDlg(String strPrompt, String... strPasswordSrc) {
        //Valores Padrão
        _strPrompt = strPrompt;
        _strPasswordSrc = strPasswordSrc;
        //Padrão
        _iPasswordResult = RESULT_CANCEL;
    }
    //Dialog
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Componentes
        TextView tvPrompt = new TextView(getContext());
        LinearLayout llButtons = new LinearLayout(getContext());

        _llParent = new AfvShapedLinearLayout();
        _edtPassword = new EditText(getContext());
        _btnOk = new Button(getContext());
        _btnCancel = new Button(getContext());
        //Layouts
        FrameLayout.LayoutParams lpDlg = getDlgBounds();
        LinearLayout.LayoutParams lpPassword = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams lpOk = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams lpCancel = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams lpButtons = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        lpPassword.setMargins(0, Util.dpToPx(3), 0, 0);
        lpOk.setMargins(Util.dpToPx(10), 0, Util.dpToPx(2), Util.dpToPx(2));
        lpCancel.setMargins(Util.dpToPx(2), 0, Util.dpToPx(10), Util.dpToPx(2));
        // Equal weights split the row's width evenly between the two buttons.
        lpOk.weight = 1;
        lpCancel.weight = 1;
        //Propriedades
        llButtons.setBackgroundColor(AfvSys.getColor(android.R.color.background_light));

        _edtPassword.setSingleLine();
        _edtPassword.setLines(1);
        _edtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        _edtPassword.setLayoutParams(lpPassword);

        _btnOk.setText("Confirmar");
        _btnCancel.setText("Cancelar");

        _btnOk.setLayoutParams(lpOk);
        _btnCancel.setLayoutParams(lpCancel);
        //Root Layout
        _llParent.setOrientation(LinearLayout.VERTICAL);
        //Prompt Layout
        tvPrompt.setLines(1);
        tvPrompt.setSingleLine();
        tvPrompt.setText(_strPrompt);
        //Button Layout
        llButtons.addView(_btnOk, _btnOk.getLayoutParams());
        llButtons.addView(_btnCancel, _btnCancel.getLayoutParams());
        llButtons.setGravity(Gravity.CENTER);
        llButtons.setLayoutParams(lpButtons);

        //Criar Dialog
        _llParent.addView(tvPrompt);
        _llParent.addView(_edtPassword, _edtPassword.getLayoutParams());
        _llParent.addView(llButtons, llButtons.getLayoutParams());

        // Must be called before setContentView, or the window feature request fails.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(_llParent, lpDlg);

        //Eventos
        _btnOk.setOnClickListener(_onClickListener);
        _btnCancel.setOnClickListener(_onClickListener);

        //Customização do Layout
        executeOnPostCreated(_llParent, llButtons, tvPrompt, _edtPassword, _btnOk, _btnCancel);
        super.onCreate(savedInstanceState);
    }
    private void executeOnPostCreated(final LinearLayout shapedlinearLayout,
                                      final LinearLayout linearLayoutForButtons,
                                      final TextView promptTextView,
                                      final EditText passwordEditText,
                                      final Button confirmButton,
                                      final Button cancelButton) {
        // The idle handler runs once, when the UI thread's queue next empties, after the first
        // layout work. Returning false removes it. A listener set after that moment is never
        // called for this dialog.
        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                if(_onPostCreatedListener != null) {
                    _onPostCreatedListener.onDrawWindow(AfvPasswordDlg.this.getWindow(), promptTextView);
                    _onPostCreatedListener.onDrawBody(shapedlinearLayout, passwordEditText);
                    _onPostCreatedListener.onDrawActions(linearLayoutForButtons, confirmButton, cancelButton);
                }
                return false;
            }
        });
    }
    @Override
    public void onBackPressed() {
        _iPasswordResult = RESULT_CANCEL;
        super.onBackPressed();
    }
    //Responder Evento de Dados
    public void loadControls() { }
    public void loadData() { }
    //Tratar Valores do Submit
    public int getPasswordResult() { return _iPasswordResult; }
    //Tratamento de Mudança de Orientação da Tela
    @Override
    protected void onOrientationChanged(int iNewOrientation) {
        // Window width is recomputed from the current display width, so the dialog stays at 80%
        // after rotation.
        _llParent.setLayoutParams(getDlgBounds());
        super.onOrientationChanged(iNewOrientation);
    }
    //Propriedades
    private FrameLayout.LayoutParams getDlgBounds() {
        // Example: a 1080 px wide display gives a dialog 864 px wide; height follows the content.
        return new FrameLayout.LayoutParams((int)(Util.getDisplayWidth() * 0.8f),
                                            FrameLayout.LayoutParams.WRAP_CONTENT);
    }
    //Atributos
    private AfvShapedLinearLayout _llParent;
    private EditText _edtPassword;
    private Button _btnOk, _btnCancel;

    private final String _strPrompt;
    private final String[] _strPasswordSrc;
    private int _iPasswordResult;
    //Eventos
    private final View.OnClickListener _onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v == _btnOk) {
                String strPassword = _edtPassword.getText().toString();
                _iPasswordResult = RESULT_PASSWORD_FAILED;
                // Stops at the first match. With an empty password array, the result stays FAILED
                // whatever was typed.
                for (int i = 0; _iPasswordResult == RESULT_PASSWORD_FAILED && i < _strPasswordSrc.length; i++)
                    if (strPassword.equals(_strPasswordSrc[i]))
                        _iPasswordResult = RESULT_PASSWORD_OK;
            }
            else
                _iPasswordResult = RESULT_CANCEL;

            // Dismissed in every case; the result field is already set when dismissal starts.
            dismiss();
        }
    };

    private OnPostCreatedListener _onPostCreatedListener;
    public interface OnPostCreatedListener {
        void onDrawWindow(Window window, TextView promptTextView);
        void onDrawBody(LinearLayout shapedLinearLayout, EditText passwordEditText);
        void onDrawActions(LinearLayout linearLayoutForButtons, Button confirmButton, Button cancelButton);
    }
    public void setOnPostCreatedListener(OnPostCreatedListener onPostCreated) { _onPostCreatedListener = onPostCreated; }
}
