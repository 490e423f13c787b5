/*
 * Alert dialog with one text field: setters configure it before it is shown, and getText reads the
 * result after it closes, which holds text only when Ok was pressed.
 */
package com.fenvario.libs.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.fenvario.libs.AfvSys;

public class AfvInputDlg extends AlertDialog implements DialogInterface.OnClickListener
{
	private EditText _edtInput;
	private boolean _bIsPassword;
	private String _strText;
	private String _strDefault;
	
	public AfvInputDlg()
	{
		super(AfvSys.getMainContext());
	
		_bIsPassword = false;
		_strText = null;
		_strDefault = null;
		_edtInput = null;
	}

	/**
	 * This runs once, on the first show, so setDefaultText and setEnablePassword take effect only
	 * if called before then. The view and buttons are supplied before super.onCreate, which builds
	 * the alert layout from them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		LinearLayout ll = new LinearLayout(getContext());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		float fMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getContext().getResources().getDisplayMetrics());

		lp.setMargins((int)fMargin, 0, (int)fMargin, (int)fMargin);

		_edtInput = new EditText(getContext());
		_edtInput.setInputType(InputType.TYPE_CLASS_TEXT | (_bIsPassword ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0));
		_edtInput.setLines(1);
		_edtInput.setLayoutParams(lp);
		
		if (_strDefault != null)
			_edtInput.setText(_strDefault);

		ll.setOrientation(LinearLayout.VERTICAL);
		ll.addView(_edtInput);

		setView(ll);
		setButton("Ok", this);
		setButton2("Cancelar", this);

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart()
	{
		// The result is cleared on every show, so a value from an earlier session cannot be read
		// after a Cancel.
		_strText = null;
		super.onStart();
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		switch(which)
		{
		case BUTTON_POSITIVE:
			// Only the positive button stores text; the alert closes itself after either button.
			_strText = _edtInput.getText().toString();
			break;
			
		case BUTTON_NEGATIVE:
			break;
		}
	}

	public void setDefaultText(String defaultText)
	{
		_strDefault = defaultText;
	}
	
	public void setEnablePassword(boolean enable)
	{
		_bIsPassword = enable;
	}

	public String getText()
	{
		return _strText;
	}

}
