// Stand-in for the vendor ENOVIA ADK (matrix.db), written from the project's call sites.
package matrix.db;

import java.io.Serializable;

import com.google.common.base.Splitter;

import matrix.util.StringList;

/**
 * One row of select results: one key per select, its value (the parts of a multi-valued select
 * joined by \u0007) and its type code (1 string, 2 integer, 3 real, 4 timestamp, 5 boolean, 6 binary).
 */
public class ObjectWithSelect implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String SEPARATOR = "\u0007";

	private final StringList keys;
	private final StringList values;
	private final short[] types;

	public ObjectWithSelect(StringList keys, StringList values, short[] types) {
		this.keys = keys;
		this.values = values;
		this.types = types;
	}

	public StringList getSelectKeys() {
		return keys;
	}

	public StringList getSelectValues() {
		return values;
	}

	public short[] getSelectTypes() {
		return types;
	}

	/** The first value of a select, "" when the row has none. */
	public String getSelectData(String key) {
		StringList parts = getSelectDataList(key);
		return parts.isEmpty() ? "" : parts.get(0);
	}

	public StringList getSelectDataList(String key) {
		StringList result = new StringList();
		int i = keys.indexOf(key);
		if (i >= 0 && !values.get(i).isEmpty()) {
			result.addAll(Splitter.on(SEPARATOR).splitToList(values.get(i)));
		}
		return result;
	}
}
