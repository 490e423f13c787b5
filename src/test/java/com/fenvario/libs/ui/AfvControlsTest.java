/*
 * Exercises the library's views inside a plain test screen. List views fill and notify, and the
 * selection controls call their listeners with themselves as sender. The edit text and scroll view
 * should behave as their Android bases. The wait cursor shows a dialog from a worker thread and
 * closes it. Each test passes the splash and builds a TestScreen first, because several controls
 * are built without a context.
 */
package com.fenvario.libs.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.sqlite.SQLiteCursor;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.fenvario.libs.AfvCursor;
import com.fenvario.libs.AfvDta;
import com.fenvario.libs.AfvSys;
import com.fenvario.libs.test.Looping;
import com.fenvario.libs.test.TestScreen;
import com.fenvario.libs.test.TestSplash;
import com.fenvario.libs.test.Views;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AfvControlsTest {

	@Test
	public void listsShowTheirRowsAndUnwrapDatabaseCursors() {
		TestSplash.pass();
		TestScreen screen = Robolectric.buildActivity(TestScreen.class).setup().get();
		AfvListView list = new AfvListView(screen);
		screen.setContentView(list);
		// insertValue returns the new row's index, which is used below to fill that row's second
		// column.
		list.insertValue("Ana");
		list.setItemValue(0, 1, "SP");
		list.setItemValue(list.insertValue("Bia"), 1, "RJ");
		final Object[] notified = new Object[1];
		// The fill listener is called with the list itself once the looper is played. The shown
		// text lists rows in order, each row's columns left to right.
		list.fillGrid(sender -> notified[0] = sender);
		Looping.idle();
		assertSame(list, notified[0]);
		assertEquals("Ana\nSP\nBia\nRJ\n", Views.text(list));

		AfvSys.openDatabase("listas.db");
		// toSQLiteCursor is expected to return the very SQLiteCursor inside the AfvCursor, not a
		// copy, so the cursor is closed only once.
		AfvCursor cr = AfvDta.sqlExec("select 1");
		AfvListView2 list2 = new AfvListView2(screen);
		SQLiteCursor sql = list2.toSQLiteCursor(cr);
		assertTrue(sql != null && sql == cr.getCursor());
		cr.close();
	}

	@Test
	public void controlsHandTheChoiceToTheAppWithThemselvesAsSender() throws Exception {
		TestSplash.pass();
		TestScreen screen = Robolectric.buildActivity(TestScreen.class).setup().get();
		final Object[] got = new Object[3];
		AfvSpinner spinner = new AfvSpinner();
		// Labels are paired with ids: selecting index 1 gives id 2.
		spinner.putLabel("Ana", 1);
		spinner.putLabel("Bia", 2);
		spinner.setOnSelChangedListener((ctrl, selIndex) -> { got[0] = ctrl; got[1] = selIndex; });
		AfvRadioGroup radios = new AfvRadioGroup();
		radios.setOnConfirmSelChoiceListener((ctrl, id, value) -> { got[0] = ctrl; got[1] = id; got[2] = value; });
		RadioButton prazo = new RadioButton(screen);
		prazo.setText("Prazo");
		// The first radio button has no text, so clicking the second one reports its own id and
		// its text "Prazo".
		radios.addView(new RadioButton(screen));
		radios.addView(prazo);
		AfvCheckGroup checks = new AfvCheckGroup();
		checks.setOnConfirmSelChoiceListener((ctrl, sels, ids) -> { got[0] = ctrl; got[1] = sels; got[2] = ids; });
		CheckBox seguro = new CheckBox(screen);
		seguro.setTag("SEG");
		// The first box stays unticked, so ticking the second one reports index 1 and its tag.
		checks.addView(new CheckBox(screen));
		checks.addView(seguro);
		AfvDatePicker date = new AfvDatePicker();
		date.setOnDateChangedListener((picker, cal) -> { got[0] = picker; got[1] = cal; });
		LinearLayout root = new LinearLayout(screen);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(spinner);
		root.addView(radios);
		root.addView(checks);
		root.addView(date);
		screen.setContentView(root);
		// Played so layout and any posted setup run before the controls are touched.
		Looping.idle();

		// The spinner's callback runs only after the looper is played. The radio and check
		// listeners are checked right after the click, with no looper play.
		spinner.setSel(1);
		Looping.idle();
		assertSame(spinner, got[0]);
		assertEquals(1, got[1]);
		assertEquals(2, spinner.getSelId());

		prazo.performClick();
		assertSame(radios, got[0]);
		assertEquals(prazo.getId(), got[1]);
		assertEquals("Prazo", got[2]);

		seguro.performClick();
		assertSame(checks, got[0]);
		assertArrayEquals(new int[] { 1 }, (int[]) got[1]);
		assertArrayEquals(new Object[] { "SEG" }, (Object[]) got[2]);

		// Calendar months count from zero, so MARCH reads back as 2 and the expected text is
		// "2024-2-5".
		date.updateDate(2024, Calendar.MARCH, 5);
		assertSame(date, got[0]);
		Calendar cal = (Calendar) got[1];
		assertEquals("2024-2-5", cal.get(Calendar.YEAR) + "-" + cal.get(Calendar.MONTH) + "-" + cal.get(Calendar.DAY_OF_MONTH));
	}

	@Test
	public void editTextScrollViewAndWaitCursorWorkAsTheirBases() throws Exception {
		TestSplash.pass();
		TestScreen screen = Robolectric.buildActivity(TestScreen.class).setup().get();
		AfvScrollView scroll = new AfvScrollView(screen, null);
		LinearLayout rows = new LinearLayout(screen);
		rows.setOrientation(LinearLayout.VERTICAL);
		AfvEditText last = null;
		// Five rows 300 px tall (-1 is MATCH_PARENT) inside a 200 px scroll view give content
		// taller than the view, so it can scroll.
		for (int i = 0; i < 5; i++) {
			last = new AfvEditText();
			rows.addView(last, new LinearLayout.LayoutParams(-1, 300));
		}
		scroll.addView(rows);
		screen.setContentView(scroll, new LinearLayout.LayoutParams(-1, 200));
		Looping.idle();
		last.setText("12");
		assertEquals("12", last.getText().toString());

		scroll.scrollTo(0, 100);
		assertEquals(100, scroll.getScrollY());
		// Focusing the last row must not move the scroll position, which stays at 100 until
		// scrollBy adds 50.
		last.requestFocus();
		Looping.idle();
		assertTrue(last.hasFocus());
		assertEquals(100, scroll.getScrollY());
		scroll.scrollBy(0, 50);
		assertEquals(150, scroll.getScrollY());

		final CountDownLatch taskDone = new CountDownLatch(1);
		// The worker opens the wait cursor and holds it until the latch is released, then ends it.
		// The dialog itself appears through the main looper, which Looping.await plays.
		Thread worker = new Thread(() -> {
			AfvWaitCursor.begin("Descompactando...");
			try {
				taskDone.await();
			}
			catch (InterruptedException e) {
				return;
			}
			AfvWaitCursor.end(true);
		});
		worker.start();
		Looping.await(() -> ShadowDialog.getLatestDialog() != null);
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		// Views.text ends each text with a line break, so the check includes one.
		assertTrue(Views.text(wait).contains("Descompactando...\n"));
		taskDone.countDown();
		// The join is bounded. The looper is played afterwards so the dialog's dismissal runs on
		// the main thread.
		worker.join(30000);
		Looping.idle();
		assertFalse(wait.isShowing());
	}
}
