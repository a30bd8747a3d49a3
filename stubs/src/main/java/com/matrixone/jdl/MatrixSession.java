// Stand-in for the vendor ENOVIA ADK (com.matrixone.jdl), written from the project's call sites.
package com.matrixone.jdl;

import java.util.UUID;

/** A server session: its id, the database it talks to and the person connected on it. */
public class MatrixSession {
	private final String sessionId = UUID.randomUUID().toString();
	private final Object database;
	private volatile String user;

	public MatrixSession(Object database) {
		this.database = database;
	}

	public String getSessionId() {
		return sessionId;
	}

	/** The stand-in database this session reads (a standin.plm.Db). */
	public Object getDatabase() {
		return database;
	}

	public String getConnectedUser() {
		return user;
	}

	public void setConnectedUser(String user) {
		this.user = user;
	}
}
