// Stand-in for the vendor ENOVIA ADK (matrix.db), written from the project's call sites.
package matrix.db;

import java.util.Iterator;
import java.util.List;

/** One cursor over the whole result: hasNext() tells whether the iterator() has rows left. */
public class PathQueryIterator implements Iterable<PathWithSelect> {
	private List<PathWithSelect> rows;
	private int cursor;

	PathQueryIterator(List<PathWithSelect> rows) {
		this.rows = rows;
	}

	public synchronized boolean hasNext() {
		return rows != null && cursor < rows.size();
	}

	@Override
	public Iterator<PathWithSelect> iterator() {
		return new Iterator<PathWithSelect>() {
			@Override
			public boolean hasNext() {
				return PathQueryIterator.this.hasNext();
			}

			@Override
			public PathWithSelect next() {
				synchronized (PathQueryIterator.this) {
					return rows.get(cursor++);
				}
			}
		};
	}

	public synchronized void close() {
		rows = null;
	}
}
