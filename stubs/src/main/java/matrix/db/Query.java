// Stand-in for the vendor ENOVIA ADK (matrix.db), written from the project's call sites.
package matrix.db;

import matrix.util.MatrixException;
import matrix.util.StringList;
import standin.plm.Rows;

/** A business object query: type (all types when unset), vault pattern, where clause. */
public class Query {
	private String type;
	private String vaultPattern;
	private String where;
	private boolean expandType;

	public void setBusinessObjectType(String type) {
		this.type = type;
	}

	public String getBusinessObjectType() {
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

	public void setExpandType(boolean expandType) {
		this.expandType = expandType;
	}

	public QueryIterator getIterator(Context context, StringList selects, short pageSize) throws MatrixException {
		return getIterator(context, selects, pageSize, null);
	}

	/**
	 * Unlike the ADK, whose query iterator fetches pages from the server as they are read, this
	 * stub loads every matching row here.
	 */
	public QueryIterator getIterator(Context context, StringList selects, short pageSize, StringList orderBy) throws MatrixException {
		BusinessObjectWithSelectList rows = new BusinessObjectWithSelectList();
		for (java.util.Map<String, Object> rec : Rows.query(context, "objects", type, expandType, vaultPattern, where, orderBy)) {
			rows.add(Rows.bus(context, rec, selects));
		}
		return new QueryIterator(rows, pageSize);
	}
}
