// Stand-in for the base library com.p.libs (ui package) written for this project from its calls;
// not the original.
package com.p.libs.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * RadioGroup that reports each checked button with its view id and value (its tag, or else its
 * text).
 */
public class RadioGroup extends android.widget.RadioGroup {
	/** The confirmed choice. */
	public interface OnSingleChoiceConfirmSelListener {
		void onConfirm(RadioGroup ctrl, int id, Object value);
	}

	private OnSingleChoiceConfirmSelListener _confirmListener;

	public RadioGroup(Context context) {
		super(context);
		listenToChecks();
	}

	public RadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		listenToChecks();
	}

	/** The framework RadioGroup has no style argument; defStyle is not used. */
	public RadioGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		listenToChecks();
	}

	public void setOnConfirmSelChoiceListener(OnSingleChoiceConfirmSelListener l) {
		_confirmListener = l;
	}

	private void listenToChecks() {
		super.setOnCheckedChangeListener(new android.widget.RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(android.widget.RadioGroup group, int checkedId) {
				// -1 is a cleared check, not a choice.
				if(checkedId == View.NO_ID || _confirmListener == null) return;
				View v = findViewById(checkedId);
				Object value = null;
				if(v != null)
					value = v.getTag() != null ? v.getTag() : (v instanceof TextView ? ((TextView) v).getText().toString() : null);
				_confirmListener.onConfirm(RadioGroup.this, checkedId, value);
			}
		});
	}
}
