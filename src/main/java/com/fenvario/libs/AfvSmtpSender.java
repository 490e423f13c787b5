package com.fenvario.libs;

import android.util.Log;

import com.fenvario.libs.stringutils.StringUtils;
import com.p.libs.FileSystem;

import java.io.File;
import java.security.Security;
import java.util.ArrayList;
import java.util.Properties;

import javax.activation.CommandMap;
import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.activation.MailcapCommandMap;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.event.ConnectionListener;
import javax.mail.event.TransportListener;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Classe para envio de e-mail.
 */
public class AfvSmtpSender extends AfvBaseMail {
	
	/**
	 * Interface para definição de propriedades de envio de mensagem.
	 */
	public static interface MessageMgrListener{
		/**
		 * Criar uma nova mensagem para ser enviada.
		 * @return Retorna a mensagem.
		 */
		AfvSmtpMessage createMessage();
	}
	
	/**
	 * Classe para representação de mensagens de e-mail.
	 */
	public static class AfvSmtpMessage {
		/**
		 * Every field starts empty, never null. An empty sender is replaced by the authentication
		 * user when the message is sent.
		 */
		private String _strTo = "";
		private String _strFrom = "";
		private String _strSubject = "";
		/**
		 * getCc and getAttachments return these lists directly, so changes made by callers affect
		 * the message.
		 */
		private final ArrayList<String> _arrCc = new ArrayList<String>();
		private String _strMessage = "";
		private final ArrayList<String> _arrAttachments = new ArrayList<String>();
		private String _strID = "";

		/**
		 * Construtor padrão.
		 */
		public AfvSmtpMessage() {
		}

		/**
		 * Construtor com parâmetros de definição.
		 * 
		 * @param to
		 *            String com o endereço de e-mail destino.
		 * @param subject
		 *            String com o assunto da mensagem.
		 * @param message
		 *            String com o corpo da mensagem
		 */
		public AfvSmtpMessage(String to, String subject, String message) {
			_strTo = to;
			_strSubject = subject;
			_strMessage = message;
		}

		/**
		 * Definir o endereço de destino da mensagem.
		 * 
		 * @param to
		 *            String com o destinatário.
		 */
		public void setTo(String to) {
			_strTo = to;
		}

		/**
		 * Definir o endereço de origem da mensagem.
		 * 
		 * @param from
		 *            String com o e-mail de origem.
		 */
		public void setFrom(String from) {
			_strFrom = from;
		}

		/**
		 * Definir o assunto da mensagem.
		 * 
		 * @param subject
		 *            String do assunto a ser definido.
		 */
		public void setSubject(String subject) {
			_strSubject = subject;
		}

		/**
		 * Definir os CCs da mensagem.
		 * 
		 * @param cc
		 *            String usando ponto&vírgula para separar os endereços de
		 *            e-mail.
		 */
		public void setCc(String cc) {
			// Existing CCs are cleared first, so this replaces the list rather than appending to
			// it. Entries are split on ";" and trimmed; "a; b" gives "a" and "b". Empty pieces are
			// kept: "" gives one empty entry, and "a;;b" gives three entries. A null argument
			// throws.
			_arrCc.clear();
			for (String s : cc.split(";"))
				addCc(s.trim());
		}

		/**
		 * Definir os CC da mensagem.
		 * 
		 * @param cc
		 *            String com o endereço de destino da cópia.
		 */
		public void addCc(String cc) {
			_arrCc.add(cc);
		}

		/**
		 * Definir o corpo da mensagem.
		 * 
		 * @param message
		 *            String com a mensagem.
		 */
		public void setMessage(String message) {
			_strMessage = message;
		}

		/**
		 * Definir os anexos da mensagem.
		 * 
		 * @param fleAttach
		 *            Arquivo para ser anexado da mensagem.
		 */
		public void addAtach(File fleAttach) {
			// A missing file fails here rather than during sending. Existence is checked only when
			// the file is added.
			if (fleAttach.exists())
				_arrAttachments.add(fleAttach.getPath());
			else
				throw new RuntimeException("O arquivo \""
						+ fleAttach.getPath() + "\" não existe.");
		}

		/**
		 * Remover todos os anexos.
		 */
		public void removeAllAttachments() {
			_arrAttachments.clear();
		}

		/**
		 * Obter o destino da mensagem.
		 * 
		 * @return String com o endereço de destino.
		 */
		public String getTo() {
			return _strTo;
		}

		/**
		 * Obter a origem da mensagem.
		 * 
		 * @return String com o endereço de origem.
		 */
		public String getFrom() {
			return _strFrom;
		}

		/**
		 * Obter o assunto da mensagem.
		 * 
		 * @return String com o assunto da mensagem.
		 */
		public String getSubject() {
			return _strSubject;
		}

		/**
		 * Obter a lista de endereços de cópia da mensagem.
		 * 
		 * @return Lista de endereços de destino de cópia da mensagem.
		 */
		public ArrayList<String> getCc() {
			return _arrCc;
		}

		/**
		 * Obter o corpo da mensagem.
		 * 
		 * @return String com o corpo da mensagem.
		 */
		public String getMessage() {
			return _strMessage;
		}

		/**
		 * Obter a lista de anexos para serem enviados junto a mensagem.
		 * 
		 * @return Array com todos anexos.
		 */
		public ArrayList<String> getAttachments() {
			return _arrAttachments;
		}
		
		/**
		 * Definir a identificação da mensagem.
		 * @param id 
		 * String com a identificação da mensagem.
		 */
		public void setID(String id){
			_strID = id;
		}
		
		/**
		 * Obter a identificação da mensagem.
		 * @return Retorna a string com a identificação.
		 */
		public String getID(){
			return _strID;
		}
	}
	
	private MessageMgrListener _messagesMgrListener;

	private ConnectionListener _connListener;
	private TransportListener _transportListener;

	private AfvSimpleAuth _auth = null;

	static {
		// Runs once, when the class is first loaded, so the provider is registered before any
		// session is created.
		Security.addProvider(new JSSEProvider());
	}

	/**
	 * Construtor com definição do servidor de envio de e-mail.
	 * 
	 * @param strHost
	 *            String com o nome/IP do servidor.
	 * @param strPort
	 *            String com o número da porta de conexão.
	 */
	public AfvSmtpSender(String strHost, String strPort) {
		super(strHost, strPort);
		_auth = new AfvSimpleAuth();

		// Edits the process-wide default command map, so JavaMail can find content handlers for
		// text, multipart and message/rfc822 parts when it writes the message. The cast assumes
		// the default map is a MailcapCommandMap.
		MailcapCommandMap mc = (MailcapCommandMap) CommandMap
				.getDefaultCommandMap();
		mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
		mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
		mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
		mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
		mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
		CommandMap.setDefaultCommandMap(mc);
	}

	/**
	 * Definir ouvinte de conexão com o servidor de e-mail.
	 * 
	 * @param e
	 *            Conexão com o servidor.
	 */
	public void setConnectionListener(ConnectionListener e) {
		_connListener = e;
	}

	/**
	 * Definir ouvinte para eventos condicionados ao envio de mensagens.
	 * 
	 * @param e
	 *            Evento para trato de sucesso/fracasso no envio de mensagens.
	 */
	public void setTransportListener(TransportListener e) {
		_transportListener = e;
	}
	
	/**
	 * Definir o ouvinte responsável pela definição das mensagens através da interface.
	 * @param e
	 * Interface do ouvinte.
	 */
	public void setMessageMgrListener(MessageMgrListener e){
		_messagesMgrListener = e;
	}

	/**
	 * Definir o usuário a ser usado para autenticação.
	 * 
	 * @param user
	 *            String com o nome de usuário de autenticação.
	 */
	public void setUser(String user) {
		_auth.setUser(user);
	}

	/**
	 * Definir a senha para autenticação.
	 * 
	 * @param pass
	 *            String com a senha de autenticação.
	 */
	public void setPass(String pass) {
		_auth.setPass(pass);
	}

	/**
	 * Enviar todas as mensagens definida pela mensagem.
	 * 
	 * @return Retorna true caso a mensagem tenha sido enviada com sucesso, caso
	 *         contrário false.
	 */
	public boolean sendMail() {
		Properties properties = new Properties();
		properties.clear();
		properties.put("mail.transport.protocol", "smtp");
		// STARTTLS is enabled when either TLS or SSL is set.
		properties.put("mail.smtp.starttls.enable", (isTls() | isSsl()) ? "true"
				: "false");
		properties.put("mail.smtp.host", getServerHost());
		properties.put("mail.smtp.auth", isAuth() ? "true" : "false");
		properties.put("mail.smtp.user", _auth.getUser());
		properties.put("mail.debug", isDebug() ? "true" : "false");
		properties.put("mail.smtp.port", getServerPor());
		properties.put("mail.smtp.socketFactory.port", getServerPor());
		// Connect and read timeouts are 10000 ms, that is 10 seconds each.
		properties.put("mail.smtp.connectiontimeout", "10000");
		properties.put("mail.smtp.timeout", "10000");

		if (isSsl()) {
			properties.put("mail.smtp.socketFactory.class",
					"javax.net.ssl.SSLSocketFactory");
		}

		// With the SSL factory set, this stops a fallback to a plain socket.
		properties.put("mail.smtp.socketFactory.fallback", "false");

		Transport tr = null;
		boolean isSuccess = false;

		try {
			Session session = Session.getInstance(properties,
					_auth);
			session.setDebug(isDebug());

			if (_messagesMgrListener != null) {

				AfvSmtpMessage afvMsg = null;

				// Messages are pulled from the listener until it returns null. The transport opens
				// only on the first message, so an immediate null means no connection is made, yet
				// the method still returns true.
				while ((afvMsg = _messagesMgrListener.createMessage()) != null) {
					if (tr == null) {
						tr = session.getTransport("smtp");
						assignEvents(tr);
						// The stored user and password are always passed here, whatever isAuth
						// returns.
						tr.connect(getServerHost(), _auth.getUser(), _auth.getPass());
					}

					MimeMessage msg = new MimeMessage(session);

					msg.setRecipient(Message.RecipientType.TO,
							new InternetAddress(afvMsg.getTo()));
					// When the message has no sender, the authentication user is used instead.
					msg.setFrom(new InternetAddress(StringUtils.defaultString(StringUtils.isEmpty(afvMsg.getFrom()) ? _auth.getUser() : afvMsg.getFrom())));
					msg.setSubject(StringUtils.defaultString(afvMsg.getSubject()),
							"UTF-8");

					if (afvMsg.getCc().size() > 0) {
						Address[] addrs = new Address[afvMsg.getCc().size()];
						for (int i = 0; i < afvMsg.getCc().size(); i++)
							addrs[i] = new InternetAddress(afvMsg.getCc()
									.get(i));
						msg.setRecipients(Message.RecipientType.CC, addrs);
					}

					// With attachments, the body goes first as a text part, then each file follows
					// as its own part. Spaces in file names become underscores, so "my file.txt"
					// is sent as "my_file.txt".
					if (afvMsg.getAttachments().size() > 0) {
						MimeMultipart mmp = new MimeMultipart();
						MimeBodyPart mbpMsg = new MimeBodyPart();
						mbpMsg.setText(afvMsg.getMessage(), "UTF-8");
						mmp.addBodyPart(mbpMsg);

						for (int i = 0; i < afvMsg.getAttachments().size(); i++) {
							DataSource src = new FileDataSource(afvMsg
									.getAttachments().get(i));
							MimeBodyPart mbpAttach = new MimeBodyPart();
							mbpAttach.setDataHandler(new DataHandler(src));
							mbpAttach.setFileName(FileSystem.getName(
									afvMsg.getAttachments().get(i)).replace(" ",
									"_"));
							mbpAttach.setDisposition(MimeBodyPart.ATTACHMENT);
							mmp.addBodyPart(mbpAttach);
						}
						msg.setContent(mmp);
					} else
						msg.setText(afvMsg.getMessage(), "UTF-8");

					// getAllRecipients covers both TO and CC, so CC addresses are delivered over
					// the same connection.
					tr.sendMessage(msg, msg.getAllRecipients());

					// Intervalo entre o envio de cada mensagem.
					Thread.sleep(2000);
				}
				// Set only when the loop ends normally. An exception on any message, including
				// after others were already sent, logs the error and returns false.
				isSuccess = true;
			} else
				Log.w("aca.libs.AfvSmtpSender", "O ouvinte de gerenciamento de mensagens não foi definido.");
		} catch (Exception ex) {
			AfvSys.addLog(ex);
		} finally {
			// Listeners are removed even when close fails, so the same listener objects can be
			// attached to the next transport.
			if (tr != null) {
				try {
					tr.close();
				} catch (MessagingException e) {
					AfvSys.addLog(e);
				} finally {
					unassignEvents(tr);
				}
				tr = null;
			}
		}

		return isSuccess;
	}

	/**
	 * Listeners that are not set are skipped, so either one may be null.
	 */
	private void assignEvents(Transport tr) {
		if (tr == null)
			return;

		if (_connListener != null)
			tr.addConnectionListener(_connListener);
		if (_transportListener != null)
			tr.addTransportListener(_transportListener);

	}

	private void unassignEvents(Transport tr) {
		if (tr == null)
			return;

		if (_connListener != null)
			tr.removeConnectionListener(_connListener);
		if (_transportListener != null)
			tr.removeTransportListener(_transportListener);
	}

}
