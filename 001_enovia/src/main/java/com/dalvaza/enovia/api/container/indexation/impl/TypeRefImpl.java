/*
 * Value object naming a type by name, id, object type and URI, with equality and hashing defined
 * over those four values.
 */
package com.dalvaza.enovia.api.container.indexation.impl;

import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.TypeRef;
import com.google.common.base.Objects;

public class TypeRefImpl implements TypeRef {

  protected final String name;
  protected final String uri;
  protected final String id;
  protected final ObjectType objectType;

  /**
   * Argument order (name, id, objectType, uri) differs from the field order, and swapping any of
   * the three strings still compiles.
   */
  public TypeRefImpl(final String name, final String id, final ObjectType objectType, final String uri) {
    this.name = name;
    this.id = id;
    this.objectType = objectType;
    this.uri = uri;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public ObjectType getObjectType() {
    return objectType;
  }

  @Override
  public String getUri() {
    return uri;
  }

  @Override
  public String toString() {
    return "TypeRef={" +
      "ObjectType=" + objectType +
      ", name='" + getName() + '\'' +
      ", id='" + getId() + '\'' +
      ", uri='" + getUri() + '\'' +
      '}';
  }

  @Override
  public int hashCode() {
    // Hashes the same four values that equals compares, which keeps the two consistent.
    return Objects.hashCode(
      name,
      id,
      objectType,
      uri
    );
  }

  @Override
  public boolean equals(Object o) {
    if (this == o){
      return true;
    }

    // Accepts any TypeRef implementation and reads its values through getters, so a TypeRefImpl
    // can equal an object of another class that holds the same four values.
    if (!(o instanceof TypeRef)){
      return false;
    }

    final TypeRef ref = TypeRef.class.cast(o);

    return Objects.equal(this.name, ref.getName()) &&
      Objects.equal(this.id, ref.getId()) &&
      Objects.equal(this.objectType, ref.getObjectType()) &&
      Objects.equal(this.uri, ref.getUri());
  }

}
