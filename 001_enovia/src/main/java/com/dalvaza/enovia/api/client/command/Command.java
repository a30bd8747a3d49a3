package com.dalvaza.enovia.api.client.command;

import com.dalvaza.papi.enovia.commons.ctx.HasName;

/**
 * Represents a common interface for all commands
 *
 * @param <R>
 *            the type of result for this command
 */
public interface Command<R> extends HasName {

}
