package com.dalvaza.enovia.api.client.command;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A pull sequence of command results: callers loop on hasNext() and next(), then close(); cancel()
 * stops asynchronous work. The implementations in CommandResults vary widely. The iterator wrapper
 * closes itself once hasNext() finds nothing left. The batch wrapper reports getCount() as the
 * full collection size before anything is read. The single wrapper always reports 1. Only the
 * iterator wrapper reports isStored() as true. Code that consumes a result should rely on
 * hasNext() and next(), not on count or status.
 */
public interface CommandResult<R> extends AutoCloseable {
    /**
     * Return true if some result are availables, false if all results are inserted because there was no more data, or an
     * error has occurred.<br>
     * If an error has occurred, an exception will be throws if there are no more results; synchronous responses may
     * implements this method in the way its results are provided if errors occurs
     * @throws Exception
     */
    public boolean hasNext() throws Exception;

    /**
     * Return true if some result are available, false if all results are inserted because there was no more data, or an
     * error has occurred or the timeout elapsed.<br>
     * If an error has occurred, an exception will be throws.
     *
     * @param timeout
     *            the maximum time to wait
     * @param unit
     *            the time unit of the timeout argument
     * @throws TimeoutException
     *             if the wait timed out
     * @throws InterruptedException
     *             if the current thread was interrupted while waiting
     * @return true if a result is available
     * @throws Exception
     */
    public boolean hasNext(long timeout, TimeUnit unit) throws TimeoutException, InterruptedException, Exception;

    /**
     * Return the next result. It is not mandatory to call hasNext() before calling this method, but keep in mind that
     * only the next element will be returned.<br>
     *
     * If an error has occurred, an exception will be throws if there are no more results; synchronous responses may
     * implements this method in the way its results are provided if errors occurs.<br>
     * An exception will also be throws if there is no more result available
     * @throws Exception
     */
    public R next() throws Exception;

    /**
     * Raw information about the status about the pending response and errors if any
     */
    public String getStatus();

    /**
     * Return the number of element (partial or complete) received so far by this result.<br>
     * This is a general information, lazy, and it can be 0 if the implementation does not support it. The only grarantee
     * is that the returned value will be above or equal than the real number of elements the first time returned by
     * {@link #hasNext()} return false.<br>
     * Useful to display, in bulk, how much data was handled so far in a stream-like implementation.<br>
     * To know exactly how many element were fetchs so far, count them
     */
    public int getCount();

    /**
     * Close this result, release all resources.<br>
     * If this result is a stream, it needs to be closed (unless the stream implementation is bad), and the last element
     * MUST be returned by next() before calling this method
     */
    @Override
    public void close() throws Exception;

    /**
     * Cancel this result.<br>
     * If this result is doing some asynchronous processing, this method is called to cancel this result
     * @throws Exception
     */
    public void cancel() throws Exception;

    /**
     * Return true if this result is stored, false otherwise. A stored result means its content is not lazy, it was
     * already computed and will return all data when calling {@link #hasNext()} or {@link #next()}.
     */
    public boolean isStored();
}
