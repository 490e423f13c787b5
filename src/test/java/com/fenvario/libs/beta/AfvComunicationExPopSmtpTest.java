/*
 * Runs the communication screen against a local mail server over POP and SMTP and checks both what
 * was sent and what was read. Before each test, setUp starts the server, recreates the tables,
 * points the screen's SMTP and POP ports at the server, empties the send and attachment folders
 * and writes the order ZIP the screen mails out. One test queues a stored message and delivers a
 * multipart mail to the seller's mailbox, then checks both directions. Another leaves the
 * destination address empty and checks the failure path. The last one drives AfvSmtpSender
 * directly in EML-only mode.
 */
package com.fenvario.libs.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fenvario.libs.AfvDta;
import com.fenvario.libs.AfvSys;
import com.fenvario.libs.test.CommunicationSetup;
import com.fenvario.libs.test.Looping;
import com.fenvario.libs.test.MailTestServer;
import com.fenvario.libs.test.TestSplash;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMailUtil;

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

import jakarta.mail.Multipart;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

@RunWith(RobolectricTestRunner.class)
public class AfvComunicationExPopSmtpTest {

	private MailTestServer mail;
	private File zip;

	@Before
	public void setUp() throws Exception {
		mail = new MailTestServer();
		TestSplash.pass();
		TestComunicacaoEx.criarTabelas();
		TestComunicacaoEx.smtpPort = mail.smtpPort();
		TestComunicacaoEx.popPort = mail.pop3Port();
		FileUtils.cleanDirectory(new File(AfvSys.getDirEnvia()));
		FileUtils.cleanDirectory(new File(AfvSys.getDirAnexos()));
		// This path is the one nomeArquivoZip returns in TestComunicacaoEx, so it is the ZIP the
		// screen sends.
		zip = new File(AfvSys.getDirEnvia(), "PEDIDOS.ZIP");
		FileUtils.writeStringToFile(zip, "pedidos", StandardCharsets.UTF_8);
	}

	@After
	public void tearDown() {
		mail.stop();
	}

	/**
	 * Returns the first received message whose first recipient address equals para; other
	 * recipients are not looked at, and when nothing matches the test fails with an AssertionError
	 * naming the address.
	 */
	private MimeMessage recebida(String para) throws Exception {
		for (MimeMessage m : mail.mail.getReceivedMessages())
			if (((InternetAddress) m.getAllRecipients()[0]).getAddress().equals(para))
				return m;
		throw new AssertionError("Nada para " + para);
	}

	@Test
	public void startSendsTheQueueAndReadsTheMailbox() throws Exception {
		CommunicationSetup.addMailPhone("empresa@empresa.com.br");
		// The queued body is stored Base64-encoded in CORPOTEXTOPURO; the assertion on the
		// manager's copy shows it arrives as plain text.
		AfvDta.sqlRun("INSERT INTO T_MENSAGENSEMAIL (CODIGO, ORIGEMNOME, ORIGEMENDERECO, DESTINOENDERECO, ASSUNTO, "
				+ "CORPOTEXTOPURO) VALUES (5, 'Vendedor', 'vendedor@empresa.com.br', 'gerente@empresa.com.br', 'Visita', '"
				+ AfvCrypt.onEncodeStringBase64("Visita às 10h, ação concluída") + "')");
		GreenMailUser vendedor = mail.mail.getUserManager().getUserByEmail(MailTestServer.ADDRESS);
		// The delivered mail has a quoted-printable UTF-8 text part and a TABELA.TXT attachment;
		// both are checked after the run.
		vendedor.deliver(GreenMailUtil.newMimeMessage("From: Empresa <empresa@empresa.com.br>\r\n"
				+ "To: " + MailTestServer.ADDRESS + "\r\nSubject: Tabela\r\nMIME-Version: 1.0\r\n"
				+ "Content-Type: multipart/mixed; boundary=\"b\"\r\n\r\n--b\r\n"
				+ "Content-Type: text/plain; charset=UTF-8\r\nContent-Transfer-Encoding: quoted-printable\r\n\r\n"
				+ "Ol=C3=A1, promo=C3=A7=C3=A3o\r\n--b\r\n"
				+ "Content-Type: text/plain; name=\"TABELA.TXT\"\r\nContent-Disposition: attachment; filename=\"TABELA.TXT\"\r\n\r\n"
				+ "precos\r\n--b--\r\n"));

		TestComunicacaoEx tela = TestComunicacaoEx.abrir("INICIAR_COMUNICACAO");
		Looping.await(tela::isFinishing);

		// Sent: the order ZIP to the company, the queued message to its address, marked sent.
		MimeMessage pedido = recebida("empresa@empresa.com.br");
		assertTrue(pedido.getSubject(), pedido.getSubject().startsWith("Transmissão Pedido"));
		// The ZIP must be the second body part (index 1) of the order mail.
		assertEquals("PEDIDOS.ZIP", ((Multipart) pedido.getContent()).getBodyPart(1).getFileName());
		assertEquals("Visita às 10h, ação concluída", recebida("gerente@empresa.com.br").getContent().toString().trim());
		// IFNULL turns a null DATAENVIO into an empty string, so a non-empty result means
		// marcarMensagemEnviada ran for message 5.
		assertFalse(AfvDta.sqlGet("SELECT IFNULL(DATAENVIO, '') FROM T_MENSAGENSEMAIL WHERE CODIGO = 5").isEmpty());
		assertEquals(1, TestComunicacaoEx.pedidosMarcados);

		// Received: stored with its attachment saved, and deleted from the server.
		assertEquals("Olá, promoção", AfvCrypt.onDecodeStringBase64(
				AfvDta.sqlGet("SELECT CORPOTEXTOPURO FROM T_MENSAGENSEMAIL WHERE ASSUNTO = 'Tabela'")).trim());
		File anexo = new File(AfvSys.getDirAnexos(), "TABELA.TXT");
		// ANEXO holds the saved attachment's path followed by "|".
		assertEquals(anexo.getPath() + "|", AfvDta.sqlGet("SELECT ANEXO FROM T_MENSAGENSEMAIL WHERE ASSUNTO = 'Tabela'"));
		assertEquals("precos", FileUtils.readFileToString(anexo, StandardCharsets.UTF_8).trim());
		// An inbox count of 0 means the mail was deleted from the server after it was read.
		assertEquals(0, mail.mail.getManagers().getImapHostManager().getInbox(vendedor).getMessageCount());

		assertTrue(tela.texto(), tela.texto().contains("Comunicação POP/SMTP finalizada com exito."));
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(tela).getResultCode());
		assertEquals(1, TestComunicacaoEx.reinicios);
	}

	@Test
	public void undeliveredOrderZipIsDeleted() throws Exception {
		// An empty destination address makes the order mail fail.
		CommunicationSetup.addMailPhone("");

		TestComunicacaoEx tela = TestComunicacaoEx.abrir("INICIAR_COMUNICACAO");
		Looping.await(tela::isFinishing);

		assertTrue(tela.texto(), tela.texto().contains("Mensagem não enviada."));
		assertTrue(tela.texto(), tela.texto().contains("Comunicação POP/SMTP finalizada com ERRO !"));
		// The ZIP is deleted even though it was not delivered, and no orders are marked.
		assertFalse(zip.exists());
		assertEquals(0, TestComunicacaoEx.pedidosMarcados);
	}

	@Test
	public void emlOnlySendingWritesTheMailInsideTheGivenFolder() throws Exception {
		File pasta = new File(AfvSys.getDirEnvia(), "emls");
		pasta.mkdir();
		// A one-message queue; the listener below hands it out once and returns null after that.
		final AfvEmailObject[] fila = { new AfvEmailObject(1, new AfvEmailObject.DadosUsuario("Vendedor", MailTestServer.ADDRESS),
				Arrays.asList(new AfvEmailObject.DadosUsuario("Gerente", "gerente@empresa.com.br")), null, "Visita", null, "", "ok", null) };
		AfvSmtpSender s = new AfvSmtpSender("127.0.0.1", mail.smtpPort());
		s.setUser(MailTestServer.USER);
		s.setPass(MailTestServer.PASSWORD);
		// With EML-only mode on and a folder set, the message is written into that folder as a
		// file.
		s.setOnlyGenerateEMLFiles(true);
		s.setFolderForSaveEml(pasta.getPath());
		s.setMessageProcessingListener(new AfvSmtpSender.MessageProcessingListener() {
			int i = 0;

			public AfvEmailObject onCreateMessage() {
				return i < fila.length ? fila[i++] : null;
			}

			// The delivery callbacks are left empty because only the folder's contents are
			// checked.
			public void onMessageNotDelivered(AfvEmailObject emailInfo, String exception) {
			}

			public void onMessageDelivered(AfvEmailObject emailInfo) {
			}
		});

		assertTrue(s.sendMail());
		assertEquals(1, pasta.list().length);
		// The single file written must be named popEml, then digits, then .eml.
		assertTrue(pasta.list()[0], pasta.list()[0].matches("popEml\\d+\\.eml"));
	}
}
