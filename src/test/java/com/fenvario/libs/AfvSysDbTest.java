/*
 * Exercises the system database AfvSysDb, whose file lies under Acacia/<package>/sys on the card.
 * It checks its four tables, a control file in app private storage, and its helpers for vendors,
 * the last vendor, print profiles and cleanup dates. It also checks the communication log that
 * AfvCommActivity.validarComunicao judges. All steps run in order on one database, so later checks
 * depend on earlier writes.
 */
package com.fenvario.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvario.libs.AfvSysDb.PerfilImpressao;
import com.fenvario.libs.AfvSysDb.Vendedor;
import com.fenvario.libs.test.TestApp;
import com.fenvario.libs.test.TestSplash;
import com.fenvario.libs.ui.AfvCommActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class AfvSysDbTest {

	@Test
	public void systemDatabaseKeepsVendorsPrintersAndDates() throws Exception {
		TestSplash.pass();
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		AfvSysDb db = AfvSysDb.getInstance();
		assertTrue(new File(TestApp.card(), "Acacia/" + pkg + "/sys/sysdb.db").isFile());
		// Each of the four tables must appear once in sqlite_master.
		for (String t : new String[] { "T$_SYSPARAMS", "T$_VENDEDOR", "T$_IMPRESSORA", "T$_AFVDROID_LOGCOMUNICACAO" })
			assertEquals(t, 1, db.sqlGetInt("SELECT COUNT(*) FROM sqlite_master WHERE name = ?", new String[] { t }, 0));
		File control = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "sys/controle_sysdb.bin");
		DataInputStream in = new DataInputStream(new FileInputStream(control));
		// DataInputStream reads a big-endian int from the start of the control file, and the test
		// expects 4 there.
		assertEquals(4, in.readInt());
		in.close();

		// Adding a code again replaces its row; the list is sorted by name.
		assertTrue(db.addVendedor("7", "Zeca"));
		assertTrue(db.addVendedor("3", "Bia"));
		assertTrue(db.addVendedor("7", "Ana"));
		Vendedor[] v = db.getVendedores();
		assertEquals(2, v.length);
		// Sorted by name, Ana (code 7, after her row replaced Zeca) comes before Bia (code 3), so
		// index 0 holds code 7.
		assertEquals("7", v[0].getCodigo());
		assertEquals("Bia", v[1].getNome());
		assertEquals("Ana", db.getNomeVendedor("7"));
		assertTrue(db.remVendedor("3"));
		assertEquals(1, db.getVendedores().length);
		// No last vendor is stored until setUltimoVendedor is called.
		assertNull(db.getUltimoVendedor());
		assertTrue(db.setUltimoVendedor("7"));
		assertEquals("7", db.getUltimoVendedor());

		// With no profile chosen yet, the code is an empty string, not null.
		assertEquals("", db.getCodigoPerfilImpressao());
		// The two booleans are read back below as beep at start and beep at end.
		String cod = db.addPerfilImpressao("Balcao", "MP-4200", "00:11:22:33:44:55", PerfilImpressao.TIPO_PERFIL_DPP250, true, false);
		assertFalse(cod.isEmpty());
		PerfilImpressao[] perfis = db.getPerfisImpressao();
		assertEquals(1, perfis.length);
		assertEquals("Balcao", perfis[0].getDescricao());
		assertEquals(PerfilImpressao.TIPO_PERFIL_DPP250, perfis[0].getTipoPerfil());
		assertTrue(perfis[0].isBeepInicio() && !perfis[0].isBeepFim());
		assertTrue(db.setCodigoPerfilImpressao(cod));
		assertEquals(cod, db.getCodigoPerfilImpressao());
		assertEquals("MP-4200", db.getPerfilImpressao().getNomeImpressora());

		assertTrue(db.setUltimaDataLimpezaLog(new GregorianCalendar(2024, Calendar.MARCH, 5, 14, 0)));
		// Only the day of the log cleanup is kept, so a 14:00 time reads back as midnight of the
		// same day. The database cleanup date below keeps its full time to the second.
		assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 5), db.getUltimaDataLimpezaLog());
		Calendar limpeza = new GregorianCalendar(2024, Calendar.APRIL, 9, 10, 20, 30);
		assertTrue(db.setUltimaDataLimpezaBancoDeDados(limpeza));
		assertEquals(limpeza.getTime(), db.getUltimaDataLimpezaBancoDeDados());

		// Never communicated: the stored date is the epoch, an earlier day.
		assertEquals(0, AfvCommActivity.validarComunicao());
		// After setComCfg the check returns 1, and the two updates then move the logged date one
		// day back and one day forward.
		assertTrue(AfvUtil.setComCfg());
		assertEquals(1, AfvCommActivity.validarComunicao());
		db.sqlRun("UPDATE T$_AFVDROID_LOGCOMUNICACAO SET DATE = DATETIME('now', 'localtime', '-1 day')");
		assertEquals(0, AfvCommActivity.validarComunicao());
		db.sqlRun("UPDATE T$_AFVDROID_LOGCOMUNICACAO SET DATE = DATETIME('now', 'localtime', '+1 day')");
		// A date one day back gives 0 again and a date one day ahead gives -1, so the result
		// separates an earlier day, the same day and a later day.
		assertEquals(-1, AfvCommActivity.validarComunicao());
	}
}
