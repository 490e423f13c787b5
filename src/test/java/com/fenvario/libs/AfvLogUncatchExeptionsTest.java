/*
 * Tests the uncaught-exception logger AfvLogUncatchExeptions. When it is made the default handler,
 * a crash on another thread writes uncatch.log in the given folder and shows a fatal-error dialog
 * naming that file. The log holds a header, both versions, the device model and the trace. The
 * crashing thread waits until the dialog is dismissed, and the crash then goes on to the handler
 * installed before. When the logger is not made the default, building it leaves the current
 * default handler untouched.
 */
package com.fenvario.libs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.fenvario.libs.test.Looping;
import com.fenvario.libs.test.TestSplash;
import com.fenvario.libs.test.Views;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AfvLogUncatchExeptionsTest {

	@Test
	public void anUncaughtExceptionIsLoggedAndShownAsFatal() throws Exception {
		TestSplash.pass();
		File dir = new File(Files.createTempDirectory("crash").toFile(), "logs");
		final Throwable[] passedOn = new Throwable[1];
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// The earlier default handler only records the throwable it receives, so the test can
		// check what the logger passes on without the crash ending the run.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn[0] = e);
		// The logs folder inside the fresh temp directory does not exist yet, and the test later
		// expects uncatch.log inside it. The argument true installs the logger as the default
		// handler, and it takes over the handler set just above.
		AfvLogUncatchExeptions handler = new AfvLogUncatchExeptions(RuntimeEnvironment.getApplication(), dir.getPath(), true);
		// These two values are written to the log as the AFV version and the development version,
		// as the checks below read them.
		handler.setVersaoApp("3.1", "77");
		try {
			Thread crashing = new Thread() {
				@Override
				public void run() {
					throw new IllegalStateException("pedido sem cliente");
				}
			};
			crashing.start();

			// The handler keeps the crashing thread until the dialog, on a thread of its own, is dismissed.
			Looping.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
			Dialog dlg = ShadowDialog.getLatestDialog();
			String log = new File(dir, "uncatch.log").getPath();
			String shownText = Views.text(dlg);
			// The dialog must name the full path of the log file and offer a Finalizar choice.
			assertTrue(shownText, shownText.startsWith("Erro Fatal\nO sistema parou inesperadamente.\n" + log
					+ " para mais informa\u00e7\u00f5es.\n") && shownText.contains("\nFinalizar\n"));
			// The thread is still alive while the dialog shows, because the handler has not yet
			// returned for it.
			assertTrue(crashing.isAlive());
			final Dialog shown = dlg;
			// Posting to the dialog's own view runs the dismissal on the looper that owns the
			// dialog, not on the test thread.
			dlg.getWindow().getDecorView().post(new Runnable() {
				@Override
				public void run() {
					shown.dismiss();
				}
			});
			// The handler gets up to 30 seconds to return and the thread to end once the dialog is
			// gone.
			crashing.join(30000);
			assertFalse(crashing.isAlive());
			// Dismissed without "Finalizar", the crash goes on to the handler that was there before.
			assertTrue(passedOn[0] instanceof IllegalStateException);

			String text = FileUtils.readFileToString(new File(log), StandardCharsets.UTF_8);
			assertTrue(text, text.startsWith("######## Erro Fatal ocorrido em "));
			assertTrue(text, text.contains("\nVers\u00e3o AFV         3.1\nVers\u00e3o Desenvolv   77\n"));
			assertTrue(text, text.contains("Modelo             " + android.os.Build.MODEL + "\n"));
			assertTrue(text, text.contains("java.lang.IllegalStateException: pedido sem cliente"));
		}
		finally {
			// Turns recording off and restores the earlier default handler, so later tests in the
			// same JVM do not go through this logger.
			handler.setRecordUncatchExceptions(false);
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
	}

	@Test
	public void aLoggerNotMadeTheDefaultLeavesTheDefaultHandlerInPlace() throws Exception {
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.UncaughtExceptionHandler other = (t, e) -> { };
		Thread.setDefaultUncaughtExceptionHandler(other);
		try {
			// With false, the logger is built without becoming the default handler.
			new AfvLogUncatchExeptions(RuntimeEnvironment.getApplication(), Files.createTempDirectory("crash").toString(), false);
			assertSame(other, Thread.getDefaultUncaughtExceptionHandler());
		}
		finally {
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
	}
}
