// Stand-in for the vendor ENOVIA ADK (matrix.db), written from the project's call sites.
package matrix.db;

/** Relationship rows of a query, handed out page by page. */
public class RelationshipQueryIterator extends PagedRowIterator<RelationshipWithSelect, RelationshipWithSelectList> {

	RelationshipQueryIterator(RelationshipWithSelectList rows, short pageSize) {
		super(rows, pageSize, RelationshipWithSelectList::new);
	}
}
