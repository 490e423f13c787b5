/*
 * Shows a text-entry dialog on its own looper thread and hands the entered text back to a caller
 * that blocks until the dialog closes. doModal starts the thread and polls its state once per
 * second. The thread builds the dialog, runs its looper until dismissal quits it, then copies the
 * dialog's text into a field that doModal returns. OK stores the field's contents before closing;
 * Cancel closes without storing anything, so the result is null. The shorter doModal overloads
 * fill in the default text, the password flag or the title.
 */
package com.fenvario.libs.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvario.libs.AfvSys;
import com.p.libs.Util;

public final class AfvInputBox
{
	/**
	 * The constructor assigns this view id, and the lookups in onCreate and in the OK handler use
	 * it.
	 */
	final static private int ID_EDITTEXT = 16;
	
	static class InputBoxThread extends Thread
	{
		Looper _looper = null;
		private String _strTitle = null;
		private String _strDefault = null;
		private boolean _bIsPassword = false;
		/**
		 * The dialog's result replaces this field after the looper ends; null there means Cancel
		 * was pressed.
		 */
		private String _strDlgText = "";

		public InputBoxThread(String txt, String defaultTxt, boolean isPassword)
		{
			_strTitle = txt;
			_strDefault = defaultTxt;
			_bIsPassword = isPassword;
		}

		public void setLooper(Looper lp) { _looper = lp; }

		public String getDlgTitle() { return _strTitle; }
		public String getDlgText() { return _strDlgText; }
		public String getDefaultText() { return _strDefault; }

		public boolean isPasswordInputBox() { return _bIsPassword; }

		@Override
		public void run()
		{
			Looper.prepare();

			// The thread's looper is stored so the dismiss listener can quit it.
			setLooper(Looper.myLooper());

			InputBoxDlg dlg = new InputBoxDlg(getDlgTitle(), getDefaultText(), isPasswordInputBox());
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					_looper.quit();
				}
			});

			dlg.show();

			Looper.loop();

			// This read happens only after loop returns, that is after the dialog has closed, so
			// it holds the final OK or Cancel result.
			_strDlgText = dlg.getText();
		}
	}

	static class InputBoxDlg extends Dialog
	{
		String _strText = null;

		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			// The content view was already set in the constructor, so the edit field is found
			// here.
			EditText edt = (EditText) findViewById(ID_EDITTEXT);

			if (edt != null)
				edt.performClick();

			super.onCreate(savedInstanceState);
		}

		/**
		 * Field initializers run before the constructor body, so both listeners exist by the time
		 * the buttons are wired below.
		 */
		private final View.OnClickListener _onBtOkClick = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				_strText = ((EditText) findViewById(ID_EDITTEXT)).getText().toString();
				// cancel() leads to dismissal, which fires the thread's dismiss listener and ends
				// its looper.
				cancel();
			}
		};

		private final View.OnClickListener _onBtCancelClick = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				cancel();
			}
		};

		public String getText()
		{
			return _strText;
		}

		public InputBoxDlg(String txt, String defaultTxt, boolean isPassword)
		{
			super(AfvSys.getMainContext());

			// Both sizes come from the display width. On a 1080 px display the width is 1080 - 216
			// = 864 and the height is 864 - 172 = 692. The height drops to 70% of the display
			// height if 692 is taller than the display.
			int iW = Util.getDisplayWidth();
			iW -= iW / 5;

			int iH = iW - (iW / 5);

			if (iH > Util.getDisplayHeight())
				iH = (int) (Util.getDisplayHeight() * .7f);

			LinearLayout layout = new LinearLayout(AfvSys.getMainContext());
			LinearLayout parent = new LinearLayout(AfvSys.getMainContext());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(iW, LinearLayout.LayoutParams.WRAP_CONTENT);

			layout.setLayoutParams(lp);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setPadding(5, 5, 5, 5);
			parent.setLayoutParams(lp);
			parent.setOrientation(LinearLayout.VERTICAL);

			// The edit field gets three quarters of that height: 692 - 173 = 519 px. Password
			// fields skip these layout params and stay one line high.
			iH -= (iH) / 4;

			EditText edt = new EditText(AfvSys.getMainContext());
			lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, iH);
			edt.setId(ID_EDITTEXT);
			edt.setGravity(Gravity.TOP);

			if (isPassword)
			{
				edt.setSingleLine();
				edt.setLines(1);
				edt.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
			else
				edt.setLayoutParams(lp);

			if (defaultTxt != null)
				edt.setText(defaultTxt);

			LinearLayout layoutButtons = new LinearLayout(AfvSys.getMainContext());
			lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			layoutButtons.setPadding(0, 5, 0, 0);
			layoutButtons.setLayoutParams(lp);

			Button btOk = new Button(AfvSys.getMainContext());
			btOk.setText("OK");
			btOk.setOnClickListener(_onBtOkClick);
			
			Button btCancel = new Button(AfvSys.getMainContext());
			btCancel.setText("Cancel");
			btCancel.setOnClickListener(_onBtCancelClick);

			layoutButtons.setBackgroundColor(getContext().getResources().getColor(android.R.color.darker_gray));
			layoutButtons.addView(btOk);
			layoutButtons.addView(btCancel);

			layout.addView(edt);
			parent.addView(layout);
			parent.addView(layoutButtons);

			setCancelable(false);

			// Window features must be requested before setContentView, so the title choice comes
			// first.
			if (txt == null)
				requestWindowFeature(Window.FEATURE_NO_TITLE);
			else setTitle(txt);

			setContentView(parent, parent.getLayoutParams());

			// With a title, the platform dialog layout nests the content two levels under a
			// LinearLayout whose first child is the title TextView; with no title there is none.
			ViewParent par = parent.getParent();

			// Match the title width to the dialog width
			if (txt != null) ((LinearLayout.LayoutParams) ((TextView) ((LinearLayout) par.getParent().getParent()).getChildAt(0))
					.getLayoutParams()).width = iW;

			edt.requestFocus();
		}

		@Override
		protected void onStart()
		{
			// This asks for the soft keyboard to be shown when the window takes focus.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			super.onStart();
		}
	}

	public static String doModal(String txt, String defaultTxt, boolean isPassword)
	{
		InputBoxThread thread = new InputBoxThread(txt, defaultTxt, isPassword);
		thread.setName("Thread_InputBox");
		thread.start();

		// doModal polls instead of joining, so the result can arrive up to a second after the
		// dialog closes.
		while (thread.getState() != Thread.State.TERMINATED)
		{
			try { Thread.sleep(1000); }
			catch(InterruptedException ex) { Log.e("INPUTBOX", ex.getMessage()); }
		}

		return thread.getDlgText();
	}

	public static String doModal(String txt, boolean isPassword)
	{
		// An empty default and a null one both leave the field empty.
		return doModal(txt, "", isPassword);
	}

	public static String doModal(String txt, String defaultTxt)
	{
		return doModal(txt, defaultTxt, false);
	}

	public static String doModal(String txt)
	{
		return doModal(txt, null, false);
	}
	
	public static String doModal()
	{
		// The cast selects the one-argument overload; a null title makes the dialog untitled.
		return doModal((String) null);
	}
}
