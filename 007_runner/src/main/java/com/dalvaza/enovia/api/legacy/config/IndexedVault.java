/*
 * JAXB binding of one indexed-vault element, filled straight into four private lists by field
 * access. Each repeated child element, bo-type, bo-type-fields, relationship-type and
 * relationship-type-fields, has its own list, and the getters hand these lists out as Iterable.
 */
package com.dalvaza.enovia.api.legacy.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

/**
 * One indexed-vault element of the legacy config.xml: the types to index and the field sets they
 * include.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class IndexedVault {

	/**
	 * Each list starts empty, so a vault without that kind of child element gives an empty
	 * iteration, not null.
	 */
	@XmlElement(name = "bo-type")
	private List<BoType> boTypes = new ArrayList<BoType>();

	@XmlElement(name = "bo-type-fields")
	private List<BoTypeFields> boTypeFields = new ArrayList<BoTypeFields>();

	@XmlElement(name = "relationship-type")
	private List<RelationShipType> relationShipTypes = new ArrayList<RelationShipType>();

	@XmlElement(name = "relationship-type-fields")
	private List<RelationShipTypeFields> relationShipTypeFields = new ArrayList<RelationShipTypeFields>();

	/**
	 * The getters return the field lists themselves, in document order.
	 */
	public Iterable<BoType> getBoTypes() {
		return boTypes;
	}

	public Iterable<BoTypeFields> getBoTypeFields() {
		return boTypeFields;
	}

	public Iterable<RelationShipType> getRelationShipTypes() {
		return relationShipTypes;
	}

	public Iterable<RelationShipTypeFields> getRelationShipTypeFields() {
		return relationShipTypeFields;
	}
}
