// Stand-in for the com.chilkatsoft library, written for this project from its calls; not the original.
// Licensing is not emulated beyond refusing unlock: UnlockComponent/IsUnlocked return false, the rest works.
package com.chilkatsoft;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * POP3 and SMTP client handing its work on to javax.mail: Store "pop3"/"pop3s" and Transport
 * "smtp"/"smtps". Failures return false (or null, or -1) with the reason in lastErrorText().
 * Each protocol keeps a transcript (javax.mail's debug output; passwords are not traced).
 * A port of 0 means the protocol's default port.
 */
public class CkMailMan {
	/** Connect and read timeout, in milliseconds. */
	private static final int TIMEOUT_MS = 30000;

	private String _lastError = "";

	private String _mailHost = "";
	private int _mailPort = 110;
	private String _popUsername = "";
	private String _popPassword = "";
	private boolean _popSsl;
	private boolean _pop3Stls;
	private boolean _immediateDelete;
	private final StringBuffer _pop3Log = new StringBuffer();
	private Store _store;
	private Folder _inbox;

	private String _smtpHost = "";
	private int _smtpPort = 25;
	private String _smtpUsername = "";
	private String _smtpPassword = "";
	private boolean _smtpSsl;
	private boolean _startTls;
	private String _smtpAuthMethod = "";
	private final StringBuffer _smtpLog = new StringBuffer();
	private Transport _transport;

	public CkMailMan() {
	}

	/** Licence check: this stand-in holds no key, so every code is refused. */
	public boolean UnlockComponent(String unlockCode) {
		_lastError = "UnlockComponent: the component was not unlocked (no licence available).";
		return false;
	}

	public boolean IsUnlocked() {
		return false;
	}

	/** The last failure: what failed, the exception chain and the server's reply it carries. */
	public String lastErrorText() {
		return _lastError;
	}

	/** Parses an .eml file; null on failure. */
	public CkEmail LoadEml(String path) {
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			return new CkEmail(new MimeMessage(Session.getInstance(new Properties()), in), null);
		} catch (Exception e) {
			fail("LoadEml", e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					// Already read.
				}
			}
		}
	}

	// ---- POP3 ----

	public void put_MailHost(String host) {
		_mailHost = host == null ? "" : host.trim();
	}

	public void put_MailPort(int port) {
		_mailPort = port;
	}

	public void put_PopUsername(String username) {
		_popUsername = username == null ? "" : username;
	}

	public void put_PopPassword(String password) {
		_popPassword = password == null ? "" : password;
	}

	/** POP3 over TLS from the start (pop3s). */
	public void put_PopSsl(boolean ssl) {
		_popSsl = ssl;
	}

	/** Upgrade the POP3 connection with STLS; the session fails if the server cannot. */
	public void put_Pop3Stls(boolean stls) {
		_pop3Stls = stls;
	}

	/**
	 * Stored only: javax.mail sends DELE when the folder is closed, so deletions always take
	 * effect at Pop3EndSession (what false asks for; the project never passes true).
	 */
	public void put_ImmediateDelete(boolean immediateDelete) {
		_immediateDelete = immediateDelete;
	}

	public void ClearPop3SessionLog() {
		_pop3Log.setLength(0);
	}

	public String pop3SessionLog() {
		return _pop3Log.toString();
	}

	/** Connects and reads the server's greeting, without logging in. */
	public boolean VerifyPopConnection() {
		return verifyConnection("VerifyPopConnection", _mailHost, port(_mailPort, _popSsl ? 995 : 110), _popSsl,
				_pop3Log, "+OK");
	}

	/** Logs in and out again. */
	public boolean VerifyPopLogin() {
		Store store = null;
		try {
			store = popSession().getStore(_popSsl ? "pop3s" : "pop3");
			store.connect(_mailHost, port(_mailPort, -1), _popUsername, _popPassword);
			return true;
		} catch (Exception e) {
			return fail("VerifyPopLogin", e);
		} finally {
			closeQuietly(store);
		}
	}

	/** Logs in and opens INBOX read-write. True at once if a session is already open. */
	public boolean Pop3BeginSession() {
		if (_inbox != null && _inbox.isOpen()) {
			return true;
		}
		endSessionQuietly();
		Store store = null;
		try {
			store = popSession().getStore(_popSsl ? "pop3s" : "pop3");
			store.connect(_mailHost, port(_mailPort, -1), _popUsername, _popPassword);
			final Folder inbox = store.getFolder("INBOX");
			inbox.open(Folder.READ_WRITE);
			_store = store;
			_inbox = inbox;
			return true;
		} catch (Exception e) {
			closeQuietly(store);
			return fail("Pop3BeginSession", e);
		}
	}

	/** Closes INBOX, sending DELE for the messages marked deleted, then QUIT. True when no session is open. */
	public boolean Pop3EndSession() {
		final Folder inbox = _inbox;
		final Store store = _store;
		_inbox = null;
		_store = null;
		try {
			if (inbox != null && inbox.isOpen()) {
				inbox.close(true);
			}
			if (store != null) {
				store.close();
			}
			return true;
		} catch (Exception e) {
			closeQuietly(store);
			return fail("Pop3EndSession", e);
		}
	}

	/** Number of messages in the mailbox; -1 on failure. */
	public int CheckMail() {
		try {
			return openInbox("CheckMail").getMessageCount();
		} catch (Exception e) {
			fail("CheckMail", e);
			return -1;
		}
	}

	/** Downloads every message, leaving them on the server; null on failure. */
	public CkEmailBundle CopyMail() {
		try {
			final Folder inbox = openInbox("CopyMail");
			final CkEmailBundle bundle = new CkEmailBundle();
			for (Message message : inbox.getMessages()) {
				bundle.add(new CkEmail(new MimeMessage((MimeMessage) message), message));
			}
			return bundle;
		} catch (Exception e) {
			fail("CopyMail", e);
			return null;
		}
	}

	/**
	 * Marks the server's copy of the e-mail deleted (the message it was downloaded from in this
	 * session, else the one with the same Message-ID). The deletion happens at Pop3EndSession.
	 */
	public boolean DeleteEmail(CkEmail email) {
		try {
			final Folder inbox = openInbox("DeleteEmail");
			if (email == null) {
				throw new MessagingException("no e-mail given");
			}
			Message target = email.source() != null && email.source().getFolder() == inbox ? email.source() : null;
			if (target == null) {
				final String id = email.prepared().getMessageID();
				if (id == null) {
					throw new MessagingException("the e-mail has no Message-ID to find it on the server");
				}
				for (Message message : inbox.getMessages()) {
					final String[] ids = message.getHeader("Message-ID");
					if (ids != null && ids.length > 0 && id.trim().equals(ids[0].trim())) {
						target = message;
						break;
					}
				}
			}
			if (target == null) {
				throw new MessagingException("the e-mail is not on the server");
			}
			target.setFlag(Flags.Flag.DELETED, true);
			return true;
		} catch (Exception e) {
			return fail("DeleteEmail", e);
		}
	}

	// ---- SMTP ----

	public void put_SmtpHost(String host) {
		_smtpHost = host == null ? "" : host.trim();
	}

	public void put_SmtpPort(int port) {
		_smtpPort = port;
	}

	public void put_SmtpUsername(String username) {
		_smtpUsername = username == null ? "" : username;
	}

	public void put_SmtpPassword(String password) {
		_smtpPassword = password == null ? "" : password;
	}

	/** SMTP over TLS from the start (smtps). */
	public void put_SmtpSsl(boolean ssl) {
		_smtpSsl = ssl;
	}

	/** Upgrade the SMTP connection with STARTTLS; connecting fails if the server cannot. */
	public void put_StartTLS(boolean startTls) {
		_startTls = startTls;
	}

	/**
	 * "NONE": no authentication; "LOGIN" (or another SASL name): only that mechanism;
	 * "" (default): any mechanism the server offers. Authentication needs a user name.
	 */
	public void put_SmtpAuthMethod(String method) {
		_smtpAuthMethod = method == null ? "" : method.trim();
	}

	public void ClearSmtpSessionLog() {
		_smtpLog.setLength(0);
	}

	public String smtpSessionLog() {
		return _smtpLog.toString();
	}

	/** Connects and reads the server's greeting, without logging in. */
	public boolean VerifySmtpConnection() {
		return verifyConnection("VerifySmtpConnection", _smtpHost, port(_smtpPort, _smtpSsl ? 465 : 25), _smtpSsl,
				_smtpLog, "220");
	}

	/** Connects, authenticates as configured, and closes. */
	public boolean VerifySmtpLogin() {
		Transport transport = null;
		try {
			transport = connectTransport();
			return true;
		} catch (Exception e) {
			return fail("VerifySmtpLogin", e);
		} finally {
			closeQuietly(transport);
		}
	}

	/** Opens the connection later SendEmail calls use. True at once if it is already open. */
	public boolean OpenSmtpConnection() {
		if (get_IsSmtpConnected()) {
			return true;
		}
		closeQuietly(_transport);
		_transport = null;
		try {
			_transport = connectTransport();
			return true;
		} catch (Exception e) {
			return fail("OpenSmtpConnection", e);
		}
	}

	/** True when no connection is open or it closed cleanly. */
	public boolean CloseSmtpConnection() {
		final Transport transport = _transport;
		_transport = null;
		try {
			if (transport != null && transport.isConnected()) {
				transport.close();
			}
			return true;
		} catch (Exception e) {
			return fail("CloseSmtpConnection", e);
		}
	}

	public boolean get_IsSmtpConnected() {
		final Transport transport = _transport;
		return transport != null && transport.isConnected();
	}

	/** Sends the e-mail to all its recipients over the open connection (opened here if needed). */
	public boolean SendEmail(CkEmail email) {
		try {
			if (email == null) {
				throw new MessagingException("no e-mail given");
			}
			if (!get_IsSmtpConnected() && !OpenSmtpConnection()) {
				return false;
			}
			final MimeMessage message = email.prepared();
			if (message.getAllRecipients() == null || message.getAllRecipients().length == 0) {
				throw new MessagingException("the e-mail has no recipients");
			}
			_transport.sendMessage(message, message.getAllRecipients());
			return true;
		} catch (Exception e) {
			return fail("SendEmail", e);
		}
	}

	// ---- Helpers ----

	private Folder openInbox(String method) throws MessagingException {
		final Folder inbox = _inbox;
		if (inbox == null || !inbox.isOpen()) {
			throw new MessagingException(method + " needs an open POP3 session (Pop3BeginSession)");
		}
		return inbox;
	}

	private Session popSession() {
		final String protocol = _popSsl ? "pop3s" : "pop3";
		final Properties props = timeouts(protocol);
		if (_pop3Stls) {
			props.setProperty("mail." + protocol + ".starttls.enable", "true");
			props.setProperty("mail." + protocol + ".starttls.required", "true");
		}
		return session(props, _pop3Log);
	}

	private Transport connectTransport() throws MessagingException {
		final String protocol = _smtpSsl ? "smtps" : "smtp";
		final Properties props = timeouts(protocol);
		final boolean auth = !"NONE".equalsIgnoreCase(_smtpAuthMethod) && _smtpUsername.length() > 0;
		props.setProperty("mail." + protocol + ".auth", String.valueOf(auth));
		if (auth && _smtpAuthMethod.length() > 0) {
			props.setProperty("mail." + protocol + ".auth.mechanisms", _smtpAuthMethod.toUpperCase());
		}
		if (_startTls) {
			props.setProperty("mail." + protocol + ".starttls.enable", "true");
			props.setProperty("mail." + protocol + ".starttls.required", "true");
		}
		final Transport transport = session(props, _smtpLog).getTransport(protocol);
		transport.connect(_smtpHost, port(_smtpPort, -1), auth ? _smtpUsername : null, auth ? _smtpPassword : null);
		return transport;
	}

	private static Properties timeouts(String protocol) {
		final Properties props = new Properties();
		props.setProperty("mail." + protocol + ".connectiontimeout", String.valueOf(TIMEOUT_MS));
		props.setProperty("mail." + protocol + ".timeout", String.valueOf(TIMEOUT_MS));
		return props;
	}

	/** A session whose debug output goes into the given transcript. */
	private static Session session(Properties props, StringBuffer log) {
		final Session session = Session.getInstance(props);
		try {
			session.setDebugOut(new PrintStream(new LogStream(log), true, "ISO-8859-1"));
		} catch (java.io.UnsupportedEncodingException e) {
			// ISO-8859-1 is always supported.
		}
		session.setDebug(true);
		return session;
	}

	/** Opens a plain socket (TLS when ssl), reads the greeting and sends QUIT. */
	private boolean verifyConnection(String method, String host, int port, boolean ssl, StringBuffer log,
			String okPrefix) {
		Socket socket = null;
		try {
			if (host.length() == 0) {
				throw new MessagingException("no host name set");
			}
			socket = ssl ? SSLSocketFactory.getDefault().createSocket() : new Socket();
			socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
			socket.setSoTimeout(TIMEOUT_MS);
			if (ssl) {
				((SSLSocket) socket).startHandshake();
			}
			log.append("Connected to ").append(host).append(':').append(port).append(ssl ? " (TLS)" : "").append("\r\n");
			final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
			String line = in.readLine();
			// SMTP greetings may span several "220-" lines.
			while (line != null && line.length() > 3 && line.charAt(3) == '-') {
				log.append("S: ").append(line).append("\r\n");
				line = in.readLine();
			}
			log.append("S: ").append(line).append("\r\n");
			if (line == null || !line.startsWith(okPrefix)) {
				throw new MessagingException("unexpected greeting: " + line);
			}
			final Writer out = new OutputStreamWriter(socket.getOutputStream(), "ISO-8859-1");
			out.write("QUIT\r\n");
			out.flush();
			log.append("C: QUIT\r\n");
			return true;
		} catch (Exception e) {
			return fail(method, e);
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (Exception e) {
					// Closing only.
				}
			}
		}
	}

	/** The port to use: the given one when positive, else the protocol default (-1 lets javax.mail choose). */
	private static int port(int port, int defaultPort) {
		return port > 0 ? port : defaultPort;
	}

	private void endSessionQuietly() {
		final Folder inbox = _inbox;
		final Store store = _store;
		_inbox = null;
		_store = null;
		try {
			if (inbox != null && inbox.isOpen()) {
				inbox.close(false);
			}
		} catch (Exception e) {
			// Closing only.
		}
		closeQuietly(store);
	}

	private static void closeQuietly(AutoCloseable service) {
		if (service != null) {
			try {
				service.close();
			} catch (Exception e) {
				// Closing only.
			}
		}
	}

	private boolean fail(String method, Exception e) {
		final StringBuilder text = new StringBuilder(method).append(": ").append(e);
		Throwable cause = e instanceof MessagingException ? ((MessagingException) e).getNextException() : e.getCause();
		while (cause != null && cause != e) {
			text.append("\r\nCaused by: ").append(cause);
			cause = cause instanceof MessagingException ? ((MessagingException) cause).getNextException() : cause.getCause();
		}
		_lastError = text.toString();
		return false;
	}

	/**
	 * Appends bytes, read as ISO-8859-1, to a transcript. The trace includes message data, so
	 * past LOG_LIMIT characters the oldest half is dropped (the latest replies are kept).
	 */
	private static final class LogStream extends OutputStream {
		private static final int LOG_LIMIT = 256 * 1024;
		private final StringBuffer _log;

		LogStream(StringBuffer log) {
			_log = log;
		}

		@Override
		public void write(int b) {
			_log.append((char) (b & 0xff));
			trim();
		}

		@Override
		public void write(byte[] bytes, int offset, int length) {
			for (int i = offset; i < offset + length; i++) {
				_log.append((char) (bytes[i] & 0xff));
			}
			trim();
		}

		private void trim() {
			synchronized (_log) {
				if (_log.length() > LOG_LIMIT) {
					_log.delete(0, _log.length() - LOG_LIMIT / 2);
					_log.insert(0, "[...]\r\n");
				}
			}
		}
	}
}
