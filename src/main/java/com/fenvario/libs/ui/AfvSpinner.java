/*
 * Spinner that keeps its own multi-choice confirm and single-choice selection listeners. Each
 * constructor installs one forwarding listener of each kind in the base class. The forwarders call
 * the client listeners with this instance as the control.
 */
package com.fenvario.libs.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.fenvario.libs.AfvSys;
import com.p.libs.ui.Spinner;

public class AfvSpinner extends Spinner {
    //Construtores
    public AfvSpinner() { this(AfvSys.getMainContext()); }

    public AfvSpinner(Context context) {
        // Passes null attributes so the base two-argument constructor is used.
        super(context, null);
        init();
    }
    public AfvSpinner(Context context, AttributeSet attr) {
        super(context, attr);
        init();
    }
    public AfvSpinner(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        init();
    }
    //Interfaces do Afv
    @Override
    public void setOnConfirmClickListener(OnMultiChoiceConfirmSel onClick) {
        // Only the local field changes; the base class keeps the forwarder installed in init.
        _onMultiChoiceConfirmSel = onClick;
    }

    @Override
    public void setOnSelChangedListener(OnSingleChoiceSelChanged onSelChanged) {
        _onSingleChoiceSelChanged = onSelChanged;
    }
    //Atributos
    private OnSingleChoiceSelChanged _onSingleChoiceSelChanged = null;
    private OnMultiChoiceConfirmSel _onMultiChoiceConfirmSel = null;
    //Diversos
    private void init() {
        super.setOnConfirmClickListener(new OnMultiChoiceConfirmSel() {
            @Override
            public void onConfirm(Spinner ctrl, Integer[] sel, String[] selLabel) {
                // Confirms and selection changes are ignored until the client sets a listener.
                if (_onMultiChoiceConfirmSel != null)
                    _onMultiChoiceConfirmSel.onConfirm(AfvSpinner.this, sel, selLabel);
            }
        });
        super.setOnSelChangedListener(new OnSingleChoiceSelChanged() {
            @Override
            public void onSelChanged(Spinner ctrl, int selIndex) {
                if(_onSingleChoiceSelChanged != null)
                    _onSingleChoiceSelChanged.onSelChanged(AfvSpinner.this, selIndex);
            }
        });
    }
}
