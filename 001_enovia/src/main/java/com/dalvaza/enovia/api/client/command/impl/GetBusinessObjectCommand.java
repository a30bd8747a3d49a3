/*
 * Carries a BusinessObjectTypeQuery, an ordering, a source, an abort checker and a start time for
 * a request that yields BusinessObject results. The start time is exposed through HasTimestamp's
 * startTime. The constructor validates none of the values, so problems surface only when they are
 * used.
 */
package com.dalvaza.enovia.api.client.command.impl;

import com.dalvaza.enovia.api.client.command.Command;
import com.dalvaza.enovia.api.container.impl.BusinessObject;
import com.dalvaza.enovia.api.container.indexation.BusinessObjectTypeQuery;
import com.dalvaza.papi.enovia.commons.ctx.HasTimestamp;
import com.dalvaza.papi.enovia.commons.ctx.api.AbortChecker;
import com.dalvaza.papi.enovia.commons.ctx.api.AbortCheckerUtils;

/**
 * The Command class implementing the API getBusinessObject
 */
public class GetBusinessObjectCommand implements Command<BusinessObject>, HasTimestamp {

	private final BusinessObjectTypeQuery query;
	private final String orderBy;
	private final String source;
	/**
	 * Supplied by the caller, not read from a clock here, so its unit and origin are whatever the
	 * caller used.
	 */
	private final long startTime;
	private final AbortChecker abortChecker;

	public GetBusinessObjectCommand(BusinessObjectTypeQuery query, String orderBy, String source, AbortChecker abortChecker, long startTime) {
		super();
		this.query = query;
		this.orderBy = orderBy;
		this.source = source;
		// The argument passes through AbortCheckerUtils.orEmptyAbortChecker before storage, so
		// getAbortChecker returns that processed value, not necessarily the argument.
		this.abortChecker = AbortCheckerUtils.orEmptyAbortChecker(abortChecker);
		this.startTime = startTime;
	}

	public BusinessObjectTypeQuery getQuery() {
		return query;
	}

	public String getSource() {
		return source;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public AbortChecker getAbortChecker() {
		return abortChecker;
	}

	@Override
	public long startTime() {
		return startTime;
	}

	@Override
	public String getName() {
		// Reads query.getName(), so a null query fails here rather than at construction. For
		// example, query name "q" and source "s" give "GetBusinessObject (q)-s".
		return "GetBusinessObject (" + query.getName() + ")-" + source;
	}
}
