package com.dalvaza.enovia.api.container;

import com.dalvaza.enovia.api.client.datamodel.PageHolder;
import com.dalvaza.enovia.api.container.impl.BusinessObjectType;
import com.dalvaza.enovia.api.container.impl.LinkType;
import com.dalvaza.enovia.api.container.impl.PathType;
import com.dalvaza.enovia.api.container.impl.RelationshipType;
import com.dalvaza.papi.enovia.commons.ctx.HasTimestamp;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTimeFactory;

import java.util.Collection;
import java.util.Map;

/**
 * A loaded data model: attribute and dimension maps plus types, relationships, interfaces and path
 * types. It also gives the date parser, page holders and a last-modified date. The graph manager is
 * given to the query container builder (QueryContainerBuilder.withCVGraphManager).
 */
public interface DataModel extends HasTimestamp {

    public Map<String, Attribute> getAttributes();

    public Map<String, Dimension> getDimensions();

    public Collection<BusinessObjectType> getTypes();

    public Collection<RelationshipType> getRelationships();

    public Collection<InterfaceType> getInterfaces();

    public Collection<PathType> getPathTypes();

    public Collection<LinkType> getLinkTypes();

    public BusinessObjectType getTypeById(String id);

    public RelationshipType getRelationshipById(String id);

    public InterfaceType getInterfaceTypeById(String id);

    public PathType getPathTypeById(String id);

    public boolean isAllowedInterface(InterfaceType InterfaceType);

    public <T extends Type, V extends Visitor> V visitRoots(Class<T> type, V aVisitor);

    public ENOVIADateTimeFactory getENOVIADateTimeParser();

    ENOVIADateTime getLastModified();

    <T extends Type> Map<Attribute, String> getCustomSelectsForType(T aType);

    Collection<PageHolder> getPageHolder();
}
