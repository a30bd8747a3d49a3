/*
 * Handles POST requests to the checkout endpoint, where the JSON body is mapped to a file
 * container and process runs a checkout-result command for it on the caller's session. The first
 * command result is wrapped in a checkout response. An empty result or any thrown exception
 * becomes an error response instead.
 */
package com.dalvaza.enovia.api.rest.server.impl;

import com.dalvaza.enovia.api.client.command.CommandResult;
import com.dalvaza.enovia.api.client.command.impl.GetCheckoutResultCommand;
import com.dalvaza.enovia.api.client.command.impl.GetCheckoutResultCommandBuilder;
import com.dalvaza.enovia.api.container.CheckoutResult;
import com.dalvaza.enovia.api.rest.common.json.ApiResponse;
import com.dalvaza.enovia.api.rest.common.json.CheckoutResponse;
import com.dalvaza.enovia.api.rest.common.json.FileContainerResponse;
import com.dalvaza.enovia.api.rest.server.SessionManager;
import com.dalvaza.enovia.api.rest.server.json.JsonServlet;

import java.io.Serializable;

import jakarta.servlet.annotation.WebServlet;

@WebServlet(value= "/enovia-agent/checkout")
public class CheckoutServlet extends JsonServlet<FileContainerResponse, CheckoutResponse> {

    private static final long serialVersionUID = 1L;

    @Override
    protected ApiResponse<CheckoutResponse> process(FileContainerResponse fileContainer, SessionManager sessionManager) {
        // Checked here so the getSession().get() call below never runs on an empty Optional.
        if(!sessionManager.getSession().isPresent()) {
            return ApiResponse.authenticationRequired();
        }

        // The command is built before the try block, so a failure while building it is not turned
        // into the error response below.
        GetCheckoutResultCommand command = new GetCheckoutResultCommandBuilder()
            .withFileContainer(fileContainer)
            .build();
        try {
            CommandResult result = sessionManager.getSession().get().run(command).getCommandResult();
            // No result means the container's object id, name and format matched no file, and the
            // message includes all three values.
            if (!result.hasNext()) {
                return ApiResponse.error("On object with id '" + fileContainer.getObjectId() + "' there is no file named '"+ fileContainer.getName() +"' with format '"+ fileContainer.getFormat() +"'");
            }

            // Only the first result is used, and it is cast to CheckoutResult, so a result of
            // another type raises an exception that the catch below turns into an error.
            return ApiResponse.ok(new CheckoutResponse((CheckoutResult) result.next()));
        } catch (Exception e) {
            return ApiResponse.error("Failed to run checkout command", e);
        }
    }
    @Override
    protected Class<?> getInputClassMapping() {
        return FileContainerResponse.class;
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
