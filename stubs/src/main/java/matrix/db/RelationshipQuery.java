// Stand-in for the vendor ENOVIA ADK (matrix.db), written from the project's call sites.
package matrix.db;

import matrix.util.MatrixException;
import matrix.util.StringList;
import standin.plm.Rows;

/** A relationship query: relationship type (all when unset), vault pattern, where clause. */
public class RelationshipQuery {
	private String type;
	private String vaultPattern;
	private String where;

	public void setRelationshipType(String type) {
		this.type = type;
	}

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

	public RelationshipQueryIterator getIterator(Context context, StringList selects, short pageSize) throws MatrixException {
		return getIterator(context, selects, pageSize, null);
	}

	/**
	 * This stub reads all matching connections at once, unlike the ADK iterator, which fetches
	 * pages from the server as read.
	 */
	public RelationshipQueryIterator getIterator(Context context, StringList selects, short pageSize, StringList orderBy) throws MatrixException {
		RelationshipWithSelectList rows = new RelationshipWithSelectList();
		for (java.util.Map<String, Object> rec : Rows.query(context, "connections", type, false, vaultPattern, where, orderBy)) {
			rows.add(Rows.rel(context, rec, selects));
		}
		return new RelationshipQueryIterator(rows, pageSize);
	}
}
