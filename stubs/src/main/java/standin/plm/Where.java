// Stand-in for the vendor ENOVIA server: the where clauses of queries.
package standin.plm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;

/**
 * expr := term (OR|'||' term)* ; term := factor (AND|'&&' factor)* ;
 * factor := '!' factor | NOT factor | '(' expr ')' | select op value ;
 * op := == != &lt; &gt; &lt;= &gt;= ~~ !~~ ~= (match, case-insensitive) ; value := 'text' | "text" | word.
 * A select with several values matches when one of them does. Two dates compare as dates, two
 * numbers as numbers.
 */
public final class Where {
	private static final java.util.regex.Pattern NUMBER = java.util.regex.Pattern.compile("-?[0-9]+(\\.[0-9]+)?");
	private static final String[] OPS = { "==", "!=", "<=", ">=", "!~~", "~~", "~=", "<", ">" };

	private final String text;
	private final List<String> tokens = new ArrayList<>();
	private int pos;
	private final Db db;
	private final Selects selects;
	private Map<String, Object> rec;

	public Where(String text, Db db, Selects selects) throws MatrixException {
		this.text = text;
		this.db = db;
		this.selects = selects;
		tokenize();
	}

	private void tokenize() throws MatrixException {
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '(' || c == ')') {
				tokens.add(String.valueOf(c));
				i++;
			} else if (c == '\'' || c == '"') {
				int end = text.indexOf(c, i + 1);
				if (end < 0) {
					throw error("unbalanced quote");
				}
				tokens.add("\u0000" + text.substring(i + 1, end));
				i = end + 1;
			} else if (text.startsWith("&&", i) || text.startsWith("||", i)) {
				tokens.add(text.substring(i, i + 2));
				i += 2;
			} else {
				String op = opAt(i);
				if (op != null) {
					tokens.add(op);
					i += op.length();
				} else if (c == '!') {
					tokens.add("!");
					i++;
				} else {
					int start = i;
					int depth = 0;
					while (i < text.length()) {
						char d = text.charAt(i);
						if (d == '[') {
							depth++;
						} else if (d == ']') {
							depth--;
						} else if (depth == 0 && (Character.isWhitespace(d) || d == '(' || d == ')' || opAt(i) != null
								|| text.startsWith("&&", i) || text.startsWith("||", i))) {
							break;
						}
						i++;
					}
					tokens.add(text.substring(start, i));
				}
			}
		}
	}

	private String opAt(int i) {
		for (String op : OPS) {
			if (text.startsWith(op, i)) {
				return op;
			}
		}
		return null;
	}

	private MatrixException error(String why) {
		return new MatrixException("Error: #1900068: invalid where clause '" + text + "': " + why);
	}

	public boolean test(Map<String, Object> record) throws MatrixException {
		this.rec = record;
		this.pos = 0;
		boolean result = expr();
		if (pos != tokens.size()) {
			throw error("unexpected '" + tokens.get(pos) + "'");
		}
		return result;
	}

	private String peek() {
		return pos < tokens.size() ? tokens.get(pos) : null;
	}

	private boolean expr() throws MatrixException {
		boolean result = term();
		while ("||".equals(peek()) || "OR".equalsIgnoreCase(peek())) {
			pos++;
			result |= term();
		}
		return result;
	}

	private boolean term() throws MatrixException {
		boolean result = factor();
		while ("&&".equals(peek()) || "AND".equalsIgnoreCase(peek())) {
			pos++;
			result &= factor();
		}
		return result;
	}

	private boolean factor() throws MatrixException {
		String t = peek();
		if (t == null) {
			throw error("unexpected end");
		}
		if ("!".equals(t) || "NOT".equalsIgnoreCase(t)) {
			pos++;
			return !factor();
		}
		if ("(".equals(t)) {
			pos++;
			boolean result = expr();
			if (!")".equals(peek())) {
				throw error("missing ')'");
			}
			pos++;
			return result;
		}
		String select = t;
		pos++;
		String op = peek();
		if (op == null || !isOp(op)) {
			throw error("missing operator after '" + select + "'");
		}
		pos++;
		String value = peek();
		if (value == null) {
			throw error("missing value");
		}
		pos++;
		value = value.startsWith("\u0000") ? value.substring(1) : value;
		List<String> actual = selects.eval(rec, select);
		if (actual.isEmpty()) {
			actual.add("");
		}
		boolean negative = "!=".equals(op) || "!~~".equals(op);
		for (String a : actual) {
			boolean ok = compare(a, op, value);
			if (negative ? !ok : ok) {
				return !negative;
			}
		}
		return negative;
	}

	private static boolean isOp(String t) {
		for (String op : OPS) {
			if (op.equals(t)) {
				return true;
			}
		}
		return false;
	}

	private boolean compare(String actual, String op, String value) {
		switch (op) {
		case "~~":
		case "!~~":
			return Text.matches(value, actual);
		case "~=":
			return Text.matches(value.toLowerCase(), actual.toLowerCase());
		case "==":
		case "!=":
			return order(actual, value) == 0;
		case "<":
			return order(actual, value) < 0;
		case ">":
			return order(actual, value) > 0;
		case "<=":
			return order(actual, value) <= 0;
		default:
			return order(actual, value) >= 0;
		}
	}

	private int order(String a, String b) {
		Date dateA = db.parseDate(a);
		Date dateB = db.parseDate(b);
		if (dateA != null && dateB != null) {
			return dateA.compareTo(dateB);
		}
		if (NUMBER.matcher(a).matches() && NUMBER.matcher(b).matches()) {
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		}
		return a.equals(b) ? 0 : a.equalsIgnoreCase(b) && (isBool(a)) ? 0 : a.compareTo(b);
	}

	private static boolean isBool(String a) {
		return "true".equalsIgnoreCase(a) || "false".equalsIgnoreCase(a);
	}
}
