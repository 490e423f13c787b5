/*
 * Sends mail through AfvSmtpSender to a local test SMTP server. The messages come from a listener
 * that hands out queued messages one per call and returns null once the queue is empty. The test
 * checks recipients including CC and a file attachment. It also checks that accented text survives
 * a JVM whose default mail charset is US-ASCII. A wrong password makes sendMail return false and
 * deliver nothing.
 */
package com.fenvario.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvario.libs.test.MailTestServer;
import com.fenvario.libs.test.TestSplash;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Arrays;

import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeMessage;

@RunWith(RobolectricTestRunner.class)
public class AfvSmtpSenderTest {

	private MailTestServer mail;

	@Before
	public void setUp() {
		// A JVM whose default mail charset is not UTF-8: text sent without its charset loses the accents
		System.setProperty("mail.mime.charset", "US-ASCII");
		mail = new MailTestServer();
		TestSplash.pass();
	}

	@After
	public void tearDown() {
		mail.stop();
		// Clears the property set in setUp, so later tests see the JVM's default mail charset.
		System.clearProperty("mail.mime.charset");
	}

	private AfvSmtpSender remetente(String senha, AfvSmtpSender.AfvSmtpMessage... msgs) {
		// Holds the messages in a queue, and poll removes and returns the head, giving null once
		// all have been handed out.
		final ArrayDeque<AfvSmtpSender.AfvSmtpMessage> fila = new ArrayDeque<AfvSmtpSender.AfvSmtpMessage>(Arrays.asList(msgs));
		// The host and port point at the test server, and the port is passed as text.
		AfvSmtpSender s = new AfvSmtpSender("127.0.0.1", String.valueOf(mail.smtpPort()));
		s.setAuth(true);
		s.setUser(MailTestServer.USER);
		s.setPass(senha);
		s.setMessageMgrListener(fila::poll);
		return s;
	}

	/** The text as a strict reader gets it: the body's bytes read in the charset the mail declares. */
	private static String texto(Part p) throws Exception {
		// Decodes the raw body bytes with the charset parameter the part declares, so a body whose
		// declared charset does not match its bytes fails the comparison.
		return new String(IOUtils.toByteArray(p.getInputStream()), new ContentType(p.getContentType()).getParameter("charset"));
	}

	@Test
	public void sendsTheMessagesTheListenerHandsOut() throws Exception {
		File tabela = new File(AfvSys.getDirTemp(), "tabela.pdf");
		// Writes a few bytes that include a non-ASCII byte, so the attachment is binary content.
		FileUtils.writeByteArrayToFile(tabela, new byte[] { '%', 'P', 'D', 'F', (byte) 0xE9 });
		AfvSmtpSender.AfvSmtpMessage pedido = new AfvSmtpSender.AfvSmtpMessage("cliente@loja.com.br", "Pedido", "Segue.");
		pedido.addCc("gerente@empresa.com.br");
		pedido.addAtach(tabela);
		AfvSmtpSender.AfvSmtpMessage aviso = new AfvSmtpSender.AfvSmtpMessage("outro@loja.com.br", "Aviso",
				"Pre\u00e7o v\u00e1lido at\u00e9 s\u00e1bado");

		// One sendMail call sends both messages handed out by the listener.
		assertTrue(remetente(MailTestServer.PASSWORD, pedido, aviso).sendMail());

		MimeMessage[] recebidas = mail.mail.getReceivedMessages();
		assertEquals(3, recebidas.length); // cliente and gerente (CC) get the first, outro the second
		for (MimeMessage m : recebidas) {
			if (m.getSubject().equals("Aviso")) {
				assertEquals("outro@loja.com.br", m.getAllRecipients()[0].toString());
				assertEquals("Pre\u00e7o v\u00e1lido at\u00e9 s\u00e1bado", texto(m));
				continue;
			}
			assertEquals("gerente@empresa.com.br", m.getRecipients(Message.RecipientType.CC)[0].toString());
			Multipart partes = (Multipart) m.getContent();
			// The first part of the multipart is the text body, and the second is the attachment,
			// named after the file.
			assertEquals("Segue.", partes.getBodyPart(0).getContent());
			assertEquals("tabela.pdf", partes.getBodyPart(1).getFileName());
		}

		// With a wrong password the send fails and the server count stays at three, so nothing
		// from the failed attempt was delivered.
		assertFalse(remetente("errada", aviso).sendMail());
		assertEquals(3, mail.mail.getReceivedMessages().length);
	}
}
