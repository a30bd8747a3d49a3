// Stand-in for the vendor ENOVIA server: evaluates select expressions on the records of the data file.
package standin.plm;

import static standin.plm.Db.map;
import static standin.plm.Db.str;
import static standin.plm.Db.values;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Select expressions on business objects ("objects"), connections ("connections"), paths ("paths")
 * and admin records (types, attributes, persons, roles, tenants, event monitors...). An unknown
 * select gives no value.
 */
public final class Selects {
	private final Db db;
	private final String user;

	public Selects(Db db, String user) {
		this.db = db;
		this.user = user;
	}

	static String kind(Map<String, Object> rec) {
		return str(rec.get("$kind"));
	}

	/** The values of one select on one record (several for a multi-valued select). */
	public List<String> eval(Map<String, Object> rec, String select) {
		if (rec == null) {
			return new ArrayList<>();
		}
		String sel = select.trim();
		String kind = kind(rec);
		if (sel.indexOf('[') >= 0 && sel.indexOf(']') < sel.indexOf('[')) {
			return new ArrayList<>(); // a malformed select gives no value
		}
		switch (kind) {
		case "objects":
		case "connections":
		case "paths":
			return object(rec, sel);
		default:
			return admin(rec, kind, sel);
		}
	}

	// ---------------------------------------------------------------- business objects, connections, paths

	private List<String> object(Map<String, Object> rec, String sel) {
		String kind = kind(rec);
		String lower = sel.toLowerCase(Locale.ROOT);
		if (lower.startsWith("attribute[")) {
			int end = sel.indexOf(']');
			String name = sel.substring("attribute[".length(), end);
			String rest = sel.substring(end + 1);
			Map<String, Object> attrs = map(rec.get("attributes"));
			if (name.isEmpty()) {
				List<String> all = new ArrayList<>();
				for (Object v : attrs.values()) {
					all.add(str(v));
				}
				return all;
			}
			if (rest.equals(".type")) {
				Map<String, Object> attr = db.named("attributes", name);
				return attr == null ? new ArrayList<>() : one(str(attr.get("type")));
			}
			return attrs.containsKey(name) ? strings(attrs.get(name)) : new ArrayList<>();
		}
		if (lower.startsWith("program[") && sel.endsWith("]")) {
			return one(Programs.select(db, rec, sel.substring("program[".length(), sel.length() - 1), user));
		}
		if (lower.startsWith("format.file.")) {
			String field = lower.substring("format.file.".length());
			List<String> result = new ArrayList<>();
			for (Object f : values(rec.get("files"))) {
				Map<String, Object> file = map(f);
				switch (field) {
				case "locationfile":
				case "capturedfile":
					result.add(str(file.getOrDefault(field, file.get("name"))));
					break;
				case "synchronized":
					result.add(str(file.getOrDefault(field, "TRUE")));
					break;
				case "size":
					result.add(str(file.getOrDefault("size", Integer.toString(str(file.get("content")).length()))));
					break;
				default:
					result.add(str(file.get(field)));
				}
			}
			return result;
		}
		if (lower.startsWith("current.access")) {
			List<String> rights = rights(rec);
			if (lower.startsWith("current.access[")) {
				String right = lower.substring("current.access[".length(), lower.indexOf(']'));
				return one(rights.contains(right) || rights.contains("all") ? "TRUE" : "FALSE");
			}
			return one(String.join(",", rights));
		}
		if (lower.startsWith("paths")) {
			String pathType = lower.startsWith("paths[") ? sel.substring(6, sel.indexOf(']')) : "";
			String rest = sel.substring(pathType.isEmpty() ? 5 : sel.indexOf(']') + 1);
			boolean known = db.named("pathtypes", pathType) != null;
			List<String> result = new ArrayList<>();
			for (Map<String, Object> p : db.list("paths")) {
				if (str(p.get("owner")).equals(str(rec.get("id"))) && (!known || pathType.equals(str(p.get("type"))))) {
					result.addAll(follow(p, rest.startsWith(".path") ? rest.substring(5) : rest));
				}
			}
			return result;
		}
		if ("objects".equals(kind) && (lower.startsWith("from[") || lower.startsWith("to["))) {
			boolean from = lower.startsWith("from[");
			int open = sel.indexOf('[');
			int close = sel.indexOf(']');
			String relPattern = sel.substring(open + 1, close);
			String rest = sel.substring(close + 1);
			List<String> result = new ArrayList<>();
			boolean any = false;
			for (Map<String, Object> c : db.list("connections")) {
				if (str(c.get(from ? "from" : "to")).equals(str(rec.get("id")))
						&& (relPattern.isEmpty() || Text.matches(relPattern, str(c.get("type"))))) {
					any = true;
					result.addAll(follow(c, rest));
				}
			}
			return rest.isEmpty() ? one(any ? "TRUE" : "FALSE") : result;
		}
		if ("connections".equals(kind) && (lower.startsWith("from.") || lower.startsWith("to."))) {
			boolean from = lower.startsWith("from.");
			return eval(db.record("objects", str(rec.get(from ? "from" : "to"))), sel.substring(from ? 5 : 3));
		}
		if ("paths".equals(kind) && lower.startsWith("element.")) {
			String field = lower.substring("element.".length());
			List<String> result = new ArrayList<>();
			for (Object e : values(rec.get("elements"))) {
				Map<String, Object> element = map(e);
				Object value = element.get(field);
				if (value == null && ("logicalid".equals(field) || "majorid".equals(field))) {
					value = element.get("physicalid");
				}
				result.add(value == null && "relevant".equals(field) ? "TRUE" : str(value));
			}
			return result;
		}
		if ("paths".equals(kind) && lower.startsWith("owner.")) {
			Map<String, Object> owner = db.byId(str(rec.get("owner")));
			if (lower.equals("owner.type.admintype")) {
				return owner == null ? new ArrayList<>()
						: one("connections".equals(kind(owner)) ? "relationship" : "type");
			}
			return eval(owner, sel.substring("owner.".length()));
		}
		switch (lower) {
		case "type":
		case "type.name":
			return one(str(rec.get("type")));
		case "type.id": {
			Map<String, Object> t = db.named("objects".equals(kind) ? "types" : "connections".equals(kind) ? "relationships" : "pathtypes", str(rec.get("type")));
			return t == null ? new ArrayList<>() : one(str(t.get("id")));
		}
		case "logicalid":
		case "majorid":
		case "versionid":
			return one(str(rec.getOrDefault(lower, rec.get("physicalid"))));
		case "vault":
			return one(str(rec.getOrDefault("vault", db.defaultVault())));
		case "name":
			if (!rec.containsKey("name")) {
				return one(str(rec.get("id")));
			}
			break;
		default:
			break;
		}
		return field(rec, sel);
	}

	/** ".to.X" / ".from.X" go on to an end of a connection; ".X" is read on the connection itself. */
	private List<String> follow(Map<String, Object> c, String rest) {
		if (rest.isEmpty()) {
			return one(str(c.get("id")));
		}
		if (rest.startsWith(".to.") || rest.startsWith(".from.")) {
			boolean to = rest.startsWith(".to.");
			return eval(db.byId(str(c.get(to ? "to" : "from"))), rest.substring(to ? 4 : 6));
		}
		return eval(c, rest.substring(1));
	}

	/** The rights of the connected person on an object: "access" maps persons (or "*") to rights. */
	public List<String> rights(Map<String, Object> rec) {
		Object access = rec.get("access");
		if (access == null) {
			return Collections.singletonList("all");
		}
		if (access instanceof List) {
			return strings(access);
		}
		Map<String, Object> byPerson = map(access);
		Object mine = byPerson.containsKey(user) ? byPerson.get(user) : byPerson.get("*");
		return strings(mine);
	}

	public boolean visible(Map<String, Object> rec) {
		List<String> rights = rights(rec);
		return rights.contains("all") || rights.contains("read") || rights.contains("show");
	}

	// ---------------------------------------------------------------- admin records

	private List<String> admin(Map<String, Object> rec, String kind, String sel) {
		String lower = sel.toLowerCase(Locale.ROOT);
		if (lower.startsWith("property[")) {
			String key = sel.substring("property[".length(), sel.indexOf(']'));
			Map<String, Object> props = map(rec.get("properties"));
			return props.containsKey(key) ? strings(props.get(key)) : new ArrayList<>();
		}
		if (lower.startsWith("eventmonitor[") && "tenants".equals(kind)) {
			String monitor = sel.substring("eventmonitor[".length(), sel.indexOf(']'));
			Map<String, Object> m = Events.monitor(db, monitor, str(rec.get("name")));
			return m == null ? new ArrayList<>() : one(Integer.toString(Events.pending(m).size()));
		}
		if (lower.startsWith("unit.")) {
			String field = lower.substring(5);
			List<String> result = new ArrayList<>();
			for (Object u : values(rec.get("units"))) {
				Object v = map(u).get(field);
				result.add(v == null && "default".equals(field) ? "FALSE" : str(v));
			}
			return result;
		}
		switch (lower) {
		case "property": {
			List<String> result = new ArrayList<>();
			for (Map.Entry<String, Object> e : map(rec.get("properties")).entrySet()) {
				result.add(e.getKey() + " value " + str(e.getValue()));
			}
			return result;
		}
		case "abstract":
			return one(str(rec.getOrDefault("abstract", "FALSE")));
		case "modified.generic":
			return one(str(rec.get("modified")));
		case "owner.id": {
			List<String> owners = ids("types", strings(rec.get("owner")));
			return owners.isEmpty() ? ids("relationships", strings(rec.get("owner"))) : owners;
		}
		case "dimension.id":
			return ids("dimensions", strings(rec.get("dimension")));
		case "immediateattribute":
			return strings(rec.get("attributes"));
		case "immediateattribute.id":
			return ids("attributes", strings(rec.get("attributes")));
		case "immediateattribute.type": {
			List<String> result = new ArrayList<>();
			for (String a : strings(rec.get("attributes"))) {
				Map<String, Object> attr = db.named("attributes", a);
				result.add(attr == null ? "string" : str(attr.get("type")));
			}
			return result;
		}
		case "derived":
			return strings(rec.get("parent"));
		case "derived.id":
			if ("interfaces".equals(kind)) {
				List<String> ancestors = db.ancestors(kind, str(rec.get("name")));
				return ids(kind, ancestors.subList(1, ancestors.size()));
			}
			return ids(kind, strings(rec.get("parent")));
		case "fromtype":
		case "fromtype.name":
			return strings(rec.get("from"));
		case "totype":
		case "totype.name":
			return strings(rec.get("to"));
		case "fromtype.id":
			return ids("types", strings(rec.get("from")));
		case "totype.id":
			return ids("types", strings(rec.get("to")));
		case "fromrel":
		case "torel": {
			List<String> result = new ArrayList<>();
			for (Map<String, Object> r : db.list("relationships")) {
				List<String> ends = strings(r.get("fromrel".equals(lower) ? "from" : "to"));
				for (String t : db.ancestors("types", str(rec.get("name")))) {
					if (ends.contains(t) || ends.contains("all")) {
						result.add(str(r.get("name")));
						break;
					}
				}
			}
			return result;
		}
		case "type":
			if ("interfaces".equals(kind)) {
				return strings(rec.get("types"));
			}
			break;
		case "type.id":
		case "type.name":
			if ("interfaces".equals(kind)) {
				List<String> names = strings(rec.get("types"));
				return lower.endsWith(".id") ? ids("types", names) : names;
			}
			break;
		case "relationship":
		case "relationship.id":
		case "relationship.name":
			if ("interfaces".equals(kind)) {
				List<String> names = strings(rec.get("relationships"));
				return lower.endsWith(".id") ? ids("relationships", names) : names;
			}
			break;
		case "pathtype":
			if ("interfaces".equals(kind)) {
				return strings(rec.get("pathtypes"));
			}
			break;
		case "policy":
			return strings(rec.get("policies"));
		case "assignment":
			return strings(rec.get("assignments"));
		case "assignment.ancestor": {
			List<String> result = new ArrayList<>();
			for (String a : strings(rec.get("assignments"))) {
				for (String r : db.ancestors("roles", a)) {
					if (!result.contains(r)) {
						result.add(r);
					}
				}
				if (!result.contains(a)) {
					result.add(a);
				}
			}
			return result;
		}
		case "project":
			return strings(rec.get("projects"));
		case "event":
			return strings(rec.get("events"));
		case "filter":
			return strings(rec.get("filters"));
		case "count":
			return one(Integer.toString(Events.pending(rec).size()));
		default:
			break;
		}
		return field(rec, sel);
	}

	private List<String> ids(String kind, List<String> names) {
		List<String> result = new ArrayList<>();
		for (String n : names) {
			Map<String, Object> r = db.named(kind, n);
			if (r != null) {
				result.add(str(r.get("id")));
			}
		}
		return result;
	}

	/** A plain field, found by its name in any case; a missing one gives no value. */
	private static List<String> field(Map<String, Object> rec, String name) {
		if (rec.containsKey(name)) {
			return strings(rec.get(name));
		}
		for (Map.Entry<String, Object> e : rec.entrySet()) {
			if (e.getKey().equalsIgnoreCase(name) && !e.getKey().startsWith("$")) {
				return strings(e.getValue());
			}
		}
		return new ArrayList<>();
	}

	static List<String> strings(Object value) {
		List<String> result = new ArrayList<>();
		for (Object v : values(value)) {
			result.add(v instanceof Map || v instanceof List ? v.toString() : str(v));
		}
		return result;
	}

	private static List<String> one(String value) {
		List<String> result = new ArrayList<>();
		result.add(value);
		return result;
	}
}
