// Stand-in for the vendor ENOVIA ADK (matrix.db), written from the project's call sites.
package matrix.db;

import java.util.Map;

import matrix.util.MatrixException;
import matrix.util.StringList;
import standin.plm.Deleted;
import standin.plm.Selects;
import standin.plm.Rows;

public class BusinessObject {
	/** The rows of the objects given by id or physical id; an unknown or hidden id gives no row. */
	public static BusinessObjectWithSelectList getSelectBusinessObjectData(Context context, String[] ids, StringList selects) throws MatrixException {
		context.checkConnected();
		BusinessObjectWithSelectList result = new BusinessObjectWithSelectList();
		Selects access = new Selects(context.db(), context.getUser());
		for (String id : ids) {
			Map<String, Object> rec = context.db().record("objects", id);
			if (rec != null && access.visible(rec)) {
				result.add(Rows.bus(context, rec, selects));
			}
		}
		return result;
	}

	/** The ids of the business objects deleted after the date (in the server's date format). */
	public static String[] getDeletedBusinessObjects(Context context, String vaultPattern, String sinceDate) throws MatrixException {
		return Deleted.since(context, "bus", vaultPattern, sinceDate);
	}
}
