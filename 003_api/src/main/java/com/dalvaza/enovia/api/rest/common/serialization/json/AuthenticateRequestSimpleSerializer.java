/*
 * Converts an AuthenticateRequest to and from a flat JSON object of string and boolean entries.
 * The writer emits each string field only when it is neither null nor empty, but always emits the
 * two boolean flags. The reader takes each key if present, leaves absent strings null and defaults
 * absent flags to true. The overloads taking a SerializationContext ignore it and delegate, so
 * both paths give identical JSON.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.rest.common.json.AuthenticateRequest;
import com.dalvaza.enovia.api.serialization.SerializationContext;

import jakarta.json.JsonObject;
import jakarta.json.stream.JsonGenerator;

import org.apache.commons.lang3.StringUtils;

public class AuthenticateRequestSimpleSerializer extends AbstractSimpleTypeSerializer<AuthenticateRequest> {

  /**
   * The writer and reader share these key names, so renaming one changes the wire format in both
   * directions and makes previously written JSON lose that field on reading.
   */
  private static final String LOGIN_JSON_ENTRY           = "login"          ;
  private static final String ROLE_JSON_ENTRY            = "role"           ;
  private static final String PASSWORD_ENTRY             = "password"       ;
  private static final String PASSPHRASE_ENTRY           = "passphrase"     ;
  private static final String TENANT_ENTRY               = "tenant"         ;
  private static final String VAULT_ENTRY                = "vault"          ;
  private static final String READONLY_ENTRY             = "readonly"       ;
  private static final String CHECK_PASSWORD_ENTRY       = "checkPassword"  ;

  @Override
  protected void serializeInternal(final JsonGenerator pGenerator, final AuthenticateRequest pObject) throws Exception {
    // A write with a key is valid only inside an open JSON object, so the caller must already have
    // started one on the generator. An empty login is dropped here and therefore reads back as
    // null rather than "".
    if (StringUtils.isNotEmpty(pObject.getLogin())) {
      pGenerator.write(LOGIN_JSON_ENTRY, pObject.getLogin());
    }
    if (StringUtils.isNotEmpty(pObject.getRole())) {
      pGenerator.write(ROLE_JSON_ENTRY,  pObject.getRole());
    }
    if (StringUtils.isNotEmpty(pObject.getPassword())) {
      pGenerator.write(PASSWORD_ENTRY,   pObject.getPassword());
    }
    if (StringUtils.isNotEmpty(pObject.getTenant())) {
      pGenerator.write(TENANT_ENTRY,     pObject.getTenant());
    }
    if (StringUtils.isNotEmpty(pObject.getVault())) {
      pGenerator.write(VAULT_ENTRY,      pObject.getVault());
    }
    if (StringUtils.isNotEmpty(pObject.getPassphrase())) {
      pGenerator.write(PASSPHRASE_ENTRY,   pObject.getPassphrase());
    }
    // Booleans have no empty state, so both flags are written unconditionally. This keeps a stored
    // false from being replaced by the reader's true default.
    pGenerator.write(CHECK_PASSWORD_ENTRY, pObject.isCheckPassword()); // this one is a "primitive"...
    pGenerator.write(READONLY_ENTRY,       pObject.isReadOnly());      // ...and this one too
  }

  @Override
  protected AuthenticateRequest deSerializeInternal(final JsonObject pObject) throws Exception {
    // getString throws ClassCastException when the key holds anything but a string, including JSON
    // null, so a present key must carry a real string value.
    final String login            = pObject.containsKey(LOGIN_JSON_ENTRY            ) ? pObject.getString (LOGIN_JSON_ENTRY            ) : null;
    final String role             = pObject.containsKey(ROLE_JSON_ENTRY             ) ? pObject.getString (ROLE_JSON_ENTRY             ) : null;
    final String password         = pObject.containsKey(PASSWORD_ENTRY              ) ? pObject.getString (PASSWORD_ENTRY              ) : null;
    final String passphrase       = pObject.containsKey(PASSPHRASE_ENTRY            ) ? pObject.getString (PASSPHRASE_ENTRY            ) : null;
    final String tenant           = pObject.containsKey(TENANT_ENTRY                ) ? pObject.getString (TENANT_ENTRY                ) : null;
    final String vault            = pObject.containsKey(VAULT_ENTRY                 ) ? pObject.getString (VAULT_ENTRY                 ) : null;
    // A missing flag becomes true; for example, {"login":"a"} yields readOnly true and
    // checkPassword true.
    final boolean readOnly        = pObject.containsKey(READONLY_ENTRY              ) ?  pObject.getBoolean(READONLY_ENTRY             ) : true; // default in case of missing entry
    final boolean checkPassword   = pObject.containsKey(CHECK_PASSWORD_ENTRY        ) ?  pObject.getBoolean(CHECK_PASSWORD_ENTRY       ) : true; // default in case of missing entry
    // The arguments go in the order passphrase, vault, tenant, which differs from the order the
    // keys are read above. Keep this call in step with the constructor's parameter order.
    return new AuthenticateRequest(login, role, password, passphrase, vault, tenant, readOnly, checkPassword);
  }

  @Override
  protected Class<AuthenticateRequest> getSupportedClass() {
    return AuthenticateRequest.class;
  }

  @Override
  protected void serializeInternal(final JsonGenerator pGenerator, final AuthenticateRequest pObject, final SerializationContext pContext) throws Exception {
    serializeInternal(pGenerator, pObject);
  }

  @Override
  protected AuthenticateRequest deSerializeInternal(final JsonObject pObject, final SerializationContext pContext) throws Exception {
    return deSerializeInternal(pObject);
  }

}
