/*
 * Fetches a list of object ids in one command on the caller's session and returns each result as a
 * business object entry or a relationship entry. process first requires a session. It then runs
 * the fetch command built from the request and drains the command result iterator into response
 * objects. Failures while running and while browsing are logged and reported separately. The
 * remaining overrides bind the JSON body to FetchObjectRequest, accept POST only and require
 * authentication.
 */
package com.dalvaza.enovia.api.rest.server.impl;

import com.dalvaza.enovia.api.client.command.Command;
import com.dalvaza.enovia.api.container.FetchResult;
import com.dalvaza.enovia.api.container.impl.BusinessObject;
import com.dalvaza.enovia.api.container.impl.Relationship;
import com.dalvaza.enovia.api.rest.common.json.ApiResponse;
import com.dalvaza.enovia.api.rest.common.json.EnoviaObjectResponse;
import com.dalvaza.enovia.api.rest.common.json.FetchObjectRequest;
import com.dalvaza.enovia.api.rest.common.json.GetEnoviaObjectResponse;
import com.dalvaza.enovia.api.rest.server.ApiSession;
import com.dalvaza.enovia.api.rest.server.SessionCommandResult;
import com.dalvaza.enovia.api.rest.server.SessionManager;
import com.dalvaza.enovia.api.rest.server.json.JsonServlet;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import jakarta.servlet.annotation.WebServlet;

import java.util.Collection;

/**
 * Servlet to execute a simple fetch query on list of object ids.
 * @see FetchObjectRequest
 * @see GetEnoviaObjectResponse
 */
@WebServlet("/enovia-agent/fetchobjects")
public class FetchObjectServlet extends JsonServlet<FetchObjectRequest, GetEnoviaObjectResponse> {

    private static final long serialVersionUID = 1L;

    private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(FetchObjectServlet.class);

    @Override
    protected ApiResponse<GetEnoviaObjectResponse> process(FetchObjectRequest input, SessionManager sessionManager) {
        // Without a session no command can run, so the request is answered with an
        // authentication-required response before the input is used.
        if (!sessionManager.getSession().isPresent()) {
            return ApiResponse.authenticationRequired();
        }

        SessionCommandResult result;
        try {
            result = sessionManager.getSession().get().run((Command) input.toFetchObjectsCommand("Fetch"));
        } catch (final Exception e) {
            // The ids are joined with "', '" so that, inside the surrounding quotes, ids a and b
            // read as 'a', 'b' in both the log and the error message.
            logger.error("An error has occured while executing a fetch query on object ids '{}'", e, Joiner.on("', '").join(input.getIds()));
            return ApiResponse.error("An error has occured while executing a fetch query on object ids '" + Joiner.on("', '").join(input.getIds()) + "'", e);
        }

        // Capacity is sized from the request's fetched id count; the ArrayList still grows if the
        // iterator yields more results than that.
        Collection<EnoviaObjectResponse> responses = Lists.newArrayListWithCapacity(input.getNumberFetchedIds());

        GetEnoviaObjectResponse response;
        try {
            while (result.getCommandResult().hasNext()) {
                EnoviaObjectResponse respObject;
                FetchResult fetchResult = (FetchResult) result.getCommandResult().next();
                
                // The business object is checked first, so a result carrying both a business
                // object and a relationship is reported as a business object only.
                if (fetchResult.getBusinessObject() != null) {
                    BusinessObject businessObject = fetchResult.getBusinessObject();
                    respObject = new EnoviaObjectResponse(businessObject);
                }
                else if (fetchResult.getRelationship() != null) {
                    Relationship relationship = fetchResult.getRelationship();
                    respObject = new EnoviaObjectResponse(relationship);
                }
                else {
                    // A result with neither a business object nor a relationship aborts the whole
                    // request, and entries already collected are discarded.
                    return ApiResponse.error("No business object nor relationship returned in fetch result", "");
                }
                
                responses.add(respObject);
            }
            // The count passed to the response equals the number of collected entries.
            response = new GetEnoviaObjectResponse(null, responses, false, "100%", responses.size(), 0L);
        } catch (final Exception e) {
            // Exceptions thrown by hasNext, next or the response constructors land here, and this
            // message is kept distinct from the run failure above.
            logger.error("An error has occured while browsing a fetch query result on object ids '{}'", e, Joiner.on("', '").join(input.getIds()));
            return ApiResponse.error("An error has occured while browsing a fetch query result on object ids '" + Joiner.on("', '").join(input.getIds()) + "'", e);
        }

        return ApiResponse.ok(response);
    }

    @Override
    protected Class<?> getInputClassMapping() {
        return FetchObjectRequest.class;
    }

    @Override
    protected boolean isGet() {
        return false;
    }

    @Override
    protected boolean isPost() {
        // POST is the only method accepted, so the id list always arrives as a JSON body mapped to
        // FetchObjectRequest.
        return true;
    }

    @Override
    protected boolean isAuthenticationRequired() {
        return true;
    }
}
