// Stand-in for the base library com.p.libs (ui package) written for this project from its calls;
// not the original.
package com.p.libs.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Group of check boxes (its CompoundButton children). Each check change reports the positions of
 * the checked boxes among them, with their ids (each box's tag, or else its view id).
 */
public class CheckGroup extends LinearLayout {
	/** The selected positions and their ids. */
	public interface OnMultiChoiceConfirmSelListener {
		void onConfirm(CheckGroup ctrl, int[] sels, Object[] ids);
	}

	private OnMultiChoiceConfirmSelListener _confirmListener;
	private final CompoundButton.OnCheckedChangeListener _childListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			fireConfirm();
		}
	};

	public CheckGroup(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public CheckGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CheckGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnConfirmSelChoiceListener(OnMultiChoiceConfirmSelListener l) {
		_confirmListener = l;
	}

	/** Every addView variant, and inflation, ends here. */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		if(child instanceof CompoundButton)
			((CompoundButton) child).setOnCheckedChangeListener(_childListener);
	}

	private void fireConfirm() {
		if(_confirmListener == null) return;
		ArrayList<Integer> sels = new ArrayList<Integer>();
		ArrayList<Object> ids = new ArrayList<Object>();
		int pos = 0;
		for(int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			if(!(v instanceof CompoundButton)) continue;
			if(((CompoundButton) v).isChecked()) {
				sels.add(pos);
				ids.add(v.getTag() != null ? v.getTag() : Integer.valueOf(v.getId()));
			}
			pos++;
		}
		int[] arrSels = new int[sels.size()];
		for(int i = 0; i < arrSels.length; i++)
			arrSels[i] = sels.get(i);
		_confirmListener.onConfirm(this, arrSels, ids.toArray());
	}
}
