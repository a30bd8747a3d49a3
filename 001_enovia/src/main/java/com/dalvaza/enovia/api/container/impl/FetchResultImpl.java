/*
 * Wraps a single fetched item, either a business object or a relationship, chosen by which
 * constructor is called. The other field stays null, and getObjectType and getItem decide between
 * the two by testing whether bus is null.
 */
package com.dalvaza.enovia.api.container.impl;

import com.dalvaza.enovia.api.container.FetchResult;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.papi.enovia.commons.item.Item;
import com.google.common.base.Preconditions;

public class FetchResultImpl implements FetchResult {
    
    private final BusinessObject bus;
    private final Relationship rel;


    public FetchResultImpl(Relationship rel) {
        super();
        // A null argument throws IllegalArgumentException, so exactly one of bus and rel is ever
        // non-null.
        Preconditions.checkArgument(rel != null, "Relationship cannot be null");
        bus = null;
        this.rel = rel;
    }

    
    public FetchResultImpl(BusinessObject bus) {
        super();
        Preconditions.checkArgument(bus != null, "Business Object cannot be null");
        this.bus = bus;
        rel = null;
    }


    @Override
    public ObjectType getObjectType() {
        // Because both constructors reject null, a null bus can only mean this wraps a
        // relationship.
        return bus == null ? ObjectType.RELATIONSHIP : ObjectType.BUSINESS_OBJECT;
    }

    @Override
    public BusinessObject getBusinessObject() {
        return bus;
    }

    @Override
    public Relationship getRelationship() {
        return rel;
    }

    @Override
    public Item getItem() {
        // Returns whichever of the two fields was set, typed as the common Item.
        return bus == null ? rel : bus;
    }

    
    

}
