/*
 * Streams events from a remote event monitor page by page, fetching a page only when the current
 * one is used up. hasNext makes every network call: the first call sends the initial request, and
 * later calls build a next-page request from the last response. next relies on hasNext to have
 * positioned currentIterator. The payload ref id of the responses is kept because close and cancel
 * need it to release the result on the server; both fail with IllegalStateException if no page was
 * ever fetched.
 */
package com.dalvaza.enovia.api.rest.client;

import com.dalvaza.enovia.api.client.CloseableWithOption;
import com.dalvaza.enovia.api.client.command.CommandResult;
import com.dalvaza.enovia.api.client.eventmonitor.impl.EnoviaMonitorEvent;
import com.dalvaza.enovia.api.rest.common.json.ApiResponse;
import com.dalvaza.enovia.api.rest.common.json.GetEventsRequest;
import com.dalvaza.enovia.api.rest.common.json.GetEventsResponse;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;

public class PaginatedGetEnoviaEventsRemoteCommandResult implements CommandResult<EnoviaMonitorEvent>, CloseableWithOption {

	private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(RestClient.class);

	private final RestClient client;
	private final GetEventsRequest initialGetEventsRequest;
	/**
	 * Holds the payload ref id of the latest response that carried one, and stays null until the
	 * first hasNext call succeeds.
	 */
	private String payloadRefId = null;

	/**
	 * Stays null until the first fetch, so getStatus reports unknown and getCount reports -1
	 * before then.
	 */
	private GetEventsResponse currentResponse;
	private Iterator<EnoviaMonitorEvent> currentIterator;

	public PaginatedGetEnoviaEventsRemoteCommandResult(RestClient client, GetEventsRequest getEventsRequest) {
		super();
		this.client = client;
		this.initialGetEventsRequest = getEventsRequest;
		this.currentResponse = null;
		this.currentIterator = null;
	}

	@Override
	public boolean hasNext(long timeout, TimeUnit unit) throws TimeoutException, InterruptedException {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public boolean hasNext() {

		// First execution
		if (currentIterator == null) {
			ApiResponse<GetEventsResponse> apiResponse;
			try {
				apiResponse = client.getEventsResponse(initialGetEventsRequest);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			// The first response must carry a payload ref id, because without one the result could
			// never be closed; iteration stops with the remote error message when there is one.
			if (!StringUtils.isNotEmpty(apiResponse.getPayloadRefId())) {
				if (!Strings.isNullOrEmpty(apiResponse.getErrorMessage())) {
					throw new IllegalStateException("No payload ref id, event monitor will never be purged, because of error: '" + apiResponse.getErrorMessage() + "'");
				} else {
					throw new IllegalStateException("No payload ref id, event monitor will never be purged");
				}
			}
			payloadRefId = apiResponse.getPayloadRefId();
			currentResponse = apiResponse.getPayload();
			currentIterator = currentResponse.getEvents().iterator();
		}

		// Any more in currently fetched events ?
		if (currentIterator.hasNext()) {
			return true;
		}

		// Fetch some more ?
		if (!currentResponse.hasNextPage()) {
			return false;
		}

		// Yes, fetch next events, ignoring blank ones...
		Boolean nextEventFound;
		// Loops past empty pages. For example, a drained page announces more, the next page is
		// empty but still announces more, and the page after that holds one event: this takes two
		// requests and returns true.
		do {
			ApiResponse<GetEventsResponse> nextApiResponse;
			try {
				GetEventsRequest nextRequest = getNextPageRequest(currentResponse);
				nextApiResponse = client.getEventsResponse(nextRequest);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			// A later page may omit the ref id, in which case the one kept from an earlier page is
			// reused; it is an error only if no response so far has carried a ref id.
			if (StringUtils.isNotEmpty(nextApiResponse.getPayloadRefId())) {
				payloadRefId = nextApiResponse.getPayloadRefId();
			} else if (StringUtils.isEmpty(payloadRefId)) {
				// Never got a payloadRefId from any response
				if (!Strings.isNullOrEmpty(nextApiResponse.getErrorMessage())) {
					throw new IllegalStateException("No payload ref id, event monitor will never be purged, because of error: '" + nextApiResponse.getErrorMessage() + "'");
				} else {
					throw new IllegalStateException("No payload ref id, event monitor will never be purged");
				}
			} // else Old payloadRefId is still valid
			// A next page with a non-success status stops iteration with the remote message and
			// stack trace joined by a newline.
			if (nextApiResponse.getStatus() != ApiResponse.ResponseStatus.success) {
				throw new IllegalStateException(nextApiResponse.getErrorMessage() + "\n" + nextApiResponse.getRemoteStackTrace());
			}
			currentResponse = nextApiResponse.getPayload();
			currentIterator = currentResponse.getEvents().iterator();
			nextEventFound = currentIterator.hasNext();
			// Empty page while more pages are announced: keep fetching
			if (nextEventFound) {
				logger.info("Fetched {} events from event monitor '{}'", currentResponse.getEvents().size(), initialGetEventsRequest.getEventMonitorName());
			} else if (currentResponse.hasNextPage()) {
				logger.debug("GetEvents of {} at {} returned empty payload but tells to expect more to come", initialGetEventsRequest.getEventMonitorName(),
						currentResponse.getNextPageId());
			}
		} while (!nextEventFound && currentResponse.hasNextPage());

		// False here means every page fetched in the loop was empty and the last one announced no
		// further page.
		return nextEventFound;
	}

	private GetEventsRequest getNextPageRequest(GetEventsResponse response) {
		// Keeps the source, vault, monitor name and query container of the initial request and
		// only swaps in the next page id.
		return new GetEventsRequest(response.getNextPageId(), initialGetEventsRequest.getSource(), initialGetEventsRequest.getVault(), initialGetEventsRequest.getEventMonitorName(),
				initialGetEventsRequest.getQueryContainer());
	}

	@Override
	public EnoviaMonitorEvent next() {
		// hasNext fetches the next page when needed, so next works without a prior hasNext call
		// and throws NoSuchElementException once all pages are exhausted.
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return currentIterator.next();
	}

	@Override
	public void close(String command) throws Exception {
		Preconditions.checkState(!StringUtils.isEmpty(payloadRefId), "No command result id stored in rest client");
		client.closePayloadCommandResult(payloadRefId, command);
	}

	@Override
	public void close() throws Exception {
		// Closing without a command passes null to the client.
		close(null);
	}

	@Override
	public void cancel() throws Exception {
		Preconditions.checkState(!StringUtils.isEmpty(payloadRefId), "No command result id stored in rest client");
		client.cancelPayloadCommandResult(payloadRefId);
	}

	@Override
	public String getStatus() {
		return currentResponse != null ? currentResponse.getStatus() : "unknown";
	}

	@Override
	public int getCount() {
		if (currentResponse == null) {
			return -1;
		}
		return currentResponse.getProducerCount();
	}

	@Override
	public boolean isStored() {
		return true;
	}

}
