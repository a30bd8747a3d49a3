/*
 * Read-only item view of an access list: a name, three Mx-prefixed string values, its entry
 * strings and a modified date.
 */
package com.dalvaza.enovia.api.container;

import com.dalvaza.papi.enovia.commons.item.Item;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;

public interface AccessList extends Item {
    String getName();
    String getMxName();
    String getMxOV();
    String getMxPass();


    /**
     * Access list entries.
     */
    Iterable<String> getMxEntries();

    ENOVIADateTime getModified();
}
