/*
 * Immutable identifier for a business object, relationship or path, holding an id, a physical id,
 * or both, plus the mandatory object type. Instances come only from the static factories, which
 * reject missing ids, and the exposed Guava functions and predicates let collections of ids be
 * converted, filtered and projected. Equality and hashing cover all three fields, so the same id
 * under two object types gives two distinct values.
 */
package com.dalvaza.enovia.api.container;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;

import org.apache.commons.lang3.StringUtils;

public final class ObjectIdentifiers {

    private final ObjectType objectType;
    private final String id;
    private final String physicalId;

    private ObjectIdentifiers(final String id, final String physicalId, final ObjectType objectType) {
        // Every factory funnels here; the type is required because equals and the type predicate
        // depend on it.
        Preconditions.checkArgument(objectType!=null, "An object type must be provided");
        this.objectType = objectType;
        this.id = id;
        this.physicalId = physicalId;
    }

    /**
     * @return the objectType
     */
    public ObjectType getObjectType() {
        return objectType;
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @return the physical id
     */
    public String getPhysicalId() {
        return physicalId;
    }

    public static final ObjectIdentifiers businessObjectFromId(final String id) {
        // Single-id factories reject null or empty input with IllegalArgumentException; the other
        // id field stays null.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id));
        return new ObjectIdentifiers(id, null, ObjectType.BUSINESS_OBJECT);
    }

    public static final ObjectIdentifiers relationshipFromId(final String id) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id));
        return new ObjectIdentifiers(id, null, ObjectType.RELATIONSHIP);
    }

    public static final ObjectIdentifiers businessObjectFromPhysicalId(final String physicalId) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(physicalId));
        return new ObjectIdentifiers(null, physicalId, ObjectType.BUSINESS_OBJECT);
    }

    public static final ObjectIdentifiers relationshipFromPhysicalId(final String physicalId) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(physicalId));
        return new ObjectIdentifiers(null, physicalId, ObjectType.RELATIONSHIP);
    }

    public static final ObjectIdentifiers businessObjectFromBothIds(final String id, final String physicalId) {
        // Non-short-circuit OR: at least one of the two ids must be non-empty. Empty strings
        // become null, so ("", "p1") stores id null and physicalId "p1", equal to what
        // businessObjectFromPhysicalId("p1") builds.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id) | ! Strings.isNullOrEmpty(physicalId));
        return new ObjectIdentifiers(Strings.emptyToNull(id), Strings.emptyToNull(physicalId), ObjectType.BUSINESS_OBJECT);
    }

    public static final ObjectIdentifiers relationshipFromBothIds(final String id, final String physicalId) {
        // Same rule as the business-object variant, with the relationship type.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id) | ! Strings.isNullOrEmpty(physicalId));
        return new ObjectIdentifiers(Strings.emptyToNull(id), Strings.emptyToNull(physicalId), ObjectType.RELATIONSHIP);
    }

    public static final ObjectIdentifiers pathFromId(final String id) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id));
        // The precondition already excludes empty input, so emptyToNull leaves the id unchanged
        // here.
        return new ObjectIdentifiers(Strings.emptyToNull(id), null, ObjectType.PATH);
    }

    /**
     * Adapter for Guava transforms over id strings; a null or empty element throws, as in
     * businessObjectFromId.
     */
    public static final Function<String, ObjectIdentifiers> businessObjectfromIdFun = new Function<String, ObjectIdentifiers>() {
        @Override
        public ObjectIdentifiers apply(final String from) {
            return businessObjectFromId(from);
        }
    };

    public static final Function<String, ObjectIdentifiers> relationshipfromIdFun = new Function<String, ObjectIdentifiers>() {
        @Override
        public ObjectIdentifiers apply(final String from) {
            return relationshipFromId(from);
        }
    };


    /**
     * Tests the id only; an instance built from a physical id alone fails this predicate.
     */
    private static final Predicate<ObjectIdentifiers> hasIdPredicate = new Predicate<ObjectIdentifiers>() {
        @Override
        public boolean apply(final ObjectIdentifiers objIds) {
            return StringUtils.isNotEmpty(objIds.getId());
        }
    };

    public static final Predicate<ObjectIdentifiers> hasIdPredicate() {
        return hasIdPredicate;
    }

    /**
     * Returns the raw id, which is null for physical-id-only instances.
     */
    private static final Function<ObjectIdentifiers,String> getIdFun = new Function<ObjectIdentifiers,String>() {

        @Override
        public String apply(final ObjectIdentifiers from) {
            return from.getId();
        }
    };

    public static final  Function<ObjectIdentifiers,String>  getIdFun() {
        return getIdFun;
    }

    /**
     * Counterpart of hasIdPredicate for the physical id.
     */
    private static final Predicate<ObjectIdentifiers> hasPhysicalIdPredicate = new Predicate<ObjectIdentifiers>() {
        @Override
        public boolean apply(final ObjectIdentifiers objIds) {
            return StringUtils.isNotEmpty(objIds.getPhysicalId());
        }
    };

    public static final Predicate<ObjectIdentifiers> hasPhysicalIdPredicate() {
        return hasPhysicalIdPredicate;
    }

    private static final Function<ObjectIdentifiers,String> getPhysicalIdFun = new Function<ObjectIdentifiers,String>() {
        @Override
        public String apply(final ObjectIdentifiers from) {
            return from.getPhysicalId();
        }
    };

    public static final  Function<ObjectIdentifiers,String>  getPhysicalIdFun() {
        return getPhysicalIdFun;
    }

    /**
     * Compares enum constants by reference; a new predicate is built on each call.
     */
    public static Predicate<ObjectIdentifiers> hasTypePredicate(final ObjectType type) {
        return new Predicate<ObjectIdentifiers>() {
            @Override
            public boolean apply(final ObjectIdentifiers objetIds) {
                return objetIds.getObjectType()==type;
            }
        };
    }


    @Override
    public int hashCode() {
        return Objects.hashCode(id,objectType,physicalId);
    }

    @Override
    public boolean equals(final Object obj) {
        // Null and other classes are unequal; all three fields must match.
        if (obj==null) {
            return false;
        }
        if (obj instanceof ObjectIdentifiers) {
            if (obj==this) {
                return true;
            }
            final ObjectIdentifiers other = ObjectIdentifiers.class.cast(obj);
            return Objects.equal(this.id, other.id)&&
                    Objects.equal(this.objectType, other.objectType)&&
                    Objects.equal(this.physicalId,other.physicalId);
        }
        return false;
    }

    @Override
    public String toString() {
        // Capacity estimate: fixed slack plus both id lengths. The type is not printed, so a
        // business object and a relationship with the same id render identically, e.g. {id='42'}.
        final StringBuilder sb =  new StringBuilder( 10 + 2 +  Strings.nullToEmpty(id).length() + Strings.nullToEmpty(physicalId).length() + 10);
        sb.append('{');
        if ( !Strings.isNullOrEmpty(id) ) {
            sb.append("id='").append(id).append('\'');
        }
        if ( !Strings.isNullOrEmpty(physicalId) ) {
            // The comma appears only when both ids are present, giving {id='a', physicalId='b'}.
            if ( !Strings.isNullOrEmpty(id) ) {
                sb.append(", ");
            }
            sb.append("physicalId='").append(physicalId).append('\'');
        }
        sb.append('}');
        return sb.toString();
    }


}
