package com.dalvaza.enovia.api;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Decorator of an {@link Iterator} with some extra methods to control the
 * time waited when checking the availability of the next element.
 * @param <T>
 */
public interface TimedIterator<T> extends Iterator<T> {

    /**
     * Timed version of {@link #hasNext()}
     * @param timeout The timeout value. A value <code>&lt;= 0</code> means that
     * the wait call is not timed.
     * @param timeunit The unit of the timeout value.
     * @return <code>true</code> if this iterator has more elements and
     * <code>false</code> otherwise. If <code>timeout &gt; 0</code>,
     * <code>false</code> may also be returned if the timeout expires.
     * @throws TimeoutException
     * @throws InterruptedException
     */
    boolean hasNext(long timeout, TimeUnit timeunit)
        throws TimeoutException, InterruptedException;

}
