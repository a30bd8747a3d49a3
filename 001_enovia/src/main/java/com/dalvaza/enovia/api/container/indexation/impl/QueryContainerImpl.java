/*
 * Holds the business object, relationship and path queries of one indexation run, together with
 * the data model and a start time. getIndexedTypes returns one of the three query collections,
 * picked by the interface the caller names. Each getQueryOf* method builds a map-backed helper
 * over the matching collection and the data model on its first call, then keeps it. A helper reads
 * its collection only when it is created, so queries added afterwards are not in its map.
 */
package com.dalvaza.enovia.api.container.indexation.impl;

import com.dalvaza.enovia.api.container.DataModel;
import com.dalvaza.enovia.api.container.Type;
import com.dalvaza.enovia.api.container.impl.BusinessObjectType;
import com.dalvaza.enovia.api.container.impl.PathType;
import com.dalvaza.enovia.api.container.impl.RelationshipType;
import com.dalvaza.enovia.api.container.indexation.BusinessObjectTypeQuery;
import com.dalvaza.enovia.api.container.indexation.PathQuery;
import com.dalvaza.enovia.api.container.indexation.QueryContainer;
import com.dalvaza.enovia.api.container.indexation.QueryOfTypeHelper;
import com.dalvaza.enovia.api.container.indexation.RelationshipTypeQuery;
import com.dalvaza.enovia.api.container.indexation.TypeQuery;

import java.util.Collection;

/**
 * Direct implementation of the {@link QueryContainer} interface
 */
public class QueryContainerImpl extends QueryContainer {

    protected final DataModel dataModel;
    protected final Collection<BusinessObjectTypeQuery> businessObjectQueries;
    protected final Collection<RelationshipTypeQuery> relationshipQueries;
    protected final Collection<PathQuery> pathQueries;
    /**
     * startTime() returns it unchanged, and nothing else in this class reads it.
     */
    protected final long startTime;

    /**
     * Each helper field stays null until its getter first runs; the getters are synchronized, so
     * concurrent first calls on one container still create only one helper.
     */
    private QueryOfTypeHelper<BusinessObjectType, BusinessObjectTypeQuery> queryOfBus = null;
    private QueryOfTypeHelper<RelationshipType, RelationshipTypeQuery> queryOfRel = null;
    
    private QueryOfTypeHelper<PathType, PathQuery> queryOfPath = null;


    /*
     * Constructor based on lists of queries
     */
    public QueryContainerImpl(final DataModel dataModel, final Collection<BusinessObjectTypeQuery> businessObjectQueries,
            final Collection<RelationshipTypeQuery> relationshipQueries, final Collection<PathQuery> pathQueries, final long startTime) {
        // The collections are kept by reference, not copied.
        this.dataModel = dataModel;
        this.relationshipQueries = relationshipQueries;
        this.businessObjectQueries = businessObjectQueries;
        this.pathQueries = pathQueries;
        this.startTime = startTime;

    }



    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends Type, I extends TypeQuery<T>> Collection<I> getIndexedTypes(final Class<I> objectClass) throws IllegalArgumentException {
        if (objectClass == null) {
            throw new IllegalArgumentException("Cannot find queries for a null object class");
        } else if (BusinessObjectTypeQuery.class.isAssignableFrom(objectClass)) {
            return (Collection<I>) businessObjectQueries;
        } else if (RelationshipTypeQuery.class.isAssignableFrom(objectClass)) {
            return (Collection<I>) relationshipQueries;
        } else if (PathQuery.class.isAssignableFrom(objectClass)) {
            return (Collection<I>) pathQueries;
         } else {
            // Any class not assignable to one of the three query interfaces ends here, with its
            // name in the message.
            throw new IllegalArgumentException("Queries of type '"+objectClass.getName()+"' are not supported");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long startTime() {
        return this.startTime;
    }

    /* (non-Javadoc)
     * @see com.dalvaza.enovia.api.container.indexation.QueryContainer#getQueryOfBus()
     */
    @Override
    public synchronized QueryOfTypeHelper<BusinessObjectType, BusinessObjectTypeQuery> getQueryOfBus() {

		if (queryOfBus == null){
			// Built with the business object query class, so the helper resolves descendants
			// through the BusinessObjectType hierarchy of the data model.
			queryOfBus = new QueryOfTypeHelperCachedMapImpl<BusinessObjectType, BusinessObjectTypeQuery>(dataModel, businessObjectQueries, BusinessObjectTypeQuery.class);
		}
        return queryOfBus;
    }

    /* (non-Javadoc)
     * @see com.dalvaza.enovia.api.container.indexation.QueryContainer#getQueryOfRel()
     */
    @Override
    public synchronized QueryOfTypeHelper<RelationshipType, RelationshipTypeQuery> getQueryOfRel() {

		if (queryOfRel == null){
			queryOfRel = new QueryOfTypeHelperCachedMapImpl<RelationshipType, RelationshipTypeQuery>(dataModel, relationshipQueries, RelationshipTypeQuery.class);
		}
        return queryOfRel;
    }

	@Override
	public synchronized QueryOfTypeHelper<PathType, PathQuery> getQueryOfPath() {
		if (queryOfPath == null){
			// The path helper maps each query under its own name only, because its descendant
			// propagation applies to business object and relationship queries alone.
			queryOfPath = new QueryOfTypeHelperCachedMapImpl<PathType, PathQuery>(dataModel, pathQueries, PathQuery.class);
		}
        return queryOfPath;
	}



	/* (non-Javadoc)
	 * @see com.dalvaza.enovia.api.container.indexation.QueryContainer#getDataModel()
	 */
	@Override
	public DataModel getDataModel() {
		return dataModel;
	}

}
