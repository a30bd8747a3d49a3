/*
 * Decorates a command result by forwarding every call, unchanged, to the wrapped result. A
 * subclass overrides only the calls whose behaviour it alters and inherits plain delegation for
 * the rest, including close and cancel, which act on the wrapped result.
 */
package com.dalvaza.enovia.api.client.command;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * This class allows subclasses to perform some minor change in the behavior of the underlying command result
 *
 * @param <R>
 */
public class CommandResultWrapper<R> implements CommandResult<R> {
    /**
     * The wrapped result, reachable directly by subclasses. A null argument is not rejected here,
     * so the first forwarded call then throws NullPointerException.
     */
    protected final CommandResult<R> result;

    public CommandResultWrapper(CommandResult<R> result) {
        this.result = result;
    }

    @Override
    public boolean hasNext() throws Exception {
        return result.hasNext();
    }

    @Override
    public R next() throws Exception {
        return result.next();
    }

    @Override
    public String getStatus() {
        return result.getStatus();
    }

    @Override
    public void close() throws Exception {
        result.close();
    }

    @Override
    public void cancel() throws Exception {
        result.cancel();
    }

    @Override
    public boolean hasNext(long timeout, TimeUnit unit) throws TimeoutException, InterruptedException, Exception {
        return result.hasNext(timeout, unit);
    }

    @Override
    public boolean isStored() {
        return result.isStored();
    }

    @Override
    public int getCount() {
        return result.getCount();
    }
}
