package com.dalvaza.enovia.api.client.impl;

import com.dalvaza.enovia.api.client.Cancelable;
import com.dalvaza.enovia.api.client.command.ClosableCommandResult;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.DateTimeDisplay;
import com.dalvaza.papi.enovia.commons.utils.DateTimeWrapper;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.NoSuchElementException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;

/** 
 * 
 * Abstract class to have a producer/consumer CommandResult implementation
 * 
 *
 * @param <R>
 * @param <P>
 */
public abstract class AbstractProducerCommandResult<R extends Serializable, P> implements ClosableCommandResult<R>,Runnable,Cancelable
 {
	private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(AbstractProducerCommandResult.class);
	
	/**
	 * Time to wait, expressed in {@link #timeToWaitOnCancelTimeUnit}
	 */
	private final int timeToWaitOnCancel;

    /**
     * Time unit factor for time to wait
     * @see #timeToWaitOnCancel
     */
    private final TimeUnit timeToWaitOnCancelTimeUnit;
	
	/**
	 * Canceled as a producer
	 */
	private volatile boolean canceled = false;
	
	/**
	 * Closed as a client
	 */
	private volatile boolean closed = false;
	
	/**
	 * Failure that ended production, if any
	 */
	private volatile Throwable failure = null;
	
	/**
	 * If producer is in running state
	 */
	protected volatile boolean running = true;
	
	/**
	 * Payload queue
	 */
	protected final BlockingQueue<Message<R>> payloadQueue;
	
	protected final AbstractMatrixObjectCommandResultFactory commandResultFactory;
	
	/**
	 * Date time of last next call
	 */
	private DateTimeWrapper lastNextCall = DateTimeWrapper.now();
	
	/**
	 * current message for this iterator
	 */
	private Message<R> currentMessage;
	/**
	 * Create the command result
	 * 
	 * @param queueCapacity
	 * @param commandTimeToWaitOnCancel
	 * @param commandTimeToWaitOnCancelTimeUnit
	 */
	public AbstractProducerCommandResult(AbstractMatrixObjectCommandResultFactory commandResultFactory,
			int queueCapacity,int commandTimeToWaitOnCancel,TimeUnit commandTimeToWaitOnCancelTimeUnit)
	{
		this.commandResultFactory = commandResultFactory;
		// The bounded queue limits how far the producer can run ahead of the consumer;
		// ArrayBlockingQueue rejects a capacity below 1.
		payloadQueue = new ArrayBlockingQueue<Message<R>>(queueCapacity);
		timeToWaitOnCancel = commandTimeToWaitOnCancel;
		timeToWaitOnCancelTimeUnit = commandTimeToWaitOnCancelTimeUnit;
		this.currentMessage = null;
	}
	
	
	
	/**
	 * Default constructor for {@link AbstractProducerCommandResult}
	 * 
	 * Set as {@link #timeToWaitOnCancel} a default 120 seconds
	 * 
	 * @param queueCapacity
	 */
	public AbstractProducerCommandResult(AbstractMatrixObjectCommandResultFactory commandResultFactory,int queueCapacity)
	{
		// The default waits 120 seconds for the hasNext timeout, the producer inactivity timeout
		// and the cancel drain.
		this(commandResultFactory,queueCapacity,120,TimeUnit.SECONDS);
	}
	
	public boolean isEnded()
	{
		return closed | canceled | !running;
	}

	@Override
	public final boolean hasNext(long l,TimeUnit timeUnit) throws TimeoutException,InterruptedException 
	{
		// Pinging on every consumer call resets the producer's inactivity clock checked by
		// isTimedOut in run().
		ping();
		if(failure != null)
			throw new IllegalStateException("Production failed before the end of the ENOVIA iterator",failure);
		// Once canceled or stopped without a producer failure, this returns false even if payloads are still queued.
		if(canceled | !running)
			return false;
		
		if(this.currentMessage==null)
		{
			// The polled message stays in currentMessage until next() consumes it, so calling
			// hasNext repeatedly never drops an element; a null poll means nothing arrived within
			// the wait.
			this.currentMessage = payloadQueue.poll(l,timeUnit);
			if(this.currentMessage == null)
				throw new TimeoutException();
		}
		
		if(currentMessage instanceof EndObjectMessage)
		{
			verbose("Iterator finished ({})",payloadQueue.size());
			// Reaching the end marker stops the producer loop in run() and makes later hasNext
			// calls return false without polling.
			running = false;
			return false;
		}
		return true;
	}
	
	@Override
	public final boolean hasNext() 
	{
		try
		{
			return hasNext(timeToWaitOnCancel, timeToWaitOnCancelTimeUnit);
		}
		catch(TimeoutException timeout)
		{
			// A timeout is reported differently when the result was closed, canceled or stopped
			// while waiting.
			if(isEnded())
				throw new IllegalStateException("Prematurely ended while trying to get next object from ENOVIA iterator");		
			
			throw new IllegalStateException("Timeout occured while trying to get next object from ENOVIA iterator");
		}
		catch(InterruptedException interrupted)
		{
			throw new IllegalStateException("Thread was interruptes while querying for next element",interrupted);		
		}
	}
	
	@Override
	public final R next() 
	{
		ping();
		Preconditions.checkState(this.currentMessage != null,"One must invoke hasNext() before invoking next()");
		// The end marker is checked before getPayload, because its getPayload throws.
		if(currentMessage instanceof EndObjectMessage)
			throw new NoSuchElementException();
		
		R payload = currentMessage.getPayload();
		
		// Clearing the message makes the next hasNext poll the queue again.
		currentMessage = null;
		return payload;
	}
	
	public boolean isClosed() 
	{
		return closed;
	}
	
	/**
	 * Producer consumer handling
	 */
	@Override
	public void run() 
	{
		// The thread is renamed only if its name does not already contain the producer's thread
		// name.
		if(!StringUtils.contains(Thread.currentThread().getName(),this.getThreadName()))
			Thread.currentThread().setName(getThreadName());
		
		try
		{	
			onStart();
			while(!isEnded())
			{
				// With no hasNext or next call for timeToWaitOnCancel, the producer cancels itself
				// and the loop exits on its next check.
				if(this.isTimedOut())
				{
					error("Producer timeout");
					canceled = true;
				}
				
				if(isVerboseEnabled())
					verbose("Producing");
				
				Iterable<P> producedDataIt = produce();
				// A null result is retried on the next loop turn rather than ending production.
				if(producedDataIt == null)
				{
					error("No object produced");
					continue;
				}

				// Each push retries until the bounded queue has room, so a slow consumer throttles
				// this loop.
				for(P producedData : producedDataIt)
					push(transform(producedData));
			}
		}
		catch(Throwable e)
		{
			failure = e;
			error("An error has occured while processing producer",e);
			
			try
			{
				cancelProduction();
			}
			catch(Exception e1)
			{
				error("An error has occured while canceling production",e1);
			}

			// Canceled is set after cancelProduction so the failure is reported through isEnded.
			canceled = true;
		}
		finally
		{
			// The finally block always clears running and unregisters from the factory, which
			// unblocks close() and ends pending push retries.
			running=false;
			
			if(commandResultFactory != null)
				commandResultFactory.markAsClosed(this);
		}
		
		// Payloads left after the producer stopped are dropped.
		payloadQueue.clear();
		
		try
		{
			onStop();
		}
		catch(Exception e)
		{
			error("Cannot run on stop command",e);
		}
		
		info("Stopped");
		Thread.currentThread().setName(getThreadName() +"-Stopped");
	}
	
	/**
	 * Custom implementation on start
	 * @throws Exception if an error occurs while executing this special onStart implementation
	 */
	protected abstract void onStart() throws Exception;
	
	/**
	 * Produce objects of technical type P.<br>
	 * 
	 * It should be noted that this method can be in waiting state like doing a MQL command
	 * 
	 * @return the produced objects or null if nothing was produced
	 */
	protected abstract Iterable<P> produce() throws Exception;
	
	/**
	 * Custom implementation on stop
	 * @throws Exception if an error occurs while executing a custom onStop implementation
	 */
	protected abstract void onStop() throws Exception;
	
	/**
	 * Ping client, we are in user call i.e. calling next or hasNext on the result
	 */
	protected final void ping()
	{
		lastNextCall = DateTimeWrapper.now();
	}
	
	/**
	 * Detect if producer is timed out
	 * @return true if the producer should be considered has time out
	 */
	protected boolean isTimedOut()
	{
		// For example, with 120 seconds, a last ping at t=0 s and now at t=121 s, now minus 120 s
		// is t=1 s, after the ping, so this returns true.
		return DateTimeWrapper.now().minus(timeToWaitOnCancel, timeToWaitOnCancelTimeUnit).after(lastNextCall);
	}
	
	/**
	 * 
	 * Close the client/command result and wait the command result to be terminated waiting 1 millisecond and escape
	 * after 2 minutes
	 * 
	 * @throws Exception if the command result does not close properly
	 */
	@Override
	public final void close() throws Exception
	{
		verbose("Closing command result");
		if(this.isClosed())
			return;

		// Setting closed makes isEnded true, so the producer loop exits at its next check.
		closed=true;
		int waitCount = 0;
		DateTimeWrapper closeCalledAt = DateTimeWrapper.now();
		
		while(running)
		{
			TimeUnit.MILLISECONDS.sleep(1);
			waitCount++;
			// The wait is 120000 sleeps of at least 1 ms each, so the wait lasts at least 2
			// minutes before this throws.
			if(waitCount>(2*60*1000))
				throw new Exception(this.getThreadName()+ " : Timeout waiting for closure, close called at '"+closeCalledAt.print(new DateTimeDisplay())+"' has expired at '"+DateTimeWrapper.now().print(new DateTimeDisplay())+"'");
		};
	}
	
	/**
	 * Transform the produced element into a payload
	 * @param element the initial element
	 * @return the transformed element
	 */
	protected abstract R transform(P element) throws Exception;
	
	/**
	 * 
	 * @return the internal status or an empty string if not necessary
	 */
	protected abstract String getProducerStatus();
	
	/**
	 * Cancel the initial producer 
	 * @throws Exception if an error occurs while cancel
	 */
	protected abstract void cancelProduction() throws Exception;
	
	@Override
	public final String getStatus()
	{
		return getProducerStatus();
	}
	
	public final boolean isRunning()
	{
		return running;
	}
	
	@Override
	public void cancel() 
	{
		// Nothing is done once the result is closed or already canceled, so a second cancel does
		// not call cancelProduction again.
		if(closed)
			return;
		
		if(canceled)
			return;
		
		verbose("Producer canceled, start cancelation");
		canceled=true;
		
		try
		{
			cancelProduction();
		}
		catch(Exception e)
		{
			error("Failed to cancel production",e);
		}
		
		DateTimeWrapper cancelDeadline = DateTimeWrapper.now().plus(timeToWaitOnCancel, this.timeToWaitOnCancelTimeUnit);
		
		Message<R> message;
		if((message=payloadQueue.peek()) != null)
			if(!(message instanceof EndObjectMessage))
				error("Trying to close a command result that have still {} waiting payload",payloadQueue.size());
		
		// Returns once the queue is empty or its head is the end marker; otherwise the queue is
		// cleared after timeToWaitOnCancel.
		while((message=payloadQueue.peek()) != null && !(message instanceof EndObjectMessage))
		{
			if(DateTimeWrapper.now().after(cancelDeadline))
			{
				info("Force stop or production not stoped");	
				payloadQueue.clear();
				return;
			}
		}
		
	}
	
	/**
	 * Push a payload to the queue
	 * @param payload the payload to be enqueued, null element are ignored
	 */
	protected void push(R payload)
	{
		// Null payloads are never enqueued, so only the end marker can end iteration.
		if(payload == null)
			return;
		
		if(this.isVerboseEnabled())
			verbose("Trying to push a payload of type '{}'",payload.getClass().getName());

		try
		{
			// Offers time out after 10 ms and retry only while not ended, so a closed,
			// stopped or canceled result drops the payload instead of blocking the producer.
			do
			{
				if(payloadQueue.offer(new ObjectMessage<R>(payload),10,TimeUnit.MILLISECONDS))
					return;
			}
			while(!isEnded());

			if(logger.isVerboseEnabled())
				logger.verbose("ProducerCommandResult terminated or canceled");
		}
		catch(InterruptedException intExp)
		{
			failure = intExp;
			try
			{
				cancelProduction();
			}
			catch(Exception e)
			{
				error("Failed to cancel producer thread",e);
			}
			error("Failed to push payload, interrupted",intExp);
			canceled = true;
			Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * Finish the result
	 */
	protected void finish()
	{
		verbose("Finish call trying enqueue");
		
		try
		{
			do
			{
				// If the producer stops, is closed or canceled before there is room in the queue, no
				// end marker is enqueued.
				if(payloadQueue.offer(new EndObjectMessage<R>(),10,TimeUnit.MILLISECONDS))
				{
					verbose("Finished message sent");
					return;
				}
			}
			while(!isEnded());

			if(logger.isVerboseEnabled())
				logger.verbose("ProducerCommandResult terminated or canceled");
		}
		catch(InterruptedException intExp)
		{
			failure = intExp;
			try
			{
				cancelProduction();
			}
			catch(Exception e)
			{
				error("Failed to cancel producer thread",e);
			}
			error("Failed to push payload, interrupted",intExp);
			canceled = true;
			Thread.currentThread().interrupt();
		}
	}
	
	/*
	 * Logging helpers
	 */

	protected final boolean isVerboseEnabled()
	{
		return logger.isVerboseEnabled();
	}
	
	protected final boolean isDebugEnabled()
	{
		return logger.isDebugEnabled();
	}
	
	protected final boolean isInfoEnabled()
	{
		return logger.isInfoEnabled();
	}
	
	protected final void verbose(String message,Object... arguments)
	{
		if(logger.isVerboseEnabled())
			logger.verbose(getThreadNamePrefix() + " : " + message,arguments);
	}
	
	protected final void verbose(String message,Throwable throwable,Object... arguments)
	{
		if(logger.isVerboseEnabled())
			logger.verbose(getThreadNamePrefix() + " : " + message,throwable,arguments);
	}
	
	protected final void debug(String message,Object... arguments)
	{
		if(logger.isDebugEnabled())
			logger.debug(getThreadNamePrefix() + " : " + message,arguments);
	}
	
	protected final void debug(String message,Throwable throwable,Object... arguments)
	{
		if(logger.isDebugEnabled())
			logger.debug(getThreadNamePrefix() + " : " + message,throwable,arguments);
	}
	
	protected final void info(String message,Object... arguments)
	{
		if(logger.isInfoEnabled())
			logger.info(getThreadNamePrefix() + " : " + message,arguments);
	}
	
	protected final void info(String message,Throwable throwable,Object... arguments)
	{
		if(logger.isInfoEnabled())
			logger.info(getThreadNamePrefix() + " : " + message,throwable,arguments);
	}
	
	protected final void warn(String message,Object... arguments)
	{
		if(logger.isWarnEnabled())
			logger.warn(getThreadNamePrefix() + " : " + message,arguments);
	}
	
	protected final void warn(String message,Throwable throwable,Object... arguments)
	{
		if(logger.isWarnEnabled())
			logger.warn(getThreadNamePrefix() + " : " + message,throwable,arguments);
	}
	
	protected final void error(String message,Object... arguments)
	{
		logger.error(getThreadNamePrefix() + " : " + message,arguments);
	}
	
	protected final void error(String message,Throwable throwable,Object... arguments)
	{
		logger.error(getThreadNamePrefix() + " : " + message,throwable,arguments);
	}
	
	private String getThreadNamePrefix()
	{
		String threadName = this.getThreadName();
		// An empty thread name gives log lines with no bracketed prefix.
		if(StringUtils.isEmpty(threadName))
			return "";

		return new StringBuilder("[").append(threadName).append("]").toString();
	}
	
	/**
	 * Get producer thread name
	 * @return the producer thread name
	 */
	protected abstract String getThreadName();

	/*
	 * Messaging system internal representation
	 */

	/**
	 * Generic message interface
	 *
	 * @param <P>
	 */
	protected interface Message<P>
	{
		/**
		 * Retrieve the payload
		 *
		 * @return the payload
		 */
		public P getPayload();
	}

	/**
	 * End of stream marker, its payload cannot be read
	 * 
	 * @param <P>
	 */
	@SuppressWarnings
	({
	    "rawtypes","unused"
	})
	protected static class EndObjectMessage<P> implements Message<P>
	{
		@Override
		public P getPayload()
		{
			throw new IllegalAccessError("Not allowed");
		}
	}

	protected static class ObjectMessage<P> implements Message<P>
	{
		private final P payload;

		public ObjectMessage(P payload)
		{
			this.payload = payload;
		}

		@Override
		public P getPayload()
		{
			return payload;
		}

	}

	@Override
	public String toString() {
		return "AbstractProducerCommandResult [getThreadName()=" + getThreadName() + "]";
	}
}
