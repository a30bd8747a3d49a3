/*
 * Unchecked error for a type query that lacks required basics. Its message names the query, the
 * missing basics and those found. For example, missing {name} with found {type=[Part]} ends with
 * "Missing required basics 'name', the ones present are: :'type=[Part]'".
 */
package com.dalvaza.enovia.api.container.indexation;

import com.google.common.base.Joiner;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class InvalidBasicsException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public InvalidBasicsException(final BusinessObjectTypeQuery typeQuery, final Set<String> missingBasics, final Map<String, List<String>> foundBasics) {
    super("BusinessObject[" + typeQuery.getName() + "] " +
          "Missing required basics '"+Joiner.on(',').join(missingBasics)+"', " +
          "the ones present are: :'"+Joiner.on(',').withKeyValueSeparator("=").join(foundBasics)+'\'');
  }

  /**
   * Builds the same message, labelled Relationship instead of BusinessObject.
   */
  public InvalidBasicsException(final RelationshipTypeQuery typeQuery, final Set<String> missingBasics, final Map<String, List<String>> foundBasics) {
    super("Relationship[" + typeQuery.getName() + "] " +
          "Missing required basics '"+Joiner.on(',').join(missingBasics)+"', " +
          "the ones present are: :'"+Joiner.on(',').withKeyValueSeparator("=").join(foundBasics)+'\'');
  }
}
