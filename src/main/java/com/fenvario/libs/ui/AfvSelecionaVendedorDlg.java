/*
 * Dialog for picking one seller (vendedor) from an array. The spinner shows "code - name" labels
 * whose ids are the array indexes as strings. The list is filled again on each onStart. Ok passes
 * the chosen seller to the listener, Cancelar passes null, and both close the dialog.
 */
package com.fenvario.libs.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.fenvario.libs.AfvSys;
import com.fenvario.libs.AfvSysDb;
import com.p.libs.Util;

public class AfvSelecionaVendedorDlg extends Dialog implements Button.OnClickListener {
    //Construtores
    public AfvSelecionaVendedorDlg(AfvSysDb.Vendedor[] vendedores, OnClickSelecionaVendedorDlgListener listener) {
        super(AfvSys.getMainContext());
        // Clones the array so later changes to the caller's array do not change which seller an
        // index points to.
        _vnds = vendedores!=null?vendedores.clone():null;
        _onClickListener = listener;
    }
    //Dialog
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Bounds
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Dialog width is 80% of the display; each button takes a third of that.
        int iWMax = (int)(Util.getDisplayWidth() * 0.8f);
        //Layout Builder
        LinearLayout llRoot = new LinearLayout(getContext());
        LinearLayout llButtons = new LinearLayout(getContext());
        _spnVendedores = new AfvSpinner(getContext());
        _btnOk = new Button(getContext());
        _btnCancelar = new Button(getContext());
        //Layout
        llRoot.setLayoutParams(new LinearLayout.LayoutParams(iWMax, LinearLayout.LayoutParams.WRAP_CONTENT));
        llRoot.setOrientation(LinearLayout.VERTICAL);

        llButtons.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) llButtons.getLayoutParams()).bottomMargin = 0;
        llButtons.setOrientation(LinearLayout.HORIZONTAL);
        llButtons.setBackgroundColor(AfvSys.getColor(android.R.color.darker_gray));

        _spnVendedores.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        _btnOk.setOnClickListener(this);
        _btnOk.setText("Ok");
        _btnOk.setLayoutParams(new LinearLayout.LayoutParams(iWMax / 3, LinearLayout.LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams)_btnOk.getLayoutParams()).rightMargin = Util.dpToPx(1);

        _btnCancelar.setOnClickListener(this);
        _btnCancelar.setText("Cancelar");
        _btnCancelar.setLayoutParams(new LinearLayout.LayoutParams(iWMax / 3, LinearLayout.LayoutParams.WRAP_CONTENT));

        llButtons.addView(_btnOk, _btnOk.getLayoutParams());
        llButtons.addView(_btnCancelar, _btnCancelar.getLayoutParams());
        llButtons.setPadding(0, Util.dpToPx(3), 0, Util.dpToPx(1));

        llRoot.addView(_spnVendedores, _spnVendedores.getLayoutParams());
        llRoot.addView(llButtons, llButtons.getLayoutParams());
        //Inicialização
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        setContentView(llRoot, llRoot.getLayoutParams());
        super.onCreate(savedInstanceState);
    }
    @Override
    protected void onStart() {
        // Cleared before refilling, so showing the dialog again does not duplicate entries.
        _spnVendedores.removeAll();
        preencherSpinner();
        super.onStart();
    }

    @Override
    public void onClick(View v) {
        // With no sellers nothing is selected, and Ok gives no seller as Cancelar does.
        if(v == _btnCancelar || _spnVendedores.getSelId() == null)
            _onClickListener.onClick(null);
        else
            _onClickListener.onClick(_vnds[Integer.parseInt(_spnVendedores.getSelId().toString())]);
        dismiss();
    }
    public interface OnClickSelecionaVendedorDlgListener {
        void onClick(AfvSysDb.Vendedor selecionado);
    }
    //Componentes
    private AfvSpinner _spnVendedores;
    private Button _btnOk, _btnCancelar;
    //Dados
    private final AfvSysDb.Vendedor[] _vnds;
	private final OnClickSelecionaVendedorDlgListener _onClickListener;

    private void preencherSpinner() {
        // A null array leaves the spinner empty, so Ok then behaves like Cancelar.
        if(_vnds == null) return;
        //Preencher Spinner
        for(int i=0;i<_vnds.length;i++) {
            String strCodigoVendedor = _vnds[i].getCodigo();
            String strNomeVendedor   = _vnds[i].getNome();
            _spnVendedores.putLabel(strCodigoVendedor + " - " + strNomeVendedor,
                                    Integer.toString(i));
        }
        //Select
        _spnVendedores.setSel(0);
    }
}
