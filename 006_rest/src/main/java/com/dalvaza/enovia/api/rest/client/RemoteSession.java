/*
 * Contract for a remote session: prepares HTTP requests as connected and exposes the user's
 * credentials, cookie values and CAS ticket.
 */
package com.dalvaza.enovia.api.rest.client;

import org.apache.http.HttpRequest;

public interface RemoteSession {

	void makeConnectedRequest(HttpRequest request);

	String getConnectedUserLogin();

	String getConnectedUserPassword();

	Iterable<String> getCookiesValues();

	String getCASTicket();

}
