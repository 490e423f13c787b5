/*
 * Exercises leaving the system through AfvSys.sairDoSistema, after the splash gate is passed and a
 * database is opened. With a cause, the cause is shown in a dialog that ends dismissed. With or
 * without a cause, the database ends disconnected.
 */
package com.fenvario.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvario.libs.test.TestSplash;
import com.fenvario.libs.test.Views;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AfvLeaveTest {

	@Test
	public void leavingShowsTheCauseAndClosesTheDatabase() {
		TestSplash.pass();
		AfvSys.openDatabase("sair.db");
		assertTrue(AfvDta.isConnected());

		AfvSys.sairDoSistema("Sem comunica\u00e7\u00e3o");

		// The dialog text is the cause followed by a fixed closing line, each ended by a newline.
		assertEquals("Sem comunica\u00e7\u00e3o\nFinalizando sistema...\n", Views.text(ShadowDialog.getLatestDialog()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(AfvDta.isConnected());
	}

	@Test
	public void leavingWithoutACauseEndsBothOfItsThreads() throws Exception {
		TestSplash.pass();
		AfvSys.openDatabase("sair_sem_causa.db");

		AfvSys.sairDoSistema(null);

		assertFalse(AfvDta.isConnected());
		// Threads are matched by class name, so any nested class of AfvSys counts. Each one gets
		// up to 15 seconds to end and must then be dead.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().startsWith(AfvSys.class.getName() + "$")) {
				t.join(15000);
				assertFalse(t.isAlive());
			}
	}
}
