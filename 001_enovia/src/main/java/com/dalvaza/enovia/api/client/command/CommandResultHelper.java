package com.dalvaza.enovia.api.client.command;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * Static helpers that drain a result. Neither of them closes it, so the caller still owns close().
 */
public final class CommandResultHelper {
    /**
     * This class must not be instantiated
     */
    private CommandResultHelper() {
    }
    /**
     * Return the only result element that must be returned. This method does not return any information about the
     * result (status, count) except the value itself<br>
     * If the result contains more than one element then an {@link IllegalArgumentException} will be thrown.
     * @param result
     */
    public static final <R> R getOnlyElement(CommandResult<R> result) throws Exception {
        // next() comes first, so the result must hold at least one element; the hasNext() that
        // follows only detects a second one.
        R next = result.next();
        if (!result.hasNext())
            return next;
        throw new IllegalArgumentException();
    }

    /**
     * Return a list containing all the elements from the specific result. This method does not keep any information
     * about its status at the end of its treatment
     * @param result
     * @throws Exception
     */
    public static final <R> List<R> toList(CommandResult<R> result) throws Exception {
        List<R> ret = Lists.newArrayList();
        // Reads until hasNext() is false; a result that never ends never returns here.
        while (result.hasNext()) {
            ret.add(result.next());
        }
        return ret;
    }
}
