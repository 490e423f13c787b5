// Stand-in for the base library com.p.libs written for this project from its calls; not the original.
package com.p.libs.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A CREATE TABLE script split into the table name and its columns. It reads the project's scripts
 * as well as the text SQLite keeps in sqlite_master (other spacing, quoting, case, comments).
 * Table constraints such as PRIMARY KEY(...) or UNIQUE(...) are not columns.
 */
public class SQLiteTableScripting {

	/** Words that end a column type and start its constraints. */
	private static final Set<String> CONSTRAINT_WORDS = new HashSet<>(Arrays.asList(
		"CONSTRAINT", "PRIMARY", "NOT", "NULL", "UNIQUE", "CHECK", "DEFAULT", "COLLATE",
		"REFERENCES", "GENERATED", "AS"));

	/** Words that start a table constraint instead of a column. */
	private static final Set<String> TABLE_CONSTRAINT_WORDS = new HashSet<>(Arrays.asList(
		"CONSTRAINT", "PRIMARY", "UNIQUE", "CHECK", "FOREIGN"));

	private final String _script;
	private final String _name;
	private final SQLiteField.SQLiteFields _fields = new SQLiteField.SQLiteFields();

	public SQLiteTableScripting(String createScript) {
		_script = createScript;
		List<Token> tokens = tokenize(createScript);
		int i = 0;
		// CREATE [TEMP|TEMPORARY] TABLE [IF NOT EXISTS] [schema.]name ( definitions )
		if (isWord(tokens, i, "CREATE")) i++;
		if (isWord(tokens, i, "TEMP") || isWord(tokens, i, "TEMPORARY")) i++;
		if (isWord(tokens, i, "TABLE")) i++;
		if (isWord(tokens, i, "IF") && isWord(tokens, i + 1, "NOT") && isWord(tokens, i + 2, "EXISTS")) i += 3;
		String name = null;
		if (i < tokens.size() && tokens.get(i).isName()) {
			name = tokens.get(i++).name();
			while (isPunct(tokens, i, '.') && i + 1 < tokens.size() && tokens.get(i + 1).isName()) {
				name = tokens.get(i + 1).name();
				i += 2;
			}
		}
		_name = name;
		if (isPunct(tokens, i, '(')) {
			parseDefinitions(tokens, i + 1);
		}
	}

	/** Splits the body at top-level commas up to the closing parenthesis. */
	private void parseDefinitions(List<Token> tokens, int start) {
		List<Token> def = new ArrayList<>();
		int depth = 0;
		for (int i = start; i < tokens.size(); i++) {
			Token t = tokens.get(i);
			if (depth == 0 && (t.isPunct(',') || t.isPunct(')'))) {
				addDefinition(def);
				def = new ArrayList<>();
				if (t.isPunct(')')) {
					return;
				}
				continue;
			}
			if (t.isPunct('(')) depth++;
			if (t.isPunct(')')) depth--;
			def.add(t);
		}
		addDefinition(def);
	}

	private void addDefinition(List<Token> def) {
		if (def.isEmpty() || !def.get(0).isName()
				|| (def.get(0).kind == Token.WORD && TABLE_CONSTRAINT_WORDS.contains(def.get(0).upper()))) {
			return;
		}
		String name = def.get(0).name();

		// Type: words up to the first constraint word, with an optional "(n[, m])".
		int j = 1;
		while (j < def.size() && def.get(j).kind == Token.WORD && !CONSTRAINT_WORDS.contains(def.get(j).upper())) {
			j++;
		}
		if (j > 1 && j < def.size() && def.get(j).isPunct('(')) {
			int depth = 0;
			do {
				if (def.get(j).isPunct('(')) depth++;
				if (def.get(j).isPunct(')')) depth--;
				j++;
			} while (j < def.size() && depth > 0);
		}
		List<Token> type = def.subList(1, j);

		// Constraints: the rest, less the COLLATE clause.
		List<Token> rest = new ArrayList<>(def.subList(j, def.size()));
		String collate = null;
		int depth = 0;
		for (int k = 0; k < rest.size(); k++) {
			Token t = rest.get(k);
			if (t.isPunct('(')) depth++;
			if (t.isPunct(')')) depth--;
			if (depth == 0 && t.kind == Token.WORD && t.upper().equals("COLLATE") && k + 1 < rest.size() && rest.get(k + 1).isName()) {
				collate = rest.get(k + 1).name();
				rest.remove(k + 1);
				rest.remove(k);
				break;
			}
		}

		_fields.put(name, new SQLiteField(name, join(type), collate, rest.isEmpty() ? null : join(rest),
			_fields.size(), key(type), rest.isEmpty() ? null : key(rest)));
	}

	/** Table name, without quotes or schema. */
	public String getName() {
		return _name;
	}

	/** The columns in declared order. */
	public SQLiteField.SQLiteFields getFields() {
		return _fields;
	}

	/** The script as given. */
	public String getScript() {
		return _script;
	}

	/** The script with each run of white space, outside quotes, made one space, and trimmed. */
	public static String formatScript(String script) {
		if (script == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(script.length());
		char quote = 0;
		boolean space = false;
		for (int i = 0; i < script.length(); i++) {
			char c = script.charAt(i);
			if (quote == 0 && Character.isWhitespace(c)) {
				space = true;
				continue;
			}
			if (space && sb.length() > 0) {
				sb.append(' ');
			}
			space = false;
			sb.append(c);
			if (quote == 0) {
				if (c == '\'' || c == '"' || c == '`') quote = c;
				else if (c == '[') quote = ']';
			} else if (c == quote) {
				quote = 0;
			}
		}
		return sb.toString();
	}

	/** Same table name and the same columns (name, type, collate, constraint) in the same order. */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof SQLiteTableScripting)) {
			return false;
		}
		SQLiteTableScripting other = (SQLiteTableScripting) o;
		if (_name == null ? other._name != null : (other._name == null || !_name.equalsIgnoreCase(other._name))) {
			return false;
		}
		if (_fields.size() != other._fields.size()) {
			return false;
		}
		Iterator<SQLiteField> it = other._fields.values().iterator();
		for (SQLiteField field : _fields.values()) {
			if (!field.sameAs(it.next())) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		int h = _name == null ? 0 : _name.toUpperCase(Locale.ROOT).hashCode();
		for (SQLiteField field : _fields.values()) {
			h = 31 * h + field.getName().toUpperCase(Locale.ROOT).hashCode() + field._typeKey.hashCode();
		}
		return h;
	}

	// ---- tokens

	/** Tokens as written, one space where the script had white space or a comment between them. */
	private static String join(List<Token> tokens) {
		StringBuilder sb = new StringBuilder();
		for (Token t : tokens) {
			if (sb.length() > 0 && t.spaceBefore) {
				sb.append(' ');
			}
			sb.append(t.text);
		}
		return sb.toString();
	}

	/** Tokens with keywords in upper case, always one space apart: equal for equal SQL. */
	private static String key(List<Token> tokens) {
		StringBuilder sb = new StringBuilder();
		for (Token t : tokens) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(t.kind == Token.WORD ? t.upper() : t.text);
		}
		return sb.toString();
	}

	private static boolean isWord(List<Token> tokens, int i, String word) {
		return i < tokens.size() && tokens.get(i).kind == Token.WORD && tokens.get(i).upper().equals(word);
	}

	private static boolean isPunct(List<Token> tokens, int i, char c) {
		return i < tokens.size() && tokens.get(i).isPunct(c);
	}

	private static boolean isWordChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c > 127;
	}

	private static List<Token> tokenize(String s) {
		List<Token> out = new ArrayList<>();
		if (s == null) {
			return out;
		}
		int n = s.length();
		int i = 0;
		boolean space = false;
		while (i < n) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c)) {
				space = true;
				i++;
				continue;
			}
			if (c == '-' && i + 1 < n && s.charAt(i + 1) == '-') {
				int e = s.indexOf('\n', i);
				i = e < 0 ? n : e + 1;
				space = true;
				continue;
			}
			if (c == '/' && i + 1 < n && s.charAt(i + 1) == '*') {
				int e = s.indexOf("*/", i + 2);
				i = e < 0 ? n : e + 2;
				space = true;
				continue;
			}
			int start = i;
			int kind;
			if (c == '\'' || c == '"' || c == '`') {
				i++;
				while (i < n) {
					if (s.charAt(i) == c) {
						if (i + 1 < n && s.charAt(i + 1) == c) {
							i += 2;
							continue;
						}
						i++;
						break;
					}
					i++;
				}
				kind = c == '\'' ? Token.STRING : Token.QUOTED;
			} else if (c == '[') {
				int e = s.indexOf(']', i);
				i = e < 0 ? n : e + 1;
				kind = Token.QUOTED;
			} else if (isWordChar(c)) {
				while (i < n && isWordChar(s.charAt(i))) {
					i++;
				}
				kind = Token.WORD;
			} else {
				i++;
				kind = Token.PUNCT;
			}
			out.add(new Token(kind, s.substring(start, i), space));
			space = false;
		}
		return out;
	}

	private static final class Token {
		static final int WORD = 0;
		static final int QUOTED = 1;
		static final int STRING = 2;
		static final int PUNCT = 3;

		final int kind;
		final String text;
		final boolean spaceBefore;

		Token(int kind, String text, boolean spaceBefore) {
			this.kind = kind;
			this.text = text;
			this.spaceBefore = spaceBefore;
		}

		String upper() {
			return text.toUpperCase(Locale.ROOT);
		}

		boolean isPunct(char c) {
			return kind == PUNCT && text.charAt(0) == c;
		}

		/** Can stand for a name: a word, a quoted name or (as SQLite allows) a string. */
		boolean isName() {
			return kind == WORD || kind == QUOTED || kind == STRING;
		}

		/** The name without its quotes. */
		String name() {
			if (kind == WORD || text.length() < 2) {
				return text;
			}
			char open = text.charAt(0);
			String inner = text.substring(1, text.length() - 1);
			if (open == '[') {
				return inner;
			}
			String q = String.valueOf(open);
			return inner.replace(q + q, q);
		}
	}
}
