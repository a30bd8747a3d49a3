package com.dalvaza.enovia.api.legacy.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

/**
 * JAXB binding of the legacy config.xml, read by ConfigXmlJpoGenerator and
 * LegacyConfigXmlConverter. Example:
 *
 * <pre>
 * &lt;config&gt;
 *   &lt;indexed-vault&gt;
 *     &lt;bo-type name="Part" includes="PART_FIELDS" where="current==Release" data-model-class="part"/&gt;
 *     &lt;bo-type-fields name="PART_FIELDS"&gt;
 *       &lt;field select="attribute[Weight]" type="DOUBLE"/&gt;
 *     &lt;/bo-type-fields&gt;
 *     &lt;relationship-type name="EBOM" includes="EBOM_FIELDS"/&gt;
 *     &lt;relationship-type-fields name="EBOM_FIELDS"&gt;
 *       &lt;field select="attribute[Quantity]" type="INTEGER"/&gt;
 *     &lt;/relationship-type-fields&gt;
 *   &lt;/indexed-vault&gt;
 * &lt;/config&gt;
 * </pre>
 */
@XmlRootElement(name = "config")
@XmlAccessorType(XmlAccessType.FIELD)
public class ConfigXmlBinding {

	@XmlElement(name = "indexed-vault")
	private List<IndexedVault> indexedVaults = new ArrayList<IndexedVault>();

	public Iterable<IndexedVault> getIndexedVaults() {
		return indexedVaults;
	}
}
