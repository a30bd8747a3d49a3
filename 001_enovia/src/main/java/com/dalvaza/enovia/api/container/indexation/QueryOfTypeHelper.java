package com.dalvaza.enovia.api.container.indexation;

import com.dalvaza.enovia.api.container.Type;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Collection;

/**
 * A helper class that looks up type queries by type
 * 
 * @param <T> a type extending {@link Type}
 * @param <I> a query extending {@link TypeQuery} of T
 */
public abstract class QueryOfTypeHelper<T extends Type, I extends TypeQuery<T>> {

  public QueryOfTypeHelper() {
  }

  /**
   * Gets a type query for a given type, looked up by the type's name; throws if the type or its name is missing
   */
  public TypeQuery<T> getQueryForType(final Type type) {
    // Both checks throw IllegalArgumentException. Lookup is by name only, so two type objects with
    // the same name get the same query.
    Preconditions.checkArgument(type != null, "A non-null type must be provided");
    Preconditions.checkArgument(!Strings.isNullOrEmpty(type.getName()), "A type with a non-empty type reference's name must be provided");
    return getQueryForTypeName(type.getName());
  }

  /**
   * Gets a type query for a given type name
   */
  public abstract I getQueryForTypeName(final String _type);

  /**
   * Returns all indexed types
   */
  public abstract Collection<T> allIndexedTypes();

  /**
   * @return true when at least one type of this kind is indexed
   */
  public boolean isKindIndexed() {
    return !allIndexedTypes().isEmpty();
  }

}
