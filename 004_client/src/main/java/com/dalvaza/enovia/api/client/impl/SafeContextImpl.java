/*
 * Implements SafeContext over one matrix.db.Context, passing transaction, identity and session
 * calls straight to it. The tenant and session name are fixed at construction, while the server
 * version may be given or left null; when null, getVersion runs the MQL version command once and
 * caches the parsed result. newContextFromThisSession derives a connected frame context for
 * another user and wraps it with the same tenant and version.
 */
package com.dalvaza.enovia.api.client.impl;

import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.helper.EnoviaVersions;
import com.dalvaza.enovia.api.container.helper.MQLCommands;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.google.common.base.Splitter;
import com.matrixone.jdl.MatrixSession;

import java.util.Collections;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.apache.commons.lang3.StringUtils;

/**
 * Wraps one matrix.db.Context. The transaction and status calls go to the context; the server
 * version is looked up once (MQL "version") when it was not given.
 */
public class SafeContextImpl implements SafeContext {

	private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(SafeContextImpl.class);

	private final Context context;

	private final String tenant;

	private final String sessionName;

	/**
	 * Not final: filled by the first getVersion call when the constructor received null.
	 */
	private EnoviaServerVersion version;

	public SafeContextImpl(Context context, String tenant, EnoviaServerVersion version, String sessionName) {
		this.context = context;
		this.tenant = tenant;
		this.version = version;
		this.sessionName = sessionName;
	}

	@Override
	public void clearClientTasks(LoggerWrapper logger) {
		if (logger.isVerboseEnabled()) {
			logger.verbose("Clearing client tasks of session '{}'", sessionName);
		}
		context.clearClientTasks();
	}

	@Override
	public SafeContext newContextFromThisSession(String user, String role, String vault, String url) throws MatrixException {
		// A frame of this session acting as the given user: no password is needed on a shared session.
		final Context frame = context.getFrameContext(user);
		// The user is set on the frame before connecting; role and vault are reset only when
		// given, so empty values keep the frame's own.
		frame.setUser(user);
		if (StringUtils.isNotEmpty(role)) {
			frame.resetRole(role);
		}
		if (StringUtils.isNotEmpty(vault)) {
			frame.resetVault(vault);
		}
		// The frame is connected before being wrapped, so the returned context can be used at
		// once.
		frame.connect();
		// Shares the tenant and the cached version, which may be null and is then looked up by the
		// new wrapper; the session name gets the user appended, so "s1" with user "u1" gives
		// "s1[u1]".
		return new SafeContextImpl(frame, tenant, version, sessionName + "[" + user + "]");
	}

	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public void start(boolean write) throws Exception {
		context.start(write);
	}

	@Override
	public boolean isStarted() {
		// A transaction type of zero means no transaction is open.
		return context.getTransactionType() != 0;
	}

	@Override
	public void abort() throws MatrixException {
		// Aborting with no transaction open does nothing rather than calling the context.
		if (isStarted()) {
			context.abort();
		}
	}

	@Override
	public void shutdown() throws MatrixException {
		context.shutdown();
	}

	@Override
	public void commit() throws MatrixException {
		context.commit();
	}

	@Override
	public String getUser() {
		return context.getUser();
	}

	@Override
	public String getRole() {
		return context.getRole();
	}

	@Override
	public boolean isConnected() {
		return context.isConnected();
	}

	@Override
	public MatrixSession getSession() {
		return context.getSession();
	}

	@Override
	public String getTenant() {
		return tenant;
	}

	@Override
	public Class<?> getCreatorClass() {
		return SafeContextImpl.class;
	}

	/**
	 * Synchronized so that concurrent first calls run the MQL command once and all see the same
	 * cached version.
	 */
	@Override
	public synchronized EnoviaServerVersion getVersion() throws Exception {
		if (version == null) {
			// The last non-empty line of "version" holds the server release, e.g. "V6R2015x".
			String lastLine = null;
			// Lines are trimmed and empty ones dropped before the last is taken, so trailing blank
			// lines in the output do not count.
			for (String line : Splitter.on('\n').trimResults().omitEmptyStrings()
					.split(MQLCommands.runSubstitutedParams(logger, "version", Collections.<String>emptyList(), this))) {
				lastLine = line;
			}
			// With no output lines the version stays null, so the next call runs the command
			// again.
			if (lastLine == null) {
				throw new Exception("Cannot read the ENOVIA version: MQL 'version' gave no output");
			}
			version = EnoviaVersions.parseServerVersion(lastLine);
		}
		return version;
	}

	@Override
	public String getSessionName() {
		return sessionName;
	}

	@Override
	public String toString() {
		return "SafeContext[" + sessionName + "]";
	}
}
