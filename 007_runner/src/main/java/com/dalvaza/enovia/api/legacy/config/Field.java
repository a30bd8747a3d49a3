package com.dalvaza.enovia.api.legacy.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * One field of a field set: the select (e.g. "attribute[Weight]") and the name of its DataType
 * constant (e.g. "DOUBLE").
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Field {

	@XmlAttribute(name = "select")
	private String select;

	@XmlAttribute(name = "type")
	private String type;

	public String getSelect() {
		return select;
	}

	public String getType() {
		return type;
	}
}
