// Stand-in for the base library com.p.libs written for this project from its calls; not the original.
package com.p.libs.db;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One column of a CREATE TABLE script (see SQLiteTableScripting).
 */
public class SQLiteField {

	/**
	 * The columns of a table in declared order, keyed by column name. As in SQLite, a name matches
	 * in any letter case.
	 */
	public static class SQLiteFields extends LinkedHashMap<String, SQLiteField> {

		private static final long serialVersionUID = 1L;

		@Override
		public boolean containsKey(Object key) {
			return get(key) != null;
		}

		@Override
		public SQLiteField get(Object key) {
			SQLiteField field = super.get(key);
			if (field == null && key instanceof String) {
				for (Map.Entry<String, SQLiteField> item : entrySet()) {
					if (item.getKey().equalsIgnoreCase((String) key)) {
						return item.getValue();
					}
				}
			}
			return field;
		}
	}

	private final String _name;
	private final String _type;
	private final String _collate;
	private final String _constraint;
	private final int _index;
	/** Type and constraint reduced to their tokens, for comparing scripts. */
	final String _typeKey;
	final String _constraintKey;

	SQLiteField(String name, String type, String collate, String constraint, int index, String typeKey, String constraintKey) {
		_name = name;
		_type = type;
		_collate = collate;
		_constraint = constraint;
		_index = index;
		_typeKey = typeKey;
		_constraintKey = constraintKey;
	}

	/** Column name, without quotes. */
	public String getName() {
		return _name;
	}

	/** Declared type as written, e.g. "VARCHAR(20)"; "" when the column has none. */
	public String getType() {
		return _type;
	}

	/** Name of the COLLATE clause, or null. */
	public String getCollate() {
		return _collate;
	}

	/** The column's constraints other than COLLATE (e.g. "NOT NULL DEFAULT 0"), or null. */
	public String getConstraint() {
		return _constraint;
	}

	/** Position of the column in the table, from 0. */
	public int getIndex() {
		return _index;
	}

	/** Same column definition (the index is compared by the caller through the order). */
	boolean sameAs(SQLiteField other) {
		return _name.equalsIgnoreCase(other._name)
			&& _typeKey.equals(other._typeKey)
			&& (_collate == null ? other._collate == null : _collate.equalsIgnoreCase(other._collate))
			&& (_constraintKey == null ? other._constraintKey == null : _constraintKey.equals(other._constraintKey));
	}
}
