/*
 * Runs the communication screen against local FTP servers under Robolectric and checks what ends
 * up on each side afterwards. Before each test, setUp starts one server, passes the splash,
 * recreates the communication tables and empties the send and data folders. After each test,
 * tearDown stops that server, and the second one if the test started it. The two-server test fills
 * the servers and the send folder, opens the screen with INICIAR_COMUNICACAO, collects the
 * progress dialog texts while waiting for the screen to finish, then checks folders, texts,
 * counters and the saved communication day. The other test uses a wrong password and checks that
 * nothing was marked or uploaded.
 */
package com.fenvario.libs.beta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;

import com.fenvario.libs.AfvSys;
import com.fenvario.libs.AfvUtil;
import com.fenvario.libs.test.CommunicationSetup;
import com.fenvario.libs.test.FtpTestServer;
import com.fenvario.libs.test.Looping;
import com.fenvario.libs.test.TestSplash;
import com.fenvario.libs.test.Views;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AfvComunicationExFtpTest {

	/**
	 * ftp2 is assigned only by the two-server test; in the other test it stays null, which is why
	 * tearDown checks it.
	 */
	private FtpTestServer ftp, ftp2;

	@Before
	public void setUp() throws Exception {
		ftp = new FtpTestServer();
		TestSplash.pass();
		TestComunicacaoEx.criarTabelas();
		// The send and data folders are emptied so that only the files a test writes are there to
		// send or to compare afterwards.
		FileUtils.cleanDirectory(new File(AfvSys.getDirEnvia()));
		FileUtils.cleanDirectory(new File(AfvSys.getDirDados()));
	}

	@After
	public void tearDown() {
		ftp.stop();
		if (ftp2 != null)
			ftp2.stop();
	}

	private static void escrever(File f, String texto) throws Exception {
		FileUtils.writeStringToFile(f, texto, StandardCharsets.UTF_8);
	}

	private static String ler(File f) throws Exception {
		return FileUtils.readFileToString(f, StandardCharsets.UTF_8);
	}

	/**
	 * File.list() gives no fixed order, so the names are sorted before assertArrayEquals; a
	 * missing folder gives null, and sorting it throws.
	 */
	private static String[] lista(File dir) {
		String[] nomes = dir.list();
		Arrays.sort(nomes);
		return nomes;
	}

	@Test
	public void startExchangesTheFilesWithBothServers() throws Exception {
		ftp2 = new FtpTestServer();
		// A non-empty host2 turns on the second FTP server, whose send and receive folders
		// TestComunicacaoEx names "saida" and "entrada".
		TestComunicacaoEx.host2 = "127.0.0.1";
		TestComunicacaoEx.port2 = ftp2.port;
		CommunicationSetup.addFtpPhone(ftp.port, FtpTestServer.PASSWORD);
		escrever(new File(AfvSys.getDirEnvia(), "PEDIDOS.TXT"), "pedido 1");
		escrever(new File(AfvSys.getDirEnvia(), "CLIENTES.TXT"), "cliente 1");
		// Leftover uploads in recebe: the one ending in _7 matches seller 7 and must be gone
		// afterwards, while the one ending in _8 must survive.
		escrever(ftp.file("recebe/VELHO.TX_7"), "resto de envio antigo");
		escrever(ftp.file("recebe/OUTRO.TX_8"), "envio de outro vendedor");
		// envia/15 is company 15's download folder: the ZIP must be downloaded and removed from
		// the server, while LEIAME.TXT must stay there and not be downloaded.
		escrever(ftp.file("envia/15/CARGA.ZIP"), "carga");
		escrever(ftp.file("envia/15/LEIAME.TXT"), "fica");
		escrever(ftp2.file("saida/CARGA2.zip"), "carga 2");

		TestComunicacaoEx tela = TestComunicacaoEx.abrir("INICIAR_COMUNICACAO");
		// The progress dialog's texts, as they are shown during the run.
		Set<String> progresso = new HashSet<String>();
		// The lambda runs on each pass while waiting and adds whichever progress dialog is
		// showing; the Set drops texts seen more than once.
		Looping.await(() -> {
			Dialog dlg = ShadowDialog.getLatestDialog();
			if (dlg instanceof ProgressDialog && dlg.isShowing())
				progresso.add(Views.text(dlg));
			return tela.isFinishing();
		});

		// ftp.file("recebe/x") only creates the parent folder, so its parent gives the recebe
		// listing without creating x.
		assertArrayEquals(new String[] { "CLIENTES.TXT", "OUTRO.TX_8", "PEDIDOS.TXT" }, lista(ftp.file("recebe/x").getParentFile()));
		assertEquals("pedido 1", ler(ftp.file("recebe/PEDIDOS.TXT")));
		assertArrayEquals(new String[] { "LEIAME.TXT" }, lista(ftp.file("envia/15/x").getParentFile()));
		assertArrayEquals(new String[] { "CLIENTES.TXT", "PEDIDOS.TXT" }, lista(ftp2.file("entrada/x").getParentFile()));
		// The second server's saida folder must end empty, because CARGA2.zip was downloaded from
		// it.
		assertEquals(0, ftp2.file("saida/x").getParentFile().list().length);
		assertEquals("carga", ler(new File(AfvSys.getDirDados(), "CARGA.ZIP")));
		assertEquals("carga 2", ler(new File(AfvSys.getDirDados(), "CARGA2.zip")));
		assertFalse(new File(AfvSys.getDirDados(), "LEIAME.TXT").exists());

		String textos = String.join("\n", progresso);
		// (?s) lets .* cross the newlines of the joined texts, and [.,] accepts either decimal
		// separator in the transfer rate.
		assertTrue(textos, textos.matches("(?s).*Enviando os Arquivos.*Enviando à \\d+[.,]\\d\\d KB/s.*\\d+%.*"));
		assertTrue(textos, textos.matches("(?s).*Recebendo os Arquivos.*Recebendo à \\d+[.,]\\d\\d KB/s.*\\d+%.*"));
		assertTrue(tela.texto(), tela.texto().contains("Iniciando Comunicação com o 2º FTP"));
		assertTrue(TestComunicacaoEx.pedidosMarcados > 0);
		// The communication day saved in the config must be today.
		assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), AfvUtil.getComCfg().get(Calendar.DAY_OF_YEAR));
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(tela).getResultCode());
		assertEquals(1, TestComunicacaoEx.reinicios);
	}

	@Test
	public void wrongPasswordIsReported() throws Exception {
		CommunicationSetup.addFtpPhone(ftp.port, "errada");
		escrever(new File(AfvSys.getDirEnvia(), "PEDIDOS.TXT"), "pedido 1");

		TestComunicacaoEx tela = TestComunicacaoEx.abrir("INICIAR_COMUNICACAO");
		// Waits until the error text is shown and Iniciar is enabled again, so the screen is back
		// to idle.
		Looping.await(() -> tela.texto().contains("Erro:") && tela.botao("Iniciar").isEnabled());

		assertTrue(tela.texto(), tela.texto().contains("Falha ao logar com o servidor FTP !"));
		assertTrue(tela.botao("Cancelar").isEnabled());
		assertFalse(tela.isFinishing());
		assertEquals(0, TestComunicacaoEx.pedidosMarcados);
		// The FTP home must stay empty: the failed login left no folder or file on the server.
		assertEquals(0, ftp.home.list().length);
	}
}
