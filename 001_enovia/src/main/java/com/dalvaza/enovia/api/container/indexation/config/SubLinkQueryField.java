/*
 * Sub-query field for links, holding the same name, types, selectables and empty-value flag as its
 * parent.
 */
package com.dalvaza.enovia.api.container.indexation.config;

import java.util.Collection;

public class SubLinkQueryField extends SubQueryField {

    public SubLinkQueryField(String name, Collection<String> cloudViewTypes, Collection<SelectableQuery> selectables,
            boolean isPreserveEmptyValues) {
        super(name, cloudViewTypes, selectables, isPreserveEmptyValues);
    }

    public SubLinkQueryField(String name) {
        super(name);
    }

    @Override
    public boolean equals(Object obj) {
        // Besides all parent fields matching, the other object must also be a SubLinkQueryField;
        // hashCode is inherited, so equal objects still hash alike.
        return super.equals(obj) && (obj instanceof SubLinkQueryField);
    }
}
