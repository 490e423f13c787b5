/*
 * Runs the communication screen against local SMTP and POP3 servers. A full start sends the order
 * ZIP and each queued mail, then reads the mailbox. Each received mail is stored in
 * T_MENSAGENSEMAIL. Its attachment goes to the data folder when it comes from the company address,
 * and under the attachments folder otherwise. A second test checks that a mail that can't be
 * written out whole is not imported. The default mail charset is set to US-ASCII for each test and
 * cleared afterwards.
 */
package com.fenvario.libs.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fenvario.libs.AfvDta;
import com.fenvario.libs.AfvSys;
import com.fenvario.libs.AfvUtil;
import com.fenvario.libs.test.CommunicationSetup;
import com.fenvario.libs.test.Looping;
import com.fenvario.libs.test.MailTestServer;
import com.fenvario.libs.test.TestSplash;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

@RunWith(RobolectricTestRunner.class)
public class AfvComunicationPopSmtpTest {

	private static final String EMPRESA = "empresa@empresa.com.br";
	/**
	 * Binary content written to every test file, compared byte for byte later to show attachments
	 * pass both ways unchanged.
	 */
	private static final byte[] DADOS = { 'P', 'K', 3, 4, (byte) 0xE7, (byte) 0xFF, 0, 1 };

	private MailTestServer mail;

	@Before
	public void setUp() {
		// A JVM whose default mail charset is not UTF-8: text sent without its charset loses the accents
		System.setProperty("mail.mime.charset", "US-ASCII");
		// The server is started before the splash, and its ports are handed to TestComunicacao so
		// the screen connects to it.
		mail = new MailTestServer();
		TestSplash.pass();
		TestComunicacao.criarTabelas();
		TestComunicacao.smtpPort = mail.smtpPort();
		TestComunicacao.popPort = mail.pop3Port();
	}

	@After
	public void tearDown() {
		mail.stop();
		// Cleared so the charset setting does not carry over to other tests in the same JVM.
		System.clearProperty("mail.mime.charset");
	}

	private static File arquivo(String dir, String nome) throws Exception {
		File f = new File(dir, nome);
		FileUtils.writeByteArrayToFile(f, DADOS);
		return f;
	}

	/** Delivers a mail with one attachment to the seller's mailbox. */
	private void entregar(String de, String assunto, String corpo, File anexo) throws Exception {
		// Sends straight to the test SMTP server with plain javax.mail. GreenMail puts the mail in
		// the registered mailbox, which the screen later reads over POP3.
		Properties p = new Properties();
		p.put("mail.smtp.host", "127.0.0.1");
		p.put("mail.smtp.port", String.valueOf(mail.smtpPort()));
		MimeMessage msg = new MimeMessage(Session.getInstance(p));
		msg.setFrom(new InternetAddress(de));
		msg.setRecipient(Message.RecipientType.TO, new InternetAddress(MailTestServer.ADDRESS));
		// Subject and body declare UTF-8, so the accented text arrives intact whatever the default
		// charset is.
		msg.setSubject(assunto, "UTF-8");
		MimeBodyPart texto = new MimeBodyPart();
		texto.setText(corpo, "UTF-8");
		MimeBodyPart parte = new MimeBodyPart();
		parte.attachFile(anexo);
		msg.setContent(new MimeMultipart(texto, parte));
		Transport.send(msg);
	}

	/** The mail the server received with this subject, read back with javax.mail. */
	private MimeMessage recebida(String assunto) throws Exception {
		// GreenMail hands back jakarta.mail messages. Each is written to bytes and parsed again as
		// javax.mail, so the checks use one API. The first message whose subject starts with the
		// given text is returned.
		for (jakarta.mail.internet.MimeMessage m : mail.mail.getReceivedMessages()) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			m.writeTo(os);
			MimeMessage msg = new MimeMessage(null, new java.io.ByteArrayInputStream(os.toByteArray()));
			if (msg.getSubject().startsWith(assunto))
				return msg;
		}
		throw new AssertionError(assunto);
	}

	/** The text as a strict reader gets it: the body's bytes read in the charset the mail declares. */
	private static String texto(Part p) throws Exception {
		// A part without a declared charset makes the charset null, and String's constructor then
		// throws. The check therefore fails instead of quietly using the default charset.
		return new String(IOUtils.toByteArray(p.getInputStream()), new ContentType(p.getContentType()).getParameter("charset"));
	}

	@Test
	public void startSendsAndReadsTheMails() throws Exception {
		CommunicationSetup.addMailPhone(EMPRESA);
		// Expected to go to the company address as the second body part of the order mail.
		arquivo(AfvSys.getDirEnvia(), "PEDIDOS.ZIP");
		File tabela = arquivo(AfvSys.getDirTemp(), "tabela.pdf");
		// A queued mail: the body is stored as Base64 and ANEXO holds the file path. It is
		// expected to go out with its CC and attachment and then get DATAENVIO set.
		AfvDta.sqlRun("INSERT INTO T_MENSAGENSEMAIL (CODIGO, ORIGEMENDERECO, DESTINOENDERECO, COPIAPARA, ASSUNTO, "
				+ "CORPOTEXTOPURO, ANEXO) VALUES (1, '" + MailTestServer.ADDRESS + "', 'cliente@loja.com.br', "
				+ "'gerente@empresa.com.br', 'Promo\u00e7\u00e3o', '" + AfvUtil.encodeToBase64("Pre\u00e7o v\u00e1lido")
				+ "', '" + tabela + "')");
		// Two incoming mails, one from the company address and one from another sender, to check
		// both storage places.
		entregar(EMPRESA, "Carga", "Atualiza\u00e7\u00e3o", arquivo(AfvSys.getDirTemp(), "CARGA.ZIP"));
		entregar("cliente@loja.com.br", "Foto", "Segue a foto", arquivo(AfvSys.getDirTemp(), "foto.jpg"));

		TestComunicacao tela = TestComunicacao.abrir("INICIAR_COMUNICACAO");
		Looping.await(tela::isFinishing);

		// Sent: the order ZIP to the company, then the queued mail with its CC and attachment
		MimeMessage pedido = recebida("Transmiss\u00e3o Pedido");
		assertEquals(EMPRESA, pedido.getAllRecipients()[0].toString());
		assertEquals("PEDIDOS.ZIP", ((Multipart) pedido.getContent()).getBodyPart(1).getFileName());
		MimeMessage promocao = recebida("Promo\u00e7\u00e3o");
		assertEquals("gerente@empresa.com.br", promocao.getRecipients(Message.RecipientType.CC)[0].toString());
		Multipart partes = (Multipart) promocao.getContent();
		assertEquals("Pre\u00e7o v\u00e1lido", texto(partes.getBodyPart(0)));
		assertEquals(Part.ATTACHMENT, partes.getBodyPart(1).getDisposition());
		// Send order: the order mail is recorded as 2147483647 (Integer.MAX_VALUE), then the
		// queued mail as code 1.
		assertArrayEquals(new Object[] { "2147483647", "1" }, TestComunicacao.enviadas.toArray());
		assertEquals(1, AfvDta.sqlGetInt("SELECT COUNT(*) FROM T_MENSAGENSEMAIL WHERE CODIGO = 1 AND DATAENVIO IS NOT NULL"));
		assertEquals(1, TestComunicacao.pedidosMarcados);
		assertEquals(1, AfvCommActivity.validarComunicao()); // today recorded

		// Read: both mails stored, the company's attachment in the data folder, the other under the attachments
		assertEquals(0, mail.mail.getManagers().getImapHostManager()
				.getInbox(mail.mail.getUserManager().getUserByEmail(MailTestServer.ADDRESS)).getMessageCount());
		// The company's attachment is saved as CARGA.ZIP in the data folder, and its path is
		// stored in ANEXO.
		String carga = AfvDta.sqlGet("SELECT ANEXO FROM T_MENSAGENSEMAIL WHERE ORIGEMENDERECO = '" + EMPRESA + "'");
		assertEquals(new File(AfvSys.getDirDados(), "CARGA.ZIP").getPath(), carga);
		assertArrayEquals(DADOS, FileUtils.readFileToByteArray(new File(carga)));
		// The stored body is Base64 and is decoded before comparing. It is trimmed, so trailing
		// whitespace from the mail body does not count.
		assertEquals("Atualiza\u00e7\u00e3o", AfvUtil.decodeFromBase64(AfvDta.sqlGet(
				"SELECT CORPOTEXTOPURO FROM T_MENSAGENSEMAIL WHERE ORIGEMENDERECO = '" + EMPRESA + "'")).trim());
		String foto = AfvDta.sqlGet("SELECT ANEXO FROM T_MENSAGENSEMAIL WHERE ORIGEMENDERECO = 'cliente@loja.com.br'");
		// The other sender's attachment lies two levels below the attachments folder.
		assertEquals(AfvSys.getDirAnexos(), new File(foto).getParentFile().getParent());
		assertArrayEquals(DADOS, FileUtils.readFileToByteArray(new File(foto)));
		// Searches temp recursively: no .eml files may be left after reading.
		assertTrue(FileUtils.listFiles(new File(AfvSys.getDirTemp()), new String[] { "eml" }, true).isEmpty());

		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(tela).getResultCode());
		assertEquals(1, TestComunicacao.reinicios);
	}

	@Test
	public void mailNotWrittenWholeIsNotImported() throws Exception {
		// Built in memory with no session. Its attachment file does not exist in the data folder.
		MimeMessage msg = new MimeMessage((Session) null);
		msg.setFrom(new InternetAddress(EMPRESA));
		msg.setSubject("Tabela");
		MimeBodyPart texto = new MimeBodyPart();
		texto.setText("segue a tabela");
		MimeBodyPart anexo = new MimeBodyPart();
		// Its data can't be read, so the writing stops after the text part.
		anexo.attachFile(new File(AfvSys.getDirDados(), "SUMIU.ZIP"));
		msg.setContent(new MimeMultipart(texto, anexo));
		// The count defaults to -1, so a failed query shows up as a mismatch.
		int antes = AfvDta.sqlGetInt("SELECT COUNT(*) FROM T_MENSAGENSEMAIL", -1);

		// Expected to return false and leave the row count unchanged.
		assertFalse(AfvComunicationActivity.processPOP3Eml(AfvSys.getDirEnvia(), AfvSys.getDirAnexos(), msg, EMPRESA));
		assertEquals(antes, AfvDta.sqlGetInt("SELECT COUNT(*) FROM T_MENSAGENSEMAIL", -1));
	}
}
