// Stand-in for the vendor ENOVIA server: the files of business objects.
package standin.plm;

import static standin.plm.Db.map;
import static standin.plm.Db.str;
import static standin.plm.Db.values;

import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

public final class Files {
	private Files() {
	}

	/** The file record of an object, or null; fails when the person has no checkout access. */
	public static Map<String, Object> find(Context context, String objectId, String format, String name) throws MatrixException {
		context.checkConnected();
		Map<String, Object> rec = context.db().record("objects", objectId);
		if (rec == null) {
			return null;
		}
		Selects selects = new Selects(context.db(), context.getUser());
		if (!selects.rights(rec).contains("checkout") && !selects.rights(rec).contains("all")) {
			throw new MatrixException("Error: #1900075: no checkout access on object '" + objectId + "' for '" + context.getUser() + "'");
		}
		return file(rec, format, name);
	}

	static Map<String, Object> file(Map<String, Object> rec, String format, String name) {
		for (Object f : values(rec.get("files"))) {
			Map<String, Object> file = map(f);
			if (str(file.get("name")).equals(name) && (format == null || format.isEmpty() || str(file.get("format")).equals(format))) {
				return file;
			}
		}
		return null;
	}
}
