/*
 * Runs a list of table imports on a worker thread while a separate looper thread shows a modal
 * progress dialog with two bars: one counts tables done, the other tracks the table in progress.
 * The caller's thread blocks in doModalImportData until the worker finishes. The worker never
 * touches the dialog directly; it posts messages to the dialog thread's Handler, and that thread
 * applies them in the order they were sent. Dismissing the dialog quits that thread's looper,
 * which lets the worker's final join return. The dialog thread must be started, and its Handler
 * published, before any update is sent.
 */
package com.fenvario.libs.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.Window;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvario.libs.AfvSys;
import com.fenvario.libs.AfvTable;
import com.p.libs.FileSystem;
import com.p.libs.Util;

import java.util.ArrayList;

public class AfvImportDlg
{
	/**
	 * The panel is built in code, with no layout resource. The upper label and bar show the
	 * overall count and the lower pair show the current step; each label shows a percent of its
	 * own bar's maximum.
	 */
	static class ImportDlg extends Dialog
	{
		private static final String MASK_TOTAL = "Total dos processos: %d%%";
		private static final String MASK_CURRENT = "Processo atual: %d%%";

		private static final int TV_PARENT_TITLE_FONT_SZ = 20;
		private static final int TV_TITLE1_FONT_SZ = 17;
		private static final int TV_TITLE2_FONT_SZ = 17;

		private final TextView _tvParentTitle;
		private final TextView _tvTitle1;
		private final TextView _tvTitle2;
		
		private final ProgressBar _pbProgress1;
		private final ProgressBar _pbProgress2;
		
		/**
		 * These hold the maxima of the two bars, kept to compute the percent labels. A value of
		 * zero means no total has been set yet and makes the label read 0%.
		 */
		private int _iTotalProgress1;
		private int _iTotalProgress2;
		
		public ImportDlg()
		{
			super(AfvSys.getMainContext(), android.R.style.Theme_Panel);

			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// The dialog is not cancelable, so Back cannot close it; only a dismiss run on the
			// dialog thread ends it.
			setCancelable(false);

			AfvShapedLinearLayout llParent = new AfvShapedLinearLayout();
			llParent.setOrientation(LinearLayout.VERTICAL);
			llParent.setBackgroundColor(0xFFFFFFFF);

			TextView tvParentTitle = new TextView(getContext());
			TextView tvTitle1 = new TextView(getContext());
			TextView tvTitle2 = new TextView(getContext());

			ProgressBar pbProgress1 = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
			ProgressBar pbProgress2 = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);

			// Every row gets 80% of the display width, for example 864 px on a 1080 px display.
			int iW = (int) (Util.getDisplayWidth() * .8f);
			llParent.setLayoutParams(new LinearLayout.LayoutParams(iW, LinearLayout.LayoutParams.WRAP_CONTENT));

			tvParentTitle.setLayoutParams(new LinearLayout.LayoutParams(iW, LinearLayout.LayoutParams.WRAP_CONTENT));
			tvTitle1.setLayoutParams(new LinearLayout.LayoutParams(iW, LinearLayout.LayoutParams.WRAP_CONTENT));
			tvTitle2.setLayoutParams(new LinearLayout.LayoutParams(iW, LinearLayout.LayoutParams.WRAP_CONTENT));
			pbProgress1.setLayoutParams(new LinearLayout.LayoutParams(iW, LinearLayout.LayoutParams.WRAP_CONTENT));
			pbProgress2.setLayoutParams(new LinearLayout.LayoutParams(iW, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			LinearLayout.LayoutParams lpBar2 = (LinearLayout.LayoutParams) pbProgress2.getLayoutParams();
			lpBar2.bottomMargin = Util.dpToPx(7);
			
			// Sizes are given in dp, converted with Util.dpToPx, and applied as raw pixels.
			tvParentTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.dpToPx(TV_PARENT_TITLE_FONT_SZ));
			tvTitle1.setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.dpToPx(TV_TITLE1_FONT_SZ));
			tvTitle2.setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.dpToPx(TV_TITLE2_FONT_SZ));

			LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) tvTitle1.getLayoutParams();
			LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) tvTitle2.getLayoutParams();
			lp1.topMargin = Util.dpToPx(10);
			lp2.topMargin = Util.dpToPx(7);

			tvParentTitle.setText("Parado...");
			tvTitle1.setText(String.format(MASK_TOTAL, 0));
			tvTitle2.setText(String.format(MASK_CURRENT, 0));

			tvParentTitle.setTextColor(AfvSys.getColor(android.R.color.primary_text_light));
			tvTitle1.setTextColor(AfvSys.getColor(android.R.color.secondary_text_light));
			tvTitle2.setTextColor(AfvSys.getColor(android.R.color.secondary_text_light));
			
			llParent.addView(tvParentTitle, tvParentTitle.getLayoutParams());
			llParent.addView(tvTitle1, tvTitle1.getLayoutParams());
			llParent.addView(pbProgress1, pbProgress1.getLayoutParams());
			llParent.addView(tvTitle2, tvTitle2.getLayoutParams());
			llParent.addView(pbProgress2, pbProgress2.getLayoutParams());
			
			// The panel scales in from zero about its centre over 500 ms. The overshoot tension of
			// 2 makes it grow past full size before it settles.
			ScaleAnimation sa = new ScaleAnimation(0f, 1f, 0f, 1f, ScaleAnimation.RELATIVE_TO_PARENT, 0.5f,
					ScaleAnimation.RELATIVE_TO_PARENT, 0.5f);
			OvershootInterpolator ori = new OvershootInterpolator(2f);
			sa.setDuration(500);
			sa.setInterpolator(ori);

			llParent.setAnimation(sa);

			setContentView(llParent, llParent.getLayoutParams());
			
			_tvParentTitle = tvParentTitle;
			_tvTitle1 = tvTitle1;
			_tvTitle2 = tvTitle2;
			_pbProgress1 = pbProgress1;
			_pbProgress2 = pbProgress2;
			_iTotalProgress1 = 0;
			_iTotalProgress2 = 0;
		}
		
		/**
		 * The window is created without a title feature, so the title text goes into the in-panel
		 * heading instead.
		 */
		@Override
		public void setTitle(CharSequence title)
		{
			_tvParentTitle.setText(title);			
		}
		
		/**
		 * Starting a new overall count also zeroes the overall bar. It also resets the lower bar
		 * to a zero total, so both labels read 0%.
		 */
		public void setTotalProccessTotal(int total)
		{
			_pbProgress1.setMax(total);
			_iTotalProgress1 = total;
			
			setTotalProccessProgress(0);
			setCurrentProccessTotal(0);
			
			_tvTitle1.setText(String.format(MASK_TOTAL, 0));
		}
		
		/**
		 * This sets the lower bar's maximum and rewinds the bar to 0; the import callback calls it
		 * for each table.
		 */
		public void setCurrentProccessTotal(int total)
		{
			_pbProgress2.setMax(total);
			_iTotalProgress2 = total;
			
			setCurrentProccessProgress(0);
			
			_tvTitle2.setText(String.format(MASK_CURRENT, 0));
		}
		
		public void setTotalProccessProgress(int progress)
		{
			_pbProgress1.setProgress(progress);
			// The percent is an integer and rounds down: progress 3 of a total of 8 gives 300 / 8
			// = 37%.
			_tvTitle1.setText(String.format(MASK_TOTAL, (_iTotalProgress1 != 0) ? (progress * 100) / _iTotalProgress1 : 0));
		}
		
		public void setCurrentProccessProgress(int progress)
		{
			_pbProgress2.setProgress(progress);
			// The lower bar follows the same rule. With no total yet (zero), the label stays at 0%
			// instead of dividing by zero.
			_tvTitle2.setText(String.format(MASK_CURRENT, (_iTotalProgress2 != 0) ? (progress * 100) / _iTotalProgress2 : 0));
		}
	}

	/**
	 * This looper thread owns the ImportDlg, and every dialog call runs on it. Other threads reach
	 * the dialog only through the proxy methods below, which post messages to the thread's
	 * Handler.
	 */
	static class AfvThreadImportDlg extends Thread
	{
		/**
		 * These are message codes; the handler's switch needs only that they are distinct.
		 */
		private static final int MSG_SETTILE = 16;
		private static final int MSG_SETTOTAL1 = 21;
		private static final int MSG_SETTOTAL2 = 26;
		private static final int MSG_SETCURR1 = 31;
		private static final int MSG_SETCURR2 = 32;
		private static final int MSG_DISMISS = 37;

		/**
		 * This thread writes the field once its looper is ready, and start() polls it on the
		 * caller's thread; volatile makes the write visible there.
		 */
		private volatile Handler _hMessages;

		public AfvThreadImportDlg()
		{
			super();
			setName("AfvThreadImportDlg");
		}

		@Override
		public void run()
		{
			// The looper is prepared before the dialog and Handler are made, because a Handler
			// created with no looper argument binds to the current thread's looper.
			Looper.prepare();
			
			final ImportDlg dlg = new ImportDlg();

			_hMessages = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					String strTxt;
					int iTotal;
					
					// Numeric values arrive boxed in msg.obj and each case unboxes them. Messages
					// are handled one at a time, in the order they were sent.
					switch(msg.what)
					{
					case MSG_SETTILE:
						strTxt = (String) msg.obj;
						dlg.setTitle(strTxt);
						break;
						
					case MSG_SETTOTAL1:
						iTotal = (Integer) msg.obj;
						dlg.setTotalProccessTotal(iTotal);
						break;
						
					case MSG_SETTOTAL2:
						iTotal = (Integer) msg.obj;
						dlg.setCurrentProccessTotal(iTotal);
						break;
						
					case MSG_SETCURR1:
						iTotal = (Integer) msg.obj;
						dlg.setTotalProccessProgress(iTotal);
						break;
						
					case MSG_SETCURR2:
						iTotal = (Integer) msg.obj;
						dlg.setCurrentProccessProgress(iTotal);
						break;
						
					case MSG_DISMISS:
						dlg.dismiss();
						break;
					}

					super.handleMessage(msg);
				}
			};
			
			// Dismissal is the only exit. Quitting the looper ends Looper.loop below, so run
			// returns and any join on this thread completes.
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					Looper.myLooper().quit();
				}
			});

			dlg.show();

			// The thread blocks here, processing messages until the looper is quit.
			Looper.loop();

			super.run();
		}

		/**
		 * start() blocks the caller until the Handler exists, so the proxy methods called after it
		 * never find the Handler null. Each join(500) waits up to half a second before the field
		 * is checked again.
		 */
		@Override
		public synchronized void start()
		{
			setPriority(Thread.MAX_PRIORITY);

			super.start();

			while (_hMessages == null)
			{
				try { join(500); }
				catch(InterruptedException e) { e.printStackTrace(); }
			}
		}
		
		/**
		 * Each proxy method wraps its argument in a new Message, posts it and returns at once,
		 * without waiting for the dialog to change. All of them require that start() has already
		 * returned.
		 */
		public void setTitle(CharSequence title)
		{
			Message msg = new Message();
			msg.what = MSG_SETTILE;
			msg.obj = title;
			_hMessages.sendMessage(msg);
		}
		
		public void setTotalProccessTotal(int total)
		{
			Message msg = new Message();
			msg.what = MSG_SETTOTAL1;
			msg.obj = total;
			_hMessages.sendMessage(msg);
		}
		
		public void setCurrentProccessTotal(int total)
		{
			Message msg = new Message();
			msg.what = MSG_SETTOTAL2;
			msg.obj = total;
			_hMessages.sendMessage(msg);
		}
		
		public void setTotalProccessProgress(int progress)
		{
			Message msg = new Message();
			msg.what = MSG_SETCURR1;
			msg.obj = progress;
			_hMessages.sendMessage(msg);
		}
		
		public void setCurrentProccessProgress(int progress)
		{
			Message msg = new Message();
			msg.what = MSG_SETCURR2;
			msg.obj = progress;
			_hMessages.sendMessage(msg);
		}
		
		public void dismiss()
		{
			Message msg = new Message();
			msg.what = MSG_DISMISS;
			_hMessages.sendMessage(msg);
		}
	}

	/**
	 * The thread imports each table in list order and reports its progress through the dialog
	 * thread.
	 */
	static class AfvImportThread extends Thread
	{
		private final ArrayList<AfvTable> _arrTables;

		public AfvImportThread(ArrayList<AfvTable> tbls)
		{
			super();
			
			_arrTables = tbls;
			setName("AfvImportThread");
		}

		@Override
		public void run()
		{
			// start() returns only once the dialog thread can take messages, so the updates below
			// are not lost.
			final AfvThreadImportDlg thrdDialog = new AfvThreadImportDlg();
			thrdDialog.start();
			
			thrdDialog.setTotalProccessTotal(_arrTables.size());
			
			// One callback serves every table. Each table feeds its own step total and progress
			// into the lower bar, and setTotal resets that bar to 0.
			AfvTable.ImportCallback importCallback = new AfvTable.ImportCallback()
			{
				@Override
				public void setTotal(int total)
				{
					thrdDialog.setCurrentProccessTotal(total);
				}
				
				@Override
				public void setProgress(int progress)
				{
					thrdDialog.setCurrentProccessProgress(progress);
				}
			};

			for(int i = 0; i < _arrTables.size(); i++)
			{
				AfvTable table = _arrTables.get(i);
				
				thrdDialog.setTitle("Processando " + table.getName() + "...");
				// The callback is attached before the table's create and import steps run, so
				// their updates reach the lower bar.
				table.setImportCallback(importCallback);

				// A createTable failure is only logged; importData still runs for that table. An
				// importData failure is only logged too, and the next table follows.
				try { table.createTable(); }
				catch(Exception ex) { AfvSys.addLog(ex); }

				try { table.importData(); }
				catch(Exception ex) { AfvSys.addLog(ex); }
				
				// Counts the tables done: with 4 tables the last update is 4, shown as 100%, just
				// before dismissal.
				thrdDialog.setTotalProccessProgress(i + 1);
			}
			
			// The dismiss message is queued after all progress messages, so the dialog applies the
			// final counts before it closes.
			thrdDialog.dismiss();
			
			// join waits until the dialog thread's looper has quit and its run has ended.
			try { thrdDialog.join(); }
			catch(Exception ex) { AfvSys.addLog(ex); }
			
			super.run();
		}
	}
	
	/**
	 * This call blocks the calling thread until every table has been processed and the dialog has
	 * closed. Nothing happens when FileSystem.fileExists finds no match for the pattern in the
	 * data directory. An empty table list still shows the dialog and closes it at once.
	 */
	public static void doModalImportData(ArrayList<AfvTable> tbls)
	{
		if (FileSystem.fileExists(AfvSys.getDirDados(), ".*\\..*"))
		{
			AfvImportThread thrdImport = new AfvImportThread(tbls);
			thrdImport.start();

			try { thrdImport.join(); }
			catch(Exception ex) { AfvSys.addLog(ex); }
		}
	}

}
