/*
 * Streams events from an ENOVIA event monitor in pages across several HTTP requests. The first
 * request runs a GetEventsCommand and the session keeps its result. Later requests pass the
 * returned page id to resume that same result through getExistingCommandResult. Each call collects
 * up to pageSize events within a shared wait window, and the response carries a page id only when
 * more events may follow. A browse failure cancels the underlying result.
 */
package com.dalvaza.enovia.api.rest.server.impl;

import com.dalvaza.enovia.api.client.command.Command;
import com.dalvaza.enovia.api.client.command.impl.GetEventsCommand;
import com.dalvaza.enovia.api.client.command.impl.GetEventsCommandBuilder;
import com.dalvaza.enovia.api.client.eventmonitor.impl.EnoviaMonitorEvent;
import com.dalvaza.enovia.api.client.impl.DMPClientFactory;
import com.dalvaza.enovia.api.container.helper.ClosingHelper;
import com.dalvaza.enovia.api.rest.common.json.ApiResponse;
import com.dalvaza.enovia.api.rest.common.json.GetEventsRequest;
import com.dalvaza.enovia.api.rest.common.json.GetEventsResponse;
import com.dalvaza.enovia.api.rest.server.ApiSession;
import com.dalvaza.enovia.api.rest.server.SessionCommandResult;
import com.dalvaza.enovia.api.rest.server.SessionManager;
import com.dalvaza.enovia.api.rest.server.json.ResourceToCleanJsonServlet;
import com.dalvaza.papi.enovia.commons.ConnectorsEnvironment;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;

@WebServlet("/enovia-agent/getevents")
public class GetEnoviaEventsServlet extends ResourceToCleanJsonServlet<GetEventsRequest, GetEventsResponse> {
    private static final long serialVersionUID = 1L;

    private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(GetEnoviaEventsServlet.class);

    /**
     * This is the default page size, replaced in init by the client factory's configured event
     * iterator page size when that configuration loads.
     */
    private int pageSize = 500;
    
    @Override
    public void init(ServletConfig config) throws ServletException {
        // super.init runs first, so the base servlet is configured even if reading the page size
        // fails; in that case 500 is kept.
        super.init(config);
        try {
            pageSize = DMPClientFactory.getDmpClientFactoryConfig().getEventIteratorPageSize();
        } catch (final Exception e) {
            logger.error("Failed to load ClientFactory, event page size default to " + pageSize, e);
        }
    }
    

    @Override
    protected ApiResponse<GetEventsResponse> process(GetEventsRequest input, SessionManager sessionManager) {

        if (!sessionManager.getSession().isPresent()) {
            return ApiResponse.authenticationRequired();
        }

        ApiSession session = sessionManager.getSession().get();

        SessionCommandResult result = null;
        // When there is no page id, or the session returns null for the given id, result stays
        // null and a new command is started below.
        if (StringUtils.isNotEmpty(input.getPageId())) {
            try {
                result = session.getExistingCommandResult(input.getPageId());
            }
            catch (final Exception e) {
                return ApiResponse.error("Failed to get command result in session", e);
            }
        }

        // Could not find existing command result
        if (result == null) {
            GetEventsCommand command = new GetEventsCommandBuilder().withEventMonitorName(input.getEventMonitorName())
                                          .withSource(input.getSource())
                                          .withVault(input.getVault())
                                          .withQueryContainer(input.getQueryContainer())
                                          .build();
            try {
                result = session.run((Command) command);
            }
            catch (final Exception e) {
                return ApiResponse.error("Failed to run command", e);
            }
        }

        List<EnoviaMonitorEvent> events = Lists.newArrayListWithCapacity(pageSize);
        // Browse page result either while before timeout or before to reach user page size
        boolean hasNext;
        try {
            // The wait window is read in seconds from an environment property, defaults to 30, and
            // is clamped at zero so a negative setting cannot give a negative window.
            long waitFor = Math.max(0, ConnectorsEnvironment.getInstance().getEnvironmentProperty("agent.http.producer.consumer.event.wait_duration", 30));
            final Stopwatch watch = Stopwatch.createStarted();
            // The loop stops at pageSize events. When it stops there, hasNext is still true from
            // the last check, so a page id is returned even if no further event exists.
            do {
                // Each hasNext waits only for what remains of the window. With 30 s and 12,000 ms
                // already elapsed, it waits at most 18,000 ms, so the whole page shares one
                // deadline.
                hasNext = result.getCommandResult().hasNext(TimeUnit.SECONDS.toMillis(waitFor) - watch.elapsed(TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS);
                if (!hasNext) {
                    break;
                }
                events.add((EnoviaMonitorEvent) result.getCommandResult().next());
            } while (events.size() < pageSize);
        }
        catch (TimeoutException e) {
            // Timed out waiting: more events may still come
            hasNext = true;
        }
        catch (final Exception e) {
            try {
                // Any browse failure other than a timeout cancels the result. An error during
                // cancel is only logged and does not replace the error response.
                ClosingHelper.cancel(result.getCommandResult());
            }
            catch (final Throwable t) {
                logger.error("Failed to cancel command result", t);
            }

            return ApiResponse.error("Failed to browse page result", e);
        }

        // A page id is returned only while hasNext is true, so a null page id tells the client the
        // stream is exhausted.
        String pageId = hasNext ? result.getId() : null;

        // result.getId() goes into the response body and is also passed to ok alongside pageId,
        // together with the result's status and count.
        return ApiResponse.ok(new GetEventsResponse(result.getId(), hasNext, result.getCommandResult().getStatus(), result.getCommandResult().getCount(), events), pageId, result.getId());
    }

    @Override
    protected Class<?> getInputClassMapping() {
        return GetEventsRequest.class;
    }

    @Override
    protected boolean isGet() {
        return false;
    }

    @Override
    protected boolean isPost() {
        return true;
    }

    @Override
    protected boolean isAuthenticationRequired() {
        return true;
    }

}
