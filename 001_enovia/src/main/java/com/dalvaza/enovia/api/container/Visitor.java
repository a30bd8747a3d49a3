package com.dalvaza.enovia.api.container;

import com.dalvaza.enovia.api.container.impl.BusinessObjectType;
import com.dalvaza.enovia.api.container.impl.LinkType;
import com.dalvaza.enovia.api.container.impl.PathType;
import com.dalvaza.enovia.api.container.impl.RelationshipType;

/**
 * Type.accept calls exactly one of these methods. A new kind of Type needs a new method here.
 */
public interface Visitor {

    void visitBusinessObjectType(BusinessObjectType businessObjectType);

    void visitRelationshipType(RelationshipType relationshipType);

    void visitInterfaceType(InterfaceType interfaceType);

    /**
     * @param pathType the {@code PathType}
     */
    void visitPathType(PathType pathType);

    /**
     * @param linkType the {@code LinkType}; visitors that do not handle link types ignore it
     */
    default void visitLinkType(LinkType linkType) {
    }

}
