/*
 * Business object instance that adds a collection of path containers to the identity, metadata,
 * type query, file and error state kept by AbstractMatrixObject. The long constructor is the one
 * the others funnel into. The form taking relationships drops that argument, and the copy
 * constructor reads the source's fields and merges its error with a new one. getPaths exposes the
 * path collection for HasPathContainer.
 */
package com.dalvaza.enovia.api.container.impl;

import com.dalvaza.enovia.api.container.AbstractMatrixObject;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.FileContainer;
import com.dalvaza.enovia.api.container.HasPathContainer;
import com.dalvaza.enovia.api.container.indexation.BusinessObjectTypeQuery;
import com.dalvaza.enovia.api.error.InvalidDataModelType;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;
import com.dalvaza.papi.enovia.commons.utils.ThrowableUtils;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class BusinessObject extends AbstractMatrixObject<BusinessObjectType, BusinessObjectTypeQuery> implements HasPathContainer {

	/**
	 * Stored as given, so the collection is shared with the caller and may be null.
	 */
	protected final Collection<PathContainer> paths;

	public BusinessObject(String id,
			String physicalId,
			String logicalId,
			String majorId,
			ENOVIADateTime modified,
			String source,
			String hexaValue,
			Map<String, List<String>> moMetas,
			Collection<PathContainer> paths,
			BusinessObjectTypeQuery typeName,
			EnoviaServerVersion enoviaServerVersion,
			Iterable<FileContainer> fileContainers,
			Throwable error
			) throws InvalidDataModelType {

		super(id, physicalId, logicalId, majorId, modified, source, hexaValue, moMetas, typeName, enoviaServerVersion, fileContainers, error);

		this.paths = paths;

	}

	/**
	 * Create a business object from another one
	 *
	 * @param businessObject the BO to copy
	 * @param error an error to chain with the error of the copied object
	 *
	 * @throws InvalidDataModelType
	 */
	/**
	 * Form with the nested relationships after the paths. Every caller passes an empty collection,
	 * and they are not kept.
	 */
	public BusinessObject(String id,
			String physicalId,
			String logicalId,
			String majorId,
			ENOVIADateTime modified,
			String source,
			String hexaValue,
			Map<String, List<String>> moMetas,
			Collection<PathContainer> paths,
			Collection<Relationship> relationships,
			BusinessObjectTypeQuery typeName,
			EnoviaServerVersion enoviaServerVersion,
			Iterable<FileContainer> fileContainers,
			Throwable error
			) throws InvalidDataModelType {
		// The relationships argument is not forwarded; only the remaining arguments reach the main
		// constructor.
		this(id, physicalId, logicalId, majorId, modified, source, hexaValue, moMetas, paths, typeName, enoviaServerVersion, fileContainers, error);
	}

	/**
	 * Passes every field by reference, including the paths collection, so both objects share it.
	 * It hands itemStamp in as the hexaValue argument, and sets the error to
	 * ThrowableUtils.chainExceptions of the source's error and the new one.
	 */
	public BusinessObject(BusinessObject businessObject, final Throwable error) throws InvalidDataModelType {
		this(businessObject.id,
				businessObject.physicalId,
				businessObject.logicalId,
				businessObject.majorId,
				businessObject.modified,
				businessObject.source,
				businessObject.itemStamp,
				businessObject.moMetas,
				businessObject.paths,
				businessObject.indexedObjectType,
				businessObject.enoviaServerVersion,
				businessObject.fileContainers,
				ThrowableUtils.chainExceptions(businessObject.getError(), error));
	}

	@Override
	public Collection<PathContainer> getPaths() {
		return this.paths;
	}
}
