package com.dalvaza.enovia.api.serialization;

import com.dalvaza.enovia.api.container.DataModel;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.indexation.CVGraphManager;

/**
 * Abstraction about the context used during a serialization.
 *
 */
public interface SerializationContext {

    /**
     * @param indexationId The indexation ID used to build the {@link DataModel}
     * @return The {@link DataModel} associated with the provided indexation ID associated with this context or
     *         <code>null</code> if no such data model exists
     */
    DataModel getDataModel(long indexationId);

    /**
     * @return The information about the version of the Enovia server
     */
    EnoviaServerVersion getEnoviaVersion();

    CVGraphManager<?> getCvGraphManager();
}
