/*
 * Binds introspection settings (connection details, feature switches and type-name filters) to and
 * from XML through JAXB field access, so each private field maps to the element named in its
 * annotation. Elements absent from a document leave the field defaults of null, false or an empty
 * list. JAXB fills an instance through the no-argument constructor, while the two argument
 * constructors build one in code. The collection getters hand out the live lists, so callers
 * extend the filters by adding to them, as main does before marshalling a sample.
 */
package com.dalvaza.enovia.config;

import com.dalvaza.papi.enovia.commons.utils.JAXBUtils;
import com.google.common.collect.Lists;

import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Collection;

@XmlRootElement(name = "instrospection-config")
@XmlAccessorType(XmlAccessType.FIELD)
public class IntrospectorConfig {

	@XmlElement(name="url")
	private String url = null;

	@XmlElement(name="login")
	private String login = null;

	@XmlElement(name="password")
	private String password = null;

	@XmlElement(name="vault")
	private String vault = null;

	@XmlElement(name="tenant")
	private String tenant = null;

	@XmlElement(name="log-to-stdout")
	private boolean logToStdOut = false;

	@XmlElement(name="datamodel")
	private boolean introspectDataModel = false;

	@XmlElement(name="fcs")
	private boolean introspectFCS = false;

	@XmlElement(name="bo-files")
	private boolean introspectBoFiles = false;

	@XmlElement(name="counts")
	private boolean introspectCounts = false;

	@XmlElement(name="export-data")
	private boolean exportDatas = false;

	@XmlElement(name="test-event-monitor")
	private boolean testEventMonitor = false;

	/**
	 * Serialized as a businessobject-types element wrapping one name element per entry; the sample
	 * in main yields two name children, one for each added type.
	 */
	@XmlElementWrapper(name="businessobject-types")
	@XmlElement(name="name")
	private Collection<String> businessObjectTypeNames = Lists.newArrayList();

	@XmlElementWrapper(name="relationship-types")
	@XmlElement(name="name")
	private Collection<String> relationshipTypeNames = Lists.newArrayList();

	/**
	 * Needed by JAXB, which creates the object empty and then sets fields from the document.
	 */
	public IntrospectorConfig() {

	}

	/**
	 * Leaves url null and exportDatas false, so a config built this way carries no URL and does
	 * not request data export.
	 */
	public IntrospectorConfig(final String login, final String password, final String vault, final String tenant,
			final boolean logToStdOut, final boolean introspectDataModel, final boolean introspectFCS,
			final boolean introspectBoFiles, final boolean introspectCounts) {
		this.login = login;
		this.password = password;
		this.vault = vault;
		this.tenant = tenant;
		this.logToStdOut = logToStdOut;
		this.introspectDataModel = introspectDataModel;
		this.introspectFCS = introspectFCS;
		this.introspectBoFiles = introspectBoFiles;
		this.introspectCounts = introspectCounts;
	}

	/**
	 * Sets every scalar field except testEventMonitor, which only an unmarshalled document can
	 * turn on.
	 */
	public IntrospectorConfig(final String url, final String login, final String password, final String vault, final String tenant,
			final boolean logToStdOut, final boolean introspectDataModel, final boolean introspectFCS,
			final boolean introspectBoFiles, final boolean introspectCounts, final boolean exportDatas) {
		this.url = url;
		this.login = login;
		this.password = password;
		this.vault = vault;
		this.tenant = tenant;
		this.logToStdOut = logToStdOut;
		this.introspectDataModel = introspectDataModel;
		this.introspectFCS = introspectFCS;
		this.introspectBoFiles = introspectBoFiles;
		this.introspectCounts = introspectCounts;
		this.exportDatas = exportDatas;
	}

	public String getLogin() {
		return login;
	}
	public String getPassword() {
		return password;
	}

	public String getVault() {
		return vault;
	}

	public String getTenant() {
		return tenant;
	}

	public boolean isIntrospectDataModel() {
		return introspectDataModel;
	}

	public boolean isIntrospectFCS() {
		return introspectFCS;
	}

	public boolean isIntrospectBoFiles() {
		return introspectBoFiles;
	}

	public boolean isIntrospectCounts() {
		return introspectCounts;
	}

	public boolean isLogToStdOut() {
		return logToStdOut;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Returns the backing list itself, so additions made by the caller show up in later
	 * marshalling.
	 */
	public Collection<String> getBusinessObjectTypeNames() {
		return businessObjectTypeNames;
	}

	public Collection<String> getRelationshipTypeNames() {
		return relationshipTypeNames;
	}

	public boolean isTestEventMonitor() {
		return testEventMonitor;
	}

	public boolean isExportDatas() {
		return exportDatas;
	}


	/**
	 * Builds a config with a null url, logging to stdout and all four introspection switches on
	 * and export off, adds two business-object type names and one relationship type name, then
	 * prints its XML form.
	 */
	public static void main(final String[] args) throws JAXBException {

		IntrospectorConfig config = new IntrospectorConfig(null, "<ENOVIA_USER>", "[ENOVIA_PASSWORD]",
				"[VAULT]", "[TENANT]", true, true, true, true, true, false);
		config.getBusinessObjectTypeNames().add("MCAD Model");
		config.getBusinessObjectTypeNames().add("MX DOCUMENT");

		config.getRelationshipTypeNames().add("CAD SubComponent");

		// Serialize config
		System.out.println(JAXBUtils.marshal(config, true));
		
	}

}
