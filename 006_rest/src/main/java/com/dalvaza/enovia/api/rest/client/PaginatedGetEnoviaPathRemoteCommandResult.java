/*
 * Pages through path query results and wraps each returned object's single path in a PathImpl
 * bound to the PathQuery given to the constructor. getResult maps the page lazily with
 * Iterators.transform, calling apply for each element as it is consumed.
 */
package com.dalvaza.enovia.api.rest.client;

import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.Path;
import com.dalvaza.enovia.api.container.impl.PathContainer;
import com.dalvaza.enovia.api.container.impl.PathImpl;
import com.dalvaza.enovia.api.container.impl.PathType;
import com.dalvaza.enovia.api.container.indexation.PathQuery;
import com.dalvaza.enovia.api.container.indexation.TypeQuery;
import com.dalvaza.enovia.api.error.InvalidDataModelType;
import com.dalvaza.enovia.api.rest.common.json.EnoviaObjectResponse;
import com.dalvaza.enovia.api.rest.common.json.GetEnoviaObjectRequest;
import com.dalvaza.enovia.api.rest.common.json.GetEnoviaObjectResponse;
import com.dalvaza.papi.enovia.commons.ctx.api.AbortChecker;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;

import java.util.Iterator;

public class PaginatedGetEnoviaPathRemoteCommandResult extends PaginatedGetEnoviaObjectsRemoteCommandResult<Path, PathType, PathQuery>
		implements Function<EnoviaObjectResponse, Path> {

	protected PaginatedGetEnoviaPathRemoteCommandResult(RestClient client, AbortChecker abortChecker, TypeQuery<PathType> indexedObjectType,
			GetEnoviaObjectRequest initialRequest, EnoviaServerVersion enoviaServerVersion) {
		super(client, abortChecker, indexedObjectType, initialRequest, enoviaServerVersion);
	}

	@Override
	protected Iterator<Path> getResult(GetEnoviaObjectResponse currentResponse) {
		// Elements are converted only when pulled, so a conversion failure surfaces from next
		// rather than here.
		return Iterators.transform(currentResponse.getEnoviaObjects().iterator(), this);
	}

	@Override
	public Path apply(EnoviaObjectResponse input) throws InvalidDataModelType {
		// The type query must be a PathQuery, or this cast throws ClassCastException.
		final PathQuery typeQuery = (PathQuery) indexedObjectType;
		// Iterables.getOnlyElement needs exactly one path: an empty list throws
		// NoSuchElementException, and two or more paths throw IllegalArgumentException.
		PathContainer path = Iterables.getOnlyElement(input.getPaths());
		return new PathImpl(typeQuery, path);
	}
}
