/*
 * Holds an admin type id and its string property map, and compares equal to any
 * AdminTypePropertyResult with the same id and the same entries.
 */
package com.dalvaza.enovia.api.container.impl;

import com.dalvaza.enovia.api.container.AdminTypePropertyResult;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Map;

public class AdminTypePropertyResultImpl implements AdminTypePropertyResult {

    private final String id;
    private final Map<String, String> properties;

    public AdminTypePropertyResultImpl(String id, Map<String, String> properties) {
        // A null id fails here with IllegalArgumentException, which lets getId, equals and
        // hashCode rely on a non-null id.
        Preconditions.checkArgument(id != null, "Id cannot be null");
        this.id = id;
        this.properties = CollectionUtils.orEmptyMap(properties);
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public Map<String, String> getProperties() {
        return this.properties;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof AdminTypePropertyResult)) {
            return false;
        }

        AdminTypePropertyResult other = AdminTypePropertyResult.class.cast(obj);
        // Equal sizes plus each key of this map found with an equal value in the other means both
        // maps hold the same entries. Because a missing key and a null value both read as null
        // from get, an entry whose value is null never matches, so two distinct results holding
        // such an entry compare unequal.
        if (!other.getId().equals(id) || properties.size() != other.getProperties().size() ) {
            return false;
        }
        for (Map.Entry<String, String> propEntry : properties.entrySet()) {
            String otherProperty = other.getProperties().get(propEntry.getKey());

            if (otherProperty == null) {
                return false;
            }
            else if (!Objects.equal(propEntry.getValue(), otherProperty)){
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id, properties);
    }
}
