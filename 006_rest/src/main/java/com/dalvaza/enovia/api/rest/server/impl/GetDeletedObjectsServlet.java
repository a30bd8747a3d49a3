/*
 * Lists the ids of deleted business objects and relationships, either all of them or those deleted
 * since given ENOVIA date strings. A request arrives as a JSON body or, through
 * parseRequestParameters, from the query parameters named by the constants. process turns the
 * request into a GetDeletedObjectsSinceCommandBuilder and parses the dates with the session data
 * model's parser. It then runs the built command and copies the two id lists of its first result
 * into the response. A date that cannot be parsed, or a failed run, ends the request with an error
 * response.
 */
package com.dalvaza.enovia.api.rest.server.impl;

import com.dalvaza.enovia.api.client.command.Command;
import com.dalvaza.enovia.api.client.command.impl.GetDeletedObjectsSinceCommandBuilder;
import com.dalvaza.enovia.api.container.DeletedObjects;
import com.dalvaza.enovia.api.rest.common.json.ApiResponse;
import com.dalvaza.enovia.api.rest.common.json.GetDeletedObjectsSinceRequest;
import com.dalvaza.enovia.api.rest.common.json.GetDeletedObjectsSinceResponse;
import com.dalvaza.enovia.api.rest.server.ApiSession;
import com.dalvaza.enovia.api.rest.server.SessionManager;
import com.dalvaza.enovia.api.rest.server.json.JsonServlet;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTimeFactory;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

import jakarta.servlet.annotation.WebServlet;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Servlet to get deleted business objects and relationships
 * 
 * @see GetDeletedObjectsSinceRequest
 * @see GetDeletedObjectsSinceResponse
 */
@WebServlet("/enovia-agent/getdeletedsince")
public class GetDeletedObjectsServlet extends JsonServlet<GetDeletedObjectsSinceRequest, GetDeletedObjectsSinceResponse> {

    private static final long serialVersionUID = 1L;

    private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(GetDeletedObjectsServlet.class);

    /**
     * Query parameter names read by parseRequestParameters; the two "all" flags count as set only
     * when their value is "true" in any letter case.
     */
    private static final String ALL_BUSINESSOBJECTS_REQUEST_PARAMETER = "allBus";
    private static final String ALL_RELATIONSHIP_REQUEST_PARAMETER = "allRel";
    private static final String TIMESTAMP_OFFSET = "offset";
    private static final String BUSINESSOBJECTS_SINCE_REQUEST_PARAMETER = "busSince";
    private static final String RELATIONSHIPS_SINCE_REQUEST_PARAMETER = "relSince";

    @Override
    protected ApiResponse<GetDeletedObjectsSinceResponse> process(GetDeletedObjectsSinceRequest input, SessionManager sessionManager) {
        ApiSession session = sessionManager.getSession().get();

        // The date parser comes from the session's data model, so since-dates are read with that
        // session's parser.
        final ENOVIADateTimeFactory enoviaDateTimeParser = session.getDataModel(0L).getENOVIADateTimeParser();

        GetDeletedObjectsSinceCommandBuilder commandBuilder = new GetDeletedObjectsSinceCommandBuilder();
        if (input.isAllBusinessObjects()) {
            commandBuilder.withAllBusinessObjectIds();
        }
        if (input.isAllRelationships()) {
            commandBuilder.withAllRelationshipIds();
        }

        // The offset is passed on every request, whether or not dates or "all" flags are set.
        commandBuilder.withTimestampOffset(input.getTimestampOffset());

        // A since-date is applied only when it is present and its "all" flag is off. With
        // allBus=true and busSince set, the date is ignored and all deleted business object ids
        // are requested.
        if (StringUtils.isNotEmpty(input.getBusinessObjectSinceDateString()) && !input.isAllBusinessObjects()) {
            try {
                commandBuilder.withSinceBusinessObjectDate(enoviaDateTimeParser.parseFromEnoviaString(input.getBusinessObjectSinceDateString()));
            }
            catch (Exception e) {
                logger.error("Cannot parse ENOVIA date time '{}'", e, input.getBusinessObjectSinceDateString());
                return ApiResponse.error("Cannot parse ENOVIA date time '" + input.getBusinessObjectSinceDateString() + "'", e);
            }
        }

        // The same rule is applied to relationships independently, so one kind can use "all" while
        // the other uses a date.
        if (StringUtils.isNotEmpty(input.getRelationshipSinceDateString()) && !input.isAllRelationships()) {
            try {
                commandBuilder.withSinceRelationshipDate(enoviaDateTimeParser.parseFromEnoviaString(input.getRelationshipSinceDateString()));
            }
            catch (Exception e) {
                logger.error("Cannot parse ENOVIA date time '{}'", e, input.getRelationshipSinceDateString());
                return ApiResponse.error("Cannot parse ENOVIA date time '" + input.getRelationshipSinceDateString() + "'", e);
            }
        }

        // The guard skips building the argument array for the verbose message when verbose logging
        // is off.
        if (logger.isVerboseEnabled()) {
            logger.verbose("Trying to get deleted business objects with allBus='{}', allRel='{}', busSince='{}', relSince='{}'", 
                           input.isAllBusinessObjects(), input.isAllRelationships(), input.getBusinessObjectSinceDateString(), input.getRelationshipSinceDateString());
        }

        DeletedObjects deletedObjects;
        try {
            // The command's first result is cast to the single DeletedObjects that holds both id
            // lists.
            deletedObjects = (DeletedObjects) session.run((Command) commandBuilder.build()).getCommandResult().next();
        }
        catch (final Exception e) {
            logger.error("Failed to execute command", e);
            return ApiResponse.error("Failed to execute command", e);
        }

        // Compile response
        GetDeletedObjectsSinceResponse response = new GetDeletedObjectsSinceResponse();
        // Ids are copied from the result's iterables into the response's own collections.
        Iterables.addAll(response.getBusinessObjectIds(), deletedObjects.getBusinessObjectIds());
        Iterables.addAll(response.getRelationshipIds(), deletedObjects.getRelationshipIds());

        return ApiResponse.ok(response);
    }

    @Override
    protected GetDeletedObjectsSinceRequest parseRequestParameters(Map<String, String> parameters) {
        String allBusinessObjects = parameters.get(ALL_BUSINESSOBJECTS_REQUEST_PARAMETER);
        String allRelationships = parameters.get(ALL_RELATIONSHIP_REQUEST_PARAMETER);
        String offsetStr = parameters.get(TIMESTAMP_OFFSET);
        String businessObjectSinceStr = parameters.get(BUSINESSOBJECTS_SINCE_REQUEST_PARAMETER);
        String relationshipsSinceStr = parameters.get(RELATIONSHIPS_SINCE_REQUEST_PARAMETER);

        // If no parameter, do not do anything
        if (allBusinessObjects == null && allRelationships == null && businessObjectSinceStr == null && relationshipsSinceStr == null) {
            return null;
        }

        // Parse offset or default it to 0
        int offset = 0;
        // For example, offset "abc" fails parseInt, is logged as a warning and stays 0. A value of
        // "-3" parses to -3, because no range check is applied.
        if (!Strings.isNullOrEmpty(offsetStr)) {
            try {
                offset = Integer.parseInt(offsetStr);
            }
            catch (NumberFormatException nfe) {
                logger.warn("Failed to parse offset number {}. Assume it will be 0", offsetStr);
            }
        }

        return new GetDeletedObjectsSinceRequest(businessObjectSinceStr,
                                                 relationshipsSinceStr,
                                                 offset,
                                                 "true".equalsIgnoreCase(allBusinessObjects),
                                                 "true".equalsIgnoreCase(allRelationships));
    }

    @Override
    protected Class<?> getInputClassMapping() {
        return GetDeletedObjectsSinceRequest.class;
    }

    @Override
    protected boolean isGet() {
        // Both GET and POST are accepted, so the request can come from query parameters or from a
        // JSON body.
        return true;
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
