// Stand-in for the vendor ENOVIA server: the in-memory PLM database read from one JSON data file.
package standin.plm;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

/**
 * The data file is chosen by, in this order: a context URL "standin:&lt;path&gt;", the system property
 * {@value #DATA_PROPERTY}, the environment variable {@value #DATA_ENV}, else the shipped sample
 * (classpath {@value #SAMPLE_RESOURCE}). A file is read once, and again for new contexts after it changed. Records are plain maps: strings,
 * lists and maps, booleans as TRUE/FALSE. Top-level keys: server {version, dateFormat, defaultVault,
 * eventClauses}, tenants, persons {name, password, assignments, properties, context}, roles {name,
 * parent, projects}, attributes, dimensions {units}, types / relationships / interfaces / pathtypes
 * {id, name, parent, attributes, policies, from, to, types, modified, properties}, pages {content,
 * properties, history}, policies {states, allstate}, programs, accesslists, objects {id, physicalid,
 * type, name, revision, basics…, attributes, files {format, name, content | contentFile}, access
 * {person or "*": rights}}, connections {from, to}, paths {owner, elements}, deleted {kind bus|rel, id,
 * date}, eventmonitors {events, filters, pending}, translations {attributes, bundles}.
 */
public final class Db {
	public static final String DATA_PROPERTY = "enovia.standin.data";
	public static final String DATA_ENV = "ENOVIA_STANDIN_DATA";
	public static final String URL_PREFIX = "standin:";
	public static final String SAMPLE_RESOURCE = "/standin/sample-plm.json";

	private static final Map<String, Db> OPENED = new ConcurrentHashMap<>();

	public final String source;
	final File baseDir;
	final Map<String, Object> root;
	final Map<String, Map<String, Object>> byId = new ConcurrentHashMap<>();
	private volatile long stamp;

	private Db(String source, File baseDir, Map<String, Object> root) {
		this.source = source;
		this.baseDir = baseDir;
		this.root = root;
		for (String kind : new String[] { "objects", "connections", "paths", "attributes", "dimensions", "types",
				"relationships", "interfaces", "pathtypes", "pages", "policies", "programs", "persons", "roles", "tenants",
				"eventmonitors", "stores", "locations", "accesslists", "deleted" }) {
			for (Map<String, Object> rec : list(kind)) {
				rec.put("$kind", kind);
				if (rec.get("id") != null) {
					byId.put(str(rec.get("id")), rec);
				}
				if (rec.get("physicalid") != null) {
					byId.put(str(rec.get("physicalid")), rec);
				}
			}
		}
	}

	/** The database a context URL names ("" or a server URL means the configured one). */
	public static Db forUrl(String url) throws IOException {
		if (url != null && url.startsWith(URL_PREFIX)) {
			return open(url.substring(URL_PREFIX.length()));
		}
		String path = System.getProperty(DATA_PROPERTY);
		if (path == null || path.isEmpty()) {
			path = System.getenv(DATA_ENV);
		}
		return open(path == null || path.isEmpty() ? null : path);
	}

	/** A database already opened, by its {@link #source} key. */
	public static Db bySource(String source) {
		return OPENED.get(source);
	}

	/** The database of a data file; read again when the file has changed since it was read. */
	public static Db open(String path) throws IOException {
		String key = path == null ? "classpath:" + SAMPLE_RESOURCE : new File(path).getAbsolutePath();
		long stamp = path == null ? 0L : new File(key).lastModified();
		Db db = OPENED.get(key);
		if (db != null && db.stamp == stamp) {
			return db;
		}
		synchronized (OPENED) {
			db = OPENED.get(key);
			if (db == null || db.stamp != stamp) {
				db = load(path, key);
				db.stamp = stamp;
				OPENED.put(key, db);
			}
			return db;
		}
	}

	private static Db load(String path, String key) throws IOException {
		final String text;
		final File baseDir;
		if (path == null) {
			try (InputStream in = Db.class.getResourceAsStream(SAMPLE_RESOURCE)) {
				if (in == null) {
					throw new IOException("The sample data " + SAMPLE_RESOURCE + " is not on the classpath");
				}
				text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			baseDir = null;
		} else {
			File file = new File(path).getAbsoluteFile();
			text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			baseDir = file.getParentFile();
		}
		try (Reader reader = new StringReader(text); JsonReader json = Json.createReader(reader)) {
			@SuppressWarnings("unchecked")
			Map<String, Object> root = (Map<String, Object>) toJava(json.readObject());
			return new Db(key, baseDir, root);
		} catch (RuntimeException e) {
			throw new IOException("Cannot read the stand-in data file '" + key + "': " + e.getMessage(), e);
		}
	}

	private static Object toJava(JsonValue value) {
		switch (value.getValueType()) {
		case OBJECT:
			Map<String, Object> map = new LinkedHashMap<>();
			for (Map.Entry<String, JsonValue> e : ((JsonObject) value).entrySet()) {
				map.put(e.getKey(), toJava(e.getValue()));
			}
			return map;
		case ARRAY:
			List<Object> list = new ArrayList<>();
			for (JsonValue v : (JsonArray) value) {
				list.add(toJava(v));
			}
			return list;
		case STRING:
			return ((JsonString) value).getString();
		case TRUE:
			return "TRUE";
		case FALSE:
			return "FALSE";
		case NULL:
			return "";
		default:
			return value.toString();
		}
	}

	// ---- plain accessors

	static String str(Object value) {
		return value == null ? "" : value.toString();
	}

	@SuppressWarnings("unchecked")
	static List<Object> values(Object value) {
		if (value == null || "".equals(value)) {
			return new ArrayList<>();
		}
		if (value instanceof List) {
			return (List<Object>) value;
		}
		List<Object> one = new ArrayList<>();
		one.add(value);
		return one;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> map(Object value) {
		return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>();
	}

	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> list(String kind) {
		Object value = root.get(kind);
		if (!(value instanceof List)) {
			value = new ArrayList<>();
			root.put(kind, value);
		}
		return (List<Map<String, Object>>) value;
	}

	public Map<String, Object> server() {
		return map(root.get("server"));
	}

	public String version() {
		String v = str(server().get("version"));
		return v.isEmpty() ? "V6R2015x" : v;
	}

	public String dateFormat() {
		String f = str(server().get("dateFormat"));
		return f.isEmpty() ? "M/d/yyyy h:mm:ss a" : f;
	}

	public String defaultVault() {
		String v = str(server().get("defaultVault"));
		return v.isEmpty() ? "eService Production" : v;
	}

	public Date parseDate(String text) {
		if (text == null || text.isEmpty()) {
			return null;
		}
		try {
			return new SimpleDateFormat(dateFormat(), Locale.US).parse(text.trim());
		} catch (ParseException e) {
			return null;
		}
	}

	public Map<String, Object> named(String kind, String name) {
		for (Map<String, Object> rec : list(kind)) {
			if (str(rec.get("name")).equals(name)) {
				return rec;
			}
		}
		return null;
	}

	public Map<String, Object> byId(String id) {
		return id == null ? null : byId.get(id);
	}

	/** A business object, connection or path by id or physical id, of the given list. */
	public Map<String, Object> record(String kind, String idOrPid) {
		Map<String, Object> rec = byId(idOrPid);
		return rec != null && kind.equals(rec.get("$kind")) ? rec : null;
	}

	public Map<String, Object> person(String name) {
		return named("persons", name);
	}

	/** The type (or relationship) and its sub-types, by name. */
	public Set<String> withSubTypes(String kind, String name) {
		Set<String> result = new LinkedHashSet<>();
		result.add(name);
		boolean grown = true;
		while (grown) {
			grown = false;
			for (Map<String, Object> t : list(kind)) {
				if (result.contains(str(t.get("parent"))) && result.add(str(t.get("name")))) {
					grown = true;
				}
			}
		}
		return result;
	}

	/** The name itself then its ancestors. */
	public List<String> ancestors(String kind, String name) {
		List<String> result = new ArrayList<>();
		Map<String, Object> t = named(kind, name);
		while (t != null && !result.contains(str(t.get("name")))) {
			result.add(str(t.get("name")));
			String parent = str(t.get("parent"));
			t = parent.isEmpty() ? null : named(kind, parent);
		}
		return result;
	}

	/** A file of an object by id or physical id, format ("" for any) and name; null if unknown. */
	public Map<String, Object> file(String objectId, String format, String name) {
		Map<String, Object> rec = record("objects", objectId);
		return rec == null ? null : standin.plm.Files.file(rec, format, name);
	}

	/** The bytes of a file record: "content" text, or "contentFile" read relative to the data file. */
	public byte[] fileBytes(Map<String, Object> file) throws IOException {
		String contentFile = str(file.get("contentFile"));
		if (!contentFile.isEmpty()) {
			File f = new File(contentFile);
			if (!f.isAbsolute() && baseDir != null) {
				f = new File(baseDir, contentFile);
			}
			return Files.readAllBytes(f.toPath());
		}
		return str(file.get("content")).getBytes(StandardCharsets.UTF_8);
	}
}
