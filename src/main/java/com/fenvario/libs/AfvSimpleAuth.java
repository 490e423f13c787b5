package com.fenvario.libs;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Classe de autenticação com usados para envio de e-mail.
 */
public class AfvSimpleAuth extends Authenticator {

	/**
	 * Both fields start empty, so the no-argument constructor supplies empty credentials until the
	 * setters are called.
	 */
	private String _strUser = "";
	private String _strPass = "";

	/**
	 * Inicializar as propriedades da classe.
	 */
	public AfvSimpleAuth() {
	}

	/**
	 * Construtor com definição dos dados de login.
	 * 
	 * @param user
	 *            Nome d usuário.
	 * @param pass
	 *            Senha do usuário.
	 */
	public AfvSimpleAuth(String user, String pass) {
		_strUser = user;
		_strPass = pass;
	}

	/**
	 * Definir a senha do usuário.
	 * 
	 * @param pass
	 *            Senha do usuário.
	 */
	public void setPass(String pass) {
		_strPass = pass;
	}

	/**
	 * Definir o usuário.
	 * 
	 * @param user
	 *            Nome de usuário.
	 */
	public void setUser(String user) {
		_strUser = user;
	}

	/**
	 * Obter a senha do usuário.
	 * 
	 * @return Retorna a string com a senha.
	 */
	public String getPass() {
		return _strPass;
	}

	/**
	 * Obter o nome do usuário.
	 * 
	 * @return Retorna o nome de usuário.
	 */
	public String getUser() {
		return _strUser;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		// JavaMail calls this when the session needs credentials. The fields are read at call
		// time, so values set after construction still apply.
		return new PasswordAuthentication(_strUser, _strPass);
	}
}
