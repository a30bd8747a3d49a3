/*
 * Iterates over the results of a paginated remote command, loading pages lazily as the caller
 * consumes them. hasNext drives everything: it drains the current page's iterator, stops on the
 * last page or on an abort request, and otherwise asks the subclass for the first or next page
 * request and calls getResponse. Each accepted response updates the shared state: the reference
 * id, the current page and its iterator. next relies on hasNext having loaded a page, and close
 * uses the last stored reference id to ask the client to release the remote result.
 */
package com.dalvaza.enovia.api.rest.client;

import com.dalvaza.enovia.api.client.command.CommandResult;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.rest.common.json.ApiResponse;
import com.dalvaza.enovia.api.rest.common.json.PaginatedPayload;
import com.dalvaza.enovia.api.rest.common.json.Payload;
import com.dalvaza.papi.enovia.commons.ctx.api.AbortChecker;
import com.dalvaza.papi.enovia.commons.ctx.api.AbortCheckerUtils;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.google.common.base.Strings;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractPaginatedCommandResult <RSQ extends Payload, RSP extends PaginatedPayload, RES>
		implements CommandResult<RES> {
	private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(AbstractPaginatedCommandResult.class);

	protected final RestClient client;
	protected final AbortChecker abortChecker;	
	protected final RSQ initialRequest;

	/**
	 * Number of elements handed out by next; incremented only after a successful fetch.
	 */
	private int nextCount;	
	/**
	 * Remote identifier of the command result, taken from the latest response that carried a
	 * non-empty one; close needs it.
	 */
	private String payloadRefId;
	/**
	 * Latest page payload; stays null until the first page arrives, and drives the last-page
	 * check, getStatus and getCount.
	 */
	private RSP currentResponse;
	/**
	 * A null value means no page has been requested yet, which is how hasNext chooses between
	 * initialRequest and a next-page request.
	 */
	private Iterator<RES> currentIterator;	

	public AbstractPaginatedCommandResult(final RestClient client, final AbortChecker abortChecker,
			final RSQ initialRequest) {
		this.client = client;

		this.abortChecker = AbortCheckerUtils.orEmptyAbortChecker(abortChecker);		
		this.initialRequest = initialRequest;

		this.nextCount = 0;		
		this.payloadRefId = null;
		this.currentResponse = null;
		this.currentIterator = null;		
	}	

	@Override
	public boolean hasNext(final long timeout, final TimeUnit timeUnit) throws TimeoutException, InterruptedException {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	/**
	 * Subclass hooks: the remote call, building the next request from a page, an iterator over one
	 * page's results, and the name and kind shown in close's warning.
	 */
	protected abstract ApiResponse<RSP> getResponse(final RSQ requestPayload) throws Exception;
	protected abstract RSQ getNextPageRequest(final RSP responsePayload);
	protected abstract Iterator<RES> getResult(final RSP responsePayload);
	protected abstract String getTypeName();
	protected abstract ObjectType getKind();

	@Override
	public boolean hasNext() {
		// Loops because a fetched page may be empty yet not the last one; for example, an empty
		// page 1 with hasNextPage true leads straight to fetching page 2.
		for( ; ; ) {
			if( currentIterator != null && currentIterator.hasNext() ) {
				// results are available in the current page
				return true;
			}			
			// Checked after the iterator so the remaining items of the last page are still
			// returned before reporting the end.
			if( currentResponse != null && !currentResponse.hasNextPage() ) {
				// current page has no more results and is the last page
				return false;
			}
			// An abort request ends iteration as if the results were exhausted, before any further
			// remote request.
			if( abortChecker != null && abortChecker.isScanAborting() ) {
				return false;
			}

			ApiResponse<RSP> response;				
			try {
				if( currentIterator == null ) {
					// first call to the method
					response = getResponse(initialRequest);
				} else {
					// the current page is exhausted, fetch the next one
					response = getResponse(getNextPageRequest(currentResponse));
				}
			} catch (final Exception e) {
				// Wrapped because the Iterator contract of hasNext cannot throw checked
				// exceptions.
				throw new IllegalStateException(e);
			}

			if( StringUtils.isNotEmpty(response.getPayloadRefId()) ) {
				// Stored before the status check so that close can still release the remote result
				// when this response reports a failure.
				payloadRefId = response.getPayloadRefId();
				if( response.getStatus() != ApiResponse.ResponseStatus.success ) {
					throw new IllegalStateException(response.getErrorMessage() + "\n" + response.getRemoteStackTrace());
				} else {
					currentResponse = response.getPayload();
					currentIterator = getResult(currentResponse);
				}
			} else {						
				if( !Strings.isNullOrEmpty(response.getErrorMessage()) ) {
					throw new IllegalStateException("No payload ref id because of: '" + response.getErrorMessage() + "'");
				} else {
					throw new IllegalStateException("No payload ref id for unknown cause");
				}
			}
		}		
	}

	@Override
	public RES next() {
		if( !hasNext() ) {
			throw new NoSuchElementException();
		}
		// hasNext returned true, so currentIterator is non-null and has an element.
		final RES returnedValue = currentIterator.next();		
		nextCount++;
		return returnedValue;
	}

	public void close() throws Exception {		
		// When no response ever carried a reference id, there is nothing to release remotely, so
		// only a warning is logged.
		if (StringUtils.isEmpty(payloadRefId)) {
			logger.warn("When closing indexation of {} '{}', no command result identifier found. Will not have the other party close the command result", new Object[]{getKind(), getTypeName()});
		} else {			
			client.closePayloadCommandResult(payloadRefId, null);
		}
	}

	@Override
	public String getStatus() {
		// Reports "unknown" until the first page has been fetched.
		return currentResponse != null ? currentResponse.getStatus() : "unknown";
	}

	@Override
	public boolean isStored() {
		return true;
	}

	@Override
	public int getCount() {
		if( currentResponse == null ) {
			// -1 signals that no page has been loaded yet; after that the producer count comes
			// from the latest page.
			return -1;
		} else {
			return currentResponse.getProducerCount(); 
		}
	}
}
