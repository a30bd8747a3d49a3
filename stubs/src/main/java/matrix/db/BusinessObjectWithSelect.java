// Stand-in for the vendor ENOVIA ADK (matrix.db), written from the project's call sites.
package matrix.db;

import matrix.util.ObjectWithSelectHelper;
import matrix.util.StringList;

public class BusinessObjectWithSelect extends ObjectWithSelect implements ObjectWithSelectHelper, ErrorObject<BusinessObjectWithSelect> {
	private static final long serialVersionUID = 1L;
	private final String objectId;
	private final String name;

	public BusinessObjectWithSelect(String objectId, String name, StringList keys, StringList values, short[] types) {
		super(keys, values, types);
		this.objectId = objectId;
		this.name = name;
	}

	public String getObjectId() {
		return objectId;
	}

	public String getName() {
		return name;
	}
}
