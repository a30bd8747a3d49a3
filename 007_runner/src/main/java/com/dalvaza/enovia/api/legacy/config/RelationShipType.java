package com.dalvaza.enovia.api.legacy.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * A relationship type to index: its name, the comma-separated names of the field sets it includes, an optional
 * where clause and an optional data model class.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RelationShipType {

	@XmlAttribute(name = "name")
	private String name;

	@XmlAttribute(name = "includes")
	private String includes;

	@XmlAttribute(name = "where")
	private String where;

	@XmlAttribute(name = "data-model-class")
	private String dataModelClass;

	public String getName() {
		return name;
	}

	public String getIncludes() {
		return includes;
	}

	public String getWhere() {
		return where;
	}

	public String getDataModelClass() {
		return dataModelClass;
	}
}
