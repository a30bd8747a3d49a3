/*
 * Converts LoginResponse objects to and from JSON for the REST layer. Writing always emits the
 * success flag. It adds agent UID, login, CAS passphrase and reason only when they are non-empty,
 * and nests the server version as a sub-object when one is present. Reading picks one of three
 * branches by which of the success and reason keys exist, and rebuilds the version from its flags,
 * number and hot-fix level. The context-taking overloads ignore the context and delegate to the
 * plain ones.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.helper.EnoviaVersions;
import com.dalvaza.enovia.api.rest.common.json.LoginResponse;
import com.dalvaza.enovia.api.serialization.SerializationContext;

import jakarta.json.JsonObject;
import jakarta.json.stream.JsonGenerator;

import org.apache.commons.lang3.StringUtils;

public class LoginResponseSimpleSerializer extends AbstractSimpleTypeSerializer<LoginResponse> {

    /**
     * The write and read paths share these keys, so renaming one changes both directions at once.
     */
    private static final String LOGIN_ATTRIBUTE = "login";
    private static final String AGENT_UID_ATTRIBUTE = "agentUID";
    private static final String CAS_VALIDATION_PASSPHRASE_ATTRIBUTE = "casValidationPassphrase";
    private static final String SUCESS_ATTRIBUTE = "success";
    private static final String REASON_ATTRIBUTE = "reason";

    private static final String ENOVIA_SERVER_VERSION = "enoviaServerVersion";
    private static final String ENOVIA_SERVER_VERSION_IS_X_VERSION = "isXVersion";
    private static final String ENOVIA_SERVER_VERSION_3D_XP = "is3DXP";
    private static final String ENOVIA_SERVER_VERSION_HOTFIX_LEVEL = "hotFixLevel";
    private static final String ENOVIA_SERVER_VERSION_MAJOR_VERSION = "majorVersion";

    @Override
    protected Class<LoginResponse> getSupportedClass() {
        return LoginResponse.class;
    }

    @Override
    protected void serializeInternal(JsonGenerator generator, LoginResponse response) throws Exception {
        // Written unconditionally, so output produced here always carries the success key and
        // never falls into the unknown-status branch when read back.
        generator.write(SUCESS_ATTRIBUTE,response.isSuccess());
        if (StringUtils.isNotEmpty(response.getAgentUID())) {
            generator.write(AGENT_UID_ATTRIBUTE, response.getAgentUID());
        }

        if (StringUtils.isNotEmpty(response.getLogin())) {
            generator.write(LOGIN_ATTRIBUTE, response.getLogin());
        }

        if (StringUtils.isNotEmpty(response.getCasValidationPassphrase())) {
            generator.write(CAS_VALIDATION_PASSPHRASE_ATTRIBUTE, response.getCasValidationPassphrase());
        }

        if (StringUtils.isNotEmpty(response.getReason())) {
            generator.write(REASON_ATTRIBUTE, response.getReason());
        }

        // A null version omits the sub-object entirely, and reading that output yields a null
        // version again.
        if(response.getVersion() != null) {
            generator.writeStartObject(ENOVIA_SERVER_VERSION);
            serializeEnoviaServerVersion(generator,response.getVersion());
            generator.writeEnd();
        }

    }

    /**
     * Writes into the version object that the caller has already opened. majorVersion is written
     * as a number even when it is the -1 default produced on reading, and an empty hotFixLevel is
     * skipped.
     */
    private void serializeEnoviaServerVersion(JsonGenerator generator,EnoviaServerVersion version) {
        generator.write(ENOVIA_SERVER_VERSION_IS_X_VERSION,version.isXVersion());
        generator.write(ENOVIA_SERVER_VERSION_3D_XP,version.is3DXP());
        generator.write(ENOVIA_SERVER_VERSION_MAJOR_VERSION,version.getMajorVersion());
        if(StringUtils.isNotEmpty(version.getHotFixLevel())) {
            generator.write(ENOVIA_SERVER_VERSION_HOTFIX_LEVEL,version.getHotFixLevel());
        }
    }

    @Override
    protected LoginResponse deSerializeInternal(JsonObject object) throws Exception {
        boolean success = false;
        String agentUID = null;
        String login = null;
        String casValidationPassphrase = null;
        String reason = null;

        // The passphrase and version are read before branching so that both success paths can pass
        // them on; the failure path does not use them.
        if (object.containsKey(CAS_VALIDATION_PASSPHRASE_ATTRIBUTE)) {
            casValidationPassphrase = object.getString(CAS_VALIDATION_PASSPHRASE_ATTRIBUTE);
        }

        EnoviaServerVersion version = null;
        if(object.containsKey(ENOVIA_SERVER_VERSION)) {
            version = deSerializeEnoviaServerVersion(object.getJsonObject(ENOVIA_SERVER_VERSION));
        }

        // With both keys present, a false success yields a reason-only response, e.g.
        // {success:false, reason:"bad password"} gives new LoginResponse("bad password"). A true
        // success ignores the reason and builds a full response.
        if (object.containsKey(SUCESS_ATTRIBUTE) && object.containsKey(REASON_ATTRIBUTE)) {
            //Error case
            success = object.getBoolean(SUCESS_ATTRIBUTE);
            if (!success) {
                reason = object.getString(REASON_ATTRIBUTE);
                return  new LoginResponse(reason);
            }

            //Success Case
            if (object.containsKey(AGENT_UID_ATTRIBUTE)) {
                agentUID = object.getString(AGENT_UID_ATTRIBUTE);
            }

            if (object.containsKey(LOGIN_ATTRIBUTE)) {
                login = object.getString(LOGIN_ATTRIBUTE);
            }

            // The flag is passed as true because the false case has already returned above.
            return new LoginResponse(agentUID, login, casValidationPassphrase, true, version);
        } else if (object.containsKey(SUCESS_ATTRIBUTE)) {

            if (object.containsKey(AGENT_UID_ATTRIBUTE)) {
                agentUID = object.getString(AGENT_UID_ATTRIBUTE);
            }

            if (object.containsKey(LOGIN_ATTRIBUTE)) {
                login = object.getString(LOGIN_ATTRIBUTE);
            }

            success = object.getBoolean(SUCESS_ATTRIBUTE);
            return new LoginResponse(agentUID, login, casValidationPassphrase, success, version);
        }
        else {
            // With no success key, the result is built through the single-string constructor with
            // a fixed reason text.
            return new LoginResponse("Unknown status");
        }
    }

    /**
     * Missing members fall back to false, false, -1 and null, and the display string is built from
     * them. With is3DXP true, majorVersion 21, isXVersion true and hotFixLevel "3" it is
     * "3DEXPERIENCE V6R21x.3"; with both flags false, 13 and no hot fix it is "V6R13". An absent
     * major version shows as "V6R-1".
     */
    private EnoviaServerVersion deSerializeEnoviaServerVersion(JsonObject object) {
        boolean isXVersion = false;
        if(object.containsKey(ENOVIA_SERVER_VERSION_IS_X_VERSION)) {
            isXVersion = object.getBoolean(ENOVIA_SERVER_VERSION_IS_X_VERSION);
        }
        boolean is3DXP = false;
        if(object.containsKey(ENOVIA_SERVER_VERSION_3D_XP)) {
            is3DXP = object.getBoolean(ENOVIA_SERVER_VERSION_3D_XP);
        }
        int majorVersion = -1;
        if(object.containsKey(ENOVIA_SERVER_VERSION_MAJOR_VERSION)) {
            majorVersion = object.getInt(ENOVIA_SERVER_VERSION_MAJOR_VERSION);
        }
        String hotFixLevel = null;
        if(object.containsKey(ENOVIA_SERVER_VERSION_HOTFIX_LEVEL)) {
            hotFixLevel = object.getString(ENOVIA_SERVER_VERSION_HOTFIX_LEVEL);
        }
        String postFix = StringUtils.isNotEmpty(hotFixLevel) ? "." + hotFixLevel : "";
        String productName = is3DXP ? "3DEXPERIENCE " : "";
        String versionLetter=  isXVersion ? "x" : "";
        String version = productName + "V6R" + majorVersion + versionLetter + postFix;
        return EnoviaVersions.buildVersion(is3DXP, majorVersion, isXVersion, hotFixLevel, version);
    }

    /**
     * The context is unused; this delegates to the two-argument form so that both entry points
     * write identical JSON.
     */
    @Override
    protected void serializeInternal(JsonGenerator generator, LoginResponse item, SerializationContext context) throws Exception {
        serializeInternal(generator,item);
    }

    @Override
    protected LoginResponse deSerializeInternal(JsonObject object, SerializationContext context) throws Exception {
        return deSerializeInternal(object);
    }
}
