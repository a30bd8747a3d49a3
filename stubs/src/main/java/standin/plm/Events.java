// Stand-in for the vendor ENOVIA server: event monitors and their pending events.
package standin.plm;

import static standin.plm.Db.map;
import static standin.plm.Db.str;
import static standin.plm.Db.values;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.db.ObjectEvent;
import matrix.db.ObjectEventList;
import matrix.db.ObjectEventMonitor;
import matrix.util.MatrixException;

/**
 * "eventmonitors": [{name, tenant, events: ["businessobject create", ...], filters: ["businesstype
 * include T", ...], pending: [{objectType, eventType, oid, physicalid, type, timestamp}]}].
 * A monitor with no tenant serves every tenant.
 */
public final class Events {
	private Events() {
	}

	public static Map<String, Object> monitor(Db db, String name, String tenant) {
		synchronized (db) {
			for (Map<String, Object> m : db.list("eventmonitors")) {
				String t = str(m.get("tenant"));
				if (str(m.get("name")).equals(name) && (t.isEmpty() || tenant == null || tenant.isEmpty() || t.equals(tenant))) {
					return m;
				}
			}
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	public static List<Object> pending(Map<String, Object> monitor) {
		Object p = monitor.get("pending");
		if (!(p instanceof List)) {
			p = new ArrayList<>();
			monitor.put("pending", p);
		}
		return (List<Object>) p;
	}

	/** Hands the pending events out in chunks; delivered events are purged on commit when asked. */
	public static void process(Context context, String name, String vaultPattern, int[] objectTypes, int[] eventTypes,
			String[] busSelects, String[] relSelects, int pageSize, ObjectEventMonitor.objectEventProcessor processor) throws MatrixException {
		context.checkConnected();
		Db db = context.db();
		Map<String, Object> monitor = monitor(db, name, context.getTenant());
		if (monitor == null) {
			throw new MatrixException("Error: #1900072: eventmonitor '" + name + "' does not exist");
		}
		List<Object> todo = new ArrayList<>();
		synchronized (db) {
			for (Object e : pending(monitor)) {
				Map<String, Object> event = map(e);
				if (accepts(objectTypes, number(event.get("objectType"))) && accepts(eventTypes, number(event.get("eventType")))) {
					todo.add(e);
				}
			}
		}
		List<Object> delivered = new ArrayList<>();
		int size = pageSize <= 0 ? todo.size() : pageSize;
		for (int start = 0; start < todo.size(); start += size) {
			ObjectEventList chunk = new ObjectEventList();
			List<Object> part = todo.subList(start, Math.min(todo.size(), start + size));
			for (Object e : part) {
				chunk.add(event(context, map(e), busSelects, relSelects));
			}
			delivered.addAll(part);
			if (!processor.processChunk(context, chunk)) {
				break;
			}
		}
		processor.done(context);
		if (processor.purgeAll() && !delivered.isEmpty()) {
			context.onCommit(() -> {
				synchronized (db) {
					pending(monitor).removeIf(e -> delivered.stream().anyMatch(d -> d == e));
				}
			});
		}
	}

	private static boolean accepts(int[] wanted, int value) {
		return wanted == null || Arrays.stream(wanted).anyMatch(w -> w == -1 || w == value);
	}

	static int number(Object value) {
		try {
			return (int) Double.parseDouble(str(value));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static ObjectEvent event(Context context, Map<String, Object> e, String[] busSelects, String[] relSelects) {
		int objectType = number(e.get("objectType"));
		boolean bus = ObjectEvent.isBusinessObjectEvent(objectType);
		Map<String, Object> rec = context.db().record(bus ? "objects" : "connections", str(e.get("oid")));
		String physicalId = str(e.get("physicalid"));
		if (physicalId.isEmpty() && rec != null) {
			physicalId = str(rec.get("physicalid"));
		}
		String type = str(e.get("type"));
		if (type.isEmpty() && rec != null) {
			type = str(rec.get("type"));
		}
		// the selects are read now: an object that no longer exists has none (a delete event)
		matrix.db.ObjectWithSelect selects = rec == null ? null
				: bus ? Rows.bus(context, rec, Arrays.asList(busSelects)) : Rows.rel(context, rec, Arrays.asList(relSelects));
		return new ObjectEvent(objectType, number(e.get("eventType")), str(e.get("oid")), physicalId, str(e.get("timestamp")), type, selects);
	}

	/** The events a monitor may watch (what "check eventmonitor" lists). */
	public static List<String> clauses(Db db) {
		List<String> result = new ArrayList<>();
		for (Object c : values(db.server().get("eventClauses"))) {
			result.add(str(c));
		}
		if (result.isEmpty()) {
			result.addAll(Arrays.asList("event businessobject create", "event businessobject delete", "event businessobject modify",
					"event relationship create", "event relationship delete", "event relationship modify"));
		}
		return result;
	}
}
