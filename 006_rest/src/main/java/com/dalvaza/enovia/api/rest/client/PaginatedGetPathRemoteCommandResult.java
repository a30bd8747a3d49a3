/*
 * Pages through path results from the REST client and returns the PathContainer entries of each
 * page as they are. It supplies the request, next-page and result members declared by
 * AbstractPaginatedCommandResult and reports every result as kind PATH.
 */
package com.dalvaza.enovia.api.rest.client;

import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.impl.PathContainer;
import com.dalvaza.enovia.api.rest.common.json.ApiResponse;
import com.dalvaza.enovia.api.rest.common.json.GetPathRequest;
import com.dalvaza.enovia.api.rest.common.json.GetPathResponse;
import com.dalvaza.papi.enovia.commons.ctx.api.AbortChecker;

import java.util.Collections;
import java.util.Iterator;

public class PaginatedGetPathRemoteCommandResult extends AbstractPaginatedCommandResult<GetPathRequest, GetPathResponse, PathContainer> {

	public PaginatedGetPathRemoteCommandResult(RestClient client, AbortChecker abortChecker, GetPathRequest initialRequest) {
		super(client, abortChecker, initialRequest);
	}

	@Override
	protected ApiResponse<GetPathResponse> getResponse(GetPathRequest request) throws Exception {
		return client.getPathResponse(request);
	}

	@Override
	protected GetPathRequest getNextPageRequest(GetPathResponse response) {
		// Next-page requests reuse the initial request's name, where clause, source, identifier
		// and start time, and change only the page id.
		return new GetPathRequest(response.getNextPageId(), initialRequest.getName(), initialRequest.getWhereClause(), initialRequest.getSource(), initialRequest.getIdentifier(),
				initialRequest.startTime());
	}

	@Override
	protected Iterator<PathContainer> getResult(GetPathResponse response) {
		// A page without a paths list yields an empty iterator instead of failing.
		if (response.getPaths() == null) {
			return Collections.<PathContainer> emptySet().iterator();
		} else {
			return response.getPaths().iterator();
		}
	}

	@Override
	protected String getTypeName() {
		return initialRequest.getName();
	}

	@Override
	protected ObjectType getKind() {
		return ObjectType.PATH;
	}

	@Override
	public void cancel() throws Exception {
		close();
	}
}
