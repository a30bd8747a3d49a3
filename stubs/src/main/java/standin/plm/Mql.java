// Stand-in for the vendor ENOVIA server: the MQL commands the project sends, answered from the data file.
package standin.plm;

import static standin.plm.Db.map;
import static standin.plm.Db.str;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * One MQL command: words (quotes and braces group), "$n" replaced by the n-th argument (a whole word
 * stays one word), then dispatched on its leading words. Output: "dump tcl" gives one braced record
 * per line, "dump [sep]" the values joined by sep (default ","), and no dump a header line then one
 * "    select = value" line per value. A command the stand-in does not know fails as on a server.
 */
public final class Mql {
	private static final List<String> CLAUSE_ENDS = Arrays.asList("select", "dump", "where", "limit", "orderby", "recordseparator", "tcl");

	private final Context ctx;
	private final Db db;
	private final Selects selects;

	private Mql(Context ctx) {
		this.ctx = ctx;
		this.db = ctx.db();
		this.selects = new Selects(db, ctx.getUser());
	}

	/** Runs one command; a failure is a MatrixException whose message starts with "Error: #". */
	public static String run(Context ctx, String command, String... args) throws MatrixException {
		List<String> words = substitute(Text.words(command), args == null ? new String[0] : args);
		if (words.isEmpty()) {
			return "";
		}
		if (!"version".equalsIgnoreCase(words.get(0))) {
			ctx.checkConnected();
		}
		return new Mql(ctx).dispatch(words);
	}

	static List<String> substitute(List<String> words, String[] args) {
		List<String> result = new ArrayList<>();
		for (String w : words) {
			if (w.matches("\\$\\d+")) {
				int n = Integer.parseInt(w.substring(1));
				result.add(n >= 1 && n <= args.length ? args[n - 1] : w);
				continue;
			}
			for (int n = args.length; n >= 1; n--) {
				String arg = args[n - 1];
				if (w.contains("$" + n)) {
					w = w.replace("$" + n, arg.matches(".*\\s.*") ? "'" + arg + "'" : arg);
				}
			}
			result.add(w);
		}
		return result;
	}

	static MatrixException error(String message) {
		return new MatrixException("Error: #1900068: " + message);
	}

	private String dispatch(List<String> w) throws MatrixException {
		String first = w.get(0).toLowerCase(Locale.ROOT);
		String second = w.size() > 1 ? w.get(1).toLowerCase(Locale.ROOT) : "";
		switch (first) {
		case "version":
			return db.version() + "\n";
		case "list":
			if (second.isEmpty()) {
				break;
			}
			return list(kindOf(second), w.subList(2, w.size()));
		case "print":
			if ("eventmonitor".equals(second) && w.size() > 2 && "selectable".equalsIgnoreCase(w.get(2))) {
				return lines(Arrays.asList("name", "description", "event", "filter", "count", "property"));
			}
			if ("bus".equals(second) || "businessobject".equals(second)) {
				return printBus(w.subList(2, w.size()));
			}
			if (second.isEmpty() || w.size() < 3) {
				break;
			}
			return print(kindOf(second), w.get(2), w.subList(3, w.size()));
		case "temp":
			if ("query".equals(second) && w.size() > 2 && w.get(2).toLowerCase(Locale.ROOT).startsWith("bus")) {
				return tempQuery(w.subList(3, w.size()), false);
			}
			break;
		case "eval":
			return eval(w);
		case "dump":
			if ("context".equals(second)) {
				Map<String, Object> person = db.person(ctx.getUser());
				return person == null ? "" : str(person.get("context"));
			}
			break;
		case "check":
			if ("eventmonitor".equals(second)) {
				return lines(Events.clauses(db));
			}
			break;
		case "add":
			if ("eventmonitor".equals(second) && w.size() > 2) {
				return addEventMonitor(w.get(2), w.subList(3, w.size()));
			}
			break;
		case "modify":
		case "mod":
			if ("eventmonitor".equals(second) && w.size() > 2) {
				return modifyEventMonitor(w.get(2), w.subList(3, w.size()));
			}
			break;
		case "delete":
		case "del":
		case "clear":
			if ("eventmonitor".equals(second) && w.size() > 2) {
				return deleteOrClearEventMonitor("clear".equals(first), w.get(2));
			}
			break;
		case "execute":
		case "exec":
			if (second.startsWith("prog") && w.size() > 2) {
				return Programs.execute(ctx, w.get(2), w.subList(3, w.size()));
			}
			break;
		default:
			break;
		}
		throw error("command not supported by the stand-in server: '" + String.join(" ", w) + "'");
	}

	/** The list of the data file that holds an admin kind ("type" → "types"). */
	static String kindOf(String word) {
		switch (word) {
		case "policy":
			return "policies";
		case "bus":
		case "businessobject":
			return "objects";
		case "connection":
			return "connections";
		case "path":
			return "paths";
		default:
			return word.endsWith("s") ? word : word + "s";
		}
	}

	// ---------------------------------------------------------------- list / print

	private static final class Spec {
		final List<String> selects = new ArrayList<>();
		String dump;
		boolean tcl;
		String where;
		final List<String> rest = new ArrayList<>();
		Date modifiedAfter;
	}

	private Spec spec(List<String> w) throws MatrixException {
		Spec spec = new Spec();
		int i = 0;
		while (i < w.size()) {
			String word = w.get(i);
			String lower = word.toLowerCase(Locale.ROOT);
			if ("select".equals(lower)) {
				i++;
				while (i < w.size() && !"dump".equalsIgnoreCase(w.get(i)) && !"where".equalsIgnoreCase(w.get(i))) {
					spec.selects.add(w.get(i++));
				}
			} else if ("dump".equals(lower)) {
				i++;
				if (i < w.size() && "tcl".equalsIgnoreCase(w.get(i))) {
					spec.tcl = true;
					i++;
				} else if (i < w.size() && !CLAUSE_ENDS.contains(w.get(i).toLowerCase(Locale.ROOT))) {
					spec.dump = w.get(i++);
				} else {
					spec.dump = ",";
				}
			} else if ("tcl".equals(lower)) {
				spec.tcl = true;
				i++;
			} else if ("where".equals(lower)) {
				int start = ++i;
				while (i < w.size() && !CLAUSE_ENDS.contains(w.get(i).toLowerCase(Locale.ROOT))) {
					i++;
				}
				List<String> parts = w.subList(start, i);
				if (parts.size() == 1) {
					spec.where = parts.get(0);
				} else {
					StringBuilder b = new StringBuilder();
					for (String p : parts) {
						b.append(b.length() == 0 ? "" : " ").append(p.matches(".*\\s.*") && !p.contains("[") ? "'" + p + "'" : p);
					}
					spec.where = b.toString();
				}
			} else if ("modified".equals(lower) && i + 2 < w.size() && "after".equalsIgnoreCase(w.get(i + 1))) {
				spec.modifiedAfter = db.parseDate(w.get(i + 2));
				if (spec.modifiedAfter == null) {
					throw error("invalid date '" + w.get(i + 2) + "', expected " + db.dateFormat());
				}
				i += 3;
			} else if ("limit".equals(lower)) {
				// The number after "limit" is skipped and never applied, so every match is
				// returned, unlike MQL, where "limit N" caps how many objects a query returns.
				i += 2;
			} else {
				spec.rest.add(word);
				i++;
			}
		}
		return spec;
	}

	private String list(String kind, List<String> w) throws MatrixException {
		Spec spec = spec(w);
		String pattern = spec.rest.isEmpty() ? "*" : spec.rest.get(0);
		List<Map<String, Object>> found = new ArrayList<>();
		synchronized (db) {
			for (Map<String, Object> rec : db.list(kind)) {
				if (!Text.matches(pattern, str(rec.get("name")))) {
					continue;
				}
				if (spec.modifiedAfter != null) {
					Date modified = db.parseDate(str(rec.get("modified")));
					if (modified == null || !modified.after(spec.modifiedAfter)) {
						continue;
					}
				}
				if ("eventmonitors".equals(kind) && Events.monitor(db, str(rec.get("name")), ctx.getTenant()) != rec) {
					continue;
				}
				found.add(rec);
			}
		}
		if (spec.selects.isEmpty()) {
			List<String> names = new ArrayList<>();
			for (Map<String, Object> rec : found) {
				names.add(str(rec.get("name")));
			}
			return lines(names);
		}
		StringBuilder out = new StringBuilder();
		for (Map<String, Object> rec : found) {
			out.append(format(spec, singular(kind) + " " + str(rec.get("name")), rec, new ArrayList<>()));
		}
		return out.toString();
	}

	private String print(String kind, String name, List<String> w) throws MatrixException {
		Spec spec = spec(w);
		Map<String, Object> rec = "eventmonitors".equals(kind) ? Events.monitor(db, name, ctx.getTenant()) : db.named(kind, name);
		if (rec == null) {
			throw error(singular(kind) + " '" + name + "' does not exist");
		}
		return format(spec, singular(kind) + " " + name, rec, new ArrayList<>());
	}

	private String printBus(List<String> w) throws MatrixException {
		if (w.isEmpty()) {
			throw error("print bus needs an object");
		}
		Map<String, Object> rec = db.record("objects", w.get(0));
		List<String> rest = w.subList(1, w.size());
		if (rec == null && w.size() >= 3) {
			for (Map<String, Object> o : db.list("objects")) {
				if (str(o.get("type")).equals(w.get(0)) && str(o.get("name")).equals(w.get(1)) && str(o.get("revision")).equals(w.get(2))) {
					rec = o;
				}
			}
			rest = w.subList(3, w.size());
		}
		if (rec == null || !selects.visible(rec)) {
			throw error("business object '" + String.join(" ", w.subList(0, Math.min(3, w.size()))) + "' does not exist");
		}
		return format(spec(rest), "business object " + tnr(rec), rec, new ArrayList<>());
	}

	private static String tnr(Map<String, Object> rec) {
		return str(rec.get("type")) + " " + str(rec.get("name")) + " " + str(rec.get("revision"));
	}

	/** temp query bus T N R [where W] [select …] [dump …]: T N R first in each row. */
	private String tempQuery(List<String> w, boolean count) throws MatrixException {
		if (w.size() < 3) {
			throw error("temp query bus needs a type, a name and a revision");
		}
		Spec spec = spec(w.subList(3, w.size()));
		List<Map<String, Object>> found = new ArrayList<>();
		for (Map<String, Object> rec : Rows.query(ctx, "objects", w.get(0), false, null, spec.where, null)) {
			if (Text.matches(w.get(1), str(rec.get("name"))) && Text.matches(w.get(2), str(rec.get("revision")))) {
				found.add(rec);
			}
		}
		if (count) {
			return Integer.toString(found.size());
		}
		StringBuilder out = new StringBuilder();
		for (Map<String, Object> rec : found) {
			List<String> lead = Arrays.asList(str(rec.get("type")), str(rec.get("name")), str(rec.get("revision")));
			if (spec.selects.isEmpty() && !spec.tcl && spec.dump == null) {
				out.append(String.join(" ", lead)).append('\n');
			} else {
				out.append(format(spec, String.join(" ", lead), rec, lead));
			}
		}
		return out.toString();
	}

	/** eval expr 'count true' on temp query bus T N R [where W] */
	private String eval(List<String> w) throws MatrixException {
		int on = -1;
		for (int i = 0; i < w.size(); i++) {
			if ("on".equalsIgnoreCase(w.get(i))) {
				on = i;
				break;
			}
		}
		if (w.size() < 3 || !"expr".equalsIgnoreCase(w.get(1)) || !"count true".equalsIgnoreCase(w.get(2).trim()) || on < 0 || w.size() < on + 4
				|| !"temp".equalsIgnoreCase(w.get(on + 1)) || !"query".equalsIgnoreCase(w.get(on + 2))) {
			throw error("only 'eval expr \"count true\" on temp query bus …' is supported by the stand-in server");
		}
		String count = tempQuery(w.subList(on + 4, w.size()), true);
		Spec spec = spec(w.subList(on + 4, w.size()));
		return spec.tcl ? "{" + count + "}\n" : count + "\n";
	}

	private static String singular(String kind) {
		return "policies".equals(kind) ? "policy" : "objects".equals(kind) ? "business object" : kind.substring(0, kind.length() - 1);
	}

	/** One record's output, in the dump form asked for; lead values come before the selects. */
	private String format(Spec spec, String header, Map<String, Object> rec, List<String> lead) {
		if (spec.tcl) {
			StringBuilder b = new StringBuilder("{");
			for (String l : lead) {
				b.append(b.length() > 1 ? " " : "").append('{').append(l).append('}');
			}
			for (String s : spec.selects) {
				b.append(b.length() > 1 ? " " : "").append(Text.tclColumn(selects.eval(rec, s)));
			}
			return b.append("}\n").toString();
		}
		if (spec.dump != null) {
			List<String> all = new ArrayList<>(lead);
			for (String s : spec.selects) {
				all.addAll(selects.eval(rec, s));
			}
			return String.join(spec.dump, all) + "\n";
		}
		StringBuilder b = new StringBuilder(header).append('\n');
		for (String s : spec.selects) {
			for (Map.Entry<String, List<String>> e : expand(rec, s).entrySet()) {
				for (String v : e.getValue()) {
					b.append("    ").append(e.getKey()).append(" = ").append(v).append('\n');
				}
			}
		}
		return b.toString();
	}

	/**
	 * Plain output keys. Policy state selects expand per state and per person:
	 * state[S].publicaccess, state[S].access[WHO], allstate.access[WHO]... (values comma-joined).
	 */
	private Map<String, List<String>> expand(Map<String, Object> rec, String select) {
		Map<String, List<String>> result = new LinkedHashMap<>();
		String lower = select.toLowerCase(Locale.ROOT);
		boolean policy = "policies".equals(Selects.kind(rec));
		if (policy && (lower.startsWith("state.") || lower.startsWith("allstate."))) {
			String clause = lower.substring(lower.indexOf('.') + 1);
			if (lower.startsWith("allstate.")) {
				addClause(result, "allstate." + clause, map(rec.get("allstate")).get(clause), clause);
			} else {
				for (Object s : Db.values(rec.get("states"))) {
					Map<String, Object> state = map(s);
					addClause(result, "state[" + str(state.get("name")) + "]." + clause, state.get(clause), clause);
				}
			}
			return result;
		}
		result.put(select, selects.eval(rec, select));
		return result;
	}

	private static void addClause(Map<String, List<String>> result, String key, Object value, String clause) {
		if (value instanceof Map) {
			for (Map.Entry<String, Object> e : map(value).entrySet()) {
				result.put(key + "[" + e.getKey() + "]", joined(e.getValue(), clause));
			}
		} else if (value != null && !Db.values(value).isEmpty()) {
			result.put(key, joined(value, clause));
		}
	}

	private static List<String> joined(Object value, String clause) {
		List<String> one = new ArrayList<>();
		one.add("filter".equals(clause) ? str(value) : String.join(",", Selects.strings(value)));
		return one;
	}

	private static String lines(List<String> lines) {
		StringBuilder b = new StringBuilder();
		for (String l : lines) {
			b.append(l).append('\n');
		}
		return b.toString();
	}

	// ---------------------------------------------------------------- event monitors

	private String addEventMonitor(String name, List<String> w) throws MatrixException {
		synchronized (db) {
			if (Events.monitor(db, name, ctx.getTenant()) != null) {
				throw error("eventmonitor '" + name + "' already exists");
			}
			Map<String, Object> monitor = new LinkedHashMap<>();
			monitor.put("$kind", "eventmonitors");
			monitor.put("name", name);
			monitor.put("tenant", ctx.getTenant() == null ? "" : ctx.getTenant());
			monitor.put("events", new ArrayList<Object>());
			monitor.put("filters", new ArrayList<Object>());
			monitor.put("pending", new ArrayList<Object>());
			monitor.put("modified", new java.text.SimpleDateFormat(db.dateFormat(), Locale.US).format(new Date()));
			applyClauses(monitor, w);
			db.list("eventmonitors").add(monitor);
		}
		return "";
	}

	private String modifyEventMonitor(String name, List<String> w) throws MatrixException {
		synchronized (db) {
			Map<String, Object> monitor = Events.monitor(db, name, ctx.getTenant());
			if (monitor == null) {
				throw error("eventmonitor '" + name + "' does not exist");
			}
			applyClauses(monitor, w);
		}
		return "";
	}

	/** [add] event WORDS… | [add] filter businesstype|relationshiptype include NAME */
	@SuppressWarnings("unchecked")
	private void applyClauses(Map<String, Object> monitor, List<String> w) throws MatrixException {
		List<Object> events = (List<Object>) monitor.get("events");
		List<Object> filters = (List<Object>) monitor.get("filters");
		List<String> known = Events.clauses(db);
		int i = 0;
		while (i < w.size()) {
			String word = w.get(i).toLowerCase(Locale.ROOT);
			if ("add".equals(word)) {
				i++;
			} else if ("event".equals(word)) {
				int start = ++i;
				while (i < w.size() && !Arrays.asList("add", "event", "filter").contains(w.get(i).toLowerCase(Locale.ROOT))) {
					i++;
				}
				String event = String.join(" ", w.subList(start, i));
				if (!known.contains("event " + event)) {
					throw error("unknown event '" + event + "'");
				}
				if (!events.contains(event)) {
					events.add(event);
				}
			} else if ("filter".equals(word) && i + 3 < w.size() && "include".equalsIgnoreCase(w.get(i + 2))) {
				String filter = w.get(i + 1).toLowerCase(Locale.ROOT) + " include " + w.get(i + 3);
				if (!filters.contains(filter)) {
					filters.add(filter);
				}
				i += 4;
			} else {
				throw error("unexpected '" + w.get(i) + "' in an eventmonitor clause");
			}
		}
	}

	private String deleteOrClearEventMonitor(boolean clear, String name) throws MatrixException {
		synchronized (db) {
			Map<String, Object> monitor = Events.monitor(db, name, ctx.getTenant());
			if (monitor == null) {
				throw error("eventmonitor '" + name + "' does not exist");
			}
			if (clear) {
				Events.pending(monitor).clear();
			} else {
				db.list("eventmonitors").remove(monitor);
			}
		}
		return "";
	}
}
