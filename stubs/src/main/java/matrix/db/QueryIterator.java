// Stand-in for the vendor ENOVIA ADK (matrix.db), written from the project's call sites.
package matrix.db;

/** Business object rows of a query, handed out page by page. */
public class QueryIterator extends PagedRowIterator<BusinessObjectWithSelect, BusinessObjectWithSelectList> {

	QueryIterator(BusinessObjectWithSelectList rows, short pageSize) {
		super(rows, pageSize, BusinessObjectWithSelectList::new);
	}
}
