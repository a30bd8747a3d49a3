/*
 * Holds an attribute's id, name, data type, dimension and modified date, with an owner and a set
 * of translation keys that can change after construction. ToAttributeHolder flattens any Attribute
 * into an AttributeHolder that refers to its owner and dimension by id only.
 */
package com.dalvaza.enovia.api.container;

import com.dalvaza.enovia.api.client.datamodel.AttributeHolder;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;
import com.google.common.base.Function;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

public class AttributeImpl implements Attribute {
    protected final String id;
    protected final String name;
    protected final DataType type;
    /**
     * Not final, so setOwner can attach the owning type after the attribute is built.
     */
    protected Type owner;
    protected final ENOVIADateTime modified;
    /**
     * Starts as the set passed in and must be non-null, since addTranslationKey calls size() on
     * it; that method may swap it for a singleton or a TreeSet.
     */
    protected Set<String> valueTranslationKeys;
    protected final Dimension dimension;

    public AttributeImpl(String id, String name, DataType type, ENOVIADateTime modified, Type owner, Set<String> translationKeys, Dimension dimension) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.modified = modified;
        this.owner = owner;
        this.valueTranslationKeys = translationKeys;
        this.dimension = dimension;
    }

    public static final Function<Attribute, AttributeHolder> ToAttributeHolder = new Function<Attribute, AttributeHolder>() {

        @Override
        public AttributeHolder apply(Attribute input) {
            // Owner and dimension become their ids, or null when absent; getModified() must be
            // non-null because toENOVIADateTime is called on it.
            return new AttributeHolder(input.getId(), input.getName(), input.getType(),
                    input.getModified().toENOVIADateTime(), input.getOwner() == null ? null : input.getOwner().getId(),
                    input.getDimension() == null ? null : input.getDimension().getId());
        }
    };

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataType getType() {
        return type;
    }

    @Override
    public ENOVIADateTime getModified() {
        return modified;
    }

    @Override
    public Type getOwner() {
        return owner;
    }

    @Override
    public Dimension getDimension() {
        return dimension;
    }

    public void setOwner(Type owner) {
        this.owner = owner;
    }

    /**
     * Grows the set in three steps: empty becomes an immutable singleton, one key becomes a sorted
     * TreeSet holding both, and larger sets are added to in place. Adding "b" then "a" to an empty
     * set gives {"b"} and then TreeSet {"a", "b"}. The in-place branch needs a set of two or more
     * that accepts add, which the TreeSet built here does. Re-adding the only key leaves size 1,
     * so the next call rebuilds again.
     */
    public void addTranslationKey(String i18nKey) {
        if (valueTranslationKeys.size() == 0) {
            valueTranslationKeys = Collections.singleton(i18nKey);
        } else if (valueTranslationKeys.size() == 1) {
            final Set<String> keys = Sets.newTreeSet();
            keys.addAll(valueTranslationKeys);
            keys.add(i18nKey);
            valueTranslationKeys = keys;
        } else {
            valueTranslationKeys.add(i18nKey);
        }
    }


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Attribute={");
        sb.append("name='").append(name).append('\'');
        sb.append(", id='").append(id).append('\'');
        // Data type and dimension are printed only when set; name and id always appear, even as
        // "null".
        if(type!=null) sb.append(", dataType='").append(type).append('\'');
        if(dimension!=null) sb.append(", dimension='").append(dimension.getName()).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
