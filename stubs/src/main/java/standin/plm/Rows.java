// Stand-in for the vendor ENOVIA server: queries over the data file and their select rows.
package standin.plm;

import static standin.plm.Db.map;
import static standin.plm.Db.str;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.ObjectWithSelect;
import matrix.db.PathWithSelect;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

public final class Rows {
	private Rows() {
	}

	/**
	 * The records of "objects", "connections" or "paths" of the given types (sub-types too when
	 * expand), vaults and where clause, that the connected person may see, in data file order or
	 * sorted on orderBy selects ("-" first for descending).
	 */
	public static List<Map<String, Object>> query(Context ctx, String kind, String typePattern, boolean expand, String vaultPattern,
			String where, List<String> orderBy) throws MatrixException {
		ctx.checkConnected();
		Db db = ctx.db();
		Selects selects = new Selects(db, ctx.getUser());
		Set<String> types = types(db, kind, typePattern, expand);
		Where clause = where == null || where.trim().isEmpty() ? null : new Where(where, db, selects);
		List<Map<String, Object>> result = new ArrayList<>();
		synchronized (db) {
			for (Map<String, Object> rec : db.list(kind)) {
				if (types != null && !types.contains(str(rec.get("type")))) {
					continue;
				}
				if (vaultPattern != null && !vaultPattern.isEmpty()
						&& !Text.matches(vaultPattern, str(rec.getOrDefault("vault", db.defaultVault())))) {
					continue;
				}
				if (!selects.visible(rec) || (clause != null && !clause.test(rec))) {
					continue;
				}
				result.add(rec);
			}
		}
		if (orderBy != null) {
			for (int i = orderBy.size() - 1; i >= 0; i--) {
				String key = orderBy.get(i).trim();
				if (key.isEmpty()) {
					continue;
				}
				boolean descending = key.startsWith("-");
				final String select = descending || key.startsWith("+") ? key.substring(1) : key;
				Comparator<Map<String, Object>> cmp = Comparator.comparing(r -> String.join(",", selects.eval(r, select)));
				result.sort(descending ? cmp.reversed() : cmp);
			}
		}
		return result;
	}

	/** null means every type. */
	private static Set<String> types(Db db, String kind, String typePattern, boolean expand) {
		if (typePattern == null || typePattern.trim().isEmpty() || "*".equals(typePattern.trim())) {
			return null;
		}
		String adminKind = adminKindOf(kind);
		Set<String> result = new LinkedHashSet<>();
		for (Map<String, Object> t : db.list(adminKind)) {
			String name = str(t.get("name"));
			if (Text.matches(typePattern, name) || ("pathtypes".equals(adminKind) && Text.matches(typePattern, str(t.get("owner")) + "." + name))) {
				result.addAll(expand ? db.withSubTypes(adminKind, name) : java.util.Collections.singleton(name));
			}
		}
		return result;
	}

	static String adminKindOf(String kind) {
		return "objects".equals(kind) ? "types" : "connections".equals(kind) ? "relationships" : "pathtypes";
	}

	public static BusinessObjectWithSelect bus(Context ctx, Map<String, Object> rec, List<String> selects) {
		Object[] row = row(ctx, rec, selects);
		return new BusinessObjectWithSelect(str(rec.get("id")), str(rec.get("name")), (StringList) row[0], (StringList) row[1], (short[]) row[2]);
	}

	public static RelationshipWithSelect rel(Context ctx, Map<String, Object> rec, List<String> selects) {
		Object[] row = row(ctx, rec, selects);
		return new RelationshipWithSelect(str(rec.get("id")), (StringList) row[0], (StringList) row[1], (short[]) row[2]);
	}

	public static PathWithSelect path(Context ctx, Map<String, Object> rec, List<String> selects) {
		Object[] row = row(ctx, rec, selects);
		return new PathWithSelect((StringList) row[0], (StringList) row[1], (short[]) row[2]);
	}

	/** keys, values, types; "attribute[].value" gives one key "attribute[NAME].value" per attribute. */
	private static Object[] row(Context ctx, Map<String, Object> rec, List<String> selects) {
		Db db = ctx.db();
		Selects eval = new Selects(db, ctx.getUser());
		List<String> keys = new ArrayList<>();
		for (String s : selects) {
			if (s.trim().equalsIgnoreCase("attribute[].value") || s.trim().equalsIgnoreCase("attribute[]")) {
				for (String name : map(rec.get("attributes")).keySet()) {
					keys.add("attribute[" + name + "].value");
				}
			} else if (!keys.contains(s)) {
				keys.add(s);
			}
		}
		StringList k = new StringList();
		StringList v = new StringList();
		short[] types = new short[keys.size()];
		int i = 0;
		for (String key : keys) {
			k.add(key);
			v.add(String.join(ObjectWithSelect.SEPARATOR, eval.eval(rec, key)));
			types[i++] = typeCode(db, key);
		}
		return new Object[] { k, v, types };
	}

	/** 1 string, 2 integer, 3 real, 4 timestamp, 5 boolean, 6 binary. */
	static short typeCode(Db db, String select) {
		String lower = select.toLowerCase(Locale.ROOT);
		if (lower.equals("modified") || lower.equals("originated") || lower.endsWith(".modified") || lower.endsWith(".originated")) {
			return 4;
		}
		if (lower.startsWith("attribute[")) {
			Map<String, Object> attr = db.named("attributes", select.substring(10, select.indexOf(']')));
			switch (attr == null ? "" : str(attr.get("type"))) {
			case "integer":
				return 2;
			case "real":
				return 3;
			case "timestamp":
				return 4;
			case "boolean":
				return 5;
			case "binary":
				return 6;
			default:
				return 1;
			}
		}
		return 1;
	}
}
