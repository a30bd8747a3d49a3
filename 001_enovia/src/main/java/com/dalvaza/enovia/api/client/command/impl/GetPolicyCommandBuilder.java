package com.dalvaza.enovia.api.client.command.impl;

import com.dalvaza.enovia.api.client.command.CommandBuilder;
import com.dalvaza.enovia.api.security.Policy;

/**
 * Represents a command to get Policies from ENOVIA.
 */

public class GetPolicyCommandBuilder implements CommandBuilder<Policy, GetPolicyCommandBuilder, GetPolicyCommand> {

    /**
     * There is nothing to configure. build always returns a fresh parameterless command.
     */
    @Override
    public GetPolicyCommand build() {
        return new GetPolicyCommand();
    }
}
