/*
 * Tests AfvDta against databases opened by AfvSys.openDatabase. The first test covers statements,
 * inserts and updates, cursors with bound arguments, and single-value getters with their defaults.
 * It then covers transactions, closing and restarting the engine, and a database kept in the app's
 * own folder. The second test checks which database and log files exportDataBase puts in its zip.
 */
package com.fenvario.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.fenvario.libs.test.TestApp;
import com.fenvario.libs.test.TestSplash;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class AfvDtaTest {

	@Test
	public void appDatabaseRunsQueriesRowsAndTransactions() {
		TestSplash.pass();
		AfvSys.openDatabase("x.db");
		// By default the database file goes under the card's Acacia/sys folder.
		assertTrue(new File(TestApp.card(), "Acacia/sys/x.db").isFile());
		assertTrue(AfvDta.isConnected());

		assertTrue(AfvDta.sqlRun("CREATE TABLE T_ITEM (CODIGO INTEGER PRIMARY KEY, NOME TEXT, PRECO REAL)"));
		assertTrue(AfvDta.sqlRunWithTransact("INSERT INTO T_ITEM VALUES (1, 'Caneta', 2.5)"));
		ContentValues cv = new ContentValues();
		cv.put("CODIGO", 2);
		cv.put("NOME", "Lapis");
		cv.put("PRECO", 1.25);
		assertTrue(AfvDta.insert("T_ITEM", cv));
		// The same CODIGO 2 again breaks the primary key, so insert gives false instead of
		// throwing.
		assertFalse(AfvDta.insert("T_ITEM", cv));
		cv.clear();
		cv.put("PRECO", 3.0);
		assertEquals(1, AfvDta.update("T_ITEM", cv, "CODIGO = 1"));
		// A failing update returns -1, unlike the 0 that would mean no rows matched.
		assertEquals(-1, AfvDta.update("T_NADA", cv, "CODIGO = 1"));

		// PRECO > 1 matches both rows (3.0 after the update, and 1.25), so the first row by CODIGO
		// is Caneta and the count is 2.
		AfvCursor cr = AfvDta.sqlExec("SELECT NOME FROM T_ITEM WHERE PRECO > ? ORDER BY CODIGO", new String[] { "1" });
		assertTrue(cr.moveToFirst());
		assertEquals("Caneta", cr.getString("NOME"));
		assertEquals(2, cr.getCount());
		cr.close();
		cr = AfvDta.sqlExec2("SELECT COUNT(*) FROM T_ITEM WHERE NOME = ?", new String[] { "Lapis" });
		assertTrue(cr.moveToFirst());
		assertEquals(1, cr.getInt(0));
		cr.close();

		assertEquals("Lapis", AfvDta.sqlGet("SELECT NOME FROM T_ITEM WHERE CODIGO = ?", new String[] { "2" }));
		assertEquals(3.0, AfvDta.sqlGetDouble("SELECT PRECO FROM T_ITEM WHERE CODIGO = 1"), 0);
		assertEquals(2, AfvDta.sqlGetInt("SELECT COUNT(*) FROM T_ITEM"));
		// No row, or a query that fails, gives the default; a query that fails gives no cursor.
		assertEquals("nenhum", AfvDta.sqlGet("SELECT NOME FROM T_ITEM WHERE CODIGO = 9", "nenhum"));
		// The second argument is the default returned when the query fails or finds no row.
		assertEquals(-7, AfvDta.sqlGetInt("SELECT X FROM T_NADA", -7));
		assertNull(AfvDta.sqlExec("SELECT X FROM T_NADA"));
		assertNull(AfvDta.sqlExec2("SELECT X FROM T_NADA"));
		assertEquals(-1.5, AfvDta.sqlGetDouble("SELECT PRECO FROM T_ITEM WHERE CODIGO = 9", -1.5), 0);
		assertFalse(AfvDta.sqlRunWithTransact("INSERT INTO T_NADA VALUES (1)"));

		// A transaction ended without success rolls back; one marked successful commits.
		assertTrue(AfvDta.beginTransact());
		assertTrue(AfvDta.inTransact());
		// An empty where clause deletes every row; both rows go, then come back when the
		// transaction ends unmarked.
		assertEquals(2, AfvDta.delete("T_ITEM", "", null));
		assertTrue(AfvDta.endTransact());
		assertEquals(2, AfvDta.sqlGetInt("SELECT COUNT(*) FROM T_ITEM"));
		assertTrue(AfvDta.beginTransact());
		assertEquals(1, AfvDta.delete("T_ITEM", "CODIGO = ?", new String[] { "1" }));
		// With the success mark, only row 1 is deleted for good and Lapis remains.
		assertTrue(AfvDta.setTransactSucess());
		assertTrue(AfvDta.endTransact());
		assertFalse(AfvDta.inTransact());

		AfvDta.closeDatabaseEngine();
		assertFalse(AfvDta.isConnected());
		// With the engine closed, statements fail and return false.
		assertFalse(AfvDta.sqlRun("DELETE FROM T_ITEM"));
		// Reopening the same file brings back the committed state, with only Lapis left.
		AfvDta.restartDatabaseEngine(RuntimeEnvironment.getApplication(), AfvSys.getDbName());
		assertTrue(AfvDta.isConnected());
		assertEquals("Lapis", AfvDta.sqlGet("SELECT NOME FROM T_ITEM"));

		// Without externalDb the bare name goes to the app's database folder.
		AfvSys.openDatabase("y.db", false);
		assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("y.db").isFile());
		// The fresh y.db has no T_ITEM: the count is 0, not the -1 default, so the query did run
		// on it.
		assertEquals(0, AfvDta.sqlGetInt("SELECT COUNT(*) FROM sqlite_master WHERE name = 'T_ITEM'", -1));
	}

	@Test
	public void exportZipsTheDatabasesAndTheLogs() throws Exception {
		TestSplash.pass();
		AfvSys.openDatabase("vendas.db");
		AfvDta.sqlRun("CREATE TABLE IF NOT EXISTS T_PED (NUM INTEGER)");
		File sys = new File(AfvSys.getDirDb());
		// A non-database file in the sys folder must stay out of the backup.
		FileUtils.writeStringToFile(new File(sys, "notas.txt"), "fora", "UTF-8");
		File logs = new File(AfvSys.getDirLogs());
		FileUtils.writeStringToFile(new File(logs, "envio.log"), "linha", "UTF-8");
		FileUtils.writeStringToFile(new File(logs, "antigo.zip"), "zip", "UTF-8");
		// Of the log-folder files, .log and .zip files are expected in the zip, but this .txt is
		// not.
		FileUtils.writeStringToFile(new File(logs, "leia.txt"), "fora", "UTF-8");

		// With null, the zip goes to the send folder as BKP_DB.zip, and no BKP_DB working folder
		// is left in the sys folder.
		assertTrue(AfvDta.exportDataBase(null));
		File zip = new File(AfvSys.getDirEnvia(), "BKP_DB.zip");
		List<String> names = entries(zip);
		assertTrue(names.toString(), names.containsAll(java.util.Arrays.asList("antigo.zip", "envio.log", "vendas.db")));
		assertFalse(names.contains("notas.txt") || names.contains("leia.txt"));
		assertFalse(new File(sys, "BKP_DB").exists());

		File dest = new File(TestApp.card(), "copia");
		dest.mkdirs();
		// Explicit target folder, logs parent folder and zip name.
		assertTrue(AfvDta.exportDataBase(dest.getPath(), logs.getParent(), "DB_01.zip"));
		assertTrue(entries(new File(dest, "DB_01.zip")).contains("vendas.db"));
	}

	/**
	 * Lists the entry names of a zip file in stored order.
	 */
	private static List<String> entries(File zip) throws Exception {
		List<String> names = new ArrayList<>();
		ZipFile zf = new ZipFile(zip);
		for (ZipEntry e : java.util.Collections.list(zf.entries()))
			names.add(e.getName());
		zf.close();
		return names;
	}
}
