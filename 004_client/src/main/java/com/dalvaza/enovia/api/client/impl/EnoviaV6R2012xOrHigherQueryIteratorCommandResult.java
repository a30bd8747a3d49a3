/*
 * Streams the results of one query over business objects, relationships or paths from a background
 * producer to a caller that reads one element at a time. Building a command result starts a
 * producer on the thread pool. The producer opens a paged matrix.db query iterator, turns each
 * page into result objects and offers them into a bounded queue that the consumer side's hasNext
 * and next poll. Both sides share that queue, an exhaustion flag and a last-error reference; the
 * producer sets the error before it raises the flag, so the consumer can report failures. close
 * passes a CloseReason to the producer's end, which closes the iterator once. Timestamp
 * placeholders in where clauses are replaced with formatted dates before any query opens.
 */
package com.dalvaza.enovia.api.client.impl;

import com.dalvaza.enovia.api.client.command.CommandResult;
import com.dalvaza.enovia.api.client.command.impl.GetBusinessObjectCommand;
import com.dalvaza.enovia.api.client.command.impl.GetPathCommand;
import com.dalvaza.enovia.api.client.command.impl.GetRelationshipCommand;
import com.dalvaza.enovia.api.client.config.impl.DmpClientFactoryConfig;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.MatrixObject;
import com.dalvaza.enovia.api.container.Path;
import com.dalvaza.enovia.api.container.Type;
import com.dalvaza.enovia.api.container.impl.BusinessObject;
import com.dalvaza.enovia.api.container.impl.BusinessObjectType;
import com.dalvaza.enovia.api.container.impl.PathContainer;
import com.dalvaza.enovia.api.container.impl.PathImpl;
import com.dalvaza.enovia.api.container.impl.PathType;
import com.dalvaza.enovia.api.container.impl.Relationship;
import com.dalvaza.enovia.api.container.impl.RelationshipType;
import com.dalvaza.enovia.api.container.indexation.BusinessObjectTypeQuery;
import com.dalvaza.enovia.api.container.indexation.ManageTimestamp;
import com.dalvaza.enovia.api.container.indexation.PathQuery;
import com.dalvaza.enovia.api.container.indexation.RelationshipTypeQuery;
import com.dalvaza.enovia.api.container.indexation.Selectables;
import com.dalvaza.enovia.api.container.indexation.TypeQuery;
import com.dalvaza.papi.enovia.commons.concurrent.NamedThreadFactory;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.dalvaza.papi.enovia.commons.utils.DateTimeWrapper;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.primitives.Shorts;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.PathQueryIterator;
import matrix.db.PathWithSelect;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.apache.commons.lang3.StringUtils;

/**
 * Consumer half of the pipeline, generic over the query's type, its type query, the produced
 * object and the producer's iterator class. It holds at most one look-ahead element, taken from
 * the shared queue by hasNext and handed out by next.
 */
public abstract class EnoviaV6R2012xOrHigherQueryIteratorCommandResult<T extends Type, I extends TypeQuery<T>, R extends MatrixObject<T, I>, ITERATOR>
		implements CommandResult<R> {

	private static final LoggerWrapper logger = FrameWorkLoggerWrapper
			.getFrameWorkLoggerWrapper(EnoviaV6R2012xOrHigherQueryIteratorCommandResult.class);
	protected final DmpClientFactoryConfig dmpClientFactoryConfig;
	/**
	 * Shared with the producer, which raises it after queuing its last element or when end runs
	 * for any cause; the consumer then stops waiting and only drains what is left.
	 */
	protected final AtomicBoolean isProducerExhausted = new AtomicBoolean(false);
	/**
	 * Written by the producer before it ends on failure; each consumer call checks it and rethrows
	 * the stored exception.
	 */
	protected final AtomicReference<Exception> lastError = new AtomicReference<>(null);
	/**
	 * Counts only elements actually handed out by next, as shown by getStatus.
	 */
	protected final AtomicInteger nbReturned = new AtomicInteger(0);
	/**
	 * Same instance the producer writes to as its producerQueue.
	 */
	protected final BlockingQueue<R> consumerQueue;
	protected final AbstractEnoviaConnectionFactory metaDataConnectionFactory;
	protected final ExecutorService threadPool;
	protected final EnoviaServerVersion enoviaServerVersion;
	protected final String vault;
	protected final String tenant;
	protected final int pageSize;

	/**
	 * Look-ahead slot: hasNext fills it and next empties it; null means nothing is buffered.
	 */
	private R currentValue;

	protected EnoviaV6R2012xOrHigherQueryIteratorCommandResult(DmpClientFactoryConfig dmpClientFactoryConfig,
			ExecutorService threadPool, AbstractEnoviaConnectionFactory metaDataConnectionFactory,
			EnoviaServerVersion enoviaServerVersion, String vault, String tenant, int pageSize) throws Exception {
		this.threadPool = threadPool;
		this.metaDataConnectionFactory = metaDataConnectionFactory;
		// The capacity lets the producer run up to two pages ahead, e.g. pageSize 500 gives 1000
		// slots, and a full queue makes the producer wait. A pageSize of 0 or less makes
		// ArrayBlockingQueue throw IllegalArgumentException here.
		this.consumerQueue = new ArrayBlockingQueue<>(2 * pageSize);
		this.enoviaServerVersion = enoviaServerVersion;
		this.dmpClientFactoryConfig = dmpClientFactoryConfig;
		this.vault = vault;
		this.tenant = tenant;
		this.pageSize = pageSize;
		currentValue = null;
	}

	/**
	 * Blocks until an element is buffered, the producer fails, or the producer is exhausted and
	 * the queue is empty. While the producer runs it polls in 100 ms rounds with no overall limit.
	 * A second call before next returns true again without taking another element.
	 */
	public boolean hasNext() throws Exception {
		while (this.currentValue == null) {
			MatrixObject peek = null;
			while (peek == null) {
				// Checked every round so a producer failure surfaces within about 100 ms instead
				// of leaving the caller polling forever.
				if (lastError.get() != null)
					throw lastError.get();
				// Check if noMoreJobs and getfirstElement
				if (isProducerExhausted.get()) {
					// Flush consumerQueue
					peek = consumerQueue.poll();
					break;
				} else {
					peek = consumerQueue.poll(100, TimeUnit.MILLISECONDS);
				}
			}
			// The producer records an error before it raises the exhaustion flag, so this check
			// after the flush catches it; an error wins over any element just polled.
			if (lastError.get() != null) {
				throw lastError.get();
			}
			// Null here can only come from the exhausted branch, so the stream has ended.
			if (peek == null) {
				break;
			} else {
				this.currentValue = (R) peek;
			}
		}

		logger.verbose("hasNext() returns " + Boolean.toString(currentValue != null));
		return this.currentValue != null;
	}

	/**
	 * Same as hasNext, but throws TimeoutException when nothing arrives within the timeout while
	 * the producer still runs. The stopwatch restarts each outer round, and the error is only
	 * checked after the inner loop. With a 1-second timeout the caller gets the exception after
	 * about ten empty 100 ms polls.
	 */
	public boolean hasNext(long timeout, TimeUnit unit) throws TimeoutException, InterruptedException, Exception {
		while (this.currentValue == null) {
			MatrixObject peek = null;
			Stopwatch sw = Stopwatch.createStarted();
			while (peek == null) {
				if (isProducerExhausted.get()) {
					// Flush consumerQueue
					peek = consumerQueue.poll();
					break;
				} else {
					peek = consumerQueue.poll(100, TimeUnit.MILLISECONDS);
				}
				// The limit is tested only after an empty poll, so an element arriving on the last
				// poll is still returned.
				if (peek == null && sw.elapsed(TimeUnit.MILLISECONDS) > unit.toMillis(timeout)) {
					throw new TimeoutException();
				}
			}
			if (lastError.get() != null) {
				throw lastError.get();
			}
			if (peek == null) {
				break;
			} else {
				this.currentValue = (R) peek;
			}
		}

		logger.verbose("hasNext() returns " + Boolean.toString(currentValue != null));
		return this.currentValue != null;
	}

	@Override
	public R next() throws Exception {
		// Fills the slot through hasNext when empty, which may block until the producer delivers
		// or ends.
		if (this.currentValue == null && !hasNext()) {
			// This case is not supposed to happen. If this methods is called with
			// hasNext returning false.
			throw new NoSuchElementException();
		}
		// Checked even with a buffered value, so a producer failure stops the stream before more
		// elements are handed out.
		if (lastError.get() != null) {
			throw lastError.get();
		}
		nbReturned.incrementAndGet();
		MatrixObject toReturn = currentValue;
		// Clearing the slot makes the next hasNext take a fresh element from the queue.
		currentValue = null;
		return (R) toReturn;
	}

	/**
	 * The overload is picked by the command's type; each constructor also submits its producer to
	 * the thread pool, so reading may begin as soon as this returns.
	 */
	protected static BusinessQueryIteratorCommandResult build(DmpClientFactoryConfig dmpClientFactoryConfig,
			ExecutorService threadPool, AbstractEnoviaConnectionFactory metaDataConnectionFactory,
			GetBusinessObjectCommand command, EnoviaServerVersion enoviaServerVersion, String vault, String tenant,
			int pageSize) throws Exception {
		return new BusinessQueryIteratorCommandResult(dmpClientFactoryConfig, threadPool, metaDataConnectionFactory,
				command, enoviaServerVersion, vault, tenant, pageSize);
	}

	protected static RelationshipQueryIteratorCommandResult build(DmpClientFactoryConfig dmpClientFactoryConfig,
			ExecutorService threadPool, AbstractEnoviaConnectionFactory metaDataConnectionFactory,
			GetRelationshipCommand command, EnoviaServerVersion enoviaServerVersion, String vault, String tenant,
			int pageSize) throws Exception {
		return new RelationshipQueryIteratorCommandResult(dmpClientFactoryConfig, threadPool, metaDataConnectionFactory,
				command, enoviaServerVersion, vault, tenant, pageSize);
	}

	protected static PathQueryIteratorCommandResult build(DmpClientFactoryConfig dmpClientFactoryConfig,
			ExecutorService threadPool, AbstractEnoviaConnectionFactory metaDataConnectionFactory,
			GetPathCommand command, EnoviaServerVersion enoviaServerVersion, String vault, String tenant, int pageSize)
					throws Exception {
		return new PathQueryIteratorCommandResult(dmpClientFactoryConfig, threadPool, metaDataConnectionFactory,
				command, enoviaServerVersion, vault, tenant, pageSize);
	}

	/**
	 * Replaces each timestamp placeholder in the where clause with a date in the context's date
	 * format. A null or empty clause or timestamp collection returns the clause unchanged, and
	 * null timestamps are skipped. Each timestamp is applied in turn to the text left by the
	 * previous ones. A ManageTimestamp without text uses its Date; one with text and a zero offset
	 * is inserted as written; one with text and an offset is parsed, shifted and formatted again.
	 */
	public static final String applyWhereClausePlaceholderSubstitution(SafeContext clientContext, String whereClause,
			Collection<ManageTimestamp> timestamps) throws MatrixException, ParseException {
		if (Strings.isNullOrEmpty(whereClause) || CollectionUtils.isEmpty(timestamps))
			return whereClause;
		String modifiedWhereClause = whereClause;

		// Built lazily at most once per call and reused, so a clause whose timestamps are all
		// verbatim text never needs the context's format.
		SimpleDateFormat dateFormat = null;
		for (ManageTimestamp timestamp : Iterables.filter(timestamps, Predicates.notNull())) {
			String sqlTimestamp;
			if (Strings.isNullOrEmpty(timestamp.getTimestamp())) {
				// Cloned so shifting the time does not change the Date held by the
				// ManageTimestamp.
				Date clone = (Date) timestamp.getDateTime().clone();
				if (timestamp.getTimestampOffet() != 0) {
					// The offset is in minutes: 30 adds 1,800,000 ms and -5 subtracts 300,000 ms.
					clone.setTime(clone.getTime() + TimeUnit.MINUTES.toMillis(timestamp.getTimestampOffet()));
				}
				dateFormat = dateFormat == null ? DateFormatUtil.initDateFormat(clientContext.getContext())
						: dateFormat;
				sqlTimestamp = dateFormat.format(clone);
			} else {
				if (timestamp.getTimestampOffet() == 0) {
					// With no offset the text is used without parsing, so its exact form is kept.
					sqlTimestamp = timestamp.getTimestamp();
				} else {
					dateFormat = dateFormat == null ? DateFormatUtil.initDateFormat(clientContext.getContext())
							: dateFormat;
					// Throws ParseException when the text does not match the context's format; the
					// exception reaches the producer's init and ends the query with an error.
					Date clone = dateFormat.parse(timestamp.getTimestamp());
					clone.setTime(clone.getTime() + TimeUnit.MINUTES.toMillis(timestamp.getTimestampOffet()));
					sqlTimestamp = dateFormat.format(clone);
				}
			}
			// String.replace swaps every literal occurrence of the placeholder, with no
			// regular-expression handling.
			modifiedWhereClause = modifiedWhereClause.replace(timestamp.getPlaceHolder(), sqlTimestamp);
		}
		return modifiedWhereClause;
	}

	/**
	 * The producer started by the concrete subclass; close hands it the reason to stop.
	 */
	protected abstract MatrixObjectIteratorProducer<T, I, R, ITERATOR> getProducer();

	protected abstract String getName();

	/**
	 * Query name and elements returned so far, e.g. "Part : 42" after 42 calls to next.
	 */
	public String getStatus() {
		return getName() + " : " + nbReturned.get();
	}

	public boolean isStored() {
		return true;
	}

	/**
	 * Chooses the close cause in order: a recorded error, then an explicit stop while the producer
	 * still runs, with a message that depends on whether queued data is being dropped, then
	 * success. end is synchronized on the producer, so this waits while the producer holds its
	 * lock for a database call. The producer is not interrupted; it sees the closed state at its
	 * next check, within about a second when blocked on a full queue. If the producer already
	 * ended, end returns at once.
	 */
	public void close() {
		CloseReason reason;
		if (lastError.get() != null) {
			reason = CloseReason.onError(lastError.get());
		} else if (!isProducerExhausted.get()) {
			if (consumerQueue.isEmpty()) {
				reason = CloseReason.onRequest("Consumer explicitly closed, still the producer queue appears empty");
			} else {
				reason = CloseReason
						.onRequest("Consumer explicitly closed, while there was data in the producer queue");
			}
		} else {
			reason = CloseReason.onSuccess("Graceful close");
		}
		getProducer().end(reason);
	}

	@Override
	protected void finalize() {
		// Routes collection of an unclosed result through the same close path.
		close();
	}

	/*
	 * Implementation details
	 */

	private static final class BusinessQueryIteratorCommandResult extends
			EnoviaV6R2012xOrHigherQueryIteratorCommandResult<BusinessObjectType, BusinessObjectTypeQuery, BusinessObject, QueryIterator> {

		/**
		 * Supplies the query name for getName and log messages.
		 */
		private final GetBusinessObjectCommand command;

		private final MatrixBusinessObjectIteratorProducer producer;

		protected BusinessQueryIteratorCommandResult(DmpClientFactoryConfig dmpClientFactoryConfig,
				ExecutorService threadPool, AbstractEnoviaConnectionFactory metaDataConnectionFactory,
				GetBusinessObjectCommand command, EnoviaServerVersion enoviaServerVersion, String vault, String tenant,
				int pageSize) throws Exception {
			// The superclass constructor creates the queue first; the producer is then built with
			// that same queue and the shared flag and error reference.
			super(dmpClientFactoryConfig, threadPool, metaDataConnectionFactory, enoviaServerVersion, vault, tenant,
					pageSize);
			this.command = command;
			// Rejects a null command with IllegalArgumentException before any producer exists.
			Preconditions.checkArgument(command != null, "A GetBusinessObjectCommand must be provided");
			this.producer = new MatrixBusinessObjectIteratorProducer(consumerQueue, metaDataConnectionFactory, command,
					vault, tenant, pageSize, isProducerExhausted, lastError,
					dmpClientFactoryConfig.getWaitForCommandResultEndMillis());
			// Starts producing right away; nothing else starts the query.
			threadPool.execute(this.producer);
		}

		@Override
		public MatrixBusinessObjectIteratorProducer getProducer() {
			return this.producer;
		}

		@Override
		protected String getName() {
			return command.getQuery().getName();
		}

		/**
		 * Same effect as close, with an external-request cause when the producer is still running.
		 */
		public void cancel() throws Exception {
			close();
		}

		/**
		 * Counts objects the producer has drained and converted, which can exceed what next has
		 * handed out while elements wait in the queue.
		 */
		public int getCount() {
			return producer.getProducedCount();
		}
	}

	/**
	 * Relationship counterpart of the business-object result, wired the same way to a
	 * MatrixRelationshipIteratorProducer.
	 */
	private static final class RelationshipQueryIteratorCommandResult extends
			EnoviaV6R2012xOrHigherQueryIteratorCommandResult<RelationshipType, RelationshipTypeQuery, Relationship, RelationshipQueryIterator> {

		private final GetRelationshipCommand command;

		private final MatrixRelationshipIteratorProducer producer;

		protected RelationshipQueryIteratorCommandResult(DmpClientFactoryConfig dmpClientFactoryConfig,
				ExecutorService threadPool, AbstractEnoviaConnectionFactory metaDataConnectionFactory,
				GetRelationshipCommand command, EnoviaServerVersion enoviaServerVersion, String vault, String tenant,
				int pageSize) throws Exception {
			super(dmpClientFactoryConfig, threadPool, metaDataConnectionFactory, enoviaServerVersion, vault, tenant,
					pageSize);
			this.command = command;
			this.producer = new MatrixRelationshipIteratorProducer(consumerQueue, metaDataConnectionFactory, command,
					vault, tenant, pageSize, isProducerExhausted, lastError,
					dmpClientFactoryConfig.getWaitForCommandResultEndMillis());
			// Submitted at construction, as for business objects.
			threadPool.execute(this.producer);
		}

		@Override
		protected MatrixRelationshipIteratorProducer getProducer() {
			return this.producer;
		}

		@Override
		protected String getName() {
			return command.getQuery().getName();
		}

		public void cancel() throws Exception {
			close();
		}

		public int getCount() {
			return producer.getProducedCount();
		}
	}

	/**
	 * Path counterpart, wired to a MatrixPathIteratorProducer.
	 */
	private static final class PathQueryIteratorCommandResult
			extends EnoviaV6R2012xOrHigherQueryIteratorCommandResult<PathType, PathQuery, Path, PathQueryIterator> {

		private final GetPathCommand command;

		private final MatrixObjectIteratorProducer<PathType, PathQuery, Path, PathQueryIterator> producer;

		protected PathQueryIteratorCommandResult(DmpClientFactoryConfig dmpClientFactoryConfig,
				ExecutorService threadPool, AbstractEnoviaConnectionFactory metaDataConnectionFactory,
				GetPathCommand command, EnoviaServerVersion enoviaServerVersion, String vault, String tenant,
				int pageSize) throws Exception {
			super(dmpClientFactoryConfig, threadPool, metaDataConnectionFactory, enoviaServerVersion, vault, tenant,
					pageSize);
			this.command = command;
			this.producer = new MatrixPathIteratorProducer(consumerQueue, metaDataConnectionFactory, command, vault,
					tenant, pageSize, isProducerExhausted, lastError,
					dmpClientFactoryConfig.getWaitForCommandResultEndMillis());
			threadPool.execute(this.producer);
		}

		@Override
		protected MatrixObjectIteratorProducer<PathType, PathQuery, Path, PathQueryIterator> getProducer() {
			return this.producer;
		}

		@Override
		protected String getName() {
			return command.getQuery().getName();
		}

		@Override
		public void close() {
			super.close();
		}

		public void cancel() throws Exception {
			close();
		}

		public int getCount() {
			// Counts path rows pulled from the query iterator, before they are loaded into Path
			// objects.
			return producer.getProducedCount();
		}
	}

	/**
	 * Why a producer stopped: a cause plus either a message or the error behind it.
	 */
	private static final class CloseReason {

		private final Cause cause;
		private final String message;
		private final Throwable error;

		/**
		 * UNDEFINED is the producer's starting reason, EXTERNAL a stop request, ERROR a failure
		 * and SUCCESS a complete run; end logs each and only SUCCESS waits for the consumer.
		 */
		private enum Cause {
			UNDEFINED, EXTERNAL, ERROR, SUCCESS
		}

		private CloseReason(Cause cause, String message, Throwable error) {
			this.cause = cause;
			this.message = message;
			this.error = error;
		}

		/**
		 * Prefers the message, then the error's toString, then a fixed text; a reason from onInit
		 * therefore reads "Undefined close reason".
		 */
		public String getMessage() {
			if (message != null) {
				return message;
			} else if (error != null) {
				return error.toString();
			}
			return "Undefined close reason";
		}

		public Cause getCause() {
			return cause;
		}

		public static CloseReason onRequest(String message) {
			return new CloseReason(Cause.EXTERNAL, message, null);
		}

		public static CloseReason onError(Throwable exception) {
			return new CloseReason(Cause.ERROR, null, exception);
		}

		public static CloseReason onInit() {
			return new CloseReason(Cause.UNDEFINED, null, null);
		}

		public static CloseReason onSuccess(String message) {
			return new CloseReason(Cause.SUCCESS, message, null);
		}
	}

	/**
	 * Runs one query on a pool thread: allocates a connection, calls init to open the iterator,
	 * then repeats hasIteratorNext, iteratorDrainPage, queuing and iteratorMoveToNextPage until no
	 * page is left. Subclasses adapt these steps to one iterator class. The object's monitor
	 * guards every iterator call against end, which closes the iterator, and end runs at most once
	 * per producer.
	 */
	protected static abstract class MatrixObjectIteratorProducer<T extends Type, I extends TypeQuery<T>, MO extends MatrixObject<T, I>, ITERATOR>
			implements NamedThreadFactory.NamedRunnable {

		private static final LoggerWrapper logger = FrameWorkLoggerWrapper
				.getFrameWorkLoggerWrapper(MatrixObjectIteratorProducer.class);

		/**
		 * Set only inside end, under the monitor; run reads it before each iterator step and while
		 * waiting to queue.
		 */
		protected boolean isClosed;

		protected final AtomicBoolean isProducerExhausted;
		protected final AtomicReference<Exception> lastProducerError;
		protected final BlockingQueue<MO> producerQueue;
		protected final String tenant;
		protected final AbstractEnoviaConnectionFactory connectionFactory;
		/**
		 * On success, how long end waits for the consumer to empty the queue; zero or less skips
		 * the wait.
		 */
		protected final long waitForCommandResultEndMillis;

		protected enum LOG_LEVEL {
			VERBOSE, DEBUG, INFO, WARN, ERROR
		}

		protected DateTimeWrapper lastWriteDateTime = DateTimeWrapper.now();

		protected MatrixObjectIteratorProducer(BlockingQueue<MO> producerQueue,
				AbstractEnoviaConnectionFactory connectionFactory, String tenant, AtomicBoolean isProducerExhausted,
				AtomicReference<Exception> lastProducerError, long waitForCommandResultEndMillis) {
			this.producerQueue = producerQueue;
			this.tenant = tenant;
			this.connectionFactory = connectionFactory;
			this.isProducerExhausted = isProducerExhausted;
			this.lastProducerError = lastProducerError;
			this.waitForCommandResultEndMillis = waitForCommandResultEndMillis;
			isClosed = false;
		}

		protected abstract void init(SafeContext clientContext) throws Exception;

		protected abstract String getIndexedName();

		protected abstract String getSource();

		@Override
		public void run() {
			if (logger.isVerboseEnabled()) {
				logger.verboseTenant(tenant, "[{}-{}] Starting iterator thread", logPrefix(), getIndexedName());
			}
			// Each exit path below replaces this reason, so end learns why the run stopped.
			CloseReason reason = CloseReason.onInit();
			Stopwatch generalSw = Stopwatch.createStarted();
			// Measures database time: it runs through connection allocation and init, then only
			// around hasIteratorNext and iteratorMoveToNextPage; queue waits go to waitSw.
			Stopwatch sw = Stopwatch.createStarted();
			Stopwatch waitSw = Stopwatch.createUnstarted();

			SafeContext clientContext;
			try {
				// The connection is named after getName, e.g. "BusinessObject-Part" for a business
				// query on type Part.
				clientContext = connectionFactory.getEnoviaConnection(getName());
				Preconditions.checkNotNull(clientContext, "Allocated Enovia connection must not be null");
				logger.infoTenant(tenant, "Allocated connection for query {} of source {}", getName(), getSource());
			} catch (Exception e) {
				logger.errorTenant(tenant, "Failed to allocate new Enovia connection", e);
				CloseReason errorReason = CloseReason.onError(e);
				// Set before end raises the exhaustion flag, so the consumer throws this exception
				// instead of reporting an empty result.
				lastProducerError.set(e);
				end(errorReason);
				return;
			}

			try {
				// The lock keeps end from closing the iterator while init opens it, and a stop
				// requested before this point means the query is never opened.
				synchronized (this) {
					if (isClosed) {
						reason = CloseReason.onRequest("External call to stop, ending before opening the iterator");
						return;
					}
					init(clientContext);
				}
				sw.stop();
				do {
					Collection<MO> page;
					synchronized (this) {
						if (isClosed) {
							reason = CloseReason
									.onRequest("External call to stop, ending before draining page");
							return;
						}
						sw.start();
						boolean hasIteratorNext = hasIteratorNext();
						sw.stop();
						// Leaves the loop normally, which is the only way to reach the exhaustion
						// and success steps below.
						if (!hasIteratorNext)
							break;
						// Drained and converted under the lock, so a concurrent close waits for
						// the page to finish.
						page = iteratorDrainPage(clientContext);
					}
					// Queued outside the lock so close can run while the producer waits on a full
					// queue.
					for (MO object : page) {
						waitSw.start();
						try {
							// Offering with a one-second timeout blocks the producer while the
							// consumer is behind, yet rechecks the closed state each second; after
							// a close the producer stops within about a second and drops the rest
							// of the page.
							while (!producerQueue.offer(object, 1, TimeUnit.SECONDS)) {
								if (isClosed) {
									reason = CloseReason
											.onRequest("External call to stop, ending copy back drained page");
									return;
								}
							}
							lastWriteDateTime = DateTimeWrapper.now();
						} catch (InterruptedException e) {
							// Only an interruption after a close ends the thread quietly. Otherwise
							// it is restored and recorded as an error.
							if (isClosed) {
								// got an interruption hit by the consumer
								logger.warnTenant(tenant, "Reading thread received an external interruption exception",
										e);
								reason = CloseReason.onRequest("Interruption explicitely requested");
								return;
							}
							// An interruption without a prior close restores the interrupt flag
							// and is rethrown, so the catch below records it as an error.
							Thread.currentThread().interrupt();
							throw e;
						} finally {
							waitSw.stop();
						}
					}

					// The next page is fetched only after every element of the current page has
					// been queued.
					synchronized (this) {

						if (isClosed) {
							reason = CloseReason
									.onRequest("Interruption explicitely requested before iterating to next page");
							return;
						}
						sw.start();
						iteratorMoveToNextPage();
						sw.stop();
					}

				} while (true);
				// Raised only after all elements were offered, so the consumer's final
				// non-blocking flush sees every one of them.
				isProducerExhausted.set(true);
				reason = CloseReason.onSuccess("Gracefully closed after having copied back every data to the consumer queue. Query " + getIndexedName() + " of source " + getSource() + " Completed. Took " + generalSw+ " to complete of which " +sw + " is of database and "+ waitSw +" is spend waiting for consumer.");
			} catch (Exception e) {
				logger.errorTenant(tenant, "An error has occured while browsing page", e);
				reason = CloseReason.onError(e);
				lastProducerError.set(e);
			} catch (Throwable e) {
				logger.errorTenant(tenant, "An error has occured while browsing page", e);
				reason = CloseReason.onError(e);
				lastProducerError.set(new Exception(e));
			} finally {
				try {
					// The nested finally returns the connection even when end throws.
					end(reason);
				} finally {
					if (clientContext != null) {
						connectionFactory.returnConnection(clientContext);
					}
				}
			}
		}

		/**
		 * Reports whether the iterator still has a page to drain; always called under the monitor.
		 */
		protected abstract boolean hasIteratorNext();

		/**
		 * Moves to the next page after the current one has been fully queued.
		 */
		protected abstract void iteratorMoveToNextPage() throws MatrixException;

		/**
		 * Turns the iterator's current page into result objects, using the producer's connection
		 * for any extra loading.
		 */
		protected abstract Collection<MO> iteratorDrainPage(SafeContext clientContext) throws MatrixException;

		/**
		 * Releases the iterator; it must tolerate an iterator that was never opened.
		 */
		protected abstract void closeIterator();

		protected abstract String logPrefix();

		/**
		 * Elements produced so far, as counted by the subclass.
		 */
		public abstract int getProducedCount();

		/**
		 * Idempotent: only the first call acts. It raises the exhaustion flag first so the
		 * consumer winds down for every cause. On success with a positive wait it checks every 50
		 * ms until the consumer empties the queue or the wait passes; with 2000 ms that is about
		 * 40 checks, after which leftover elements are cleared and the consumer sees the end of
		 * results without them. Interruptions while sleeping are ignored.
		 */
		private final synchronized void end(CloseReason reason) {
			if (isClosed)
				return;
			// Ensure that consumer will properly wind down
			isProducerExhausted.getAndSet(true);
			try {
				switch (reason.getCause()) {
				case ERROR:
					if (logger.isVerboseEnabled()) {
						logger.verbose("Forcefully terminate producer because of an error: {}", reason.getMessage());
					}
					break;
				case EXTERNAL:
					if (logger.isVerboseEnabled()) {
						logger.verbose("Forcefully terminate producer on request: {}", reason.getMessage());
					}
					break;
				case SUCCESS:
					if (logger.isVerboseEnabled()) {
						logger.verbose("Successfully terminate producer: {}", reason.getMessage());
					}
					if (waitForCommandResultEndMillis > 0) {
						Stopwatch timer = Stopwatch.createStarted();
						while (!producerQueue.isEmpty()) {
							try {
								TimeUnit.MILLISECONDS.sleep(50);
							} catch (InterruptedException e1) {
							}
							if (timer.elapsed(TimeUnit.MILLISECONDS) > waitForCommandResultEndMillis) {
								break;
							}
						}
						if (!producerQueue.isEmpty()) {
							logger.warn(
									"Timeout expired before the query has been completely consumed. The queue was not empty and has been cleared");
							producerQueue.clear();
						}
					}
					break;
				case UNDEFINED:
					if (logger.isVerboseEnabled()) {
						logger.verbose("Terminates producer on undefined cause: {}", reason.getMessage());
					}
					break;
				default:
					break;
				}
			} finally {
				try {
					// The iterator is closed for every cause, and the producer is marked closed
					// even if closing throws.
					closeIterator();
				} finally {
					isClosed = true;
				}
			}
		}

		@Override
		public String toString() {
			// Uses the name the subclass gives the connection, e.g. "Path-X".
			return getName();
		}

		@Override
		protected void finalize() {
			// Has no effect once end has run.
			this.end(CloseReason.onRequest("Reclaim on finalize"));
		}
	}

	/**
	 * Opens a business-object query on the command's type and turns each drained page into
	 * BusinessObject instances. When the query has path sub-queries, the paths of a whole page are
	 * fetched in one call and attached to each object.
	 */
	private static final class MatrixBusinessObjectIteratorProducer
			extends MatrixObjectIteratorProducer<BusinessObjectType, BusinessObjectTypeQuery, BusinessObject, QueryIterator> {

		private final BusinessObjectLoader busLoader;
		private final PathFetcher pathFetcher;
		private final GetBusinessObjectCommand command;
		private final String vault;
		private final int pageSize;
		private QueryIterator queryIterator;
		/**
		 * Times init, each drain and each page move for the info logs; see iteratorDrainPage for
		 * how the times add up.
		 */
		private Stopwatch chrono = Stopwatch.createUnstarted();
		/**
		 * Objects produced so far; written only by the producer thread.
		 */
		private int total = 0;

		public MatrixBusinessObjectIteratorProducer(BlockingQueue<BusinessObject> consumerQueue,
				AbstractEnoviaConnectionFactory connectionFactory, GetBusinessObjectCommand command, String vault,
				String tenant, int pageSize, AtomicBoolean isProducerExhausted,
				AtomicReference<Exception> lastProducerError, long waitForCommandResultEndMillis) throws Exception {
			super(consumerQueue, connectionFactory, tenant, isProducerExhausted, lastProducerError,
					waitForCommandResultEndMillis);
			this.command = command;
			this.vault = vault;
			this.pageSize = pageSize;
			this.busLoader = new BusinessObjectLoader(command.getQuery(), command.getSource(),
					connectionFactory.getVersion());
			// Null when the query has no path sub-queries; drains then load objects with null
			// paths.
			this.pathFetcher = !command.getQuery().getPathSubQueries().isEmpty()
					? new PathFetcher(command.getQuery().getPathSubQueries(), tenant, command.getSource())
					: null;
			this.queryIterator = null;
		}

		@Override
		protected String getIndexedName() {
			return command.getQuery().getName();
		}

		@Override
		protected String getSource() {
			return command.getSource();
		}

		@Override
		protected void init(SafeContext clientContext) throws Exception {

			// Times the whole query opening, logged once the iterator exists.
			chrono.reset().start();
			Query query = new Query();
			query.setBusinessObjectType(command.getQuery().getName());
			// An empty vault leaves the vault pattern unset.
			if (StringUtils.isNotEmpty(vault)) {
				query.setVaultPattern(vault);
			}
			// Substitution runs only for a non-empty clause; a null result leaves the query
			// without a where expression.
			String where = StringUtils.isNotEmpty(command.getQuery().getWhereClause())
					? applyWhereClausePlaceholderSubstitution(clientContext, command.getQuery().getWhereClause(),
							command.getQuery().getTimestamp())
					: null;

			if (where != null) {
				query.setWhereExpression(where);
			}
			// Whether objects of child types are matched along with the named type.
			query.setExpandType(command.getQuery().isIndexChildrenTypes());

			// Selectables first, then programs, then sub-path ids, kept as a list so duplicates
			// are passed through.
			final List<String> allAttributes = Lists.newArrayList();
			Iterables.addAll(allAttributes, Selectables.getAllEnoviaSelectables(command.getQuery()));
			Iterables.addAll(allAttributes, Selectables.getAllEnoviaPrograms(command.getQuery()));
			Iterables.addAll(allAttributes, Selectables.getAllEnoviaSubPathIds(command.getQuery()));

			if (logger.isVerboseEnabled()) {
				if (where == null) {
					logger.verboseTenant(tenant,
							"(BUSINESS_OBJECT)::[{}] Executing query on types '{}' with selectables '{}'",
							Joiner.on("', '").join(command.getQuery().getAllCVTypeNames()), command.getQuery().getName(),
							Joiner.on("', '").join(allAttributes));
				} else {
					logger.verboseTenant(tenant,
							"(BUSINESS_OBJECT)::[{}] Executing query on types '{}' with selectables '{}' where '{}'",
							Joiner.on("', '").join(command.getQuery().getAllCVTypeNames()), command.getQuery().getName(),
							Joiner.on("', '").join(allAttributes), where);
				}
			}

			logger.infoTenant(tenant,
					"Executing a query on BusinessObject type '{}' whereClause '{}', orderBy '{}', enoviaPageSize={}, indexChild={}, for '{}'",
					query.getBusinessObjectType(), query.getWhereExpression(), command.getOrderBy(), pageSize,
					command.getQuery().isIndexChildrenTypes(), command.getSource());
			// The Throttler is consulted with a key built from the query's id before the iterator
			// is opened.
			Throttler.getInstance().request("GetBusinessObjects::" + command.getQuery().getRef().getId());
			if (StringUtils.isEmpty(command.getOrderBy())) {
				// Shorts.checkedCast throws IllegalArgumentException for a pageSize above 32767,
				// e.g. 40000, so the query never opens and the consumer gets the error.
				queryIterator = query.getIterator(clientContext.getContext(), new StringList(allAttributes.toArray(new String[0])), Shorts.checkedCast(pageSize));

			} else {
				// With an order-by, the single expression is passed as the sort list.
				queryIterator = query.getIterator(clientContext.getContext(), new StringList(allAttributes.toArray(new String[0])), Shorts.checkedCast(pageSize),
						new StringList(new String[] { command.getOrderBy() }));
			}
			clientContext.clearClientTasks(logger);
			logger.infoTenant(tenant, "Query on BusinessObject '{}' executed in {} (enoviaPageSize={})", command.getQuery().getName(), chrono, pageSize);
			chrono.reset();
			// Resets the count in case init runs again on the same producer.
			total = 0;
		}

		@Override
		public String getName() {
			return "BusinessObject-" + getIndexedName();
		}

		@Override
		protected Collection<BusinessObject> iteratorDrainPage(SafeContext clientContext) throws MatrixException {
			chrono.start();
			BusinessObjectWithSelectList objects = queryIterator.drainPage();
			List<BusinessObject> page = Lists.newArrayListWithCapacity(objects.size());
			int nbPath = 0;
			if (pathFetcher != null) {
				Map<BusinessObjectWithSelect, Collection<PathContainer>> pathsCacheByBusinessObject = pathFetcher
						.loadBusWithSelect(clientContext, objects);
				for (BusinessObjectWithSelect objectWithSelect : objects) {
					Collection<PathContainer> paths = CollectionUtils
							.orEmptyCollection(pathsCacheByBusinessObject.get(objectWithSelect));
					nbPath += paths.size();
					page.add(busLoader.load(clientContext, objectWithSelect, paths));
				}
			} else {
				for (BusinessObjectWithSelect objectWithSelect : objects) {
					page.add(busLoader.load(clientContext, objectWithSelect, null));
				}
			}
			// Running total for logs and getProducedCount.
			total += page.size();
			if (pathFetcher != null) {
				logger.infoTenant(tenant,
						"Drained a new page of {} BusinessObject(s) '{}' and {} paths for '{}' in {} (total={})",
						page.size(), command.getQuery().getName(), nbPath, command.getSource(), chrono, total);
			} else {
				logger.infoTenant(tenant, "Drained a new page of {} BusinessObject(s) '{}' for '{}' in {} (total={})",
						page.size(), command.getQuery().getName(), command.getSource(), chrono, total);
			}
			// The move to the next page starts and stops chrono without resetting it, so the time
			// logged for each page after the first also includes moving to it.
			chrono.reset();
			return page;
		}

		@Override
		protected boolean hasIteratorNext() {
			return queryIterator.hasNext();
		}

		@Override
		protected void iteratorMoveToNextPage() throws MatrixException {
			chrono.start();
			// Each page move asks the Throttler with one shared key, unlike the per-query key used
			// when opening.
			Throttler.getInstance().request("GetBusinessObjects::page");
			queryIterator.nextPage();
			chrono.stop();
		}

		@Override
		protected String logPrefix() {
			return "BusinessObject";
		}

		@Override
		protected void closeIterator() {
			// Null when init never ran, e.g. a stop before opening.
			if (queryIterator != null) {
				logger.infoTenant(tenant, "Closing query iterator over BusinessObject type '{}', for '{}'",
						command.getQuery().getName(), command.getSource());
				queryIterator.close();
			}
		}

		@Override
		public int getProducedCount() {
			return total;
		}
	}

	/**
	 * Relationship counterpart of the business-object producer: same query set-up without
	 * child-type expansion, and the same page loading with optional paths.
	 */
	private static final class MatrixRelationshipIteratorProducer extends
			MatrixObjectIteratorProducer<RelationshipType, RelationshipTypeQuery, Relationship, RelationshipQueryIterator> {

		private final GetRelationshipCommand command;
		private final String vault;
		private final int pageSize;
		private RelationshipQueryIterator queryIterator;
		private final RelationshipLoader relLoader;
		private final PathFetcher pathFetcher;
		private final Stopwatch chrono = Stopwatch.createUnstarted();
		/**
		 * Relationships produced so far; written only by the producer thread.
		 */
		private int total = 0;

		public MatrixRelationshipIteratorProducer(BlockingQueue<Relationship> consumerQueue,
				AbstractEnoviaConnectionFactory connectionFactory, GetRelationshipCommand command, String vault,
				String tenant, int pageSize, AtomicBoolean isProducerExhausted,
				AtomicReference<Exception> lastProducerError, long waitForCommandResultEndMillis) throws Exception {
			super(consumerQueue, connectionFactory, tenant, isProducerExhausted, lastProducerError,
					waitForCommandResultEndMillis);
			this.command = command;
			this.vault = vault;
			this.pageSize = pageSize;
			this.relLoader = new RelationshipLoader(command.getQuery(), command.getSource(),
					connectionFactory.getVersion());
			// Null when there are no path sub-queries; relationships are then loaded with null
			// paths.
			this.pathFetcher = !command.getQuery().getPathSubQueries().isEmpty()
					? new PathFetcher(command.getQuery().getPathSubQueries(), tenant, command.getSource())
					: null;
			this.queryIterator = null;
		}

		@Override
		protected void init(SafeContext clientContext) throws Exception {

			// Times the query opening, logged once the iterator exists.
			chrono.reset().start();
			RelationshipQuery query = new RelationshipQuery();
			query.setRelationshipType(command.getQuery().getName());
			if (StringUtils.isNotEmpty(vault)) {
				query.setVaultPattern(vault);
			}
			// Substituted only when the clause is non-empty; otherwise no where expression is set.
			String whereClause = StringUtils.isNotEmpty(command.getQuery().getWhereClause())
					? applyWhereClausePlaceholderSubstitution(clientContext, command.getQuery().getWhereClause(),
							command.getQuery().getTimestamp())
					: null;

			if (whereClause != null) {
				query.setWhereExpression(whereClause);
			}

			// Same order as for business objects: selectables, programs, then sub-path ids.
			final List<String> allAttributes = Lists.newArrayList();
			Iterables.addAll(allAttributes, Selectables.getAllEnoviaSelectables(command.getQuery()));
			Iterables.addAll(allAttributes, Selectables.getAllEnoviaPrograms(command.getQuery()));
			Iterables.addAll(allAttributes, Selectables.getAllEnoviaSubPathIds(command.getQuery()));
			if (logger.isVerboseEnabled()) {
				if (whereClause == null) {
					logger.verboseTenant(tenant, "(RELATIONSHIP)::Executing query on type '{}' with selectables '{}'",
							command.getQuery().getName(), Joiner.on("', '").join(allAttributes));
				} else {
					logger.verboseTenant(tenant,
							"(RELATIONSHIP)::Executing query on type '{}' with selectables '{}' where '{}'",
							command.getQuery().getName(), Joiner.on("', '").join(allAttributes), whereClause);
				}
			}

			logger.infoTenant(tenant,
					"Executing a query on Relationship type '{}', whereClause '{}', orderBy '{}', enoviaPageSize={}, for '{}'",
					query.getRelationshipType(), query.getWhereExpression(), command.getOrderBy(), pageSize,
					command.getSource());
			// The Throttler is consulted with a key built from the query's id before the iterator
			// opens.
			Throttler.getInstance().request("GetRelationships::" + command.getQuery().getRef().getId());
			if (StringUtils.isEmpty(command.getOrderBy())) {
				// Shorts.checkedCast rejects a pageSize above 32767 with IllegalArgumentException.
				queryIterator = query.getIterator(clientContext.getContext(), new StringList(allAttributes.toArray(new String[0])), Shorts.checkedCast(pageSize));
			} else {
				queryIterator = query.getIterator(clientContext.getContext(), new StringList(allAttributes.toArray(new String[0])), Shorts.checkedCast(pageSize),
						new StringList(new String[] { command.getOrderBy() }));
			}
			clientContext.clearClientTasks(logger);
			logger.infoTenant(tenant, "Query on Relationship '{}' executed in {} (enoviaPageSize={})",
					command.getQuery().getName(), chrono, pageSize);
			chrono.reset();
			total = 0;
		}

		@Override
		protected String getIndexedName() {
			return command.getQuery().getName();
		}

		@Override
		protected String getSource() {
			return command.getSource();
		}

		@Override
		public String getName() {
			return "Relationship-" + getIndexedName();
		}

		@Override
		protected Collection<Relationship> iteratorDrainPage(SafeContext clientContext) throws MatrixException {
			chrono.start();
			RelationshipWithSelectList rels = queryIterator.drainPage();
			List<Relationship> page = Lists.newArrayListWithCapacity(rels.size());
			int nbPath = 0;
			if (pathFetcher != null) {
				Map<RelationshipWithSelect, Collection<PathContainer>> pathsCacheByRelationships = pathFetcher
						.loadRelWithSelect(clientContext, rels);
				for (RelationshipWithSelect relWithSelect : rels) {
					Collection<PathContainer> paths = CollectionUtils
							.orEmptyCollection(pathsCacheByRelationships.get(relWithSelect));
					nbPath += paths.size();
					page.add(relLoader.load(clientContext, relWithSelect, paths));
				}
			} else {
				for (RelationshipWithSelect relWithSelect : rels) {
					page.add(relLoader.load(clientContext, relWithSelect, null));
				}
			}
			total += page.size();
			if (pathFetcher != null) {
				logger.infoTenant(tenant,
						"Drained a new page of {} Relationship(s) '{}' and {} paths for '{}' in {} (total={})",
						page.size(), command.getQuery().getName(), nbPath, command.getSource(), chrono, total);
			} else {
				logger.infoTenant(tenant, "Drained a new page of {} Relationship(s) '{}' for '{}' in {} (total={})",
						page.size(), command.getQuery().getName(), command.getSource(), chrono, total);
			}
			// As for business objects, the logged time of later pages includes the preceding page
			// move.
			chrono.reset();
			return page;
		}

		@Override
		protected boolean hasIteratorNext() {
			return queryIterator.hasNext();
		}

		@Override
		protected void iteratorMoveToNextPage() throws MatrixException {
			chrono.start();
			Throttler.getInstance().request("GetRelationships::page");
			queryIterator.nextPage();
			chrono.stop();
		}

		@Override
		protected String logPrefix() {
			return "Relationship";
		}

		@Override
		protected void closeIterator() {
			// Null when the iterator was never opened.
			if (queryIterator != null) {
				logger.infoTenant(tenant, "Closing query iterator over Relationship type '{}' for '{}'",
						command.getQuery().getName(), command.getSource());
				queryIterator.close();
			}
		}

		@Override
		public int getProducedCount() {
			return total;
		}
	}

	/**
	 * Runs a path query and builds its own pages from a per-element iterator, then loads each
	 * batch into PathContainer objects wrapped as PathImpl. There is no order-by and no server
	 * page move.
	 */
	private static final class MatrixPathIteratorProducer
			extends MatrixObjectIteratorProducer<PathType, PathQuery, Path, PathQueryIterator> {

		private final GetPathCommand command;
		private final String vault;
		private final int pageSize;
		private final PathLoader loader;
		private PathQueryIterator queryIterator;
		/**
		 * Element iterator taken from the query iterator at init; iteratorDrainPage pulls from it.
		 */
		private Iterator<PathWithSelect> iter;
		private final Stopwatch chrono = Stopwatch.createUnstarted();
		/**
		 * Counts path rows pulled from iter, before loading.
		 */
		private int total = 0;

		public MatrixPathIteratorProducer(BlockingQueue<Path> consumerQueue,
				AbstractEnoviaConnectionFactory connectionFactory, GetPathCommand command, String vault, String tenant,
				int pageSize, AtomicBoolean isProducerExhausted, AtomicReference<Exception> lastProducerError,
				long waitForCommandResultEndMillis) throws Exception {
			super(consumerQueue, connectionFactory, tenant, isProducerExhausted, lastProducerError,
					waitForCommandResultEndMillis);
			this.command = command;
			this.vault = vault;
			this.pageSize = pageSize;
			this.loader = new PathLoader(command.getQuery(), tenant, command.getSource(), pageSize);
		}

		@Override
		protected void init(SafeContext clientContext) throws Exception {
			chrono.start();
			matrix.db.PathQuery query = new matrix.db.PathQuery();
			// The path type is set only when the reference has a non-empty full name; otherwise
			// the query is not restricted to a path type.
			if (StringUtils.isNotEmpty(command.getQuery().getRef().getFullName())) {
				query.setPathType(command.getQuery().getRef().getFullName());
			}
			if (StringUtils.isNotEmpty(vault)) {
				query.setVaultPattern(vault);
			}
			String where = StringUtils.isNotEmpty(command.getQuery().getWhereClause())
					? applyWhereClausePlaceholderSubstitution(clientContext, command.getQuery().getWhereClause(),
							command.getQuery().getTimestamp())
					: null;
			if (where != null) {
				query.setWhereExpression(where);
			}

			// Fixed selectables requested for every path, on top of the query's own.
			String[] basicPathAttribute = new String[] { "id", "type", "element.value", "element.kind",
					"element.type", "element.physicalid", "element.logicalid", "element.majorid", "element.proxystamp",
					"element.relevant", "owner.id", "owner.physicalid", "owner.name", "owner.modified", "owner.owner", "owner.type",
					"owner.type.admintype", "attribute[Role]", "attribute[RoleSemantics]", "attribute[LastPIDAndRole]" };

			// A TreeSet sorts the selectables and collapses duplicates between the fixed list and
			// the query's own; sub-path ids are not added for paths.
			final Set<String> allAttributes = Sets.newTreeSet();
			Iterables.addAll(allAttributes, Selectables.getAllEnoviaSelectables(command.getQuery()));
			Iterables.addAll(allAttributes, Selectables.getAllEnoviaPrograms(command.getQuery()));
			allAttributes.addAll(Arrays.asList(basicPathAttribute));

			if (logger.isVerboseEnabled()) {
				if (StringUtils.isEmpty(command.getWhereClause())) {
					logger.verboseTenant(tenant, "(PATH)::Executing query on type '{}' with selectables '{}'",
							query.getRelationshipType(), Joiner.on("', '").join(allAttributes));
				} else {
					logger.verboseTenant(tenant,
							"(PATH)::Executing query on type '{}' with selectables '{}' where '{}'",
							query.getRelationshipType(), Joiner.on("', '").join(allAttributes),
							query.getWhereExpression());
				}
			}

			logger.infoTenant(tenant, "Executing a query on Path type '{}' whereClause '{}', enoviaPageSize={}, for '{}'",
					getIndexedName(), query.getWhereExpression(), pageSize, command.getSource());
			Throttler.getInstance().request("GetPath::" + command.getQuery());
			// An empty sort list means no order-by is applied.
			queryIterator = query.getIterator(clientContext.getContext(), new StringList(allAttributes.toArray(new String[0])),
					Shorts.checkedCast(pageSize), new StringList());
			iter = queryIterator.iterator();
			clientContext.clearClientTasks(logger);
			logger.infoTenant(tenant, "Query on Path '{}' executed in {} (enoviaPageSize={})", getIndexedName(), chrono, pageSize);
			chrono.reset();
			total = 0;

		}

		@Override
		protected String getIndexedName() {
			return command.getQuery().getName();
		}

		@Override
		protected String getSource() {
			return command.getSource();
		}

		@Override
		public String getName() {
			return "Path-" + getIndexedName();
		}

		@Override
		protected Collection<Path> iteratorDrainPage(SafeContext clientContext) throws MatrixException {
			chrono.start();
			List<PathWithSelect> rels = Lists.newArrayListWithCapacity(pageSize);
			// Fills up to pageSize rows: with pageSize 100 and 250 rows left, successive calls
			// return 100, 100 and 50.
			while (iter.hasNext() && rels.size() < pageSize) {
				rels.add(iter.next());
				total += 1;
			}
			// Logged before loading, so the time shown covers only pulling rows.
			logger.infoTenant(tenant, "Drained a new page of {} Path(s) '{}' for '{}' in {} (total={})", rels.size(),
					command.getQuery(), command.getSource(), chrono, total);
			chrono.reset();
			// The page returned holds one PathImpl for each container the loader returns.
			Collection<PathContainer> pathContainer = loader.load(clientContext, rels, null);
			Collection<Path> paths = Lists.newArrayListWithCapacity(pathContainer.size());
			for (PathContainer path : pathContainer) {
				paths.add(new PathImpl(command.getQuery(), path));
			}
			return paths;
		}

		@Override
		protected boolean hasIteratorNext() {
			return queryIterator.hasNext();
		}

		@Override
		protected void iteratorMoveToNextPage() throws MatrixException {
			// No need to iterate.
		}

		@Override
		protected String logPrefix() {
			return "Path";
		}

		@Override
		protected void closeIterator() {
			// Null when the query was never opened.
			if (queryIterator != null) {
				logger.infoTenant(tenant, "Closing query iterator over Path type '{}' for '{}'",
						command.getQuery().getRef().getFullName(), command.getSource());
				queryIterator.close();
			}
		}

		@Override
		public int getProducedCount() {
			return total;
		}
	}

}
