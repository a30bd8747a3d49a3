// Stand-in for the vendor ENOVIA ADK (matrix.db), written from the project's call sites.
package matrix.db;

import matrix.util.StringList;

public class PathWithSelect extends ObjectWithSelect {
	private static final long serialVersionUID = 1L;
	private final String id;

	public PathWithSelect(String id, StringList keys, StringList values, short[] types) {
		super(keys, values, types);
		this.id = id;
	}

	public String getName() {
		return id;
	}
}
