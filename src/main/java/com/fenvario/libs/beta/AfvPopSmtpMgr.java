package com.fenvario.libs.beta;

import com.fenvario.libs.AfvSys;

/**
 * <p>
 * Gerenciador POP3 e SMTP, unificando as duas classes sobre o comando da mesma. 
 * Objeto desenvolvido para framework manipular os dois controllers de maneira única.
 * </p>
 */
class AfvPopSmtpMgr {

	private final AfvSmtpSender _smtpSender;
	private final AfvPop3Receiver _pop3Receiver;
	
	private final Pop3TransactionListener _pop3Listener;
	private final SmtpTransactionListener _smtpListener;

	/**
	 * Instancia o gerenciador com os servidores POP3 e SMTP
	 * 
	 */
	public AfvPopSmtpMgr(final String servidorPop, final int portaPop, final String servidorSmtp, final int portaSmtp,
			final Pop3TransactionListener pop3Listener, final SmtpTransactionListener smtpListener) throws Exception {

		//Instancia controller!
		_pop3Receiver = new AfvPop3Receiver(servidorPop, portaPop);
		_smtpSender = new AfvSmtpSender(servidorSmtp, portaSmtp);
		
		//Passa referencia para os Listeners
		_pop3Receiver.setTransactionListener(_pop3TransListener);
		// These wrapper fields are declared further down, but Java runs field initializers before
		// the constructor body, so they are already set here.
		_pop3Receiver.setMessageProcessingListener(_pop3MessageListener);
		
		_smtpSender.setTransactionListener(_smtpTransListener);
		_smtpSender.setMessageProcessingListener(_smtpMessageListener);

		// The wrappers forward without a null check, so both caller listeners must be non-null
		// once a connection event or message fires.
		_pop3Listener = pop3Listener;
		_smtpListener = smtpListener;

	}

	/**
	 * 
	 * Método para disparo da transação
	 * 
	 * @return
	 */
	private boolean startTransactionSMTP(){
		
		// Any exception becomes false. The listener gets the full message in debug mode, otherwise
		// only the text before the first '|'.
		try{
			return _smtpSender.sendMail();
		}catch (Exception e) {
			if (_smtpListener != null)
				_smtpListener.smtpOnMessageStatusException(_smtpSender.isDebug() ? e.getMessage() : formatMsgException( e.getMessage()));
			AfvSys.addLog(e);
		}
		return false;
		
	}

	/**
	 * 
	 * Método para disparo da transação
	 * 
	 * @return
	 */
	private boolean startTransactionPOP3(){
		
		// Same handling as the SMTP path, using the POP3 listener and the receiver's debug flag.
		try{
			return _pop3Receiver.getMessages();
		}catch (Exception e) {
			if (_pop3Listener != null)
				_pop3Listener.pop3OnMessageStatusException(_pop3Receiver.isDebug() ? e.getMessage() : formatMsgException( e.getMessage()));
			AfvSys.addLog(e);
		}
		return false;
		
	}
	
	/**
	 * 
	 * Inicia transações de POP3|SMTP
	 * 
	 * @return
	 */
	public boolean startTransactions(){
		
		try{
			
			// SMTP always runs first, and POP3 still runs when SMTP fails. The result is true only
			// when both succeed.
			final boolean bSmtp = startTransactionSMTP();
			final boolean bPOP3 = startTransactionPOP3();
			
			return bSmtp && bPOP3 ? true : false;
			
		}catch (Exception e) {
			AfvSys.addLog(e);
		}
		return false;
		
	}
	
	/**
	 * Ativa ou desativa o modo de depuração
	 * 
	 * @param enable
	 */
	public void setDebug(final boolean enable) {
		_pop3Receiver.setDebug(enable);
		_smtpSender.setDebug(enable);
	}

	/**
	 * Usuário Pop3
	 * 
	 * @param usuario
	 */
	public void setUsuarioPop(final String usuario) {
		this._pop3Receiver.setUser(usuario);
	}

	/**
	 * Senha Pop3
	 * 
	 * @param senha
	 */
	public void setSenhaPop(final String senha) {
		this._pop3Receiver.setPass(senha);
	}

	/**
	 * Habilita TLS no Pop3
	 * 
	 * @param habilita
	 */
	public void setHabilitaTlsPop(final boolean habilita) {
		this._pop3Receiver.setPopTLS(habilita);
	}

	/**
	 * Habilita Ssl no Pop3
	 * 
	 * @param habilita
	 */
	public void setHabilitaSslPop(final boolean habilita) {
		this._pop3Receiver.setPopSsl(habilita);
	}

	/**
	 * Seta o diretorio de backup eml da caixa mestre.
	 * 
	 * @param folderCaixaMaster
	 */
	public void setDiretorioSalvarEmailsCaixaMestrePop(final String folderCaixaMaster) {
		this._pop3Receiver.setFolderForSaveEmlCxMaster(folderCaixaMaster);
	}

	/**
	 * Seta o email da caixa mestre
	 * 
	 * @param emailDestino
	 */
	public void setEmailDestinoCaixaMestrePop(final String emailDestino) {
		this._pop3Receiver.setEmailDestineBoxMaster(emailDestino);
	}
	
	/**
	 * Diretorio que salva os anexos do email.
	 * 
	 * @param diretorioSalvarAnexosEmail
	 */
	public void setDiretorioSalvaAnexosEmailPop(final String diretorioSalvarAnexosEmail) {
		this._pop3Receiver.setFolderForSaveAttachment(diretorioSalvarAnexosEmail);
	}

	/**
	 * One folder is shared by both sides for EML copies.
	 */
	public void setDiretorioSalvaEmlTeste(final String diretorioSalvarEml){
		this._pop3Receiver.setFolderForSaveEml(diretorioSalvarEml);
		this._smtpSender.setFolderForSaveEml(diretorioSalvarEml);
	}

	/**
	 * Envia conexão e de transações do gerenciador para Chamador
	 */
	private final AfvPop3Receiver.TransactionListener _pop3TransListener = new AfvPop3Receiver.TransactionListener() {

		@Override
		public void onConnectionOpened() {
			_pop3Listener.pop3OnConnectionOpened();
		}

		@Override
		public void onConnectionDisconnected() {
			_pop3Listener.pop3OnConnectionDisconnected();
		}

		@Override
		public void onLogged() {
			_pop3Listener.pop3OnLogged();
		}
		
	};

	/**
	 * Envia transação de mensagens do gerenciador para Chamador
	 */
	private final AfvPop3Receiver.MessageProcessingListener _pop3MessageListener = new AfvPop3Receiver.MessageProcessingListener() {

		@Override
		public boolean onMessageProcessing(final AfvEmailObject msg){
			// The caller's return value decides whether the receiver deletes the message from the
			// server.
			return _pop3Listener.pop3OnMessageProcessing(msg);
		}

		@Override
		public void onMessageNotProcessing(final String subject, final String errorLog) {
			_pop3Listener.pop3OnMessageNotProcessing(subject, errorLog);
		}

	};

	/**
	 * Listener utilizado para obtenção de status de conexão de transação
	 */
	public interface Pop3TransactionListener {

		// /socket
		public void pop3OnConnectionOpened();
		public void pop3OnConnectionDisconnected();
		public void pop3OnLogged();

		// mensagens
		public boolean pop3OnMessageProcessing(final AfvEmailObject msg);
		public void pop3OnMessageNotProcessing(final String subject, final String errorLog);
		// status envio do e-mail|exceção
		public void pop3OnMessageStatusException(final String errorLog);

	}
	
	/**
	 * Usuário Smtp
	 * 
	 * @param usuario
	 */
	public void setUsuarioSmtp(final String usuario) {
		this._smtpSender.setUser(usuario);
	}

	/**
	 * Senha Smtp
	 * 
	 * @param senha
	 */
	public void setSenhaSmtp(final String senha) {
		this._smtpSender.setPass(senha);
	}

	/**
	 * Habilita se servidor smtp terá conexão tls
	 * 
	 * @param habilita
	 */	
	public void setHabilitaStartTLSSmtp(final boolean habilita){
		this._smtpSender.setSmtpStartTLS(habilita);
	}
	
	/**
	 * Habilita se servidor smtp terá conexão ssl
	 * 
	 * @param habilita
	 */
	public void setHabilitaSslSmtp(final boolean habilita){
		this._smtpSender.setSmtpSsl(habilita);
	}
	
	/**
	 * Habilita se servidor smtp terá autenticação
	 * 
	 * @param habilita
	 */
	public void setHabilitaAuthMethodSmtp( final boolean habilita){
		this._smtpSender.setSmtpAuthMethod(habilita);
	}

	/**
	 * Somente Gerar arquivos EML DE BACKUP
	 * 
	 * @param habilita
	 */
	public void setSomenteGerarArquivosEml( final boolean habilita){
		this._smtpSender.setOnlyGenerateEMLFiles(habilita);
	}
	
	/**
	 * Envia conexão e de transações do gerenciador para Chamador
	 */
	private final AfvSmtpSender.TransactionListener _smtpTransListener = new AfvSmtpSender.TransactionListener() {

		@Override
		public void onConnectionOpened() {
			_smtpListener.smtpOnConnectionOpened();
		}

		@Override
		public void onConnectionDisconnected() {
			_smtpListener.smtpOnConnectionDisconnected();
		}

		@Override
		public void onLogged() {
			_smtpListener.smtpOnLogged();
		}
		
	};

	/**
	 * Envia transação de mensagens do gerenciador para Chamador
	 */
	private final AfvSmtpSender.MessageProcessingListener _smtpMessageListener = new AfvSmtpSender.MessageProcessingListener() {

		@Override
		public AfvEmailObject onCreateMessage(){
			return _smtpListener.smtpCreateMessage();
		}

		@Override
		public void onMessageNotDelivered(final AfvEmailObject afvEmailObj, final String errorLog) {
			_smtpListener.smtpOnMessageNotDelivered(afvEmailObj, errorLog);
		}

		@Override
		public void onMessageDelivered(final AfvEmailObject afvEmailObj) {
			_smtpListener.smtpOnMessageDelivered(afvEmailObj);
		}

		
	};

	/**
	 * Listener utilizado para obtenção de status de conexão de transação
	 */
	public interface SmtpTransactionListener {

		// /socket
		public void smtpOnConnectionOpened();
		public void smtpOnConnectionDisconnected();
		public void smtpOnLogged();

		// mensagens
		public AfvEmailObject smtpCreateMessage();
		public void smtpOnMessageNotDelivered(final AfvEmailObject afvEmailObj, final String errorLog);
		public void smtpOnMessageDelivered(final AfvEmailObject afvEmailObj);
		
		// status envio do e-mail|exceção
		public void smtpOnMessageStatusException(final String errorLog);

	}
	
	private String formatMsgException(final String message){
		// Keeps the user-facing part of a message. For example, "Login invalid|details" gives
		// "Login invalid", text without '|' is kept whole, and null or empty gives "".
		return (message != null && message.length()>0) ? message.substring(0, message.indexOf("|") != -1 ? message.indexOf("|") : message.length()) : "";
	}

	
}
