package com.dalvaza.enovia.api.client.command;

import java.io.Serializable;

/** 
 * CommandResult that should be closed when not used anymore.
 * @param <R> The result type
 *
 */
public interface ClosableCommandResult<R extends Serializable> extends CommandResult<R>
{
    /**
     * Releases whatever backs the result. Call it even when iteration stops before the end.
     */
    void close() throws Exception;
}
