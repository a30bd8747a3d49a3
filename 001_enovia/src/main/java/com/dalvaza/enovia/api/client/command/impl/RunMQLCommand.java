/*
 * Immutable request to run an MQL statement with a list of arguments, an optional login, password
 * and role, and flags for streamed results and committing afterwards. Three shorter constructors
 * delegate to the full one with null credentials. The commit flag only counts in ODT context,
 * which is checked each time isCommitAfterRun is called.
 */
package com.dalvaza.enovia.api.client.command.impl;

import com.dalvaza.enovia.api.client.command.Command;
import com.dalvaza.enovia.api.container.MQLCommandResult;
import com.dalvaza.enovia.api.container.helper.ODTHelper;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import java.util.List;

public class RunMQLCommand implements Command<MQLCommandResult> {

    private final String mql;

    private final List<String> arguments;

    private final boolean isResultStreamed;

    private final String login;

    private final String password;

    private final String role;

    // Only honoured when running in ODT context
    private final boolean commitAfterRun;

    /**
     * The full form; login, password and role may be null, and the shorter constructors pass null
     * for all three.
     */
    public RunMQLCommand(String mql, List<String> arguments, String login, String password, String role,
                         boolean isResultStreamed, boolean commitAfterRun) {
        this.mql = mql;
        // The list reference is stored as given, so changes the caller makes to that list later
        // are visible through getArguments.
        this.arguments = arguments;
        this.commitAfterRun = commitAfterRun;
        this.login = login;
        this.password = password;
        this.role = role;
        this.isResultStreamed = isResultStreamed;
    }

    /**
     * Takes commitAfterRun before isResultStreamed, the reverse of the full constructor, and swaps
     * them when it delegates.
     */
    public RunMQLCommand(String mql, List<String> arguments, boolean commitAfterRun,
                         boolean isResultStreamed) {
        this(mql, arguments, null, null, null, isResultStreamed, commitAfterRun);
    }

    /**
     * The result is never streamed through this overload or the two-argument one.
     */
    public RunMQLCommand(String mql, List<String> arguments, boolean commitAfterRun) {
        this(mql, arguments, null, null, null, false, commitAfterRun);
    }

    public RunMQLCommand(String mql, List<String> arguments) {
        this(mql, arguments, null, null, null, false, false);
    }

    public String getMql() {
        return mql;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public String getRole() {
        return role;
    }

    public List<String> getArguments() {
        return arguments;
    }

    public boolean isResultStreamed() {
        return isResultStreamed;
    }

    public boolean isCommitAfterRun() {
        // Asks ODTHelper on every call, so the same command answers false outside ODT context even
        // when it was built with commitAfterRun true.
        if (!ODTHelper.getInstance().isODTContext()) {
            return false;
        }
        return commitAfterRun;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("RunMQLCommand:{mql='").append(mql).append('\'');
        // Arguments are skipped when null or empty. mql "print bus $1" with arguments a and b
        // prints RunMQLCommand:{mql='print bus $1', arguments='['a', 'b']}; login, password and
        // role are never printed.
        if (arguments != null && !Iterables.isEmpty(arguments)) {
            sb.append(", arguments='['").append(Joiner.on("', '").join(arguments)).append("']");
        }
        sb.append('}');
        return sb.toString();
    }

    @Override
    public String getName() {
        return "RunMQL";
    }
}
