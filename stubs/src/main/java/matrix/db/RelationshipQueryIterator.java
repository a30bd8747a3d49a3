// Stand-in for the vendor ENOVIA ADK (matrix.db), written from the project's call sites.
package matrix.db;

import matrix.util.MatrixException;

/** Holds the whole result and one cursor: drainPage() hands out the next page, next() one row. */
public class RelationshipQueryIterator {
	private RelationshipWithSelectList rows;
	private final int pageSize;
	private int cursor;

	RelationshipQueryIterator(RelationshipWithSelectList rows, short pageSize) {
		this.rows = rows;
		this.pageSize = pageSize <= 0 ? Integer.MAX_VALUE : pageSize;
	}

	public synchronized boolean hasNext() {
		return rows != null && cursor < rows.size();
	}

	public synchronized RelationshipWithSelect next() {
		return rows.get(cursor++);
	}

	public synchronized RelationshipWithSelectList drainPage() throws MatrixException {
		RelationshipWithSelectList page = new RelationshipWithSelectList();
		if (rows == null) {
			throw new MatrixException("Error: #1900070: the query iterator is closed");
		}
		while (cursor < rows.size() && page.size() < pageSize) {
			page.add(rows.get(cursor++));
		}
		return page;
	}

	public void nextPage() throws MatrixException {
		// drainPage already moved the cursor
	}

	public synchronized void close() {
		rows = null;
	}
}
