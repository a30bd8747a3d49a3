/*
 * Holds the connectivity test settings bound to a connectivity XML root, and JAXB reads and writes
 * the fields directly under the element names given.
 */
package com.dalvaza.enovia.api.runner;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "connectivity")
@XmlAccessorType(XmlAccessType.FIELD)
public class ConnectivityTestConfig {

	@XmlElement(name = "xml-servlet-url")
	private String enoviaXmlServletURL;

	@XmlElement(name = "er-remote-api-url")
	private String erRemoteAPIURL;

	@XmlElement(name = "connection-mode")
	private String connectionMode;

	/**
	 * With field access and no annotation, this maps to an element named login.
	 */
	private String login;

	/**
	 * JAXB uses this no-argument constructor to create instances when unmarshalling.
	 */
	public ConnectivityTestConfig() {
	}

	public ConnectivityTestConfig(
			String enoviaXmlServletURL,
			String erRemoteAPIURL,
			String mode,
			String login) {
		super();
		this.enoviaXmlServletURL = enoviaXmlServletURL;
		this.erRemoteAPIURL = erRemoteAPIURL;
		this.connectionMode = mode;
		this.login = login;
	}

	public String getEnoviaXmlServletURL() {
		return enoviaXmlServletURL;
	}

	public String getErRemoteAPIURL() {
		return erRemoteAPIURL;
	}

	public String getConnectionMode() {
		return connectionMode;
	}

	public String getLogin() {
		return login;
	}

}
