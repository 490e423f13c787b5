/*
 * Starts a GreenMail SMTP server and POP3 server on the loopback address and adds one user
 * mailbox. Port 0 lets the system pick free ports, so tests read the real ports through smtpPort
 * and pop3Port after construction and call stop when they are done.
 */
package com.fenvario.libs.test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * SMTP and POP3 servers on 127.0.0.1 at free ports, with one mailbox.
 */
public class MailTestServer {

	public static final String ADDRESS = "vendedor@empresa.com.br";
	public static final String USER = "vendedor";
	public static final String PASSWORD = "senha";

	public final GreenMail mail;

	public MailTestServer() {
		// Both servers use port 0, so their real ports are known only after start().
		mail = new GreenMail(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
				new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_POP3) });
		mail.start();
		mail.setUser(ADDRESS, USER, PASSWORD);
	}

	public int smtpPort() {
		return mail.getSmtp().getPort();
	}

	public int pop3Port() {
		return mail.getPop3().getPort();
	}

	public void stop() {
		mail.stop();
	}
}
