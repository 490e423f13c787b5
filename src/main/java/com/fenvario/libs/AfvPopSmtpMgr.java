package com.fenvario.libs;

import android.util.Log;

import com.fenvario.libs.stringutils.StringUtils;

import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.ConnectionListener;
import javax.mail.event.FolderEvent;
import javax.mail.event.FolderListener;
import javax.mail.event.MessageCountEvent;
import javax.mail.event.MessageCountListener;
import javax.mail.event.StoreEvent;
import javax.mail.event.StoreListener;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;

/**
 * Gerenciador POP3 e SMTP: envia as mensagens pendentes (AfvSmtpSender) e depois recebe as da
 * caixa de entrada POP3.
 * <p>
 * javax.mail delivers the listener events (all but pop3OnMessageProcessing and
 * smtpCreateMessage) on its own event thread, shortly after they happen.
 * </p>
 */
public class AfvPopSmtpMgr {

	/**
	 * Ouvinte da transação POP3.
	 */
	public static interface Pop3TransactionListener {
		void pop3OnNotification(StoreEvent e);

		void pop3OnMessagesAdded(MessageCountEvent e);

		void pop3OnMessagesRemoved(MessageCountEvent e);

		/**
		 * Processar uma mensagem recebida.
		 * 
		 * @return true se foi processada; só então ela é apagada do servidor.
		 */
		boolean pop3OnMessageProcessing(Message msg);

		void pop3OnFolderCreated(FolderEvent e);

		void pop3OnFolderDeleted(FolderEvent e);

		void pop3OnFolderRenamed(FolderEvent e);

		void pop3OnConnectionOpened(ConnectionEvent e);

		void pop3OnConnectionDisconnected(ConnectionEvent e);

		void pop3OnConnectionClosed(ConnectionEvent e);
	}

	/**
	 * Ouvinte da transação SMTP.
	 */
	public static interface SmtpTransactionListener {
		void smtpOnMessageDelivered(TransportEvent e);

		void smtpOnMessageNotDelivered(TransportEvent e);

		void smtpOnMessagePartiallyDelivered(TransportEvent e);

		void smtpOnConnectionOpened(ConnectionEvent e);

		void smtpOnConnectionDisconnected(ConnectionEvent e);

		void smtpOnConnectionClosed(ConnectionEvent e);

		/**
		 * Próxima mensagem a enviar, ou null quando não houver mais.
		 */
		AfvSmtpSender.AfvSmtpMessage smtpCreateMessage();
	}

	private final AfvSmtpSender _smtpSender;

	private final String _strServidorPop;
	private final String _strPortaPop;
	private final Pop3TransactionListener _pop3Listener;

	private String _strUsuarioPop = "";
	private String _strSenhaPop = "";
	private boolean _bAutenticacaoPop = false;
	private boolean _bSslPop = false;
	private boolean _bTlsPop = false;
	private boolean _bDebug = false;

	/**
	 * Construtor com os servidores POP3 e SMTP.
	 * 
	 * @param servidorPop
	 *            Nome/IP do servidor POP3.
	 * @param portaPop
	 *            Porta POP3 (texto).
	 * @param servidorSmtp
	 *            Nome/IP do servidor SMTP.
	 * @param portaSmtp
	 *            Porta SMTP (texto).
	 */
	public AfvPopSmtpMgr(String servidorPop, String portaPop, String servidorSmtp, String portaSmtp,
			Pop3TransactionListener pop3Listener, SmtpTransactionListener smtpListener) {
		_strServidorPop = servidorPop;
		_strPortaPop = portaPop;
		_pop3Listener = pop3Listener;

		_smtpSender = new AfvSmtpSender(servidorSmtp, portaSmtp);

		if (smtpListener != null) {
			final SmtpEvents events = new SmtpEvents(smtpListener);

			_smtpSender.setConnectionListener(events);
			_smtpSender.setTransportListener(events);
			_smtpSender.setMessageMgrListener(events);
		}
	}

	public void setUsuarioPop(String usuario) {
		_strUsuarioPop = usuario;
	}

	public void setSenhaPop(String senha) {
		_strSenhaPop = senha;
	}

	/**
	 * Usuário SMTP (AfvComunicationActivity passa aqui o mesmo usuário do POP3).
	 */
	public void setUsuarioSmtp(String usuario) {
		_smtpSender.setUser(usuario);
	}

	/**
	 * Senha SMTP (AfvComunicationActivity passa aqui a mesma senha do POP3).
	 */
	public void setSenhaSmtp(String senha) {
		_smtpSender.setPass(senha);
	}

	/**
	 * POP3 has no session without login: USER/PASS are always sent, as AfvSmtpSender always
	 * passes its credentials (AfvSmtpSender.java:387-389). The value is only kept.
	 */
	public void setHabilitaAutenticacaoPop(boolean habilita) {
		_bAutenticacaoPop = habilita;
	}

	/**
	 * POP3 sobre SSL (protocolo "pop3s").
	 */
	public void setHabilitaSslPop(boolean habilita) {
		_bSslPop = habilita;
	}

	/**
	 * POP3 com STLS quando o servidor oferecer.
	 */
	public void setHabilitaTlsPop(boolean habilita) {
		_bTlsPop = habilita;
	}

	public void setHabilitaAutenticacaoSmtp(boolean habilita) {
		_smtpSender.setAuth(habilita);
	}

	public void setHabilitaSslSmtp(boolean habilita) {
		_smtpSender.setSsl(habilita);
	}

	public void setHabilitaTlsSmtp(boolean habilita) {
		_smtpSender.setTls(habilita);
	}

	/**
	 * Saída de depuração do javax.mail nos dois lados.
	 */
	public void setDebug(boolean debug) {
		_bDebug = debug;
		_smtpSender.setDebug(debug);
	}

	/**
	 * Envia as mensagens (SMTP) e depois recebe a caixa de entrada (POP3). Bloqueia até o fim.
	 * 
	 * @return true somente se as duas partes tiverem sucesso.
	 */
	public boolean startTransactions() {
		// POP3 runs even when SMTP fails, as in the beta manager.
		final boolean bSmtp = startTransactionSmtp();
		final boolean bPop3 = startTransactionPop3();

		return bSmtp && bPop3;
	}

	private boolean startTransactionSmtp() {
		try {
			// Errors while sending are logged by AfvSmtpSender itself, which then returns false.
			return _smtpSender.sendMail();
		} catch (Exception ex) {
			AfvSys.addLog(ex);
		}

		return false;
	}

	/**
	 * Each message goes to pop3OnMessageProcessing and is marked DELETED when that returns true;
	 * close(true) then removes them. Success needs every message processed.
	 */
	private boolean startTransactionPop3() {
		if (_pop3Listener == null) {
			Log.w("aca.libs.AfvPopSmtpMgr", "O ouvinte da transação POP3 não foi definido.");
			return false;
		}

		final String strProtocol = _bSslPop ? "pop3s" : "pop3";
		final String strPrefix = "mail." + strProtocol + ".";

		Properties properties = new Properties();
		properties.put("mail.store.protocol", strProtocol);
		properties.put(strPrefix + "host", StringUtils.defaultString(_strServidorPop));
		// An empty port leaves the protocol default (110, or 995 for pop3s).
		if (!StringUtils.isBlank(_strPortaPop))
			properties.put(strPrefix + "port", _strPortaPop.trim());
		properties.put(strPrefix + "starttls.enable", _bTlsPop ? "true" : "false");
		properties.put("mail.debug", _bDebug ? "true" : "false");
		// Same 10 s connect and read timeouts as AfvSmtpSender.
		properties.put(strPrefix + "connectiontimeout", "10000");
		properties.put(strPrefix + "timeout", "10000");

		final Pop3Events events = new Pop3Events(_pop3Listener);
		Store store = null;
		Folder folder = null;
		boolean isSuccess = false;

		try {
			Session session = Session.getInstance(properties);
			session.setDebug(_bDebug);

			store = session.getStore(strProtocol);
			// Connection events come from the store only; the folder's own open/close would
			// report the same connection twice.
			store.addConnectionListener(events);
			store.addStoreListener(events);
			store.addFolderListener(events);
			store.connect(_strServidorPop, _strUsuarioPop, _strSenhaPop);

			folder = store.getFolder("INBOX");
			folder.addMessageCountListener(events);
			folder.open(Folder.READ_WRITE);

			boolean isAllProcessed = true;

			for (Message msg : folder.getMessages()) {
				if (_pop3Listener.pop3OnMessageProcessing(msg))
					msg.setFlag(Flags.Flag.DELETED, true);
				else
					isAllProcessed = false;
			}

			// POP3 deletes the marked messages only when the folder is closed with expunge.
			folder.close(true);
			folder = null;

			store.close();
			store = null;

			isSuccess = isAllProcessed;
		} catch (Exception ex) {
			AfvSys.addLog(ex);
		} finally {
			// After a failure, messages already processed are still removed, so they are not
			// imported again on the next run.
			if (folder != null && folder.isOpen()) {
				try {
					folder.close(true);
				} catch (MessagingException e) {
					AfvSys.addLog(e);
				}
			}

			// Only a connected store is closed: close() always reports "closed" to the listener.
			if (store != null && store.isConnected()) {
				try {
					store.close();
				} catch (MessagingException e) {
					AfvSys.addLog(e);
				}
			}
		}

		return isSuccess;
	}

	/**
	 * Repassa os eventos javax.mail do POP3 ao ouvinte.
	 */
	private static final class Pop3Events implements ConnectionListener, StoreListener, FolderListener,
			MessageCountListener {
		private final Pop3TransactionListener _listener;

		Pop3Events(Pop3TransactionListener listener) {
			_listener = listener;
		}

		@Override
		public void opened(ConnectionEvent e) {
			_listener.pop3OnConnectionOpened(e);
		}

		@Override
		public void disconnected(ConnectionEvent e) {
			_listener.pop3OnConnectionDisconnected(e);
		}

		@Override
		public void closed(ConnectionEvent e) {
			_listener.pop3OnConnectionClosed(e);
		}

		@Override
		public void notification(StoreEvent e) {
			_listener.pop3OnNotification(e);
		}

		@Override
		public void folderCreated(FolderEvent e) {
			_listener.pop3OnFolderCreated(e);
		}

		@Override
		public void folderDeleted(FolderEvent e) {
			_listener.pop3OnFolderDeleted(e);
		}

		@Override
		public void folderRenamed(FolderEvent e) {
			_listener.pop3OnFolderRenamed(e);
		}

		@Override
		public void messagesAdded(MessageCountEvent e) {
			_listener.pop3OnMessagesAdded(e);
		}

		@Override
		public void messagesRemoved(MessageCountEvent e) {
			_listener.pop3OnMessagesRemoved(e);
		}
	}

	/**
	 * Repassa os eventos do AfvSmtpSender ao ouvinte.
	 */
	private static final class SmtpEvents implements ConnectionListener, TransportListener,
			AfvSmtpSender.MessageMgrListener {
		private final SmtpTransactionListener _listener;

		SmtpEvents(SmtpTransactionListener listener) {
			_listener = listener;
		}

		@Override
		public void opened(ConnectionEvent e) {
			_listener.smtpOnConnectionOpened(e);
		}

		@Override
		public void disconnected(ConnectionEvent e) {
			_listener.smtpOnConnectionDisconnected(e);
		}

		@Override
		public void closed(ConnectionEvent e) {
			_listener.smtpOnConnectionClosed(e);
		}

		@Override
		public void messageDelivered(TransportEvent e) {
			_listener.smtpOnMessageDelivered(e);
		}

		@Override
		public void messageNotDelivered(TransportEvent e) {
			_listener.smtpOnMessageNotDelivered(e);
		}

		@Override
		public void messagePartiallyDelivered(TransportEvent e) {
			_listener.smtpOnMessagePartiallyDelivered(e);
		}

		@Override
		public AfvSmtpSender.AfvSmtpMessage createMessage() {
			return _listener.smtpCreateMessage();
		}
	}
}
