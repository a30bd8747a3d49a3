/*
 * Contract for a versioned local cache: initStorage prepares the place, hasData checks for stored
 * data of a version, and load and save read and write it.
 */
package com.dalvaza.enovia.api.client.datamodel.store;

import com.dalvaza.papi.enovia.commons.ctx.ComparableVersion;
import com.dalvaza.papi.enovia.commons.ctx.HasVersion;
import com.dalvaza.papi.enovia.commons.ctx.IncompatibleData;

import java.io.IOException;

public interface LocalStorage<T extends HasVersion>
        extends HasVersion {

    void initStorage() throws IOException;

    boolean hasData(final ComparableVersion version);

    T load() throws IOException, IncompatibleData;

    void save(final T data) throws IOException, IncompatibleData;
}
