/*
 * Holds one email's data: sender, To and CC lists, subject, date, HTML and plain-text bodies and
 * attachment paths, set once through a constructor. Both constructors swap null inputs for empty
 * values, so getters never return null. The sent/released status flag is the only field that can
 * change after construction.
 */
package com.fenvario.libs.beta;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class AfvEmailObject {

	//DADOS DO EMAIL
	private final int _iCodigoEmail;
	private final DadosUsuario _duRemetente;
	/**
	 * The list is stored as passed in, not copied, so changes the caller later makes to its own
	 * list show up here.
	 */
	private final List<DadosUsuario> _duDestinatario;
	private final List<DadosUsuario> _duCopiaPara;
	private final List<String> _arrayAnexo;
	private final String _strAssunto;
	private final Calendar _dtCalDataEmail;
	private final String _strCorpoEmailHTML;
	private final String _strCorpoEmailPlainText;
	
	//GETTER´s
	
	public int getCodigoEmail() {
		return _iCodigoEmail;
	}

	public DadosUsuario getRemetente() {
		return _duRemetente;
	}

	/**
	 * Returns the stored list itself, so changes made through it alter this object;
	 * getDestinatario returns a separate copy instead.
	 */
	public List<DadosUsuario> getDestinatarioList() {
		return _duDestinatario;
	}
	
	public ArrayList<DadosUsuario> getDestinatario() {
		return new ArrayList<DadosUsuario>(_duDestinatario);
	}

	public List<DadosUsuario> getCopiaParaList() {
		return _duCopiaPara;
	}
	
	public ArrayList<DadosUsuario> getCopiaPara() {
		return new ArrayList<DadosUsuario>(_duCopiaPara);
	}
	
	public String getAssunto() {
		return _strAssunto;
	}

	public Calendar getDataEmail() {
		return _dtCalDataEmail;
	}
	
	public String getCorpoEmailHTML() {
		return _strCorpoEmailHTML;
	}
	
	public List<String> getAnexosList(){
		return _arrayAnexo;
	}
	
	/**
	 * Copies into a new ArrayList so the caller can modify the result without touching the stored
	 * attachment list.
	 */
	public ArrayList<String> getAnexos(){
		return new ArrayList<String>(_arrayAnexo);
	}
	
	public String getCorpoEmailPlainText() {
		return _strCorpoEmailPlainText;
	}
	
	public AfvEmailObject(){
		// Holds -1 when no code was given; the POP3 receiver passes 0 or -99.
		this._iCodigoEmail = -1;		
		this._strAssunto = "";
		this._strCorpoEmailHTML = "";
		this._strCorpoEmailPlainText = "";
		this._duRemetente = new DadosUsuario("", "");
		this._duDestinatario = new ArrayList<AfvEmailObject.DadosUsuario>();
		this._duCopiaPara = new ArrayList<AfvEmailObject.DadosUsuario>();
		this._dtCalDataEmail = new GregorianCalendar();
		this._arrayAnexo = new ArrayList<String>();
		this._bStatusEnviadoLiberado = false;
	}
	
	public AfvEmailObject(final int iCodigoEmail, final DadosUsuario Remetente,
						  final List<DadosUsuario> Destinatario, final List<DadosUsuario> CopiaPara,
						  final String strAssunto, final Calendar DataEmail,
						  final String strCorpoEmail, final String strCorpoEmailPuro,
						  final List<String> arrayAnexo){
		
		this._iCodigoEmail = iCodigoEmail;		
		// Null subject or body becomes "", and a null sender becomes a DadosUsuario with empty
		// name and address.
		this._strAssunto = strAssunto == null ? "" : strAssunto;
		this._strCorpoEmailHTML = strCorpoEmail == null ? "" : strCorpoEmail;
		this._strCorpoEmailPlainText = strCorpoEmailPuro == null ? "" : strCorpoEmailPuro;
		this._duRemetente = Remetente == null ? new DadosUsuario("", "") : Remetente;
		this._duDestinatario = Destinatario == null ? new ArrayList<AfvEmailObject.DadosUsuario>() : Destinatario;
		this._duCopiaPara = CopiaPara == null ? new ArrayList<AfvEmailObject.DadosUsuario>() : CopiaPara;
		this._dtCalDataEmail = DataEmail == null ? new GregorianCalendar() : DataEmail;
		this._arrayAnexo = arrayAnexo == null ? new ArrayList<String>() : arrayAnexo;
		this._bStatusEnviadoLiberado = false;
		
	}
	
	/**
	 * Stores name and address exactly as given, with no null or format check.
	 */
	public static class DadosUsuario {
		
		private final String _strNome;
		private final String _strEmail;
		
		public DadosUsuario(final String strNome, final String strEmail){
			
			this._strNome = strNome;
			this._strEmail = strEmail;		
			
		}
		
		//GETTER´S
		public String getNome() {
			return _strNome;
		}
		
		public String getEmail() {
			return _strEmail;
		}
	}
	
	public void setStatusEmail(final boolean bStatus){
		this._bStatusEnviadoLiberado = bStatus; 
	}
	
	public boolean getStatusEmail(){
		return this._bStatusEnviadoLiberado; 
	}
	/**
	 * Both constructors set this to false; only setStatusEmail changes it.
	 */
	private boolean _bStatusEnviadoLiberado;
}
