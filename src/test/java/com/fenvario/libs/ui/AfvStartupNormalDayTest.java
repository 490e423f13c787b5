/*
 * End-to-end tests of a normal START. Data files left in the data folder are imported, photos get
 * thumbnails, e-mails become rows whose attachments are saved, leftover files move to the
 * management folder, and then the main screen opens. The second test calls the import dialog
 * directly with a table whose import throws, to show that the other tables are still imported and
 * the dialog is closed. The files are prepared with StartupApp's zip, photo and write helpers
 * before the start-up screen is built.
 */
package com.fenvario.libs.ui;

import static com.fenvario.libs.ui.StartupApp.nextStarted;
import static com.fenvario.libs.ui.StartupApp.photo;
import static com.fenvario.libs.ui.StartupApp.write;
import static com.fenvario.libs.ui.StartupApp.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import com.fenvario.libs.AfvDta;
import com.fenvario.libs.AfvSys;
import com.fenvario.libs.AfvTable;
import com.fenvario.libs.AfvUtil;
import com.fenvario.libs.test.TestSplash;
import com.fenvario.libs.test.Views;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AfvStartupNormalDayTest {

	@Test
	public void startOnANormalDayPreparesEverythingAndOpensTheMainScreen() throws Exception {
		TestSplash.pass();
		AfvUtil.setComCfg();
		String dados = AfvSys.getDirDados();
		// carga1 loads both companies, and the .ATU file in carga2 renames company 8, so the final
		// names show the update was applied on top of the .TXT load.
		zip(new File(dados, "carga1.zip"), "EMPRESA.TXT", "7|Loja Centro\n8|Loja Norte\n");
		zip(new File(dados, "carga2.zip"), "EMPRESA.ATU", "8|Loja Norte II\n");
		photo(new File(AfvSys.getDirImagensProdutos(), "P1.jpg"));
		photo(new File(dados, "G_1.jpg"));
		write(new File(dados, "catalogo.pdf"), "%PDF");
		write(new File(dados, "aviso.txt"), "leia");
		// Of two e-mails, the one the folder lists first has a body that cannot be read; the other is still imported.
		write(new File(dados, "m0.eml"), "");
		write(new File(dados, "m1.eml"), "");
		// The filter is a regular expression on names, so every .eml file in the folder matches.
		File[] emls = new File(dados).listFiles(new com.p.libs.FileSystem.FileFilter(".*\\.eml"));
		// Declares a multipart body with a boundary, but the body holds no parts.
		write(emls[0], "Subject: Sem partes\r\nContent-Type: multipart/mixed; boundary=limite\r\n\r\nnada\r\n");
		write(emls[1], "From: Gerente <gerente@empresa.com.br>\r\nTo: vendedor@empresa.com.br\r\n"
				+ "Subject: Visita ao cliente D'Avila\r\nAttach: catalogo.pdf\r\nContent-Type: text/plain\r\n\r\nBater a meta.\r\n");

		StartupApp.Startup screen = StartupApp.start(AfvSystemStartupActivity.OPERATION.START).get();
		assertTrue(Views.text(screen.getWindow().getDecorView()).startsWith("Inicializando, aguarde\n"));
		Intent main = nextStarted(screen);

		assertEquals(StartupApp.Main.class.getName(), main.getComponent().getClassName());
		// The vendor code extra is empty when no vendor is chosen.
		assertEquals("", main.getStringExtra(AfvSystemStartupActivity.KEY_COD_VENDEDOR));
		assertTrue(screen.isFinishing());
		// With no vendor databases in the folder, the default ForcaVenda.db in the database folder
		// is opened.
		assertEquals(new File(AfvSys.getDirDb(), "ForcaVenda.db").getPath(), AfvSys.getDbName());
		assertEquals("Loja Centro|Loja Norte II", AfvDta.sqlGet("SELECT GROUP_CONCAT(NOME, '|') FROM T_EMPRESA ORDER BY CODIGO"));
		boolean importDlg = false;
		// Any ImportDlg that showed it was processing T_EMPRESA satisfies the check, even if it
		// has closed since.
		for (Dialog d : ShadowDialog.getShownDialogs())
			importDlg |= d instanceof AfvImportDlg.ImportDlg && Views.text(d).contains("Processando T_EMPRESA...");
		assertTrue(importDlg);

		assertTrue(new File(AfvSys.getDirImagensProdutos(), "mini.ok").isFile());
		// One thumbnail, for the single product photo P1.jpg.
		assertEquals(1, new File(AfvSys.getDirImagensProdutos(), "thumbnails").list().length);
		// The photo whose name starts with G_ ends up in the group images folder rather than the
		// management folder.
		assertTrue(new File(AfvSys.getDirImagensGruposProdutos(), "G_1.jpg").isFile());
		assertEquals(1, new File(AfvSys.getDirImagensGruposProdutos(), "thumbnails").list().length);

		assertEquals("gerente@empresa.com.br|Visita ao cliente D'Avila", AfvDta.sqlGet("SELECT ORIGEMENDERECO || '|' || ASSUNTO FROM T_MENSAGENSEMAIL"));
		String anexo = AfvDta.sqlGet("SELECT ANEXO FROM T_MENSAGENSEMAIL");
		// The attachment named in the Attach header is saved under the attachments folder.
		assertTrue(anexo, anexo.startsWith(AfvSys.getDirAnexos() + File.separator) && anexo.endsWith("catalogo.pdf"));
		assertTrue(new File(anexo).isFile());
		// The plain-text body is stored Base64-encoded.
		assertTrue(AfvUtil.decodeFromBase64(AfvDta.sqlGet("SELECT CORPOTEXTOPURO FROM T_MENSAGENSEMAIL")).contains("Bater a meta."));

		// A file that has no import role is moved to the management folder.
		assertTrue(new File(AfvSys.getDirGerencial(), "aviso.txt").isFile());
		// After start-up, no file is left in the data folder.
		assertEquals(0, new File(dados).listFiles(new com.p.libs.FileSystem.FileFilter(".*")).length);
		assertFalse(new File(AfvSys.getDirGerencial(), "G_1.jpg").exists());
	}

	@Test
	public void aTableWhoseImportFailsLeavesTheOthersImportedAndTheDialogClosed() throws Exception {
		TestSplash.pass();
		// Opens a database of its own, so the import can run without the start-up screen.
		AfvSys.openDatabase("importa.db");
		write(new File(AfvSys.getDirDados(), "EMPRESA.TXT"), "7|Loja Centro\n");
		ArrayList<AfvTable> tabelas = new ArrayList<AfvTable>();
		// The failing table comes first, so the check shows that a failure does not stop the
		// tables after it.
		tabelas.add(new AfvTable("CREATE TABLE T_PEDIDO (NUM INTEGER)", "DELETE FROM T_PEDIDO", "PEDIDO\\..*") {
			@Override
			public void importData() {
				throw new IllegalStateException("sem espa\u00e7o");
			}
		});
		// A bare Startup instance is used only for its table list and is never launched.
		tabelas.addAll(new StartupApp.Startup().tabelasImportacao());

		AfvImportDlg.doModalImportData(tabelas);

		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d instanceof AfvImportDlg.ImportDlg && d.isShowing());
		assertEquals("Loja Centro", AfvDta.sqlGet("SELECT NOME FROM T_EMPRESA"));
	}
}
