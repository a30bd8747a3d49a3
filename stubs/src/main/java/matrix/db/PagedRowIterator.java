// Stand-in for the vendor ENOVIA ADK (matrix.db), written from the project's call sites.
package matrix.db;

import java.util.function.Supplier;

import matrix.util.List;
import matrix.util.MatrixException;

/** Holds the whole result and one cursor: drainPage() hands out the next page, next() one row. */
abstract class PagedRowIterator<R, L extends List<R>> {
	private L rows;
	private final int pageSize;
	private final Supplier<L> newPage;
	private int cursor;

	PagedRowIterator(L rows, short pageSize, Supplier<L> newPage) {
		this.rows = rows;
		this.pageSize = pageSize <= 0 ? Integer.MAX_VALUE : pageSize;
		this.newPage = newPage;
	}

	public synchronized boolean hasNext() {
		return rows != null && cursor < rows.size();
	}

	public synchronized R next() {
		return rows.get(cursor++);
	}

	public synchronized L drainPage() throws MatrixException {
		L page = newPage.get();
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
