package com.fenvario.libs;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteStatement;

import com.p.libs.DatabaseBackupRestoreListener;
import com.p.libs.FileSystem;
import com.p.libs.Log;
import com.p.libs.db.Database;

import java.io.File;
import java.util.Calendar;

/**
 * Métodos de manuseio do banco de dados
 * 
 */
public class AfvDta {
	
	//Banco de Dados
	private static Database _db = null;
	private static Context _applicationContextDataBase = null;
	private static AfvDatabaseBackupRestoreListener _afvDatabaseBackupRestoreListener = null;
	
	/**
	 * Errors while building the engine are only logged, and _db keeps its previous value because
	 * the assignment never happens.
	 */
	static void initDatabaseEngine(Context context, String nameDataBase, AfvDatabaseBackupRestoreListener afvDatabaseBackupRestoreListener) {
		try {
			// The listener is stored before the Database is built. The forwarding listener reads
			// this field at event time, so events raised while the engine is being built still
			// reach it.
			_afvDatabaseBackupRestoreListener = afvDatabaseBackupRestoreListener;
			// The context stored by setDataBaseContext takes precedence over the one passed in. A
			// null listener gives the Database no backup/restore listener at all; otherwise it
			// gets the forwarding listener.
			_db = new Database(_applicationContextDataBase == null ? context : _applicationContextDataBase, nameDataBase, afvDatabaseBackupRestoreListener != null ? getDatabaseBackupRestoreListener()	: null, getLog());
		} catch (Exception ex) {
			AfvSys.addLog(ex);
		}
	}
	
	static void finalizeDatabaseEngine() {
		try {
			if (_db != null && _db.inTransact()) {
				if (!_db.endTransact()) {
					throw new RuntimeException("Ainda existe uma transação em andamento.");
				}
			}
		} catch (Exception ex) {
			AfvSys.addLog(ex);
		} finally {
			// Close runs in finally, so the engine is closed even when ending a pending
			// transaction throws.
			closeDatabaseEngine();
		}
	}
	
	/**
	 * Reinicia o banco de dados
	 * @param context - Contexto atual
	 * @param nameDataBase - Nome do database
	 */
	public static void restartDatabaseEngine(Context context, String nameDataBase) {
		closeDatabaseEngine();
		// Restart reuses the listener from the last initDatabaseEngine call.
		initDatabaseEngine(context, nameDataBase, _afvDatabaseBackupRestoreListener);
	}
	
	/**
	 * Define o contexto para o banco de dados
	 * @param contexto - Contexto para o banco de dados
	 */
	public static void setDataBaseContext(Context contexto) {
		// The application context is kept when available so the engine does not hold a
		// shorter-lived context such as an Activity. A null argument stores null, and init then
		// uses its own context argument.
		_applicationContextDataBase = (contexto != null && contexto.getApplicationContext() != null) ? contexto.getApplicationContext() : contexto;
	}
	
	/**
	 * Retorna o contexto do banco de dados
	 * @return Contexto atual do banco de dados
	 */
	public static Context getDataBaseContext() {
		return _applicationContextDataBase;
	}

	 /**
	  * Retorna se o banco de dados está conectado ou não
	 * @return Se o database está conectado ou não.
	  */
	public static boolean isConnected() {
		try{
			return _db != null ? _db.isConnected() : false;
		}
		catch (Exception ex) { 
			AfvSys.addLog(ex);
		}		
		return false;
	}
	
	/**
	 * Executa a string passada pela consulta SQL.
	 * @param SQL - Consulta SQL.
	 * @return Cursor que foi executado.
	 */
	public static AfvCursor sqlExec(String SQL) {
		return sqlExec(SQL, null);
	}
	
	/**
	 * Executa a string passada pela consulta SQL.
	 * @param SQL - Consulta SQL.
	 * @return Cursor que foi executado.
	 */
	public static AfvCursor sqlExec(StringBuffer SQL) {
		return sqlExec(SQL, null);
	}

	/**
	 * Executa a string passada pela consulta SQL.
	 * @param SQL - Consulta SQL.
	 * @param wherSQLArgs - Argumentos de uma consulta SQL.
	 * @return Cursor que foi executado.
	 */
	public static AfvCursor sqlExec(StringBuffer SQL, String[] wherSQLArgs) {
		return sqlExec(SQL.toString(), wherSQLArgs);
}
	
	/**
	 * Executa a string passada pela consulta SQL.
	 * @param SQL - Consulta SQL.
	 * @return Cursor que foi executado.
	 */
	public static AfvCursor sqlExec2(String SQL) {
		return sqlExec2(SQL, null);
	}
	
	/**
	 * Executa a string passada pela consulta SQL.
	 * @param SQL - Consulta SQL.
	 * @return Cursor que foi executado.
	 */
	public static AfvCursor sqlExec2(StringBuffer SQL) {
		return sqlExec2(SQL, null);
	}

	/**
	 * Executa a string passada pela consulta SQL.
	 * @param SQL - Consulta SQL.
	 * @param wherSQLArgs - Argumentos de uma consulta SQL.
	 * @return Cursor que foi executado.
	 */
	public static AfvCursor sqlExec2(StringBuffer SQL, String[] wherSQLArgs) {
		return sqlExec2(SQL.toString(), wherSQLArgs);
	}	
	
	/**
	 * Executa a string passada pela consulta SQL.
	 * @param SQL - Consulta SQL.
	 * @param wherSQLArgs - Argumentos de uma consulta SQL.
	 * @return Cursor que foi executado.
	 */
	public static AfvCursor sqlExec(String SQL , String[] wherSQLArgs) {
		// Returns null both with no engine and when the query throws; callers must check for null
		// before using the cursor.
		try {
			return _db != null ? new AfvCursor(_db.sqlExec(SQL, wherSQLArgs)) : null;
		}
		catch (Exception ex) {
			AfvSys.addLog(ex);
		}
		return null;
	}
	
	/**
	 * Executa a string passada pela consulta SQL.
	 * @param SQL - Consulta SQL.
	 * @param wherSQLArgs - Argumentos de uma consulta SQL.
	 * @return Cursor que foi executado.
	 */
	public static AfvCursor sqlExec2(String SQL, String[] wherSQLArgs) {
		try {
			return _db != null ? new AfvCursor(_db.sqlExec2(SQL, wherSQLArgs)) : null;
		}
		catch (Exception ex) {
			AfvSys.addLog(ex);
		}
		return null;
	}
	
	/**
	 * Obtem numero inteiro da consulta SQL passada.
	 * @param SQL - Consulta SQL.
	 * @return 0 em caso de falha, ou primeiro valor inteiro.
	 */
	public static int sqlGetInt(String SQL) {
		return sqlGetInt(SQL, 0);
	}
	
	/**
	 * Obtem numero inteiro da consulta SQL passada.
	 * @param SQL - Consulta SQL.
	 * @param whereSQLArgs - Argumentos de uma consulta SQL.
	 * @return 0 em caso de falha, ou primeiro valor inteiro.
	 */
	public static int sqlGetInt(String SQL, String[] whereSQLArgs) {
		return sqlGetInt(SQL, whereSQLArgs, 0);
	}
	
	/**
	 * Obtem numero inteiro da consulta SQL passada.
	 * @param SQL - Consulta SQL.
	 * @param whereSQLArgs - Argumentos de uma consulta SQL.
	 * @param defaultValue - Valor padrão em caso de falha.
	 * @return 0 em caso de falha, ou primeiro valor inteiro.
	 */
	public static int sqlGetInt(String SQL, String[] whereSQLArgs, int defaultValue) {
		try {
			// With no engine the result is 0, not defaultValue; defaultValue is returned only when
			// the call throws.
			return _db != null ? _db.sqlGetInt(SQL, whereSQLArgs, defaultValue) : 0;
		}
		catch (Exception ex) {
			AfvSys.addLog(ex);
		}
		return defaultValue;
	}
	
	/**
	 * Obtem numero inteiro da consulta SQL passada.
	 * @param SQL - Consulta SQL.
	 * @param defaultValue - Valor padrão em caso de falha.
	 * @return 0 em caso de falha, ou primeiro valor inteiro.
	 */
	public static int sqlGetInt(String SQL, int defaultValue) {
		try {
			return _db != null ? _db.sqlGetInt(SQL, defaultValue) : 0;
		}
		catch (Exception ex) {
			AfvSys.addLog(ex);
		}
		return defaultValue;
		
	}	
	
	/**
	 * Obtem double da consulta SQL passada.
	 * @param SQL - Consulta SQL.
	 * @return 0 em caso de falha, ou primeiro valor double.
	 */
	public static double sqlGetDouble(String SQL) {
		return sqlGetDouble(SQL, 0.0D);
	}
	
	/**
	 * Obtem double da consulta SQL passada.
	 * @param SQL - Consulta SQL.
	 * @param whereSQLArgs - Argumentos de uma consulta SQL.
	 * @return 0 em caso de falha, ou primeiro valor double.
	 */
	public static double sqlGetDouble(String SQL, String[] whereSQLArgs) {
		return sqlGetDouble(SQL, whereSQLArgs, 0.0D);
	}
	
	/**
	 * Obtem double da consulta SQL passada.
	 * @param SQL - Consulta SQL.
	 * @param defaultValue - Valor padrão em caso de falha.
	 * @return 0 em caso de falha, ou primeiro valor double.
	 */
	public static double sqlGetDouble(String SQL, double defaultValue) {
		try {
			// With no engine the result is 0.0, not defaultValue; defaultValue is returned only
			// when the call throws.
			return _db != null ? _db.sqlGetDouble(SQL, defaultValue) : 0.0D;
		}
		catch (Exception ex) {
			AfvSys.addLog(ex);
		}
		return defaultValue;
	}
	
	/**
	 * Obtem double da consulta SQL passada.
	 * @param SQL - Consulta SQL.
	 * @param whereSQLArgs - Argumentos de uma consulta SQL.
	 * @param defaultValue - Valor padrão em caso de falha.
	 * @return 0 em caso de falha, ou primeiro valor double.
	 */
	public static double sqlGetDouble(String SQL, String[] whereSQLArgs, double defaultValue) {
		try {
			return _db != null ? _db.sqlGetDouble(SQL, whereSQLArgs, defaultValue) : 0.0D;
		}
		catch (Exception ex) {
			AfvSys.addLog(ex);
		}
		return defaultValue;
	}
	
	/**
	 * Obtem string de qualquer tipo (coercitivo) da consulta SQL passada.
	 * @param SQL - Consulta SQL.
	 * @return "" em caso de falha, ou primeiro valor encontrado na consulta SQL.
	 */
	public static String sqlGet(String SQL) {
		return sqlGet(SQL, "");
	}
	
	/**
	 * Obtem string de qualquer tipo (coercitivo) da consulta SQL passada.
	 * @param SQL - Consulta SQL.
	 * @param whereSQLArgs - Argumentos de uma consulta SQL.
	 * @return "" em caso de falha, ou primeiro valor encontrado na consulta SQL.
	 */
	public static String sqlGet(String SQL, String[] whereSQLArgs) {
		return sqlGet(SQL, whereSQLArgs, "");
	}
	
	/**
	 * Obtem string de qualquer tipo (coercitivo) da consulta SQL passada.
	 * @param SQL - Consulta SQL.
	 * @param defaultValue - Valor padrão em caso de falha.
	 * @return "" em caso de falha, ou primeiro valor encontrado na consulta SQL.
	 */
	public static String sqlGet(String SQL, String defaultValue) {
		try {
			// With no engine the result is "", not defaultValue; defaultValue is returned only
			// when the call throws.
			return _db != null ? _db.sqlGet(SQL, defaultValue) : "";
		}
		catch (Exception ex) {
			AfvSys.addLog(ex);
		}
		return defaultValue;
	}
	
	/**
	 * Obtem string de qualquer tipo (coercitivo) da consulta SQL passada.
	 * @param SQL - Consulta SQL.
	 * @param whereSQLArgs - Argumentos de uma consulta SQL.
	 * @param defaultValue - Valor padrão em caso de falha.
	 * @return "" em caso de falha, ou primeiro valor encontrado na consulta SQL.
	 */
	public static String sqlGet(String SQL, String[] whereSQLArgs, String defaultValue) {
		try {
			return _db != null ? _db.sqlGet(SQL, whereSQLArgs, defaultValue) : "";
		}
		catch (Exception ex) {
			AfvSys.addLog(ex);
		}
		return defaultValue;
	}
	
	/**
	 * Executa uma consulta SQL que não retorna dados. Exemplo UPDATE/DELETE/INSERT/REPLACE.	
	 * Não funciona para SELECT usar sqlExec() e sqlExec(StringBuffer).
	 * @param SQL - Consulta SQL.
	 * @return Se foi possível ou não executar a consulta SQL. Em caso de erro os detalhes
	 * são gravados no arquivo LOG.
	 */
	public static boolean sqlRun(String SQL) {
		try {
			return _db != null ? _db.sqlRun(SQL) : false;
		}
		catch (Exception ex) {
			AfvSys.addLog(ex);
		}
		return false;
	}
	
	/**
	 * Executa uma consulta SQL que não retorna dados. Exemplo UPDATE/DELETE/INSERT/REPLACE.
	 * Não funciona para SELECT, usar sqlExec() e sqlExec(StringBuffer). Ele gerencia a transação,
	 * para atualizar mais de uma tabela sob apenas uma transação, chame manualmente COM TRATAMENTO
	 * DE ERROS, as funções de manipulação de transação (beginTransact(), endTransact(), ...). 
	 * @param SQL - Consulta SQL.
	 * @return Se foi possível ou não executar a consulta SQL. Em caso de erro os detalhes
	 * são gravados no arquivo LOG.
	 */	
	public static boolean sqlRunWithTransact(String SQL) {
		boolean sucess = false;
		boolean intrans = false;
		try {
			intrans = inTransact();
			// The short-circuit order matters. Begin is skipped inside an outer transaction,
			// sqlRun is skipped if begin fails, and success is marked only on a transaction this
			// call owns, so a nested call never commits the caller's work.
			sucess = (intrans || beginTransact()) 
							&& sqlRun(SQL) 
							&& (intrans || setTransactSucess());
		}
		catch (Exception ex) {
			AfvSys.addLog(ex);
		}
		finally
		{
			// When this call began the transaction, it must end it here on every path. Success
			// then also needs the transaction to still be open and endTransact to return true;
			// without setTransactSucess the end rolls back. When an outer transaction was already
			// open, it is left open for its owner and only the run result counts.
			sucess = (!intrans) ? (inTransact() && endTransact() && sucess) : (intrans && sucess);
		}
		return sucess;
	}
	
	/**
	 * Interface de transação
	 */
	public static interface AcaTransaction {
		boolean onTransaction();
	}
	
	/**
	 * Executa um lote de consulta SQL sob uma transação, caso haja uma transação em andamento 
	 * os comandos já serão executados sob essa transação.
	 * 
	 * Exemplo:
	 * 
	 * 	if (AfvDta.sqlRunAllWithTransact(new AfvDta.AcaTransaction() {
			public boolean onTransaction() {

				// Inserir as consultas SQL nessa função
				return AfvDta.sqlRun("UPDATE Usuario SET Login = 'LOGIN' WHERE ID = 1") &&
				       AfvDta.sqlRun("DELETE FROM TABELA");
			}
		})) {
			//Transação foi feita com sucesso
		}
		
	 * 
	 * @param transact - Transação com as consultas SQL.
	 * @return Se foi possível ou não executar as consultas SQL. Em caso de erro os detalhes 
	 * são gravados no arquivo LOG.
	 */
	public static boolean sqlRunAllWithTransact(AcaTransaction transact) {
		boolean sucess = false;
		boolean intrans = false;
		try {
			intrans = inTransact();
			// A null transact, or onTransaction returning false, stops before setTransactSucess,
			// so a transaction owned by this call is rolled back in finally.
			sucess = (intrans || beginTransact()) 
							&& transact != null 
							&& transact.onTransaction()   
							&& (intrans || setTransactSucess());
		}
		catch (Exception ex) {
			AfvSys.addLog(ex);
		} finally {
			// Same rule as sqlRunWithTransact: the transaction is ended here only when this call
			// began it; an outer one is left to its owner.
			sucess = (!intrans) ? (inTransact() && endTransact() && sucess) : (intrans && sucess);
		}
		return sucess;
	}
	
	/**
	 * Inicia uma transação SQLite. Certifique-se de chamar endTransact() no bloco finally.
	 * @return false caso haja algum erro, true caso a transação tenha sido criada.
	 */
	public static boolean beginTransact() {
		try {
			return _db != null ? _db.beginTransact() : false;
		}
		catch (Exception ex) {
			AfvSys.addLog(ex);
		}
		return false;
	}
	
	/**
	 * Termina uma transação iniciada, caso tenha sido definido setTransactSucess, commit() será efetuado. Do
	 * contrário um rollback() será executado no endTransact().
	 * @return false caso haja algum erro, true caso a transação tenha sido terminada.
	 */
	public static boolean endTransact() {
		try {
			return _db != null ? _db.endTransact() : false;
		}
		catch (Exception ex) {
			AfvSys.addLog(ex);
		}
		return false;
	}
	
	/**
	 * Verifica se há transação em andamento caso tenha um erro será false.
	 * @return Caso haja uma transação retorna true.
	*/
	public static boolean inTransact() {
		try {
			return _db != null ? _db.inTransact() : false;
		}
		catch (Exception ex) {
			AfvSys.addLog(ex);
		}
		return false;
	}
	
	/**
	 * Define como sucesso na transação em andamento. Faça isso no ultimo ou todos os procedimentos sucedidos.
	 * @return true caso tenha sido definido como sucesso, false para falha.
	 */
	public static boolean setTransactSucess() {
		try {
			return _db != null ? _db.setTransactSucess() : false;
		}
		catch (Exception ex) {
			AfvSys.addLog(ex);
		}
		return false;
	}
	
	/**
	 * Not wrapped in try, so exceptions from the engine reach the caller, unlike the other methods
	 * here. Returns null with no engine.
	 */
	public static DatabaseUtils.InsertHelper newInsertHelper(String TABLE) {
		return _db != null ? _db.newInsertHelper(TABLE) : null;
	}
	
	/**
	 * Not wrapped in try, so exceptions from the engine reach the caller. Returns null with no
	 * engine.
	 */
	public static SQLiteStatement compileStatement(String SQL) {
		return _db != null ? _db.compileStatement(SQL) : null;
	}
	
	/**
	 * Insere uma nova tupla (linha) no banco de dados que deve ter seguido um modelo de consulta
	 * INSERT INTO TABLE (coluna0, coluna1, coluna2) VALUES ('valor0','valor1',...).
	 * @param TABLE - Tabela onde será escrita a nova linha.
	 * @param VALUES - Matriz de chave, seu conjunto de valor.
	 * @return true caso a nova linha tenha sido inserida, false em caso de falha e os 
	 * detalhes são gravados no arquivo LOG.
	 */
	public static boolean insert(String TABLE, ContentValues VALUES) {
		return insertCheckDataBaseOpen(true, TABLE, VALUES);
	}
	
	/**
	 * Insere uma nova tupla (linha) no banco de dados que deve ter seguido um modelo de consulta
	 * INSERT INTO TABLE (coluna0, coluna1, coluna2) VALUES ('valor0','valor1',...).
	 * @param isCheckDatabaseConnect Deve verificar se o banco de dados está aberto? para gerenciar uma transação, deve setar false, são
	 * responsases chamar beginTransact()...endTransact().
	 * @param TABLE - Tabela onde será escrita a nova linha.
	 * @param VALUES - Matriz de chave, seu conjunto de valor.
	 * @return true caso a nova linha tenha sido inserida, false em caso de falha e os 
	 * detalhes são gravados no arquivo LOG.
	 */
	public static boolean insertCheckDataBaseOpen(boolean isCheckDatabaseConnect, String TABLE, ContentValues VALUES) {
		try {
			// Only a row id of -1 counts as failure; any other value, including 0, is success.
			if (_db != null && _db.insert(isCheckDatabaseConnect, TABLE, VALUES, null) != -1) {
				return true;
			}
		}
		catch (Exception ex) {
			AfvSys.addLog(ex);
		}
		return false;
	}
	
	/**
	 * Atualiza uma ou mais tuplas (linha) no banco de dados que deve ter seguido um modelo de consulta
	 * UPDATE TABLE SET Coluna0 = valor0, Coluna1 = valor1, ... WHERE Coluna0 = coluna0 AND Coluna1 = coluna1.
	 * @param TABLE - Tabela onde será atualizada uma ou mais tuplas (linha).
	 * @param ARGS - Matriz de chave, seu conjunto de valor. Caso WHERE seja verdadeiro essas colunas serão atualizadas.
	 * @param WHERE - Condição SQL a ser verdadeira para atualizar a tupla (linha).
	 * @return -1 caso as tuplas não tenham sido atualizadas, 0 nenhuma condição é verdadeira, do contrário a quandidade
	 * de tuplas atualizadas. Em caso de falha os detalhes são gravados no arquivo LOG.
	*/
	public static int update(String TABLE, ContentValues ARGS, String WHERE) {
		return updateCheckDataBaseOpen(true, TABLE, ARGS, WHERE);
	}
	
	
	/**
	 * Atualiza uma ou mais tuplas (linha) no banco de dados que deve ter seguido um modelo de consulta
	 * UPDATE TABLE SET Coluna0 = valor0, Coluna1 = valor1, ... WHERE Coluna0 = coluna0 AND Coluna1 = coluna1.
	 * @param isCheckDatabaseConnect Deve verificar se o banco de dados está aberto? para gerenciar uma transação, deve setar false, são
	 * responsases chamar beginTransact()...endTransact().
	 * @param TABLE - Tabela onde será atualizada uma ou mais tuplas (linha).
	 * @param ARGS - Matriz de chave, seu conjunto de valor. Caso WHERE seja verdadeiro essas colunas serão atualizadas.
	 * @param WHERE - Condição SQL a ser verdadeira para atualizar a tupla (linha).
	 * @return -1 caso as tuplas não tenham sido atualizadas, 0 nenhuma condição é verdadeira, do contrário a quandidade
	 * de tuplas atualizadas. Em caso de falha os detalhes são gravados no arquivo LOG.
	 */
	public static int updateCheckDataBaseOpen(boolean isCheckDatabaseConnect, String TABLE, ContentValues ARGS, String WHERE) {
		try {
			// -1 is returned both with no engine and when the update throws, so the caller cannot
			// tell these cases apart.
			return _db != null ? _db.update(isCheckDatabaseConnect, TABLE, ARGS, WHERE, null) : -1;
		}
		catch (Exception ex) {
			AfvSys.addLog(ex);
		}
		return -1;
	}
	
	
	/**
	 * Deleta uma ou mais tuplas (linha) no banco de dados que deve ter seguido um modelo de consulta
	 * DELETE FROM TABLE WHERE Coluna0 = valor0 AND coluna1 = 'valor1'.
	 * @param TABLE - Tabela onde será deletada uma ou mais tuplas (linha).
	 * @param WHERE - Condição SQL a ser verdadeira para deletar uma ou mais tuplas (linha), caso string vazia ou null deletará todas.
	 * @param ARGS - Argumentos da condição SQL.
	 * @return -1 caso as tuplas não tenham sido deletadas, 0 nenhuma condição é verdadeira, do contrário a quandidade
	 * de tuplas deletadas. Em caso de falha os detalhes são gravados no arquivo LOG.
	 */
	public static int delete(String TABLE, String WHERE, String[] ARGS) {
		return deleteCheckDataBaseOpen(true, TABLE, WHERE, ARGS);
	}
	
	
	/**
	 * Deleta uma ou mais tuplas (linha) no banco de dados que deve ter seguido um modelo de consulta
	 * DELETE FROM TABLE WHERE Coluna0 = valor0 AND coluna1 = 'valor1'.
	 * @param isCheckDatabaseConnect Deve verificar se o banco de dados está aberto? para gerenciar uma transação, deve setar false, são
	 * responsases chamar beginTransact()...endTransact().
	 * @param TABLE - Tabela onde será deletada uma ou mais tuplas (linha).
	 * @param WHERE - Condição SQL a ser verdadeira para deletar uma ou mais tuplas (linha), caso string vazia ou null deletará todas.
	 * @param ARGS - Argumentos da condição SQL.
	 * @return -1 caso as tuplas não tenham sido deletadas, 0 nenhuma condição é verdadeira, do contrário a quandidade
	 * de tuplas deletadas. Em caso de falha os detalhes são gravados no arquivo LOG.
	 */
	public static int deleteCheckDataBaseOpen(boolean isCheckDatabaseConnect, String TABLE, String WHERE, String[] ARGS) {
		try {
			// A null or empty WHERE becomes "1", which is true for every row. For example,
			// delete("T", "", null) removes all rows of T.
			if (WHERE == null || WHERE.length() == 0)  {
				WHERE = "1";
			}
			
			// Only the first element is checked. An empty array, or one whose first entry is "",
			// is sent as no arguments, so the WHERE must then hold no placeholders.
			if ((ARGS == null) || (ARGS.length == 0) || (ARGS[0].equals(""))) {
				ARGS = null;
			}
			
			return _db != null ? _db.delete(isCheckDatabaseConnect, TABLE, WHERE, ARGS) : -1;
		}
		catch (Exception ex) {
			AfvSys.addLog(ex);
		}
		return -1;
	}	
		
	
	/**
	 * Fecha o banco de dados
	 */
	public static void closeDatabaseEngine() {
		try {
			// isConnected already returns false for a null engine. The _db reference is kept after
			// close and is replaced by the next init.
			if (isConnected()) {
				_db.close();
			}
		} catch (Exception ex) {
			AfvSys.addLog(ex);
		}
	}
	
	/**
	 * Exporta o banco de dados e os LOGs para o diretório de envio
	 * @param directoryPathLogAndOtherFiles Diretório onde estão as pastas de LOGs
	 * @return Se ocorreu tudo certo.
	 */	
	public static boolean exportDataBase(String directoryPathLogAndOtherFiles) {
		// The zip goes to AfvSys.getDirEnvia() under the name BKP_DB.zip.
		return exportDataBase(AfvSys.getDirEnvia(), directoryPathLogAndOtherFiles, "BKP_DB.zip");
	}
	
	/**
	 * Listener de mudanças no banco de dados.
	 */
	public interface AfvDatabaseBackupRestoreListener {
		void onDatabaseRestoreStarted();
		void onDatabaseRestoreFinished(Calendar dateTime);
		void onDatabaseRestoreError(String pathOfDataBase);
	}
	
	/**
	 * 
	 * @return Repassa os eventos de backup/restauração do banco de dados.
	 */
	private static DatabaseBackupRestoreListener getDatabaseBackupRestoreListener() {
		// Forwards Database events to whatever listener is in the static field when the event
		// fires, so a listener set by a later init also receives them.
		return new DatabaseBackupRestoreListener() {
			@Override
			public void onDatabaseRestoreStarted() {
				if (_afvDatabaseBackupRestoreListener != null) {
					_afvDatabaseBackupRestoreListener.onDatabaseRestoreStarted();
				}
			}

			@Override
			public void onDatabaseRestoreFinished(Calendar dateTime) {
				if (_afvDatabaseBackupRestoreListener != null) {
					_afvDatabaseBackupRestoreListener.onDatabaseRestoreFinished(dateTime);
				}
			}

			@Override
			public void onDatabaseRestoreError(String pathOfDataBase) {
				if (_afvDatabaseBackupRestoreListener != null) {
					_afvDatabaseBackupRestoreListener.onDatabaseRestoreError(pathOfDataBase);
				}
			}
		};
	}
	
	/**
	 * Interface com o LOG
	 * @return Logs de erros.
	 */
	private static Log getLog() {
		// Every level goes to the same log; error messages are wrapped in Exception so addLog
		// records them as exceptions.
		return new Log() {
			@Override
			public void warning(String tag, String message) {
				AfvSys.addLog(message);
			}

			@Override
			public void info(String tag, String message) {
				AfvSys.addLog(message);
			}

			@Override
			public void error(String tag, Throwable exception) {
				AfvSys.addLog(new Exception(exception));
			}

			@Override
			public void error(String tag, String message) {
				AfvSys.addLog(new Exception(message));
			}
		};
	}
	
	/**
	 * Exporta o banco de dados e os LOGs compactados em um arquivo zip
	 * @param directoryPathZipFile Local de Envio do arquivo de backup
	 * @param directoryPathLogAndOtherFiles Diretório onde estão as pastas de LOGs
	 * @param zipDataBase Nome do arquivo zip de backup
	 * @return Se ocorreu tudo certo.
	 */	
	public static boolean exportDataBase(String directoryPathZipFile, String directoryPathLogAndOtherFiles, String zipDataBase) {
		File fParentBD;
	    File fBkp = null;
	    File fAfvAcacia;
	    String pathMasterDB;
	    // bOk starts true, so the method returns true when the database file is missing or BKP_DB
	    // cannot be created, even though nothing is exported.
	    boolean bOk = true;
		try {
			// An engine without a path gives File(""), which is not a file, so the export is
			// skipped.
			fParentBD = new File((_db != null) ? _db.getPath() : "");
		    if ((fParentBD != null) && (fParentBD.isFile())) { 
			    pathMasterDB = fParentBD.getParentFile().getPath();
			    fBkp = new File(pathMasterDB + "/BKP_DB");
			    // mkdir succeeds for a new folder; isDirectory accepts one left from an earlier
			    // run, which is then emptied before copying.
			    if ((fBkp != null) && ((fBkp.mkdir()) || (fBkp.isDirectory()))) { 
			    	bOk = (FileSystem.deleteAllFiles(fBkp.getAbsolutePath())) ? true : false;
			    	fParentBD = fParentBD.getParentFile();
				    if (bOk) {
				    	// Only files ending in ".DB", in any case, from the database folder are
				    	// copied. A failed copy sets bOk false, but the loop still copies the
				    	// rest.
				    	for (File file : fParentBD.listFiles()) {
							if ((file.getName() != null) && (file.isFile()) && ((file.getName().toUpperCase().endsWith(".DB")))) {
								bOk = (FileSystem.copyFile(file.getAbsolutePath(), fBkp.getAbsolutePath() + 
										File.separator + 
										file.getAbsoluteFile().getName())) ? bOk & true : false;
							}
						}
				    }
				    
				    if (bOk) {
				    	//Copiar Arquivos de LOG
				    	if ((directoryPathLogAndOtherFiles != null) && (directoryPathLogAndOtherFiles.length() != 0)) {
				    		fAfvAcacia = new File(directoryPathLogAndOtherFiles);
				    	} else {
				    		// With no log directory given, the parent of the database folder is
				    		// searched.
				    		fAfvAcacia = fParentBD.getParentFile();    			
				    	}
				    	
				    	if ((fAfvAcacia != null) && (fAfvAcacia.isDirectory())) {
				    		for (File fChild : fAfvAcacia.listFiles()) {
					    		if (fChild.isDirectory()) {
				    				// Only the first subfolder whose name contains "LOGS", in any
				    				// case, is copied; the break skips any others. Inside it, only
				    				// .LOG and .ZIP files are taken.
				    				if (fChild.getAbsoluteFile().getName().toUpperCase().indexOf("LOGS") > -1) {
				    					for (File file : new File(fChild.getAbsolutePath()).listFiles()) {
				    						if ((file.getName() != null) && (file.isFile()) && 
				    								((file.getName().toUpperCase().endsWith(".LOG") || 
				    								((file.getName().toUpperCase().endsWith(".ZIP"))))
				    							)) {
				    							bOk = (FileSystem.copyFile(file.getAbsolutePath(), fBkp.getAbsolutePath() + File.separator + 
				    									file.getAbsoluteFile().getName())) ? bOk & true : false;
				    						}
				    					}
				    					break;
				    				}
					    		}
					        }
				    	}
				    }
					
				    if (bOk) {
						if (new File(fBkp.getAbsolutePath() + File.separator).isDirectory()) {
							// The zip is written inside BKP_DB itself, from that folder's own
							// contents.
							bOk = (FileSystem.zipFiles(fBkp.getAbsolutePath() + File.separator, 
										fBkp.getAbsolutePath() + File.separator + "BKP_DB.zip", true)) ? bOk & true : false;
						}
					}
					if (bOk) {
						if (new File(fBkp.getAbsolutePath() + File.separator + "BKP_DB.zip").isFile()) {
							// A null or empty target directory falls back to AfvSys.getDirEnvia();
							// the file is renamed to zipDataBase on the move.
							bOk = (FileSystem.moveFile(fBkp.getAbsolutePath() + File.separator + "BKP_DB.zip", 
										((directoryPathZipFile != null && !directoryPathZipFile.equals("")) ? directoryPathZipFile : AfvSys.getDirEnvia())
										+ File.separator + zipDataBase)) ? bOk & true : false;
						}
					}
					// BKP_DB is removed whether or not the earlier steps succeeded.
					FileSystem.deleteDirRecursive(fBkp);
			    }
			}
		}
		catch (RuntimeException ex) {
			AfvSys.addLog(ex);
			// A failure reports false and removes BKP_DB, as the end of the export would.
			bOk = false;
			if (fBkp != null) FileSystem.deleteDirRecursive(fBkp);
		}
		catch (Exception ex) {
			AfvSys.addLog(ex);
			bOk = false;
			if (fBkp != null) FileSystem.deleteDirRecursive(fBkp);
		}
		return bOk;
	}	
}
