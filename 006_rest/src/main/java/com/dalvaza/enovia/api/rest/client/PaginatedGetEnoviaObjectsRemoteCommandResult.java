/*
 * Shared base for paging through object queries on the REST client, parameterised by result
 * object, type and type query. It fills in the request, next-page and naming members declared by
 * AbstractPaginatedCommandResult. getResult is left to subclasses, which map each response element
 * to a concrete object. The type query and server version are kept in protected fields that
 * subclasses read when building their results.
 */
package com.dalvaza.enovia.api.rest.client;

import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.MatrixObject;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.Type;
import com.dalvaza.enovia.api.container.indexation.TypeQuery;
import com.dalvaza.enovia.api.rest.common.json.ApiResponse;
import com.dalvaza.enovia.api.rest.common.json.GetEnoviaObjectRequest;
import com.dalvaza.enovia.api.rest.common.json.GetEnoviaObjectResponse;
import com.dalvaza.papi.enovia.commons.ctx.api.AbortChecker;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;

import java.util.Iterator;

public abstract class PaginatedGetEnoviaObjectsRemoteCommandResult<R extends MatrixObject<T,I>, T extends Type, I extends TypeQuery<T>>
		extends
		AbstractPaginatedCommandResult<GetEnoviaObjectRequest, GetEnoviaObjectResponse, R> {

	protected static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(PaginatedGetEnoviaObjectsRemoteCommandResult.class);

	protected final EnoviaServerVersion enoviaServerVersion;
	protected final TypeQuery<T> indexedObjectType;

	protected PaginatedGetEnoviaObjectsRemoteCommandResult(
			RestClient client , AbortChecker abortChecker,
			TypeQuery<T> indexedObjectType,
			GetEnoviaObjectRequest initialRequest,
			EnoviaServerVersion enoviaServerVersion) {
		super(client, abortChecker, initialRequest);
		this.indexedObjectType = indexedObjectType;
		this.enoviaServerVersion = enoviaServerVersion;
	}

	@Override
	protected ApiResponse<GetEnoviaObjectResponse> getResponse(
			GetEnoviaObjectRequest request) throws Exception {
		return client.getEnoviaObjectResponse(request);
	}

	@Override
	protected GetEnoviaObjectRequest getNextPageRequest(
			GetEnoviaObjectResponse response) {
		// Each next page repeats the initial request's query settings unchanged and takes only the
		// page id and start time from the previous response, so paging does not change what is
		// queried.
		return new GetEnoviaObjectRequest(initialRequest.getObjectType(),
				initialRequest.getQueriedTypeId(),
				initialRequest.getFileIndexationMode(),
				initialRequest.getFileFilter(),
				initialRequest.getWhereClause(),
				initialRequest.getTimestamp(),
				initialRequest.getOrderBy(),
				initialRequest.isPreserveEmptyValues(),
				initialRequest.isIndexAllAttributes(),
				initialRequest.getSource(),
				initialRequest.isGetChildrenTypes(),
				initialRequest.getIdentifier(),
				initialRequest.getSelectables(),
				initialRequest.getPrograms(),
				initialRequest.getPathSubQueries(),
				initialRequest.getLinkSubQueries(),
				response.getNextPageId(),
				response.startTime());
	}

	@Override
	protected abstract Iterator<R> getResult(
			GetEnoviaObjectResponse currentResponse);

	@Override
	protected String getTypeName() {
		// The type name comes from the type query, not from the request.
		return indexedObjectType.getName();
	}

	@Override
	protected ObjectType getKind() {
		return initialRequest.getObjectType();
	}
	@Override
	public void cancel() throws Exception {
		// Cancelling does the same as closing in this class.
		close();
	}



}
