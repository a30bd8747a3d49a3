package com.dalvaza.enovia.api.error;

import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.google.common.base.Joiner;

import java.util.Collection;

/**
 * Indicates a model used by APIs is missing elements.
 */
public class IncompleteDataModelException extends Exception {

	/**
	 * Name of missing type names.
	 */
	private final Collection<String> missingTypeNames;

	/**
	 * Name of missing relationship names.
	 */
	private final Collection<String> missingRelationshipNames;

	/**
	 * Name of missing interface names.
	 */
	private final Collection<String> missingInterfaceNames;

	/**
	 * Name of missing path types.
	 */
	private final Collection<String> missingPathTypeNames;

	/**
	 * Builds an instance from the missing names; null collections are
	 * replaced by empty ones.
	 * 
	 * @param typeNames
	 *            Name of missing types.
	 * @param relationshipNames
	 *            Name of missing relationship names.
	 * @param interfaceNames
	 *            Name of missing interface names.
	 * @param pathTypeNames
	 *            Name of missing path types.
	 */
	public IncompleteDataModelException(
	        Collection<String> typeNames,
	        Collection<String> relationshipNames,
	        Collection<String> interfaceNames,
	        Collection<String> pathTypeNames) {
		// After this, no field is ever null. That lets getMessage call isEmpty without null
		// checks.
		this.missingTypeNames = CollectionUtils.orEmptyCollection(typeNames);
		this.missingRelationshipNames = CollectionUtils.orEmptyCollection(relationshipNames);
		this.missingInterfaceNames = CollectionUtils.orEmptyCollection(interfaceNames);
		this.missingPathTypeNames = CollectionUtils.orEmptyCollection(pathTypeNames);
	}

	/**
	 * Builds from missing type names.
	 * 
	 * @param missingTypeNames
	 *            The names of missing types.
	 * @return An instance.
	 */
	public static IncompleteDataModelException missingTypes(Collection<String> missingTypeNames) {
		return new IncompleteDataModelException(missingTypeNames, null, null, null);
	}

	/**
	 * Builds from missing relationship names.
	 * 
	 * @param missingRelationshipNames
	 *            The names of missing relationships.
	 */
	public static IncompleteDataModelException missingRelationships(Collection<String> missingRelationshipNames) {
		return new IncompleteDataModelException(null, missingRelationshipNames, null, null);
	}

	/**
	 * Builds from missing interface names.
	 * 
	 * @param missingInterfaceNames
	 *            The names of missing interfaces.
	 */
	public static IncompleteDataModelException missingInterfaces(Collection<String> missingInterfaceNames) {
		return new IncompleteDataModelException(null, null, missingInterfaceNames, null);
	}

	/**
	 * Builds from missing path type names.
	 * 
	 * @param missingPathTypeNames
	 *            The names of missing path types.
	 */
	public static IncompleteDataModelException missingPathTypes(Collection<String> missingPathTypeNames) {
		return new IncompleteDataModelException(null, null, null, missingPathTypeNames);
	}

	/**
	 * Gets the missingTypeName.
	 * 
	 * @return The missingTypeName.
	 */
	public Collection<String> getMissingTypeNames() {
		return missingTypeNames;
	}

	/**
	 * Gets the missingRelationshipNames.
	 * 
	 * @return The missingRelationshipNames.
	 */
	public Collection<String> getMissingRelationshipNames() {
		return missingRelationshipNames;
	}

	/**
	 * Gets the missingInterfaceNames.
	 * 
	 * @return The missingInterfaceNames.
	 */
	public Collection<String> getMissingInterfaceNames() {
		return missingInterfaceNames;
	}

	/**
	 * Gets the missingPathTypeNames.
	 * 
	 * @return The missingPathTypeNames.
	 */
	public Collection<String> getMissingPathTypeNames() {
		return missingPathTypeNames;
	}

	/**
	 * Implementation details: computes a summary string for a collection.
	 * 
	 * @param names
	 *            The collection of names to compute a summary for.
	 * @return a summary.
	 */
	private static String missingSummary(Collection<String> names) {
		// More than ten names are shown only as their count. For example, 12 names give "12",
		// while three give "[a, b, c]".
		return (names.size() > 10) ? Integer.toString(names.size()) : '[' + Joiner.on(", ").join(names) + ']';
	}

	@Override
	public String getMessage() {
		StringBuilder sb = new StringBuilder();
		// Records whether a section was already written, so ", " goes only between sections and
		// never before the first one.
		boolean additionContent = false;

		// Header
		sb.append("The following expected meta-data are missing: ");

		// Sections appear in a fixed order: types, relationships, interfaces, path types. Empty
		// ones are skipped. If all four are empty, the message is just the header.
		if (!missingTypeNames.isEmpty()) {
			sb.append("Types: ").append(missingSummary(missingTypeNames));
			additionContent = true;
		}

		if (!missingRelationshipNames.isEmpty()) {
			if (additionContent) {
				sb.append(", ");
			}
			sb.append("Relationships: ").append(missingSummary(missingRelationshipNames));
			additionContent = true;
		}

		if (!missingInterfaceNames.isEmpty()) {
			if (additionContent) {
				sb.append(", ");
			}
			sb.append("Interfaces: ").append(missingSummary(missingInterfaceNames));
			additionContent = true;
		}

		if (!missingPathTypeNames.isEmpty()) {
			if (additionContent) {
				sb.append(", ");
			}
			sb.append("PathTypes: ").append(missingSummary(missingPathTypeNames));
			additionContent = true;
		}

		return sb.toString();
	}

}
