package com.dalvaza.enovia.commons.storage;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A persistent map from a key to a list of values.
 */
public interface KeyValuesStore {

	/**
	 * Stores the values under the key, replacing the values stored before.
	 */
	void store(String key, List<String> values) throws Exception;

	/**
	 * @return the stored values of each given key that has some; keys not stored are left out
	 */
	Map<String, List<String>> getBatchValues(Set<String> keys) throws Exception;

}
