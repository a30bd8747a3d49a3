/*
 * Runs a named JPO program with string arguments on the caller's session and returns its result.
 * The request comes from the JSON body or from the programName and programArguments parameters.
 * process builds the command with RunJPOCommandBuilder and runs it on the session. Running the
 * command and reading its first result sit in separate try blocks, so the error message shows
 * whether the run itself or the call to next() failed.
 */
package com.dalvaza.enovia.api.rest.server.impl;

import com.dalvaza.enovia.api.client.command.CommandResult;
import com.dalvaza.enovia.api.client.command.impl.RunJPOCommandBuilder;
import com.dalvaza.enovia.api.container.JpoRunResult;
import com.dalvaza.enovia.api.rest.common.json.ApiResponse;
import com.dalvaza.enovia.api.rest.common.json.RunJPOCommandRequest;
import com.dalvaza.enovia.api.rest.common.json.RunJPOCommandResponse;
import com.dalvaza.enovia.api.rest.server.SessionManager;
import com.dalvaza.enovia.api.rest.server.json.JsonServlet;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class RunJPOServlet extends JsonServlet<RunJPOCommandRequest, RunJPOCommandResponse> {
    private static final long serialVersionUID = 1L;
    private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(RunJPOServlet.class);

    /*
     * Request parameter names
     */
    private static final String PROGRAM_NAME_REQUEST_PARAMETER = "programName";
    private static final String PROGRAM_ARGUMENTS_REQUEST_PARAMETER = "programArguments";

    @Override
    protected ApiResponse<RunJPOCommandResponse> process(RunJPOCommandRequest jsonRequest,
            SessionManager sessionManager) {
        // A missing session is answered before any command is built.
        if (!sessionManager.getSession().isPresent()) {
            return ApiResponse.authenticationRequired();
        }
        final CommandResult result;
        try {
            // Any exception while building or running the command goes to the first catch. Only
            // the CommandResult is kept from the session's result.
            result = sessionManager.getSession().get().run(
                    new RunJPOCommandBuilder().withProgramName(jsonRequest.getProgramName()).withArguments(jsonRequest.getArguments()).build()).
                    getCommandResult();
        } catch (Exception e) {
            // Arguments are joined into a quoted list for messages. For example, [a, b] prints as
            // 'a', 'b' inside the outer quotes.
            logger.error("An error has occured while running JPO '{}' with arguments '{}'", e, jsonRequest.getProgramName(), Joiner.on("', '").join(jsonRequest.getArguments()));
            return ApiResponse.error("An error has occured while running JPO '" + jsonRequest.getProgramName() + "' with arguments '"  + Joiner.on("', '").join(jsonRequest.getArguments()) + "'", e);
        }
        try {
            // Only the first result is used, and it is cast to JpoRunResult. An empty result is
            // reported as an error, not as an empty success.
            if (result.hasNext()) {
                return ApiResponse.ok(new RunJPOCommandResponse(((JpoRunResult) result.next()).getResult()));
            } else {
                return ApiResponse.error("No command result produced for JPO '" + jsonRequest.getProgramName() + "' with arguments '"  + Joiner.on("', '").join(jsonRequest.getArguments()) + "'");
            }
        } catch (Exception e) {
            logger.error("An error has occured while running JPO '{}' with arguments '{}' (call on next())", e, jsonRequest.getProgramName(), Joiner.on("', '").join(jsonRequest.getArguments()));
            return ApiResponse.error("An error has occured while running JPO '" + jsonRequest.getProgramName() + "' with arguments '"  + Joiner.on("', '").join(jsonRequest.getArguments()) + "' (call on next())", e);
        }
    }

    @Override
    protected RunJPOCommandRequest parseRequestParameters(Map<String, String> requestParameters) {
        // programName is required. Without it null is returned, and programArguments alone has no
        // effect.
        if (!requestParameters.containsKey(PROGRAM_NAME_REQUEST_PARAMETER)) {
            return null;
        }
        final String programName = requestParameters.get(PROGRAM_NAME_REQUEST_PARAMETER);
        final List<String> arguments = Lists.newArrayList();
        if (requestParameters.containsKey(PROGRAM_ARGUMENTS_REQUEST_PARAMETER)) {
            // Arguments are separated by colons, and StringUtils.split drops empty tokens. For
            // example, a::b gives [a, b], and a lone colon gives no arguments.
            final String[] argumentsArray = StringUtils.split(requestParameters.get(PROGRAM_ARGUMENTS_REQUEST_PARAMETER), ":");
            for (String argument : argumentsArray) {
                arguments.add(argument);
            }
        }
        return new RunJPOCommandRequest(programName, arguments);
    }

    @Override
    protected Class<?> getInputClassMapping() {
        return RunJPOCommandRequest.class;
    }

    @Override
    protected boolean isGet() {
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
