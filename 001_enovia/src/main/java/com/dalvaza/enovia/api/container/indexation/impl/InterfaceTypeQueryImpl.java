/*
 * Query over interface types that extends the inherited TypeQueryImpl behaviour with an
 * identifier. The two constructors differ only in whether a CVTypeNamesById is handed to the
 * superclass. The id is stored once and then used by getId, hashCode and equals, together with the
 * superclass's own state.
 */
package com.dalvaza.enovia.api.container.indexation.impl;

import com.dalvaza.enovia.api.container.InterfaceType;
import com.dalvaza.enovia.api.container.TypeRef;
import com.dalvaza.enovia.api.container.indexation.CVGraphManager;
import com.dalvaza.enovia.api.container.indexation.CodeField;
import com.dalvaza.enovia.api.container.indexation.InterfaceTypeQuery;
import com.dalvaza.enovia.api.container.indexation.Selectable;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTimeFactory;

import java.util.Collection;
import java.util.Objects;

/**
 * Interface type query.
 * 
 */
public class InterfaceTypeQueryImpl
    extends TypeQueryImpl<InterfaceType, InterfaceTypeQuery> implements InterfaceTypeQuery {

  /**
   * Assigned once by either constructor and never reassigned; it may be null, since hashing and
   * equality go through the null-tolerant Objects helpers.
   */
  protected final String id;

  /**
   * Instantiates and initializes this object with the CV type names by id.
   */
  public InterfaceTypeQueryImpl(
      final Iterable<String> types,
      final String preco,
      final CVTypeNamesById cvTypeNamesById,
      final Iterable<String> imports,
      final Iterable<InterfaceType> blockList,
      final Collection<Selectable<InterfaceType>> selectables,
      final Iterable<CodeField> codefields,
      final TypeRef ref,
      final Iterable<InterfaceTypeQuery> extendedQueries,
      final Iterable<String> extendedTypes,
      final String vector,
			final CVGraphManager<?> graphManager,
      final ENOVIADateTimeFactory dateTimeFactory,
      final boolean applicationScope,
      final String id) {
    // Every argument except id goes unchanged to the superclass, so the id is set only after the
    // inherited state is built.
    super(
        types,
        preco,
        cvTypeNamesById,
        imports,
        blockList,
        selectables,
        codefields,
        ref,
        extendedQueries,
        extendedTypes,
        vector,
				graphManager,
        dateTimeFactory,
        applicationScope);
    this.id = id;
  }

  /**
   * Instantiates and initializes this object without CV type names by id.
   */
  public InterfaceTypeQueryImpl(
      final Iterable<String> types,
      final String preco,
      final Iterable<String> imports,
      final Iterable<InterfaceType> blockList,
      final Collection<Selectable<InterfaceType>> selectables,
      final Iterable<CodeField> codefields,
      final TypeRef ref,
      final Iterable<InterfaceTypeQuery> extendedQueries,
      final Iterable<String> extendedTypes,
      final String vector,
			final CVGraphManager<?> graphManager,
      final ENOVIADateTimeFactory dateTimeFactory,
      final boolean applicationScope,
      final String id) {
    // Same forwarding as the other constructor, using the superclass constructor that takes no
    // CVTypeNamesById.
    super(types,
        preco,
        imports,
        blockList,
        selectables,
        codefields,
        ref,
        extendedQueries,
        extendedTypes,
        vector,
				graphManager,
        dateTimeFactory,
        applicationScope);
    this.id = id;
  }

  @Override
  public String getId() {
    return this.id;
  }

  @Override
  public int hashCode() {
    // XOR mixes the id hash with the inherited hash; a null id contributes 0, so the result is
    // then just super.hashCode(), and e.g. 5 ^ 3 gives 6.
    return Objects.hashCode(this.id) ^ super.hashCode();
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    } else if (!(obj instanceof InterfaceTypeQueryImpl)) {
      return false;
    } else {
      // The cast cannot fail after the instanceof check; objects are equal only when both the ids
      // and the superclass state match.
      return Objects.equals(InterfaceTypeQueryImpl.class.cast(obj).id, this.id) && super.equals(obj);
    }
  }

}
