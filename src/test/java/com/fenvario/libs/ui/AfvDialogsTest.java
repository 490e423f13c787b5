/*
 * Robolectric tests that show the library's dialogs over a set-up TestScreen activity and check
 * their windows, texts and results. Each test first calls TestSplash.pass and builds the screen,
 * then shows a dialog and runs the main looper with Looping.idle so that the show and any clicks
 * take effect. OrderDlg and FullDlg are small app-style subclasses whose loadControls sets the
 * content. answer and inputBox repeat one show, type and press cycle per case. inputBox runs the
 * blocking AfvInputBox.doModal on a worker thread and answers its dialog by posting to the
 * dialog's decor view.
 */
package com.fenvario.libs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvario.libs.AfvSysDb;
import com.fenvario.libs.test.Looping;
import com.fenvario.libs.test.TestScreen;
import com.fenvario.libs.test.TestSplash;
import com.fenvario.libs.test.Views;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Native graphics mode makes decor.draw render real pixels, which the password dialog's border
 * check reads back from a bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AfvDialogsTest {

	/** A dialog of the app, with an action bar, on a full (not floating) theme. */
	public static class OrderDlg extends AfvDialog {
		/**
		 * Set only by the cancel listener, so a true value shows that the home item went through
		 * cancel.
		 */
		boolean canceled;

		/**
		 * A full device-default light theme keeps the dialog from floating; the cancel listener is
		 * registered here, before any show, so the later home press is recorded.
		 */
		OrderDlg(AfvDialogParam params) {
			super(android.R.style.Theme_DeviceDefault_Light, params);
			setOnCancelListener(d -> canceled = true);
		}

		/**
		 * The content is one TextView, so the action bar's title is the only other text the window
		 * check below can find.
		 */
		@Override
		public void loadControls() {
			TextView tv = new TextView(getContext());
			tv.setText("Itens");
			setContentView(tv);
		}
	}

	/**
	 * Keeps its content view in a field so the test can reach the frame the full-screen dialog
	 * puts it in and measure its centring.
	 */
	public static class FullDlg extends AfvFullScreenDialog {
		TextView content;

		@Override
		public void loadControls() {
			content = new TextView(getContext());
			content.setText("Aguarde");
			setContentView(content);
		}
	}

	/**
	 * Checks the action bar built from the params (title, subtitle, home-as-up), then that the
	 * home item cancels and hides the dialog, then that a full-screen dialog's frame fills the
	 * decor view with the content centred.
	 */
	@Test
	public void dialogShowsItsTitleUpActsAsBackAndFullScreenCentresContent() {
		TestSplash.pass();
		Robolectric.buildActivity(TestScreen.class).setup();
		OrderDlg dlg = new OrderDlg(new AfvDialog.AfvDialogParam.Builder().addActionBarOnDialog()
				.setTitle("Pedidos").setSubTitle("Cliente 12").build());
		dlg.show();
		Looping.idle();
		assertEquals("Pedidos", dlg.getActionBar().getTitle());
		assertEquals("Cliente 12", dlg.getActionBar().getSubtitle());
		// DISPLAY_HOME_AS_UP is one bit of the display options, so it is masked out rather than
		// compared with the whole value.
		assertTrue((dlg.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		// The title must also be among the window's visible texts, not only stored in the action
		// bar.
		assertTrue(Views.text(dlg).contains("Pedidos\n"));

		// Sends the home (up) item as if chosen from the options panel; the dialog must treat it
		// like back, cancelling and closing.
		dlg.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
		Looping.idle();
		assertTrue(dlg.canceled);
		assertFalse(dlg.isShowing());

		FullDlg full = new FullDlg();
		full.show();
		Looping.idle();
		View frame = (View) full.content.getParent();
		View decor = full.getWindow().getDecorView();
		assertEquals(decor.getWidth(), frame.getWidth());
		assertEquals(decor.getHeight(), frame.getHeight());
		// Centres agree within 1 px because integer halves can differ by one: with a 101 px frame
		// and a 50 px content at left 26, 101 / 2 = 50 against 26 + 25 = 51.
		assertEquals(frame.getWidth() / 2, full.content.getLeft() + full.content.getWidth() / 2, 1);
		assertEquals(frame.getHeight() / 2, full.content.getTop() + full.content.getHeight() / 2, 1);
	}

	@Test
	public void dialogWithDefaultParamsHasNoTitleBar() {
		TestSplash.pass();
		Robolectric.buildActivity(TestScreen.class).setup();
		// An empty anonymous subclass uses the no-argument constructor's default params, whose
		// window must carry FEATURE_NO_TITLE.
		AfvDialog dlg = new AfvDialog() { };
		dlg.show();
		Looping.idle();
		assertTrue(dlg.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
	}

	@Test
	public void sellerDialogWithNoSellersGivesNoSellerOnOk() {
		TestSplash.pass();
		Robolectric.buildActivity(TestScreen.class).setup();
		// Starts non-null, so assertNull proves the callback ran and passed null, not that it was
		// never called.
		final Object[] chosen = { "none yet" };
		// With an empty seller array there is nothing to pick: Ok must report null and close the
		// dialog.
		AfvSelecionaVendedorDlg dlg = new AfvSelecionaVendedorDlg(new AfvSysDb.Vendedor[0], v -> chosen[0] = v);
		dlg.show();
		Looping.idle();
		Views.button(dlg.getWindow().getDecorView(), "Ok").performClick();
		Looping.idle();
		assertNull(chosen[0]);
		assertFalse(dlg.isShowing());
	}

	@Test
	public void passwordDialogTellsOkFailedOrCancelAndShowsItsBorder() {
		TestSplash.pass();
		Robolectric.buildActivity(TestScreen.class).setup();
		assertEquals(AfvPasswordDlg.RESULT_PASSWORD_OK, answer("b2", "Confirmar"));
		assertEquals(AfvPasswordDlg.RESULT_PASSWORD_FAILED, answer("B2", "Confirmar"));
		assertEquals(AfvPasswordDlg.RESULT_CANCEL, answer("b2", "Cancelar"));

		AfvPasswordDlg dlg = new AfvPasswordDlg("Senha:", "a1", "b2");
		dlg.show();
		Looping.idle();
		assertTrue(Views.text(dlg).startsWith("Senha:\n"));
		// The dialog's own root box is the first child of the content frame; its border is read
		// from a rendering of the whole decor view.
		View box = ((ViewGroup) dlg.findViewById(android.R.id.content)).getChildAt(0);
		View decor = dlg.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bmp));
		int[] at = new int[2];
		box.getLocationInWindow(at);
		// Samples the box's vertical middle, one pixel inside its left edge and at its last
		// column, where the two border colours must be found.
		int y = at[1] + box.getHeight() / 2;
		assertEquals(0xFFEFEFEF, bmp.getPixel(at[0] + 1, y));
		assertEquals(0xFF555555, bmp.getPixel(at[0] + box.getWidth() - 1, y));
	}

	@Test
	public void inputDialogsGiveTheTextOnOkAndNullOnCancel() throws Exception {
		TestSplash.pass();
		Robolectric.buildActivity(TestScreen.class).setup();
		AfvInputDlg dlg = new AfvInputDlg();
		// Password mode set before show makes the box's EditText mask its input.
		dlg.setEnablePassword(true);
		dlg.show();
		Looping.idle();
		EditText edt = Views.find(dlg.getWindow().getDecorView(), EditText.class, null);
		assertTrue(edt.getTransformationMethod() instanceof PasswordTransformationMethod);
		edt.setText("s3nha");
		// OK keeps the typed text, so getText returns it after the dialog has closed.
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Looping.idle();
		assertEquals("s3nha", dlg.getText());
		// The same instance is shown again, and Cancel must reset the result to null rather than
		// keep the earlier "s3nha".
		dlg.show();
		Looping.idle();
		dlg.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Looping.idle();
		assertNull(dlg.getText());

		// Through the blocking AfvInputBox: OK returns the typed text, Cancel returns null even
		// with text typed, and a null title skips the title check.
		assertEquals("Ana", inputBox("Nome", false, "Ana", "OK"));
		assertNull(inputBox(null, true, "x", "Cancel"));
	}

	/**
	 * Shows a fresh password dialog, types the password and presses the named button; the dialog
	 * must be closed before getPasswordResult is read.
	 */
	private static int answer(String password, String button) {
		AfvPasswordDlg dlg = new AfvPasswordDlg("Senha:", "a1", "b2");
		dlg.show();
		Looping.idle();
		Views.find(dlg.getWindow().getDecorView(), EditText.class, null).setText(password);
		Views.find(dlg.getWindow().getDecorView(), Button.class, button).performClick();
		Looping.idle();
		assertFalse(dlg.isShowing());
		return dlg.getPasswordResult();
	}

	/** Calls AfvInputBox.doModal on a worker, types into the box and presses button on its own thread. */
	private static String inputBox(final String title, final boolean isPassword, final String typed, final String button)
			throws InterruptedException {
		// The latest dialog before the call, so the loop below can tell the input box's dialog
		// apart from any shown earlier.
		final Dialog before = ShadowDialog.getLatestDialog();
		// Stays "(blocked)" until doModal returns; the assert below uses it to prove doModal is
		// still waiting while its dialog shows.
		final String[] result = { "(blocked)" };
		Thread worker = new Thread(() -> result[0] = AfvInputBox.doModal(title, "abc", isPassword));
		worker.start();
		Dialog dlg = null;
		// Polls every 100 ms for at most 300 rounds (30 s), stopping early once the worker ends or
		// the new dialog is showing.
		for (int i = 0; i < 300 && worker.isAlive() && (dlg == null || !dlg.isShowing()); i++) {
			Thread.sleep(100);
			dlg = ShadowDialog.getLatestDialog() != before ? ShadowDialog.getLatestDialog() : null;
		}
		// If the worker ended without showing a dialog, the message carries what doModal returned.
		assertTrue("no input box shown; doModal gave " + result[0], dlg != null && dlg.isShowing());
		assertEquals("(blocked)", result[0]);
		final View decor = dlg.getWindow().getDecorView();
		final AtomicBoolean checked = new AtomicBoolean();
		// Reading and typing are posted to the dialog's view queue, as view changes are made on
		// the UI thread while the worker sits blocked in doModal.
		decor.post(() -> {
			EditText edt = Views.find(decor, EditText.class, null);
			// Checks the prefilled "abc", that masking matches isPassword, and that a non-null
			// title is shown; the AtomicBoolean carries the result from the posted task back to
			// this thread.
			checked.set("abc".equals(edt.getText().toString())
					&& (edt.getTransformationMethod() instanceof PasswordTransformationMethod) == isPassword
					&& (title == null || Views.text(decor).contains(title + "\n")));
			edt.setText(typed);
			Views.find(decor, Button.class, button).performClick();
		});
		// Waits up to 30 s for doModal to return after the press; result[0] then holds its value.
		worker.join(30000);
		assertTrue(checked.get());
		return result[0];
	}
}
