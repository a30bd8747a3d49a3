// Stand-in for the vendor ENOVIA ADK (matrix.db), written from the project's call sites.
package matrix.db;

import matrix.util.ObjectWithSelectHelper;
import matrix.util.StringList;

public class RelationshipWithSelect extends ObjectWithSelect implements ObjectWithSelectHelper, ErrorObject<RelationshipWithSelect> {
	private static final long serialVersionUID = 1L;
	private final String id;

	public RelationshipWithSelect(String id, StringList keys, StringList values, short[] types) {
		super(keys, values, types);
		this.id = id;
	}

	/** The relationship id: callers match it against the ids they asked for. */
	public String getName() {
		return id;
	}
}
