package com.fenvario.libs;

/**
 * Holds mail server settings only; this class makes no connection.
 */
public class AfvBaseMail {
	
	/**
	 * Host do servidor
	 */
	private String _strServerHost = "";
	
	
	/**
	 * porta do servidor
	 */
	private String _strServerPort = "";
	
	
	/**
	 * Tipo para auteticacao
	 */
	private boolean _bAuth = false;
	
	
	/**
	 * Usar TLS
	 */
	private boolean _bTls = false;
	
	/**
	 * Usar SSL
	 */
	private boolean _bSsl = false;
	
	/**
	 * Debugar negociacao
	 */
	private boolean _bDebug = false;
	
	
	/**
	 * Construtor Simples
	 * 
	 * @param strServerHost HOST do endereco
	 * @param strServerPort PORTA para acesso
	 */
	public AfvBaseMail(String strServerHost, String strServerPort) {
		
		_strServerHost = strServerHost;
		// The port is kept as the given text, without any check.
		_strServerPort = strServerPort;
	}
	
	
	/**
	 * Habilitar autenticacao 
	 */
	public final void setAuth(boolean b){
		_bAuth = b;
	}
	
	/**
	 * Habilitar TLS.
	 * */
	public final void setTls(boolean b){
		_bTls = b;
	}
	
	/**
	 * Habilitar STARTTLS (mesmo valor de setTls).
	 * */
	public final void setStartTls(boolean b){
		// Writes the same flag as setTls(), so the last of the two calls wins.
		_bTls = b;
	}
	
	/** Habilitar SSL.
	 * */
	public final void setSsl(boolean b){
		_bSsl = b;
	}
	
	/**
	 * Habilitar debug da negociacao.
	 **/
	public final void setDebug(boolean b){
		_bDebug = b;
	}
	
	/**
	 * @return  Host do servidor
	 */
	public final String getServerHost(){
		return _strServerHost;
	}
	
	/**
	 * @return porta do servidor
	 */
	public final String getServerPor(){
		return _strServerPort;
	}

	/**
	 * @return Habilitar autenticacao 
	 */
	public final boolean isAuth(){
		return _bAuth;
	}
	
	
	/** 
	 * @return se TLS esta habilitado.
	 * */
	public final boolean isTls(){
		return _bTls;
	}
	
	/** 
	 * @return se SSL esta habilitado.
	 * */
	public final boolean isSsl(){
		return _bSsl;
	}
	
	/**
	 * @return Debugar negociacao
	 **/ 
	public final boolean isDebug(){
		return _bDebug;
	}
	

}
