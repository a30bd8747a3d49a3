/*
 * Serves POST requests that look up a named path type in the session's data model, run a path
 * query over it and return one page of matching paths. init sets the page size and time limit once
 * per servlet instance from the client factory config and environment properties. process then
 * reads results until the page is full, the results run out or the time limit passes. When more
 * results may remain, the command result's id is returned as a continuation id so a later request
 * can resume it; on a read failure the result is cancelled instead.
 */
package com.dalvaza.enovia.api.rest.server.impl;

import com.dalvaza.enovia.api.client.command.impl.GetPathCommand;
import com.dalvaza.enovia.api.client.impl.DMPClientFactory;
import com.dalvaza.enovia.api.container.DataModel;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.Path;
import com.dalvaza.enovia.api.container.helper.ClosingHelper;
import com.dalvaza.enovia.api.container.impl.PathContainer;
import com.dalvaza.enovia.api.container.impl.PathType;
import com.dalvaza.enovia.api.container.indexation.CVGraphManager;
import com.dalvaza.enovia.api.container.indexation.PathQuery;
import com.dalvaza.enovia.api.container.indexation.impl.DefaultCVGraphManager;
import com.dalvaza.enovia.api.container.indexation.impl.PathQueryImpl;
import com.dalvaza.enovia.api.rest.common.json.ApiResponse;
import com.dalvaza.enovia.api.rest.common.json.GetPathRequest;
import com.dalvaza.enovia.api.rest.common.json.GetPathResponse;
import com.dalvaza.enovia.api.rest.server.ApiSession;
import com.dalvaza.enovia.api.rest.server.SessionCommandResult;
import com.dalvaza.enovia.api.rest.server.SessionManager;
import com.dalvaza.enovia.api.rest.server.json.ResourceToCleanJsonServlet;
import com.dalvaza.papi.enovia.commons.ConnectorsEnvironment;
import com.dalvaza.papi.enovia.commons.ctx.HasNameUtils;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@WebServlet("/enovia-agent/semanticrelationship")
public class GetPathServlet extends ResourceToCleanJsonServlet<GetPathRequest, GetPathResponse> {

    private static final long serialVersionUID = 1L;

    private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(GetPathServlet.class);

    /**
     * Fallback page size, used when the client factory config cannot be read and no positive
     * environment override is set.
     */
    private static final int ENOVIA_PATHS_QUERY_ITERATOR_DEFAULT_PAGE_SIZE = 1000;
    /**
     * A page ends after the client factory's iterator page size in entries (1000 if that config
     * cannot be read) or after 60 seconds, whichever comes first, unless the environment sets
     * other values.
     */
    private static final int ENOVIA_PATHS_QUERY_ITERATOR_RESPONSE_MAX_LINGER_SECOND = 60;

    /**
     * Written in init and read in process; it starts at the default so a failed config read still
     * leaves a usable value.
     */
    private int pageSize = ENOVIA_PATHS_QUERY_ITERATOR_DEFAULT_PAGE_SIZE;
    private int responseMaxLingerSecond;

    public GetPathServlet() {
        super();
    }

    @Override
    public void init(final ServletConfig config) throws ServletException {
        super.init(config);

        try {
            // A config failure is only logged, and init goes on with the default page size.
            this.pageSize = DMPClientFactory.getDmpClientFactoryConfig().getIteratorPageSize();
        } catch (Exception exception) {
            logger.error("Failed to load ClientFactory", exception);
        }

        // The environment property wins over the config value, which serves as its default; zero
        // or negative results revert to the default, so a configured 0 becomes 1000.
        this.pageSize = ConnectorsEnvironment.getInstance().getEnvironmentProperty("enovia.query.paths_page_size", this.pageSize);
        if (this.pageSize <= 0) {
            this.pageSize = ENOVIA_PATHS_QUERY_ITERATOR_DEFAULT_PAGE_SIZE;
        }

        // The same override rule holds for the time limit: a missing property gives 60 and a
        // non-positive one is reset to 60.
        this.responseMaxLingerSecond = ConnectorsEnvironment.getInstance().getEnvironmentProperty("enovia.query.paths_max_linger_second", ENOVIA_PATHS_QUERY_ITERATOR_RESPONSE_MAX_LINGER_SECOND);
        if (this.responseMaxLingerSecond <= 0) {
            this.responseMaxLingerSecond = ENOVIA_PATHS_QUERY_ITERATOR_RESPONSE_MAX_LINGER_SECOND;
        }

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


    @Override
    protected ApiResponse<GetPathResponse> process(GetPathRequest request, SessionManager sessionManager) {
        if (!sessionManager.getSession().isPresent()) {
            return ApiResponse.authenticationRequired();
        }

        ApiSession session = sessionManager.getSession().get();
        EnoviaServerVersion version = session.getServerVersion();

        CVGraphManager cvGraphManager = DefaultCVGraphManager.defaultAvailableConfig();
        // The graph manager is scoped to this request's server version, source, vault and tenant
        // before the query is built with it.
        cvGraphManager.setContext(version, request.getSource(), session.getSessionInfos().getVault(), session.getSessionInfos().getTenant());

        PathQuery pathQuery;
        try {
            // Path types are resolved from the data model as of the request's start time.
            pathQuery = getIndexedPathType(version, session.getDataModel(request.startTime()), cvGraphManager, request);
        } catch (Exception e) {
            logger.error("An error has occured while loading Indexed Path Types on query '{}'", e, request.getName());
            return ApiResponse.error("An error has occured while loading Indexed Path Types on query '" + request.getName() + "'", e);
        }

        // The where clause is taken from the built query, not straight from the request, together
        // with the graph manager's standard id field name.
        GetPathCommand command = new GetPathCommand(pathQuery, request.getSource(), null, pathQuery.getWhereClause(), cvGraphManager.getStandardIdFieldName(), request.startTime());

        SessionCommandResult result;
        try {
            result = session.run(command);
        } catch (Exception ex) {
            return ApiResponse.error("Failed to run command", ex);
        }

        boolean hasMore = false;
        // Sized for a full page, since the loop stops once pageSize entries are held.
        List<PathContainer> entries = Lists.newArrayListWithExpectedSize(pageSize);

        try {
            Stopwatch sw = Stopwatch.createStarted();

            while (true) {
                // Fetch either pageSize results or what can be fetched within responseMaxLingerSecond
                hasMore = result.getCommandResult().hasNext(TimeUnit.SECONDS.toMillis(responseMaxLingerSecond) - sw.elapsed(TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS);
                if (!hasMore) {
                    break;
                }

                Path path = (Path) result.getCommandResult().next();
                entries.add(new PathContainer(path));
                // A full page ends the loop with hasMore still true, so with a page size of 1000
                // the client is told to continue even if the thousandth entry was the last.
                if (entries.size() >= pageSize) {
                    break;
                }
            }
        } catch (TimeoutException tex) {
            // A timeout means the budget ran out, not that results ended, so the page is returned
            // as partial with more expected.
            hasMore = true;
        } catch (Exception ex) {
            // Cancel and remove pagination session
            try {
                // Cancelling keeps the failed result from being resumed later; a cancel failure is
                // only logged, so the read error is still the one reported.
                ClosingHelper.cancel(result.getCommandResult());
            } catch (Exception ex2) {
                logger.error("Failed to cancel command result", ex2);
            }
            return ApiResponse.error("Failed to browse page result", ex);
        }

        // If we have more just return the session id
        String continuationId = hasMore ? result.getId() : null;


        // Status and count are read from the command result after paging, so they reflect its
        // state once this page has been taken.
        return ApiResponse.ok(
                new GetPathResponse(result.getId(), hasMore, result.getCommandResult().getStatus(), result.getCommandResult().getCount(), entries), continuationId, result.getId());

    }

    private PathQuery getIndexedPathType(EnoviaServerVersion version, DataModel dataModel, CVGraphManager<?> cvGraphManager, GetPathRequest request) throws Exception {
        // Iterables.find throws NoSuchElementException when no path type carries the requested
        // name, which process turns into an error response.
        PathType pathType = Iterables.find(dataModel.getPathTypes(), HasNameUtils.isNamePredicate(request.getName()));

        // Only the path type, where clause and identifier come from the request; the three set
        // arguments are empty and the boolean is false.
        return new PathQueryImpl(pathType, Collections.emptySet(), Collections.emptySet(), request.getWhereClause(), Collections.emptySet(),
                cvGraphManager,
                dataModel.getENOVIADateTimeParser(),
                false, request.getIdentifier());
    }

    @Override
    protected Class<?> getInputClassMapping() {
        return GetPathRequest.class;
    }

}
