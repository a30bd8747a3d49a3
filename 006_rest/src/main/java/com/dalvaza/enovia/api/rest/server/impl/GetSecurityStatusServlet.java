/*
 * Serves POST requests that ask whether listed objects are viewable by the session user. process
 * turns each id holder into id or physical id entries on a command builder and adds the checkout
 * flag, vaults and page size. It then runs the command and copies every returned security status
 * into the response. Any failure while running or reading yields an error response, and statuses
 * gathered before the failure are dropped.
 */
package com.dalvaza.enovia.api.rest.server.impl;

import com.dalvaza.enovia.api.client.command.CommandResult;
import com.dalvaza.enovia.api.client.command.impl.GetSecurityStatusCommandBuilder;
import com.dalvaza.enovia.api.container.MatrixObjectSecurityStatus;
import com.dalvaza.enovia.api.rest.common.json.ApiResponse;
import com.dalvaza.enovia.api.rest.common.json.GetSecurityStatusRequest;
import com.dalvaza.enovia.api.rest.common.json.GetSecurityStatusResponse;
import com.dalvaza.enovia.api.rest.server.SessionManager;
import com.dalvaza.enovia.api.rest.server.json.JsonServlet;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.google.common.collect.Iterables;

import jakarta.servlet.annotation.WebServlet;

import org.apache.commons.lang3.StringUtils;

@WebServlet("/enovia-agent/getsecuritystatusservlet")
public class GetSecurityStatusServlet extends JsonServlet<GetSecurityStatusRequest, GetSecurityStatusResponse> {
    private static final long serialVersionUID = 1L;

    private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(GetSecurityStatusServlet.class);

    /**
     * Allows Rest API to test if a list of objects are viewable by the session user
     */
    @Override
    protected ApiResponse<GetSecurityStatusResponse> process(GetSecurityStatusRequest request, SessionManager sessionManager) {
        if (!sessionManager.getSession().isPresent()) {
            return ApiResponse.authenticationRequired();
        }
        // This is a builder, not a command: it is filled in below and built only when run.
        GetSecurityStatusCommandBuilder command = new GetSecurityStatusCommandBuilder();

        if (request.isVerifyCheckouts()) {
            command.withDoVerifyCheckout();
        } else {
            command.withDoNotVerifyCheckout();
        }

        // A holder with both ids set is added twice, once by id and once by physical id, and a
        // holder with neither adds nothing, so the status count can differ from the holder count.
        for (GetSecurityStatusRequest.IdHolder holder : request.getIdHolders()) {
            if (StringUtils.isNotEmpty(holder.getId())) {
                command.withId(holder.getObjectType(), holder.getId());
            }
            if (StringUtils.isNotEmpty(holder.getPhysicalId())) {
                command.withPhysicalId(holder.getObjectType(), holder.getPhysicalId());
            }
        }

        // Vaults and page size are passed on without checks; the command decides how to treat
        // them.
        command.withVaults(request.getVaults());
        command.withPageSize(request.getPageSize());

        GetSecurityStatusResponse response = new GetSecurityStatusResponse();

        int nbStatusFound = 0;
        try {
            // Session presence was checked at the top, so get() returns a value here.
            CommandResult commandResult = sessionManager.getSession().get().run(command.build()).getCommandResult();
            while (commandResult.hasNext()) {
                MatrixObjectSecurityStatus status = (MatrixObjectSecurityStatus)commandResult.next();
                // The guard skips building the verbose message arguments when verbose logging is
                // off.
                if (logger.isVerboseEnabled()) {
                    logger.verbose("Adding a new security status id='{}', physicalId='{}' status={}",
                            status.getId(), status.getPhysicalId(), status.isViewable());
                }
                response.getStatuses().add(status);
                nbStatusFound++;
            }
        } catch (Exception e) {
            return ApiResponse.error("Failed to get security status", e);
        }

        if (logger.isVerboseEnabled()) {
            // The two counts logged here can differ, for the reasons given at the holder loop.
            logger.verbose("Returning {} statuses for {} input request status", nbStatusFound, Iterables.size(request.getIdHolders()));
        }

        return ApiResponse.ok(response);
    }

    @Override
    protected Class<?> getInputClassMapping() {
        return GetSecurityStatusRequest.class;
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
