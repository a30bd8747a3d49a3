/*
 * Turns each page of object responses from the REST client into BusinessObject instances, lazily,
 * as the base pagination iterates. getResult wraps the page's object list with
 * Iterators.transform, using this class as the Function, so apply runs for an element only when
 * that element is pulled. apply gathers the metas into a map, copies the file list and builds the
 * BusinessObject with the type query and server version held by the base class.
 */
package com.dalvaza.enovia.api.rest.client;

import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.impl.BusinessObject;
import com.dalvaza.enovia.api.container.impl.BusinessObjectType;
import com.dalvaza.enovia.api.container.impl.Relationship;
import com.dalvaza.enovia.api.container.indexation.BusinessObjectTypeQuery;
import com.dalvaza.enovia.api.container.indexation.TypeQuery;
import com.dalvaza.enovia.api.error.InvalidDataModelType;
import com.dalvaza.enovia.api.rest.common.json.EnoviaObjectResponse;
import com.dalvaza.enovia.api.rest.common.json.EnoviaObjectResponse.EnoviaObjectMetaResponse;
import com.dalvaza.enovia.api.rest.common.json.GetEnoviaObjectRequest;
import com.dalvaza.enovia.api.rest.common.json.GetEnoviaObjectResponse;
import com.dalvaza.papi.enovia.commons.ctx.api.AbortChecker;
import com.dalvaza.papi.enovia.commons.helpers.MapHelper;
import com.google.common.base.Function;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PaginatedGetEnoviaBusinessObjectsRemoteCommandResult extends PaginatedGetEnoviaObjectsRemoteCommandResult<BusinessObject, BusinessObjectType, BusinessObjectTypeQuery>
		implements Function<EnoviaObjectResponse, BusinessObject> {

	protected PaginatedGetEnoviaBusinessObjectsRemoteCommandResult(RestClient client, AbortChecker abortChecker, TypeQuery<BusinessObjectType> indexedObjectType,
			GetEnoviaObjectRequest initialRequest, EnoviaServerVersion enoviaServerVersion) {
		super(client, abortChecker, indexedObjectType, initialRequest, enoviaServerVersion);
	}

	@Override
	protected Iterator<BusinessObject> getResult(GetEnoviaObjectResponse currentResponse) {
		return Iterators.transform(currentResponse.getEnoviaObjects().iterator(), this);
	}

	@Override
	public BusinessObject apply(EnoviaObjectResponse input) throws InvalidDataModelType {
		// The type query passed to the constructor must be a BusinessObjectTypeQuery; any other
		// query makes this cast throw ClassCastException on the first element.
		final BusinessObjectTypeQuery typeQuery = (BusinessObjectTypeQuery) indexedObjectType;
		Map metas = Maps.newHashMap();
		for (EnoviaObjectMetaResponse meta : input.getMetas()) {
			// Every value is appended separately under the meta's name, so a meta with no values
			// adds nothing to the map; with verbose logging on, the full value list is logged once
			// per value.
			for (String value : meta.getValues()) {
				MapHelper.appendIterable(metas, meta.getName(), value);
				if (logger.isVerboseEnabled()) {
					logger.verbose("[BusinessObject({})] meta['{}']->'{}'", typeQuery.getName(), meta.getName(), meta.getValues());
				}
			}
		}
		List files = Lists.newArrayList(input.getFiles());

		// The source comes from the initial request rather than the response, and relationships
		// are always an empty set here.
		return new BusinessObject(input.getId(), input.getPhysicalId(),
				input.getLogicalId(), input.getMajorId(), input.getModified(), initialRequest.getSource(), input.getItemStamp(), metas, input.getPaths(),
				Collections.<Relationship> emptySet(), typeQuery, enoviaServerVersion, files, input.getError());
	}

}
