/*
 * Drives the communication screen when the phone entry is a network sync through the SyncCli app.
 * Without SyncCli the screen reports that it must be installed. Once it is installed, the screen
 * copies the files to send into the app's data folder and starts SyncCli for a result. It then
 * acts on the id code in the answer: 0 imports and finishes, 19 keeps the screen open, and 5
 * finishes without marking orders. responder plays SyncCli's side.
 */
package com.fenvario.libs.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.fenvario.libs.AfvDta;
import com.fenvario.libs.AfvSys;
import com.fenvario.libs.test.CommunicationSetup;
import com.fenvario.libs.test.Looping;
import com.fenvario.libs.test.TestSplash;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AfvComunicationSyncNetTest {

	/**
	 * The envia and recebe folders under the app's data directory are where files are exchanged
	 * with SyncCli.
	 */
	private final String dataDir = RuntimeEnvironment.getApplication().getApplicationInfo().dataDir;

	@Before
	public void setUp() {
		TestSplash.pass();
		TestComunicacao.criarTabelas();
		// A network phone row with address, port and login for the sync.
		AfvDta.sqlRun("INSERT INTO T_TELEFONE (SEQTELEFONE, DESCRICAO, TIPOCOMUNICACAO, IPSYNCHRO1, PORTA, USUARIOLOGIN, "
				+ "SENHALOGIN) VALUES (1, 'Rede', 'T', '127.0.0.1', 5000, 'vendedor', 'senha')");
	}

	/** Plays SyncCli: takes the screen's request and answers it with this code. */
	private static void responder(TestComunicacao tela, String id) {
		ShadowActivity s = shadowOf(tela);
		ShadowActivity.IntentForResult pedido = s.getNextStartedActivityForResult();
		// The screen must have asked for a result with request code 666 from the SyncCli package.
		assertEquals(666, pedido.requestCode);
		assertEquals(CommunicationSetup.SYNCCLI, pedido.intent.getComponent().getPackageName());
		// Delivers the answer as the activity result. The looper is then played so the screen's
		// handling runs.
		s.receiveResult(pedido.intent, Activity.RESULT_OK, new Intent().putExtra("id", id).putExtra("mensagem", "Fim"));
		Looping.idle();
	}

	@Test
	public void startHandsTheFilesToSyncCliAndImportsItsAnswer() throws Exception {
		FileUtils.writeStringToFile(new File(AfvSys.getDirEnvia(), "PEDIDOS.TXT"), "pedido", "UTF-8");
		TestComunicacao tela = TestComunicacao.abrir("INICIAR_COMUNICACAO");
		// Without SyncCli the screen stops with this error and waits for Iniciar.
		Looping.await(() -> tela.texto().contains("Erro: Voc\u00ea deve instalar o Synccli"));

		CommunicationSetup.installSyncCli();
		tela.botao("Iniciar").performClick();
		// The file to send is already copied into the exchange folder by the time SyncCli is
		// started.
		assertArrayEquals(new String[] { "PEDIDOS.TXT" }, new File(dataDir, "envia").list());
		// Stands in for what SyncCli downloads. With answer "0" it is expected in the data folder.
		FileUtils.writeStringToFile(new File(dataDir, "recebe/CARGA.ZIP"), "carga", "UTF-8");
		responder(tela, "0");
		Looping.await(tela::isFinishing);

		assertEquals(1, TestComunicacao.pedidosMarcados);
		assertEquals(1, AfvCommActivity.validarComunicao()); // today recorded
		assertEquals("carga", FileUtils.readFileToString(new File(AfvSys.getDirDados(), "CARGA.ZIP"), "UTF-8"));
		assertEquals(Activity.RESULT_OK, shadowOf(tela).getResultCode());
		assertEquals(1, TestComunicacao.reinicios);
	}

	@Test
	public void failureAndCommunicationProblemCodes() throws Exception {
		CommunicationSetup.installSyncCli();
		TestComunicacao tela = TestComunicacao.abrir("INICIAR_COMUNICACAO");
		// Waits until the export has run, which is before SyncCli is started and answered below.
		Looping.await(() -> TestComunicacao.exportou);

		// Code 19 reports a transmission problem and leaves the screen open with Iniciar enabled.
		responder(tela, "19");
		assertTrue(tela.texto().contains("Problemas na Transmiss\u00e3o"));
		assertTrue(tela.botao("Iniciar").isEnabled());
		assertFalse(tela.isFinishing());

		tela.botao("Iniciar").performClick();
		// Code 5 reports a communication problem and finishes the screen without marking orders or
		// restarting.
		responder(tela, "5");
		Looping.await(tela::isFinishing);
		assertTrue(tela.texto().contains("Problemas na Comunica\u00e7\u00e3o"));
		assertEquals(0, TestComunicacao.pedidosMarcados);
		assertEquals(0, TestComunicacao.reinicios);
	}
}
