/*
 * Tests a RESTART. It keeps the database that is already open and imports into it, asks for no
 * vendor even though several vendor databases exist, and does not create the internal table. It
 * also checks that a group photo arriving in the data folder replaces the old photo and its
 * thumbnail. The old thumbnail is made beforehand with createProductsThumbnails, so exactly one
 * thumbnail must remain, and it must have the new colour.
 */
package com.fenvario.libs.ui;

import static com.fenvario.libs.ui.StartupApp.nextStarted;
import static com.fenvario.libs.ui.StartupApp.vendorDb;
import static com.fenvario.libs.ui.StartupApp.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;

import com.fenvario.libs.AfvDta;
import com.fenvario.libs.AfvSys;
import com.fenvario.libs.AfvUtil;
import com.fenvario.libs.test.Images;
import com.fenvario.libs.test.TestSplash;
import com.fenvario.libs.test.Views;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AfvStartupRestartTest {

	@Test
	public void restartImportsIntoTheOpenDatabaseWithoutVendorChoice() throws Exception {
		TestSplash.pass();
		AfvUtil.setComCfg();
		// Atual.db is the open database, and two vendor databases sit beside it, the situation in
		// which START shows the vendor dialog.
		AfvSys.openDatabase("Atual.db");
		vendorDb("ForcaVendaA.db", "11", "Carla");
		vendorDb("ForcaVendaB.db", "12", "Bruno");
		zip(new File(AfvSys.getDirDados(), "carga.zip"), "EMPRESA.TXT", "7|Loja Centro\n");
		// A group photo with its thumbnail, replaced by the new one that the RESTART brings.
		File grupos = new File(AfvSys.getDirImagensGruposProdutos());
		Images.file(grupos, "G_01.jpg", Color.RED, 60, 30);
		AfvSystemStartupActivity.createProductsThumbnails(grupos.getPath(), AfvSystemStartupActivity.APPTYPE.FORCAVENDA, null, false);
		// Same name as the existing photo but a different colour and height, so the thumbnail's
		// colour tells which photo it was made from.
		Images.file(new File(AfvSys.getDirDados()), "G_01.jpg", Color.BLUE, 60, 20);

		StartupApp.Startup screen = StartupApp.start(AfvSystemStartupActivity.OPERATION.RESTART).get();
		assertTrue(Views.text(screen.getWindow().getDecorView()).startsWith("Reiniciando, aguarde\n"));
		Intent main = nextStarted(screen);

		assertEquals(StartupApp.Main.class.getName(), main.getComponent().getClassName());
		assertEquals(new File(AfvSys.getDirDb(), "Atual.db").getPath(), AfvSys.getDbName());
		assertEquals("Loja Centro", AfvDta.sqlGet("SELECT NOME FROM T_EMPRESA"));
		// T_MENSAGENSEMAIL, the internal table, is not created on restart.
		assertEquals("0", AfvDta.sqlGet("SELECT COUNT(*) FROM SQLITE_MASTER WHERE NAME = 'T_MENSAGENSEMAIL'"));
		// The vendor database keeps its name, because no vendor was chosen.
		assertTrue(new File(AfvSys.getDirDb(), "ForcaVendaA.db").isFile());
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d instanceof AfvSelecionaVendedorDlg);
		assertFalse(new File(AfvSys.getDirDados(), "carga.zip").exists());
		// A single thumbnail, so the old one was replaced rather than kept alongside the new one.
		File[] thumbnails = new File(grupos, "thumbnails").listFiles();
		assertEquals(1, thumbnails.length);
		assertTrue(Images.near(Color.BLUE, Images.color(thumbnails[0])));
	}
}
