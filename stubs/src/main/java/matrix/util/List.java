// Stand-in for the vendor ENOVIA ADK (matrix.util), written from the project's call sites.
package matrix.util;

import java.util.ArrayList;

public class List<E> extends ArrayList<E> {
	private static final long serialVersionUID = 1L;

	public List() {
	}

	public List(int capacity) {
		super(capacity);
	}

	public void addElement(E element) {
		add(element);
	}
}
