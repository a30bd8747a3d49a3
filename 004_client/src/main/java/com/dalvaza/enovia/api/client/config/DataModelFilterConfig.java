/*
 * Binds the datamodel-filter root XML element, pairing allowed business-object types with allowed
 * relationship types that DataModelFilterPredicate later resolves against a data model. JAXB reads
 * and writes the fields directly rather than going through the getters.
 */
package com.dalvaza.enovia.api.client.config;

import com.dalvaza.papi.enovia.commons.utils.JAXBUtils;

import java.io.Serializable;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="datamodel-filter")
@XmlAccessorType(XmlAccessType.FIELD)
public class DataModelFilterConfig implements Serializable {

	private static final long serialVersionUID = 1L;
	
	@XmlElement(name="allowed-types")
	private BusinessObjectFilter allowBusinessObjects;
	
	@XmlElement(name="allowed-relationships")
	private RelationshipFilter allowRelationships;

	/**
	 * Starts with two empty filters, so a config built here names no allowed types or
	 * relationships. This is also the instance JAXB creates before filling the fields from XML.
	 */
	public DataModelFilterConfig() {
		this.allowBusinessObjects = new BusinessObjectFilter();
		this.allowRelationships = new RelationshipFilter();
	}

	/**
	 * @param allowBusinessObjects
	 * @param allowRelationships
	 */
	public DataModelFilterConfig(BusinessObjectFilter allowBusinessObjects, RelationshipFilter allowRelationships) {
		// Either argument may be null; DataModelFilterPredicate skips a null filter.
		this.allowBusinessObjects = allowBusinessObjects;
		this.allowRelationships = allowRelationships;
	}

	/**
	 * @return the allowBusinessObjects
	 * @uml.property  name="allowBusinessObjects"
	 */
	public BusinessObjectFilter getAllowBusinessObjects() {
		return allowBusinessObjects;
	}
	
	/**
	 * @return the allowRelationships
	 * @uml.property  name="allowRelationships"
	 */
	public RelationshipFilter getAllowRelationships() {
		return allowRelationships;
	}
	
	/* Prints a sample configuration as XML. */
	public static void main(String args[]) throws Exception {
		// Adds entries straight into the package-visible types and relationships lists, each
		// flagged to include children, then marshals the config and prints the XML.
		DataModelFilterConfig configuration = new DataModelFilterConfig();
		configuration.getAllowBusinessObjects().types.add(new TypeFilter("MCAD Model", true));
		configuration.getAllowBusinessObjects().types.add(new TypeFilter("LPAbstractReference", true));
		configuration.getAllowRelationships().relationships.add(new TypeFilter("CAD SubComponent", true));
		configuration.getAllowRelationships().relationships.add(new TypeFilter("LPAbstractInstance", true));

		String payload = JAXBUtils.marshal(configuration, true);
		System.out.println(payload);
	}
}
