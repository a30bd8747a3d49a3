/*
 * Exposes a user's login, CAS passphrase and assignment names for access checks.
 */
package com.dalvaza.enovia.api.rest.server.config;

public interface CASUser {
  String getLogin();
  String getPassphrase();
  Iterable<String> getAssignments();
}
