/*
 * Converts a LoginRequest to and from JSON as a flat object of optional string fields (login,
 * role, password, passphrase, tenant, vault) and two booleans. Strings are written only when
 * non-empty, while the checkPassword and readonly flags are always written. On input, missing
 * strings become null and missing flags default to true.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.rest.common.json.LoginRequest;
import com.dalvaza.enovia.api.serialization.SerializationContext;

import jakarta.json.JsonObject;
import jakarta.json.stream.JsonGenerator;

import org.apache.commons.lang3.StringUtils;

/**
 * Json serializer/deserializer for LoginRequest
 *
 */
public class LoginRequestSimpleSerializer extends AbstractSimpleTypeSerializer<LoginRequest>{

    private static final String LOGIN_JSON_ENTRY = "login";
    private static final String ROLE_JSON_ENTRY = "role";
    private static final String PASSWORD_ENTRY = "password";
    private static final String PASSPHRASE_ENTRY = "passphrase";
    private static final String TENANT_ENTRY = "tenant";
    private static final String VAULT_ENTRY = "vault";
    private static final String READONLY_ENTRY = "readonly";
    private static final String CHECK_PASSWORD_ENTRY = "checkPassword";

    /**
     * An empty string is treated like null and leaves its key out, so a login of "" reads back as
     * null.
     */
    @Override
    protected void serializeInternal(JsonGenerator jg, LoginRequest object) throws Exception {

        if (StringUtils.isNotEmpty(object.getLogin()))
            jg.write(LOGIN_JSON_ENTRY, object.getLogin());

        if (StringUtils.isNotEmpty(object.getRole()))
            jg.write(ROLE_JSON_ENTRY, object.getRole());

        if (StringUtils.isNotEmpty(object.getPassword()))
            jg.write(PASSWORD_ENTRY, object.getPassword());

        if (StringUtils.isNotEmpty(object.getTenant()))
            jg.write(TENANT_ENTRY, object.getTenant());

        if (StringUtils.isNotEmpty(object.getVault()))
            jg.write(VAULT_ENTRY, object.getVault());

        if (StringUtils.isNotEmpty(object.getPassphrase()))
            jg.write(PASSPHRASE_ENTRY, object.getPassphrase());

        // Both flags must always be written because the reader defaults them to true; leaving out
        // a false value would turn it back to true on input.
        jg.write(CHECK_PASSWORD_ENTRY, object.isCheckPassword());
        jg.write(READONLY_ENTRY, object.isReadOnly());
    }

    @Override
    protected LoginRequest deSerializeInternal(JsonObject obj) throws Exception {

        String login = null;
        if (obj.containsKey(LOGIN_JSON_ENTRY)) {
            login = obj.getString(LOGIN_JSON_ENTRY);
        }
        String role = null;
        if (obj.containsKey(ROLE_JSON_ENTRY)) {
            role = obj.getString(ROLE_JSON_ENTRY);
        }
        String password = null;
        if (obj.containsKey(PASSWORD_ENTRY)) {
            password = obj.getString(PASSWORD_ENTRY);
        }
        String passphrase = null;
        if (obj.containsKey(PASSPHRASE_ENTRY)) {
            passphrase = obj.getString(PASSPHRASE_ENTRY);
        }



        String tenant = null;
        if (obj.containsKey(TENANT_ENTRY)) {
            tenant = obj.getString(TENANT_ENTRY);
        }
        String vault = null;
        if (obj.containsKey(VAULT_ENTRY)) {
            vault = obj.getString(VAULT_ENTRY);
        }
        // For example, {"login":"u"} yields login "u", every other string null, and both readonly
        // and checkPassword true.
        boolean readonly = true; // default is true
        if (obj.containsKey(READONLY_ENTRY)) {
            readonly = obj.getBoolean(READONLY_ENTRY);
        }

        boolean checkPassword = true; // default value is true
        if (obj.containsKey(CHECK_PASSWORD_ENTRY)) {
            checkPassword = obj.getBoolean(CHECK_PASSWORD_ENTRY);
        }


        // The constructor takes vault before tenant, the reverse of the order in which they are
        // written above, so keep this argument order when changing fields.
        return new LoginRequest(login, role, password, passphrase, vault, tenant, readonly, checkPassword);
    }

    @Override
    protected Class<LoginRequest> getSupportedClass() {
        return LoginRequest.class;
    }

    @Override
    protected void serializeInternal(JsonGenerator jg, LoginRequest object, SerializationContext context) throws Exception {
        serializeInternal(jg, object);
    }

    @Override
    protected LoginRequest deSerializeInternal(JsonObject object, SerializationContext context) throws Exception {
        return deSerializeInternal(object);
    }

}
