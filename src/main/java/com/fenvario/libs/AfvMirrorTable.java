package com.fenvario.libs;

/**
 * Clone of a table, named mirroPrefix() + source: created empty, with the same columns in the same
 * order, so that "INSERT INTO ... SELECT *" works both ways between the two tables.
 */
public class AfvMirrorTable {

	private final String _strSourceName;

	/**
	 * @param sourceTable Nome da tabela origem.
	 */
	public AfvMirrorTable(String sourceTable) {
		_strSourceName = sourceTable;
	}

	/**
	 * @return Nome da tabela origem, sem prefixo.
	 */
	public String getSourceName() {
		return _strSourceName;
	}

	/**
	 * Prefix of the clone's name. It differs from the draft prefix, so that a mirror made by
	 * AfvBaseHelper.copy() never hits a live draft table.
	 */
	protected String mirroPrefix() {
		return "MIRROR_";
	}

	/**
	 * @return Nome da tabela clone.
	 */
	public String getMirrorName() {
		return mirroPrefix() + _strSourceName;
	}

	/**
	 * Creates the clone empty, with the source's columns in the same order (keys and constraints
	 * are not copied). An existing clone is kept and counts as success.
	 */
	public boolean createMirror() {
		return AfvDta.sqlRun("CREATE TABLE IF NOT EXISTS " + getMirrorName() + " AS SELECT * FROM " + getSourceName() + " WHERE 0");
	}

	/**
	 * Drops the clone; true also when it did not exist.
	 */
	public boolean destroyMirror() {
		return AfvDta.sqlRun("DROP TABLE IF EXISTS " + getMirrorName());
	}

	/**
	 * @return true se a tabela clone tem ao menos um registro.
	 */
	public boolean hasMirrorData() {
		return AfvDta.sqlGetInt("SELECT EXISTS (SELECT 1 FROM " + getMirrorName() + ")") > 0;
	}

	/**
	 * Deletes every row of the clone.
	 */
	public boolean clearMirror() {
		return AfvDta.sqlRun("DELETE FROM " + getMirrorName());
	}

	/**
	 * @return true se a tabela clone existe. Table names match in any letter case, as in SQLite.
	 */
	public boolean isMirrorExists() {
		return AfvDta.sqlGetInt("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ? COLLATE NOCASE",
			new String[] { getMirrorName() }) > 0;
	}
}
