/*
 * Tests how start-up reacts to the stored date of the last communication. If the last
 * communication was a day ago, the start-up screen opens the communication screen first, with
 * validation requested, and goes on to the main screen only after an OK result. A date in the
 * future, or a cancelled communication, makes the screen finish without starting anything. Before
 * each start, lastCommunication rewrites the log date with an SQLite date modifier.
 */
package com.fenvario.libs.ui;

import static com.fenvario.libs.ui.StartupApp.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.fenvario.libs.AfvDta;
import com.fenvario.libs.AfvSysDb;
import com.fenvario.libs.AfvUtil;
import com.fenvario.libs.test.Looping;
import com.fenvario.libs.test.TestSplash;
import com.fenvario.libs.test.Views;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Names in order: the case that leaves after a refused communication (sairDoSistema(null)) runs
 * last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class AfvStartupCommTest {

	@Test
	public void afterADayWithoutCommunicationTheCommunicationScreenComesFirst() throws Exception {
		TestSplash.pass();
		// One day ago is old enough to require communication; the SQL becomes DATETIME('now',
		// 'localtime', '-1 day').
		lastCommunication("-1 day");

		StartupApp.Startup screen = StartupApp.start(AfvSystemStartupActivity.OPERATION.START).get();
		Intent comm = nextStarted(screen);
		assertEquals(StartupApp.Comm.class.getName(), comm.getComponent().getClassName());
		assertTrue(comm.getBooleanExtra(AfvCommActivity.KEY_VALIDAR_COMUNICACAO, false));
		// The five-second wait shows that the main screen is not started while the communication
		// result is pending.
		Looping.idle(5000);
		assertNull(shadowOf(screen).peekNextStartedActivity());

		// Simulates the communication screen returning OK; the main screen is expected to start
		// only after this result arrives.
		shadowOf(screen).receiveResult(comm, Activity.RESULT_OK, null);
		Intent main = nextStarted(screen);
		assertEquals(StartupApp.Main.class.getName(), main.getComponent().getClassName());
	}

	@Test
	public void leavesOnADateAfterTodayOrWhenTheCommunicationIsNotDone() throws Exception {
		TestSplash.pass();
		lastCommunication("+1 day");
		final StartupApp.Startup screen = StartupApp.start(AfvSystemStartupActivity.OPERATION.START).get();
		// The screen works on its own thread, so the test waits for it to finish instead of
		// asserting at once.
		Looping.await(screen::isFinishing);
		assertEquals("Data inv\u00e1lida. Imposs\u00edvel continuar!!!\nFinalizando sistema...\n",
				Views.text(ShadowDialog.getLatestDialog()));
		assertNull(shadowOf(screen).peekNextStartedActivity());

		lastCommunication("-1 day");
		StartupApp.Startup screen2 = StartupApp.start(AfvSystemStartupActivity.OPERATION.START).get();
		Intent comm = nextStarted(screen2);
		// The data connection is open while the communication is pending, and it must be closed
		// once the refusal makes the screen leave.
		assertTrue(AfvDta.isConnected());
		shadowOf(screen2).receiveResult(comm, Activity.RESULT_CANCELED, null);
		Looping.await(screen2::isFinishing);
		assertNull(shadowOf(screen2).peekNextStartedActivity());
		assertFalse(AfvDta.isConnected());
	}

	/** Sets the last communication, relative to now (SQLite modifier). */
	private static void lastCommunication(String modifier) {
		// Called before each update, so every start in a test sees the communication configuration
		// together with the new date.
		AfvUtil.setComCfg();
		// The modifier is spliced into the SQL text between quotes, so "+1 day" gives
		// DATETIME('now', 'localtime', '+1 day'); with no WHERE clause, every row of the log gets
		// the same date.
		AfvSysDb.getInstance().sqlRun("UPDATE T$_AFVDROID_LOGCOMUNICACAO SET DATE = DATETIME('now', 'localtime', '" + modifier + "')");
	}
}
