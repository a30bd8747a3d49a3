/*
 * Request naming a program to run and the string arguments to pass to it.
 */
package com.dalvaza.enovia.api.rest.common.json;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

public class RunJPOCommandRequest implements Payload {

    private final String programName;
    private final List<String> arguments = Lists.newArrayList();

    public RunJPOCommandRequest(final String programName, final Iterable<String> arguments) {
        this.programName = programName;
        // The arguments are copied into the request's own list in the caller's order, and the
        // summary shows only the program name.
        Iterables.addAll(this.arguments, arguments);
    }

    public String getProgramName() {
        return programName;
    }

    public Iterable<String> getArguments() {
        return arguments;
    }


    @Override
    public String getShortDescription() {
        return "RunJPOCommandRequest{program: " + programName + "}";
    }
}
