package com.fenvario.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvario.libs.test.TestSplash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class AfvUtilDataTest {

	@Test
	public void dropAllTablesEmptiesTheAppDatabase() {
		TestSplash.pass();
		AfvSys.openDatabase("limpar.db");
		AfvDta.sqlRun("CREATE TABLE T_A (X INTEGER PRIMARY KEY AUTOINCREMENT)");
		AfvDta.sqlRun("INSERT INTO T_A DEFAULT VALUES");
		AfvDta.sqlRun("CREATE TABLE T_B (Y TEXT)");
		AfvDta.sqlRun("CREATE TABLE T_C (Z TEXT)");
		AfvUtil.dropAllTables();
		assertEquals(0, AfvDta.sqlGetInt("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name LIKE 'T\\_%' ESCAPE '\\'", -1));
	}

	@Test
	public void helpersConvertCheckAndEncode() throws Exception {
		TestSplash.pass();
		Calendar hoje = Calendar.getInstance();
		int base = hoje.get(Calendar.DAY_OF_MONTH) + hoje.get(Calendar.MONTH) + 1;
		assertEquals(String.valueOf((base + 15) * hoje.get(Calendar.YEAR)), AfvUtil.getSenhaDoDia(15));
		assertEquals(String.valueOf(base * hoje.get(Calendar.YEAR)), AfvUtil.getSenhaDoDia(-1));

		GregorianCalendar cal = new GregorianCalendar(2024, Calendar.MARCH, 5, 10, 20, 30);
		assertEquals(cal.getTime(), AfvUtil.strToDate("2024-03-05 10:20:30"));
		assertNull(AfvUtil.strToDate("05/03/2024"));
		assertEquals(cal.getTimeInMillis(), AfvUtil.convertSqlDateTimeToLong("2024-03-05 10:20:30"));
		assertEquals(0L, AfvUtil.convertSqlDateTimeToLong("  "));
		assertEquals(cal.getTimeInMillis(), AfvUtil.convertSqlDateTimeToCalendar("2024-03-05 10:20:30").getTimeInMillis());
		assertEquals(0L, AfvUtil.convertSqlDateTimeToCalendar(null).getTimeInMillis());

		// parseInt: empty 0, decimals cut, bad text -1; parseDouble: comma decimal, bad text NaN.
		assertEquals(0, AfvUtil.parseInt(null));
		assertEquals(12, AfvUtil.parseInt("12,9"));
		assertEquals(-1, AfvUtil.parseInt("doze"));
		assertEquals(1.5, AfvUtil.parseDouble(" 1,5 "), 0);
		assertEquals(0.0, AfvUtil.parseDouble(","), 0);
		assertTrue(Double.isNaN(AfvUtil.parseDouble("1,5x")));

		assertEquals("T2zh", AfvUtil.encodeToBase64("Ol\u00e1").trim());
		assertEquals("Ol\u00e1", AfvUtil.decodeFromBase64("T2zh"));

		File envia = new File(AfvSys.getDirEnvia());
		File ped = new File(envia, "PED_001.txt");
		assertTrue(ped.createNewFile());
		assertTrue(AfvUtil.fileExistsEx(ped.getPath()));
		assertTrue(AfvUtil.fileExistsEx(envia.getPath() + "/ped_.*\\.TXT"));
		assertFalse(AfvUtil.fileExistsEx(envia.getPath() + "/NF_.*"));

		AfvUtil.Estados[] ufs = AfvUtil.getEstados();
		assertEquals(27, ufs.length);
		assertEquals("AC", ufs[0].getSigla());
		ufs[0] = null;
		assertEquals("Acre - AC", AfvUtil.getEstados()[0].getDescricao());
	}
}
