package com.dalvaza.enovia.api.legacy.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

/**
 * A named field set for relationship types, included by name from their includes list.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RelationShipTypeFields {

	@XmlAttribute(name = "name")
	private String name;

	@XmlElement(name = "field")
	private List<Field> fields = new ArrayList<Field>();

	public String getName() {
		return name;
	}

	public Iterable<Field> getFields() {
		return fields;
	}
}
