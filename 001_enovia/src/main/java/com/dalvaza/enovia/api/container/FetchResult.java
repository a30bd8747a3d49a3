package com.dalvaza.enovia.api.container;

import com.dalvaza.enovia.api.container.impl.BusinessObject;
import com.dalvaza.enovia.api.container.impl.Relationship;
import com.dalvaza.papi.enovia.commons.item.Item;

/**
 *
 * This interface contains the result of a fetch action
 *
 */
public interface FetchResult {
    /**
     *
     * @return the type of the FetchResult
     */
    ObjectType getObjectType();

    /**
     *
     * @return the Business Object of the result ( can be null if type is not Business Object )
     */
    BusinessObject getBusinessObject();

    /**
     *
     * @return the relationship of the result ( can be null if type is not relationship )
     */
    Relationship getRelationship();

    /**
     *
     * @return the Item of the result ( can be null if type is Business Object or relationship )
     */
    Item getItem();

}
