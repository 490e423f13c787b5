package com.fenvario.libs;

/**
 * Helper para obtencao e tratamento de objetos que consistem em uma tabela clone de onde os dados estao 
 * e os dados que serao atualizados.
 */
public class AfvDraftTablesMaintenance extends AfvMirrorTable {

	/**
	 * 
	 * @param realTable Nome da tabela real.
	 */
	public AfvDraftTablesMaintenance(String realTable) {
		super(realTable);
	}
	
	/**
	 * Cria a tabela clone para manipulacao de dados em rascunho.
	 * @return boolean true ou false.
	 */
	public boolean createDraftTable(){
		// AfvBaseHelper calls this even when the draft already exists, so repeated calls must be
		// tolerated.
		return super.createMirror();
	}
	
	/**
	 * Destroi a tabela clone.
	 * @return boolean true ou false.
	 */
	public boolean destroyDraftTable(){
		return super.destroyMirror();
	}	
	
	/**
	 * Considere para a tabela clone.
	 * @return se existe dados em rascunho.
	 */
	public boolean hasDraftData(){
		return super.hasMirrorData();
	}
	
	/**
	 * Limpa todos os dados da tabela em rascunho.  
	 * @return boolean true ou false.
	 */
	public boolean clearDraftTable(){
		// Used by rollBack(), and by commit after the draft rows were applied.
		return super.clearMirror();
	}
	
	/**
	 * Obtem o nome correto da tabela clone.
	 * @return nome da tabela clone.
	 */
	public String getDraftTableName(){
		return super.getMirrorName();
	}
	
	/**
	 * @return Nome da tabela sem prefixo;
	 */
	public String getTableName(){
		// The source table, which commit() writes into.
		return super.getSourceName();
	}
	
	/**
	 * Verificar se o ambiente de acesso ao rascunho existe. 
	 * @return true se a tabela clone existe.
	 */
	public boolean isDrafTableExists(){
		return super.isMirrorExists();
	}

	@Override
	protected String mirroPrefix() {
		// Draft tables take this value as their mirror prefix.
		return "DRAFT_";
	}
}
