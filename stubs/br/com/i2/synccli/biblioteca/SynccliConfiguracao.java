// Stand-in for the SyncCli client library (br.com.i2.synccli.biblioteca) written for this project from its calls;
// not the original. The SyncCli app and its server are a separate program, not rebuilt here.
package br.com.i2.synccli.biblioteca;

import android.content.Context;

/**
 * Configurações de uma comunicação SyncCli: até três endereços do servidor, porta, login e os
 * diretórios principal, de envio e de recebimento.
 */
public class SynccliConfiguracao {

	private String _strEndereco1 = "";
	private String _strEndereco2 = "";
	private String _strEndereco3 = "";
	private int _iPorta = 0;
	private String _strUsuario = "";
	private String _strSenha = "";
	private String _strDiretorioPrincipal = "";
	private String _strDiretorioUpload = "";
	private String _strDiretorioDownload = "";

	/**
	 * @param context Contexto da aplicação; as configurações só guardam valores e não o usam.
	 */
	public SynccliConfiguracao(Context context) {
	}

	public void setEndereco1(String endereco) {
		_strEndereco1 = endereco;
	}

	public void setEndereco2(String endereco) {
		_strEndereco2 = endereco;
	}

	public void setEndereco3(String endereco) {
		_strEndereco3 = endereco;
	}

	public void setPorta(int porta) {
		_iPorta = porta;
	}

	public void setUsuario(String usuario) {
		_strUsuario = usuario;
	}

	public void setSenha(String senha) {
		_strSenha = senha;
	}

	public void setDiretorioPrincipal(String diretorio) {
		_strDiretorioPrincipal = diretorio;
	}

	public void setDiretorioUpload(String diretorio) {
		_strDiretorioUpload = diretorio;
	}

	public void setDiretorioDownload(String diretorio) {
		_strDiretorioDownload = diretorio;
	}

	public String getDiretorioUpload() {
		return _strDiretorioUpload;
	}

	public String getDiretorioDownload() {
		return _strDiretorioDownload;
	}

	/**
	 * Package-private: SynccliBiblioteca reads the settings to pass them to the SyncCli app.
	 */
	String getEndereco1() {
		return _strEndereco1;
	}

	String getEndereco2() {
		return _strEndereco2;
	}

	String getEndereco3() {
		return _strEndereco3;
	}

	int getPorta() {
		return _iPorta;
	}

	String getUsuario() {
		return _strUsuario;
	}

	String getSenha() {
		return _strSenha;
	}

	String getDiretorioPrincipal() {
		return _strDiretorioPrincipal;
	}
}
