/*
 * Tests how START picks a vendor database. With several ForcaVenda*.db files and no database for
 * the last vendor, it shows a vendor dialog; the chosen vendor's database becomes
 * ForcaVenda<code>.db and is opened, and the vendor's code and name go to the main screen. With a
 * single vendor database, that database is opened directly. Files in the data folder act on the
 * vendor list first: a .DEL file removes a vendor and ADDPARAMETROS adds one.
 */
package com.fenvario.libs.ui;

import static com.fenvario.libs.ui.StartupApp.nextStarted;
import static com.fenvario.libs.ui.StartupApp.vendorDb;
import static com.fenvario.libs.ui.StartupApp.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.SpinnerAdapter;

import com.fenvario.libs.AfvDta;
import com.fenvario.libs.AfvSys;
import com.fenvario.libs.AfvSysDb;
import com.fenvario.libs.AfvUtil;
import com.fenvario.libs.test.Looping;
import com.fenvario.libs.test.TestSplash;
import com.fenvario.libs.test.Views;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AfvStartupVendorsTest {

	@Before
	public void setUp() {
		TestSplash.pass();
		AfvUtil.setComCfg();
		// Empties the database folder, so each test sees only the vendor databases it creates.
		for (File f : new File(AfvSys.getDirDb()).listFiles())
			f.delete();
	}

	@Test
	public void withSeveralVendorsTheChosenVendorsDatabaseIsOpened() throws Exception {
		vendorDb("ForcaVendaA.db", "11", "Carla");
		vendorDb("ForcaVendaB.db", "12", "Bruno");
		// 12.DEL removes vendor 12, so Bruno is not offered and no ForcaVenda12.db appears.
		write(new File(AfvSys.getDirDados(), "12.DEL"), "");
		// Adds vendor 13 from the data folder; each line is code|name.
		write(new File(AfvSys.getDirDados(), "ADDPARAMETROS.TXT"), "13|Ana D'Arc\n");
		// The last vendor has no database here any more, so the vendor is asked for.
		AfvSysDb.getInstance().setUltimoVendedor("14");

		StartupApp.Startup screen = StartupApp.start(AfvSystemStartupActivity.OPERATION.START).get();
		// The screen runs on its own thread, so the test waits until the dialog is showing and has
		// a width before using it.
		Looping.await(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// Shown and laid out: a person sees it drawn before touching it.
			return d instanceof AfvSelecionaVendedorDlg && d.isShowing() && d.getWindow().getDecorView().getWidth() > 0;
		});
		final Dialog dlg = ShadowDialog.getLatestDialog();
		final AfvSpinner spinner = Views.find(dlg.getWindow().getDecorView(), AfvSpinner.class, null);
		SpinnerAdapter items = spinner.getAdapter();
		assertEquals(2, items.getCount());
		// Vendor 13 from the parameters file is listed before 11, and each entry reads as code -
		// name.
		assertEquals("13 - Ana D'Arc", items.getItem(0));
		assertEquals("11 - Carla", items.getItem(1));
		assertFalse(new File(AfvSys.getDirDb(), "ForcaVenda12.db").exists());
		// ADDPARAMETROS.TXT is left in the data folder as Parametros.txt.
		assertTrue(new File(AfvSys.getDirDados(), "Parametros.txt").isFile());

		// The dialog lives on the screen's thread: the choice and Ok are made there, a frame apart.
		spinner.post(new Runnable() {
			@Override
			public void run() {
				// Index 1 is "11 - Carla".
				spinner.setSel(1);
			}
		});
		// Ok is pressed only after the selection has taken effect and the layout has settled.
		Looping.await(() -> spinner.getSelectedItemPosition() == 1 && !spinner.isLayoutRequested());
		spinner.post(new Runnable() {
			@Override
			public void run() {
				Views.find(dlg.getWindow().getDecorView(), Button.class, null).performClick();
			}
		});
		Intent main = nextStarted(screen);

		assertEquals("11", main.getStringExtra(AfvSystemStartupActivity.KEY_COD_VENDEDOR));
		assertEquals("Carla", main.getStringExtra(AfvSystemStartupActivity.KEY_NOME_VENDEDOR));
		// The chosen ForcaVendaA.db is now ForcaVenda11.db and is the open database.
		assertEquals(new File(AfvSys.getDirDb(), "ForcaVenda11.db").getPath(), AfvSys.getDbName());
		assertEquals("Carla", AfvDta.sqlGet("SELECT NOME FROM T_EMPRESA"));
	}

	@Test
	public void withOneVendorThatVendorsDatabaseIsOpened() throws Exception {
		vendorDb("ForcaVendaX.db", "21", "Davi");

		// No dialog here: with one vendor database the screen goes straight to the main screen.
		Intent main = nextStarted(StartupApp.start(AfvSystemStartupActivity.OPERATION.START).get());

		assertEquals("21", main.getStringExtra(AfvSystemStartupActivity.KEY_COD_VENDEDOR));
		assertEquals(new File(AfvSys.getDirDb(), "ForcaVenda21.db").getPath(), AfvSys.getDbName());
		assertEquals("Davi", AfvDta.sqlGet("SELECT NOME FROM T_EMPRESA"));
	}
}
