/*
 * Fluent builder for RunJPOCommand: it adds arguments in call order, requires a program name, and
 * freezes the arguments into an ImmutableList when it builds.
 */
package com.dalvaza.enovia.api.client.command.impl;

import com.dalvaza.enovia.api.client.command.CommandBuilder;
import com.dalvaza.enovia.api.container.JpoRunResult;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents a command that will run a JPO
 */

public class RunJPOCommandBuilder implements CommandBuilder<JpoRunResult, RunJPOCommandBuilder, RunJPOCommand> {

    private String programName = null;

    private final List<String> arguments = Lists.newArrayList();

    public RunJPOCommandBuilder withProgramName(String programName) {
        this.programName = programName;
        return this;
    }

    /**
     * Arguments are appended in call order: withArgument("a") followed by withArguments of "b" and
     * "c" gives a, b, c.
     */
    public RunJPOCommandBuilder withArgument(String argument) {
        this.arguments.add(argument);
        return this;
    }

    public RunJPOCommandBuilder withArguments(Iterable<String> arguments) {
        Iterables.addAll(this.arguments, arguments);
        return this;
    }

    @Override
    public RunJPOCommand build() {
        // StringUtils.isEmpty rejects both a missing name and "".
        if (StringUtils.isEmpty(programName)) {
            throw new IllegalArgumentException("You must specify a program name");
        }
        // The copy keeps built commands independent of later builder calls. ImmutableList rejects
        // null elements, so a null argument makes build throw NullPointerException.
        return new RunJPOCommand(programName, ImmutableList.<String>builder().addAll(arguments).build());
    }
}
