package com.fenvario.libs.beta;

import com.fenvario.libs.AfvSimpleAuth;
import com.fenvario.libs.AfvSys;
import com.chilkatsoft.CkByteData;
import com.chilkatsoft.CkEmail;
import com.chilkatsoft.CkEmailBundle;
import com.chilkatsoft.CkString;
import com.chilkatsoft.SYSTEMTIME;

import java.io.File;
import java.util.ArrayList;

/**
 * 
 * Classe responsável por efetuar download dos e-mails pertencentes ao serviço POP3
 *
 */
class AfvPop3Receiver extends AfvBaseMail {
	
	private final AfvSimpleAuth _auth = new AfvSimpleAuth();
	
	private TransactionListener _transationListener = null; 
	
	private MessageProcessingListener _messageProcessingListener = null;
	
	/**
	 * Interface para envio de status da conexão
	 */
	public interface TransactionListener{
		void onConnectionOpened();
		void onConnectionDisconnected();
		void onLogged();
	}
	
	/**
	 * 
	 * Classe Mãe de acesso a CHILKAT|POP3
	 * 
	 * @param hostName
	 * @param port
	 */
	public AfvPop3Receiver(final String hostName, final int port) throws Exception{
		super(hostName, port);
	}
	
	/**
	 * 
	 * Define usuário
	 * 
	 * @param user
	 */
	public void setUser(final String user){
		this._auth.setUser(user);
	}

	/**
	 * 
	 * Define senha
	 * 
	 * @param pass
	 */
	public void setPass(final String pass){
		this._auth.setPass(pass);
	}

	
	/**
	 * 
	 * @param listener
	 */
	public void setMessageProcessingListener(final MessageProcessingListener listener){
		_messageProcessingListener = listener;
	}
	
	/**
	 * 
	 * Lista de transações de socket
	 * 
	 * @param listener
	 */
	public void setTransactionListener(final TransactionListener listener){
		_transationListener = listener;
	}
	
	/**
	 * Efetua conexão|sessão com o servidor POP3
	 * 
	 * @return
	 */
	public boolean getMessages() throws Exception{
		
		// Steps run in this order: apply settings, clear the log, connect, notify opened, log in,
		// begin the session, notify logged. Each failed step throws with text before '|' and the
		// last error after it.
		try{
		
			this.put_MailHost(getServerHost());
			this.put_MailPort(getServerPort());
			
			this.put_PopUsername(_auth.getUser());
			this.put_PopPassword(_auth.getPass());
			
			/**
			 * Seta propriedades do objeto
			 */
			this.put_PopSsl(isPopSsl());
			this.put_Pop3Stls(isPopTLS());
			this.put_ImmediateDelete(isDeleteOnDisconect());
			
			// Cleared before connecting so the session log attached to errors below covers only
			// this run.
			this.ClearPop3SessionLog();
			
			//--verifica conexão
			if(!super.VerifyPopConnection())
				throw new Exception("Não foi possivel conectar com o servidor POP3. Servidor não responde !|"+lastErrorText());
			
			/**
			 * Notifica o listener
			 */
			if(_transationListener !=  null)
				_transationListener.onConnectionOpened();
			
			//--Verifica|Loga usuário
			if(!super.VerifyPopLogin())
				throw new Exception("O Login/Senha é inválido. Verifique as configurações !|"+lastErrorText());
			
			//--Inicia sessão
			if(!super.Pop3BeginSession())
				throw new Exception("Não foi possivel iniciar a sessão com o servidor POP3 !|"+lastErrorText());
			
			/**
			 * Notifica o listener
			 */
			if(_transationListener !=  null)
				_transationListener.onLogged();
			
			// With no message listener this ends the session and returns false right after login,
			// before any message is downloaded.
			if(_messageProcessingListener == null){
				Pop3EndSession();
				return false;
			}
			
			boolean isSucessTransact = true;
			if (super.CheckMail()>0){

				/**
				 * Aloca os e-mails, cada posição do bundle corresponde a uma mensagem!
				 */
				final CkEmailBundle bundleEmail = CopyMail();
				// A null bundle throws. The catch below then ends the session and rethrows.
				if(bundleEmail == null)
					throw new Exception("Não foi possivel baixar o email do servidor POP3 !|"+lastErrorText());
				
				final int iQuantidadeEmail = bundleEmail.get_MessageCount();
		        
		        for (int i = 0; i < iQuantidadeEmail; i++) {
					
		        	// An exception for one message is logged and the loop moves on. That message
		        	// is neither deleted nor reported, and the overall result turns false.
		        	try{
		        		
		        		final CkEmail email = bundleEmail.GetEmail(i);
		        		if(email!=null){
		        			
		        			final AfvEmailObject afvEmail = generateAfvEmailOnCkEmail(email, isDebug());
		        			
		        			// A message that fails to convert counts as a failure, and the
		        			// processing listener is not called for it. The result turns false on
		        			// the first failure, but the remaining messages are still processed.
		        			boolean isSucess = afvEmail != null && _messageProcessingListener.onMessageProcessing(afvEmail);
		        			
		        			// A message is deleted from the server only after the listener returns
		        			// true. On failure the listener gets the subject plus the last error
		        			// and the session log.
		        			if(isSucess){
		        				
		        				//Apaga os emails do servidor
		        				super.DeleteEmail(email);
		        				
		        			}else{
	
		        				//Notifica erro processamento mensagem
		        				_messageProcessingListener.onMessageNotProcessing(getSubject(email), lastErrorText()+"\r\n"+pop3SessionLog());
		        			
		        			}
		        			
		        			//Transação só é bem sucedida se todas as mensagens forem processadas
		        			isSucessTransact = isSucessTransact && isSucess;
		        		}
					}catch (Exception e) {
						AfvSys.addLog(e);
						isSucessTransact = false;
					}
				}
				
			}
			
			//--Encerra sessão com o servidor
			if(!Pop3EndSession())
				throw new Exception("Não foi possivel encerrar a sessão com o servidor POP3 !|"+lastErrorText());
			
			/**
			 * Notifica o listener
			 */
			if(_transationListener !=  null)
				_transationListener.onConnectionDisconnected();
		
			return isSucessTransact;
		}catch (Exception e) {
			//--Encerra sessão com o servidor
			if(!Pop3EndSession())
				throw new Exception("Não foi possivel encerrar a sessão com o servidor POP3 !|"+lastErrorText());
			// The session log is appended only in debug mode. If ending the session above fails,
			// that exception replaces the original one.
			throw new Exception(e.getMessage()+(isDebug() ? "\n\nLOG.: "+ (pop3SessionLog() == null ? "" : pop3SessionLog()) : ""));
		}
		
	}
	
	private String getSubject(final CkEmail email){
		
		final CkString s = new CkString();
		if(email!=null) email.get_Subject(s);
		return s.getString();
		
	}
	
	//GETTER´S
	private String getFolderToSave(final String emailRemetente){
		// Mail from the master address goes to the master EML folder, and everything else goes to
		// the attachment folder.
		return !isEmailDestinateBoxMaster(emailRemetente) ? getFolderSaveAttachment() : getFolderSaveEmlBoxMaster();
	}
	
	private boolean isEmailDestinateBoxMaster(final String emailRemetente){
		// A match needs a non-empty master address, a master folder different from the attachment
		// folder, and a case-sensitive exact match on the sender.
		if( !getEmailDestinoBoxMaster().equals("") && !getFolderSaveEmlBoxMaster().equals(getFolderSaveAttachment())) 
			if(emailRemetente != null && emailRemetente.equals(getEmailDestinoBoxMaster())) return true;
		return false;
	}
	
	//SALVA OS ANEXOS DO EMAIL
	private ArrayList<String> onSalvarAnexosOnCkEmail(final CkEmail email, final String emailRemetente){
		
		// Returns full paths only for attachments that were saved. It returns null on an
		// exception, which the AfvEmailObject constructor turns into an empty list.
		try{
			
			final ArrayList<String> anexosNome = new ArrayList<String>();

			//	SALVANDO OS ANEXOS 
			if(email!=null){
				final int iNumeroDeAnexos = email.get_NumAttachments();

				for(int j=0; j<=iNumeroDeAnexos-1; j++){
					if(email.SaveAttachedFile(j, getFolderToSave(emailRemetente)))
						anexosNome.add( getFolderToSave(emailRemetente) + File.separator + email.getAttachmentFilename(j));
				}
				
				return anexosNome;
			}else
				return anexosNome;
		}catch (Exception e) {
			AfvSys.addLog(e);
			return null;
		}
		
	}
	
	/**
	 * 
	 * Interface para envio de status do processamento das mensagens
	 * 
	 */
	public interface MessageProcessingListener{		
		/**
		 * 
		 * Processamento da mensagem
		 * 
		 * @param afvEmailObj
		 * @return
		 */
		public boolean onMessageProcessing( final AfvEmailObject afvEmailObj);
		
		/**
		 * 
		 * Falha no processamento da mensagem!
		 * 
		 * @param msgSubject
		 * @param errorLog
		 */
		public void onMessageNotProcessing(final String msgSubject, final String errorLog);
	}
	
	/**
	 * 
	 * Gera objeto email padronizado pelo framework
	 * 
	 * @param email
	 * @param saveBackupEML
	 * @return
	 */
	private AfvEmailObject generateAfvEmailOnCkEmail(final CkEmail email, final boolean saveBackupEML){
		
		// Returns null for a null email or on any exception, with the exception logged. The code
		// is 0 for normal mail and -99 for mail from the master address. Both bodies are passed
		// through AfvCrypt.onEncodeStringBase64 before being stored.
		try{
			
	        final CkString nomeRemetente = new CkString();
	        final CkString emailRemetente = new CkString();
	        final CkString assuntoEmail = new CkString();
	        final CkString corpoHtml = new CkString();
	        final CkString corpoPlainText = new CkString();
	        final SYSTEMTIME dataEmail = new SYSTEMTIME();
	        
	        final ArrayList<AfvEmailObject.DadosUsuario> destinatarioEmail = new ArrayList<AfvEmailObject.DadosUsuario>();
	        final ArrayList<AfvEmailObject.DadosUsuario> copiaParaEmail = new ArrayList<AfvEmailObject.DadosUsuario>();
	        
	        int i = 0;
	        if(email!=null){
	        	
	        	//Extrai o conteudo do cabecalho do e-mail!
	        	//--Pega o nome dp remetente!
	        	email.get_FromName(nomeRemetente);
	        	//--Pega o email do remetente
	        	email.get_FromAddress(emailRemetente);
	        	//--Pega o assunto do email
	        	email.get_Subject(assuntoEmail);
	        	//--Pega a data do envio do email
	        	email.get_LocalDate(dataEmail);
	        	
	        	/**
	        	 * Extrai o corpo e o cabeçalho do email.
	        	 * Emails se divide entre: corpo em html ou plainText.
	        	 * Se houver imagens no forma array de bytes, transformando o tipo MIME.
	        	 */
				if(email.HasHtmlBody()) email.GetHtmlBody(corpoHtml);
				if(email.HasPlainTextBody()) email.GetPlainTextBody(corpoPlainText);
				
				final int numTo = email.get_NumTo();
				if(numTo > 0)
					for(i=0;i<=numTo-1;i++)
						destinatarioEmail.add( new AfvEmailObject.DadosUsuario(email.getToName(i), email.getToAddr(i)));
				
				final int numCC = email.get_NumCC();
				if(numCC > 0)
					for(i=0;i<=numCC-1;i++)
						copiaParaEmail.add( new AfvEmailObject.DadosUsuario(email.getCcName(i), email.getCcAddr(i)));
				
				//	INCORPORA AS IMAGENS RELACIONADAS NO CORPO HTML 
				for(i=0; i<= email.get_NumRelatedItems()-1; i++){
					
					final CkByteData ckByteData = new CkByteData();
					if(email.GetRelatedData(i, ckByteData)){
						
						final CkString conteudoAntigo = new CkString();
						conteudoAntigo.setString("cid:"+ email.getRelatedContentID(i));
						
						final CkString conteudoNovo = new CkString();
						conteudoNovo.setString("data:"+ email.getRelatedContentType(i)+";base64,"+ckByteData.getEncoded("base64"));
		
						corpoHtml.replaceAll(conteudoAntigo, conteudoNovo);
						
					}
					
				}
				
				// getMessages passes isDebug() here, so the EML copy is written only in debug
				// mode.
				if(saveBackupEML)
					email.SaveEml(getFolderForSaveEml());
								
				// Attachments are saved last, after the EML copy, into the folder chosen by
				// sender.
				return new AfvEmailObject( !isEmailDestinateBoxMaster(emailRemetente.getString()) ? 0 : -99,
						new AfvEmailObject.DadosUsuario(nomeRemetente.getString(), emailRemetente.getString()), 
						destinatarioEmail,
						copiaParaEmail,
						assuntoEmail.getString(),
						convertSYSTEMTIMEtoCalendar(dataEmail), 
						AfvCrypt.onEncodeStringBase64(corpoHtml.getString()),
						AfvCrypt.onEncodeStringBase64(corpoPlainText.getString()),
						onSalvarAnexosOnCkEmail(email, emailRemetente.getString()) );
	        }else
	        	return null;
        
	        
		}catch (Exception e) {
			AfvSys.addLog(e);
		    return null;
		}
	}
	
}
