package com.dalvaza.enovia.api.error;

import com.dalvaza.enovia.api.container.MatrixObject;
import com.google.common.base.Joiner;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Exception thrown when a given {@link MatrixObject}
 * is not compatible with the data model.
 */
public class InvalidDataModelType extends RuntimeException {

	/**
	 * The object.
	 */
	private final MatrixObject<?, ?> matrixObject;

	/**
	 * The type ids.
	 */
	private final Set<String> typeIds;

	/**
	 * Public constructor.
	 * @param matrixObject The object.
	 * @param metaTypes The type ids that matched no source type.
	 */
	public InvalidDataModelType(MatrixObject<?, ?> matrixObject, Set<String> metaTypes) {
		// The message reads the indexed object type's name, so the object must have one. An object
		// without it would throw NullPointerException here; noIndexedObjectType covers that case.
		super("Your object of type '" + 
		matrixObject.getClass().getSimpleName() + "' with id '" +
		matrixObject.getId() + "' has an indexedType '" +
		matrixObject.getIndexedObjectType().getName() +
		"' with no source types matching type ids '" +
		Joiner.on("', '").join(metaTypes) + "'.");
		this.matrixObject = matrixObject;
		this.typeIds = metaTypes;
	}

	/**
	 * Private constructor.
	 * @param realObject The real object.
	 * @param suffix The suffix of the message.
	 */
	private InvalidDataModelType(MatrixObject<?, ?> realObject, String suffix) {
		// The suffix follows the id directly. These cases carry no type ids, so getTypeIds returns
		// an empty set rather than null.
		super("Your object of type '" + 
		realObject.getClass().getSimpleName() + "' with id '" +
		realObject.getId() + "' " +
		suffix);
		this.matrixObject = realObject;
		this.typeIds = Collections.emptySet();
	}

	/**
	 * Instantiates for an object with no 'type.id' meta.
	 * @param object The object.
	 * @param metaTypes The available metas.
	 * @return A new instance of {@link InvalidDataModelType}.
	 */
	public static InvalidDataModelType missingTypeIdEntry(MatrixObject<?, ?> object, Map<String, List<String>> metaTypes){
		// Only the meta names are listed, not their values.
		return new InvalidDataModelType(
				object, 
				"has no 'type.id' meta among '" + Joiner.on("', '").join(metaTypes.keySet()) + "'");
	}

	/**
	 * Instantiates for no indexed object type.
	 * @param object The object.
	 * @return A new instance of {@link InvalidDataModelType}.
	 */
	public static InvalidDataModelType noIndexedObjectType(MatrixObject<?, ?> object){
		return new InvalidDataModelType(object, "has no has no query");
	}

	/**
	 * Instantiates for an indexed object type with no source types.
	 * @param object The object.
	 * @return A new instance of {@link InvalidDataModelType}.
	 */
	public static InvalidDataModelType emptyIndexedObjectType(MatrixObject<?, ?> object){
		// Like the public constructor, this needs a non-null indexed object type to read its name.
		return new InvalidDataModelType(object, "has a query '" + object.getIndexedObjectType().getName() + "' with no source types");
	}

	/**
	 * Gets the object.
	 * 
	 * @return The object.
	 */
	public MatrixObject<?, ?> getMatrixObject() {
		return matrixObject;
	}

	/**
	 * Gets the typeIds.
	 * 
	 * @return The typeIds.
	 */
	public Set<String> getTypeIds() {
		return typeIds;
	}

}
