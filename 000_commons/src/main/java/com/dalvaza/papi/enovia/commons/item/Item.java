package com.dalvaza.papi.enovia.commons.item;

import com.google.common.base.Optional;

import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Set;

/**
 * An item handed to an index: meta keys with their values, links to other items, attachments and
 * security tokens.
 */
public interface Item {

    String getId();

    /** Unique URI of the item. */
    String getURI();

    /** Type names of the item. */
    List<String> getTypes();

    /** Change stamp. */
    String getStamp();

    /** Name of the producing source or connector. */
    String getSource();

    Collection<String> getKeys();

    /** Absent when there is no value or the first value is null. */
    Optional<String> getFirstValue(String key);

    /** Never null; empty when the key is missing. */
    Iterable<String> getValues(String key);

    boolean containsKey(String key);

    Iterable<ItemLink> getLinks();

    Iterable<BinaryContainer> getBinaryContainers();

    void addBinaryContainers(BinaryContainer binaryContainer);

    /** Security tokens. */
    Set<String> getSecurity();

    default EnumMap<ItemDirectives, String> getDirectives() {
        return new EnumMap<>(ItemDirectives.class);
    }
}
