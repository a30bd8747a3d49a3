// Stand-in for the vendor ENOVIA ADK (matrix.db), written from the project's call sites.
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;
import matrix.util.StringList;
import standin.plm.Rows;

/** A path query: path type (all when unset), vault pattern, where clause. */
public class PathQuery {
	private String type;
	private String vaultPattern;
	private String where;

	public void setPathType(String type) {
		this.type = type;
	}

	/** The path type (the callers only log it). */
	public String getRelationshipType() {
		return type;
	}

	public void setVaultPattern(String vaultPattern) {
		this.vaultPattern = vaultPattern;
	}

	public void setWhereExpression(String where) {
		this.where = where;
	}

	public String getWhereExpression() {
		return where;
	}

	public PathQueryIterator getIterator(Context context, StringList selects, short pageSize, StringList orderBy) throws MatrixException {
		List<PathWithSelect> rows = new ArrayList<>();
		for (java.util.Map<String, Object> rec : Rows.query(context, "paths", type, false, vaultPattern, where, orderBy)) {
			rows.add(Rows.path(context, rec, selects));
		}
		return new PathQueryIterator(rows);
	}
}
