/*
 * Business object type node in the type model. Besides what InterfacedType keeps, it holds policy
 * names and two collections of relationship types, one for the from side and one for the to side.
 * Those relationship types become extra links in getLinks, while getCVTypeName and getURI derive
 * two different identifier strings from the name. accept routes visitors to
 * visitBusinessObjectType, which is how the walkers in Types reach this class.
 */
package com.dalvaza.enovia.api.container.impl;

import com.dalvaza.enovia.api.client.datamodel.TypeHolder;
import com.dalvaza.enovia.api.container.Attribute;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.InterfaceType;
import com.dalvaza.enovia.api.container.InterfacedType;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.Visitor;
import com.dalvaza.papi.enovia.commons.item.ItemLink;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class BusinessObjectType extends InterfacedType<BusinessObjectType> {

	private final Collection<String> policies;
	final private Collection<RelationshipType> fromRelationShipTypes;
	final private Collection<RelationshipType> toRelationShipTypes;

	public BusinessObjectType(
			EnoviaServerVersion enoviaServerVersion,
			String id,
			String name,
			ENOVIADateTime modified,
			String source,
			boolean isAbstract,
			BusinessObjectType parent,
			Collection<BusinessObjectType> children,
			Collection<Attribute> attributes,
			Collection<String> policies,
			Collection<RelationshipType> fromRelationShipTypes,
			Collection<RelationshipType> toRelationShipTypes,
			Collection<InterfaceType> interfaces
			) {
		super(enoviaServerVersion, id, name, modified, source, isAbstract, parent, children, attributes, interfaces);

		this.fromRelationShipTypes = fromRelationShipTypes;
		this.toRelationShipTypes = toRelationShipTypes;
		this.policies = policies;
	}

	/**
	 * Function for Guava transforms that wraps each type in a new TypeHolder.
	 */
	public static final Function<BusinessObjectType, TypeHolder> ToTypeHolder = new Function<BusinessObjectType, TypeHolder>() {

		@Override
		public TypeHolder apply(BusinessObjectType input) {
			return new TypeHolder(input);
		}

	};

	public Collection<String> getPolicies() {
		return this.policies;
	}

	@Override
	public String getCVTypeName() {
		// Replaces whitespace runs with "_", then ":" with "_s_", then "/" with "_", lower-cases
		// the result and prefixes "eno:bo:". For example, "Part Family:Rev/A" gives
		// "eno:bo:part_family_s_rev_a".
		return new StringBuilder()
				.append("eno:bo:")
				.append(StringUtils.replace(StringUtils.replace(
						getName().replaceAll("\\s+", "_"), ":", "_s_"), "/", "_").toLowerCase())
				.toString();
	}

	public Collection<RelationshipType> getFromRelationShipTypes() {
		return this.fromRelationShipTypes;
	}

	public Collection<RelationshipType> getToRelationShipTypes() {
		return this.toRelationShipTypes;
	}

	@Override
	public Iterable<ItemLink> getLinks() {
		// Puts the inherited links first, then one in_relation_with_from link per from-side
		// relationship type and one in_relation_with_to link per to-side type, each pointing at
		// that relationship type's URI. A null collection throws here, and the builder rejects
		// null links.
		final ImmutableList.Builder<ItemLink> linksBuilder = ImmutableList.<ItemLink> builder().addAll(super.getLinks());
		for (RelationshipType fromRelType : this.getFromRelationShipTypes()) {
			linksBuilder.add(ItemLink.to(fromRelType.getURI(), "in_relation_with_from"));
		}

		for (RelationshipType toRelType : this.getToRelationShipTypes()) {
			linksBuilder.add(ItemLink.to(toRelType.getURI(), "in_relation_with_to"));
		}

		return linksBuilder.build();
	}

	public Set<String> getSecurity() {
		// Always the empty, unmodifiable set for this type.
		return Collections.emptySet();
	}

	@Override
	public ObjectType getObjectType() {
		return ObjectType.BUSINESS_OBJECT;
	}

	@Override
	public void accept(Visitor visitor) {
		visitor.visitBusinessObjectType(this);
	}

	@Override
	public String getURI() {
		// Unlike getCVTypeName, only single space characters are replaced, after lower-casing.
		// "Part Family" gives "eno:type:businessobject:part_family", and colons, slashes and tabs
		// are kept.
		return "eno:type:businessobject:" + this.getName().toLowerCase().replace(' ', '_');
	}
}
