/*
 * Tests AfvTable on an app database. If createTable meets an existing table with a changed
 * definition, it rebuilds the table and keeps the rows' values in the columns that remain.
 * importData loads a full .TXT file and a numbered update file of pipe-separated fields into the
 * table, and deletes both files. Lines it cannot import are written to nao_importados in the temp
 * folder.
 */
package com.fenvario.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.fenvario.libs.test.TestSplash;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class AfvTableTest {

	/**
	 * Flattens a query result: columns are joined by |, each row ends with ;, and an SQL NULL
	 * prints as null.
	 */
	private static String rows(String sql) {
		StringBuilder sb = new StringBuilder();
		AfvCursor cr = AfvDta.sqlExec(sql);
		while (cr.moveToNext()) {
			for (int i = 0; i < cr.getColumnCount(); i++)
				sb.append(i == 0 ? "" : "|").append(cr.getString(i));
			sb.append(';');
		}
		cr.close();
		return sb.toString();
	}

	@Test
	public void upgradeRebuildsTheTableKeepingItsRows() throws Exception {
		TestSplash.pass();
		AfvSys.openDatabase("tabelas.db");
		new AfvTable("CREATE TABLE T_PROD (CODIGO INTEGER PRIMARY KEY, NOME VARCHAR(40) COLLATE NOCASE, OBS TEXT, PRECO NUMERIC)",
			"DELETE FROM T_PROD", "T_PROD.*").createTable();
		AfvDta.sqlRun("INSERT INTO T_PROD VALUES (1, 'Caneta', 'azul', 2.5), (2, 'Lapis', 'HB', 1)");

		// The new definition drops OBS and adds ESTOQUE, so the kept columns carry their values
		// and the new column is null.
		new AfvTable("CREATE TABLE T_PROD (CODIGO INTEGER PRIMARY KEY, NOME VARCHAR(40) COLLATE NOCASE, PRECO NUMERIC, ESTOQUE INTEGER)",
			"DELETE FROM T_PROD", "T_PROD.*").createTable();
		assertEquals("CODIGO;NOME;PRECO;ESTOQUE;", rows("SELECT name FROM pragma_table_info('T_PROD')"));
		assertEquals("1|Caneta|2.5|null;2|Lapis|1|null;", rows("SELECT * FROM T_PROD ORDER BY CODIGO"));
		// The key and the collation of the kept columns survive the rebuild.
		assertFalse(AfvDta.sqlRun("INSERT INTO T_PROD (CODIGO) VALUES (1)"));
		// 'LAPIS' matches 'Lapis' only if the NOCASE collation survived the rebuild, and the query
		// then yields code 2.
		assertEquals(2, AfvDta.sqlGetInt("SELECT CODIGO FROM T_PROD WHERE NOME = 'LAPIS'"));
	}

	@Test
	public void importLoadsFullAndUpdateFiles() throws Exception {
		TestSplash.pass();
		AfvSys.openDatabase("importa.db");
		AfvTable t = new AfvTable("CREATE TABLE T_CLI (CODIGO INTEGER PRIMARY KEY, NOME TEXT, LIMITE NUMERIC, DT_CAD DATETIME, OBS TEXT)",
			"DELETE FROM T_CLI", "T_CLI\\..*");
		t.createTable();
		// Fields are declared in file order, one per pipe-separated value, and addEmptyImportField
		// covers the third value, the '-' that maps to no column.
		t.addImportField("CODIGO", "Number", "1");
		t.addImportField("NOME", "String", "0");
		t.addEmptyImportField();
		t.addImportField("LIMITE", "Number", "0");
		// Dates are read with the given pattern and stored as yyyy-MM-dd HH:mm:ss text, as the
		// expected rows show.
		t.addImportField("DT_CAD", "Date", "0", "dd/MM/yyyy");
		t.addImportField("OBS", "String", "0");
		// This row exists before the import and is gone afterwards, since the expected rows list
		// only codes 1 to 3.
		AfvDta.sqlRun("INSERT INTO T_CLI (CODIGO, NOME) VALUES (9, 'Antigo')");

		File dados = new File(AfvSys.getDirDados());
		String obs = Base64.encodeToString("Observa\u00e7\u00e3o".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
		File full = new File(dados, "T_CLI.TXT");
		// The full file repeats key 1, so the first line is kept and the second goes to the error
		// file. Decimal commas become points, so 10,5 becomes 10.5. The OBS value, written as
		// Base64 behind a prefix, reads back as the plain accented text.
		FileUtils.writeStringToFile(full, "1|Ana|-|10,5|25/12/2023|864:" + obs + "\r\n"
			+ "1|Repetido|-|1|01/01/2024|x\r\n2|Bruno|-|20|02/01/2024|\r\n", "UTF-8");
		File upd = new File(dados, "T_CLI.001");
		// The update file uses LF line endings; it replaces row 2 and adds row 3 with an empty
		// OBS, which is stored as NULL.
		FileUtils.writeStringToFile(upd, "2|Bruno Souza|-|30,75|03/01/2024|novo\n3|Carla|-|5|04/01/2024|\n", "UTF-8");
		t.importData(new AfvTable.ImportCallback() {
			public void setTotal(int total) {
			}

			public void setProgress(int progress) {
			}
		});

		assertEquals("1|Ana|10.5|2023-12-25 00:00:00|Observa\u00e7\u00e3o;2|Bruno Souza|30.75|2024-01-03 00:00:00|novo;"
			+ "3|Carla|5|2024-01-04 00:00:00|null;", rows("SELECT * FROM T_CLI ORDER BY CODIGO"));
		// Both source files are deleted after the import.
		assertFalse(full.exists() || upd.exists());
		String erros = FileUtils.readFileToString(new File(AfvSys.getDirTemp(), "nao_importados/T_CLI.TXT"), "UTF-8");
		// Only the rejected duplicate line lands in nao_importados, and rows changed by the update
		// file are not reported.
		assertTrue(erros, erros.contains("1|Repetido|-|1|01/01/2024|x") && !erros.contains("Bruno"));
	}
}
