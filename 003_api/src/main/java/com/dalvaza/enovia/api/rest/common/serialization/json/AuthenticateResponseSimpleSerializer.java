/*
 * Converts an AuthenticateResponse to and from JSON, including a nested server-version object and
 * three string arrays. The writer always emits the success flag, and it omits empty strings, a
 * null version and empty collections. The reader first collects the optional arrays, the
 * passphrase and the version. It then picks a constructor depending on whether the success and
 * reason keys are present, and falls back to a fixed-reason failure when success is missing. The
 * version is rebuilt through EnoviaVersions.buildVersion, together with a display label composed
 * from its fields.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.helper.EnoviaVersions;
import com.dalvaza.enovia.api.rest.common.json.AuthenticateResponse;
import com.dalvaza.enovia.api.serialization.SerializationContext;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.stream.JsonGenerator;

import org.apache.commons.lang3.StringUtils;

public class AuthenticateResponseSimpleSerializer extends AbstractSimpleTypeSerializer<AuthenticateResponse> {

  private static final String LOGIN_ATTRIBUTE = "login";
  private static final String AGENT_UID_ATTRIBUTE = "agentUID";
  private static final String ADMIN_TENANT_ATTRIBUTE = "adminTenant";
  private static final String CAS_VALIDATION_PASSPHRASE_ATTRIBUTE = "casValidationPassphrase";

  private static final String SUCESS_ATTRIBUTE                    = "success"                   ;
  private static final String REASON_ATTRIBUTE                    = "reason"                    ;
  private static final String ENOVIA_SERVER_VERSION               = "enoviaServerVersion"       ;
  private static final String ASSIGNMENTS_ARRAY                   = "assignments"               ;
  private static final String SECURITY_V2_ASSIGNMENTS_ARRAY       = "securityV2Assignments"     ;
  private static final String PROJECT_TOKENS_ARRAY                = "project"                   ;
  private static final String ENOVIA_SERVER_VERSION_IS_X_VERSION  = "isXVersion"                ;
  private static final String ENOVIA_SERVER_VERSION_3D_XP         = "is3DXP"                    ;
  private static final String ENOVIA_SERVER_VERSION_HOTFIX_LEVEL  = "hotFixLevel"               ;
  private static final String ENOVIA_SERVER_VERSION_MAJOR_VERSION = "majorVersion"              ;


  @Override
  protected void serializeInternal(final JsonGenerator pGenerator, final AuthenticateResponse pObject) throws Exception {
    // Success is written first and unconditionally, so output from this method never sends the
    // reader into its unknown-status fallback.
    pGenerator.write(SUCESS_ATTRIBUTE, pObject.isSuccess());

    if (StringUtils.isNotEmpty(pObject.getAgentUID()))
      pGenerator.write(AGENT_UID_ATTRIBUTE, pObject.getAgentUID());

    if (StringUtils.isNotEmpty(pObject.getAdminTenant()))
      pGenerator.write(ADMIN_TENANT_ATTRIBUTE, pObject.getAdminTenant());

    if (StringUtils.isNotEmpty(pObject.getLogin()))
      pGenerator.write(LOGIN_ATTRIBUTE, pObject.getLogin());

    if (StringUtils.isNotEmpty(pObject.getCasValidationPassphrase()))
      pGenerator.write(CAS_VALIDATION_PASSPHRASE_ATTRIBUTE, pObject.getCasValidationPassphrase());

    // An empty reason is omitted. A failure with an empty reason therefore reads back through the
    // success-only branch, as a full response with success false instead of a reason-only one.
    if (StringUtils.isNotEmpty(pObject.getReason()))
      pGenerator.write(REASON_ATTRIBUTE, pObject.getReason());

    if (pObject.getVersion() != null) {
      // writeStartObject opens the nested object under its key, and writeEnd must close it before
      // any further named entries are written at the outer level.
      pGenerator.writeStartObject(ENOVIA_SERVER_VERSION);
      serializeEnoviaServerVersion(pGenerator, pObject.getVersion());
      pGenerator.writeEnd();
    }
    // Empty lists are skipped here. The reader builds an empty list for a missing key, so empty
    // and absent collections read back the same.
    if (!Iterables.isEmpty(pObject.getAssignments()))
      emitStringArray(pGenerator, ASSIGNMENTS_ARRAY, pObject.getAssignments());

    if (!Iterables.isEmpty(pObject.getSecurityV2Assignments()))
      emitStringArray(pGenerator, SECURITY_V2_ASSIGNMENTS_ARRAY, pObject.getSecurityV2Assignments());

    if (!Iterables.isEmpty(pObject.getProjectTokens()))
      emitStringArray(pGenerator, PROJECT_TOKENS_ARRAY, pObject.getProjectTokens());
  }

  /**
   * Writes into the nested object opened by the caller. The two flags and the major version always
   * appear; the hot-fix level appears only when non-empty.
   */
  private void serializeEnoviaServerVersion(final JsonGenerator pGenerator, final EnoviaServerVersion pObject) {
    pGenerator.write(ENOVIA_SERVER_VERSION_IS_X_VERSION, pObject.isXVersion());
    pGenerator.write(ENOVIA_SERVER_VERSION_3D_XP       , pObject.is3DXP());
    pGenerator.write(ENOVIA_SERVER_VERSION_MAJOR_VERSION, pObject.getMajorVersion());
    if (StringUtils.isNotEmpty(pObject.getHotFixLevel()))
      pGenerator.write(ENOVIA_SERVER_VERSION_HOTFIX_LEVEL, pObject.getHotFixLevel());
  }

  @Override
  protected AuthenticateResponse deSerializeInternal(final JsonObject pObject) throws Exception {
    // The builders and the passphrase are filled before the success check so that both success
    // branches can share them. The reason-only and unknown-status returns discard them.
    final ImmutableList.Builder<String> assignments = ImmutableList.builder();
    final ImmutableList.Builder<String> securityV2Assignments = ImmutableList.builder();
    final ImmutableList.Builder<String> projectTokens = ImmutableList.builder();
    final String casValidationPassphrase = pObject.containsKey(CAS_VALIDATION_PASSPHRASE_ATTRIBUTE) ? pObject.getString(CAS_VALIDATION_PASSPHRASE_ATTRIBUTE) : null;

    if (pObject.containsKey(ASSIGNMENTS_ARRAY)) {
      final JsonArray jsonArray = pObject.getJsonArray(ASSIGNMENTS_ARRAY);
      // Each element goes through getString, so one non-string element throws ClassCastException
      // and fails the whole read.
      for(int i = 0; i < jsonArray.size(); i++) {
        assignments.add(jsonArray.getString(i));
      }
    }
    if (pObject.containsKey(SECURITY_V2_ASSIGNMENTS_ARRAY)) {
      final JsonArray jsonArray = pObject.getJsonArray(SECURITY_V2_ASSIGNMENTS_ARRAY);
      for(int i = 0; i < jsonArray.size(); i++) {
        securityV2Assignments.add(jsonArray.getString(i));
      }
    }
    if (pObject.containsKey(PROJECT_TOKENS_ARRAY)) {
      final JsonArray jsonArray = pObject.getJsonArray(PROJECT_TOKENS_ARRAY);
      for(int i = 0; i < jsonArray.size(); i++) {
        projectTokens.add(jsonArray.getString(i));
      }
    }

    final EnoviaServerVersion version = pObject.containsKey(ENOVIA_SERVER_VERSION) ? deSerializeEnoviaServerVersion(pObject.getJsonObject(ENOVIA_SERVER_VERSION)) : null;

    // When both keys are present, success false gives a response holding only the reason. Success
    // true ignores the reason and builds the full response with success fixed to true.
    if (pObject.containsKey(SUCESS_ATTRIBUTE) && pObject.containsKey(REASON_ATTRIBUTE)) {
      final boolean success = pObject.getBoolean(SUCESS_ATTRIBUTE);
      if (!success) {
        return new AuthenticateResponse(pObject.getString(REASON_ATTRIBUTE));
      }
      final String agent_uid = pObject.containsKey(AGENT_UID_ATTRIBUTE) ? pObject.getString(AGENT_UID_ATTRIBUTE) : null;
      final String admin_tenant = pObject.containsKey(ADMIN_TENANT_ATTRIBUTE) ?pObject.getString(ADMIN_TENANT_ATTRIBUTE) : null;
      final String login = pObject.containsKey(LOGIN_ATTRIBUTE) ? pObject.getString(LOGIN_ATTRIBUTE) : null;
      return new AuthenticateResponse(agent_uid, admin_tenant, login, casValidationPassphrase, true, version, assignments.build(), securityV2Assignments.build(), projectTokens.build());
    }
    else if (pObject.containsKey(SUCESS_ATTRIBUTE)) {
      final String agent_uid = pObject.containsKey(AGENT_UID_ATTRIBUTE) ? pObject.getString(AGENT_UID_ATTRIBUTE) : null;
      final String admin_tenant = pObject.containsKey(ADMIN_TENANT_ATTRIBUTE) ?pObject.getString(ADMIN_TENANT_ATTRIBUTE) : null;
      final String login = pObject.containsKey(LOGIN_ATTRIBUTE) ? pObject.getString(LOGIN_ATTRIBUTE) : null;
      return new AuthenticateResponse(agent_uid, admin_tenant, login,  casValidationPassphrase, pObject.getBoolean(SUCESS_ATTRIBUTE), version, assignments.build(), securityV2Assignments.build(), projectTokens.build());
    }

    // Reached only when the success key is absent; for example, an empty object {} yields a
    // failure with reason "Unknown status".
    return new AuthenticateResponse("Unknown status");
  }

  private EnoviaServerVersion deSerializeEnoviaServerVersion(final JsonObject pObject) {
    // Missing flags default to false and a missing major version defaults to -1, which then
    // appears in the label as "V6R-1".
    final boolean isXVersion = pObject.containsKey(ENOVIA_SERVER_VERSION_IS_X_VERSION) ? pObject.getBoolean(ENOVIA_SERVER_VERSION_IS_X_VERSION) : false;
    final boolean is3DXP = pObject.containsKey(ENOVIA_SERVER_VERSION_3D_XP) ? pObject.getBoolean(ENOVIA_SERVER_VERSION_3D_XP) : false;
    final int majorVersion = pObject.containsKey(ENOVIA_SERVER_VERSION_MAJOR_VERSION) ? pObject.getInt(ENOVIA_SERVER_VERSION_MAJOR_VERSION) : -1;
    final String hotFixLevel = pObject.containsKey(ENOVIA_SERVER_VERSION_HOTFIX_LEVEL) ? pObject.getString(ENOVIA_SERVER_VERSION_HOTFIX_LEVEL) : null;
    final String hotFixLevelSuffix = StringUtils.isNotEmpty(hotFixLevel) ? "." + hotFixLevel : "";
    final String _3DXPPrefix = (is3DXP) ? "3DEXPERIENCE " : "";
    final String xSuffix = (isXVersion) ? "x" : "";
    // The label is built from the optional prefix, "V6R", the major version, an optional "x" and
    // an optional dot plus hot-fix level. For example, is3DXP true, majorVersion 2015, isXVersion
    // true and hotFixLevel "3" give "3DEXPERIENCE V6R2015x.3".
    return EnoviaVersions.buildVersion(is3DXP, majorVersion, isXVersion, hotFixLevel, _3DXPPrefix + "V6R" + majorVersion + xSuffix + hotFixLevelSuffix);
  }

  @Override
  protected Class<AuthenticateResponse> getSupportedClass() {
    return AuthenticateResponse.class;
  }

  @Override
  protected void serializeInternal(final JsonGenerator pGenerator, final AuthenticateResponse pObject, final SerializationContext pContext) throws Exception {
    serializeInternal(pGenerator, pObject);
  }

  @Override
  protected AuthenticateResponse deSerializeInternal(final JsonObject pObject, final SerializationContext pContext) throws Exception {
    return deSerializeInternal(pObject);
  }
}
