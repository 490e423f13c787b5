package com.fenvario.libs;

import android.content.ContentValues;

import com.p.libs.Util;
import com.p.libs.db.DatabaseCursor;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * 
 * Esta classe implementa funcionalidades para que os dados possam ser salvos diretamente em um rascunho, 
 * e por fim serem consolidados em uma tabela oficial.
 * Consiste em criar clones das tabelas cadastro e se utilizar delas para inserir os dados.
 * utiliza-se o método void save() para salvar os dados temporarios no clone,
 * utiliza-se o método boolean commit() para salvar o dados definitivamente nas tabelas cadastro,
 * e tambem é possivel copiar os dados da tabela cadastro para o clone utilizando boolean loadSourceData().
 * Pode-se ainda chamar void delete() para apagar o registro da chave atual.
 * Para o caso de não querer mais utilizar os clones pode-se chamar void destroyDraftTable().
 */
public abstract class AfvBaseHelper {

	
	private AfvDraftTablesMaintenance _draftTbl = null;
	
	private final AfvDraftTablesMaintenance _draftTblCpy = null;
	
	private boolean _bUseDraft = false;
	private boolean _bDataAreadyLoaded = false;
	private boolean _bEnableLoadSourceData = true;
	private String _strPkName = "";
	
	/**
	 * Stays -1 until save() records a row id, either from an insert or from the key column in
	 * draftData().
	 */
	private long _lLastInsertRowId = -1L; 
	
	public interface CopyListener{
		/**
		 * Chamado para cada coluna da tabela durante copy(CopyListener).
		 * Permite tratar os dados a serem copiados, ou preencher dados inexistentes.
		 * 
		 * @param client objeto que esta executando a copia.
		 * @param strKey nome da coluna.
		 * @return os valores a serem alterados na copia, ou null para manter a coluna.
		 */
		ContentValues onKeyValueChanging(AfvBaseHelper client,String strKey);
	}
	
	/**
	 * AfvBase(strTableFullName, false)
	 */
	public AfvBaseHelper(String strTableFullName) {
		this(strTableFullName, false);
	}
	
	/**
	 * AfvBase(strTableFullName, bReadOnly, true)
	 * @param bReadOnly "Marque como true quando não for utilizada a tabela clone para gerenciar os dados a serem editados."
	 */
	public AfvBaseHelper(String strTableFullName, boolean bReadOnly) {
		this(strTableFullName, bReadOnly, true);
		
	}
	
	/**
	 * 
	 * @param strTableFullName nome da tabela original.
	 * @param bReadOnly "Marque como true quando não for utilizada a tabela clone para gerenciar os dados a serem editados."
	 * @param bUseIfExists "Marque como false para forçar a utilização da tabela origem"
	 */
	public AfvBaseHelper(String strTableFullName, boolean bReadOnly, boolean bUseIfExists) {
		// Existence is read before createDraftTable(), so bDraftExists reports only a draft left
		// from earlier use, not one made here.
		_draftTbl = new AfvDraftTablesMaintenance(strTableFullName);
		// Read-only helpers never create a draft and keep _bUseDraft false, so every query goes to
		// the source table.
		if(!bReadOnly) {
			boolean bDraftExists = _draftTbl.isDrafTableExists();
			_draftTbl.createDraftTable();
			// Starts in draft mode only when an earlier draft exists and bUseIfExists allows it;
			// otherwise the first save() or delete() switches over.
			_bUseDraft = bUseIfExists && bDraftExists;
			if(bDraftExists) updateKeys();
		}
	}
	
	/**
	 * Verificar se o ambiente de edição existe.
	 * @return true se a tabela rascunho existe.
	 */
	public boolean isDraftTableExists(){
		return _draftTbl.isDrafTableExists();
	}
	
	/**
	 * Cria a tabela rascunho.
	 */
	public void createDraftTable(){
		_draftTbl.createDraftTable();
	}
	
	/**
	 * Habilitar a função que carrega os dados da tabela origem para o rascunho.
	 */
	public void setEnableLoadSourceData(boolean bEnable){
		_bEnableLoadSourceData = bEnable;
	}
	
	/**
	 * Obtem o nome da tabela selecionada atualmente.
	 */
	public String getTableName(){
		return getTableName(false);
	}
	
	
	/**
	 * Obtem o nome da tabela selecionada atualmente.
	 * @param bForceDraftName "Marque como true para obter sempre o nome da tabela rascunho"
	 */
	
	public String getTableName(boolean bForceDraftName){
		return (!_bUseDraft && !bForceDraftName) ? 
				_draftTbl.getTableName() :
				_draftTbl.getDraftTableName();
	}
	
	
	/**
	 * Destroi a Tabela Clone
	 */
	public void destroyDraftTable() {
		_draftTbl.destroyDraftTable();
		if (_draftTblCpy != null) {
			_draftTblCpy.destroyDraftTable();
		}
		// Back to the source table, so later reads do not point at the dropped draft.
		useDraftTable(false);
		
	}
	
	
	
	/**
	 * Alterna da Tabela Original para a respectiva Tabela Clone
	 */
	public boolean useDraftTable(){
		return useDraftTable(true);
	}
	
	
	
	
	/**
	 *	Apaga o registro da chave atual na tabela em uso.
	 */
	public void delete() {
		// Switching may first copy the source rows for this key. The row is then removed from the
		// draft only. commit() later deletes the matching source rows before copying back what
		// remains.
		if(assertKey())
			if(useDraftTable(true))
				if(AfvDta.deleteCheckDataBaseOpen(true, getTableName(), whereKeyClause(), null) == -1) return;
		
	}
	
	/**
	 * Zera as alterações e volta para visualizar as tabelas cadastro.
	 */
	public void rollBack(){
		// The draft is emptied, so the next switch back to it copies the source rows again.
		useDraftTable(false);
		_draftTbl.clearDraftTable();
		_bDataAreadyLoaded = false;
	}
	
	/**
	 * Salva definitivamente os dados atualizado na tabela cadastro correspondente.
	 * @return true se os dados foram salvos.
	 */
	public boolean commit(){
		// Errors on the commit path are logged and reported as false.
		try{
			save(true);
		}catch (Exception e) {
			AfvSys.addLog(e);
			return false;
		}
		return true;
	}
	
	/**
	 * Salva temporariamente os dados a serem editados.
	 */
	public void save(){
		// Errors are only logged; the caller gets no sign that the draft was not written.
		try{
			save(false);
		}catch (Exception e) {
			AfvSys.addLog(e);
		}
	}
	
	public boolean isWhereKeyEqual(AfvBaseHelper realBase){
		// Compares the clause text, so the same key written in two forms counts as different.
		return whereKeyClause().equals(realBase.whereKeyClause());
	}
	
	/**
	 * Para uso posterior ao método save().
	 * 
	 * @return o ROW_ID do ultimo registro salvo no rascunho,
	 *   		   -1 caso os dados ainda nao tenham sido salvos.
	 */
	public long getLastInsertRowId(){
		return _lLastInsertRowId;
	}
	
	/**
	 * Testa se a chave atual existe no banco de dados 
	 * (tabela selecionada atualmente).
	 * 
	 */
	
	public boolean isExistis(){
		StringBuilder query = new StringBuilder();
		query.append("SELECT EXISTS ");
		query.append("(SELECT * FROM ").append(getTableName());
		query.append(" WHERE ").append(whereKeyClause());
		query.append(")");
		
		if(AfvDta.sqlGetInt(query.toString()) > 0)
			return true;
		return false;
	}
	
	
	/**
	 * Este módo gera uma cópia da tabela principal.
	 * Atraves do evento é possível tratar as informações a serem copiadas
	 * inclusive os dados nulos, que podem ser preenchidos pelo programador. 
	 * @param client contendo a implementação específica de tratamento dos dados.
	 */
	public boolean copy(CopyListener client){
		
		// Copies only from the source table; refused while the draft is in use.
		if(_bUseDraft) return false;
		
		AfvMirrorTable mirroTbl = new AfvMirrorTable(getTableName());
		boolean bRet = false;
		if(mirroTbl.createMirror()) {
		
			// Copia os dados da tabela para o espelho.
			if(AfvDta.sqlRun(
					new StringBuilder()
					.append(	"INSERT INTO ") 
					.append(	mirroTbl.getMirrorName() )
					.append(	" SELECT * FROM ")
					.append(	mirroTbl.getSourceName())
					.append(	" WHERE ").append(whereDraftTableCloneClause()).toString())
				)
			{
				// Collects values from all columns; a later column returning the same key
				// overwrites an earlier one.
				ContentValues ctv = new ContentValues();
				
				// table_info returns one row per column, with its name in the "name" field.
				DatabaseCursor cr = AfvDta.sqlExec("pragma table_info(" + mirroTbl.getSourceName() + ") ");
				if( cr.moveToFirst() ) {
					do{ 
						ContentValues ctvChanged  = client.onKeyValueChanging(this, cr.getString("name"));
						if(null != ctvChanged){
							ctv.putAll(ctvChanged);
							// The listener's object is emptied after merging, so a listener that
							// returns the same instance starts empty on the next column.
							ctvChanged.clear();
						}
					} while( cr.moveToNext() );
				}
				cr.close();
				
				// The new values overwrite the snapshot in the mirror, which is then inserted into
				// the source, leaving the originals untouched plus their altered copies. A result
				// of -1 from update counts as failure.
				if(AfvDta.update(mirroTbl.getMirrorName(), ctv, whereDraftTableCloneClause()) != -1
						&& AfvDta.sqlRun(new StringBuilder()
						.append(	"INSERT INTO ") 
						.append(	getTableName() )
						.append(	" SELECT * FROM ")
						.append(	mirroTbl.getMirrorName()).toString()))
					bRet = true;
			}
			
			// The mirror is dropped whether or not the copy succeeded.
			mirroTbl.destroyMirror();
		}
		
		return bRet;
	}
	
	/**
	 * Obtem os valores a serem inseridas na tabela do banco.
	 * @param ctv Objeto temporario de onde colocaremos os valores
	 * @param strKey nome da chave na tabela.
	 * @param objData valor a ser inserido
	 */
	protected void addValue(ContentValues ctv, String strKey, Date objData){
		// Time 0, the 1970 epoch, is the null marker; objData must not be null.
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(0);
		addValue(ctv, strKey, objData, cal.getTime()); 
	}
	
	/**
	 * Obtem os valores a serem inseridas na tabela do banco.
	 * @param ctv Objeto temporario de onde vamos obter os valores
	 * @param strKey nome da chave na tabela.
	 * @param objData valor a ser inserido.
	 * @param dateNull valor tratado como nulo.
	 */
	protected void addValue(ContentValues ctv, String strKey, Date objData, Date dateNull){
		// Exact millisecond comparison: a date one millisecond off the marker is stored.
		if(objData.compareTo(dateNull) != 0)
			ctv.put(strKey, Util.dateToStr(objData));
		else 
			ctv.putNull(strKey);
	}
	
	/**
	 * Obtem os valores a serem inseridas na tabela do banco.
	 * @param ctv Objeto temporario de onde vamos obter os valores
	 * @param strKey nome da chave na tabela.
	 * @param objData Calendar a ser convertido para Date
	 */
	protected void addValue(ContentValues ctv, String strKey, Calendar objData){
		// Same epoch marker as the Date overload, compared as an instant.
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(0);
		addValue(ctv, strKey, objData, cal);
	}
	
	/**
	 * Obtem os valores a serem inseridas na tabela do banco.
	 * @param ctv Objeto temporario de onde vamos obter os valores
	 * @param strKey nome da chave na tabela.
	 * @param objData valor a ser inserido.
	 * @param dateNull valor tratado como nulo.
	 */
	protected void addValue(ContentValues ctv, String strKey, Calendar objData, Calendar dateNull){
		if(objData.compareTo(dateNull) != 0)
			ctv.put(strKey, Util.dateToStr(objData.getTime()));
		else 
			ctv.putNull(strKey);
	}
	
	/**
	 * Obtem os valores a serem inseridas na tabela do banco.
	 * @param ctv Objeto temporario de onde vamos obter os valores
	 * @param strKey nome da chave na tabela.
	 * @param value valor a ser inserido
	 */
	protected void addValue(ContentValues ctv, String strKey, long value){
		// -1 is stored as NULL; use the four-argument form to write a real -1. The int overload
		// below does the same.
		addValue(ctv, strKey, value, -1L);
	}
	
	/**
	 * Obtem os valores a serem inseridas na tabela do banco.
	 * @param ctv Objeto temporario de onde vamos obter os valores
	 * @param strKey nome da chave na tabela.
	 * @param value valor a ser inserido.
	 * @param reValue valor tratado como nulo.
	 */
	protected void addValue(ContentValues ctv, String strKey, long value, long reValue){
		if(value != reValue)
			ctv.put(strKey, value);
		else 
			ctv.putNull(strKey);
	}
	
	/**
	 * Obtem os valores a serem inseridas na tabela do banco.
	 * @param ctv Objeto temporario de onde vamos obter os valores
	 * @param strKey nome da chave na tabela.
	 * @param value valor a ser inserido
	 */
	protected void addValue(ContentValues ctv, String strKey, int value){
		addValue(ctv, strKey, value, -1);
	}
	
	/**
	 * Obtem os valores a serem inseridas na tabela do banco.
	 * @param ctv Objeto temporario de onde vamos obter os valores
	 * @param strKey nome da chave na tabela.
	 * @param value valor a ser inserido. 
	 * @param reValue valor tratado como nulo.
	 */
	protected void addValue(ContentValues ctv, String strKey, int value, int reValue){
		if(value != reValue)
			ctv.put(strKey, value);
		else 
			ctv.putNull(strKey);
	}
	
	/**
	 * Obtem os valores a serem inseridas na tabela do banco.
	 * @param ctv Objeto temporario de onde vamos obter os valores
	 * @param strKey nome da chave na tabela.
	 * @param value valor a ser inserido.
	 */
	protected void addValue(ContentValues ctv, String strKey, float value){
		// NaN is the null marker for floats.
		addValue(ctv, strKey, value, Float.NaN);
	}
	
	/**
	 * Obtem os valores a serem inseridas na tabela do banco.
	 * @param ctv Objeto temporario de onde vamos obter os valores
	 * @param strKey nome da chave na tabela.
	 * @param value valor a ser inserido.
	 * @param reValue valor tratado como nulo.
	 */
	protected void addValue(ContentValues ctv, String strKey, float value, float reValue){
		// Float.compare treats NaN as equal to NaN, which == would not, and tells -0.0f apart from
		// 0.0f. With marker 0.0f, a -0.0f is still stored.
		if(java.lang.Float.compare(value, reValue) != 0)
			ctv.put(strKey, value);
		else 
			ctv.putNull(strKey);
	}

	/**
	 * Obtem os valores a serem inseridas na tabela do banco.
	 * @param ctv Objeto temporario de onde vamos obter os valores
	 * @param strKey nome da chave na tabela.
	 * @param value valor a ser inserido
	 */
	protected void addValue(ContentValues ctv, String strKey, double value){
		// NaN is the null marker for doubles, under the same compare rules as the float overload.
		addValue(ctv, strKey, value, Double.NaN);
	}

	/**
	 * Obtem os valores a serem inseridas na tabela do banco.
	 * @param ctv Objeto temporario de onde vamos obter os valores
	 * @param strKey nome da chave na tabela.
	 * @param value valor a ser inserido.
	 * @param reValue valor tratado como nulo.
	 */
	protected void addValue(ContentValues ctv, String strKey, double value, double reValue){
		if(java.lang.Double.compare(value, reValue) != 0)
			ctv.put(strKey, value);
		else 
			ctv.putNull(strKey);
	}
	/**
	 * Obtem os valores a serem inseridas na tabela do banco.
	 * @param ctv Objeto temporario de onde vamos obter os valores
	 * @param strKey nome da chave na tabela.
	 * @param value valor a ser inserido.
	 */
	protected void addValue(ContentValues ctv, String strKey, String value){
		// An empty string is stored as NULL; value must not be null.
		addValue(ctv, strKey, value, "");
	}
	
	/**
	 * Obtem os valores a serem inseridas na tabela do banco.
	 * @param ctv Objeto temporario de onde vamos obter os valores
	 * @param strKey nome da chave na tabela.
	 * @param value valor a ser inserido.
	 * @param reValue valor tratado como nulo.
	 */
	protected void addValue(ContentValues ctv, String strKey, String value, String reValue){
		if(!value.equals(reValue))
			ctv.put(strKey, value);
		else 
			ctv.putNull(strKey);
	}

	
	/**
	 * Inicializa o objeto recebendo o nome do campo PK para uso dos métodos no save(...)
	 * @param key nome do campo
	 */
	
	protected void setPkFieldName(String key){
		// When set, save() sends this column as NULL on insert. On update, it reads the column's
		// value from draftData() as the last row id.
		_strPkName = key;
	}
	
	
	/**
	 * Salva os dados de acordo com a opção passada.<br>
	 * Com bCommit false, atualiza os dados no rascunho e, caso nenhum registro seja
	 * atualizado, insere os dados no rascunho.<br>
	 * Com bCommit true, aplica os dados do rascunho na tabela original.
	 * @param bCommit true para consolidar o rascunho na tabela original.
	 * @throws Exception da a mensagem de erro.
	 */

	protected void save(boolean bCommit) throws Exception{
		
		if(!bCommit) {
			// False only when loading the source rows fails; then nothing is saved and no
			// exception is thrown.
			if(useDraftTable(true)) { 
	
				ContentValues ctv = draftData();
				
				int iRet  = -1;
				
				
				// Update first; an insert is tried only when no row matched.
				if((iRet = AfvDta.update(getTableName(), ctv,whereUpdateClause())) == 0) {
	
					if(_strPkName.length() > 0) {
						ctv.remove(_strPkName);
						// The key from draftData() is not inserted; the column is sent as NULL
						// instead.
						ctv.putNull(_strPkName);
					}
					// No insert when assertKey() or execInsert() is false; only a failed insert
					// throws.
					if(assertKey() && execInsert() && !AfvDta.insert(getTableName(),ctv) ) 
						throw new Exception("Problemas ao tentar inserir dados no rascunho.");						
					
					// Runs even when the insert was skipped; last_insert_rowid() then reports the
					// connection's most recent earlier insert.
					_lLastInsertRowId = AfvDta.sqlGetInt("SELECT last_insert_rowid()");
				}
				else {
					// A negative count means a failed update; zero was handled above.
					if(iRet < 0) throw new Exception("Problemas ao tentar atualizar rascunho.");
				
					// The row id comes from the key value in draftData() when the key column is
					// present.
					if(ctv.containsKey(_strPkName))
						_lLastInsertRowId = ctv.getAsLong(_strPkName);
				}
					
			}
		
		}
		// An active outer transaction is joined rather than started, and is left for its owner to
		// finish.
		boolean bWasInTransact = AfvDta.inTransact();
		// When no transaction is active and beginTransact() fails, nothing is committed and no
		// exception is thrown.
		if(bCommit && (bWasInTransact || AfvDta.beginTransact()) ) {
			// Outside draft mode there is nothing to apply; a transaction begun here is ended
			// without being marked successful.
			if(_bUseDraft) {
				StringBuilder sbMaintenance = null;
				
				/* deleta na tabela original os registros que serao substituidos pelo rascunho */
				AfvDta.deleteCheckDataBaseOpen(true,_draftTbl.getTableName() , whereDeleteTableClause(), null);
				
				/* Aplicar as alteracoes na tabela principal */
				sbMaintenance = new StringBuilder();
				// REPLACE with SELECT * relies on the draft having the same columns, in the same
				// order, as the source table.
				sbMaintenance.append( "REPLACE ").append("INTO ").append(_draftTbl.getTableName()).append(" ");
				sbMaintenance.append("\t\tSELECT *");
				sbMaintenance.append(		"\t\tFROM ").append(_draftTbl.getDraftTableName());
			
				// A transaction begun here is ended (rolled back) before either error below leaves.
				if(!AfvDta.sqlRun(sbMaintenance.toString())) {
					if(!bWasInTransact) AfvDta.endTransact();
					throw new Exception("Erro ao executar SCRIPT."); 
				}
				
				// Success is marked only for a transaction begun here.
				if(!bWasInTransact){
					if(!AfvDta.setTransactSucess()) { AfvDta.endTransact(); throw new Exception("Impossível finalizar a transação."); }
				}
				
				// The draft is cleared and the mode switched before the transaction ends; if
				// endTransact() then fails, the draft is already empty. The next switch to the
				// draft copies the source rows again.
				_draftTbl.clearDraftTable();
				_bDataAreadyLoaded = false;
				useDraftTable(false);
				
				if(!bWasInTransact){
					if(!AfvDta.endTransact()) throw new Exception("Problemas ao tentar finalizar a transação."); 	
				}
				
			} else if(!bWasInTransact) if(!AfvDta.endTransact()) throw new Exception("Problemas ao tentar finalizar a transação.");
			
		}
		
	}
	
	/**
	 * Alterna entre a tabela original e a tabela rascunho.
	 * @param use true para usar a tabela rascunho.
	 * @return false somente se falhar ao carregar os dados da tabela origem.
	 */
	protected boolean useDraftTable(boolean use) {
			
		if(!_bUseDraft && use) {
		
			// An invalid key leaves the helper on the source table, yet still returns true.
			if(!assertDraftTableClonetKey()) return true;
			
			// Source rows are copied once per filling of the draft (rollBack() and commit() empty
			// it), unless loadSourceData(true) is called.
			if(_bEnableLoadSourceData && !_bDataAreadyLoaded)
				if(!loadSourceData()) return false;
			
			_bUseDraft = true;
		
		} else if(_bUseDraft && !use) {
			
			_bUseDraft = false;
				
		} 
		return true;
	}
	
	/**
	 * Dados que estão na tabela original serão copiadas para o rascunho apenas uma vez e de acordo com a Key.
	 * 
	 * @see setEnableLoadSourceData(final boolean bEnable)
	 */
	protected boolean loadSourceData(){
		return loadSourceData(false);
	}

	/**
	 * Dados que estão na tabela original serão copiadas para o rascunho apenas uma vez e de acordo com a Key.
	 * 
	 * @see setEnableLoadSourceData(final boolean bEnable)
	 * @param bForce se true força buscar na tabela origem
	 */
	protected boolean loadSourceData(boolean bForce) {
		
		// When loading is disabled or already done, the result is just whether a load happened;
		// bForce repeats the copy.
		if(!bForce && (!_bEnableLoadSourceData || _bDataAreadyLoaded)) return _bDataAreadyLoaded;

		// Only rows matching the clone clause are copied; on failure the loaded flag keeps its
		// previous value.
		if(!assertDraftTableClonetKey() || 
			!(AfvDta.sqlRun(
				new StringBuilder()
				.append( "INSERT INTO ")
				.append( _draftTbl.getDraftTableName())
				.append( " SELECT * FROM ")
				.append( _draftTbl.getTableName())
				.append( " WHERE ")
				.append(whereDraftTableCloneClause())
				.toString()
			))) return _bDataAreadyLoaded;
		
		_bDataAreadyLoaded = true;
		return true;
	}
	
	/**
	 * Este metodo deve ser implementado para verificar se a chave atual do objeto e valida. 
	 * 
	 * @return boolean <b>TRUE</b> quando a chave e valida, <b>FALSE</b> caso contrario.
	 */
	
	protected abstract boolean assertKey();
	
	/**
	 * Verifica se a chave atual do objeto e valida para a tabela de edicao (DRAFT). 
	 * 
	 * @return boolean <b>TRUE</b> quando a chave e valida, <b>FALSE</b> caso contrario.
	 */
	
	protected boolean assertDraftTableClonetKey(){
		return assertKey();
	}

	/**
	 * Atualizar os dados no rascunho antes de ser salvo.
	 * Como exemplo, fazer um select no banco de dados passar os valores para o rascunho.
	 */
	protected abstract void updateData();
	/**
	 * Refaz o KeyClause quando o rascunho ja existe.
	 * Chamado no construtor.
	 */
	protected void updateKeys(){
		
	}


	/**
	 * Contem os dados que devem ser exportados para o clone.<br>
	 * @return ContentValues os dados a serem salvos.
	 */
	protected abstract ContentValues draftData();
	
	/**
	 * Condicao que restringe o unico id valido em uma query na tabela clone.
	 * @return String a condicao.
	 */
	protected abstract String whereDraftTableCloneClause();
	
	/**
	 * Condicao que restringe o unico id valido em uma query na tabela original.
	 * @return String a condicao.
	 */
	protected abstract String whereKeyClause();
	
	/**
	 * Condição usada ao realizar o update na tabela draft.
	 * @return String a condição, por padrão a mesma de whereKeyClause().
	 */
	protected String whereUpdateClause() {
		return whereKeyClause();
	}
	
	/**
	 * Condição usada no commit() para apagar da tabela original os registros
	 * antes de aplicar os dados do rascunho.
	 * @return String a condição, por padrão a mesma de whereDraftTableCloneClause().
	 */
	protected String whereDeleteTableClause(){
		return this.whereDraftTableCloneClause();
	}
	
	/**
	 * Indica se save(false) deve inserir os dados quando nenhum registro foi atualizado.
	 */
	protected boolean execInsert() {
		return true;
	}
	
	
}
