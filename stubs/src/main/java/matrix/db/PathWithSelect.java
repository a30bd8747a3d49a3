// Stand-in for the vendor ENOVIA ADK (matrix.db), written from the project's call sites.
package matrix.db;

import matrix.util.StringList;

/** One row of a path query. */
public class PathWithSelect extends ObjectWithSelect {
	private static final long serialVersionUID = 1L;

	public PathWithSelect(StringList keys, StringList values, short[] types) {
		super(keys, values, types);
	}
}
