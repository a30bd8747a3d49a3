// Stand-in for the vendor ENOVIA ADK (matrix.db), written from the project's call sites.
package matrix.db;

import matrix.util.List;

public class RelationshipWithSelectList extends List<RelationshipWithSelect> {
	private static final long serialVersionUID = 1L;
}
