/*
 * Relays the check group's confirm event to a caller's listener, passing this wrapper as the
 * source. Each constructor registers the instance as the base class's own listener, and the
 * caller's listener sits in a separate field.
 */
package com.fenvario.libs.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.fenvario.libs.AfvSys;
import com.p.libs.ui.CheckGroup;

public class AfvCheckGroup extends CheckGroup implements CheckGroup.OnMultiChoiceConfirmSelListener{
	private OnMultiChoiceConfirmSelListener _multiChoiceConfirmSelListener;
	
	public AfvCheckGroup() {
		this(AfvSys.getMainContext());
	}
	public AfvCheckGroup(Context context,AttributeSet attrs) {
		super(context,attrs);
		init();
	}
	public AfvCheckGroup(Context context) {
		super(context);
		init();
	}
	public AfvCheckGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	@Override public void setOnConfirmSelChoiceListener(OnMultiChoiceConfirmSelListener listener) {
		this._multiChoiceConfirmSelListener = listener;
	}
	@Override public void onConfirm(CheckGroup ctrl,int[] sels,Object[] ids) {
		if (_multiChoiceConfirmSelListener != null){
			_multiChoiceConfirmSelListener.onConfirm(this,sels,ids);
		}
	}
	private void init(){
		// Goes to the base setter on purpose: calling the overridden one would only store this in
		// the field, and onConfirm would then call itself endlessly.
		super.setOnConfirmSelChoiceListener(this);	
	}
}
