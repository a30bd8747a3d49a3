// Stand-in for the vendor ENOVIA server: the deleted objects of the data file.
package standin.plm;

import static standin.plm.Db.str;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

public final class Deleted {
	private Deleted() {
	}

	/** "deleted" records: {kind: bus|rel, id, vault, date}; those strictly after the date. */
	public static String[] since(Context context, String kind, String vaultPattern, String sinceDate) throws MatrixException {
		context.checkConnected();
		Db db = context.db();
		Date since = db.parseDate(sinceDate);
		if (since == null) {
			throw new MatrixException("Error: #1900071: invalid date '" + sinceDate + "', expected " + db.dateFormat());
		}
		List<String> ids = new ArrayList<>();
		synchronized (db) {
			for (Map<String, Object> d : db.list("deleted")) {
				Date date = db.parseDate(str(d.get("date")));
				if (kind.equals(str(d.get("kind"))) && date != null && date.after(since)
						&& ("*".equals(vaultPattern) || Text.matches(vaultPattern, str(d.getOrDefault("vault", db.defaultVault()))))) {
					ids.add(str(d.get("id")));
				}
			}
		}
		return ids.toArray(new String[0]);
	}
}
