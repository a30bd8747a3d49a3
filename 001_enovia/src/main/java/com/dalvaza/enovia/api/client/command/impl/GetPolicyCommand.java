package com.dalvaza.enovia.api.client.command.impl;

import com.dalvaza.enovia.api.client.command.Command;
import com.dalvaza.enovia.api.security.Policy;

/**
 * Represents a command to get Policies from ENOVIA.
 */

public class GetPolicyCommand implements Command<Policy> {
    @Override
    public String getName() {
        return "GetPolicy";
    }
}
