/*
 * Pairs a CommandResult with an identifier and the time it was last used.
 */
package com.dalvaza.enovia.api.rest.server;

import com.dalvaza.enovia.api.client.command.CommandResult;
import com.dalvaza.papi.enovia.commons.utils.DateTimeWrapper;

public interface SessionCommandResult<R> {

    String getId();

    CommandResult<R> getCommandResult();

    DateTimeWrapper getLastUsage();
}
