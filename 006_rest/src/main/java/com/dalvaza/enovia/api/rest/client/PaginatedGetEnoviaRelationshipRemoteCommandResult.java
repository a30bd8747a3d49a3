/*
 * Pages through relationship query results, turning each returned object into a Relationship.
 * getResult wraps the page with Iterators.transform, so apply runs for each element as it is
 * consumed. apply collects the metas into a map and passes on the type query and server version
 * kept by the base class.
 */
package com.dalvaza.enovia.api.rest.client;

import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.impl.Relationship;
import com.dalvaza.enovia.api.container.impl.RelationshipType;
import com.dalvaza.enovia.api.container.indexation.RelationshipTypeQuery;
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
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

public class PaginatedGetEnoviaRelationshipRemoteCommandResult extends PaginatedGetEnoviaObjectsRemoteCommandResult<Relationship, RelationshipType, RelationshipTypeQuery>
		implements Function<EnoviaObjectResponse, Relationship> {

	protected PaginatedGetEnoviaRelationshipRemoteCommandResult(RestClient client, AbortChecker abortChecker, TypeQuery<RelationshipType> indexedObjectType,
			GetEnoviaObjectRequest initialRequest, EnoviaServerVersion enoviaServerVersion) {
		super(client, abortChecker, indexedObjectType, initialRequest, enoviaServerVersion);
	}

	@Override
	protected Iterator<Relationship> getResult(GetEnoviaObjectResponse currentResponse) {
		return Iterators.transform(currentResponse.getEnoviaObjects().iterator(), this);
	}

	@Override
	public Relationship apply(EnoviaObjectResponse input) throws InvalidDataModelType {
		// The constructor's TypeQuery must be a RelationshipTypeQuery; any other query throws
		// ClassCastException here.
		final RelationshipTypeQuery typeQuery = (RelationshipTypeQuery) indexedObjectType;
		Map metas = Maps.newHashMap();
		for (EnoviaObjectMetaResponse meta : input.getMetas()) {
			// Each value is appended on its own under the meta name, and with verbose logging on,
			// the full value list is logged once per value.
			for (String value : meta.getValues()) {
				MapHelper.appendIterable(metas, meta.getName(), value);
				if (logger.isVerboseEnabled()) {
					logger.verbose("[Relationship({})] meta['{}']->'{}'", typeQuery.getName(), meta.getName(), meta.getValues());
				}
			}
		}
		// The source is taken from the initial request. Nested relationships are always an empty
		// list, and unlike business objects, no file list is passed.
		return new Relationship(input.getId(), input.getPhysicalId(),
				input.getLogicalId(), input.getMajorId(), input.getModified(), initialRequest.getSource(), input.getItemStamp(), metas, input.getPaths(),
				Collections.<Relationship> emptyList(), (RelationshipTypeQuery) indexedObjectType, enoviaServerVersion, input.getError());
	}

}
