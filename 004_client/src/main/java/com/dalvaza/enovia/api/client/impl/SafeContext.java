/*
 * Contract for one wrapped ENOVIA connection: access to the underlying context and session,
 * transaction control, user and role, tenant and server version.
 */
package com.dalvaza.enovia.api.client.impl;

import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.matrixone.jdl.MatrixSession;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * One ENOVIA connection handed out by a connection factory: the wrapped context with its
 * transaction and status calls.
 */
public interface SafeContext {

	void clearClientTasks(LoggerWrapper logger);

	SafeContext newContextFromThisSession(String user, String role, String vault, String url) throws MatrixException;

	Context getContext();

	/**
	 * In SafeContextImpl the flag goes straight to the context's start, and isStarted reads the
	 * context's transaction type.
	 */
	void start(boolean write) throws Exception;

	boolean isStarted();

	void abort() throws MatrixException;

	void shutdown() throws MatrixException;

	void commit() throws MatrixException;

	String getUser();

	String getRole();

	boolean isConnected();

	MatrixSession getSession();

	String getTenant();

	Class<?> getCreatorClass();

	/**
	 * In SafeContextImpl the version is looked up once and cached.
	 */
	EnoviaServerVersion getVersion() throws Exception;

	String getSessionName();
}
