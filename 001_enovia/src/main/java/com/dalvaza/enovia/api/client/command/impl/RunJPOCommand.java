/*
 * Immutable request to run a named JPO program with an ordered sequence of string arguments.
 */
package com.dalvaza.enovia.api.client.command.impl;

import com.dalvaza.enovia.api.client.command.Command;
import com.dalvaza.enovia.api.container.JpoRunResult;

public class RunJPOCommand implements Command<JpoRunResult> {

    private final String programName;

    private final Iterable<String> arguments;

    /**
     * Stores the arguments reference as given; RunJPOCommandBuilder passes in an ImmutableList
     * copy.
     */
    protected RunJPOCommand(String programName, Iterable<String> arguments) {
        this.programName = programName;
        this.arguments = arguments;
    }

    public String getProgramName() {
        return programName;
    }

    public Iterable<String> getArguments() {
        return arguments;
    }

    @Override
    public String getName() {
        return "RunJPO";
    }
}
