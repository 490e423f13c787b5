/*
 * Sends a batch of e-mails over one SMTP session on the mail base class, pulling each message from
 * a MessageProcessingListener until it returns null and reporting each outcome back to it. An
 * optional TransactionListener is told when the connection is verified, when login succeeds and
 * when the session closes. Credentials held in an AfvSimpleAuth are copied onto the mailer at the
 * start of each sendMail call, so setUser and setPass must come before it. When only EML
 * generation is configured, messages are saved to a temporary EML file instead of sent.
 */
package com.fenvario.libs.beta;

import com.fenvario.libs.AfvSimpleAuth;
import com.fenvario.libs.AfvSys;
import com.chilkatsoft.CkEmail;

import java.io.File;

public class AfvSmtpSender extends AfvBaseMail
{
	/**
	 * Supplies messages one at a time and receives the result of each; onCreateMessage returning
	 * null ends the batch.
	 */
	public interface MessageProcessingListener
	{
        AfvEmailObject onCreateMessage();
		void onMessageNotDelivered(final AfvEmailObject emailInfo, final String exception);
		void onMessageDelivered(final AfvEmailObject emailInfo);
	}
	
	public interface TransactionListener
	{
		void onConnectionOpened();
		void onConnectionDisconnected();
		
		void onLogged();
	}

    /**
     * Strings given to put_SmtpAuthMethod when the first login check fails.
     */
    private enum eAuthMethod
    {
        AUTH_DEFAULT(""),
        AUTH_LOGIN("LOGIN"),
        AUTH_NONE( "NONE");

        private final String _value;

        eAuthMethod(String value)
        {
            _value = value;
        }
        public String getValue()
        {
            return _value;
        }
    }

	private final AfvSimpleAuth _auth = new AfvSimpleAuth();
	private TransactionListener _transactionListener = null;
	private MessageProcessingListener _messageProcessingListener = null;
	
	public AfvSmtpSender(final String host, final int port) throws Exception {
		super(host, port);
	}

	public void setUser(final String user) {
		_auth.setUser(user);
	}

	public void setPass(final String pass) {
		_auth.setPass(pass);
	}
	
	/**
	 * Runs configure, verify connection, verify login, open, drain the listener, close. Returns
	 * false when no message listener is set, otherwise the combined result of each send or save
	 * tried in the loop; setup and close failures throw an Exception whose text has the reason
	 * before a '|' and the library's last error after it.
	 */
	public boolean sendMail() throws Exception {
		try {
			this.put_SmtpHost(getServerHost());
			this.put_SmtpPort(getServerPort());

			this.put_SmtpUsername(_auth.getUser());
			this.put_SmtpPassword(_auth.getPass());
			this.put_SmtpSsl(this.isSmtpSsl());
            this.put_StartTLS(this.isSmtpStartTLS());

            // Cleared so the log attached to failure reports covers only this session.
            this.ClearSmtpSessionLog();

            if (!this.VerifySmtpConnection())
				throw new Exception("Não foi possivel conectar com servidor SMTP. Servidor não responde !|" + lastErrorText());

			if (_transactionListener != null)
				_transactionListener.onConnectionOpened();

			if (!this.isLoginAndPasswordValid())
				throw new Exception("O Login/Senha é inválido. Verifique as configurações !|" + lastErrorText());

			if (!this.OpenSmtpConnection())
				throw new Exception("Não foi possivel iniciar a sessão com o servidor SMTP !|" + lastErrorText());

			if (_transactionListener != null)
				_transactionListener.onLogged();
			
			if(_messageProcessingListener != null)
			{
				boolean isSucessTransact = true;

                AfvEmailObject emailObj = null;

                // A null on the very first call still opens and closes the session.
                while ( (emailObj = this._messageProcessingListener.onCreateMessage()) != null)
				{
					try 
					{
						boolean isSucess = false;
						// Checked for each message, so after a dropped session every remaining
						// message is reported as not delivered instead of being sent.
						final boolean isConected = this.get_IsSmtpConnected();
						final CkEmail mail = this.getCkEmailFromAfvEmail(emailObj);
						
						if (isConected && mail != null)
						{
							isSucess = (this.isOnlyGenerateEMLFiles()) ? this.onSalveCkEmailOnEML(mail) : this.SendEmail(mail);

							if (isSucess)
								this._messageProcessingListener.onMessageDelivered(emailObj);
							else
								this._messageProcessingListener.onMessageNotDelivered(emailObj, lastErrorText() + "\r\n" + this.smtpSessionLog());

							isSucessTransact = isSucessTransact && isSucess;
						}
						else
						{
							this._messageProcessingListener.onMessageNotDelivered(emailObj, lastErrorText() + "\r\n" + this.smtpSessionLog());
						}
					}
					catch (Exception e)
					{
						// A failure building or sending one message, such as a missing attachment,
						// is logged and reported for that message only, and the loop goes on.
						this._messageProcessingListener.onMessageNotDelivered(emailObj, lastErrorText() + "\r\n" + this.smtpSessionLog());
						AfvSys.addLog(e);
					}
				}


				// Throwing here lands in the outer catch, which tries to close once more.
				if (!this.CloseSmtpConnection())
					throw new Exception("Não foi possivel encerrar a sessão SMTP !|" + lastErrorText());

				if (_transactionListener != null)
					_transactionListener.onConnectionDisconnected();

				return isSucessTransact;
			}

			// Without a processing listener nothing is sent; the session is closed all the same.
			this.CloseSmtpConnection();
		}
		catch (Exception e) 
		{
			// The session is closed before rethrowing; if this close fails, its message replaces
			// the original error.
			if (!this.CloseSmtpConnection())
				throw new Exception("Não foi possivel encerrar a sessão SMTP !|" + lastErrorText());
			
			// The session log is appended only in debug mode, with a null log treated as empty.
			throw new Exception(e.getMessage()+ ((isDebug()) ? "\n\nLOG.: " + ((this.smtpSessionLog() == null) ? "" : this.smtpSessionLog()) :""));
		}

		return false;
	}

	/**
	 * Tries login with the current auth settings; on failure switches to LOGIN or NONE according
	 * to isSmtpAuthMethod and returns the result of one more try.
	 */
	private boolean isLoginAndPasswordValid()
	{
		if (!VerifySmtpLogin())
			put_SmtpAuthMethod((isSmtpAuthMethod()) ? eAuthMethod.AUTH_LOGIN.getValue() :  eAuthMethod.AUTH_NONE.getValue() );

		return VerifySmtpLogin();
	}
	
	private boolean onSalveCkEmailOnEML(CkEmail mail) 
	{
		return mail.SaveEml(this.getNomeArquivoEmlTemporario());
	}
	
	/**
	 * A null email yields an empty CkEmail. Each attachment path must name an existing regular
	 * file and attach successfully, otherwise the whole message fails with an Exception.
	 */
	private CkEmail getCkEmailFromAfvEmail(AfvEmailObject email) throws Exception
	{
		final CkEmail mail = new CkEmail();
		
		if (email != null)
		{
			mail.put_Subject(email.getAssunto());
			mail.put_Body(email.getCorpoEmailHTML());
			mail.put_FromName(email.getRemetente().getNome());
			mail.put_FromAddress(email.getRemetente().getEmail());
			mail.put_LocalDate( convertEmailToSYSTEMTIME(email.getDataEmail()));
			
			for (AfvEmailObject.DadosUsuario element : email.getDestinatario()) 
			{
				mail.AddTo(element.getNome(), element.getEmail());
            }
			
			for (AfvEmailObject.DadosUsuario element : email.getCopiaPara())
			{
				mail.AddCC(element.getNome(), element.getEmail());
            }
            for (String strNomeAnexo : email.getAnexos())
            {
                if (!(new File(strNomeAnexo).isFile()) || mail.addFileAttachment(strNomeAnexo) == null)
                    throw new Exception("Não foi anexar o arquivo ao email " + email.getAssunto() + " !" + "|" + lastErrorText());

			}
		}
		
		return mail;
	}

	public void setMessageProcessingListener(MessageProcessingListener listener) 
	{
		_messageProcessingListener = listener;
	}

	public void setTransactionListener(TransactionListener listener) 
	{
		_transactionListener = listener;
	}

}
