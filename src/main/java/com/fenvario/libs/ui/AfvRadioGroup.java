/*
 * Radio group that registers itself as the base control's confirm listener and passes each confirm
 * on to a listener set by the client. The control passed on is this instance.
 */
package com.fenvario.libs.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.fenvario.libs.AfvSys;
import com.p.libs.ui.RadioGroup;

public class AfvRadioGroup extends RadioGroup implements RadioGroup.OnSingleChoiceConfirmSelListener {
    //Construção
    public AfvRadioGroup() { this(AfvSys.getMainContext()); }

    public AfvRadioGroup(Context context) { super(context); init(); }

    public AfvRadioGroup(Context context, AttributeSet attrs) { super(context, attrs); init(); }

    public AfvRadioGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    //Interfaces da Superclasse
    @Override
    public void onConfirm(RadioGroup ctrl, int id, Object value) {
        // With no client listener set, confirms are ignored.
        if(_singleChoiceConfirmSelListener != null)
            _singleChoiceConfirmSelListener.onConfirm(this, id, value);
    }
    @Override
    public void setOnConfirmSelChoiceListener(OnSingleChoiceConfirmSelListener onClickListener) {
        _singleChoiceConfirmSelListener = onClickListener;
    }
    //Atributos
    private OnSingleChoiceConfirmSelListener _singleChoiceConfirmSelListener;
    //Diversos
    private void init() {
        // Must run in every constructor so that forwarding works however the group was built.
        super.setOnConfirmSelChoiceListener(this);
    }
}
