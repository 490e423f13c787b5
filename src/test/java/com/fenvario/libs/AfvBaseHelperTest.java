/*
 * Tests draft editing through AfvBaseHelper, using Cliente over a two-column T_CLI. Each test
 * opens its own database file after TestSplash.pass() and creates T_CLI itself. The first test
 * checks that save() writes only to DRAFT_T_CLI and commit() moves the change to T_CLI and empties
 * the draft, that rollBack() discards the draft, and that delete() takes effect on commit. It also
 * checks that copy() adds rows with the values the listener returns and leaves no MIRROR_T_CLI
 * behind. The other tests cover drafts rebuilt after a commit or rollBack, and a failing commit.
 */
package com.fenvario.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.fenvario.libs.test.TestSplash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AfvBaseHelperTest {

	/** A customer record edited through its draft, as an app's helper would be. */
	static class Cliente extends AfvBaseHelper {
		/**
		 * Not final, so the second test can reuse one helper for keys 2 and 3.
		 */
		int codigo;
		String nome;

		Cliente(int codigo, String nome, boolean readOnly) {
			super("T_CLI", readOnly);
			this.codigo = codigo;
			this.nome = nome;
		}

		@Override
		protected boolean assertKey() {
			return codigo > 0;
		}

		@Override
		protected void updateData() {
		}

		@Override
		protected ContentValues draftData() {
			ContentValues cv = new ContentValues();
			cv.put("CODIGO", codigo);
			cv.put("NOME", nome);
			return cv;
		}

		@Override
		protected String whereDraftTableCloneClause() {
			return "CODIGO = " + codigo;
		}

		@Override
		protected String whereKeyClause() {
			return "CODIGO = " + codigo;
		}
	}

	/**
	 * Joins the rows sorted by CODIGO into "code:name" pairs; the seeded table gives
	 * "1:Ana,2:Bruno,3:Carla".
	 */
	private static String rows(String table) {
		return AfvDta.sqlGet("SELECT GROUP_CONCAT(CODIGO || ':' || NOME, ',') FROM (SELECT * FROM " + table + " ORDER BY CODIGO)");
	}

	@Test
	public void draftEditsReachTheSourceOnlyOnCommit() {
		TestSplash.pass();
		AfvSys.openDatabase("rascunho.db");
		AfvDta.sqlRun("CREATE TABLE T_CLI (CODIGO INTEGER PRIMARY KEY, NOME TEXT)");
		AfvDta.sqlRun("INSERT INTO T_CLI VALUES (1, 'Ana'), (2, 'Bruno'), (3, 'Carla')");

		Cliente ana = new Cliente(1, "Ana Maria", false);
		// The draft table already exists once a writable helper is constructed.
		assertTrue(ana.isDraftTableExists());
		ana.save();
		// While a draft is open, the helper points at the draft table; after commit it points back
		// at T_CLI.
		assertEquals("DRAFT_T_CLI", ana.getTableName());
		assertEquals("1:Ana Maria", rows("DRAFT_T_CLI"));
		assertEquals("1:Ana,2:Bruno,3:Carla", rows("T_CLI"));
		assertTrue(ana.commit());
		assertEquals("1:Ana Maria,2:Bruno,3:Carla", rows("T_CLI"));
		// The commit leaves the draft empty, not dropped: the count is 0 rather than the -1
		// default.
		assertEquals(0, AfvDta.sqlGetInt("SELECT COUNT(*) FROM DRAFT_T_CLI", -1));
		assertEquals("T_CLI", ana.getTableName());

		Cliente bruno = new Cliente(2, "Beto", false);
		bruno.save();
		bruno.rollBack();
		assertEquals("1:Ana Maria,2:Bruno,3:Carla", rows("T_CLI"));
		// The deletion stays in the draft until commit, so T_CLI keeps row 2 until the next line.
		bruno.delete();
		assertEquals("1:Ana Maria,2:Bruno,3:Carla", rows("T_CLI"));
		assertTrue(bruno.commit());
		assertEquals("1:Ana Maria,3:Carla", rows("T_CLI"));

		// copy() adds a copy of the key's rows with the values the listener gives.
		Cliente fonte = new Cliente(1, null, true);
		assertTrue(fonte.copy(new AfvBaseHelper.CopyListener() {
			// Called for each key column name; only CODIGO is given a new value, 1 becomes 5.
			public ContentValues onKeyValueChanging(AfvBaseHelper client, String strKey) {
				ContentValues cv = new ContentValues();
				if (strKey.equals("CODIGO"))
					cv.put("CODIGO", 5);
				return cv;
			}
		}));
		assertEquals("1:Ana Maria,3:Carla,5:Ana Maria", rows("T_CLI"));
		assertEquals(0, AfvDta.sqlGetInt("SELECT COUNT(*) FROM sqlite_master WHERE name = 'MIRROR_T_CLI'"));

		// A copy that keeps the key fails, and the source stays as it was.
		assertFalse(fonte.copy(new AfvBaseHelper.CopyListener() {
			public ContentValues onKeyValueChanging(AfvBaseHelper client, String strKey) {
				ContentValues cv = new ContentValues();
				if (strKey.equals("NOME"))
					cv.put("NOME", "Copia");
				return cv;
			}
		}));
		assertEquals("1:Ana Maria,3:Carla,5:Ana Maria", rows("T_CLI"));
	}

	@Test
	public void eachNewDraftAfterACommitOrRollBackStartsFromAllTheKeysRows() {
		TestSplash.pass();
		AfvSys.openDatabase("rascunho_lote.db");
		AfvDta.sqlRun("CREATE TABLE T_CLI (CODIGO INTEGER PRIMARY KEY, NOME TEXT)");
		AfvDta.sqlRun("INSERT INTO T_CLI VALUES (1, 'Ana'), (2, 'Bruno'), (3, 'Carla')");
		// The draft holds every customer under 10, as a key with several rows would.
		Cliente lote = new Cliente(1, "Ana Maria", false) {
			@Override
			protected String whereDraftTableCloneClause() {
				return "CODIGO < 10";
			}
		};

		lote.save();
		assertTrue(lote.commit());
		lote.codigo = 2;
		lote.nome = "Beto";
		lote.save();
		assertTrue(lote.commit());
		assertEquals("1:Ana Maria,2:Beto,3:Carla", rows("T_CLI"));

		lote.codigo = 3;
		lote.nome = "Cida";
		lote.save();
		// After the rollBack, the next save() rebuilds the draft and writes Cida, which the commit
		// then stores.
		lote.rollBack();
		lote.save();
		assertTrue(lote.commit());
		assertEquals("1:Ana Maria,2:Beto,3:Cida", rows("T_CLI"));
	}

	@Test
	public void aFailedCommitEndsTheTransactionItBegan() {
		TestSplash.pass();
		AfvSys.openDatabase("rascunho_falha.db");
		// NOT NULL on NOME makes the commit of a null name fail.
		AfvDta.sqlRun("CREATE TABLE T_CLI (CODIGO INTEGER PRIMARY KEY, NOME TEXT NOT NULL)");

		Cliente semNome = new Cliente(1, null, false);
		semNome.save();
		assertFalse(semNome.commit());
		// The failed commit must not leave its transaction open for later statements.
		assertFalse(AfvDta.inTransact());
	}
}
