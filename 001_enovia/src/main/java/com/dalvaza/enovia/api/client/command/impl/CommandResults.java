/*
 * Supplies ready-made CommandResult implementations: fixed empty and closed results, a one-element
 * result, adapters over an Iterator or a Collection, and two decorators that map or filter another
 * result lazily. Each returned object is an anonymous class whose state lives in its own fields or
 * captured locals, so separate instances share nothing. The self-contained results never wait:
 * their timed hasNext ignores the timeout and answers at once. Transform and filter instead pass
 * the timeout on to their source. Among the self-contained results, only the iterator adapter
 * reports itself as stored and runs code on close.
 */
package com.dalvaza.enovia.api.client.command.impl;

import com.dalvaza.enovia.api.client.command.CommandResult;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CommandResults {
    /**
     * return a result that is always empty
     */
    public static <R> CommandResult<R> empty() {
        // Every call answers as if nothing remains. next always throws NoSuchElementException, and
        // close and cancel may be called any number of times.
        return new CommandResult<R>() {
            @Override
            public boolean hasNext() {
                return false;
            }

            @Override
            public R next() {
                throw new NoSuchElementException("Next called whithout calling hasNext()");
            }

            @Override
            public String getStatus() {
                return "empty";
            }

            @Override
            public boolean hasNext(long timeout, TimeUnit unit) throws TimeoutException, InterruptedException {
                return false;
            }

            @Override
            public void close() throws Exception {
            }

            @Override
            public void cancel() throws Exception {
            }

            @Override
            public boolean isStored() {
                return false;
            }

            @Override
            public int getCount() {
                return 0;
            }
        };
    }

    /**
     * return a result that is already closed: empty, with status "closed"
     */
    public static <R> CommandResult<R> closed() {
        // Behaves like empty() but reports status "closed" and gives a next() message naming a
        // closed result, so getStatus tells the two apart.
        return new CommandResult<R>() {
            @Override
            public boolean hasNext() {
                return false;
            }

            @Override
            public R next() {
                throw new NoSuchElementException("Next called on a closed result");
            }

            @Override
            public String getStatus() {
                return "closed";
            }

            @Override
            public boolean hasNext(long timeout, TimeUnit unit) throws TimeoutException, InterruptedException {
                return false;
            }

            @Override
            public void close() throws Exception {
            }

            @Override
            public void cancel() throws Exception {
            }

            @Override
            public boolean isStored() {
                return false;
            }

            @Override
            public int getCount() {
                return 0;
            }
        };
    }

    public static <R> CommandResult<R> single(final R result) {
        // Captured flag that stays true until next hands out the value, then stays false.
        final AtomicBoolean hasNext = new AtomicBoolean(true);
        return new CommandResult<R>() {
            @Override
            public boolean hasNext() {
                return hasNext.get();
            }

            @Override
            public boolean hasNext(long timeout, TimeUnit unit) throws TimeoutException, InterruptedException {
                return hasNext();
            }

            @Override
            public R next() {
                if (!hasNext()) {
                    throw new NoSuchElementException("Next called whithout calling hasNext()");
                }
                // Clearing the flag before returning makes a second next throw, so the value is
                // delivered at most once. A null value is delivered like any other.
                hasNext.set(false);
                return result;
            }

            @Override
            public String getStatus() {
                // Status is delivered elements over one: "0/1" before next, "1/1" after.
                if (hasNext.get())
                    return "0/1";
                else
                    return "1/1";
            }

            @Override
            public void close() throws Exception {
            }

            @Override
            public void cancel() throws Exception {
            }

            @Override
            public int getCount() {
                // Always 1, even before next, since the count is known up front.
                return 1;
            }

            @Override
            public boolean isStored() {
                return false;
            }
        };
    }

    /**
     * Wrap an iterator into a result.
     *
     * @param result
     * @param onClose
     *            an optional {@link Closeable} object which will be closed once reading is ended i.e. even if reading is
     *            not fully consumed
     */
    public static <R> CommandResult<R> iterator(final Iterator<R> result, final Closeable onClose) {
        return new CommandResult<R>() {
            // Volatile, so a close done on another thread, including the finalizer thread, is seen
            // here. close is synchronized so onClose runs at most once.
            private volatile boolean isClosed = false;
            // Counts next calls, including ones whose iterator.next throws; getCount reports this
            // number.
            private int nbNext = 0;

            @Override
            public boolean hasNext() {
                final boolean hasNext = result.hasNext();
                // Reaching the end closes onClose automatically, so a caller that reads until
                // hasNext is false needs no separate close. An IOException is rethrown unchecked
                // because this override declares no checked exception.
                if (!hasNext) {
                    try {
                        this.close();
                    } catch (IOException e) {
                        throw new RuntimeException("Failed to close reader on hasNext", e);
                    }
                }
                return hasNext;
            }

            @Override
            public boolean hasNext(long timeout, TimeUnit unit) throws TimeoutException, InterruptedException {
                return hasNext();
            }

            @Override
            public R next() {
                // Incremented before delegating, so a next that throws NoSuchElementException
                // still counts. Unlike hasNext, reaching the last element here does not close.
                nbNext++;
                return result.next();
            }

            @Override
            public String getStatus() {
                // Status is "true" or "false" depending on whether the iterator has more. Asking
                // does not trigger the close that hasNext does.
                return Boolean.toString(result.hasNext());
            }

            @Override
            public boolean isStored() {
                return true;
            }

            @Override
            public int getCount() {
                return nbNext;
            }

            @Override
            public synchronized void close() throws IOException {
                // Repeat calls return at once, which makes the closes reached from hasNext, cancel
                // and finalize harmless together.
                if (isClosed) {
                    return;
                }
                try {
                    if (onClose != null) {
                        onClose.close();
                    }
                } finally {
                    isClosed = true;
                }
            }

            @Override
            public void cancel() throws Exception {
                this.close();
            }

            // Releases onClose if the caller abandoned reading before the end. An exception thrown
            // from finalize is ignored by the JVM, so the wrapped failure does not reach any
            // caller.
            @Override
            protected void finalize() {
                try {
                    this.close();
                } catch (IOException e) {
                    throw new RuntimeException("Failed to close reader on finalize", e);
                }
            }
        };
    }

    /**
     * Wrap a collection (previously retrieved) as a result. This result is never reported as stored
     *
     * @param result
     */
    public static <R> CommandResult<R> batch(final Collection<R> result) {
        return new CommandResult<R>() {

            // Taken once, when batch is called. The collection is not copied, so its elements are
            // read lazily as next advances.
            private Iterator<R> iter = result.iterator();

            @Override
            public boolean hasNext() {
                return iter.hasNext();
            }

            @Override
            public boolean hasNext(long timeout, TimeUnit unit) throws TimeoutException, InterruptedException {
                return hasNext();
            }

            @Override
            public R next() {
                return iter.next();
            }

            @Override
            public String getStatus() {
                return Boolean.toString(iter.hasNext());
            }

            @Override
            public boolean isStored() {
                return false;
            }

            @Override
            public int getCount() {
                // Reports the full collection size from the start, not the number read, e.g. 3 for
                // a three-element list before any next.
                return result.size();
            }

            @Override
            public void cancel() throws Exception {
            }

            @Override
            public void close() throws Exception {
            }
        };
    }

    /**
     * Transform an existing result to its corresponding view
     * @param source
     * @param transformer
     */
    public static <Q, R> CommandResult<R> transform(final CommandResult<Q> source, final Function<Q, R> transformer) {
        return new CommandResult<R>() {

            @Override
            public boolean hasNext() throws Exception {
                return source.hasNext();
            }

            @Override
            public boolean hasNext(long timeout, TimeUnit unit) throws TimeoutException, InterruptedException, Exception {
                return source.hasNext(timeout, unit);
            }

            @Override
            public R next() throws Exception {
                // The transformer runs on each next, never in hasNext, so unread elements are
                // never transformed. Its exceptions propagate from next.
                return transformer.apply(source.next());
            }

            @Override
            public String getStatus() {
                return source.getStatus();
            }

            @Override
            public int getCount() {
                return source.getCount();
            }

            @Override
            public void close() throws Exception {
                source.close();
            }

            @Override
            public void cancel() throws Exception {
                source.cancel();
            }

            @Override
            public boolean isStored() {
                return source.isStored();
            }
        };
    }

    /**
     * Filter an existing result to its corresponding filtered view
     * @param source
     * @param filter
     */
    public static <R> CommandResult<R> filter(final CommandResult<R> source, final Predicate<R> filter) {
        // A null filter is rejected when filter() is called, not later at the first hasNext.
        Preconditions.checkArgument(filter != null, "A proper predicate filter must be provided");
        return new CommandResult<R>() {

            // One-element lookahead: hasNext pulls from the source until an element passes and
            // parks it here, and next hands it out and clears it. Because null means nothing is
            // parked, a null element that passes the filter is lost: the next hasNext reads on
            // past it.
            R nextValue = null;

            @Override
            public boolean hasNext() throws Exception {
                if (nextValue != null) {
                    return true;
                }
                while (source.hasNext()) {
                    R element = source.next();
                    if (filter.apply(element)) {
                        nextValue = element;
                        return true;
                    }
                }
                return false;
            }

            @Override
            public boolean hasNext(long timeout, TimeUnit unit) throws TimeoutException, InterruptedException, Exception {
                if (nextValue != null) {
                    return true;
                }
                // The timeout applies to each source.hasNext call separately, so skipping three
                // rejected elements can take up to three timeouts in total.
                while (source.hasNext(timeout, unit)) {
                    R element = source.next();
                    if (filter.apply(element)) {
                        nextValue = element;
                        return true;
                    }
                }
                return false;
            }

            @Override
            public R next() throws Exception {
                // Fills the lookahead when the caller did not call hasNext first; this path uses
                // the untimed form.
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                R ret = nextValue;
                nextValue = null;
                return ret;
            }

            @Override
            public String getStatus() {
                return source.getStatus();
            }

            @Override
            public int getCount() {
                // The count comes from the source, so it includes elements the filter rejected.
                return source.getCount();
            }

            @Override
            public void close() throws Exception {
                source.close();
            }

            @Override
            public void cancel() throws Exception {
                source.cancel();
            }

            @Override
            public boolean isStored() {
                return source.isStored();
            }
        };
    }
}
