/*
 * Runs the communication screen against a local FTP test server. A full start should upload the
 * send folder, remove one stale upload while keeping another, and download some files into the
 * data folder. It should also mark orders, record the day, finish with RESULT_OK and restart once.
 * A wrong password should instead leave the screen open with the error shown and its buttons
 * enabled. Each test starts its own server before passing the splash and stops it afterwards.
 */
package com.fenvario.libs.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fenvario.libs.AfvSys;
import com.fenvario.libs.test.CommunicationSetup;
import com.fenvario.libs.test.FtpTestServer;
import com.fenvario.libs.test.Looping;
import com.fenvario.libs.test.TestSplash;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AfvComunicationFtpTest {

	private FtpTestServer ftp;

	@Before
	public void setUp() throws Exception {
		ftp = new FtpTestServer();
		TestSplash.pass();
		TestComunicacao.criarTabelas();
	}

	@After
	public void tearDown() {
		ftp.stop();
	}

	private static void escrever(File f, String texto) throws Exception {
		FileUtils.writeStringToFile(f, texto, StandardCharsets.UTF_8);
	}

	@Test
	public void startSendsAndReceivesTheFiles() throws Exception {
		// The phone entry points at this test server's port.
		CommunicationSetup.addFtpPhone(ftp.port, FtpTestServer.PASSWORD);
		escrever(new File(AfvSys.getDirEnvia(), "PEDIDOS.TXT"), "pedido 1");
		escrever(new File(AfvSys.getDirEnvia(), "CLIENTES.TXT"), "cliente 1");
		// Expected outcome: VELHO.TX_7 is removed from recebe while OUTRO.TX_8 stays.
		escrever(ftp.file("recebe/VELHO.TX_7"), "resto de envio antigo");
		escrever(ftp.file("recebe/OUTRO.TX_8"), "envio de outro vendedor");
		// In envia/15 the ZIP and the APK are expected to be fetched into the data folder and
		// deleted on the server, while LEIAME.TXT stays on the server and is not fetched.
		escrever(ftp.file("envia/15/CARGA.ZIP"), "carga");
		escrever(ftp.file("envia/15/APP.APK"), "app");
		escrever(ftp.file("envia/15/LEIAME.TXT"), "fica");

		TestComunicacao tela = TestComunicacao.abrir("INICIAR_COMUNICACAO");
		// Plays the main looper until the screen finishes, failing after 30 s.
		Looping.await(tela::isFinishing);

		// "x" only names a path so that getParentFile gives the folder. The listing is sorted
		// because File.list gives no order.
		String[] recebe = ftp.file("recebe/x").getParentFile().list();
		Arrays.sort(recebe);
		assertArrayEquals(new String[] { "CLIENTES.TXT", "OUTRO.TX_8", "PEDIDOS.TXT" }, recebe);
		assertEquals("pedido 1", FileUtils.readFileToString(ftp.file("recebe/PEDIDOS.TXT"), StandardCharsets.UTF_8));
		assertArrayEquals(new String[] { "LEIAME.TXT" }, ftp.file("envia/15/x").getParentFile().list());
		assertEquals("carga", FileUtils.readFileToString(new File(AfvSys.getDirDados(), "CARGA.ZIP"), StandardCharsets.UTF_8));
		assertTrue(new File(AfvSys.getDirDados(), "APP.APK").isFile());
		assertFalse(new File(AfvSys.getDirDados(), "LEIAME.TXT").exists());

		assertEquals(1, TestComunicacao.pedidosMarcados);
		assertEquals(1, AfvCommActivity.validarComunicao()); // today recorded
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(tela).getResultCode());
		assertEquals(1, TestComunicacao.reinicios);
	}

	@Test
	public void wrongPasswordIsReported() throws Exception {
		CommunicationSetup.addFtpPhone(ftp.port, "errada");

		TestComunicacao tela = TestComunicacao.abrir("INICIAR_COMUNICACAO");
		// Both conditions must hold before the checks below run.
		Looping.await(() -> tela.texto().contains("Erro: Falha no login") && tela.botao("Iniciar").isEnabled());

		assertTrue(tela.botao("Cancelar").isEnabled());
		assertFalse(tela.isFinishing());
		// A failed login marks no orders.
		assertEquals(0, TestComunicacao.pedidosMarcados);
	}
}
