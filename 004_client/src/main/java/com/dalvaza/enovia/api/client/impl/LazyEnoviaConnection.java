/*
 * Lazily wraps a SafeContext that the factory creates on first real use, keyed by the creator
 * class. Methods that need a live session (clearClientTasks, newContextFromThisSession,
 * getContext, start, getVersion) first call initContext. The others only forward if a context
 * already exists and otherwise do nothing or return null or false, so they never open a
 * connection. The single shared field is published with double-checked locking, which lets
 * concurrent callers create at most one context.
 */
package com.dalvaza.enovia.api.client.impl;

import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.matrixone.jdl.MatrixSession;

import matrix.db.Context;
import matrix.util.MatrixException;

public class LazyEnoviaConnection implements SafeContext {

	private final Object contextLock = new Object();
	private final Class<?> creatorClass;
	private final AbstractEnoviaConnectionFactory connectionFactory;
	/**
	 * Volatile so that a context assigned inside the lock is seen by the unlocked null checks in
	 * every method.
	 */
	private volatile SafeContext wrappedContext;

	public LazyEnoviaConnection(
			AbstractEnoviaConnectionFactory connectionFactory,
			Class<?> creatorClass) {
		this.connectionFactory = connectionFactory;
		this.creatorClass = creatorClass;
	}

	/**
	 * The first check skips the lock once a context exists. The second check, made inside the
	 * lock, stops two threads that both saw null from each asking the factory for a connection.
	 */
	private void initContext() {
		if (wrappedContext != null) {
			return;
		}
		synchronized (contextLock) {
			if (wrappedContext != null) {
				return;
			}
			try {
				wrappedContext = connectionFactory.getEnoviaConnection(creatorClass);
			} catch (Exception e) {
				// Any factory failure becomes an IllegalStateException and the field stays null,
				// so the next call tries the factory again.
				throw new IllegalStateException("Cannot load context from factory");
			}
		}
	}

	@Override
	public void clearClientTasks(LoggerWrapper logger) {
		initContext();
		wrappedContext.clearClientTasks(logger);
	}

	@Override
	public SafeContext newContextFromThisSession(String user, String role, String vault, String url) throws MatrixException {
		initContext();
		return wrappedContext.newContextFromThisSession(user, role, vault, url);
	}

	@Override
	public Context getContext() {
		initContext();
		return wrappedContext.getContext();
	}

	@Override
	public void start(boolean ask) throws Exception {
		initContext();
		wrappedContext.start(ask);
	}

	@Override
	public boolean isStarted() {
		// Reports false rather than creating a context just to answer.
		return wrappedContext != null && wrappedContext.isStarted();
	}

	@Override
	public void abort() throws MatrixException {
		if (wrappedContext != null) {
			wrappedContext.abort();
		}
	}

	@Override
	public void shutdown() throws MatrixException {
		if (wrappedContext != null) {
			wrappedContext.shutdown();
		}
	}

	@Override
	public void commit() throws MatrixException {
		if (wrappedContext != null) {
			wrappedContext.commit();
		}
	}

	@Override
	public String getUser() {
		return (wrappedContext == null) ? null : wrappedContext.getUser();
	}

	@Override
	public String getRole() {
		return (wrappedContext == null) ? null : wrappedContext.getRole();
	}

	@Override
	public boolean isConnected() {
		return (wrappedContext != null) && wrappedContext.isConnected();
	}

	@Override
	public MatrixSession getSession() {
		return (wrappedContext == null) ? null : wrappedContext.getSession();
	}

	@Override
	public String getTenant() {
		return (wrappedContext == null) ? null : wrappedContext.getTenant();
	}

	@Override
	public Class<?> getCreatorClass() {
		return creatorClass;
	}

	@Override
	public EnoviaServerVersion getVersion() throws Exception {
		initContext();
		return wrappedContext.getVersion();
	}

	@Override
	public String getSessionName() {
		// Before any context exists this gives the creator's simple name, for example
		// "OrderService" for a class named OrderService, and after that it gives the wrapped
		// context's own session name.
		return (wrappedContext == null) ? creatorClass.getSimpleName() : wrappedContext.getSessionName();
	}

}
