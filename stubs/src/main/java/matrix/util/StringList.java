// Stand-in for the vendor ENOVIA ADK (matrix.util), written from the project's call sites.
package matrix.util;

import java.util.Arrays;

public class StringList extends List<String> {
	private static final long serialVersionUID = 1L;

	public StringList() {
	}

	public StringList(int capacity) {
		super(capacity);
	}

	public StringList(String value) {
		add(value);
	}

	public StringList(String[] values) {
		addAll(Arrays.asList(values));
	}
}
