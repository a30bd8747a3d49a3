/*
 * Request for the security status of a set of objects, each named by an IdHolder and limited to a
 * set of vaults, with a page size and a flag for checking checkouts. IdHolder gives value equality
 * over its three fields, so equal holders match in hash-based sets and maps.
 */
package com.dalvaza.enovia.api.rest.common.json;

import com.dalvaza.enovia.api.container.ObjectType;
import com.google.common.base.Objects;

public class GetSecurityStatusRequest implements Payload {
    private final Iterable<IdHolder> idHolders;
    private final Iterable<String> vaults;
    private final int pageSize;
    private final boolean verifyCheckouts;

    /**
     * Both iterables are stored by reference, and pageSize is not range-checked, so zero or
     * negative values reach whatever code reads it.
     */
    public GetSecurityStatusRequest(final Iterable<IdHolder> idHolders,
                                    final Iterable<String> vaults,
                                    final int pageSize,
                                    final boolean verifyCheckouts) {
        this.idHolders = idHolders;
        this.vaults = vaults;
        this.pageSize = pageSize;
        this.verifyCheckouts = verifyCheckouts;
    }


    public Iterable<IdHolder> getIdHolders() {
        return idHolders;
    }

    public Iterable<String> getVaults() {
        return vaults;
    }

    public int getPageSize() {
        return pageSize;
    }

    public boolean isVerifyCheckouts() {
        return verifyCheckouts;
    }

    /**
     * Pairs an id with a physical id and an object type, and any of the three may be null.
     */
    public static class IdHolder {
        private final String id;
        private final String physicalId;
        private final ObjectType objectType;

        public IdHolder(String id, String physicalId, ObjectType objectType) {
            this.id = id;
            this.physicalId = physicalId;
            this.objectType = objectType;
        }

        public String getId() {
            return id;
        }

        public String getPhysicalId() {
            return physicalId;
        }

        public ObjectType getObjectType() {
            return objectType;
        }

        @Override
        public int hashCode() {
            // Hashes the same three fields that equals compares, so two holders with equal
            // objectType, id and physicalId always share a hash code, as hash-based collections
            // require.
            return Objects.hashCode(objectType, id, physicalId);
        }

        @Override
        public boolean equals(Object that) {
            if (this == that) {
                return true;
            }
            if (!(that instanceof IdHolder)) {
                return false;
            }
            IdHolder other = IdHolder.class.cast(that);
            return Objects.equal(this.objectType, other.objectType) &&
                    Objects.equal(this.id, other.id) &&
                    Objects.equal(this.physicalId, other.physicalId);
        }
    }

    @Override
    public String getShortDescription() {
        return "GetSecurityStatusRequest";
    }
}
