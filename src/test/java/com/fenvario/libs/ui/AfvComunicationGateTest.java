/*
 * Checks the password gates of the communication screen. Going back on a new day asks for the
 * day's password. Cancel, a wrong password, the right password and a future last-communication
 * date each give their own result. Ticking the send-database box needs a confirmation and then the
 * password before Iniciar exports the database. Dialogs are driven through the latest shown
 * dialog, and the main looper is played after each press.
 */
package com.fenvario.libs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fenvario.libs.AfvDta;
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


@RunWith(RobolectricTestRunner.class)
public class AfvComunicationGateTest {

	@Before
	public void setUp() {
		TestSplash.pass();
		TestComunicacao.criarTabelas();
		// One network phone row, so the screen has a communication entry to work with.
		AfvDta.sqlRun("INSERT INTO T_TELEFONE (SEQTELEFONE, DESCRICAO, TIPOCOMUNICACAO) VALUES (1, 'Rede', 'T')");
	}

	/** Sets the day of the last communication, in days from today. */
	private static void ultimaComunicacao(int dias) {
		AfvUtil.getComCfg();
		// SQLite's DATETIME modifier shifts the log date from now: -1 gives yesterday and 1 gives
		// tomorrow.
		AfvSysDb.getInstance().sqlRun("UPDATE T$_AFVDROID_LOGCOMUNICACAO SET DATE = DATETIME('now', 'localtime', '"
				+ dias + " day')");
	}

	/** Presses a button of the dialog in front. */
	private static void tocar(int botao) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(botao).performClick();
		// Work the click posts runs only when the main looper is played.
		Looping.idle();
	}

	/** Answers the password prompt in front; null cancels it. */
	private static void senha(String senha) {
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertTrue(dlg instanceof AfvInputDlg);
		if (senha == null) {
			tocar(AlertDialog.BUTTON_NEGATIVE);
			return;
		}
		// Types into the first EditText found in the dialog.
		Views.find(dlg.getWindow().getDecorView(), EditText.class, null).setText(senha);
		tocar(AlertDialog.BUTTON_POSITIVE);
	}

	private static TestComunicacao voltar() {
		TestComunicacao tela = TestComunicacao.abrir("VALIDAR_COMUNICACAO");
		tela.onBackPressed();
		Looping.idle();
		return tela;
	}

	@Test
	public void backOnANewDayAsksForTheDayPassword() {
		ultimaComunicacao(-1);
		TestComunicacao tela = voltar();
		// Cancelling the prompt finishes the screen with RESULT_CANCELED.
		senha(null);
		assertTrue(tela.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(tela).getResultCode());

		tela = voltar();
		// A wrong password shows an error dialog, and after it is confirmed the result code is 4.
		senha("1");
		assertTrue(Views.text(ShadowDialog.getLatestDialog()).contains("Senha incorreta!!!"));
		tocar(AlertDialog.BUTTON_POSITIVE);
		assertEquals(4, shadowOf(tela).getResultCode());

		tela = voltar();
		// The password from getSenhaDoDia(-1) is accepted: the screen finishes with RESULT_OK and
		// today becomes the last communication.
		senha(AfvUtil.getSenhaDoDia(-1));
		assertTrue(tela.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(tela).getResultCode());
		assertEquals(1, AfvCommActivity.validarComunicao()); // today recorded

		// A last communication dated tomorrow gives the invalid-date dialog and result code 3,
		// with no password prompt.
		ultimaComunicacao(1);
		tela = voltar();
		assertTrue(Views.text(ShadowDialog.getLatestDialog()).contains("Data inv\u00e1lida"));
		tocar(AlertDialog.BUTTON_POSITIVE);
		assertEquals(3, shadowOf(tela).getResultCode());
	}

	@Test
	public void sendDatabaseNeedsConfirmationAndThePassword() throws Exception {
		TestComunicacao tela = TestComunicacao.abrir();
		CheckBox bd = (CheckBox) tela.botao("Enviar B.D");

		// The click shows a confirmation dialog. After it is confirmed, a wrong password leaves
		// the box unticked.
		bd.performClick();
		Looping.idle();
		assertTrue(Views.text(ShadowDialog.getLatestDialog()).contains("Deseja Enviar o Banco de Dados"));
		tocar(AlertDialog.BUTTON_POSITIVE);
		senha("1");
		assertFalse(bd.isChecked());

		bd.performClick();
		Looping.idle();
		tocar(AlertDialog.BUTTON_POSITIVE);
		// With getSenhaDoDia(15) as the password the box stays ticked, and pressing Iniciar then
		// runs the export.
		senha(AfvUtil.getSenhaDoDia(15));
		assertTrue(bd.isChecked());

		tela.botao("Iniciar").performClick();
		assertEquals(Boolean.TRUE, TestComunicacao.exportouBD);
	}
}
