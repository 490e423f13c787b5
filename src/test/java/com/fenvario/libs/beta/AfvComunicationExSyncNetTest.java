/*
 * Runs the communication screen for a phone of type 'T', which hands the transfer to the external
 * SyncCli app through startActivityForResult. Before each test, setUp recreates the tables, adds
 * that phone row, empties the data folder and recreates envia inside it. The first test sees the
 * install prompt, installs SyncCli and presses Iniciar. It then checks that the send files were
 * moved into the app's data dir, fakes a result with id 0 and checks the import. The other tests
 * reach the day password prompt, either after a sent-only result or from the back button, and
 * check what a wrong or a right password does.
 */
package com.fenvario.libs.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.fenvario.libs.AfvDta;
import com.fenvario.libs.AfvSys;
import com.fenvario.libs.AfvSysDb;
import com.fenvario.libs.AfvUtil;
import com.fenvario.libs.test.CommunicationSetup;
import com.fenvario.libs.test.Looping;
import com.fenvario.libs.test.TestSplash;
import com.fenvario.libs.test.Views;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AfvComunicationExSyncNetTest {

	@Before
	public void setUp() throws Exception {
		TestSplash.pass();
		TestComunicacaoEx.criarTabelas();
		AfvDta.sqlRun("INSERT INTO T_TELEFONE (SEQTELEFONE, DESCRICAO, TIPOCOMUNICACAO, IPSYNCHRO1, PORTA, USUARIOLOGIN, "
				+ "SENHALOGIN) VALUES (1, 'Matriz', 'T', '10.0.0.1', 9000, 'vendedor', 'senha')");
		// The data folder holds envia: cleaning it removes envia too.
		FileUtils.cleanDirectory(new File(AfvSys.getDirDados()));
		// forceMkdir recreates envia, which the cleaning above removed.
		FileUtils.forceMkdir(new File(AfvSys.getDirEnvia()));
	}

	@Test
	public void syncCliAnswerImportsAndRestartsOnce() throws Exception {
		FileUtils.writeStringToFile(new File(AfvSys.getDirEnvia(), "PEDIDOS.TXT"), "pedido 1", StandardCharsets.UTF_8);

		TestComunicacaoEx tela = TestComunicacaoEx.abrir("INICIAR_COMUNICACAO");
		// The first run must stop with an error telling the user to install SyncCli, and Iniciar
		// must be enabled again.
		Looping.await(() -> tela.texto().contains("Erro:") && tela.botao("Iniciar").isEnabled());
		assertTrue(tela.texto(), tela.texto().contains("Você deve instalar o Synccli"));

		CommunicationSetup.installSyncCli();
		tela.botao("Iniciar").performClick();
		Looping.idle();
		// Pressing Iniciar must have started SyncCli's activity for a result, with request code
		// 666.
		ShadowActivity.IntentForResult pedido = shadowOf(tela).getNextStartedActivityForResult();
		assertEquals(CommunicationSetup.SYNCCLI, pedido.intent.getComponent().getPackageName());
		assertEquals(666, pedido.requestCode);
		String dataDir = tela.getApplicationInfo().dataDir;
		// The send file must have been moved out of getDirEnvia into <dataDir>/envia, where
		// SyncCli is handed the files.
		assertTrue(new File(dataDir, "envia/PEDIDOS.TXT").isFile());
		assertFalse(new File(AfvSys.getDirEnvia(), "PEDIDOS.TXT").exists());

		// SyncCli downloaded a file and answers 0: sent and received.
		FileUtils.writeStringToFile(new File(dataDir, "recebe/CARGA.ZIP"), "carga", StandardCharsets.UTF_8);
		// receiveResult delivers the faked answer to the screen's onActivityResult, with extras id
		// and mensagem.
		shadowOf(tela).receiveResult(pedido.intent, Activity.RESULT_OK,
				new Intent().putExtra("id", "0").putExtra("mensagem", "Concluído"));
		Looping.await(tela::isFinishing);
		// The extra idle runs what was posted while the screen finished.
		Looping.idle();

		// The screen shows the answer as "id - mensagem", followed by the success line for id 0.
		assertTrue(tela.texto(), tela.texto().contains("0 - Concluído\nProcesso finalizado com sucesso(0)!!!"));
		assertEquals("carga", FileUtils.readFileToString(new File(AfvSys.getDirDados(), "CARGA.ZIP"), StandardCharsets.UTF_8));
		// After import, the downloaded file must be in the data folder and the dataDir recebe
		// folder must be empty.
		assertEquals(0, new File(dataDir, "recebe").list().length);
		assertEquals(1, TestComunicacaoEx.pedidosMarcados);
		assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), AfvUtil.getComCfg().get(Calendar.DAY_OF_YEAR));
		assertEquals(Activity.RESULT_OK, shadowOf(tela).getResultCode());
		assertEquals(1, TestComunicacaoEx.reinicios);
	}

	@Test
	public void wrongDayPasswordAfterARunGivesTheControlsBack() throws Exception {
		// Deleting the communication config leaves the day marked as not communicated, which makes
		// the screen ask for the day password.
		AfvSysDb.getInstance().delComCfg();
		CommunicationSetup.installSyncCli();
		TestComunicacaoEx tela = TestComunicacaoEx.abrir("VALIDAR_COMUNICACAO");
		Looping.await(() -> tela.botao("Iniciar").isEnabled());
		tela.botao("Iniciar").performClick();
		Looping.idle();
		shadowOf(tela).receiveResult(shadowOf(tela).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("id", "1").putExtra("mensagem", "Transmitido"));
		Looping.idle();

		// Sent, nothing received: the run ends asking the day password; a wrong one keeps the screen open.
		senha("123");
		assertFalse(tela.isFinishing());
		assertTrue(tela.botao("Iniciar").isEnabled());
		assertTrue(tela.botao("Cancelar").isEnabled());
	}

	/** Types the text into the password prompt and presses Ok. */
	private static void senha(String texto) {
		// Expects the latest dialog to be a showing AlertDialog; any other dialog type fails the
		// cast.
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dlg.isShowing());
		// The input is the first child of the first child of the prompt's custom view, so this
		// depends on how the prompt lays out its field.
		ViewGroup campo = (ViewGroup) ((ViewGroup) dlg.findViewById(android.R.id.custom)).getChildAt(0);
		((EditText) campo.getChildAt(0)).setText(texto);
		// The positive button is Ok, and the idle runs the work the click posts.
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Looping.idle();
	}

	@Test
	public void backAsksTheDayPasswordWhenTheDayWasNotCommunicated() throws Exception {
		AfvSysDb.getInstance().delComCfg();
		// Without VALIDAR_COMUNICACAO: this screen asks anyway while the day is not communicated.
		TestComunicacaoEx tela = TestComunicacaoEx.abrir();

		tela.onBackPressed();
		senha("123");
		// A wrong password opens a new dialog containing "Senha incorreta!!!" and leaves the
		// screen open.
		assertTrue(Views.text(ShadowDialog.getLatestDialog()).contains("Senha incorreta!!!"));
		assertFalse(tela.isFinishing());

		tela.onBackPressed();
		// 15 is the company code inserted into T_EMPRESA, so this is the day's right password.
		senha(AfvUtil.getSenhaDoDia(15));
		assertTrue(tela.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(tela).getResultCode());
		// A right password saves today as the communication day before the screen finishes with
		// RESULT_OK.
		assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), AfvUtil.getComCfg().get(Calendar.DAY_OF_YEAR));
	}
}
