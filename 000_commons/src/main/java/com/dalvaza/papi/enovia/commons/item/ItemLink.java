/*
 * Immutable value for one directed, named link, built only through the two factories. Each factory
 * leaves the opposite end null, so exactly one URI is set and the null side stands for the current
 * item.
 */
package com.dalvaza.papi.enovia.commons.item;

import java.io.Serializable;
import java.util.Objects;

/** A named link between the current item and another one, given by its URI. */
public final class ItemLink implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String fromURI;
    private final String toURI;
    private final String linkName;

    private ItemLink(String fromURI, String toURI, String linkName) {
        this.fromURI = fromURI;
        this.toURI = toURI;
        this.linkName = linkName;
    }

    /** Link from the current item to {@code toURI}. */
    public static ItemLink to(String toURI, String linkName) {
        return new ItemLink(null, toURI, linkName);
    }

    /** Link from {@code fromURI} to the current item. */
    public static ItemLink from(String fromURI, String linkName) {
        return new ItemLink(fromURI, null, linkName);
    }

    public String getFromURI() {
        return fromURI;
    }

    public String getToURI() {
        return toURI;
    }

    public String getLinkName() {
        return linkName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ItemLink)) return false;
        ItemLink other = (ItemLink) o;
        // Objects.equals treats two nulls as equal, so direction counts. For example, to("u", "n")
        // has fromURI null and toURI "u", while from("u", "n") has the reverse, so the two are not
        // equal.
        return Objects.equals(fromURI, other.fromURI) && Objects.equals(toURI, other.toURI) && Objects.equals(linkName, other.linkName);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal links land in the same hash
        // bucket.
        return Objects.hash(fromURI, toURI, linkName);
    }

    @Override
    public String toString() {
        return "ItemLink{from=" + fromURI + ", to=" + toURI + ", name=" + linkName + "}";
    }
}
